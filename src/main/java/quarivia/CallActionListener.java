package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every event to the owner's onCallAction and keeps no state of its own.
 */
class CallActionListener implements ActionListener
{
	private ActionOwner owner;
	CallActionListener(ActionOwner mw)
	{
		owner=mw;
	}
    public void actionPerformed(ActionEvent e)
    {
		owner.onCallAction(e);
    }
}
