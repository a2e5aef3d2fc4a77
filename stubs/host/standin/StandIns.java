// Stand-ins of the Robolectric host: the entry that starts the vendor cloud and the IoT world.
package standin;

import java.io.IOException;

import standin.cloud.CloudServer;
import standin.iot.IotWorld;

/** Starts the host's stand-ins once: the vendor cloud on 127.0.0.1:80 and the IoT world, joined. */
public final class StandIns {
    private StandIns() {
    }

    public static synchronized void start() throws IOException {
        CloudServer.get().start();
        CloudServer.get().setOnlineSource(IotWorld.get()::battCap);
        IotWorld.get().setRecordSink(CloudServer.get()::addRecord);
    }
}
