// Stand-in for the P2P camera SDK sample's toast helper (com.thecamhi.base.HiToast).
package com.thecamhi.base;

import android.content.Context;
import android.widget.Toast;

public class HiToast {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
