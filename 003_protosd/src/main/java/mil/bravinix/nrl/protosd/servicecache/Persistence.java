/*
 * Writes the cache's current services to a per-host file, one JSON line per service, and deletes
 * that file on cleanup. The file path is computed once, from the config directory and the host and
 * interface pair, and both operations reuse it.
 */
package mil.bravinix.nrl.protosd.servicecache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.util.Locations;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoEndpointMetadata;

public class Persistence {
    private static final Logger logger = Logger.getLogger(Persistence.class.getName());

    ProtoSD protosd;
    /**
     * Cached after the first call; the interface pair is read only then, so later changes to it do
     * not move the file.
     */
    String servicesFileName;

    public Persistence(ProtoSD protosd) {
        this.protosd = protosd;
    }

    public String getServicesFileName() {
        if (servicesFileName == null) {
            String dataLoc = Locations.getConfigFileDirectory();

            servicesFileName = dataLoc + File.separator;
            servicesFileName += protosd.getNetworkInterface().getHostAndInterfacePair() + ".services";
        }
        return servicesFileName;
    }

    public void update(ServiceInfoEndpoint[] serviceList) {
        File file = new File(getServicesFileName());
        try {
            DateFormat dateFormat = new SimpleDateFormat("mm:ss:SSSS");
            Date date = new Date();
            logger.info(dateFormat.format(date) + ", Persisting Services to File: " + file.toString());

            // FileWriter without append truncates the file, so each update replaces its contents
            // with the given list.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            StringBuffer servstr = new StringBuffer();
            for (ServiceInfoEndpoint service : serviceList) {
                ServiceInfoEndpointMetadata jsonInfoEndpoint = new ServiceInfoEndpointMetadata(service);
                writer.write(jsonInfoEndpoint.doSerializeJSON());

                writer.newLine();
                servstr.append(service.getServiceName() + ",");
            }
            logger.info(dateFormat.format(date) + ", Persisting Services to File: " + file.toString());

            logger.info("List : " + servstr.toString());

            writer.flush();
            writer.close();
        } catch (IOException e) {
            // An IOException is only printed; the caller gets no sign that the file was not
            // written.
            e.printStackTrace();
        }
    }

    public void cleanUp() {
        String directory = Locations.getConfigFileDirectory();
        File configDir = new File(directory);
        String[] files = configDir.list();
        // The directory may not exist yet
        if (files == null) {
            return;
        }

        for (String file : files) {
            // The match is by path string, which works because both sides join the same directory
            // and separator; another spelling of the same path would not match.
            File f = new File(directory + File.separator + file);
            // Only this instance's file is deleted; other processes on the host keep theirs.
            if (f.getPath().equals(getServicesFileName())) {
                f.delete();
            }
        }
    }
}
