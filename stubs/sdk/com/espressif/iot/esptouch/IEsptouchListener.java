// Stand-in for the ESPTouch SDK (Wi-Fi provisioning of the lock gateway): see EsptouchTask.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
