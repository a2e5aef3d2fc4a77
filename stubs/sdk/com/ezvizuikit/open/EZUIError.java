// Stand-in for the cloud camera UI kit's play error (com.ezvizuikit.open.EZUIError).
package com.ezvizuikit.open;

public class EZUIError {
    private final String mError;

    public EZUIError(String error) {
        mError = error;
    }

    public String getErrorString() {
        return mError;
    }
}
