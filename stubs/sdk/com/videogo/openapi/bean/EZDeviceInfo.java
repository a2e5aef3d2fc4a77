// Stand-in for the cloud camera SDK's device description (com.videogo.openapi.bean.EZDeviceInfo).
package com.videogo.openapi.bean;

public class EZDeviceInfo {
    private final String mSerial;

    public EZDeviceInfo(String serial) {
        mSerial = serial;
    }

    public String getDeviceSerial() {
        return mSerial;
    }

    // the simulated cameras have one lens
    public int getCameraNum() {
        return 1;
    }

    @Override
    public String toString() {
        return "EZDeviceInfo{serial=" + mSerial + "}";
    }
}
