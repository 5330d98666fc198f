package mil.bravinix.nrl.protosd.events;

import java.io.File;

/**
 * A simple synchronization class that waits for a file to be created and then notifies any threads that are waiting on it.
 *
 */
public class WaitForFileSynchronizer extends Thread {

	File syncfile;
	
	public WaitForFileSynchronizer(String syncfilename) {
		super();
		syncfile = new File(syncfilename);
		setPriority(MIN_PRIORITY);
		// Starts polling as soon as it is constructed; callers wait on this instance's monitor.
		start();
	}
	
	public void run() {
		boolean created = false;
		while (true) {
			if (syncfile.exists()) created = true;
			try {
				// Checks every 5 ms at minimum priority until the file appears.
				Thread.sleep(5);
			} catch (InterruptedException e) {}
			
			if (created) break;
		}
		synchronized (this) {
			// Every thread waiting on this object is woken.
			this.notifyAll();
		}
		System.out.println("done Waiting...");
	}
	
	
}
