package mil.bravinix.nrl.protosd.util;

/**
 * A string that sorts in natural order ({@link AlphaNumSorter}), ties broken by plain order so
 * that it agrees with equals.
 */
public class AlphaNumString implements Comparable<AlphaNumString> {

    private final String string;

    public AlphaNumString(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    @Override
    public int compareTo(AlphaNumString other) {
        int cmp = AlphaNumSorter.compare(string, other.string);
        if (cmp == 0 && string != null && other.string != null) {
            cmp = string.compareTo(other.string);
        }
        return cmp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlphaNumString && java.util.Objects.equals(string, ((AlphaNumString) o).string);
    }

    @Override
    public int hashCode() {
        return string == null ? 0 : string.hashCode();
    }

    @Override
    public String toString() {
        return string;
    }
}
