/*
 * Holds the time ranges recorded for one source and compares them with another set of ranges,
 * usually a consumer's discovery ranges. A range is admitted only when it is tagged with this
 * instance's source string. For each producer range, getResultsComparisonsForConsumer picks the
 * least AnalysisResult over all consumer ranges. doesConsumerPassQos asks whether every producer
 * range has some consumer range that meets QoS. applyFragmentationRange cuts a gap out of the
 * stored ranges in place, splitting, truncating or dropping them.
 */
package mil.bravinix.nrl.protosd.events.parsing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

public class TimeRangeEvents {
    /**
     * Kept in insertion order; getTimeRangeEvents returns this list itself, and
     * applyFragmentationRange changes it in place.
     */
    private ArrayList<TimeRange> timeRangeEvents;
    private String source;

    public TimeRangeEvents(String source) {
        timeRangeEvents = new ArrayList<TimeRange>();
        this.source = source;
    }

    public void addTimeRange(TimeRange timeRange) throws IOException {
        Object src = timeRange.getObject();
        // The range's object must be a String equal to source; a non-String tag or a different
        // string is refused with an IOException.
        if (src instanceof String && source.equals(src)) {
            timeRangeEvents.add(timeRange);
        } else {
            throw (new IOException("Incompatible sources for adding time range: " + src + " must be: " + source));
        }
    }

    public void addTimeRange(double from, double to) {
        try {
            // Tagging the new range with this.source makes the source check pass for it.
            this.addTimeRange(new TimeRange(from, to, this.source));
        } catch (IOException e) {
            System.out.println("WTF");
        }
    }

    public ArrayList<TimeRange> getTimeRangeEvents() {
        return timeRangeEvents;
    }

    public int size() {
        return timeRangeEvents.size();
    }

    public AnalysisResult[] getResultsComparisonsForConsumer(TimeRangeEvents consumerDiscoveryRange) {

        AnalysisResult[] results = new AnalysisResult[timeRangeEvents.size()];

        for (int i = 0; i < timeRangeEvents.size(); i++) {
            TimeRange producerRange = timeRangeEvents.get(i);
            results[i] = findBestRangeMatch(producerRange, consumerDiscoveryRange);
        }

        return results;
    }


    private static AnalysisResult findBestRangeMatch(TimeRange range, TimeRangeEvents toCompare) {
        // A null consumer yields a default AnalysisResult rather than an exception.
        if (toCompare == null) {
            return new AnalysisResult();
        }

        ArrayList<TimeRange> consumerMatches = toCompare.getTimeRangeEvents();
        // The TreeSet orders results by AnalysisResult's natural order and keeps only one of any
        // results that compare equal; first() is the least. A consumer with no ranges leaves the
        // set empty, so first() throws NoSuchElementException.
        SortedSet<AnalysisResult> scores = Collections.synchronizedSortedSet(new TreeSet<AnalysisResult>());
        for (TimeRange consumerRange : consumerMatches) {
            AnalysisResult comparison = range.getResultComparisonsForConsumer(consumerRange);
            scores.add(comparison);
        }

        return scores.first();
    }

    public boolean doesConsumerPassQos(TimeRangeEvents consumerDiscoveryRange) {
        // Every producer range needs at least one consumer range that satisfies QoS. No producer
        // ranges gives true; producer ranges against an empty consumer list give false.
        boolean passesAll = true;
        for (TimeRange producerRange : timeRangeEvents) {
            boolean passes = false;
            for (TimeRange consumerRange : consumerDiscoveryRange.getTimeRangeEvents()) {
                if (QoS.isQoSSatisfiedFor(producerRange, consumerRange)) {
                    passes = true;
                    break;
                }
            }

            if (!passes) {
                passesAll = false;
                break;
            }
        }
        return passesAll;
    }

    public void applyFragmentationRange(TimeRange fragmentedRange) {
        // Iterating a snapshot lets the loop remove and add ranges without disturbing the
        // iteration; ranges added during the loop are not revisited.
        Object[] snapshot = timeRangeEvents.toArray();
        for (Object obj : snapshot) {
            TimeRange timeRangeObj = (TimeRange) obj;
            //Remove range and add the new subsets
            if (fragmentedRange.isASubsetOf(timeRangeObj)) {
                timeRangeEvents.remove(timeRangeObj);
                // Example: range [0,10] with fragment [4,6] is replaced by [0,4] and [6,10].
                this.addTimeRange(timeRangeObj.getStart(), fragmentedRange.getStart());
                this.addTimeRange(fragmentedRange.getEnd(), timeRangeObj.getEnd());
            }

            // A fragment covering the range, ends included, removes it.
            if (fragmentedRange.getStart() <= timeRangeObj.getStart() && timeRangeObj.getEnd() <= fragmentedRange.getEnd()) {
                // Completely eliminate this range segment...
                timeRangeEvents.remove(timeRangeObj);
            } else if (timeRangeObj.overlaps(fragmentedRange)) {
                // Truncate either to the front or back...
                double st = timeRangeObj.getStart();
                double en = timeRangeObj.getEnd();
                // If the fragment holds the start, the front is cut, so [3,10] against [0,5]
                // becomes [5,10]; otherwise the back is cut, so [0,10] against [8,12] becomes
                // [0,8].
                if (fragmentedRange.isInRange(st)) {
                    st = fragmentedRange.getEnd();
                } else {
                    en = fragmentedRange.getStart();
                }

                timeRangeObj.setStart(st);
                timeRangeObj.setEnd(en);
            }

        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The heading comes from the first range, so an empty list throws
        // IndexOutOfBoundsException.
        buffer.append(TimeRange.getCSVHeading(this.timeRangeEvents.get(0)) + "\n");
        for (TimeRange pingRange : timeRangeEvents) {

            buffer.append(pingRange);
            buffer.append("\n");
        }
        return buffer.toString();
    }

}
