// Stand-in for the P2P camera SDK's session callback (com.velrevia.callback.ICameraIOSessionCallback).
package com.velrevia.callback;

import com.velrevia.control.HiCamera;

public interface ICameraIOSessionCallback {
    // cmd: the IO command answered; status 0 = done
    void receiveIOCtrlData(HiCamera camera, int cmd, byte[] data, int status);

    // 0 disconnected, 1 connecting, 3 wrong user or password, 4 logged in
    void receiveSessionState(HiCamera camera, int state);
}
