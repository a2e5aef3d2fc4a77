/*
 * Sends the Wi-Fi name and password to a gateway through LSmartLink and reports the outcome. The
 * screen starts in input mode, with the SSID field prefilled from LSmartLink's current SSID. Next
 * validates the fields, resets the failure count, starts a round and switches to a spinning
 * progress view. LSmartLink reports each round to LSmartLinkResult, which opens the LAN gateway
 * list on success and restarts the round after a failure. After the third failed round it posts a
 * message that returns the screen to input mode. The link is stopped when the activity is
 * destroyed.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltenix.LSmartLink;

public class AddGwToNetActivity2 extends Activity implements LSmartLink.LSmartLinkInterface{
    View mLayoutWifiInfo;
    View mWifiProgressing;
    ImageView mIvWifi;
    ImageView mIvWifiRotate;
    Animation mAnimation;
    TextView mTvTitle;

    private LSmartLink mLSmartLink;
    private EditText mEtSsid;
    private EditText mEtPwd;
    private Button mBtnNext;
    private TextView wifiName;

    /**
     * Counts failed LSmartLink rounds since Next was last pressed. Only LSmartLinkResult
     * increments it.
     */
    int mFailCnt = 0;
    /**
     * The handler is bound to the thread that creates the activity, so message 0 restores the
     * input layout and shows the failure toast on that thread, whichever thread posts it. Other
     * what values fall through with no effect.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what)
            {
                case 0:
                    mLayoutWifiInfo.setVisibility(View.VISIBLE);
                    mWifiProgressing.setVisibility(View.INVISIBLE);
                    mTvTitle.setText("配置网关入网");
                    Toast.makeText(AddGwToNetActivity2.this, "配置网关入网失败", Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });

    public static Intent BuildIntent(Context context)
    {
        Intent intent = new Intent(context, AddGwToNetActivity2.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gw_to_net2);

        // The link must exist before ViewInit, which reads the current SSID from it to prefill the
        // SSID field.
        mLSmartLink = new LSmartLink(this);
        mLSmartLink.SetInterface(this);

        ViewInit();

        // Spins the progress icon about its own centre, one full turn every 2000 ms, forever and
        // at constant speed. It runs from creation even though the progress view stays invisible
        // until Next is pressed. mIvWifiRotate is only assigned in ViewInit, so this code must
        // come after that call.
        mAnimation = new RotateAnimation(0,359, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,0.5f);
        mAnimation.setDuration(2000);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setFillAfter(true);
        mIvWifiRotate.startAnimation(mAnimation);
    }

    @Override
    protected void onDestroy() {
        // Stops any running round so no more results arrive once the screen is gone.
        mLSmartLink.StopLSmartLink();
        super.onDestroy();
    }

    private void GetIntent()
    {
    }

    private void ViewInit()
    {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.GwList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = GwListInLanActivity.BuildIntent(AddGwToNetActivity2.this);
                startActivity(intent);
                finish();
            }
        });

        mTvTitle = (TextView) findViewById(R.id.TvTitle);

        mEtSsid = (EditText)findViewById(R.id.EtSsid);
        mEtSsid.setText(mLSmartLink.GetCurrentSsid());

        mEtPwd = (EditText)findViewById(R.id.EtPwd);
        mEtPwd.addTextChangedListener(new OnWifiPwdChangeListener());

        CheckBox cbShowPwd = (CheckBox)findViewById(R.id.CbShowPwd);
        cbShowPwd.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text, and unchecked masks it again.
                if(true == isChecked)
                {
                    mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else
                {
                    mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        mBtnNext = (Button)findViewById(R.id.BtnNext);
        mBtnNext.setOnClickListener(new OnClickNextStepListener());

        mLayoutWifiInfo = findViewById(R.id.LayoutWifiInfo);
        mWifiProgressing = findViewById(R.id.WifiProgressing);
        mIvWifiRotate = (ImageView)findViewById(R.id.IvWifiRotate);
        mLayoutWifiInfo.setVisibility(View.VISIBLE);
        mWifiProgressing.setVisibility(View.INVISIBLE);
        mTvTitle.setText("配置网关入网");
    }

    /**
     * Trace after Next resets the count: the first failure makes it 1 and the second makes it 2,
     * each restarting the round with the current field text. The third makes it 3 and posts
     * message 0, so one press allows three rounds in total.
     */
    @Override
    public void LSmartLinkResult(boolean isSuccessful) {
        if(true == isSuccessful)
        {
            Intent intent = GwListInLanActivity.BuildIntent(AddGwToNetActivity2.this);
            startActivity(intent);
            finish();
        }
        else
        {
            mFailCnt++;
            if(mFailCnt < 3)
            {
                mLSmartLink.StartLSmartLink(mEtSsid.getText().toString(),mEtPwd.getText().toString());
            }
            else
            {
                mHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Checks the fields before starting. An empty SSID or a password under 8 characters only shows
     * a toast, so a 7-character password never starts a round.
     */
    private class OnClickNextStepListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if(mEtSsid.getText().toString().length() < 1)
            {
                Toast.makeText(AddGwToNetActivity2.this, "SSID不能为空，请确保你已经成功连接到路由器上", Toast.LENGTH_SHORT).show();
                return;
            }
            if(mEtPwd.getText().toString().length() < 8)
            {
                Toast.makeText(AddGwToNetActivity2.this, "路由器密码至少需要8个字符", Toast.LENGTH_SHORT).show();
                return;
            }

            // The count is reset here so each press of Next gets its own three rounds.
            mFailCnt = 0;
            mLSmartLink.StartLSmartLink(mEtSsid.getText().toString(),mEtPwd.getText().toString());
            mLayoutWifiInfo.setVisibility(View.INVISIBLE);
            mWifiProgressing.setVisibility(View.VISIBLE);
            mTvTitle.setText("配置网关入网");

            // peekDecorView returns null when the window has no decor view yet; only in that case
            // is hiding the keyboard skipped.
            View view = getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private class OnWifiPwdChangeListener implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Next is enabled whenever the password field is non-empty; the 8-character minimum is
            // only checked at click time.
            if(s.toString().length() > 0)
            {
                mBtnNext.setEnabled(true);
            }
            else
            {
                mBtnNext.setEnabled(false);
            }
        }
    }
}
