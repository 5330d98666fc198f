package mil.bravinix.nrl.protosd.api.distobjects;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An inclusive range of IPv4 multicast addresses, written "first-last" (or one address). Ranges
 * are equal when their ends are, so a set of ranges iterates the same way in every run.
 */
public class MulticastRange {

    private final long first;
    private final long last;

    public MulticastRange(String range) throws UnknownHostException, NotAMulticastAddress {
        int dash = range.indexOf('-');
        first = toLong(range.substring(0, dash < 0 ? range.length() : dash).trim());
        last = dash < 0 ? first : toLong(range.substring(dash + 1).trim());
        if (last < first) {
            throw new NotAMulticastAddress();
        }
    }

    private static long toLong(String address) throws UnknownHostException, NotAMulticastAddress {
        InetAddress inet = InetAddress.getByName(address);
        if (!inet.isMulticastAddress() || inet.getAddress().length != 4) {
            throw new NotAMulticastAddress();
        }
        long value = 0;
        for (byte b : inet.getAddress()) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * @return how many addresses the range holds
     */
    public int getSpaceSize() {
        return (int) (last - first + 1);
    }

    /**
     * @param index 0 for the first address of the range
     */
    public InetAddress getAddressByIndex(long index) {
        long value = first + index;
        try {
            return InetAddress.getByAddress(new byte[] { (byte) (value >> 24), (byte) (value >> 16),
                    (byte) (value >> 8), (byte) value });
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e); // four bytes are always an IPv4 address
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MulticastRange && ((MulticastRange) o).first == first
                && ((MulticastRange) o).last == last;
    }

    @Override
    public int hashCode() {
        return (int) (first * 31 + last);
    }
}
