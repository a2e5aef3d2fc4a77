/*
 * Wraps a user-account HTTP service behind one shared instance. Each request method builds a
 * name/value list, sends it to a per-action URL through the shared HttpManager on a new thread,
 * parses the JSON reply, and hands its "Ret" code (and sometimes decoded data) to a
 * caller-supplied callback on that same worker thread. Passwords are hashed with Md5 before
 * sending, and the SMS calls add an hourly check value. A separate blocking download writes a
 * URL's body to a file and reports progress through the Handler given to SetHandler. Requests do
 * not wait for each other, so results may arrive in any order, and with a callback present a null
 * or non-JSON reply is reported as ERR_TIMEOUT.
 */
package com.daltenix.Account;

import android.os.Handler;
import android.util.Base64;

import com.daltenix.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {
    /**
     * Sent as Message.what on each progress message from DownloadFileFromUrl; DOWNLOADING or
     * DOWNLOAD_DONE goes in arg1 and the percentage in arg2.
     */
    public static final int MSG_WHAT_USERAPI = 10;
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOAD_DONE = 2;

    /**
     * Only ERR_TIMEOUT is ever produced by code in this class; every other result a callback
     * receives is the server's "Ret" value passed through unchanged.
     */
    public static final int SUCCESS = 0;
    public static final int RESULT_SUCCESS = 0;
    public static final int ERR_UNKNOW = -1;
    public static final int ERR_AUTH_FAIL = -2;//认证失败
    public static final int ERR_TIMEOUT = -3;//链接超时
    public static final int ERR_DATA_FORMAT = -4;//返回数据格式错误
    public static final int ERR_SEND_FAIL = -5;//发送失败
    public static final int ERR_PARAM_ERROR = -6;
    public static final int ERR_PARAM_MISSING = -7;
    public static final int ERR_UNKNOW_USER = -8;
    public static final int ERR_SERVER = -9;//服务器错误
    public static final int ERR_SERVER_REJECT = -10;


    /**
     * Base address for every request; each method appends its action name, so Login sends to this
     * prefix followed by "Login".
     */
    private static final String UserUrl = "http://smartlock.vendor.example/smartlock/index.php/Home/User/";

    /**
     * Created eagerly when the class initializes, so every caller of getInstance shares mHandler,
     * the download state and the HttpManager reference.
     */
    private static UserApi instance = new UserApi();

    /**
     * Reset to false at the start of each download and checked after each chunk is written; when
     * true, the loop stops early and the method still returns true with a partial file.
     */
    private boolean mCancelDownload;
    /**
     * Last computed percentage, 0 to 100, or 0 while the total size is unknown; each download
     * overwrites it.
     */
    private int mDownloadProgress;

    //消息回调Handle
    public Handler mHandler = null;

    // private constructor suppresses
// default public constructor
    private UserApi() {}

    /**
     * Initialized while the singleton is constructed, so HttpManager.getInstance() runs once,
     * during class initialization.
     */
    HttpManager mHttpManager = HttpManager.getInstance();

    // get the only object available
    public static UserApi getInstance() {
        return instance;
    }

    /**
     * Replaces the target for download progress messages; null turns reporting off because each
     * send checks for null first. The request methods never post to it.
     */
    public void SetHandler(Handler handler){
        mHandler = handler;
    };

    /**
     * Blocks the calling thread until the body is read to the end or cancelled, returning true in
     * both cases and false for a malformed URL or any I/O error, including failing to create the
     * file.
     */
    public boolean DownloadFileFromUrl(String dirPath,String fileName,String downloadUrl){
        mCancelDownload = false;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            URL url = new URL(downloadUrl);//创建下载的链接
            urlConnection = (HttpURLConnection) url.openConnection();//获取到链接
            urlConnection.connect();//连接
            // Comes back as -1 when the server sends no length, which the progress step below
            // turns into 0%.
            long bytetotal = urlConnection.getContentLength();//获取到文件大小，未知时为-1
            inputStream = urlConnection.getInputStream();//获取到文件流

            File apppic = new File(dirPath);
            // mkdir creates only the last path level and its result is ignored; if a parent is
            // missing, opening the output stream below throws and the method returns false.
            if(!apppic.exists()){
                apppic.mkdir();
            }

            // An existing file with this name is overwritten from the start, since
            // FileOutputStream opens without append.
            File fileFullName = new File(dirPath, fileName);
            outputStream = new FileOutputStream(fileFullName);//输出流

            // At most 1024 bytes are read per pass, and a progress message is posted for every
            // chunk read.
            byte[] bytes = new byte[1024];
            int p;
            int bytesum = 0;
            //下载，显示进度
            while (true) {
                // read returns -1 at end of stream; bytes are added only when positive, so that
                // sentinel never lowers the running total.
                p = inputStream.read(bytes);
                if (p > 0) bytesum += p;
                // Float division keeps the fraction before scaling: 2048 of 4096 bytes gives 0.5 ×
                // 100 = 50, where integer division would give 0 until the very end. A length of -1
                // or 0 keeps progress at 0.
                mDownloadProgress = bytetotal > 0 ? (int) (((float)bytesum / bytetotal)*100f) : 0;
                // End of stream: one DOWNLOAD_DONE message carries the last percentage, which
                // reaches 100 when the received bytes match the reported length.
                if (p <= 0) {
                    if (mHandler != null) {
                        mHandler.obtainMessage(MSG_WHAT_USERAPI, DOWNLOAD_DONE, mDownloadProgress, null).sendToTarget();
                    }
                    break;
                }
                // DOWNLOADING is sent before the chunk is written, so its percentage counts bytes
                // read rather than bytes on disk.
                if (mHandler != null) {
                    mHandler.obtainMessage(MSG_WHAT_USERAPI, DOWNLOADING, mDownloadProgress, null).sendToTarget();
                }
                outputStream.write(bytes, 0, p);  //写到本地
                // Checked only after the write, so a cancelled download keeps the chunk just read.
                if (mCancelDownload) {
                    break;
                }
            }
            outputStream.close();
            inputStream.close();
            // Returning here still runs the finally block, which disconnects the connection.
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike; a null stream means the failure came before that
            // stream was opened.
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
        return false;
    }
    

    //通用请求参数组装（当前不添加任何参数）
    private void AddBaicInfo(List<org.apache.http.NameValuePair> Heads,List<org.apache.http.NameValuePair> Params){
    }

    /*******************************************************************************/

    public interface GetRecordRsp{
        void OnResult(int ret, JSONObject JsonData);
    }

    //注册返回
    public interface RegisterRsp{
        /**
         * Receives the server's Ret, or ERR_TIMEOUT when no reply came or it was not JSON; called
         * on the worker thread, not on the thread that called Register.
         */
        void OnResult(int ret);
    }

    //注册
    public void Register(final String UserName, final String Pwd, final String Tel, final String VerifyCode, final RegisterRsp Rsp){
        // Each call starts its own thread, so the method returns at once and the result arrives
        // only through Rsp. The password is hashed before sending; the verify code goes out as
        // given.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                // Called first, so anything it added would precede the per-call fields in the
                // list.
                AddBaicInfo(Heads,Params);
                Params.add(new BasicNameValuePair("User", UserName));
                // Md5 dereferences its argument, so a null Pwd throws on this worker thread and
                // Rsp is never called.
                Params.add(new BasicNameValuePair("Pwd", Md5(Pwd)));
                Params.add(new BasicNameValuePair("Tel", Tel));
                Params.add(new BasicNameValuePair("VerifyCode", VerifyCode));

                // Blocks this worker thread; a null result is treated below the same as a timeout.
                Result = mHttpManager.HttpRequest(UserUrl + "Register", Heads, Params);
                // The request is sent even when Rsp is null; its outcome is then simply dropped.
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            // optInt returns 0 when "Ret" is missing or not a number, so a JSON
                            // reply without it is reported as success.
                            Rsp.OnResult(JsonData.optInt("Ret"));
                            // Returning here skips the fallback call below, so Rsp receives
                            // exactly one result.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached when the reply was null or failed to parse as JSON; both cases
                    // become ERR_TIMEOUT.
                    Rsp.OnResult(ERR_TIMEOUT);
                }
            }
        }).start();
    }

    public interface UpdateRsp{
        void OnResult(int ret);
    }
    //更新用户信息
    public void Update(final String NickName,final String Pwd,final String OldPwd, final UpdateRsp Rsp){
        // Only non-null fields are sent; with NickName and Pwd both null, the request carries no
        // parameters.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                if (NickName != null){
                    Params.add(new BasicNameValuePair("NickName", NickName));
                }
                // OldPwd is sent only alongside a new Pwd, and must then be non-null as well,
                // since Md5 reads it.
                if (Pwd != null) {
                    Params.add(new BasicNameValuePair("Pwd", Md5(Pwd)));
                    Params.add(new BasicNameValuePair("OldPwd", Md5(OldPwd)));
                }

                Result = mHttpManager.HttpRequest(UserUrl + "Update", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult(JsonData.optInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(ERR_TIMEOUT);
                }
            }
        }).start();
    }

    public interface ModifyRsp{
        void OnResult(int ret);
    }
    //修改密码
    public void Modify(final String Pwd, final String OldPwd, final ModifyRsp Rsp){
        // Same flow as the password branch of Update, but both hashes are always sent, so neither
        // argument may be null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                Params.add(new BasicNameValuePair("Pwd", Md5(Pwd)));
                Params.add(new BasicNameValuePair("OldPwd", Md5(OldPwd)));

                Result = mHttpManager.HttpRequest(UserUrl + "Modify", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult(JsonData.optInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(ERR_TIMEOUT);
                }
            }
        }).start();
    }


    public interface LoginRsp{
        void OnResult(int ret);
    }
    //用户登录
    public void Login(final String User, final String Pwd, final LoginRsp Rsp){
        // Sends the user name as given plus the hashed password; no token or user data is read
        // from the reply, only the Ret code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                Params.add(new BasicNameValuePair("User", User));
                Params.add(new BasicNameValuePair("Pwd", Md5(Pwd)));

                Result = mHttpManager.HttpRequest(UserUrl + "Login", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);

                            Rsp.OnResult(JsonData.optInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(ERR_TIMEOUT);
                }
            }
        }).start();
    }

    public interface LogoutRsp{
        void OnResult(int ret);
    }
    //用户注销登录
    public void Logout(final LogoutRsp Rsp){
        // Sends no fields of its own, and AddBaicInfo adds none.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);

                Result = mHttpManager.HttpRequest(UserUrl + "Logout", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult(JsonData.optInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(ERR_TIMEOUT);
                }
            }
        }).start();
    }

    public interface SmsSendVerifyCodeRsp{
        void OnResult(int ret);
    }
    //客户端发起验证码
    public void SmsSendVerifyCode(final String Tel, final String VerifyCode, final SmsSendVerifyCodeRsp Rsp){
        // The caller supplies the code to send, along with the phone number and the hourly check
        // value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                Params.add(new BasicNameValuePair("Tel", Tel));
                Params.add(new BasicNameValuePair("VerifyCode", VerifyCode));
                // Integer division turns milliseconds into whole hours since the epoch before the
                // XOR with a fixed constant: 7,200,000 ms gives 7,200,000/1000/60/60 = 2. The
                // value therefore changes only when the hour rolls over.
                long Mac = (System.currentTimeMillis()/1000/60/60) ^ 0x20180512; //按小时变化的校验值
                // XOR of two non-negative values is non-negative, so the decimal text never
                // carries a minus sign.
                Params.add(new BasicNameValuePair("Mac", ""+Mac));

                Result = mHttpManager.HttpRequest(UserUrl + "SmsSendVerifyCode", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult(JsonData.optInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(ERR_TIMEOUT);
                }
            }
        }).start();
    }

    public interface SmsGetVerifyCodeRsp{
        void OnResult(int ret,String VerifyCode);
    }
    //客户端索要验证码
    public void SmsGetVerifyCode(final String Tel, final int Mode, final SmsGetVerifyCodeRsp Rsp){
        // Mode goes out as decimal text; unlike the other calls, the reply can carry a code back
        // to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                Params.add(new BasicNameValuePair("Tel", Tel));
                Params.add(new BasicNameValuePair("Mode", ""+Mode));
                long Mac = (System.currentTimeMillis()/1000/60/60) ^ 0x20180512; //按小时变化的校验值
                Params.add(new BasicNameValuePair("Mac", ""+Mac));

                Result = mHttpManager.HttpRequest(UserUrl + "SmsGetVerifyCode", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            // optString gives "" when "VerifyCode" is absent, so a successful Ret
                            // can arrive with an empty code; only the failure path below passes
                            // null.
                            Rsp.OnResult( JsonData.optInt("Ret"), JsonData.optString("VerifyCode") );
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

    //重载，Mode固定为1
    public void SmsGetVerifyCode(final String Tel, final SmsGetVerifyCodeRsp Rsp){
        // Same as the three-argument version except that Mode is always the text "1"; calling
        // SmsGetVerifyCode(Tel, 1, Rsp) sends identical parameters.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                Params.add(new BasicNameValuePair("Tel", Tel));
                Params.add(new BasicNameValuePair("Mode", "1"));
                // Computed separately here, using the same hourly rule as the other SMS calls.
                long Mac = (System.currentTimeMillis()/1000/60/60) ^ 0x20180512; //按小时变化的校验值
                Params.add(new BasicNameValuePair("Mac", ""+Mac));

                Result = mHttpManager.HttpRequest(UserUrl + "SmsGetVerifyCode", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult( JsonData.optInt("Ret"), JsonData.optString("VerifyCode") );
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

    public interface RegPushInfoRsp{
        void OnResult(int ret);
    }
    //客户端向服务器提交推送信息
    public void RegPushInfo(final String VerCode, final String Vendor, final String PushId, final RegPushInfoRsp Rsp){
        // "Os" is always sent as "0"; the other three values go out unchanged and unhashed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                Params.add(new BasicNameValuePair("VerCode", VerCode));
                Params.add(new BasicNameValuePair("Vendor", Vendor));
                Params.add(new BasicNameValuePair("PushId", PushId));
                Params.add(new BasicNameValuePair("Os", ""+0));

                Result = mHttpManager.HttpRequest(UserUrl + "RegPushInfo", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);

                            Rsp.OnResult(JsonData.optInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(ERR_TIMEOUT);
                }
            }
        }).start();
    }

    public interface CheckUserRsp{
        void OnResult(int ret);
    }
    //客户端检查用户是否存在
    public void CheckUser(final String UserName, final CheckUserRsp Rsp){
        // Sends only the user name; the outcome is reported purely through the Ret code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                Params.add(new BasicNameValuePair("User", UserName));

                Result = mHttpManager.HttpRequest(UserUrl + "CheckUser", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult(JsonData.optInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(ERR_TIMEOUT);
                }
            }
        }).start();
    }

    public interface ResetPwdRsp{
        void OnResult(int ret);
    }
    //客户端重置密码
    public void ResetPwd(final String UserName, final String Pwd, final String Tel, final String VerifyCode, final ResetPwdRsp Rsp){
        // Sends the same four fields as Register, in the same order, to the ResetPwd action; the
        // new password is hashed and the verify code is not.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                Params.add(new BasicNameValuePair("User", UserName));
                Params.add(new BasicNameValuePair("Pwd", Md5(Pwd)));
                Params.add(new BasicNameValuePair("Tel", Tel));
                Params.add(new BasicNameValuePair("VerifyCode", VerifyCode));

                Result = mHttpManager.HttpRequest(UserUrl + "ResetPwd", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult(JsonData.optInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(ERR_TIMEOUT);
                }
            }
        }).start();
    }


    //获取URL的输入流
    private InputStream GetInputStreamFromUrl(String downloadUrl) throws IOException {
        // getInputStream connects implicitly. The connection object is not kept, so the caller can
        // only close the returned stream; a bad URL or network failure surfaces as IOException.
        URL url = new URL(downloadUrl);//创建下载的链接
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();//获取到链接
        InputStream in = urlConnection.getInputStream();   //获取到文件流

        return  in;
    }

    /*
	 * 做MD5加密
	 */
    public static String Md5(final String strSrc){
        // getInstance throws only if no provider offers MD5; the method then returns an empty
        // string instead of a hash.
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // Each char is narrowed to its low 8 bits, so ASCII and Latin-1 text hash as their
        // single-byte form, while a char such as U+4E2D contributes only 0x2D. A null strSrc
        // throws here.
        char[] chars = strSrc.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        byte[] md5Bytes = md5.digest(bytes);
        StringBuffer hexValue = new StringBuffer();

        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking with 0xff undoes sign extension: the byte -1 becomes 255 and prints as "ff"
            // rather than "ffffffff".
            int val = ((int) md5Bytes[i]) & 0xff;
            // Pads small values so every byte takes two hex digits, e.g. 10 prints as "0a", giving
            // a fixed 32-character lowercase result.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }






    // -------------------------------------------------------------------------------

    public static class User{
        /**
         * Filled by GetUser, which leaves Pwd null because the reply is not read for it; Desc
         * comes from the "Description" key.
         */
        public String User;
        public String NickName;
        public String Pwd;
        public String Tel;
        public String EMail;
        public String Desc;
    }

    /**
     * Built by GetDevList from each reply element and read by AddOrUpdateDev; Type maps to the
     * reply key "DevType" and Data to the Base64 "DevData".
     */
    public static class DevItem{
        public String Uid;
        public int Type;
        public int BattCap;
        public String AddBy;
        public int AccountType;
        public int NotifyFlg;
        public String ExtData;
        /**
         * Raw bytes, carried as Base64 in both directions.
         */
        public byte[] Data;
    }

    public interface GetDevListRsp{
        /**
         * DevList is null whenever ret is not 0.
         */
        void OnResult(int ret, List<UserApi.DevItem> DevList);
    }
    //获取设备列表
    public void GetDevList(final GetDevListRsp Rsp){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);

                Result = mHttpManager.HttpRequest(UserUrl + "GetDevList", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            int ret = JsonData.optInt("Ret");
                            // Any non-zero Ret ends here with a null list; items are built only
                            // for Ret 0.
                            if (ret != 0){
                                Rsp.OnResult( ret, null);
                                return;
                            }

                            List<DevItem> DevList = new ArrayList<DevItem>();
                            // Each array element becomes one DevItem, in server order; an empty
                            // array yields an empty list rather than null.
                            JSONArray JsonArray = JsonData.optJSONArray("Data");
                            for(int i=0; i<JsonArray.length(); i++){
                                DevItem Item = new DevItem();
                                JSONObject jo = JsonArray.optJSONObject(i);
                                Item.Uid = jo.optString("Uid");
                                Item.Type = jo.optInt("DevType");
                                // optString returns "" for a missing key, which decodes to an
                                // empty byte array.
                                Item.Data = Base64.decode(jo.optString("DevData"), Base64.DEFAULT);
                                Item.BattCap = jo.optInt("BattCap");
                                Item.NotifyFlg = jo.optInt("NotifyFlg");
                                Item.AddBy = jo.optString("AddBy");
                                Item.AccountType = jo.optInt("AccountType");
                                Item.ExtData = jo.optString("ExtData");
                                DevList.add(Item);
                            }

                            // Reports the literal 0, which equals the parsed ret at this point.
                            Rsp.OnResult( 0, DevList);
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

    public interface GetUserRsp{
        void OnResult(int ret, User UserInfo);
    }
    //客户端获取用户信息
    public void GetUser(final GetUserRsp Rsp){
        // Same thread-and-callback flow as GetDevList, but the reply's "Data" holds a single user
        // object rather than an array.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);

                Result = mHttpManager.HttpRequest(UserUrl + "GetUser", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            int ret = JsonData.optInt("Ret");
                            if (ret != 0){
                                Rsp.OnResult( ret, null);
                                return;
                            }

                            List<DevItem> DevList = new ArrayList<DevItem>();
                            // Missing string fields under "Data" come back as "" through
                            // optString, not null.
                            JSONObject jo = JsonData.optJSONObject("Data");

                            User UserInfo = new User();
                            UserInfo.User = jo.optString("User");
                            UserInfo.NickName = jo.optString("NickName");
                            UserInfo.Tel = jo.optString("Tel");
                            UserInfo.EMail = jo.optString("EMail");
                            UserInfo.Desc = jo.optString("Description");
                            Rsp.OnResult( 0, UserInfo);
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

    public interface AddOrUpdateDevRsp{
        void OnResult(int ret, JSONObject JSonRefreshParam);
    }
    //客户端添加或更新设备
    public void AddOrUpdateDev(final DevItem Item, final AddOrUpdateDevRsp Rsp){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                // String concatenation turns a null Uid or ExtData into the text "null" rather
                // than omitting the field.
                Params.add(new BasicNameValuePair("Uid", ""+Item.Uid));
                Params.add(new BasicNameValuePair("Type", "" + Item.Type) );
                Params.add(new BasicNameValuePair("NotifyFlg", "" + Item.NotifyFlg) );
                Params.add(new BasicNameValuePair("ExtData", "" + Item.ExtData) );

                // NO_WRAP keeps the encoding on a single line, so no newlines enter the form
                // value.
                String Data = Base64.encodeToString(Item.Data,Base64.NO_WRAP);
                Params.add(new BasicNameValuePair("Data", "" + Data) );

                Result = mHttpManager.HttpRequest(UserUrl + "AddOrUpdateDev", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            // getInt, unlike the optInt used elsewhere, throws when "Ret" is
                            // missing or not numeric; that lands in the catch and ends as
                            // ERR_TIMEOUT. The whole reply is passed back so the caller can read
                            // further fields.
                            Rsp.OnResult( JsonData.getInt("Ret"),JsonData);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult( ERR_TIMEOUT, null);
                }
            }
        }).start();
    }

    public interface AddOrUpdateMemberRsp{
        void OnResult(int ret);
    }
    //客户端添加或更新成员，UidList以";"分隔
    public void AddOrUpdateMember(final String User, final List<String> DoorLockUidList, final AddOrUpdateMemberRsp Rsp){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Joins the UIDs with a trailing separator: ["A","B"] becomes "A;B;", while a null
                // or empty list sends an empty string.
                String UidList = "";
                if (DoorLockUidList != null) {
                    String UidData = "";
                    Iterator it = DoorLockUidList.iterator();
                    while (it.hasNext()) {
                        // Each element goes through string conversion, so a null entry becomes
                        // "null;".
                        UidData += it.next() + ";";
                    }
                    UidList = UidData;
                }

                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads,Params);
                Params.add(new BasicNameValuePair("User", User));
                Params.add(new BasicNameValuePair("UidList", UidList));

                Result = mHttpManager.HttpRequest(UserUrl + "AddOrUpdateMember", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            // A reply without a numeric "Ret" throws here and is reported as
                            // ERR_TIMEOUT, as in AddOrUpdateDev.
                            Rsp.OnResult( JsonData.getInt("Ret") );
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult( ERR_TIMEOUT );
                }
            }
        }).start();
    }

    public interface GetMemberRsp{
        void OnResult(int ret, JSONObject JsonData);
    }
    //客户端获取成员列表
    public void GetMember(final GetMemberRsp Rsp){
        // Returns the whole parsed reply alongside Ret; reading the member data out of it is left
        // to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads, Params);

                Result = mHttpManager.HttpRequest(UserUrl + "GetMember", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult( JsonData.getInt("Ret"), JsonData );
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult( ERR_TIMEOUT, null);
                }
            }
        }).start();
    }

    public interface GetMemberDevRsp{
        void OnResult(int ret, JSONObject JsonData);
    }
    //客户端获取成员的设备
    public void GetMemberDev(final String User,final GetMemberDevRsp Rsp){
        // Same as GetMember but scoped by the User field; a reply without a numeric "Ret" becomes
        // ERR_TIMEOUT.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads, Params);
                Params.add(new BasicNameValuePair("User", User));

                Result = mHttpManager.HttpRequest(UserUrl + "GetMemberDev", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult( JsonData.getInt("Ret"), JsonData );
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult( ERR_TIMEOUT, null);
                }
            }
        }).start();
    }

    public interface DelDevRsp{
        void OnResult(int ret);
    }
    //客户端删除设备
    public void DelDev(final String Uid,final int Type, final DelDevRsp Rsp){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads, Params);
                // Type goes first, then Uid; a null Uid is sent as the text "null".
                Params.add(new BasicNameValuePair("Type",""+Type));
                Params.add(new BasicNameValuePair("Uid",""+Uid));

                Result = mHttpManager.HttpRequest(UserUrl + "DelDev", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult( JsonData.getInt("Ret") );
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult( ERR_TIMEOUT );
                }
            }
        }).start();
    }

    public interface CheckNewVersionRsp{
        void OnResult(int ret, JSONObject JsonData);
    }
    //客户端检查APP是否有新版本
    public void CheckNewVersion(final String AppId, final String CurrentVerCode, final String CurrentVerName, final CheckNewVersionRsp Rsp){
        // The three strings are sent unchanged, and the reply object is returned whole, so any
        // version fields the server includes reach the caller without parsing here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Result = null;
                List<NameValuePair> Heads=new ArrayList<NameValuePair>();
                List<NameValuePair> Params=new ArrayList<NameValuePair>();

                AddBaicInfo(Heads, Params);
                Params.add(new BasicNameValuePair("AppId", AppId));
                Params.add(new BasicNameValuePair("VerCode", CurrentVerCode));
                Params.add(new BasicNameValuePair("VerName", CurrentVerName));

                Result = mHttpManager.HttpRequest(UserUrl + "CheckNewVersion", Heads, Params);
                if (Rsp != null) {
                    if (Result != null) {
                        try {
                            JSONObject JsonData = new JSONObject(Result);
                            Rsp.OnResult( JsonData.getInt("Ret"),JsonData );
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult( ERR_TIMEOUT, null );
                }
            }
        }).start();
    }

}
