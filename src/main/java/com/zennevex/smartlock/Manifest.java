/*
 * String constants naming the app's custom permissions, grouped under the nested permission class
 * so code refers to them as Manifest.permission plus the constant name.
 */
package com.zennevex.smartlock;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zennevex.smartlock_yinfang.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.zennevex.smartlock_yinfang.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.zennevex.smartlock_yinfang.permission.MIPUSH_RECEIVE";
        public static final String smartlock_yinfang = "getui.permission.GetuiService.com.zennevex.smartlock_yinfang";
    }
}
