package quarivia;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;

/**
 * The program's window: a status line, a number to call, Call and Hangup buttons, the ringtone
 * mute box and a button to enter a licence key. It also asks for the proxy credentials when the
 * signaling needs them. Closing it exits the program (AsyncTask TYPE_API_EXIT_EX).
 */
public class MainWindow extends JFrame implements ActionOwner
{
	PhoneEngine engine = null;
	JLabel status = new JLabel(" ");
	JTextField number = new JTextField(16);
	JButton callButton = new JButton("Call");
	JButton hangupButton = new JButton("Hangup");
	JCheckBox muteBox = new JCheckBox("Mute ringtone");
	JButton licenseButton = new JButton("Licence key");
	Timer proxyPrompt = new Timer(200, e -> checkProxyPrompt());
	boolean asking = false;

	public MainWindow(PhoneEngine engine)
	{
		super(engine.getAppName());
		this.engine = engine;
		callButton.addActionListener(new CallActionListener(this));
		hangupButton.addActionListener(new HangupActionListener(this));
		muteBox.addChangeListener(new ChangeForwarder(this));
		licenseButton.addActionListener(e -> enterLicenseKey());
		JPanel dial = new JPanel(new GridLayout(3, 2));
		dial.add(number);
		dial.add(muteBox);
		dial.add(callButton);
		dial.add(hangupButton);
		dial.add(licenseButton);
		getContentPane().add(dial, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				new AsyncTask(engine, AsyncTask.TYPE_API_EXIT_EX, engine.mainLogic);
			}
		});
		pack();
		proxyPrompt.start();
	}

	public void dispose()
	{
		proxyPrompt.stop();
		super.dispose();
	}

	public void setStatus(String text)
	{
		SwingUtilities.invokeLater(() -> status.setText(text));
	}

	/** Closes a video window by its title: ends the program's process whose arguments carry the title (mode 1: forced). */
	public void closeWindow(String title, int mode)
	{
		ProcessHandle.current().descendants()
			.filter(h -> java.util.Arrays.asList(h.info().arguments().orElse(new String[0])).contains(title))
			.forEach(h -> { if (mode == 1) h.destroyForcibly(); else h.destroy(); });
	}

	public void handleStateChange(ChangeEvent e)
	{
		engine.ringtoneMuted = muteBox.isSelected();
	}

	public void onCallAction(ActionEvent e)
	{
		engine.lastUserActivity = PhoneEngine.now();
		engine.api.API_Call(-1, number.getText().trim());
	}

	public void onHangupAction(ActionEvent e)
	{
		engine.lastUserActivity = PhoneEngine.now();
		engine.api.API_Hangup(-1);
	}

	/** Asks for a licence key; one typed in goes to the licence check (AsyncTask TYPE_USER_LICENSE_KEY_INPUT). */
	void enterLicenseKey()
	{
		String key = askLicenseKey();
		if (key != null && key.trim().length() > 0) new AsyncTask(engine, AsyncTask.TYPE_USER_LICENSE_KEY_INPUT, key.trim());
	}

	String askLicenseKey()
	{
		return JOptionPane.showInputDialog(this, "Licence key", engine.getAppName(), JOptionPane.QUESTION_MESSAGE);
	}

	/** Answers the signaling's proxy credential request: 3 done, 4 cancelled. */
	void checkProxyPrompt()
	{
		if (asking || engine.settings.asyncneedproxyauthui != 1) return;
		asking = true;
		JTextField user = new JTextField(engine.proxyUser);
		JPasswordField password = new JPasswordField();
		Object[] fields = { "Proxy user", user, "Password", password };
		int answer = JOptionPane.showConfirmDialog(this, fields, "Proxy authentication", JOptionPane.OK_CANCEL_OPTION);
		if (answer == JOptionPane.OK_OPTION)
		{
			engine.proxyUser = user.getText();
			engine.proxyPassword = new String(password.getPassword());
			engine.settings.asyncneedproxyauthui = 3;
		}
		else engine.settings.asyncneedproxyauthui = 4;
		asking = false;
	}
}
