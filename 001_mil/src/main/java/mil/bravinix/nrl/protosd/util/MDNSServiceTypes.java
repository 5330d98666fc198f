package mil.bravinix.nrl.protosd.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Descriptions of common DNS-SD service types.
 */
public class MDNSServiceTypes {

    private static final Map<String, String> DESCRIPTIONS = new HashMap<String, String>();

    static {
        DESCRIPTIONS.put("_http._tcp", "Web Page");
        DESCRIPTIONS.put("_https._tcp", "Secure Web Page");
        DESCRIPTIONS.put("_ftp._tcp", "File Transfer");
        DESCRIPTIONS.put("_ssh._tcp", "Secure Shell");
        DESCRIPTIONS.put("_sftp-ssh._tcp", "Secure File Transfer");
        DESCRIPTIONS.put("_ipp._tcp", "Printer");
        DESCRIPTIONS.put("_printer._tcp", "Printer");
        DESCRIPTIONS.put("_daap._tcp", "Music Library");
        DESCRIPTIONS.put("_rtsp._tcp", "Streaming Media");
        DESCRIPTIONS.put("_sip._udp", "Voice Over IP");
        DESCRIPTIONS.put("_xmpp-client._tcp", "Chat");
    }

    /**
     * @return the description, or null for a type not in the table
     */
    public static String getDescriptionForType(String serviceType) {
        return serviceType == null ? null : DESCRIPTIONS.get(serviceType.toLowerCase());
    }
}
