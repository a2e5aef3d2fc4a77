/*
 * A dialog with a spinner and an optional message, built in code with 16 dp padding. close()
 * dismisses it only if it is showing and ignores the error raised once its window is gone.
 */
package com.zennevex.activity;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// 加载提示框，可按返回键取消
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        // Must be called before setContentView, or the platform rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts 16 dp to pixels, truncated: density 1.5 gives 24 px and density 2.0 gives 32
        // px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        // A null or empty message leaves only the spinner.
        if (!TextUtils.isEmpty(message)) {
            TextView tv = new TextView(context);
            tv.setText(message);
            tv.setPadding(pad, 0, 0, 0);
            layout.addView(tv);
        }
        setContentView(layout);
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
    }

    public void close() {
        if (isShowing()) {
            try {
                dismiss();
            } catch (IllegalArgumentException e) {
                // 窗口已随 Activity 销毁
            }
        }
    }
}
