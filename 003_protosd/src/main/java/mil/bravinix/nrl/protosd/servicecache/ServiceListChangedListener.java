/*
 * Callback that ServiceCache calls with itself whenever its service list changes.
 */
package mil.bravinix.nrl.protosd.servicecache;

public interface ServiceListChangedListener {

    public void serviceListChanged(ServiceCache cache);
}
