/*
 * Collects a password and returns it to the activity that started this one for a result. OK
 * returns the typed text in the "Pwd" extra with RESULT_FIRST_USER. Back finishes without setting
 * a result, so the caller gets RESULT_CANCELED.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class AdminAuthActivity extends Activity {
    private EditText mEtPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_auth);

        ViewInit();
    }

    private void ViewInit()
    {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEtPwd = (EditText)findViewById(R.id.EtPwd);

        findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is returned exactly as typed, with no trimming and no length check.
                Intent intent = new Intent();
                intent.putExtra("Pwd", mEtPwd.getText().toString());
                setResult(RESULT_FIRST_USER, intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
