/*
 * Drives MainWindow's controls on the Swing event thread against a PhoneEngine whose licence
 * callback and CallManager calls are overridden to record each call as text. The window's licence
 * prompt is overridden to return a padded key, so the key is expected to reach the engine trimmed.
 * The test then checks the recorded calls and the ringtone mute flag.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Needs a display (Xvfb in .ci/run). */
class MainWindowTest
{
	/**
	 * A copy-on-write list because the Swing event thread writes it while the test thread reads
	 * it.
	 */
	List<String> called = new CopyOnWriteArrayList<String>();

	@Test
	void buttonsMuteBoxLicenceKeyAndClosingReachTheEngine() throws Exception
	{
		PhoneEngine engine = new PhoneEngine()
		{
			public void onLicenseKeyInput(String key) { called.add("key " + key); }
		};
		engine.api = new CallManager(engine)
		{
			public int API_Call(int line, String number) { called.add("call " + line + " " + number); return 0; }
			public int API_Hangup(int line) { called.add("hangup " + line); return 0; }
			public int API_ExitEx() { called.add("exit"); return 0; }
		};
		engine.mainLogic = new SipStack(engine, engine.api);
		SwingUtilities.invokeAndWait(() -> {
			MainWindow window = new MainWindow(engine)
			{
				String askLicenseKey() { return " KEY-1 "; }
			};
			window.number.setText("200");
			window.callButton.doClick();
			window.hangupButton.doClick();
			window.muteBox.doClick();
			window.licenseButton.doClick();
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			window.dispose();
		});
		// Polls for up to 100 × 20 ms = 2 s for four entries. Only the call and hangup are checked
		// in order; the key and exit are checked with containsAll.
		for (int i = 0; i < 100 && called.size() < 4; i++) Thread.sleep(20);
		assertEquals(List.of("call -1 200", "hangup -1"), called.subList(0, 2));
		assertTrue(called.containsAll(List.of("key KEY-1", "exit")), called.toString());
		assertTrue(engine.ringtoneMuted);
	}
}
