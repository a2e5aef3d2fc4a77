/*
 * Shows the app version and asks the account service for a newer release when the screen opens.
 * The reply callback stores the download URL and signals mHandler, which raises a prompt. Choosing
 * to download hands the URL to the system as a view intent.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennevex.smartlock.R;
import com.daltenix.Account.UserApi;

import org.json.JSONObject;

public class AboutActivity extends Activity implements View.OnClickListener{

    private Button mBtnMenu;
    TextView mTvAbout;
    TextView mTvCompany;
    TextView mTvAddr;
    TextView mTvEmailTip;
    TextView mTvEmail;
    TextView mTVContact;
    TextView mTvVersion;
    public View mRootView;
    String mNewVerUrl;

    /**
     * Created while the activity is constructed, so it runs on the main thread. The version
     * callback posts here, so the dialog is always shown on the main thread (and not once the
     * screen is closing).
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case 0:
                   if (!isFinishing()) ShowNoticeDialog();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ViewInit();

        UserApi.getInstance().CheckNewVersion(SmartLockApp.APP_ID, SmartLockApp.APP_VER_CODE, SmartLockApp.APP_VER_NAME, new UserApi.CheckNewVersionRsp() {
            @Override
            public void OnResult(int ErrorCode, JSONObject resp) {
                // A nonzero ErrorCode or a null response leaves the screen unchanged. optString
                // yields an empty string when Url is absent, so the length check also covers a
                // missing key, and only a URL of two or more characters triggers the prompt.
                if (ErrorCode == 0 && resp != null){
                    mNewVerUrl = resp.optString("Url");
                    if (mNewVerUrl.length() > 1){
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    void ViewInit(){
       findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               finish();
           }
       });
       ((TextView)findViewById(R.id.TvVer)).setText("V"+SmartLockApp.APP_VER_NAME);
    }

    private void ShowNoticeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("新版本");
        builder.setMessage("检测到新版本，您要下载吗?");
        builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                // ACTION_VIEW with the URL lets the system pick an app, typically a browser, to
                // fetch the release. mNewVerUrl is read when the button is clicked.
                Intent downloadIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(mNewVerUrl));
                startActivity(downloadIntent);
            }
        });
        // Declining only closes the dialog; the check runs again the next time this screen is
        // created.
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View view) {
    }
}
