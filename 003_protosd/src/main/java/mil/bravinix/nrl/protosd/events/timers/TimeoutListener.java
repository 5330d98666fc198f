package mil.bravinix.nrl.protosd.events.timers;

/**
 * SingleTimer calls this on its executor thread with the timer's id.
 */
public interface TimeoutListener {

    /**
     *  This method needs to be overridden when a timer class extends this base class
     * @param identifier - the identifier passed to this timer at construction.
     */
    void timeout(int identifier);
}
