/*
 * Sends HTTP requests with Apache HttpClient and returns the response body as a String, or null
 * when the status is not 200 or an exception is thrown. Each call builds its own DefaultHttpClient
 * with 20-second timeouts and shuts its connection manager down afterwards. The two HttpRequest
 * overloads share one cookie list: they send it as a Cookie header and replace it from the
 * client's cookie store after a 200 reply. A call that receives session cookies must therefore
 * come before the calls that need them. HttpPost and HttpGet neither send nor update that list.
 */
package com.daltenix;

import android.util.Log;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpManager
{
    /**
     * Eager singleton; every caller going through getInstance shares the same mCookieList.
     */
    private static HttpManager instance = new HttpManager();

    public static HttpManager getInstance()
    {
        return instance;
    }

    /**
     * Cookies sent by, and refreshed after, both HttpRequest overloads; null until a 200 reply
     * brings cookies or SetCookieList supplies them.
     */
    List<Cookie> mCookieList;

    /**
     * The headers list is URL-encoded into the query string, not sent as HTTP headers; params
     * becomes a UTF-8 form body of the POST.
     */
    public String HttpRequest(String url, final List<NameValuePair> headers, final List<NameValuePair> params)
    {
        String surl = "";
        HttpClient httpClient = null;

        try
        {
            if (headers == null || headers.isEmpty())
            {
                surl = url;
            }
            else
            {
                // Example: url "api" with headers [a=1, b=x y] gives "api?a=1&b=x+y"; a null or
                // empty list leaves the url unchanged.
                surl = url + "?" + URLEncodedUtils.format(headers, "UTF-8");
            }

            HttpPost httpPost = new HttpPost(surl);

            if (params != null && !params.isEmpty())
            {
                // Without params the POST carries no body at all.
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }

            if (mCookieList != null)
            {
                for (int i = 0; i < mCookieList.size(); i++)
                {
                    // setHeader replaces the header on each pass, so each step rebuilds it from
                    // the previous value plus "; name=value". Cookies a=1 and b=2 end as one
                    // header "a=1; b=2"; attributes such as domain or path are not sent.
                    httpPost.setHeader("Cookie", (i > 0 ? httpPost.getFirstHeader("Cookie").getValue() + "; " : "") + mCookieList.get(i).getName() + "=" + mCookieList.get(i).getValue());
                }
            }

            // A fresh client per call starts with an empty cookie store, so saved cookies reach
            // the server only through the header built above.
            httpClient = new DefaultHttpClient();
            // 设置连接超时和 Socket 超时
            httpClient.getParams().setParameter("http.connection.timeout", 20000);
            // Both values are milliseconds: 20000 gives 20 s to connect and 20 s of waiting for
            // data on the socket.
            httpClient.getParams().setParameter("http.socket.timeout", 20000);

            HttpResponse httpResponse = httpClient.execute(httpPost);

            // Any other status, for example 302 or 500, falls through to return null without
            // reading the body.
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                List<Cookie> cookies = ((AbstractHttpClient) httpClient).getCookieStore().getCookies();
                // The store holds only cookies set during this execute, so the list is replaced
                // only when the server sent some; a reply without cookies keeps the previous
                // session.
                if (cookies != null && cookies.size() > 0)
                {
                    mCookieList = cookies;
                }
                
                // UTF-8 is used only when the response declares no charset of its own.
                String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                return response;
            }
        }
        catch (ConnectException e)
        {
            Log.i("TAG", e.toString());
            Log.i("TAG", "");
        }
        catch (SocketTimeoutException ste)
        {
            Log.i("TAG", ste.toString());
            Log.i("TAG", "");
        }
        catch (Exception e)
        {
            Log.i("TAG", e.toString());
            Log.i("TAG", "");
        }
        finally
        {
            // 断开连接释放资源
            if (httpClient != null)
            {
                // Runs on every path, including the early return, releasing this client's
                // connections.
                httpClient.getConnectionManager().shutdown();
            }
        }

        // Reached on a non-200 status or any caught exception; callers must handle null.
        return null;
    }
    
    /**
     * Same request as the first overload, but the client uses the caller's CookieStore, so cookies
     * set by the server collect there and carry over between calls that pass the same store.
     */
    public String HttpRequest(String url, final List<NameValuePair> headers, final List<NameValuePair> params, CookieStore mCookieStore)
    {
        String surl = "";
        HttpClient httpClient = null;

        try
        {
            if (headers == null || headers.isEmpty())
            {
                surl = url;
            }
            else
            {
                surl = url + "?" + URLEncodedUtils.format(headers, "UTF-8");
            }

            HttpPost httpPost = new HttpPost(surl);

            if (params != null && !params.isEmpty())
            {
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }

            if (mCookieList != null)
            {
                for (int i = 0; i < mCookieList.size(); i++)
                {
                	httpPost.setHeader("Cookie", (i > 0 ? httpPost.getFirstHeader("Cookie").getValue() + "; " : "") + mCookieList.get(i).getName() + "=" + mCookieList.get(i).getValue());
                	Log.i("TAG", mCookieList.get(i).getName());
                }
            }

            // The caller's store is installed before execute so that cookies set by this response
            // are recorded into it.
            httpClient = new DefaultHttpClient();
            ((AbstractHttpClient) httpClient).setCookieStore(mCookieStore);
            // 设置连接超时和 Socket 超时
            httpClient.getParams().setParameter("http.connection.timeout", 20000);
            httpClient.getParams().setParameter("http.socket.timeout", 20000);

            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                List<Cookie> cookies = ((AbstractHttpClient) httpClient).getCookieStore().getCookies();
                
                // Unlike the first overload, the list is replaced even when empty, and it takes
                // every cookie in the caller's store, including ones left from earlier calls with
                // that store.
                mCookieList = cookies;
                String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                return response;
            }
        }
        catch (ConnectException e)
        {
            Log.i("TAG", e.toString());
            Log.i("TAG", "");
        }
        catch (SocketTimeoutException ste)
        {
            Log.i("TAG", ste.toString());
            Log.i("TAG", "");
        }
        catch (Exception e)
        {
            Log.i("TAG", e.toString());
            Log.i("TAG", "");
        }
        finally
        {
            // 断开连接释放资源
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return null;
    }
    
    /**
     * Plain form POST: the url is used as given, no cookies are sent and mCookieList is not
     * updated.
     */
    public String HttpPost(String url, List<NameValuePair> values)
    {
        HttpClient httpClient = null;
        try
        {
            HttpPost httpPost = new HttpPost(url);

            if (values != null && !values.isEmpty())
            {
                httpPost.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
            }

            httpClient = new DefaultHttpClient();
            // 设置连接超时和 Socket 超时
            httpClient.getParams().setParameter("http.connection.timeout", 20000);
            httpClient.getParams().setParameter("http.socket.timeout", 20000);

            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                // No charset is passed, so decoding follows the charset the response declares or
                // the library default, not forced UTF-8.
                String strResponse = EntityUtils.toString(httpResponse.getEntity());

                return strResponse;
            }
        }
        catch (ConnectException e)
        {
            Log.i("TAG", "");
            Log.i("TAG", e.toString());
        }
        catch (SocketTimeoutException ste)
        {
            Log.i("TAG", "");
            Log.i("TAG", ste.toString());
        }
        catch (Exception e)
        {
            Log.i("TAG", "");
            Log.i("TAG", e.toString());
        }
        finally
        {
            // 断开连接释放资源
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return null;
    }

    /**
     * GET with values encoded into the query string, for example [id=7] gives "url?id=7"; no
     * cookies are sent or stored.
     */
    public String HttpGet(String url, List<NameValuePair> values)
    {
        String surl = "";
        HttpClient httpClient = null;

        try
        {
            if (values == null || values.isEmpty())
            {
                surl = url;
            }
            else
            {
                surl = url + "?" + URLEncodedUtils.format(values, "UTF-8");
            }

            HttpGet httpGet = new HttpGet(surl);

            httpClient = new DefaultHttpClient();
            // 设置连接超时和 Socket 超时
            httpClient.getParams().setParameter("http.connection.timeout", 20000);
            httpClient.getParams().setParameter("http.socket.timeout", 20000);

            HttpResponse httpResponse = httpClient.execute(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                String strResponse = EntityUtils.toString(httpResponse.getEntity());

                return strResponse;
            }
        }
        catch (ConnectException e)
        {
            Log.i("TAG", "");
            Log.i("TAG", e.toString());
        }
        catch (SocketTimeoutException ste)
        {
            Log.i("TAG", "");
            Log.i("TAG", ste.toString());
        }
        catch (Exception e)
        {
            Log.i("TAG", "");
            Log.i("TAG", e.toString());
        }
        finally
        {
            // 断开连接释放资源
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return null;
    }
    
    public List<Cookie> GetCookieList()
    {
    	// Returns the field itself, which may be null, so a caller can keep the session cookies.
    	return mCookieList;
    }

    public void SetCookieList(List<Cookie> list)
    {
    	// Sets the cookies the next HttpRequest call will send; passing null stops sending any.
    	mCookieList = list;
    }
}
