package quarivia;

import java.awt.event.ActionEvent;

/**
 * Receives the actions that DoActionListener and ForActionListener forward.
 */
public interface StateOwner
{
	void onDoAction(ActionEvent e);
	void onForAction(ActionEvent e);
}
