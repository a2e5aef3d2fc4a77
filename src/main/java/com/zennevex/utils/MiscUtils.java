/*
 * Tests whether a string is exactly eleven digits, starting with 1 and then 3 to 9; null gives
 * false.
 */
package com.zennevex.utils;

public class MiscUtils {
    // 11 位大陆手机号
    public static boolean IsMobileNumber(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }
}
