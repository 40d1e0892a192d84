package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every event to the owner's onHangupAction and keeps no state of its own.
 */
class HangupActionListener implements ActionListener
{
	private ActionOwner owner;
	HangupActionListener(ActionOwner mw)
	{
		owner=mw;
	}
    public void actionPerformed(ActionEvent e)
    {
		owner.onHangupAction(e);
    }
}
