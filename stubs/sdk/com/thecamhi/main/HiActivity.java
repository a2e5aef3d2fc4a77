// Stand-in for the P2P camera SDK sample's base screen (com.thecamhi.main.HiActivity).
package com.thecamhi.main;

import android.app.Activity;

public class HiActivity extends Activity {
    // no loading progress is ever shown by these screens, so there is nothing to dismiss
    public void dismissLoadingProgress() {
    }
}
