// Stand-in for the P2P camera SDK sample's file helpers (com.thecamhi.base.HiTools).
package com.thecamhi.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HiTools {
    public static boolean isSDCardValid() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // 0: a picture name, 1: a video name (the recorders write motion JPEG)
    public static String getFileNameWithTime(int type) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return type == 0 ? "IMG_" + time + ".jpg" : "VID_" + time + ".mjpg";
    }

    public static boolean saveImage(String path, Bitmap bm) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("HiTools", "saveImage " + e);
            return false;
        }
    }

    public static boolean saveBitmap(Bitmap bm, String path) {
        return bm != null && saveImage(path, bm);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
