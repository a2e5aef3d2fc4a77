/*
 * Singleton client for three HTTP endpoints under one base URL. Each call starts a new thread,
 * posts form parameters through HttpManager, parses the reply as JSON and passes its "Ret" and the
 * object to the callback on that worker thread, not the caller's. A null reply, unreadable JSON or
 * a missing or non-integer "Ret" are all reported as ERR_TIMEOUT with a null object. With a null
 * callback the request is still sent but the reply is not parsed.
 */
package com.daltenix.YsIpc;

import com.daltenix.HttpManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class YsIpcApi {
    /**
     * Result codes passed as Ret; ERR_TIMEOUT is also the code this client itself reports for any
     * reply it cannot read.
     */
    public static final int SUCCESS = 0;
    public static final int ERR_UNKNOW = -1;
    public static final int ERR_AUTH_FAIL = -2; // 认证失败
    public static final int ERR_TIMEOUT = -3;   // 网络超时
    public static final int ERR_DATA_FORMAT = -4;
    public static final int ERR_SEND_FAIL = -5;
    public static final int ERR_PARAM_ERROR = -6;   // 参数等数据不正确
    public static final int ERR_PARAM_MISSING = -7;
    public static final int ERR_UNKNOW_USER = -8;   // 未知用户
    public static final int ERR_SERVER = -9;        // 服务器错误

    private static YsIpcApi instance = new YsIpcApi();
    /**
     * Shared HTTP helper used by all three requests.
     */
    HttpManager mHttpManager = HttpManager.getInstance();

    // YsIpc接口
    private static final String YsIpcUrl = "https://lockserver.example/smartlock/index.php/Home/YsIpc/";

    public interface UpdateAccessTokenRsp
    {
        void OnResult(int Ret, JSONObject Json);
    }

    public void UpdateAccessToken(final String Uid, final String AccessToken, final UpdateAccessTokenRsp Rsp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passed empty; all values travel in the body parameters.
                List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("Uid", Uid));
                params.add(new BasicNameValuePair("AccessToken", AccessToken));

                String result = mHttpManager.HttpRequest(YsIpcUrl + "UpdateAccessToken", queryParams, params);
                if (Rsp != null) {
                    if (result != null) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            // getInt throws JSONException when "Ret" is absent or not a number,
                            // which drops through to the ERR_TIMEOUT report below.
                            Rsp.OnResult(jo.getInt("Ret"), jo);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached when there was no reply or it could not be read, so a malformed
                    // answer looks the same as a timeout.
                    Rsp.OnResult(ERR_TIMEOUT, null);
                }
            }
        }).start();
    }

    public interface GetInfoRsp
    {
        void OnResult(int Ret, JSONObject Json);
    }

    public void GetInfo(final String Uid, final GetInfoRsp Rsp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("Uid", Uid));

                // Same thread, post and result flow as UpdateAccessToken, with only the uid sent.
                String result = mHttpManager.HttpRequest(YsIpcUrl + "GetInfo", queryParams, params);
                if (Rsp != null) {
                    if (result != null) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            Rsp.OnResult(jo.getInt("Ret"), jo);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(ERR_TIMEOUT, null);
                }
            }
        }).start();
    }

    public interface GetOnlineStatusRsp
    {
        void OnResult(int Ret, JSONObject Json);
    }

    public void GetOnlineStatus(final List<String> UidList, final GetOnlineStatusRsp Rsp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Joins the uids with a trailing ";", e.g. ["a","b"] gives "a;b;" and an empty
                // list gives "".
                String Uids = "";
                for (String Uid : UidList) {
                    Uids = Uids + Uid + ";";
                }
                List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("UidList", Uids));

                String result = mHttpManager.HttpRequest(YsIpcUrl + "GetOnlineStatus", queryParams, params);
                if (Rsp != null) {
                    if (result != null) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            Rsp.OnResult(jo.getInt("Ret"), jo);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(ERR_TIMEOUT, null);
                }
            }
        }).start();
    }

    /**
     * Private so getInstance's eager instance is the only one.
     */
    private YsIpcApi() {
    }

    public static YsIpcApi getInstance() {
        return instance;
    }
}
