package mil.bravinix.nrl.protosd.util;

/**
 * Told when the JVM shuts down, through a {@link Shutdown} hook.
 */
public interface ShutdownNotification {

    void shutdown();
}
