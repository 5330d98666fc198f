package mil.bravinix.nrl.protosd.util;

/**
 * Short descriptions of MIME types for lists that people read.
 */
public class MimeTypes {

    /**
     * @return the top-level type in brackets, such as "(video)" for video/mpeg, or "" for none
     */
    public static String getHighLevelDescription(String mime) {
        if (mime == null || mime.trim().length() == 0) {
            return "";
        }
        int slash = mime.indexOf('/');
        return "(" + (slash < 0 ? mime : mime.substring(0, slash)).trim().toLowerCase() + ")";
    }
}
