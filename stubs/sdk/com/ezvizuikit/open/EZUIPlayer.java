// Stand-in for the cloud camera UI kit's player (com.ezvizuikit.open.EZUIPlayer): only its callback
// interface is used; the app plays through EZPlayer.
package com.ezvizuikit.open;

import java.util.Calendar;

public class EZUIPlayer {
    public interface EZUIPlayerCallBack {
        void onPlaySuccess();

        void onPlayFail(EZUIError error);

        void onVideoSizeChange(int width, int height);

        void onPrepared();

        void onPlayTime(Calendar calendar);

        void onPlayFinish();
    }
}
