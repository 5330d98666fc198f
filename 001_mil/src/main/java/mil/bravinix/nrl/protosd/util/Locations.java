package mil.bravinix.nrl.protosd.util;

import java.io.File;

import mil.bravinix.nrl.protosd.events.EventCollection;

/**
 * Where ProtoSD keeps its files: the home directory (the system property protosd.home, or
 * ~/.protosd) and, below it, the config directory that every ProtoSD on the host shares for its
 * .services files.
 */
public class Locations {

    public static String getHomeProper() {
        String home = System.getProperty("protosd.home");
        if (home == null) {
            home = new File(System.getProperty("user.home"), ".protosd").getPath();
        }
        new File(home).mkdirs();
        return home;
    }

    public static String getApplicationDataDir() {
        return getHomeProper();
    }

    public static String getConfigFileDirectory() {
        File config = new File(getHomeProper(), "config");
        config.mkdirs();
        return config.getPath();
    }

    public static String os() {
        return EventCollection.os();
    }

    public static File getAndroidExternalStorage() {
        return android.os.Environment.getExternalStorageDirectory();
    }
}
