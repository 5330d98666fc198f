/*
 * Pulls numeric suffixes out of service and consumer names.
 */
package mil.bravinix.nrl.protosd.events.parsing;

public class Functions
{
    public static double UNINITIALIZED = -1;
    public static int UNINITIALIZED_INT = -1;
    
    public static int getServiceNumber(String serviceName)
    {
        // Parses the text after the first "Service", so "Service12" gives 12. A non-numeric rest
        // throws NumberFormatException.
        int start = serviceName.indexOf("Service") + "Service".length();
        String num = serviceName.substring(start);
        return Integer.parseInt(num);
    }
    
    public static String getPreviousServiceNumberAsString(String serviceName)
    {
        int start = serviceName.indexOf("Service") + "Service".length();
        int serviceNumber = getServiceNumber(serviceName);
        serviceNumber--;
        // "Service12" becomes "Service11", and "Service0" becomes "Service-1".
        return serviceName.substring(0,start) + serviceNumber;
    }
    
    public static int getConsumerNumber(String consumerName)
    {
        int start = consumerName.indexOf("Consumer") + "Consumer".length();
        int end = consumerName.lastIndexOf("-");
        // Parses the number between "Consumer" and the last hyphen, so "Consumer3-a" gives 3.
        String num = consumerName.substring(start,end);
        return Integer.parseInt(num);

    }
}
