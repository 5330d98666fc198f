package mil.bravinix.nrl.protosd.api.distobjects.example;

/**
 * JSONMediaAPI runs these callbacks as tasks on its executor, so implementations are called off
 * the discovery thread.
 */
public interface DiscoverableJSONListener {
	/** 
	 * When a discoverable JSON advert is found.
	 * @param jsonObject
	 */
	public void jsonAdvertAdded(JSONDiscoverableObject jsonObject );
	
	/**
	 * When a discoverable JSON advert went down
	 * @param jsonObject
	 */
	public void jsonAdvertRemoved(JSONDiscoverableObject jsonObject );
}
