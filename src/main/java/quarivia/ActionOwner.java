package quarivia;

import java.awt.event.ActionEvent;

/**
 * Receives the actions that CallActionListener and HangupActionListener forward.
 */
public interface ActionOwner
{
	void onCallAction(ActionEvent e);
	void onHangupAction(ActionEvent e);
}
