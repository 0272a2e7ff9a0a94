/*
 * Shows a form where the player enters a name, server host, port, transfer protocol and packet
 * size, with each field pre-filled from preferences that the inner RecordManager reads from a
 * persistent record store. When Connect is pressed, the form turns the protocol and host/port into
 * a connection URL. It then overwrites the stored preferences with the entered values and hands
 * the name, URL and parsed packet size to the model's startFramework. Preferences are kept as one
 * record per key, in the form "key:value".
 */
package client.framework.views;

import client.framework.Utils;
import client.framework.models.AbstractGame;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A Form that displays the startup window to configure the connection with the game server. 
 */
public class StartupWindow extends Form implements CommandListener {

	/**
	 * Communication tags 
	 */

	public static final String UDP = "UDP", TCP = "TCP";
	
	/**
	 * Preference tags 
	 */
	
	public static final String NAME = "name", IP = "ip", PORT = "port",
							   COMM = "comm", SIZE = "size"; 
		
	private AbstractGame model;
	
	private TextField namefield, serverIpField, serverPortField;
	private ChoiceGroup transferProtocol;
	private TextField packetSize;
	
	private Command connect;
	
	private RecordManager recordManager;
	
	/**
	 * Inits preferences record manager and defines GUI interface  
	 */
	public StartupWindow(AbstractGame model){
		super("");
		
		this.model = model;
		
		recordManager = new RecordManager();
		Hashtable preferences = recordManager.readPreferences();
		
		
		/* Defining the components of this screen */
		
		namefield = new TextField("Name:", "", 10, TextField.INITIAL_CAPS_SENTENCE);
		namefield.setString((String)preferences.get(NAME));
		append(namefield);
		
		serverIpField = new TextField("Server:", (String)preferences.get(IP), 15, TextField.NON_PREDICTIVE);
		append(serverIpField);
		
		serverPortField = new TextField("Port:", (String)preferences.get(PORT), 5, TextField.NUMERIC);
		append(serverPortField);
		
		transferProtocol = new ChoiceGroup("Transfer Protocol:", ChoiceGroup.EXCLUSIVE);
		transferProtocol.append(UDP, null);
		transferProtocol.append(TCP, null);
		append(transferProtocol);
		// Exactly one entry is selected when the stored protocol is UDP or TCP; with the default
		// UDP the flags are {true, false}.
		transferProtocol.setSelectedFlags(new boolean[]{UDP.equals(preferences.get(COMM)), TCP.equals(preferences.get(COMM))});
		
		packetSize = new TextField("Packet Size:", (String)preferences.get(SIZE), 6, TextField.NUMERIC);
		append(packetSize);
		
		connect = new Command("Connect", Command.OK, 1);
		addCommand(connect);
		
		setCommandListener(this);
	}
	
	/**
	 * When the connect button is pressed, it removes the button, builds the server
	 * address from the entered values, stores them as preferences and starts the framework.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if(command.getCommandType() == Command.OK) {
			
			// Removing Connect keeps it from being pressed again while the framework starts; it is
			// added back only when the packet size fails to parse.
			removeCommand(connect);
			
			String name = namefield.getString();
			String serverIp = serverIpField.getString();
			String serverPort = serverPortField.getString();
			// This local shadows the field and holds the label of the selected choice, either
			// "UDP" or "TCP".
			String transferProtocol = this.transferProtocol.getString(this.transferProtocol.getSelectedIndex());
			String packetSize = this.packetSize.getString();
			
			String address = ""; /*the channel to communicate with the server*/
			if(TCP.equals(transferProtocol))
				address = "socket";
			else if(UDP.equals(transferProtocol))
				address = "datagram";
			
			address = Utils.buildString(new Object[]{address, "://", serverIp, ":", serverPort});
			
			// save the entered values as preferences
			Hashtable preferences = new Hashtable(5);
			preferences.put(NAME, name);
			preferences.put(IP, serverIp);
			preferences.put(PORT, serverPort );
			preferences.put(COMM, transferProtocol);
			preferences.put(SIZE, packetSize);
			
			recordManager.writePreferences(preferences);
			
			// Runs after the preferences are written, so the entered values are stored even if
			// starting the framework fails. A packet size that is no number brings Connect back.
			try {
				model.startFramework(name, new String[]{address}, Integer.parseInt(packetSize));
			} catch (NumberFormatException e) {
				addCommand(connect);
			}
		}
	}
	
	/**
	 * Keeps preferences in the record store named "Preferences", one record per key.
	 */
	private class RecordManager {
		
		/**
		 * These defaults are used only when reading finds no valid record at all.
		 */
		public static final String DEFAULT_NAME = "Player", DEFAULT_SERVER = "", 
								   DEFAULT_PORT = "15000", DEFAULT_COMMUNICATION = UDP,
		 						   DEFAULT_PACKET_SIZE = "128"; 

		public static final String STORE_NAME = "Preferences";
		public static final char SEPARATOR = ':';
		
		private RecordStore store;

		public RecordManager(){
			store = openRecordStore();
		}
		
		public RecordStore openRecordStore() {
			try {
				// Passing true creates the store if it does not exist; on failure this returns
				// null.
				return RecordStore.openRecordStore(STORE_NAME, true);
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		public Hashtable readPreferences() {
			Hashtable preferences = new Hashtable();
			
			RecordEnumeration re = null;
			String record, name, value;
			int separatorindex;

			try {
				re = store.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					// Converted with the platform default encoding, matching getBytes in
					// writePreferences.
					record = new String(re.nextRecord());
					// Parse Record
					separatorindex = record.indexOf(SEPARATOR);
					// Splits at the first colon, so a value may itself hold colons: "ip:h:1" gives
					// key "ip" and value "h:1". Records with no colon, or one at index 0, are
					// skipped.
					if (separatorindex > 0) {
						name = record.substring(0, separatorindex);
						value = record.substring(separatorindex + 1);
						preferences.put(name, value);
					}
				}
			} catch (RecordStoreException e) {
				// Ignore it...
				preferences.clear();
			} finally {
				if (re != null)
					re.destroy();
			}

			// Defaults are all-or-nothing: if only some keys were stored, the missing ones stay
			// absent and their lookups return null.
			if (preferences.size() <= 0) { // => No stored preferences or error reading store
				preferences.put(NAME, DEFAULT_NAME);
				preferences.put(IP, DEFAULT_SERVER);
				preferences.put(PORT, DEFAULT_PORT);
				preferences.put(COMM, DEFAULT_COMMUNICATION);
				preferences.put(SIZE, DEFAULT_PACKET_SIZE);
			}

			return preferences;
		}

		public void writePreferences(final Hashtable preferences) {
			try {
				// Old records are removed first, so the store holds only the latest set. deleteAll
				// prints its own errors, so writing goes on after a failed delete.
				deleteAll();
				Enumeration enumeration = preferences.keys();
				String preference, key;
				byte[] raw;
				while (enumeration.hasMoreElements()) {
					key = (String) enumeration.nextElement();
					// The record is built as key, separator and value, e.g. "port:15000".
					preference = Utils.buildString(new Object[]{key, new Character(SEPARATOR), preferences.get(key)});
					raw = preference.getBytes();
					store.addRecord(raw, 0, raw.length);
				}
			} catch (RecordStoreException e) {
				// Ignore it ...
			}
		}

		public void deleteAll() {
			RecordEnumeration re = null;

			try {
				// A non-updating enumeration over all records yields each record id for deletion.
				re = store.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					store.deleteRecord(re.nextRecordId());
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			} finally {
				if (re != null)
					re.destroy();
			}
		}

		public void close() {
			// This skips a store that failed to open; close errors are ignored.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					// Ignore it...
				}
			}
		}
	}
}
