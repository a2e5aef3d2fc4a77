/*
 * Holds one public static string that any code can reassign at run time, since it is not final.
 */
package com.zennevex.utils;

public class Constans {
    // 推送客户端 id，为空时不注册推送
    public static String XG_TOKEN = "";
}
