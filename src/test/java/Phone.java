import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarFile;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper that plays the phone: MicroEmulator without a window (as its Headless class sets it
 * up), a 128 x 128 screen, record stores in memory and the built jar's manifest as the MIDlet's
 * descriptor. Keys and commands go through the emulator's DisplayAccess, as the device sends them.
 */
class Phone {
    static final int LEFT_SOFT = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** The newest phone: the one that the emulator plays now. */
    static Phone last;

    final Common emulator;
    final MainMidlet midlet;

    /** A new phone with empty record stores. */
    Phone() {
        this((RecordStoreManager) null);
    }

    /** Starts the game again on the record stores of a previous phone. */
    Phone(Phone previous) {
        this(previous.emulator.getRecordStoreManager());
    }

    /** Starts the game on these record stores, or on new ones in memory. */
    Phone(RecordStoreManager stores) {
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        if (last != null && MIDletBridge.getCurrentMIDlet() == last.midlet) {
            // Ends the previous game on its own record stores: the emulator would end it on the new ones.
            try {
                MIDletBridge.getMIDletAccess(last.midlet).destroyApp(true);
            } catch (MIDletStateChangeException e) {
                throw new IllegalStateException(e);
            }
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(last.midlet));
        }
        emulator = new Common(context);
        ArrayList<String> args = new ArrayList<>();
        for (String arg : new String[] { "--rms", "memory", "--resizableDevice", "128", "128", "--device", "nokia/device.xml",
                "--appclassloader", "system", "--propertiesjad", descriptor(), "MainMidlet" }) {
            args.add(arg);
        }
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        if (stores != null) {
            emulator.setRecordStoreManager(stores);
        }
        emulator.initMIDlet(true);
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        last = this;
    }

    /** The jar's manifest, which is the MIDlet's descriptor, as the file the emulator reads. */
    private static String descriptor() {
        try {
            File[] jars = new File("target").listFiles((dir, name) -> name.endsWith(".jar"));
            File jad = new File("target/descriptor.jad");
            try (JarFile jar = new JarFile(jars[0]); OutputStream out = new FileOutputStream(jad)) {
                jar.getManifest().write(out);
            }
            return jad.getAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    GameCanvas canvas() {
        return midlet.gameCore;
    }

    /** Presses and releases keys, one after the other, each taken by the phone before the next. */
    void keys(int... codes) {
        for (int code : codes) {
            DisplayAccess display = display();
            display.keyPressed(code);
            display.keyReleased(code);
            sync(display);
        }
    }

    /** Chooses a command on the current screen, as its soft key does. */
    void command(Command c) {
        DisplayAccess display = display();
        display.commandAction(c, display.getCurrent());
        sync(display);
    }

    /** Waits until the phone's event thread has handled all that was sent to it, or the MIDlet ended. */
    void sync(DisplayAccess display) {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        waitFor("the phone's event thread", () -> done.getCount() == 0 || MIDletBridge.getMIDletContext(midlet) == null);
    }

    /** Chooses the main menu entry with this label. */
    void menu(String label) {
        waitFor("the main menu", () -> midlet.mainMenu != null && current() == midlet.mainMenu);
        // The menu hides the canvas, whose hideNotify opens a new menu a moment later: wait for that one.
        sync(display());
        waitFor("the main menu", () -> current() == midlet.mainMenu);
        List menu = midlet.mainMenu;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                menu.setSelectedIndex(i, true);
                command(List.SELECT_COMMAND);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Waits for the loading screen to end, then presses a key for the main menu. */
    Phone atMenu() {
        waitFor("the end of loading", () -> canvas() != null && midlet.saveLoaded && canvas().loadProgress == 0);
        keys(FIRE);
        waitFor("the main menu", () -> midlet.mainMenu != null && current() == midlet.mainMenu);
        return this;
    }

    /** From the main menu: a new game with these names, mode 0, and its first help alert closed. */
    Phone inGame() {
        menu(text(31));
        names("Oelco", "Hans");
        waitFor("the mode menu", () -> canvas().menuId == 10 && canvas().menuVisible);
        keys(FIRE);
        closeAlert();
        return this;
    }

    /** Fills in the two name boxes of a new game. */
    void names(String company, String player) {
        waitFor("the company name box", () -> current() == midlet.nameFields[0]);
        midlet.nameFields[0].setString(company);
        command(midlet.nextFieldCommand);
        waitFor("the player name box", () -> current() == midlet.nameFields[1]);
        midlet.nameFields[1].setString(player);
        command(midlet.nextFieldCommand);
        waitFor("the game", () -> current() == canvas() && canvas().loopThread != null);
    }

    /**
     * Waits for the game's help alert and closes it. The alert took the release of the key that
     * opened it, so the canvas gets that release now, as when the player lets go of the key.
     */
    void closeAlert() {
        waitFor("a help alert", () -> current() instanceof Alert);
        command(Alert.DISMISS_COMMAND);
        waitFor("the game", () -> current() == canvas() && canvas().loopThread != null);
        display().keyReleased(FIRE);
    }

    /** Presses keys on the game screen and waits until the game loop has taken them. */
    void play(int... codes) {
        for (int code : codes) {
            keys(code);
            waitFor("the game loop", () -> canvas().pendingAction == 0 || canvas().message.length() > 0);
        }
    }

    /** Chooses the highlighted button of the game's open message and waits for its action. */
    void answer(boolean ok) {
        waitFor("a message", () -> canvas().message.length() > 0);
        if (!ok) {
            keys(RIGHT);
        }
        keys(FIRE);
        waitFor("the action", () -> canvas().pendingAction == 0 || canvas().message.length() > 0);
    }

    /** The game's texts, read once from src/main/data/strings.txt (id TAB text, \n a line break). */
    private static final Map<Integer, String> TEXTS = new HashMap<>();

    /**
     * A game text from the test's own copy. The live MIDlet's getText is not called while the game
     * runs: the game clears and reloads its table, and a load from this thread at the same time
     * would give both threads null.
     */
    String text(int id) {
        synchronized (TEXTS) {
            if (TEXTS.isEmpty()) {
                try {
                    for (String line : Files.readAllLines(Paths.get("src/main/data/strings.txt"),
                            StandardCharsets.UTF_8)) {
                        int tab = line.indexOf('\t');
                        if (!line.startsWith("#") && tab > 0) {
                            TEXTS.put(Integer.valueOf(line.substring(0, tab).trim()),
                                line.substring(tab + 1).replace("\\n", "\n"));
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return TEXTS.get(id);
        }
    }

    /** Sets the random seed so that the next MainMidlet.nextRandom(max) gives a value that fits. */
    static void seed(int max, java.util.function.IntPredicate fits) {
        for (long seed = 1;; seed++) {
            MainMidlet.randomSeed = seed;
            if (fits.test(MainMidlet.nextRandom(max))) {
                MainMidlet.randomSeed = seed;
                return;
            }
        }
    }

    /** Waits up to 10 s for the condition, then fails. */
    /** What the newest phone shows, for the failure messages. */
    private static String shown() {
        return last == null ? null : last.current() + " on screen " + last.midlet.currentScreen;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", showing " + shown());
            }
            pause(10);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
