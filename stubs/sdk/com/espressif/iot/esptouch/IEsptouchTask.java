// Stand-in for the ESPTouch SDK (Wi-Fi provisioning of the lock gateway): see EsptouchTask.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
