package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every event to the owner's onForAction and keeps no state of its own.
 */
class ForActionListener implements ActionListener
{
	private StateOwner sowner;
	ForActionListener(StateOwner mw)
	{
		sowner=mw;
	}
    public void actionPerformed(ActionEvent e)
    {
		sowner.onForAction(e);
    }
}
