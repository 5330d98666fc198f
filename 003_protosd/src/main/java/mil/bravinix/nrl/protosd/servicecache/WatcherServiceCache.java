package mil.bravinix.nrl.protosd.servicecache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.util.Locations;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoEndpointMetadata;

/**
 * A service cache that discovers nothing itself: every period it reads the .services files that
 * the browsing ProtoSD processes of this host write (see {@link Persistence}), one JSON line a
 * service, and tells its listeners when what they hold has changed.
 */
public class WatcherServiceCache extends ServiceCache {

    private static final Logger logger = Logger.getLogger(WatcherServiceCache.class.getName());

    private volatile List<ServiceInfoEndpoint> services = new ArrayList<ServiceInfoEndpoint>();
    private List<String> lines = new ArrayList<String>();
    private final Timer timer = new Timer("WatcherServiceCache");

    public WatcherServiceCache(ProtoSD protoSD, long period) {
        super(protoSD);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                scan();
            }
        }, period, period);
    }

    void scan() {
        List<String> read = new ArrayList<String>();
        File[] files = new File(Locations.getConfigFileDirectory()).listFiles((dir, name) -> name.endsWith(".services"));
        if (files != null) {
            for (File file : files) {
                try {
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        if (line.trim().length() > 0) {
                            read.add(line);
                        }
                    }
                } catch (IOException e) {
                    logger.fine("Cannot read " + file + ": " + e);
                }
            }
        }
        if (read.equals(lines)) {
            return;
        }
        List<ServiceInfoEndpoint> found = new ArrayList<ServiceInfoEndpoint>();
        for (String line : read) {
            try {
                ServiceInfoEndpointMetadata metadata = ServiceInfoEndpointMetadata.deserializeJSON(line);
                metadata.cleanVariables();
                // The services are shown as this instance's.
                metadata.protosdID = protoSD.getNumericId();
                found.add(metadata.extractServiceEndpoint());
            } catch (Exception e) {
                // A file caught while being rewritten is read again next time.
                logger.fine("Cannot read service " + line + ": " + e);
                return;
            }
        }
        lines = read;
        services = found;
        notifyListeners();
    }

    @Override
    protected List<ServiceInfoEndpoint> getServiceList() {
        return services;
    }

    @Override
    public void cleanUp() {
        timer.cancel();
    }
}
