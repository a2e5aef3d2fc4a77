/*
 * Loads the user's avatar from the local file path in UserInfo into an ImageView with Glide. A
 * system icon is used instead when the path is empty or the load fails.
 */
package com.zennevex.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.daltenix.Account.UserInfo;

import java.io.File;

public class GlideUtils {
    // 头像是本地文件；同一路径会被覆盖，以修改时间作签名
    public static void showUserIcon(Context context, ImageView iv) {
        String pic = UserInfo.getInstance().mHeadPic;
        if (TextUtils.isEmpty(pic)) {
            iv.setImageResource(android.R.drawable.ic_menu_myplaces);
            return;
        }
        File file = new File(pic);
        Glide.with(context).load(file).signature(new StringSignature("" + file.lastModified()))
                .error(android.R.drawable.ic_menu_myplaces).dontAnimate().into(iv);
    }
}
