// Stand-in for the cloud camera SDK's error (com.videogo.exception.BaseException).
package com.videogo.exception;

public class BaseException extends Exception {
    public static final int NOT_LOGGED_IN = 1, DEVICE_NOT_FOUND = 2, VERIFY_CODE_WRONG = 3, NOT_IN_ACCOUNT = 4;

    private final int mErrorCode;

    public BaseException(String msg, int errorCode) {
        super(msg);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
