package quarivia;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;

/**
 * The program's window.
 */
public class MainWindow extends JFrame implements StateOwner
{
	PhoneEngine engine = null;

	public MainWindow(PhoneEngine engine)
	{
		this.engine = engine;
	}

	public void setStatus(String text) { }
	public void closeWindow(String title, int mode) { }
	public void handleStateChange(ChangeEvent e) { }
	public void onDoAction(ActionEvent e) { }
	public void onForAction(ActionEvent e) { }
}
