/*
 * A MIDlet that takes an IP address and a MAC address typed on the main form, appends them to a
 * fixed web address as a GET query, and shows the response body on a new result form.
 * commandAction routes every command: OK starts a worker thread that calls sendGetRequest, Info
 * builds an about form, Back returns to the main form and End exits. The worker thread reads the
 * text fields and replaces the resultScreen and resultField fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class wakeonlan extends MIDlet implements CommandListener {

	private static String	webURL = "http://wol.example/wakeonlan.php?ipaddr=";
	private static String	macURL = "&macaddr=";

	private Display			myDisplay = null;
	
	// Forms
	private Form			mainScreen;
	private TextField 		ipaddr;
	private TextField 		macaddr;
	
	private Form			resultScreen;
	private Form			infoScreen;

	// Strings
	private StringItem		resultField;

	// Commands
	Command sendCommand		= new Command("OK",   Command.OK, 1);
	/**
	 * The info and result screens share this command, so Back from either one leads to mainScreen.
	 */
	Command backCommand		= new Command("Back", Command.OK, 1);
	Command exitCommand		= new Command("End",  Command.EXIT, 1);
	Command infoCommand		= new Command("Info", Command.OK, 1);
	
	public wakeonlan() {
		myDisplay = Display.getDisplay(this); // Display handling

		// mainScreen
		mainScreen = new Form("WakeOnLan");
		ipaddr  = new TextField("", "", 15, TextField.ANY); // TextField for IP address
		macaddr = new TextField("", "", 17, TextField.ANY); // TextField for MAC address
		mainScreen.append("IP address: ");
		mainScreen.append(ipaddr);
		mainScreen.append("MAC address: ");
		mainScreen.append(macaddr);
		mainScreen.addCommand(sendCommand);
		mainScreen.addCommand(infoCommand);
		mainScreen.addCommand(exitCommand);
		mainScreen.setCommandListener(this);
	}

	public void startApp() {
		myDisplay.setCurrent(mainScreen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Commands are matched by reference, and the Displayable argument is ignored.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			new Thread() {
				public void run() {
					String request = webURL + ipaddr.getString() + macURL + macaddr.getString(); // URL
					String result = "";

					// Send URL :)
					try {
						// This runs on its own thread, so the UI stays free; the result screen appears
						// only after the whole response is read or an exception is thrown.
						result = sendGetRequest(request);
					} catch (IOException e1) {
						// Both failure kinds show the same text on the result screen.
						result = "SUX,ERROR ;)";
					} catch (IllegalArgumentException e2) { // a malformed URL
						result = "SUX,ERROR ;)";
					}

					// A new result form is built on each send, replacing the previous one.
					resultScreen = new Form("WakeOnLan"); // Create resultScreen
					resultField = new StringItem(null, result);
					resultScreen.append(resultField); // Add result to form
					resultScreen.addCommand(backCommand);
					resultScreen.addCommand(exitCommand);
					resultScreen.setCommandListener(wakeonlan.this);
					myDisplay.setCurrent(resultScreen);
				}
			}.start();
		} else if (c == exitCommand) {
			destroyApp(true);
			// destroyApp does nothing, so this call alone tells the platform the MIDlet has ended.
			notifyDestroyed();
		} else if (c == infoCommand) {
			infoScreen = new Form("WakeOnLan:info"); // Create about screen
			infoScreen.append("WakeOnLan ");
			infoScreen.append("\n");
			infoScreen.append("v0.6a beta");
			infoScreen.append("\n");
			infoScreen.append("contact@mail.example ");
			infoScreen.append("\n");
			infoScreen.addCommand(backCommand);
			infoScreen.setCommandListener(this);
			myDisplay.setCurrent(infoScreen);
		} else if (c == backCommand) {
			myDisplay.setCurrent(mainScreen);
		}
	}

	/**
	 * Each byte read becomes one char, so a multi-byte character arrives as several chars; any
	 * IOException reaches the caller once the finally block has closed the connection.
	 */
	public String sendGetRequest(String fullQueryURL) throws IOException {
		HttpConnection	hc = null;
		DataInputStream	dis = null;
		String			s = "";
		int				ch;

		try {
			hc = (HttpConnection) Connector.open(fullQueryURL);
			dis = new DataInputStream(hc.openInputStream());

			// Get response
			while ((ch = dis.read()) != -1) {
				s += (char) ch;
			}

		} finally {
			// close all connections
			if (hc != null) {
				hc.close();
			}
			if (dis != null) {
				dis.close();
			}
		}
		return s;
	}

}
