/*
 * Runs a MIDlet shell around a GameCanvas. On the first startApp it loads localized strings from
 * /sr.ini, the profile, high-score and settings records, and a packed resource file, then builds
 * the menu, options, help and about screens and shows the splash. Persistent data goes through
 * writeRecord and readRecord, which XOR every record with the same keystream, so a saved byte
 * array reads back unchanged. Resources come from a preloaded copy, a record store index or the
 * jar stream, and the loader keeps its state in static fields shared by all callers. Commands
 * reach commandAction, which runs dispatchCommand before handling the reset-save entry and the
 * two-step name entry that starts the game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements CommandListener so each form, list and text box built here routes its commands to
 * commandAction.
 */
public class MainMidlet extends MIDlet implements CommandListener {

	// common
	public final boolean isLicensed() {
		return true;
	}

	public boolean isUnlocked() {
		return false;
	}

	public void onOtherCommand(Command c, Displayable d) {
	}

	public String getErrorMessage() {
		return null;
	}

	// app-specific constants
	public String serialKey = null; // serial number
	/**
	 * Shown on the about form, with the MIDlet-Version property appended after the trailing
	 * "Version: " label.
	 */
	public String aboutText = "\n(c) 2003\nSample Games\n\nwww.samplegames.example\n\nVersion: ";

	// record store names: profile, high scores, settings
	private final String[] recordStoreNames = { "RSF6", "RSHS7", "RSAD8" };

	// license and profile data
	public byte[] deviceKey = new byte[10];
	/**
	 * Written as the last int of the profile record, right after the raw device key bytes.
	 */
	int profileVersion;

	// global variables
	public Display display;
	public boolean soundEnabled = true;
	public boolean musicEnabled = true;
	public boolean vibrationEnabled = true;
	/**
	 * Set by every writeRecord call to that write's outcome, so it reflects only the most recent
	 * save.
	 */
	boolean storeError = false;

	/**
	 * Turned into key bytes on the first xorCrypt call and then set to null.
	 */
	private String xorKeySeed = "Afgh6Sg"; // keyword for soft encryption
	private byte[] xorKey;

	public Command exitCommand;

	// settings RecordStore
	Hashtable settings = new Hashtable();

	// string resource support
	public String[] strings = new String[0];
	/**
	 * Packed 4-byte entries searched by lookupShortValue; filled by loadResourceTable.
	 */
	byte[] resourceTable;

	// resource loader internal variables
	static Object resourceOwner;
	/**
	 * Loader state lives in static fields shared by every caller; setResourceSource and
	 * resetResources replace it.
	 */
	static String resourceName;
	/**
	 * Length of the entry found by the last openResourceStream call; the stream branch of
	 * loadResourceData sizes its buffer from it.
	 */
	static int resourceLength;
	static int lastResourceFlag;
	static byte[] preloadedData;
	/**
	 * Triples of id, flag and record ID, consulted only while resourceStore is open.
	 */
	static byte[] resourceIndex;
	static RecordStore resourceStore;
	/**
	 * When true, setResourceSource reads the whole file into preloadedData, so later lookups
	 * search memory instead of reopening the jar stream.
	 */
	static boolean preload = true; // preload the whole resource file into memory

	// high score variables
	public String playerName;
	/**
	 * Fixes the length of entryNames and entryScores at each resetStats.
	 */
	public int maxEntries = 5; // max number of high scores saved
	public int entryCount; // current number of high scores
	public long startTime;
	public String[] entryNames;
	public int[] entryScores;
	public int levelsFailed;
	public int levelsPassed;
	public boolean showHints = true;

	// set specific variables
	public Command startCommand, continueCommand, backCommand;
	private TextBox nameInput;
	/**
	 * Set by handleMenuCommand: 1 for start, 2 for continue, 3 for back.
	 */
	private int pendingScreen;

	// midlet specific variables
	int currentMode = 1;
	GameCanvas gameView = null;
	public Command startGameCommand, continueGameCommand, highScoresCommand,
			aboutCommand, backToGameCommand, backCommand2, optionsCommand,
			statsCommand, exitGameCommand;
	public Command[] extraCommands;
	Form aboutForm;
	public Form helpForm;
	List optionsList;
	public List mainMenu;
	public int previousScreen;
	public int currentScreen = SHOWN_SPLASH;
	public int extraCommandCount = 0;
	public boolean gameStarted = false;
	boolean saveLoaded = false;
	boolean firstStart = true;
	public boolean showStatsCommand = true;
	public boolean showOptionsCommand = true;
	public boolean showAboutCommand = true;
	/**
	 * Positions of the sound, music and vibration checkboxes in optionsList, or -1 when that
	 * option was not added.
	 */
	int soundIndex = -1;
	int musicIndex = -1;
	int vibrationIndex = -1;

	GameCanvas gameCore = null;
	/**
	 * Field initializers run in textual order during construction, so this getText call loads
	 * /sr.ini before the constructor body; strings must be declared above it so it is initialized
	 * first.
	 */
	Command resetSaveCommand = new Command(getText(999), Command.SCREEN, 1);
	Command nextFieldCommand = new Command(getText(998), Command.SCREEN, 1);
	/**
	 * Title box and player-name box, filled in that order by the name entry steps; nameStep
	 * indexes the one shown.
	 */
	TextBox nameFields[] = new TextBox[2];
	byte nameStep;

	static {
		// Runs once, when the class is loaded.
		System.gc();
	}

	/**
	 * Loads the strings for the current locale from the given stream. Look at
	 * getText to see how the strings are retrieved.
	 */
	public void loadStrings(DataInputStream is) {
		try {
			String locale = System.getProperty("microedition.locale");
			if (locale == null) {
				locale = "";
			}
			// Stream layout: an int count of locale entries, each a UTF tag and an int position,
			// then the per-locale blocks. The loop stops at the first tag that the device locale
			// starts with, or after the last entry, whose block is then used.
			int count = is.readInt();
			int i = 0;
			String tag;
			int len;
			int offset = 4;
			do {
				tag = is.readUTF();
				len = is.readInt();
				// Tracks bytes consumed: 4 for the count, then per entry 2 for the UTF length, the
				// tag characters and 4 for the int. A first tag "en" gives 4 + 2 + 2 + 4 = 12.
				// Characters are counted, so tags must be single-byte.
				offset += 4 + tag.length() + 2;
				i++;
			} while (i < count && !locale.startsWith(tag));
			// The entry's int is a position from the start of the stream, so the skip is relative
			// to the bytes already read.
			is.skip(len - offset);
			count = is.readInt();
			// The block gives its string count and its highest id; the array grows to highest id +
			// 1 when needed, keeping earlier strings, so a later load overlays existing ids.
			i = is.readInt();
			if (i > strings.length - 1) {
				String[] tempstr = strings;
				strings = new String[i + 1];
				System.arraycopy(tempstr, 0, strings, 0, tempstr.length);
			}
			for (i = 0; i < count; i++) {
				// Ids may be sparse; ids missing from the block stay null.
				strings[is.readInt()] = is.readUTF();
			}
			// Any read error jumps past this close and is swallowed, leaving the strings read so
			// far.
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns a locale string, the returned string can be changed during the
	 * midlets execute by another call to loadStrings.
	 */
	public String getText(int id) {
		// Lazy load: the first call with an empty table reads /sr.ini; an id beyond the table
		// length throws ArrayIndexOutOfBoundsException.
		if (strings.length == 0) {
			loadStrings(new DataInputStream(getClass().getResourceAsStream(
					"/sr.ini")));
		}
		return strings[id];
	}

	public void clearStrings() {
		// After clearing, the next getText call reloads /sr.ini.
		strings = new String[0];
	}

	/**
	 * Loads the lookup table, format is
	 * [id1(2)],[value1(2)],[id2(2)],[value2(2)]...[idn(2)],[valueN(2)].
	 */
	public void loadResourceTable(final int id) {
		resourceTable = loadResourceData(id);
	}

	public int lookupShortValue(final int key) {
		int i = 0;
		// Linear scan of 4-byte entries: a big-endian unsigned 16-bit key, then a 16-bit value.
		// Key 5009 is stored as bytes 0x13 0x91.
		while (i < resourceTable.length) {
			if (key == ((resourceTable[i] & 0xff) << 8)
					+ (resourceTable[i + 1] & 0xff)) {
				// The cast applies only to the shifted high byte, so the value is sign-extended:
				// bytes 0xFF 0xFE give -256 + 254 = -2.
				return (short) ((resourceTable[i + 2] & 0xff) << 8)
						+ (resourceTable[i + 3] & 0xff);
			}
			i += 4;
		}
		// A missing key gives -1, the same as a stored -1.
		return -1;
	}

	public void loadAll() {
		loadStrings(new DataInputStream(getClass()
				.getResourceAsStream("/sr.ini")));
		// The profile is loaded only once, since createNameInput leaves entryNames non-null.
		if (entryNames == null) {
			loadProfile();
		}
		// Installs the packed resource file as the static resource source, preloading it while
		// preload is set.
		setResourceSource(this, "/res.raw");
	}

	/**
	 * Used to store and get persistent data for your options, you can only
	 * handle strings and save as a big record
	 */
	public void putSetting(String tag, String value, boolean commit) {
		// A null value removes the tag; with commit false the change stays in memory until the
		// next saveSettings.
		if (value == null) {
			settings.remove(tag);
		} else {
			settings.put(tag, value);
		}
		if (commit) {
			saveSettings();
		}
	}

	public String getSetting(String tag) {
		// Returns null for tags never set.
		return (String) settings.get(tag);
	}

	public DataInputStream readRecord(String name) {
		DataInputStream is = null;
		try {
			RecordStore r = null;
			// Opening with create false throws when the store does not exist, and the catch then
			// returns null.
			r = RecordStore.openRecordStore(name, false);
			if (r.getNumRecords() > 0) {
				// Reads the record whose ID is one below the next ID the store will assign, then
				// decrypts it in place.
				byte b[] = r.getRecord(r.getNextRecordID() - 1);
				r.closeRecordStore();
				xorCrypt(b);
				is = new DataInputStream(new ByteArrayInputStream(b));
			} else {
				r.closeRecordStore();
			}
		} catch (Exception e) {
		}
		// Null covers a missing store, an empty store and any read error; callers treat all three
		// alike.
		return is;
	}

	public void loadProfile() {
		RecordStore r = null;
		boolean resetRecords = true;
		// create name input form
		createNameInput();
		// createNameInput, called just above, also resets the high-score arrays to maxEntries
		// slots, which loadStats then fills.
		try {
			// load profile data (serial, IMEI, device key, version)
			final DataInputStream is = readRecord(recordStoreNames[0]);
			if (is != null) {
				final String tserial = is.readUTF();
				// A stored non-empty serial that differs from serialKey aborts the profile read
				// through the catch, leaving resetRecords true.
				if (tserial.length() > 0 && !tserial.equals(serialKey)) {
					throw new IOException();
				}
				final String imeiKey = is.readUTF(); // stored device IMEI
				final String imei = System.getProperty("com.siemens.IMEI");
				// The profile is kept when the device reports no IMEI property or the stored one
				// matches; any other case rebuilds the profile and stats records.
				if (imei == null) {
					resetRecords = false;
				} else if (imeiKey.equals(imei)) {
					resetRecords = false;
				}
				is.readFully(deviceKey); // device key
				profileVersion = is.readInt(); // profile version
			}
		} catch (Exception e) {
		}
		// Stats load whether or not the profile matched; a reset below replaces the entries, their
		// count and the start time.
		loadStats();
		try {
			final DataInputStream is = readRecord(recordStoreNames[2]);
			if (is != null) {
				// Settings record: an int count followed by that many UTF key and value pairs.
				final int count = is.readInt();
				for (int i = 0; i < count; i++) {
					settings.put(is.readUTF(), is.readUTF());
				}
			}
		} catch (Exception e) {
		}
		// no valid profile for this device: start over
		if (resetRecords) {
			try {
				r.closeRecordStore();
			} catch (Exception e) {
			}
			// start new records
			resetStats();
			// The device key is zeroed before saveProfile writes a fresh profile carrying this
			// device's IMEI.
			final int i = deviceKey.length;
			for (int n = 0; n < i; n++) {
				deviceKey[n] = 0;
			}
			saveProfile();
			saveStats();
		}
	}

	public void writeRecord(String name, byte[] data) {
		RecordStore r = null;
		try {
			// Encrypts the caller's array in place, so the array no longer holds plaintext after
			// this call.
			xorCrypt(data);
			// Creates the store when it is absent.
			r = RecordStore.openRecordStore(name, true);
			// Keeps one record: the first write adds it, later writes overwrite the first
			// enumerated record.
			if (r.getNumRecords() == 0) {
				r.addRecord(data, 0, data.length);
			} else {
				final RecordEnumeration e = r.enumerateRecords(null, null, false);
				r.setRecord(e.nextRecordId(), data, 0, data.length);
			}
			r.closeRecordStore();
			storeError = false;
		} catch (Exception e) {
			// A failure shows only in storeError; the store is closed if it was opened.
			storeError = true;
			try {
				if (r != null) {
					r.closeRecordStore();
				}
			} catch (RecordStoreException e2) {
			}
		}
	}

	/**
	 * Stores the profile record (serial, IMEI, device key, version)
	 */
	public void saveProfile() {
		try {
			final ByteArrayOutputStream o = new ByteArrayOutputStream();
			final DataOutputStream os = new DataOutputStream(o);
			// Layout: UTF serial, UTF IMEI, raw device key bytes, int version, which loadProfile
			// reads in this order; null strings are written as empty.
			os.writeUTF(serialKey != null ? serialKey : "");
			final String imei = System.getProperty("com.siemens.IMEI");
			os.writeUTF(imei != null ? imei : "");
			os.write(deviceKey);
			os.writeInt(profileVersion);
			writeRecord(recordStoreNames[0], o.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the high score data
	 */
	public void loadStats() {
		try {
			final DataInputStream is = readRecord(recordStoreNames[1]);
			if (is != null) {
				// The start time is stored in whole seconds: 1,234,567 ms saves as 1234 and
				// reloads as 1,234,000 ms.
				startTime = is.readInt() * 1000L;
				entryCount = is.readInt();
				levelsPassed = is.readInt();
				levelsFailed = is.readInt();
				// Entries fill arrays of maxEntries slots; a stored count above that throws, and
				// the catch keeps what was read so far.
				for (int i = 0; i < entryCount; i++) {
					entryNames[i] = is.readUTF();
					entryScores[i] = is.readInt();
				}
				showHints = is.readBoolean();
				playerName = is.readUTF();
			}
		} catch (Exception e) {
		}
	}

	// Store high score data
	public void saveStats() {
		try {
			final ByteArrayOutputStream o = new ByteArrayOutputStream();
			final DataOutputStream os = new DataOutputStream(o);
			// Field order must match loadStats exactly.
			os.writeInt((int) (startTime / 1000));
			os.writeInt(entryCount);
			os.writeInt(levelsPassed);
			os.writeInt(levelsFailed);
			for (int i = 0; i < entryCount; i++) {
				os.writeUTF(entryNames[i]);
				os.writeInt(entryScores[i]);
			}
			os.writeBoolean(showHints);
			// A null player name is saved as an empty string.
			os.writeUTF(playerName != null ? playerName : "");
			writeRecord(recordStoreNames[1], o.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * Save options
	 */
	public void saveSettings() {
		try {
			final ByteArrayOutputStream o = new ByteArrayOutputStream();
			final DataOutputStream os = new DataOutputStream(o);
			// The count is written even when it is zero, so loadProfile reads 0 and adds nothing.
			os.writeInt(settings.size());
			if (!settings.isEmpty()) {
				final Enumeration k = settings.keys();
				final Enumeration v = settings.elements();
				while (k.hasMoreElements()) {
					os.writeUTF((String) k.nextElement());
					os.writeUTF((String) v.nextElement());
				}
			}
			writeRecord(recordStoreNames[2], o.toByteArray());
		} catch (Exception e) {
		}
	}

	// helper code from this point on
	private final void xorCrypt(byte[] b) {
		final int len = b.length;
		// The key bytes are derived once, on first use, from the seed string.
		if (xorKeySeed != null) {
			xorKey = xorKeySeed.getBytes();
			xorKeySeed = null;
		}
		for (int i = 0; i < len; i++) {
			// XORs with a key byte and the low 8 bits of the position. Running it twice restores
			// the input, so one method both encrypts and decrypts. With key length L, byte 9 uses
			// key[9 % L] ^ 9.
			b[i] ^= xorKey[i % xorKey.length] ^ i;
		}
	}

	/**
	 * Trial restriction handling, the trial length in days is string 98; true
	 * when no trial is set or it has not run out.
	 */
	public boolean isTrialActive() {
		// A missing or non-numeric string 98 turns the trial limit off.
		final String days = getText(98);
		if (days == null) {
			return true;
		}
		int ndays = 0;
		try {
			ndays = Integer.parseInt(days);
		} catch (NumberFormatException nfe) {
			return true;
		}
		final long t = System.currentTimeMillis();
		long firstTime = t;
		long elapsed = 0;
		// The TS record holds the time of the last check and the running total of elapsed time.
		DataInputStream is = readRecord("TS");
		try {
			if (is != null) {
				firstTime = is.readLong();
				elapsed = is.readLong();
			}
		} catch (Exception e) {
			// An unreadable record restarts from now; elapsed keeps whatever was read before the
			// error.
			firstTime = t;
		}
		// Adds the time since the last check, never a negative amount. A stored check time of
		// 1000, elapsed 5000 and now 4000 give elapsed 8000, saved with 4000 as the new check
		// time.
		elapsed += Math.max(0, t - firstTime);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			final DataOutputStream o = new DataOutputStream(bo);
			o.writeLong(t);
			o.writeLong(elapsed);
		} catch (Exception e) {
		}
		// Saved on every call, so each start moves the stored check time forward.
		writeRecord("TS", bo.toByteArray());
		// The accumulated time decides. 86400L forces long math: 30 days are 2,592,000,000 ms,
		// past the int range. A clock earlier than the stored time returns false.
		return firstTime <= t && elapsed <= 86400L * 1000 * ndays;
	}

	/**
	 * Show the appropriate UI
	 */
	public boolean showStartScreen(Canvas dummy) {
		String s = null;
		display = Display.getDisplay(this);
		// Message precedence: license error, then trial expiry, then a storage error.
		if (!isLicensed()) {
			s = getErrorMessage();
			if (s == null) {
				s = getText(16) + " " + getText(17);
			}
		} else {
			if (!isTrialActive()) {
				s = getText(99);
			} else {
				// isTrialActive has just written the TS record, so storeError reports that write.
				if (storeError) {
					s = getText(26);
				}
			}
		}
		// Created on every call, because handleMenuCommand compares against it to exit.
		exitCommand = new Command(getText(9), Command.CANCEL, 10);
		if (s != null) {
			// A Form already on screen is left in place rather than shown a second time.
			if (!(display.getCurrent() instanceof Form)) {
				final Form form = new Form(getText(14));
				form.append(s);
				form.setCommandListener(this);
				form.addCommand(exitCommand);
				display.setCurrent(form);
			}
			// False tells startApp not to build the menus.
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads a resource whose first int is its length and returns the bytes
	 * that follow.
	 */
	public static byte[] readResourceBytes(final Object owner, String name) {
		try {
			final DataInputStream di = new DataInputStream(owner.getClass()
					.getResourceAsStream(name));
			// The leading int gives the body size; the GC runs first to free memory for the
			// buffer.
			final int size = di.readInt();
			System.gc();
			final byte[] buf = new byte[size];
			di.readFully(buf);
			di.close();
			return buf;
		} catch (Throwable t) {
			return null;
		}
	}

	public int getLastResourceFlag() {
		return lastResourceFlag;
	}

	/**
	 * Sets the resource file to read from, preloading it if enabled
	 */
	public static void setResourceSource(Object owner, String res) {
		// strip out old reference
		resetResources();
		// resetResources has already dropped the previous preloaded copy, so the old and new
		// copies are not held together.
		resourceOwner = owner;
		resourceName = res;
		if (preload) {
			// readResourceBytes strips the 4-byte length, so preloadedData starts at the entry
			// count.
			preloadedData = readResourceBytes(owner, res);
		}
	}

	/**
	 * Drops loaded resource data and closes the resource record store.
	 */
	public static void resetResources() {
		preloadedData = null;
		resourceIndex = null;
		// Errors on closing are ignored.
		if (resourceStore != null) {
			try {
				resourceStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		System.gc();
	}

	/**
	 * General load of resource stream
	 */
	public static InputStream openResourceStream(int resourceId) {
		DataInputStream is = null;
		int len;
		int offset;
		int flags;
		int type = 0;
		int i, k, r;
		try {
			// Source order here: the preloaded copy, then the record store index, then the jar
			// stream.
			if (preloadedData != null) {
				i = 0;
				is = new DataInputStream(new ByteArrayInputStream(preloadedData));
			} else if (resourceStore != null) {
				i = 0;
				// Index entries are 3 bytes: id, flag and record ID.
				while ((resourceIndex[i] & 0xff) != resourceId
						&& i < resourceIndex.length) {
					i += 3;
				}
				if (i < resourceIndex.length) {
					lastResourceFlag = resourceIndex[i + 1] & 0xff;
					return new DataInputStream(new ByteArrayInputStream(
							resourceStore.getRecord(resourceIndex[i + 2] & 0xff)));
				}
				return null; // not found
			} else {
				is = new DataInputStream(resourceOwner.getClass()
						.getResourceAsStream(resourceName));
				// The jar copy starts with the 4-byte length that the preloaded copy lacks.
				is.skip(4); // skip length
			}
			// find our data
			r = is.read() & 0xff;
			// Header: one byte holding the entry count r, then r 10-byte entries of type, flag,
			// int offset and int length.
			k = 0;
			do {
				type = is.readByte() & 0xff;
				flags = is.readByte() & 0xff;
				offset = is.readInt();
				len = is.readInt();
				k++;
			} while (k < r && resourceId != type);
			if (resourceId != type) {
				return null;
			}
			// Offsets count from the end of the header table, so the unread (r - k) entries are
			// skipped as well. For r = 3 and a match at k = 2, the stream skips 10 + offset bytes.
			is.skip((r - k) * 10 + offset);
			// Length and flag go to static fields, read by loadResourceData and
			// getLastResourceFlag.
			resourceLength = len;
			lastResourceFlag = flags;
			return is;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * General read of resource data
	 */
	public static byte[] loadResourceData(int resourceId) {
		byte[] data = null;
		DataInputStream is = null;
		int len;
		int offset;
		int flags;
		int type = 0;
		int i, k, r;
		try {
			// This method checks the record store before the preloaded copy.
			if (resourceStore != null) {
				i = 0;
				while ((resourceIndex[i] & 0xff) != resourceId
						&& i < resourceIndex.length) {
					i += 3;
				}
				if (i < resourceIndex.length) {
					lastResourceFlag = resourceIndex[i + 1] & 0xff;
					return resourceStore.getRecord(resourceIndex[i + 2] & 0xff);
				}
				return null; // not found
			} else if (preloadedData != null) {
				// search the header of the preloaded data
				i = 0;
				// The same header as in openResourceStream, parsed from the array with big-endian
				// ints.
				r = preloadedData[i] & 0xff;
				k = 0;
				i++;
				do {
					type = preloadedData[i] & 0xff;
					flags = preloadedData[i + 1] & 0xff;
					offset = ((preloadedData[i + 2] & 0xff) << 24)
							| ((preloadedData[i + 3] & 0xff) << 16)
							| ((preloadedData[i + 4] & 0xff) << 8)
							| (preloadedData[i + 5] & 0xff);
					len = ((preloadedData[i + 6] & 0xff) << 24)
							| ((preloadedData[i + 7] & 0xff) << 16)
							| ((preloadedData[i + 8] & 0xff) << 8)
							| (preloadedData[i + 9] & 0xff);
					k++;
					i += 10;
				} while (k < r && resourceId != type);
				if (resourceId != type) {
					return null;
				}
				// ok found it, exit now
				lastResourceFlag = flags;
				data = new byte[len];
				// After k entries, i is 1 + 10k, so the data starts at 1 + 10r + offset. With r =
				// 3 and offset 40, the copy begins at byte 71.
				System.arraycopy(preloadedData, i + ((r - k) * 10 + offset),
						data, 0, len);
				return data;
			} else {
				is = (DataInputStream) openResourceStream(resourceId);
				// read data
				data = new byte[resourceLength];
				is.readFully(data);
				is.close();
				return data;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Creates an image from resource data, falling back to a /_<HEX id>.png
	 * file.
	 */
	public Image loadImage(int index) {
		byte[] data = loadResourceData(index);
		if (data != null) {
			return Image.createImage(data, 0, data.length);
		}
		try {
			// Resource id 42, for example, falls back to /_2A.png.
			return Image.createImage("/_"
					+ Integer.toHexString(index).toUpperCase() + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	// seed of the pseudo-random generator
	static long randomSeed = System.currentTimeMillis();

	public static int nextRandom(int max) {
		// A linear congruential step in 64-bit arithmetic; the seed starts from the clock, so
		// sequences differ between runs.
		randomSeed = (randomSeed * 1091289595L + 2542161L) & 0xffffffffffffffffL;
		// Takes bits 16 to 31 of the seed (0..65535) and scales them into 0..max-1 for a positive
		// max; the long product cannot overflow. A value of 32768 with max 10 gives 5.
		return (int) ((max) * ((randomSeed >> 16) & 0xffffL) / (0xffff + 1));
	}

	// common 2

	/**
	 * Creates the player name input box.
	 */
	public void createNameInput() {
		playerName = "";
		// Limited to 12 characters, the same limit trimName applies.
		nameInput = new TextBox(getText(18), playerName, 12, TextField.ANY);
		if (isUnlocked()) {
			startCommand = new Command(getText(20), Command.OK, 0);
			nameInput.addCommand(startCommand);
		}
		continueCommand = new Command(getText(21), Command.OK, 0);
		backCommand = new Command(getText(22), Command.BACK, 0);
		nameInput.addCommand(continueCommand);
		nameInput.addCommand(backCommand);
		nameInput.setCommandListener(this);
		resetStats();
	}

	/**
	 * Clear off the entries so we can start a new game
	 */
	public void resetStats() {
		entryNames = new String[maxEntries];
		entryScores = new int[maxEntries];
		entryCount = 0;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Handles the name input and exit commands, other commands go to
	 * onOtherCommand
	 */
	public void handleMenuCommand(Command c, Displayable d) {
		if (c == startCommand || c == continueCommand) {
			// A name shorter than 3 characters shows an alert and leaves pendingScreen unchanged.
			playerName = trimName(nameInput.getString());
			if (playerName.length() < 3) {
				display.setCurrent(new Alert("Info", getText(23), null, null));
			} else if (c == continueCommand) {
				pendingScreen = 2;
			} else {
				pendingScreen = 1;
			}
		} else if (c == backCommand) {
			pendingScreen = 3;
		} else if (c == exitCommand) {
			// destroyApp saves the game and settings before the MIDlet reports that it has ended.
			try {
				destroyApp(true);
				notifyDestroyed();
			} catch (Exception e) {
			}
		} else {
			// Any unmatched command goes to the onOtherCommand hook, which is empty here.
			onOtherCommand(c, d);
		}
	}

	/**
	 * Trims the name of the player
	 */
	public String trimName(String name) {
		// A null name throws NullPointerException.
		if (name.length() > 12) {
			name = name.substring(0, 12);
		}
		return name;
	}

	public void initialize() {
		loadAll();
		// Resource 0xff holds the lookup table read by lookupShortValue, including the option
		// flags and the name-field sizes.
		loadResourceTable(0xff);
		String s = getSetting("cfg");
		// The cfg setting is three characters, '1' or '0', for sound, music and vibration; a
		// missing setting means all on. A stored value shorter than three characters throws here.
		if (s == null) {
			s = "111";
		}
		setOptions(s.charAt(0) == '1', s.charAt(1) == '1', s.charAt(2) == '1');
	}

	public void saveConfig(boolean commit) {
		// Writes the same three-character format that initialize reads, and commits the settings
		// record on each call.
		putSetting("cfg", (soundEnabled ? "1" : "0")
				+ (musicEnabled ? "1" : "0") + (vibrationEnabled ? "1" : "0"),
				true);
	}

	public void setOptions(boolean sound, boolean music, boolean vibra) {
		soundEnabled = sound;
		musicEnabled = music;
		vibrationEnabled = vibra;
	}

	// override this to get your custom gameview
	public GameCanvas createGameCore() {
		// Counts down from 1 to 0. Box i gets title string 996 + i and a maximum size from lookup
		// key 1030 + i, which must be positive because TextBox rejects a size below 1.
		for (int i = nameFields.length; i-- > 0;) {
			nameFields[i] = new TextBox(getText(996 + i), "", lookupShortValue(1030 + i),
					TextField.ANY);
			nameFields[i].addCommand(nextFieldCommand);
			nameFields[i].setCommandListener(this);
		}
		// Kept in gameCore and also returned; startApp assigns the result to gameView.
		return gameCore = new GameCanvas(this);
	}

	// if you want to override
	public GameCanvas getGameView() {
		return gameView;
	}

	public void navigateTo(int screen) {
		showScreen(screen);
		// Each return to the main menu also passes key code 0xa0 to the game core.
		if (screen == SHOWN_MAIN_MENU) {
			gameCore.handleKeyInput(0xa0);
		}
	}

	public MainMidlet() {
		// Hides the statistics entry in the main menu.
		showStatsCommand = false;
	}

	public void showResumeMenu() {
		showMainMenu();
		// Appended after the other entries; commandAction recognizes it by its label.
		mainMenu.append(resetSaveCommand.getLabel(), null);
	}

	public void showNameEntry() {
		// Name entry always starts with the title box.
		nameStep = 0;
		display.setCurrent(nameFields[nameStep]);
	}

	public void commandAction(Command c, Displayable d) {
		// Menu, back and name-input commands are handled first, then the reset-save entry and the
		// name steps below.
		dispatchCommand(c, d);
		if (d == mainMenu) {
			final int k = mainMenu.getSelectedIndex();
			if (mainMenu.getString(k).equals(resetSaveCommand.getLabel())) {
				// Overwrites the save with a single byte before starting a new game.
				writeRecord("savegame.dat", new byte[] { 0 });
				gameCore.newGame();
			}
		} else if (d == nameFields[nameStep] && c == nextFieldCommand
				&& nameFields[nameStep].getString().length() != 0) {
			// A step runs only when its field is non-empty, so Next on an empty box does nothing.
			switch (nameStep) {
				case 0:
					gameCore.titleText = nameFields[0].getString();
					nameStep++;
					display.setCurrent(nameFields[nameStep]);
					break;
				case 1:
					gameCore.playerName = nameFields[nameStep].getString();
					// The second step enters the game screen and then makes the core current.
					navigateTo(SHOWN_GAME);
					display.setCurrent(gameCore);
					break;
			}
		}
	}

	public void destroyApp(boolean c) {
		// Saves first; if either name is empty, the save is then overwritten with a single-byte
		// record.
		gameCore.saveGame();
		if (gameCore.titleText.length() == 0 || gameCore.playerName.length() == 0) {
			writeRecord("savegame.dat", new byte[] { 0 });
		}
		// shutdown stops the threads and commits the settings.
		shutdown(c);
	}

	void onStep(int x) {
	}

	/**
	 * Screen ids for showScreen; the splash id is the initial currentScreen.
	 */
	private final static int SHOWN_SPLASH = 0x07;

	private final static int SHOWN_MAIN_MENU = 0x01;

	private final static int SHOWN_GAME = 0x02;

	private final static int SHOWN_HIGHSCORES = 0x03;

	private final static int SHOWN_HELP = 0x04;

	private final static int SHOWN_ABOUT = 0x05;

	private final static int SHOWN_OPTIONS = 0x06;

	public void pauseApp() {
		if (gameView != null) {
			// Lets the view react to losing the display before the platform pauses the MIDlet.
			gameView.hideNotify();
		}
		notifyPaused();
	}

	public void showScreen(int screen) {
		// previousScreen lets the game case skip setting the display when the game is already
		// showing.
		previousScreen = currentScreen;
		if (gameView != null) {
			gameView.stopThreads();
		}
		gameView.keyMask = 0;
		switch (screen) {
			case SHOWN_HELP:
				display.setCurrent(helpForm);
				break;
			case SHOWN_ABOUT:
				display.setCurrent(aboutForm);
				break;
			case SHOWN_OPTIONS:
				display.setCurrent(optionsList);
				break;
			case SHOWN_HIGHSCORES:
				// Built fresh on each visit from the current entries, with string 1 as its title.
				final Form statsForm = new Form(getText(1));
				for (int i = 0; i < entryCount; i++) {
					statsForm.append(new StringItem("", entryNames[i] + " "
							+ entryScores[i] + "\n"));
				}
				statsForm.addCommand(backCommand2);
				statsForm.setCommandListener(this);
				display.setCurrent(statsForm);
				break;
			case SHOWN_MAIN_MENU:
				showResumeMenu();
				break;
			case SHOWN_GAME:
				// On resume, startApp sets previousScreen to -1, so the view is made current
				// again.
				if (previousScreen != SHOWN_GAME) {
					display.setCurrent(gameView);
				}
				// Only the first entry to the game starts a new one; later entries continue it.
				if (!gameStarted) {
					gameView.newGame();
				}
				gameView.startThreads();
				gameStarted = true;
				break;
			case SHOWN_SPLASH:
				// Marks the view's first start before showing it as the splash.
				gameView.firstStart = true;
				display.setCurrent(gameView);
				gameView.startThreads();
				break;
		}
		this.currentScreen = screen;
	}

	public void shutdown(boolean c) {
		if (gameView != null) {
			gameView.stopThreads();
		}
		// getGameView is public and can be overridden to return another view, so both are stopped.
		if (getGameView() != null) {
			getGameView().stopThreads();
		}
		// Clears the display before saving the configuration.
		display.setCurrent(null);
		saveConfig(c);
	}

	public void showMainMenu() {
		// The list is rebuilt on every call, so the first entry follows gameStarted.
		mainMenu = new List("", List.IMPLICIT);
		if (gameStarted) {
			mainMenu.append(continueGameCommand.getLabel(), null);
		} else {
			mainMenu.append(startGameCommand.getLabel(), null);
		}
		// Every extraCommands slot must be non-null here.
		for (int i = 0; i < extraCommands.length; i++) {
			mainMenu.append(extraCommands[i].getLabel(), null);
		}
		mainMenu.append(highScoresCommand.getLabel(), null);
		if (showOptionsCommand) {
			mainMenu.append(optionsCommand.getLabel(), null);
		}
		if (showStatsCommand) {
			mainMenu.append(statsCommand.getLabel(), null);
		}
		if (showAboutCommand) {
			mainMenu.append(aboutCommand.getLabel(), null);
		}
		// Exit is the last of these entries; showResumeMenu appends after it.
		mainMenu.append(exitGameCommand.getLabel(), null);
		mainMenu.setCommandListener(this);
		display.setCurrent(mainMenu);
	}

	public void dispatchCommand(Command c, Displayable d) {
		if (c == backCommand2) {
			if (d == optionsList) {
				// Copies the checkbox states into the flags; an option that is not shown reads as
				// false.
				setOptions(soundIndex != -1 ? optionsList.isSelected(soundIndex)
						: false, musicIndex != -1 ? optionsList.isSelected(musicIndex)
						: false, vibrationIndex != -1 ? optionsList
						.isSelected(vibrationIndex) : false);
				// setFlag receives the vibration choice only when that checkbox exists.
				if (vibrationIndex != -1) {
					gameView.setFlag(optionsList.isSelected(vibrationIndex));
				}
				// Turning sound off also stops sounds already playing.
				if (!soundEnabled) {
					gameView.stopSounds();
				}
			}
			navigateTo(SHOWN_MAIN_MENU);
		} else if (c == backToGameCommand) {
			navigateTo(SHOWN_MAIN_MENU);
		}
		// Main-menu selections are matched by label; other displayables go to handleMenuCommand.
		if (d == mainMenu) {
			String menuString = mainMenu.getString(mainMenu.getSelectedIndex());
			if (menuString == continueGameCommand.getLabel()
					|| menuString == startGameCommand.getLabel()) {
				navigateTo(SHOWN_GAME);
			}
			if (menuString == highScoresCommand.getLabel()) {
				navigateTo(SHOWN_HELP);
			}
			if (menuString == statsCommand.getLabel()) {
				navigateTo(SHOWN_HIGHSCORES);
			}
			if (menuString == aboutCommand.getLabel()) {
				navigateTo(SHOWN_ABOUT);
			}
			if (menuString == optionsCommand.getLabel()) {
				navigateTo(SHOWN_OPTIONS);
			}
			// Exit saves through destroyApp before the MIDlet ends.
			if (menuString == exitGameCommand.getLabel()) {
				destroyApp(false);
				notifyDestroyed();
			}
		} else {
			handleMenuCommand(c, d);
		}
	}

	public void startApp() {
		if (firstStart) {
			// Cleared before initialization, so a later startApp after a pause takes the resume
			// branch.
			firstStart = !firstStart;
			initialize();
			gameView = createGameCore();
			// Menus are built only when the start checks pass; otherwise the message form stays
			// and startApp does nothing more.
			if (showStartScreen(gameView)) {
				// option flags from the lookup table: 1 sound, 2 music, 4 vibration
				int val = lookupShortValue(5009);
				// Without key 5009 in the table, all three options are offered while the options
				// entry is enabled.
				if (val == -1) {
					val = showOptionsCommand ? 7 : 0;
				}
				// A zero mask hides the options entry.
				if (val == 0) {
					showOptionsCommand = false;
				}

				startGameCommand = new Command(getText(31), Command.SCREEN, 0);
				continueGameCommand = new Command(getText(0), Command.SCREEN, 0);
				highScoresCommand = new Command(getText(2), Command.SCREEN, 1);
				optionsCommand = new Command(getText(19), Command.SCREEN, 2);
				statsCommand = new Command(getText(1), Command.SCREEN, 5);
				aboutCommand = new Command(getText(10), Command.SCREEN, 6);
				exitGameCommand = new Command(getText(9), Command.SCREEN, 7);

				backToGameCommand = new Command(getText(35), Command.OK, 0);
				backCommand2 = new Command(getText(12), Command.BACK, 0);

				helpForm = new Form(getText(2));
				helpForm.append(getText(200));
				helpForm.setCommandListener(this);
				helpForm.addCommand(backCommand2);

				aboutForm = new Form(getText(10));
				aboutForm.append(aboutText);
				String appVersion = getAppProperty("MIDlet-Version");
				if (appVersion != null) {
					aboutForm.append(appVersion);
				}
				aboutForm.setCommandListener(this);
				aboutForm.addCommand(backCommand2);

				optionsList = new List(getText(19), List.MULTIPLE);

				// Checkboxes take consecutive positions for the bits set: mask 5 puts sound at 0
				// and vibration at 1, leaving musicIndex at -1.
				int i = 0;
				if ((val & 1) != 0) {
					optionsList.append(getText(4), null);
					optionsList.setSelectedIndex(i, soundEnabled);
					soundIndex = i++;
				}
				if ((val & 2) != 0) {
					optionsList.append(getText(6), null);
					optionsList.setSelectedIndex(i, musicEnabled);
					musicIndex = i++;
				}
				if ((val & 4) != 0) {
					optionsList.append(getText(8), null);
					optionsList.setSelectedIndex(i, vibrationEnabled);
					vibrationIndex = i++;
				}
				// Slots start null and must be filled before the menu is first shown, since
				// showMainMenu reads every label.
				extraCommands = new Command[extraCommandCount];
				onStep(0);
				optionsList.setCommandListener(this);
				optionsList.addCommand(backCommand2);

				// The splash is the first screen; currentScreen then holds its id.
				navigateTo(SHOWN_SPLASH);
			}
		} else {
			// show previous
			previousScreen = -1;
			// With previousScreen at -1, the game case makes the view current again when resuming.
			navigateTo(currentScreen);
		}
	}

}
