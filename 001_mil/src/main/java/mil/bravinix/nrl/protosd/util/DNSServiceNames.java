package mil.bravinix.nrl.protosd.util;

/**
 * DNS-SD service names: a type such as _http._tcp, a domain such as local, and the qualified
 * form _http._tcp.local. that JmDNS uses.
 */
public class DNSServiceNames {

    public static String getQualifiedService(String type, String domain) {
        return type + "." + (domain.endsWith(".") ? domain : domain + ".");
    }

    /** The index just past the transport label (._tcp or ._udp), or -1. */
    private static int endOfType(String qualified) {
        String lower = qualified.toLowerCase();
        for (String transport : new String[] { "._tcp", "._udp" }) {
            int at = lower.indexOf(transport);
            if (at >= 0) {
                return at + transport.length();
            }
        }
        return -1;
    }

    public static String getServiceTypeFrom(String qualified) {
        int end = endOfType(qualified);
        return end < 0 ? qualified : qualified.substring(0, end);
    }

    public static String getDomain(String qualified) {
        int end = endOfType(qualified);
        String domain = end < 0 || end >= qualified.length() ? "" : qualified.substring(end + 1);
        return domain.endsWith(".") ? domain.substring(0, domain.length() - 1) : domain;
    }

    /** _http._tcp gives tcp. */
    public static String getTransportFromType(String type) {
        String serviceType = getServiceTypeFrom(type);
        return serviceType.substring(serviceType.lastIndexOf('.') + 1).replaceFirst("^_", "");
    }

    /** _http._tcp and _http._tcp.local. give http. */
    public static String getApplicationfromType(String type) {
        String serviceType = getServiceTypeFrom(type);
        int dot = serviceType.lastIndexOf('.');
        return (dot < 0 ? serviceType : serviceType.substring(0, dot)).replaceFirst("^_", "");
    }

    public static String stringArrayToCsv(String[] strings) {
        return strings == null ? "" : String.join(",", strings);
    }
}
