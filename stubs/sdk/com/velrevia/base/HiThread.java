// Stand-in for the P2P camera SDK's worker thread base (com.velrevia.base.HiThread).
package com.velrevia.base;

public class HiThread extends Thread {
    protected volatile boolean isRunning;

    // no checked exception: an interrupt only ends the wait early
    public void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            interrupt();
        }
    }
}
