package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Needs a display (Xvfb in .ci/run). */
class MainWindowTest
{
	String called = "";

	@Test
	void buttonsAndMuteBoxReachTheEngine() throws Exception
	{
		PhoneEngine engine = new PhoneEngine();
		engine.api = new CallManager(engine)
		{
			public int API_Call(int line, String number) { called += "call " + line + " " + number + ";"; return 0; }
			public int API_Hangup(int line) { called += "hangup " + line + ";"; return 0; }
		};
		SwingUtilities.invokeAndWait(() -> {
			MainWindow window = new MainWindow(engine);
			window.number.setText("200");
			window.callButton.doClick();
			window.hangupButton.doClick();
			window.muteBox.doClick();
			window.dispose();
		});
		assertEquals("call -1 200;hangup -1;", called);
		assertTrue(engine.ringtoneMuted);
	}
}
