/*
 * Passes each Swing change event it receives unchanged to the owning MainWindow's
 * handleStateChange method.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ChangeForwarder implements ChangeListener {
	private MainWindow owner; 
	
	ChangeForwarder(MainWindow o) { 
		owner = o;
	} 

	public void stateChanged(ChangeEvent e) {
		owner.handleStateChange(e);
	}
	
}
