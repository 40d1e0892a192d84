package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every event to the owner's onDoAction and keeps no state of its own.
 */
class DoActionListener implements ActionListener
{
	private StateOwner sowner;
	DoActionListener(StateOwner mw)
	{
		sowner=mw;
	}
    public void actionPerformed(ActionEvent e)
    {
		sowner.onDoAction(e);
    }
}
