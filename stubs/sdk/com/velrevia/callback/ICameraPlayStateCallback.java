// Stand-in for the P2P camera SDK's play-state callback (com.velrevia.callback.ICameraPlayStateCallback).
package com.velrevia.callback;

import com.velrevia.control.HiCamera;

public interface ICameraPlayStateCallback {
    // command 0: stream started (width, height); 3: recording started; 4: recording stopped
    void callbackState(HiCamera camera, int command, int width, int height);

    void callbackPlayUTC(HiCamera camera, int utc);
}
