/*
 * Tests the wakeonlan MIDlet end to end by starting the stub HTTP server as a separate process on
 * a free port and booting the MIDlet headless in MicroEmulator. The http.proxy properties send the
 * MIDlet's HTTP requests to that server. Each test drives forms through commandAction and polls
 * the Display for the next screen. The static stub and midlet are shared by all tests, whose
 * NAME_ASCENDING order puts test4WakeWithoutMac before test4WakeWithoutReply and exit last.
 */
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the MIDlet in MicroEmulator, routed to stubs/WakeOnLanStub.java; the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class wakeonlanTest {

	private static Process stub;
	private static wakeonlan midlet;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed at once so the stub can bind
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Launches the stub as a single-file source program with the same JVM that runs the tests.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WakeOnLanStub.java", "" + port)
				.inheritIO().start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "wakeonlan" });
		midlet = (wakeonlan) MIDletBridge.getCurrentMIDlet();
		// Polls up to 100 times at 100 ms, about 10 s, until the stub accepts a connection; if it
		// never does, the loop simply ends.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException e) {
			}
		}
	}

	@AfterClass
	public static void stop() {
		stub.destroy();
	}

	// Fires c on the screen shown (when on is null) and waits for the emulator to show another.
	private static Form fire(Command c, Form on) throws InterruptedException {
		if (c != null) {
			midlet.commandAction(c, on);
		}
		// Waits up to 100 × 50 ms = 5 s; with on null it stops as soon as any screen is shown, and
		// it returns the current screen even if it never changed.
		for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == on; i++) {
			Thread.sleep(50);
		}
		return (Form) Display.getDisplay(midlet).getCurrent();
	}

	private static String wake(String mac) throws InterruptedException {
		// Fields 1 and 3 of the main form take the host and the MAC; the reply text is read after
		// going back.
		Form main = fire(null, null);
		((TextField) main.get(1)).setString("127.0.0.1");
		((TextField) main.get(3)).setString(mac);
		Form result = fire(midlet.sendCommand, main);
		assertSame(main, fire(midlet.backCommand, result));
		return ((StringItem) result.get(0)).getText();
	}

	@Test
	public void test1Start() throws Exception {
		Form main = fire(null, null);
		assertEquals("WakeOnLan", main.getTitle());
		assertTrue(main.get(1) instanceof TextField && main.get(3) instanceof TextField);
	}

	@Test
	public void test2Info() throws Exception {
		Form main = fire(null, null);
		Form info = fire(midlet.infoCommand, main);
		assertEquals("WakeOnLan:info", info.getTitle());
		assertEquals("v0.6a beta", ((StringItem) info.get(2)).getText());
		assertSame(main, fire(midlet.backCommand, info));
	}

	@Test
	public void test3Wake() throws Exception {
		String reply = wake("00:11:22:33:44:55");
		assertTrue(reply, reply.contains("00:11:22:33:44:55") && reply.contains("127.0.0.1"));
		Form main = fire(null, null);
		assertEquals("127.0.0.1", ((TextField) main.get(1)).getString());
		assertEquals("00:11:22:33:44:55", ((TextField) main.get(3)).getString());
	}

	@Test
	public void test4WakeWithoutMac() throws Exception {
		assertEquals("SUX,ERROR ;)", wake(""));
	}

	// Waits on a server that never answers: OK must return at once, and the error shows when it closes.
	@Test(timeout = 5000)
	public void test4WakeWithoutReply() throws Exception {
		Form main = fire(null, null);
		String port = System.getProperty("http.proxyPort");
		// Backlog 1 and no accept, so the MIDlet's request hangs until the socket closes.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", "" + silent.getLocalPort());
			midlet.commandAction(midlet.sendCommand, main);
			assertSame(main, Display.getDisplay(midlet).getCurrent());
		}
		// Restores the stub's port for the tests that follow.
		System.setProperty("http.proxyPort", port);
		Form result = fire(null, main);
		assertEquals("SUX,ERROR ;)", ((StringItem) result.get(0)).getText());
		assertSame(main, fire(midlet.backCommand, result));
	}

	@Test
	public void test5End() throws Exception {
		midlet.commandAction(midlet.exitCommand, fire(null, null));
		// After exit the bridge no longer returns this MIDlet.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
