/*
 * Edits a serial number passed in by the caller and returns it. The starting value arrives in the
 * "YsSerialNo" extra that BuildIntent sets, and it prefills the field. OK returns the trimmed
 * field text under the same key with result code 1, while back returns no result.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class BindYsIpcActivity extends Activity {
    EditText mEtYsSerialNo;
    private String mYsSerialNo;

    public static Intent BuildIntent(Context context,String ysSerialNo)
    {
        Intent intent = new Intent(context, BindYsIpcActivity.class);
        intent.putExtra("YsSerialNo", ysSerialNo);
        return intent;
    }

    void GetIntentData()
    {
        mYsSerialNo = getIntent().getStringExtra("YsSerialNo");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_ysipc);

        // GetIntentData must run first so mYsSerialNo is set before ViewInit copies it into the
        // field.
        GetIntentData();
        ViewInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void ViewInit()
    {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The text is trimmed before it is returned, so " AB12 " comes back as "AB12".
                // Result code 1 has the same value as RESULT_FIRST_USER. mEtYsSerialNo is assigned
                // after this listener is set, which works because clicks can only arrive once
                // ViewInit has returned.
                intent.putExtra("YsSerialNo", mEtYsSerialNo.getText().toString().trim());
                setResult(1, intent);
                finish();
            }
        });

        mEtYsSerialNo = (EditText)findViewById(R.id.EtYsSerialNo);
        mEtYsSerialNo.setText(mYsSerialNo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
