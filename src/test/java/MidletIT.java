/*
 * Checks the MIDlet's start-up, menus, forms, settings and record stores through the same Phone
 * helper. Tests either drive screens with menu picks and commands, then wait for the next current
 * Displayable, or read and write record stores directly. A restart is a new Phone built from the
 * old one, and it sees the records the first one wrote: settings, save and trial data. The helpers
 * flatten a List or Form into strings and read the newest raw record of a store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/** The MIDlet's jobs: start, menus, forms, options, exit, names, trial, pause and records. */
public class MidletIT {

    /**
     * Returns the list's strings in display order.
     */
    private static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    /**
     * Joins the texts of all items; every item must be a StringItem or the cast throws.
     */
    private static String formText(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /**
     * Takes the record with id getNextRecordID() - 1 as the newest; the store must already exist
     * because it is opened without creating it, and finally closes it even when the read throws.
     */
    private static byte[] rawRecord(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(store.getNextRecordID() - 1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void startShowsSplashThenLoadsAndAKeyOpensTheMenu() {
        Phone phone = new Phone();
        // The splash is currentScreen 7; loading is done once saveLoaded is true and loadProgress
        // is back to 0.
        Phone.waitFor("the splash", () -> phone.current() == phone.canvas());
        assertEquals(7, phone.midlet.currentScreen);
        Phone.waitFor("the end of loading", () -> phone.midlet.saveLoaded && phone.canvas().loadProgress == 0);
        assertTrue(phone.canvas().splashShown);
        assertNotNull(phone.canvas().fieldGrid);
        assertNotNull(phone.canvas().tileImages[2]);
        phone.keys(Phone.FIRE);
        Phone.waitFor("the main menu", () -> phone.current() == phone.midlet.mainMenu);
    }

    @Test
    public void mainMenuOffersStartThenContinueOnceAGameRan() {
        Phone phone = new Phone().atMenu();
        // A fresh start lists six entries; after a game has run, the first entry becomes text 0.
        assertArrayEquals(new String[] { phone.text(31), phone.text(2), phone.text(19), phone.text(10), phone.text(9),
            phone.text(999) }, entries(phone.midlet.mainMenu));
        phone.inGame().keys(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> phone.current() == phone.midlet.mainMenu);
        assertEquals(phone.text(0), phone.midlet.mainMenu.getString(0));
    }

    @Test
    public void helpFormShowsTheHelpTextAndGoesBack() {
        Phone phone = new Phone().atMenu();
        phone.menu(phone.text(2));
        Phone.waitFor("the help form", () -> phone.current() == phone.midlet.helpForm);
        assertEquals(phone.text(200), formText(phone.midlet.helpForm));
        // backCommand2 returns to the main menu from the help, about and options screens.
        phone.command(phone.midlet.backCommand2);
        Phone.waitFor("the main menu", () -> phone.current() == phone.midlet.mainMenu);
    }

    @Test
    public void aboutFormShowsTheVersionFromTheDescriptor() throws IOException {
        Phone phone = new Phone().atMenu();
        phone.menu(phone.text(10));
        Phone.waitFor("the about form", () -> phone.current() == phone.midlet.aboutForm);
        String version;
        // Reads the version from the first jar in target, so the packaged jar must exist.
        try (JarFile jar = new JarFile(new java.io.File("target").listFiles((d, n) -> n.endsWith(".jar"))[0])) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        assertEquals(phone.midlet.aboutText + version, formText(phone.midlet.aboutForm));
        phone.command(phone.midlet.backCommand2);
        Phone.waitFor("the main menu", () -> phone.current() == phone.midlet.mainMenu);
    }

    @Test
    public void optionsApplyOnBackAndComeBackAfterARestart() {
        Phone phone = new Phone().atMenu();
        phone.menu(phone.text(19));
        Phone.waitFor("the options", () -> phone.current() == phone.midlet.optionsList);
        List options = phone.midlet.optionsList;
        assertArrayEquals(new String[] { phone.text(4), phone.text(6), phone.text(8) }, entries(options));
        // Deselecting entries 0 and 2 changes nothing until Back applies it; exiting with text 9
        // then keeps the choice for the restart.
        options.setSelectedIndex(0, false);
        options.setSelectedIndex(2, false);
        phone.command(phone.midlet.backCommand2);
        Phone.waitFor("the main menu", () -> phone.current() == phone.midlet.mainMenu);
        assertFalse(phone.midlet.soundEnabled);
        assertTrue(phone.midlet.musicEnabled);
        assertFalse(phone.midlet.vibrationEnabled);
        phone.menu(phone.text(9));

        Phone again = new Phone(phone).atMenu();
        assertFalse(again.midlet.soundEnabled);
        assertTrue(again.midlet.musicEnabled);
        assertFalse(again.midlet.optionsList.isSelected(0));
        assertTrue(again.midlet.optionsList.isSelected(1));
    }

    @Test
    public void exitSavesTheGameAndTheSettingsAndEnds() throws Exception {
        Phone phone = new Phone().atMenu().inGame();
        phone.keys(Phone.LEFT_SOFT);
        phone.menu(phone.text(9));
        Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // A played game saves more than 1000 bytes, unlike the one-byte record that reset writes.
        assertTrue(rawRecord("savegame.dat").length > 1000);
        // RSAD8 holds an int and then two strings, read back in that order.
        DataInputStream settings = phone.midlet.readRecord("RSAD8");
        assertEquals(1, settings.readInt());
        assertEquals("cfg", settings.readUTF());
        assertEquals("111", settings.readUTF());
    }

    @Test
    public void resetSaveOverwritesTheSaveAndStartsANewWorld() throws Exception {
        Phone phone = new Phone().atMenu().inGame();
        phone.keys(Phone.LEFT_SOFT);
        phone.menu(phone.text(9));
        Phone again = new Phone(phone).atMenu();
        // Text 999 replaces the save with a one-byte record and reopens the mode menu with every
        // alert pending.
        again.menu(again.text(999));
        assertEquals(1, rawRecord("savegame.dat").length);
        assertEquals(-1, again.canvas().pendingAlerts);
        assertEquals(10, again.canvas().menuId);
        again.names("Neu AG", "Eva");
        assertEquals(2, again.midlet.currentScreen);
        assertEquals("Neu AG", again.canvas().titleText);
    }

    @Test
    public void nameEntryKeepsAnEmptyFieldAndNamesTheGame() {
        Phone phone = new Phone().atMenu();
        phone.menu(phone.text(31));
        String[] names = { "Oelco", "Hans" };
        for (int step = 0; step < 2; step++) {
            TextBox box = phone.midlet.nameFields[step];
            Phone.waitFor("name box " + step, () -> phone.current() == box);
            assertEquals(phone.text(996 + step), box.getTitle());
            // With the box still empty, the command keeps the same box on screen; after setString
            // it moves on.
            phone.command(phone.midlet.nextFieldCommand);
            assertSame(box, phone.current());
            box.setString(names[step]);
            phone.command(phone.midlet.nextFieldCommand);
        }
        Phone.waitFor("the game", () -> phone.current() == phone.canvas());
        assertEquals("Oelco", phone.canvas().titleText);
        assertEquals("Hans", phone.canvas().playerName);
        assertEquals(2, phone.midlet.currentScreen);
    }

    /** Writes the trial record as isTrialActive keeps it: last start, then the time played. */
    private static void writeTrial(Phone phone, long lastStart, long elapsed) throws IOException {
        // Two longs in a row, matching the order in which the trial record is read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        os.writeLong(lastStart);
        os.writeLong(elapsed);
        phone.midlet.writeRecord("TS", bytes.toByteArray());
    }

    private static void assertStopped(Phone phone, int text) {
        // The stop message is a Form holding the given text, and the game canvas is not current.
        Phone.waitFor("the message form", () -> phone.current() instanceof Form);
        assertEquals(phone.text(text), formText((Form) phone.current()));
        assertNotSame(phone.midlet.gameCore, phone.current());
    }

    @Test
    public void trialStartsWithinItsLengthAndStopsPastIt() throws Exception {
        Phone phone = new Phone().atMenu();
        long day = 86400000L;
        // 29 days played, starting now, still reaches the menu.
        writeTrial(phone, System.currentTimeMillis(), 29 * day);
        new Phone(phone).atMenu();

        // 30 days played stops with text 99, and the exit command then ends the MIDlet.
        writeTrial(phone, System.currentTimeMillis() - day, 30 * day);
        Phone expired = new Phone(phone);
        assertStopped(expired, 99);
        expired.command(expired.midlet.exitCommand);
        Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != expired.midlet);

        // A last start one day in the future stops the trial even with nothing played.
        writeTrial(phone, System.currentTimeMillis() + day, 0);
        assertStopped(new Phone(phone), 99);
    }

    @Test
    public void failingRecordStoreShowsText26() {
        // Every open throws, so start-up shows the text 26 form.
        Phone phone = new Phone(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                throw new RecordStoreNotFoundException(name);
            }
        });
        assertStopped(phone, 26);
    }

    @Test
    public void pauseLeavesTheGameForTheMenuAndStartShowsItAgain() throws Exception {
        Phone phone = new Phone().atMenu().inGame();
        // MicroEmulator shows the game's help alerts without hiding the canvas, so the canvas's
        // hideNotify only runs again once another screen has covered it: here the main menu.
        phone.keys(Phone.LEFT_SOFT);
        phone.menu(phone.text(0));
        Phone.waitFor("the game", () -> phone.current() == phone.canvas() && phone.canvas().loopThread != null);
        // pauseApp returns to the main menu and stops the loop; startApp keeps the menu until text
        // 0 resumes.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        Phone.waitFor("the main menu", () -> phone.current() == phone.midlet.mainMenu);
        assertEquals(1, phone.midlet.currentScreen);
        assertEquals(null, phone.canvas().loopThread);
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        Phone.waitFor("the main menu", () -> phone.current() == phone.midlet.mainMenu);
        phone.menu(phone.text(0));
        Phone.waitFor("the game", () -> phone.current() == phone.canvas() && phone.canvas().loopThread != null);
    }

    @Test
    public void recordsAreXorEncodedAndReadBack() throws Exception {
        Phone phone = new Phone().atMenu();
        for (String store : new String[] { "RSF6", "RSHS7" }) {
            // Start-up creates both stores, so readRecord returns a stream for each.
            assertNotNull(store, phone.midlet.readRecord(store));
        }
        byte[] plain = "Bohrturm".getBytes("UTF-8");
        // The clone leaves plain untouched, whatever writeRecord does with the array it gets.
        phone.midlet.writeRecord("X", plain.clone());
        // The stored bytes differ from the plain text, yet readRecord gives the plain text back.
        assertFalse(java.util.Arrays.equals(plain, rawRecord("X")));
        byte[] back = new byte[plain.length];
        phone.midlet.readRecord("X").readFully(back);
        assertArrayEquals(plain, back);
    }
}
