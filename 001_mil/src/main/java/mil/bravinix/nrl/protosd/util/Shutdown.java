package mil.bravinix.nrl.protosd.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A shutdown hook that tells each of its listeners, one failure not stopping the others.
 */
public class Shutdown extends Thread {

    private final List<ShutdownNotification> listeners = new CopyOnWriteArrayList<ShutdownNotification>();

    public void addShutdownListener(ShutdownNotification listener) {
        listeners.add(listener);
    }

    @Override
    public void run() {
        for (ShutdownNotification listener : listeners) {
            try {
                listener.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
