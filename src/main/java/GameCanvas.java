/*
 * Full-screen canvas that runs a turn-based trading game in which players buy grid cells in
 * regions, produce into storage and sell at region prices. Key presses are ORed into keyMask by
 * pressKey, and handleKeyInput dispatches that mask by screenState to menus, dialogs and screens.
 * Menus and dialogs store a pendingAction code, which updateGame resolves on the loop thread once
 * the dialog text is cleared. advanceDays moves the calendar, and at month end advanceTurn runs
 * the opponents, updates prices and saves. paintGame draws whatever screenState selects, with the
 * menu and dialog layered on top.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() serves two threads created by startThreads: the first one shows the splash and loads
 * assets, and each later one runs the frame loop; run tells them apart by comparing the current
 * thread with initThread and loopThread.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Record name shared by saveGame, loadGame and the game-over path in paintGame, which
     * overwrites it with a single zero byte so the next loadGame fails on readInt and newGame
     * starts fresh.
     */
    private static final String SAVE_RECORD_ID = "savegame.dat";
    /**
     * Types reported by game.getLastResourceFlag() right after MainMidlet.loadResourceData; they pick
     * Sound format 1 or 5. A sound of any other type has its id cached but gets no Sound object.
     */
    private static final int SOUND_TYPE_TONE = 2;
    private static final int SOUND_TYPE_WAV = 4;
    /**
     * Set through prepare, loadSettings and initialize during construction; the constructor passes
     * the same object that it later stores in resources, so both fields refer to one MainMidlet.
     */
    public MainMidlet game;
    public boolean redrawNeeded = true;
    Vector soundCache = new Vector();
    /**
     * sounds, soundIds and soundTypes are kept parallel: playSound adds to all three for each
     * newly loaded sound, and an id's index in soundIds is used to fetch its Sound.
     */
    Vector sounds = new Vector();
    Vector soundIds = new Vector();
    Vector soundTypes = new Vector();
    private int maxProgress = 100;
    /**
     * Both caches are dropped by setViewport whenever the viewport size changes.
     */
    public short[] shortCache;
    public short[] spriteCache;
    public int viewWidth;
    public int viewHeight;
    public int viewX;
    public int viewY;
    public boolean active = true;
    /**
     * The frame loop keeps running only while its own thread is still this reference, so setting
     * it to null or replacing it ends the old loop after its current frame.
     */
    public Thread loopThread = null;
    /**
     * Target frame time in milliseconds; at 0 the loop sleeps only the 5 ms minimum after each
     * frame.
     */
    int frameDelay = 0;
    /**
     * When true, the directional game actions set bits 22 to 26 of keyMask; otherwise they reuse
     * the number-key bits for 4, 6, 2, 8 and 5.
     */
    public boolean alternateLayout = false;
    /**
     * Bytes of resource 5, read only by the game-over screen as a lookup table for the caption's y
     * position.
     */
    public byte[] dataBuffer;
    /**
     * While true, runGameLoop calls updateGame only after a paint has set redrawNeeded, so logic
     * steps stay in step with drawn frames.
     */
    public boolean continuousRender = true;
    /**
     * Raw key codes for the left and right soft keys, read from lookup values 5000 and 5001 and
     * sign-extended to 16 bits.
     */
    public int[] softKeyCodes = new int[2];
    /**
     * Bit layout: keys 0 to 9 use bits 0 to 9, star 1024, pound 2048, left soft key 0x4000 and
     * right soft key 0x8000. handleKeyInput compares most values with ==, so only a single held
     * key matches a command.
     */
    public long keyMask;
    Thread initThread = null;
    /**
     * Loading bar progress in percent: 0 means loading is idle and the load screen's key handlers
     * may leave to screen 1; 100 draws the saved background slice over the bar.
     */
    public int loadProgress = 1;
    /**
     * Holds the splash image and then image 2 during loading; drawLoadScreen clears it after one
     * draw, and the loop thread clears it again to free memory.
     */
    Image splashImage = null;
    /**
     * The first startThreads call runs the loading thread instead of the frame loop; later calls
     * start the loop directly.
     */
    public boolean firstStart = true;
    public int barColor = 0;
    /**
     * The loading bar is a 5 pixel strip that starts 1 pixel from the left edge and 6 pixels from
     * the bottom and spans the width minus 2; these initializers read the canvas size when the
     * object is built.
     */
    int barX = 1;
    int barY = getHeight() - 6;
    int barWidth = getWidth() - 2;
    int barHeight = 5;
    int borderColor = 0;
    boolean pending = false;
    boolean splashShown = false;
    /**
     * Set whenever a key is released on MIDlet screen 7.
     */
    public boolean returnToMenu = true;
    /**
     * Set by pause while the game screen is current, so showNotify restarts the threads only if
     * they were stopped by a pause.
     */
    private boolean resumePending;
    /**
     * Copy of the strip of image 2 that lies under the loading bar, drawn at 100 percent to cover
     * the bar.
     */
    Image frameBuffer;
    /**
     * Loads images and owns the display used for alerts; it is the same object as game.
     */
    MainMidlet resources;
    /**
     * Accepted offers, each packed as region in bits 0 to 2, price in bits 3 to 7, remaining
     * months in bits 8 to 12 and quantity from bit 16; advanceDays delivers them at each month
     * end.
     */
    Vector contracts;
    /**
     * Queue of offer and event notices using the same packing, with a kind in bits 13 to 15;
     * element 0 is the one shown and advanceTurn trims the queue to 3 entries.
     */
    Vector alertQueue;
    /**
     * Three images that are swapped between the region grid icons, the drilling game sprites and
     * the pipe tiles.
     */
    Image[] tileImages;
    /**
     * Background image for the current screenState; it is nulled and garbage-collected before each
     * reload so two large images are not held at once.
     */
    Image currentScreen;
    Image moneyIcon;
    Image borderImage;
    Font font;
    String[] menuItems;
    /**
     * A non-empty message means a dialog is showing; keys then go to the dialog, and updateGame
     * waits for it to be cleared before it resolves pendingAction.
     */
    String message;
    String titleText;
    String playerName;
    /**
     * Reused as a time accumulator by the two mini games and as a timestamp for the auto-repeat on
     * the sell screen.
     */
    long lastTime;
    /**
     * Toggles between 0 and 1 on each main menu paint, so the selection outline is drawn every
     * other frame.
     */
    long blinkCounter;
    /**
     * Cash for player 0, the human, and for opponents 1 to 3.
     */
    long[] balances;
    /**
     * Units sold per region in the current month; updateMarket uses them to set prices and then
     * resets them to 0.
     */
    long[] sales;
    /**
     * Seven rows over 12 monthly columns, indexed by currentTurn: row 0 cash, 1 production costs,
     * 2 sales income, 3 units produced, 4 units in stock, 5 average price, and row 6 a total built
     * from cash, cell values and stock value.
     */
    long[][] statsHistory;
    /**
     * Shared scratch values: mini-game positions and the pipe map generator's loop counters, and
     * in actions 12 and 13 the chosen opponent (cursorX) and a try counter (cursorY).
     */
    int cursorX;
    int cursorY;
    /**
     * Frame counter in the drilling game (0 to 10, choosing the head image) and in the ranking
     * screen (growth of the bar animation).
     */
    int scrollOffset;
    int speed;
    /**
     * Drilling game: the x position the drill drifts toward. Pipe game: progress through the
     * current tile from 0 to 20, or -1 once the game has ended.
     */
    int moveProgress;
    /**
     * Drilling game: accumulated sideways drift that sets the cost. Pipe game: set to 1 when the
     * flow meets a tile it cannot enter.
     */
    int blocked;
    /**
     * Units chosen for sale on the sell screen, kept between 0 and the region's stock.
     */
    int withdrawAmount;
    /**
     * Auto-repeat step for the sell screen: ±1 on press, doubled on each repaint tick while the
     * key is held, and reset to 0 on release.
     */
    int scrollDirection;
    /**
     * Money for the action being confirmed: sale proceeds, drilling price or a fee, depending on
     * pendingAction.
     */
    int amount;
    /**
     * Game action to be consumed by the next updateGame in a mini game; 0 means none.
     */
    int inputAction;
    /**
     * Offset added to the starting-capital lookups 1050 and 1053; it stays 0 in this class.
     */
    int levelIndex;
    /**
     * Profit margin in percent from the last updateMarket run.
     */
    int lastMargin;
    /**
     * Current x of the scrolling title text, advanced on every draw.
     */
    int textScroll;
    /**
     * Bitmask of help alerts not yet shown; newGame sets it to -1 so every alert is pending, and
     * showAlertDialog clears each flag after showing it.
     */
    int pendingAlerts;
    /**
     * Amount in thousands that the latest opponent event cost player 0; actions 15 and 5 derive
     * compensation and fees from it.
     */
    int penalty;
    /**
     * {month 0 to 11, day of month, year}; newGame starts it at {0, 1, 0}.
     */
    int[] calendar;
    /**
     * Current sale price per unit in each region, kept between lookup values 1023 and 1022 by
     * updateMarket.
     */
    int[] unitPrices;
    /**
     * startPos, endPos and playerPos are {row, column} pairs, the order followPipe returns.
     */
    int[] startPos;
    int[] endPos;
    int[] playerPos;
    /**
     * Per player: 0 when solvent, otherwise the number of consecutive month ends spent with a
     * negative balance; -1 marks an opponent removed for good in game mode 3.
     */
    int[] playerActive;
    /**
     * fieldGrid[region][cell][0] is a packed word. Bits 0-3 hold the owner: 0 means none, otherwise
     * player index + 1. Bits 4 and 5 are flags set by pending actions 3 and 5 or by a successful
     * drill; a low byte of 49 (owner 1 with both flags) marks player 0's producing cells. Bits
     * 8-15 hold output, used unshifted, so output is always a multiple of 256. Bits 16-21 hold age
     * in months, bits 24-27 an event kind, and bits 28-31 the acting player + 1.
     * fieldGrid[region][cell][1] is the cell's money value.
     */
    int[][][] fieldGrid;
    /**
     * storage[player][region][0] is the storage capacity and [1] the stock held. For player 0,
     * consumeCellFlag also reads and clears bits 28 to 31 of the capacity word.
     */
    int[][][] storage;
    /**
     * Pipe game board of 6 by 6 tile codes: -9 fills free tiles, 6 marks obstacles, and the other
     * values are pipe pieces that followPipe and getDirections interpret.
     */
    byte[][] mapTiles;
    /**
     * Last 10 key names typed on the game screen, checked by checkCheatCode.
     */
    StringBuffer cheatBuffer;
    /**
     * 0 draws a single button in the dialog and 1 draws two; it also decides whether left and
     * right toggle selectedChoice.
     */
    byte choiceCount;
    /**
     * Code of the action that updateGame resolves after the current dialog closes; showMessage
     * replaces it with each new dialog.
     */
    byte pendingAction;
    /**
     * Index of the highlighted dialog button; 0 is the left, confirming button that the action
     * cases test for.
     */
    byte selectedChoice;
    byte selectedCell;
    /**
     * Which in-game screen paintGame and handleKeyInput serve: 1 main menu, 2 region map, 3 cell
     * grid, 4 sell, 5 charts, 6 news, 7 contracts, 8 balance, 9 mini game, 10 ranking.
     */
    byte screenState;
    byte menuIndex;
    /**
     * Id of the open menu as passed to openMenu, or -1 for the storage-size list built by setMenu.
     */
    byte menuId;
    /**
     * Highlighted main menu entry on screen 1 and the shown contract index on screen 7.
     */
    byte selectedOption;
    /**
     * Region highlighted on the map and used by every cell, storage and sale action.
     */
    byte selectedRegion;
    /**
     * Row of statsHistory shown on the chart screen.
     */
    byte viewIndex;
    /**
     * Column of statsHistory for this month; it grows to 11 and then stays there while advanceTurn
     * shifts the history left.
     */
    byte currentTurn;
    byte graphCursor;
    /**
     * News code for screen 6: the low nibble selects text 500 and up, bit 7 appends a name, and
     * bits 4 to 6 choose which one.
     */
    byte eventCode;
    /**
     * Page of the balance screen: 0 assets, 1 monthly result.
     */
    byte chartMode;
    /**
     * Mini-game kind while screenState is 9: 1 drilling, 2 pipe routing.
     */
    byte phase;
    /**
     * Packs the menu id in the high nibble and the chosen index in the low nibble, so the opponent
     * menu knows which action led to it.
     */
    byte savedChoice;
    /**
     * Win rule checked at month end: 1 richest after 5 years, 2 first to 50,000,000 in total, 3
     * last company standing.
     */
    byte gameMode;
    /**
     * News code queued by an opponent event or the player's own action; chooseEventCode uses it
     * once and then clears it.
     */
    byte pendingEvent;
    boolean menuVisible;
    /**
     * Set when a sale triggers the pipe check; it blocks further sales until the next advanceTurn.
     */
    boolean eventLock;
    /**
     * Raised by bankruptcy or a win or loss; the next key press turns it into finished.
     */
    boolean gameOver;
    /**
     * Once set, paintGame shows only the game-over screen and handleKeyInput ignores every key
     * after the left soft key check.
     */
    boolean finished;
    /**
     * Forces paintGame to redraw the whole screen even while a menu or dialog is open.
     */
    boolean dirty;
    /**
     * Set while this canvas's own help Alert or the name entry covers it, so hideNotify does not
     * leave the game.
     */
    boolean hiddenByAlert;
    /**
     * Last help alert shown; while it is on screen, key input is ignored and the canvas stays
     * dirty.
     */
    Alert alert;

    /**
     * Builds the canvas and, through prepare, loads the settings. prepare runs before resources is
     * assigned, so the settings path reads only the game reference that initialize sets.
     */
    public GameCanvas(MainMidlet resources) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.menuItems = null;
        this.message = "";
        this.titleText = "";
        this.playerName = "";
        this.scrollDirection = 0;
        this.levelIndex = 0;
        this.lastMargin = 0;
        this.choiceCount = 1;
        this.pendingAction = 0;
        this.selectedChoice = 0;
        this.selectedCell = 0;
        this.screenState = 1;
        this.menuIndex = 0;
        this.menuId = -1;
        this.selectedOption = 0;
        this.selectedRegion = 0;
        this.savedChoice = 0;
        this.gameMode = 0;
        this.pendingEvent = 0;
        this.menuVisible = false;
        this.eventLock = false;
        this.gameOver = false;
        this.finished = false;
        this.dirty = true;
        this.hiddenByAlert = false;
        // Sets game, the viewport, dataBuffer and the soft key codes.
        this.prepare(resources);
        Runtime.getRuntime().gc();
        this.resources = resources;
    }

    /**
     * Stores the MIDlet and makes the viewport cover the whole canvas.
     */
    public void initialize(MainMidlet game) {
        this.game = game;
        this.setViewport(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Marks the frame as drawn so that runGameLoop runs the next logic step.
     */
    public void paint(Graphics g) {
        this.paintGame(g);
        this.redrawNeeded = true;
    }

    public void playSound(int id) {
        this.playSound(id, false);
    }

    public void playSound(int id, boolean loop) {
        this.playSound(id, loop, true);
    }

    /**
     * A cached sound is replayed; otherwise the resource is loaded, and only types 2 and 4 become
     * Sound objects. Passing 0 to play repeats endlessly, and 1 plays once.
     */
    public void playSound(int id, boolean loop, boolean immediate) {
        if (!this.game.soundEnabled) {
            return;
        }

        // Stops every cached sound first, so only one sound plays at a time.
        this.stopSounds();

        // Integer objects compare by value in indexOf, so a fresh Integer finds the cached id.
        if (this.soundIds.indexOf(new Integer(id)) > -1) {
            try {
                ((Sound) this.sounds.elementAt(this.soundIds.indexOf(new Integer(id)))).play(loop ? 0 : 1);
            } catch (Exception e) {
            }
        } else {
            byte[] data;
            try {
                // A missing resource leaves no cache entry, so a later call tries to load it
                // again.
                data = MainMidlet.loadResourceData(id);
                if (data == null) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            // The type flag belongs to the resource that was loaded just before, so it must be
            // read before any other load.
            int type = this.game.getLastResourceFlag();
            if (type != SOUND_TYPE_TONE && type != SOUND_TYPE_WAV) {
                return;
            }

            // Id and type are recorded before the Sound is built, so each id is loaded from the
            // resource at most once.
            this.soundIds.addElement(new Integer(id));
            this.soundTypes.addElement(new Integer(type));

            if (type == SOUND_TYPE_TONE) {
                Sound sound = new Sound(data, 1);
                try {
                    this.sounds.addElement(sound);
                    sound.play(loop ? 0 : 1);
                } catch (Exception e) {
                }
            } else if (type == SOUND_TYPE_WAV) {
                Sound sound = new Sound(data, 5);
                try {
                    this.sounds.addElement(sound);
                    sound.play(loop ? 0 : 1);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stops each cached Sound; sounds not yet loaded are not affected.
     */
    public void stopSounds() {
        for (int i = 0; i < this.sounds.size(); i++) {
            ((Sound) this.sounds.elementAt(i)).stop();
        }
    }

    /**
     * Position changes keep the caches, and any change of width or height drops both.
     */
    public void setViewport(int x, int y, int width, int height) {
        this.viewX = x;
        this.viewY = y;

        if (width != this.viewWidth || height != this.viewHeight) {
            this.spriteCache = null;
            this.shortCache = null;
        }

        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void setFlag(boolean value) {
    }

    /**
     * Runs during construction: sets the viewport and reads resource 5 and both soft key codes.
     */
    public void loadSettings(MainMidlet game) {
        this.initialize(game);

        this.dataBuffer = MainMidlet.loadResourceData(5);

        for (int i = 0; i < 2; i++) {
            // Lookups give unsigned 16-bit values; a value above 32767 is shifted down by 65536,
            // so for example 65530 becomes -6, which can match a negative platform key code.
            this.softKeyCodes[i] = game.lookupShortValue(5000 + i);
            if (this.softKeyCodes[i] > 32767) {
                this.softKeyCodes[i] -= 65536;
            }
        }
    }

    /**
     * Frame loop: measures the elapsed time, steps the game, paints synchronously and sleeps the
     * rest of the frame. For example, with frameDelay 50 and a 20 ms frame it sleeps 30 ms, and it
     * never sleeps less than 5 ms.
     */
    public void runGameLoop() {
        long lastFrame = System.currentTimeMillis();
        long minDelay = 5L;

        // Ends as soon as stopThreads or a new startThreads changes loopThread.
        while (Thread.currentThread() == this.loopThread && this.loopThread != null) {
            long now = System.currentTimeMillis();
            long elapsed = (int) (now - lastFrame);
            lastFrame = now;
            // With continuous rendering on, logic advances only after paint has run, which keeps
            // updates from outpacing frames.
            if (this.redrawNeeded || !this.continuousRender) {
                this.updateGame(elapsed);
            }
            this.redrawNeeded = false;
            this.repaint();
            // serviceRepaints blocks until paint finishes, so paint and update never overlap on
            // this thread.
            this.serviceRepaints();

            try {
                // Subtracts the time this frame has already taken from frameDelay.
                Thread.sleep(Math.max(minDelay, this.frameDelay - (System.currentTimeMillis() - now)));
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("ERRIR: ").append(e).toString());
            }
        }
    }

    /**
     * Maps a key code to its keyMask bit without clearing the others, then passes the whole mask
     * to handleKeyInput. Number keys are tested before game actions, so a number key never sets a
     * direction bit.
     */
    public void pressKey(int keyCode) {
        int action = 0;
        if (keyCode == this.softKeyCodes[0]) {
            this.keyMask |= 0x4000;
        } else if (keyCode == this.softKeyCodes[1]) {
            this.keyMask |= 0x8000;
        } else if (keyCode == KEY_NUM0) {
            this.keyMask |= 1;
        } else if (keyCode == KEY_NUM1) {
            this.keyMask |= 2;
        } else if (keyCode == KEY_NUM2) {
            this.keyMask |= 4;
        } else if (keyCode == KEY_NUM3) {
            this.keyMask |= 8;
        } else if (keyCode == KEY_NUM4) {
            this.keyMask |= 16;
        } else if (keyCode == KEY_NUM5) {
            this.keyMask |= 32;
        } else if (keyCode == KEY_NUM6) {
            this.keyMask |= 64;
        } else if (keyCode == KEY_NUM7) {
            this.keyMask |= 128;
        } else if (keyCode == KEY_NUM8) {
            this.keyMask |= 256;
        } else if (keyCode == KEY_NUM9) {
            this.keyMask |= 512;
        } else if (keyCode == KEY_POUND) {
            this.keyMask |= 2048;
        } else if (keyCode == KEY_STAR) {
            this.keyMask |= 1024;
        } else {
            try {
                action = this.getGameAction(keyCode);
            } catch (Exception e) {
            }
            // Directions share bits with keys 4, 6, 2, 8 and 5 unless alternateLayout is set, so
            // the screens treat a joystick move and its number key the same.
            if (action == LEFT) {
                if (this.alternateLayout) {
                    this.keyMask |= 4194304;
                } else {
                    this.keyMask |= 16;
                }
            } else if (action == RIGHT) {
                if (this.alternateLayout) {
                    this.keyMask |= 8388608;
                } else {
                    this.keyMask |= 64;
                }
            } else if (action == UP) {
                if (this.alternateLayout) {
                    this.keyMask |= 16777216;
                } else {
                    this.keyMask |= 4;
                }
            } else if (action == DOWN) {
                if (this.alternateLayout) {
                    this.keyMask |= 33554432;
                } else {
                    this.keyMask |= 256;
                }
            } else if (action == FIRE) {
                if (this.alternateLayout) {
                    this.keyMask |= 67108864;
                } else {
                    this.keyMask |= 32;
                }
            }
        }
        // Nothing is dispatched for keys that set no bit.
        if (this.keyMask != 0) {
            this.handleKeyInput(this.keyMask);
        }
    }

    /**
     * Releases zero the mask before the per-key clears, so any held combination is forgotten and
     * handleKeyEvent then runs the release handling.
     */
    public final void keyReleased(int keyCode) {
        this.keyMask = 0;
        int action = 0;
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (action == LEFT) {
            if (this.alternateLayout) {
                this.keyMask &= ~0x400000L;
            } else {
                this.keyMask &= ~0x10L;
            }
        } else if (action == RIGHT) {
            if (this.alternateLayout) {
                this.keyMask &= ~0x800000L;
            } else {
                this.keyMask &= ~0x40L;
            }
        } else if (action == UP) {
            if (this.alternateLayout) {
                this.keyMask &= ~0x1000000L;
            } else {
                this.keyMask &= ~4L;
            }
        } else if (action == DOWN) {
            if (this.alternateLayout) {
                this.keyMask &= ~0x2000000L;
            } else {
                this.keyMask &= ~0x100L;
            }
        } else if (action == FIRE) {
            if (this.alternateLayout) {
                this.keyMask &= ~0x4000000L;
            } else {
                this.keyMask &= ~0x20L;
            }
        }

        if (keyCode == KEY_NUM0) {
            this.keyMask &= ~1L;
        } else if (keyCode == KEY_NUM1) {
            this.keyMask &= ~2L;
        } else if (keyCode == KEY_NUM2) {
            this.keyMask &= ~4L;
        } else if (keyCode == KEY_NUM3) {
            this.keyMask &= ~8L;
        } else if (keyCode == KEY_NUM4) {
            this.keyMask &= ~0x10L;
        } else if (keyCode == KEY_NUM5) {
            this.keyMask &= ~0x20L;
        } else if (keyCode == KEY_NUM6) {
            this.keyMask &= ~0x40L;
        } else if (keyCode == KEY_NUM7) {
            this.keyMask &= ~0x80L;
        } else if (keyCode == KEY_NUM8) {
            this.keyMask &= ~0x100L;
        } else if (keyCode == KEY_NUM9) {
            this.keyMask &= ~0x200L;
        } else if (keyCode == KEY_POUND) {
            this.keyMask &= ~0x800L;
        } else if (keyCode == KEY_STAR) {
            this.keyMask &= ~0x400L;
        } else if (keyCode == this.softKeyCodes[0]) {
            this.keyMask &= ~0x4000L;
        } else if (keyCode == this.softKeyCodes[1]) {
            this.keyMask &= ~0x8000L;
        }

        // Lets the load screen react to any release and ends the sell screen's auto-repeat.
        this.handleKeyEvent(this.keyMask);
    }

    public void prepare(MainMidlet game) {
        this.loadSettings(game);
    }

    /**
     * Leaves for MIDlet screen 1 when the left soft key bit is set and loading is idle, then
     * clears the mask so the same press is not handled again.
     */
    public void handleLeftSoftKey(long keys) {
        if ((keys & 0x4000L) > 0L) {
            if (this.loadProgress == 0) {
                this.game.navigateTo(1);
            }
            this.keyMask = 0L;
        }
    }

    /**
     * Runs on every key release. When currentScreen is 7, it returns to screen 1 once loading is
     * idle.
     */
    public void handleGameKey(long keys) {
        // Only the loading screen reacts here; the game screen handles its keys on press.
        if (this.game.currentScreen == 7) {
            this.returnToMenu = true;
            if (this.loadProgress == 0) {
                this.game.navigateTo(1);
            }
            this.keyMask = 0L;
        }
    }

    /**
     * The first call only shows the splash and loads; later calls, through resume, start the frame
     * loop, and clearing initThread keeps run from treating the new thread as the loader.
     */
    public void startThreads() {
        if (this.firstStart) {
            this.firstStart = false;
            this.initThread = new Thread(this);
            this.initThread.start();
            return;
        }

        // The replaced thread's loop sees a different loopThread and exits.
        this.initThread = null;
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    /**
     * Both threads are stopped cooperatively: each checks these references and ends when they no
     * longer match.
     */
    public void stopThreads() {
        this.loopThread = null;
        this.initThread = null;
    }

    /**
     * Restarts the loop only after a pause taken on the game screen.
     */
    public void showNotify() {
        if (this.resumePending && this.game.currentScreen == 2) {
            this.resume();
            this.resumePending = false;
        }
    }

    /**
     * Stops the loop only while the game screen is current and records that a resume is owed.
     */
    public void pause() {
        if (this.game.currentScreen == 2) {
            this.resumePending = true;
            this.stopGame();
        }
    }

    /**
     * The loader thread runs loadSplash; the loop thread first frees the loading images and then
     * runs the frame loop.
     */
    public void run() {
        Thread current = Thread.currentThread();

        if (current == this.initThread) {
            this.loadSplash();
        } else if (current == this.loopThread) {
            this.splashImage = null;
            this.frameBuffer = null;
            System.gc();
            this.runGameLoop();
        }
    }

    /**
     * Shows image 0 for two seconds once per canvas, then loads image 2 and captures the strip
     * under the loading bar; the game assets are loaded only when the MIDlet has not done so
     * before.
     */
    public void loadSplash() {
        try {
            // Errors here, including an interrupted sleep, are swallowed so that loading still
            // continues.
            if (!this.splashShown) {
                this.splashImage = this.game.loadImage(0);

                if (this.splashImage != null) {
                    this.repaint();

                    Thread.sleep(2000L);
                }

                this.splashShown = true;
            }
        } catch (Exception e) {
        }

        // Replaces the splash with image 2, which is drawn once by the next paint and then
        // cleared.
        this.splashImage = this.game.loadImage(2);
        // Drawing the full image at (-barX, -barY) into a bar-sized image copies exactly the
        // pixels under the bar; anchor 20 is TOP|LEFT.
        this.frameBuffer = Image.createImage(this.barWidth, this.barHeight);
        this.frameBuffer.getGraphics().drawImage(this.splashImage, -this.barX, -this.barY, 20);

        this.repaint();

        // The saveLoaded flag on the MIDlet keeps the asset arrays from being rebuilt when the
        // splash runs again.
        if (!this.game.saveLoaded) {
            this.loadAssets();
            this.game.saveLoaded = true;
        }
    }

    /**
     * Repaints synchronously so each step is visible, and the short sleep gives the display time
     * to show it.
     */
    public void setProgress(int progress) {
        this.loadProgress = progress;
        this.repaint();
        this.serviceRepaints();

        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
    }

    /**
     * Draws only while the MIDlet is on screen 7: a pending splash centered on black, then either
     * the saved strip at 100 percent or a bar filled to the progress.
     */
    public void drawLoadScreen(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());

        if (this.game.currentScreen != 7) {
            return;
        }

        if (this.splashImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, (this.getHeight()
                    - this.splashImage.getHeight()) / 2, 20);
            // The image is drawn once and released; later frames keep what is already on screen.
            this.splashImage = null;
        }

        if (this.loadProgress == 100) {
            if (this.frameBuffer != null) {
                g.drawImage(this.frameBuffer, this.barX, this.barY, 16 | 4);
            }
        } else if (this.loadProgress > 0) {
            g.setColor(this.barColor);
            // The fill uses progress minus 1, so 1 percent is empty; for example, 50 percent of a
            // 126 pixel bar fills 49 * 126 / 100 = 61 pixels.
            g.fillRect(this.barX, this.barY, (this.loadProgress - 1) * this.barWidth / 100, this.barHeight);
            g.setColor(this.borderColor);
            g.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
        }
    }

    public void playSoundEffect(int id) {
        if (this.game.soundEnabled) {
            this.playSound(id);
        }
    }

    /**
     * Losing the screen pauses the game; unless one of this canvas's own alerts or the name entry
     * covered it, the MIDlet also goes back to screen 1.
     */
    public void hideNotify() {
        this.pause();

        // The flag is cleared after each hide, so only the hide that follows showAlertDialog or
        // the name entry is ignored.
        if (!this.hiddenByAlert) {
            this.game.navigateTo(1);
        }

        this.hiddenByAlert = false;
    }

    /**
     * Starts the looping sound 67 and loads images and game arrays while stepping the bar through
     * 20, 40, 50, 90 and 100, then resets it to 0, which lets the load screen's key handler move
     * on.
     */
    public void loadAssets() {
        int progress = 0;
        this.playSound(67, true);
        progress += 20;
        this.setProgress(progress);
        progress += 20;
        this.setProgress(progress);
        this.borderImage = this.resources.loadImage(32);
        this.moneyIcon = this.resources.loadImage(40);
        progress += 10;
        this.setProgress(progress);
        // Images 35, 36 and 37 become cell icons 0 to 2 for the region grid.
        this.tileImages = new Image[3];

        for (int i = this.tileImages.length; i-- > 0;) {
            this.tileImages[i] = this.resources.loadImage(35 + i);
        }

        progress += 40;
        this.setProgress(progress);
        // Regions come from lookup 1320 and the cells per region from lookup 1390 squared; each
        // cell keeps a packed word and a money value. These sizes must match what saveGame and
        // loadGame expect.
        this.fieldGrid = new int[this.game.lookupShortValue(1320)][this.game.lookupShortValue(1390)
                * this.game.lookupShortValue(1390)][2];
        // Four players, each with a capacity and a stock per region.
        this.storage = new int[4][this.game.lookupShortValue(1320)][2];
        this.calendar = new int[3];
        this.statsHistory = new long[7][12];
        this.unitPrices = new int[this.game.lookupShortValue(1320)];
        this.sales = new long[this.game.lookupShortValue(1320)];
        this.balances = new long[4];
        this.playerActive = new int[4];
        this.alertQueue = new Vector();
        this.contracts = new Vector();
        this.cheatBuffer = new StringBuffer();
        progress += 10;
        this.setProgress(progress);
        // Progress 0 marks loading as idle, so a key release on the load screen can leave it.
        this.setProgress(0);
    }

    /**
     * Continues the saved game if one can be read; otherwise builds a new world, asks for the mode
     * and names, and in both cases opens screen 1 with a freshly chosen news code.
     */
    public void newGame() {
        this.dirty = true;
        this.selectedChoice = 0;
        this.chartMode = 0;
        this.graphCursor = 0;
        this.viewIndex = 0;
        this.blinkCounter = 0L;
        this.gameOver = false;
        this.finished = false;
        this.menuVisible = false;

        // loadGame needs the arrays created by loadAssets, so this must not run before loading has
        // finished.
        if (!this.loadGame()) {
            // -1 sets every help flag, so each help alert is shown once in the new game.
            this.pendingAlerts = -1;
            this.alertQueue = new Vector();
            this.contracts = new Vector();
            this.pendingAction = 0;
            this.choiceCount = 0;
            this.selectedChoice = 0;
            this.message = "";
            this.resources.resetStats();
            this.pendingEvent = 0;
            this.currentTurn = 0;

            for (int region = this.fieldGrid.length; region-- > 0;) {
                // Every region starts at half the maximum price; for example, a maximum of 30
                // gives 15.
                this.unitPrices[region] = this.game.lookupShortValue(1022) >> 1;
                this.sales[region] = 0L;

                for (int cell = this.fieldGrid[region].length; cell-- > 0;) {
                    // Output is random and shifted into bits 8 to 15, which leaves the owner and
                    // flags at 0; output 3 becomes the word 768.
                    this.fieldGrid[region][cell][0] = MainMidlet.nextRandom(this.game.lookupShortValue(1032)) << 8;
                    // Cell value is the shifted output times lookup 1035, plus noise of up to
                    // ±lookup 1033 thousand, but at least lookup 1034 thousand.
                    this.fieldGrid[region][cell][1] = Math.max(this.fieldGrid[region][cell][0]
                            * this.game.lookupShortValue(1035)
                            + (MainMidlet.nextRandom(this.game.lookupShortValue(1033) * 1000 << 1)
                                    - this.game.lookupShortValue(1033) * 1000),
                            this.game.lookupShortValue(1034) * 1000);
                }
            }

            // The human and the opponents get starting capital from different lookups (1050 or
            // 1053 plus levelIndex), in thousands.
            for (int player = 4; player-- > 0;) {
                this.balances[player] = player == 0
                        ? this.game.lookupShortValue(1050 + this.levelIndex) * 1000
                        : this.game.lookupShortValue(1053 + this.levelIndex) * 1000;
                this.playerActive[player] = 0;
                for (int region = this.storage[player].length; region-- > 0;) {
                    for (int k = 2; k-- > 0;) {
                        this.storage[player][region][k] = 0;
                    }
                }
            }

            for (int i = this.calendar.length; i-- > 0;) {
                // i % 2 gives month 0, day 1 and year 0.
                this.calendar[i] = i % 2;
            }
            for (int row = this.statsHistory.length; row-- > 0;) {
                for (int turn = this.statsHistory[row].length; turn-- > 0;) {
                    this.statsHistory[row][turn] = 0L;
                }
            }
            // Rows 0 and 6 begin at the starting cash, and row 5 at the starting price, so the
            // first chart point is not zero.
            this.statsHistory[0][this.currentTurn] = this.statsHistory[6][this.currentTurn] = this.balances[0];
            // Must equal the price set for every region above, since row 5 holds the average.
            this.statsHistory[5][this.currentTurn] = this.game.lookupShortValue(1022) >> 1;
            // Menu 10 picks the game mode; its index becomes gameMode.
            this.openMenu(10);
            // The company and player names are asked for while the name boxes cover the canvas.
            this.hiddenByAlert = true;
            this.game.showNameEntry();
        }

        // Runs for both new and loaded games, so screen 6 always has a current code.
        this.eventCode = this.chooseEventCode();
        this.game.clearStrings();
        // Releases the old background before loading the menu image, to keep peak memory down.
        this.currentScreen = null;
        Runtime.getRuntime().gc();
        this.currentScreen = this.resources.loadImage(38);
        this.screenState = 1;
        this.selectedOption = 0;
    }

    public void resume() {
        this.startThreads();
    }

    public void stopGame() {
        this.stopThreads();
    }

    /**
     * Appends the key name, keeps only the last 10 characters and applies the first sequence that
     * the buffer ends with; changes to cash also update chart rows 0 and 6 so the history stays
     * consistent.
     */
    private void checkCheatCode(String keyName) {
        this.cheatBuffer.append(keyName);

        // The 10-character window is long enough for the longest sequence checked below.
        while (this.cheatBuffer.length() > 10) {
            this.cheatBuffer.deleteCharAt(0);
        }

        // Longer sequences are tested before shorter ones that may end the same way.
        if (this.cheatBuffer.toString().endsWith("#24466639")) {
            this.balances[0] += 10000000L;
            this.statsHistory[0][this.currentTurn] += 10000000L;
            this.statsHistory[6][this.currentTurn] += 10000000L;
            this.dirty = true;
            return;
        }

        if (this.cheatBuffer.toString().endsWith("#66639")) {
            this.balances[0] += 1000000L;
            this.statsHistory[0][this.currentTurn] += 1000000L;
            this.statsHistory[6][this.currentTurn] += 1000000L;
            this.dirty = true;
            return;
        }

        // Day 1 of the month gives the full month's days again to canAdvanceDays.
        if (this.cheatBuffer.toString().endsWith("#34778329")) {
            this.calendar[1] = 1;
            this.dirty = true;
            return;
        }

        // Fills every region's stock to capacity and recomputes this month's stock row as the sum
        // of capacities.
        if (this.cheatBuffer.toString().endsWith("#78676673")) {
            this.statsHistory[4][this.currentTurn] = 0L;
            for (int region = this.storage[0].length; region-- > 0;) {
                this.storage[0][region][1] = this.storage[0][region][0];
                this.statsHistory[4][this.currentTurn] += this.storage[0][region][0];
            }

            this.dirty = true;
            return;
        }

        // Lifts the sale block set during a pipe check.
        if (this.cheatBuffer.toString().endsWith("#87267337")) {
            this.eventLock = false;
        }
    }

    /**
     * Writes big-endian, the order DataInputStream.readInt expects, and returns the next free
     * offset.
     */
    private int writeInt(int value, byte[] buffer, int offset) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[offset++] = (byte) (value >>> shift & 0xff);
        }

        return offset;
    }

    private int writeLong(long value, byte[] buffer, int offset) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            buffer[offset++] = (byte) (value >>> shift & 0xffL);
        }

        return offset;
    }

    /**
     * Writes from the last element to the first; loadGame also fills from the last index down, so
     * element i returns to index i. For example, {a, b, c} is written c, b, a, and the read loop
     * stores c at index 2 first.
     */
    private int writeInts(int[] values, byte[] buffer, int offset) {
        for (int i = values.length; i-- > 0;) {
            offset = this.writeInt(values[i], buffer, offset);
        }

        return offset;
    }

    private int writeLongs(long[] values, byte[] buffer, int offset) {
        for (int i = values.length; i-- > 0;) {
            offset = this.writeLong(values[i], buffer, offset);
        }

        return offset;
    }

    /**
     * Walks both outer levels from the end as well, matching loadGame's nested loops.
     */
    private int writeGrid(int[][][] values, byte[] buffer, int offset) {
        for (int i = values.length; i-- > 0;) {
            for (int j = values[i].length; j-- > 0;) {
                offset = this.writeInts(values[i][j], buffer, offset);
            }
        }

        return offset;
    }

    private int writeLongGrid(long[][] values, byte[] buffer, int offset) {
        for (int i = values.length; i-- > 0;) {
            offset = this.writeLongs(values[i], buffer, offset);
        }

        return offset;
    }

    /**
     * Writes the count first, then the elements from last to first, each as four bytes.
     */
    private int writeVector(Vector values, byte[] buffer, int offset) {
        offset = this.writeInt(values.size(), buffer, offset);

        for (int i = values.size(); i-- > 0;) {
            offset = this.writeInt(((Integer) values.elementAt(i)).intValue(), buffer, offset);
        }

        return offset;
    }

    // Characters are written last to first, each as high byte then low byte.
    private int writeString(String text, byte[] buffer, int offset) {
        // The length is a single byte, which loadGame reads back with readByte as the loop count.
        buffer[offset++] = (byte) text.length();

        for (int i = text.length(); i-- > 0;) {
            for (int shift = 8; shift >= 0; shift -= 8) {
                // The mask 255 << shift is applied before the shift, so each pass extracts one
                // byte of the char: for 'A' the high pass gives 0 and the low pass 0x41. readChar
                // later joins the two bytes again.
                buffer[offset++] = (byte) ((text.charAt(i) & 255 << shift) >>> shift);
            }
        }

        return offset;
    }

    /**
     * Packs the whole game into one byte array in a fixed order and stores it in a record; returns
     * false if anything throws. The field order here must match loadGame step by step.
     */
    public boolean saveGame() {
        this.game.clearStrings();

        Runtime.getRuntime().gc();

        try {
            int offset = 0;
            // The buffer size is counted ahead. The leading 5 is 1 version byte plus 4 bytes for
            // pendingAlerts. Ints take 4 bytes and longs 8, and the extra 1 is for currentTurn.
            // Each vector takes its count plus its elements, times 4. Each string takes 2 bytes
            // per char plus its length byte. For example, 8 regions of 9 cells give 576 bytes for
            // fieldGrid and 256 for storage, and statsHistory always takes 7 * 12 * 8 = 672.
            byte[] data = new byte[5 + (this.fieldGrid.length * this.fieldGrid[0].length * this.fieldGrid[0][0].length
                    << 2) + (this.storage.length * this.storage[0].length * this.storage[0][0].length << 2)
                    + (this.statsHistory.length * this.statsHistory[0].length << 3) + 1 + (this.unitPrices.length << 2)
                    + (this.sales.length << 3) + (this.calendar.length << 2) + (this.balances.length << 3)
                    + (this.playerActive.length << 2) + (this.contracts.size() + 1 << 2)
                    + (this.alertQueue.size() + 1 << 2) + (this.titleText.length() << 1) + 1
                    + (this.playerName.length() << 1) + 1];

            // gameMode and currentTurn take one byte each, which covers their small ranges.
            data[offset++] = this.gameMode;
            offset = this.writeInt(this.pendingAlerts, data, offset);
            offset = this.writeGrid(this.fieldGrid, data, offset);
            offset = this.writeGrid(this.storage, data, offset);
            offset = this.writeLongGrid(this.statsHistory, data, offset);
            // currentTurn follows the history rows, where loadGame expects it.
            data[offset++] = this.currentTurn;
            offset = this.writeInts(this.unitPrices, data, offset);
            offset = this.writeLongs(this.sales, data, offset);
            offset = this.writeInts(this.calendar, data, offset);
            offset = this.writeLongs(this.balances, data, offset);
            offset = this.writeInts(this.playerActive, data, offset);
            offset = this.writeVector(this.contracts, data, offset);
            offset = this.writeVector(this.alertQueue, data, offset);
            offset = this.writeString(this.titleText, data, offset);
            // The final offset is not needed because the buffer was sized to end exactly here.
            this.writeString(this.playerName, data, offset);
            // Runs at every month end through advanceDays, so the record always holds the state at
            // the last month start.
            this.game.writeRecord(SAVE_RECORD_ID, data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the record written by saveGame in the same order and with the same array sizes. Any
     * read error, such as a missing record or the one-byte record left after a game over, returns
     * false; fields read before the error keep their new values, and newGame then rebuilds the
     * state.
     */
    private boolean loadGame() {
        this.game.clearStrings();

        Runtime.getRuntime().gc();

        try {
            DataInputStream stream = this.game.readRecord(SAVE_RECORD_ID);

            // A one-byte record passes this read and fails on the next readInt.
            this.gameMode = stream.readByte();
            this.pendingAlerts = stream.readInt();

            for (int i = this.fieldGrid.length; i-- > 0;) {
                for (int j = this.fieldGrid[i].length; j-- > 0;) {
                    for (int k = this.fieldGrid[i][j].length; k-- > 0;) {
                        this.fieldGrid[i][j][k] = stream.readInt();
                    }
                }
            }

            for (int i = this.storage.length; i-- > 0;) {
                for (int j = this.storage[i].length; j-- > 0;) {
                    for (int k = this.storage[i][j].length; k-- > 0;) {
                        this.storage[i][j][k] = stream.readInt();
                    }
                }
            }

            for (int i = this.statsHistory.length; i-- > 0;) {
                for (int j = this.statsHistory[i].length; j-- > 0;) {
                    this.statsHistory[i][j] = stream.readLong();
                }
            }

            this.currentTurn = stream.readByte();

            for (int i = this.unitPrices.length; i-- > 0;) {
                this.unitPrices[i] = stream.readInt();
            }

            for (int i = this.sales.length; i-- > 0;) {
                this.sales[i] = stream.readLong();
            }

            for (int i = this.calendar.length; i-- > 0;) {
                this.calendar[i] = stream.readInt();
            }

            for (int i = this.balances.length; i-- > 0;) {
                this.balances[i] = stream.readLong();
            }

            for (int i = this.playerActive.length; i-- > 0;) {
                this.playerActive[i] = stream.readInt();
            }

            // Existing vectors are emptied so loaded entries do not pile up on a previous game's.
            this.contracts.removeAllElements();
            for (int count = stream.readInt(); count-- > 0;) {
                this.contracts.addElement(new Integer(stream.readInt()));
            }

            this.alertQueue.removeAllElements();
            for (int count = stream.readInt(); count-- > 0;) {
                this.alertQueue.addElement(new Integer(stream.readInt()));
            }

            this.titleText = "";
            for (int count = stream.readByte(); count-- > 0;) {
                // Characters were written from last to first, so prepending each one rebuilds the
                // original order.
                this.titleText = new StringBuffer().append(stream.readChar()).append(this.titleText).toString();
            }

            this.playerName = "";
            for (int count = stream.readByte(); count-- > 0;) {
                this.playerName = new StringBuffer().append(stream.readChar()).append(this.playerName).toString();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tiles image 34 into a new background of the given size; odd rows shift left by width modulo
     * tile width, so columns are offset. For example, a 128 pixel width with 20 pixel tiles uses 7
     * columns and shifts odd rows by 8.
     */
    private void buildBackground(int width, int height) {
        Image tile = this.resources.loadImage(34);
        int columns = width / tile.getWidth() + 1;
        int rows = height / tile.getHeight() + 1;
        this.currentScreen = Image.createImage(width, height);
        Graphics g = this.currentScreen.getGraphics();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Anchor 20 is TOP|LEFT, so the coordinates are the tile's top-left corner.
                g.drawImage(tile, (row % 2 == 0 ? 0 : -(width % tile.getWidth())) + column * tile.getWidth(),
                        row * tile.getHeight(), 20);
            }
        }
    }

    /**
     * Draws a red gauge whose height scales with value out of lookup 1021, plus a round marker;
     * for example, a value of half of lookup 1021 fills half the span between lookups 1661 and
     * 1663.
     */
    private void drawSpeed(int value, Graphics g) {
        int height = (this.game.lookupShortValue(1663) - this.game.lookupShortValue(1661)) * value
                / this.game.lookupShortValue(1021);
        // 16711680 is 0xFF0000, pure red.
        g.setColor(16711680);
        g.fillRect(this.game.lookupShortValue(1660), this.game.lookupShortValue(1663) - height,
                this.game.lookupShortValue(1662) - this.game.lookupShortValue(1660), height);
        g.fillArc(this.game.lookupShortValue(1664), this.game.lookupShortValue(1665),
                this.game.lookupShortValue(1666), this.game.lookupShortValue(1667), 0, 360);
    }

    /**
     * Total worth per player: cash, plus the value of each cell the player owns, plus stock times
     * the region's current price.
     */
    private long[] computeBalances() {
        long[] totals = new long[] { this.balances[0], this.balances[1], this.balances[2], this.balances[3] };

        for (int region = this.fieldGrid.length; region-- > 0;) {
            for (int cell = this.fieldGrid[region].length; cell-- > 0;) {
                int owner = this.fieldGrid[region][cell][0] & 0xf;
                if (owner > 0) {
                    totals[owner - 1] += this.fieldGrid[region][cell][1];
                }
            }

            for (int player = this.balances.length; player-- > 0;) {
                // Stock is valued at this month's price, so totals change with the market even
                // when nothing is traded.
                totals[player] += this.storage[player][region][1] * this.unitPrices[region];
            }
        }

        return totals;
    }

    /**
     * Monthly price update. Only player 0's producing cells (low byte 49) that are at most period
     * months old count toward the margin. Each region's price then moves toward a target driven by
     * sales. The margin ends in lastMargin.
     */
    private void updateMarket() {
        // period is lookup 1037; it limits which cells count by age and multiplies the running
        // costs.
        int period = this.game.lookupShortValue(1037);
        int runningCost = this.game.lookupShortValue(1041);
        int baseCost = this.game.lookupShortValue(1042) * 1000;
        // One-time cost per producing cell: half of lookup 1043 thousand plus lookup 1042
        // thousand.
        int setupCost = (this.game.lookupShortValue(1043) * 1000 >> 1) + this.game.lookupShortValue(1042) * 1000;
        int inspectionCost = this.game.lookupShortValue(1024) * 1000;
        // The fixed monthly fee over period months is part of the expenses from the start, so
        // expenses are never zero when that lookup is positive.
        long expenses = this.game.lookupShortValue(1025) * 1000 * period;
        long income = 0L;

        for (int region = this.fieldGrid.length; region-- > 0;) {
            for (int cell = this.fieldGrid[region].length; cell-- > 0;) {
                // A low byte of 49 and an age of at most period months select player 0's young
                // producing cells.
                if ((this.fieldGrid[region][cell][0] & 0xff) == 49
                        && (this.fieldGrid[region][cell][0] & 0x3f0000) <= period << 16) {
                    // Each such cell counts 1.5 times its value, setup, three inspections, and
                    // period months of base cost plus output times running cost.
                    expenses += this.fieldGrid[region][cell][1] + (this.fieldGrid[region][cell][1] >> 1)
                            + setupCost + inspectionCost * 3
                            + period * (baseCost + (this.fieldGrid[region][cell][0] & 0xff00) * runningCost);
                    // Income is output times the region price for period months.
                    income += (this.fieldGrid[region][cell][0] & 0xff00) * this.unitPrices[region] * period;
                }
            }
            // Storage upkeep per region: the capacity modulo lookup 1421 thousand, times the price
            // lookup of the first storage option, times 1000.
            expenses += this.storage[0][region][0] % (this.game.lookupShortValue(1421) * 1000)
                    * this.game.lookupShortValue(this.game.lookupShortValue(1420) + 1421) * 1000;
        }

        // Margin in percent of expenses: income 120,000 against expenses 100,000 gives 20.
        int margin = (int) (100L * (income - expenses) / expenses);

        // Uses a fixed count of 8 regions here, while the other loops use fieldGrid.length.
        for (int region = 8; region-- > 0;) {
            int capacity = 0;
            for (int cell = this.fieldGrid[0].length; cell-- > 0;) {
                capacity += this.fieldGrid[region][cell][0] & 0xff00;
            }

            // Demand is a quarter of the region's total output from all owners.
            int demand = capacity >> 2;
            // Unsold demand pushes the target toward the maximum price: with maximum 30, minimum
            // 10, demand 1000 and sales 250, the target is 20 * 750 / 1000 + 10 = 25; sales at or
            // above demand give the minimum.
            int target = (this.game.lookupShortValue(1022) - this.game.lookupShortValue(1023))
                    * (demand - Math.min(demand, (int) this.sales[region])) / demand + this.game.lookupShortValue(1023);
            // step moves the price half-way toward target, and at least 1: from 20 toward 25 it
            // gives 20 + max(1, 5 >> 1) = 22.
            int step = this.unitPrices[region] + (target > this.unitPrices[region]
                    ? Math.max(1, target - this.unitPrices[region] >> 1)
                    : target < this.unitPrices[region] ? Math.min(-1, target - this.unitPrices[region] >> 1) : 0);

            // Where player 0 has storage, its margin overrides the sales target: above 10 percent
            // the target is the price minus 2, below 5 percent the price plus 2, and in between
            // the sales target stays.
            if (this.storage[0][region][0] > 0) {
                if (margin > 10) {
                    target = this.unitPrices[region] - 2;
                } else if (margin < 5) {
                    target = this.unitPrices[region] + 2;
                }
            }

            // The new price is target nudged 1 toward step and clamped to [lookup 1023, lookup
            // 1022]; with target 25 and step 22 it becomes 24.
            this.unitPrices[region] = Math.min(
                    Math.max(target + (step > target ? 1 : step < target ? -1 : 0), this.game.lookupShortValue(1023)),
                    this.game.lookupShortValue(1022));

            // Sales are counted afresh for the next month.
            this.sales[region] = 0L;
            this.statsHistory[5][this.currentTurn] += this.unitPrices[region];
        }

        // Row 5 summed the 8 region prices and now holds their average.
        this.statsHistory[5][this.currentTurn] /= this.fieldGrid.length;
        this.lastMargin = margin;
    }

    // Packs an offer: region in bits 0-2, unit price in bits 3-7, duration in bits 8-12, quantity from bit 16.
    private int encodeOffer() {
        // Each field is random; the price is the region's current price plus a random offset.
        int region = MainMidlet.nextRandom(8);
        int price = this.unitPrices[region] + MainMidlet.nextRandom(4);
        int duration = MainMidlet.nextRandom(8);
        int quantity = MainMidlet.nextRandom(50000);
        // price - 2 is stored and read back unchanged by the >> 3 mask. Duration plus 4 fits in
        // bits 8 to 12, so bits 13 to 15 stay 0 and every offer from here has kind 0. For example,
        // region 3, price 21, duration 6 and quantity 15000 pack as 3 | 19 << 3 | 6 << 8 | 15000
        // << 16.
        return region | price - 2 << 3 | duration + 4 << 8 | quantity + 10000 << 16;
    }

    /**
     * Shows the head of alertQueue as a dialog with action 7, which spends one day; an empty queue
     * gives text 534 with no action.
     */
    private void showNextAlert() {
        if (this.alertQueue.size() == 0) {
            this.showMessage(this.game.getText(534), 0, (byte) 0, 1);
            return;
        }

        // Bits 13 to 15 hold the kind: 0 for a contract offer from encodeOffer, 1 or 2 for an
        // opponent event queued by updateEvents.
        int offer = ((Integer) this.alertQueue.elementAt(0)).intValue();
        // Kind 0 gets two buttons so it can be accepted; kinds 1 and 2 are notices with one
        // button.
        switch ((offer & 0xe000) >> 13) {
            case 0: {
                // The unsigned shift reads quantities up to 65535 even though bit 31 is the int's
                // sign.
                int quantity = (offer & ~0xffff) >>> 16;
                // Contract value is quantity times price, and the failure penalty shown is three
                // quarters of it: quantity 15000 at price 19 is worth 285,000 with a 213,750
                // penalty.
                int value = quantity * ((offer & 0xf8) >> 3);
                this.showMessage(
                        new StringBuffer().append(this.game.getText(535))
                                .append(this.game.getText(310 + (offer & 7))).append(this.game.getText(536))
                                .append(" ").append(this.formatMoney(quantity)).append(" ")
                                .append(this.game.getText(537)).append(this.formatMoney(value)).append(" ")
                                .append(this.game.getText(538))
                                .append(this.formatMoney(value - (value >> 2))).append(" ")
                                .append(this.game.getText(539)).append(" ")
                                .append(String.valueOf((offer & 0x1f00) >> 8)).append(" ")
                                .append(this.game.getText(540)).toString(), 1,
                        (byte) 7, 1);
                break;
            }
            case 1:
                this.showMessage(new StringBuffer().append(this.game.getText(541)).append(" ")
                        .append(this.game.getText(310 + (offer & 7))).append(" ")
                        .append(this.game.getText(542)).toString(), 0, (byte) 7, 1);
                break;
            case 2:
                this.showMessage(new StringBuffer().append(this.game.getText(541)).append(" ")
                        .append(this.game.getText(310 + (offer & 7))).append(" ")
                        .append(this.game.getText(543)).toString(), 0, (byte) 7, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the cell report: region name, value, a drill status chosen by flag 0x20, and output;
     * the '^' characters make drawDialog start new lines.
     */
    private String describeCell(int region, int cell) {
        return new StringBuffer().append(this.game.getText(310 + region)).append(" ^")
                .append(this.formatMoney(this.fieldGrid[region][cell][1])).append(" $")
                .append(" ^")
                .append((this.fieldGrid[region][cell][0] & 0x20) == 0
                        ? new StringBuffer().append(this.game.getText(544)).append(" ")
                                .append(this.game.getText(545)).toString()
                        : this.game.getText(545))
                .append(" ^")
                .append(this.formatMoney(this.fieldGrid[region][cell][0] & 0xff00)).append(" ")
                .append(this.game.getText(608)).append(" ")
                .append(this.game.getText(609)).toString();
    }

    /**
     * Clears the acting-player nibble (bits 28 to 31) from player 0's storage words and from the
     * given player's cells that win a random draw above 20, and returns the nibble last cleared,
     * or -1. The result is the acting opponent's index plus 1.
     */
    private int consumeCellFlag(int player) {
        int result = -1;

        for (int region = this.fieldGrid.length; region-- > 0;) {
            // Player 0's storage words are checked whatever player is passed.
            if ((this.storage[0][region][0] & 0xf0000000) != 0) {
                result = (this.storage[0][region][0] & 0xf0000000) >>> 28;
                this.storage[0][region][0] &= 0xfffffff;
            }

            for (int cell = this.fieldGrid[region].length; cell-- > 0;) {
                // Cells are scanned from the last region and cell down, so on several matches the
                // first region and cell in array order decide the result.
                if ((this.fieldGrid[region][cell][0] & 0xf) == player + 1
                        && (this.fieldGrid[region][cell][0] & 0xf0000000) != 0
                        && MainMidlet.nextRandom(100) > 20) {
                    result = (this.fieldGrid[region][cell][0] & 0xf0000000) >>> 28;
                    this.fieldGrid[region][cell][0] &= 0xfffffff;
                }
            }
        }

        return result;
    }

    /**
     * Clears event kind 1 (bit 24) on the first owned cell, scanning from the end, that wins a
     * random draw above 10; returns whether any cell was cleared.
     */
    private boolean clearCellFlag(int player) {
        for (int region = this.fieldGrid.length; region-- > 0;) {
            for (int cell = this.fieldGrid[region].length; cell-- > 0;) {
                // The random test runs per cell, so a failed draw moves on to the next flagged
                // cell rather than ending the search.
                if ((this.fieldGrid[region][cell][0] & 0xf) == player + 1
                        && (this.fieldGrid[region][cell][0] & 0x1000000) != 0
                        && MainMidlet.nextRandom(100) > 10) {
                    this.fieldGrid[region][cell][0] &= 0xfeffffff;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the {row, column} one step along the pipe piece at (row, column). Three codes each
     * step left, right, up or down; other codes stay put. With check, the neighbour must be a
     * piece that accepts flow from that side, otherwise blocked becomes 1 and the position is
     * unchanged; without check the step is only clamped to the board.
     */
    private int[] followPipe(int column, int row, boolean check) {
        // Starts from the input position, so a tile with no exit returns it unchanged.
        int[] next = { row, column };
        byte tile = this.mapTiles[row][column];

        // These three codes leave through the left side; the entered tile must be one of three
        // codes that accept flow from the right.
        if (tile == -111 || tile == 114 || tile == -125) {
            if (check && (column - 1 < 0 || this.mapTiles[row][column - 1] != -111
                    && this.mapTiles[row][column - 1] != 37 && this.mapTiles[row][column - 1] != 20)) {
                this.blocked = 1;
            } else {
                next[1] = Math.max(column - 1, 0);
            }
        } else if (tile == -95 || tile == 84 || tile == 101) {
            // Rightward pieces need a right neighbour among three codes; the last column blocks.
            if (check && (column + 1 >= this.mapTiles[0].length || this.mapTiles[row][column + 1] != -95
                    && this.mapTiles[row][column + 1] != 67 && this.mapTiles[row][column + 1] != 50)) {
                this.blocked = 1;
            } else {
                next[1] = Math.min(column + 1, this.mapTiles[0].length - 1);
            }
        } else if (tile == -80 || tile == 37 || tile == 67) {
            if (check && (row - 1 < 0 || this.mapTiles[row - 1][column] != -80
                    && this.mapTiles[row - 1][column] != 114 && this.mapTiles[row - 1][column] != 84)) {
                this.blocked = 1;
            } else {
                next[0] = Math.max(row - 1, 0);
            }
        } else if (tile == -64 || tile == 50 || tile == 20) {
            if (check && (row + 1 >= this.mapTiles.length || this.mapTiles[row + 1][column] != -64
                    && this.mapTiles[row + 1][column] != -125 && this.mapTiles[row + 1][column] != 101)) {
                this.blocked = 1;
            } else {
                next[0] = Math.min(row + 1, this.mapTiles.length - 1);
            }
        }

        return next;
    }

    // The value 8 (bit 3) on a tile marks it as visited during the search.
    private boolean floodFillPath(int x, int y, boolean reset) {
        boolean found = false;

        // Bounds are checked before indexing, so off-board neighbours simply return false.
        if (x >= 0 && x < this.mapTiles[0].length && y >= 0 && y < this.mapTiles.length
                && (x != this.endPos[1] || y != this.endPos[0]) && this.mapTiles[y][x] != 6
                && (this.mapTiles[y][x] & 8) == 0) {
            this.mapTiles[y][x] |= 8;
            // The goal is the tile beside the end, in the same row and one column to the left.
            if (x == this.endPos[1] - 1 && y == this.endPos[0]) {
                found = true;
            } else {
                // Short-circuit || stops at the first branch that finds the goal, leaving the
                // other tiles unvisited.
                found = this.floodFillPath(x + 1, y, false) || this.floodFillPath(x - 1, y, false)
                        || this.floodFillPath(x, y + 1, false) || this.floodFillPath(x, y - 1, false);
            }
        }

        // The marks must be cleared before the board is used, since followPipe and paintGame
        // compare whole tile values.
        if (reset) {
            for (int row = this.mapTiles.length; row-- > 0;) {
                for (int column = this.mapTiles[0].length; column-- > 0;) {
                    this.mapTiles[row][column] &= ~8;
                }
            }
        }

        return found;
    }

    /**
     * One logic step on the loop thread: advances a running mini game, or resolves pendingAction
     * once the dialog text is empty. The help alert keeps the canvas dirty so it is redrawn when
     * the alert closes.
     */
    public void updateGame(long elapsed) {
        if (this.alert != null && this.alert.isShown()) {
            this.dirty = true;
        }

        // Collects garbage on every step, which helps the frequent image swaps fit in memory.
        Runtime.getRuntime().gc();

        // Mini games run only while no dialog action is waiting, so each result dialog freezes the
        // game until it is resolved.
        if (this.screenState == 9 && this.pendingAction == 0) {
            if (this.phase == 1) {
                // Left and right change the drift speed by 1 within ±10, and each step keeps the
                // last input, so a held direction keeps building.
                if (this.inputAction == LEFT) {
                    this.speed = Math.max(-10, this.speed - 1);
                } else if (this.inputAction == RIGHT) {
                    this.speed = Math.min(10, this.speed + 1);
                }

                // A speed of 0 is skipped, so the drill always drifts one way.
                if (this.speed == 0) {
                    this.speed = this.inputAction == LEFT ? -1 : 1;
                }

                // Cycles 0 to 10; paintGame switches the drill head image at 5.
                this.scrollOffset = this.scrollOffset < 10 ? this.scrollOffset + 1 : 0;

                // The shifted test passes once at least 512 ms have built up; then the drill goes
                // one row deeper and its target x moves by half the speed.
                if ((this.lastTime += elapsed) >> 8 > 1L) {
                    this.lastTime = 0L;
                    this.cursorY++;
                    this.moveProgress += this.speed >> 1;
                }

                // The drill moves 1 pixel toward its target x, or 2 on every fifth row.
                this.cursorX += (this.moveProgress > this.cursorX ? 1 : -1) * (this.cursorY % 5 == 0 ? 2 : 1);

                // Distance from the screen center, doubled, adds to the cost on every step: 10
                // pixels off center adds 20 each step.
                int drift = Math.abs(this.cursorX - (this.getWidth() >> 1)) << 1;
                this.blocked += drift;

                // Getting past row 90 ends in success: the cell gets flag 0x20 and the fee scales
                // with drift. With lookup 1020 = 50, blocked = 300 and lookup 1021 = 1000, the
                // cost is 50,000 * 300 / 1000 = 15,000.
                if (this.cursorY > 90) {
                    this.playSoundEffect(66);
                    this.fieldGrid[this.selectedRegion][this.selectedCell][0] |= 0x20;

                    // Drift above lookup 1021 fails below, so a success costs less than the full
                    // fee charged for a failure.
                    int cost = this.game.lookupShortValue(1020) * 1000 * this.blocked
                            / this.game.lookupShortValue(1021);
                    this.balances[0] -= cost;
                    this.statsHistory[0][this.currentTurn] -= cost;
                    this.statsHistory[6][this.currentTurn] -= cost;
                    // A drilled cell adds its running cost to this month's cost row right away.
                    this.statsHistory[1][this.currentTurn] += (this.fieldGrid[this.selectedRegion][this.selectedCell][0]
                            & 0xff00) * this.game.lookupShortValue(1041) + this.game.lookupShortValue(1042) * 1000;

                    this.showMessage(new StringBuffer().append(this.game.getText(546))
                            .append(this.formatMoney(cost)).append(" $").toString(), 0, (byte) 10, 0);
                } else if (this.blocked > this.game.lookupShortValue(1021)) {
                    // Too much drift ends the game in failure and charges the full lookup 1020
                    // thousand; action 10 then rebuilds the grid view.
                    this.playSoundEffect(64);
                    this.balances[0] -= this.game.lookupShortValue(1020) * 1000;
                    this.statsHistory[0][this.currentTurn] -= this.game.lookupShortValue(1020) * 1000;
                    this.statsHistory[6][this.currentTurn] -= this.game.lookupShortValue(1020) * 1000;
                    this.showMessage(new StringBuffer().append(this.game.getText(547)).append(" ")
                            .append(this.formatMoney(this.game.lookupShortValue(1020) * 1000))
                            .append(" $").toString(), 0, (byte) 10, 0);
                }
            } else if (this.phase == 2 && this.moveProgress >= 0) {
                // Each flow step waits about twice speed milliseconds, and speed falls by a
                // quarter each step to a floor of 1, so the flow speeds up: 100, 75, 57, 43 and so
                // on.
                if ((this.lastTime += elapsed) >> 1 > this.speed) {
                    this.lastTime = 0L;
                    this.moveProgress += 2;
                    // moveProgress rises by 2 per step and crosses a tile in 10 steps.
                    this.speed = Math.max(1, this.speed - (this.speed >> 2));

                    // blocked is set by followPipe or by paintGame when the traced pipe reaches an
                    // empty or obstacle tile.
                    if (this.blocked != 0) {
                        this.playSoundEffect(64);
                        this.moveProgress = -1;
                        this.currentScreen = null;
                        Runtime.getRuntime().gc();
                        this.showMessage(this.game.getText(601), 0, (byte) 11, 0);
                    } else if (this.moveProgress >= 20) {
                        // At 20 the flow leaves the tile: reaching endPos completes the sale;
                        // otherwise it follows the pipe with checking on.
                        this.moveProgress = 0;
                        // The end tile has to be reached through the pipe, so a route the player
                        // never connected cannot reach it.
                        if (this.playerPos[1] == this.endPos[1] && this.playerPos[0] == this.endPos[0]) {
                            this.playSoundEffect(66);
                            this.moveProgress = -1;
                            this.currentScreen = null;
                            Runtime.getRuntime().gc();
                            // Success sells at the region's current price and applies the same
                            // bookkeeping as the direct sale in action 6.
                            this.amount = this.withdrawAmount * this.unitPrices[this.selectedRegion];
                            this.storage[0][this.selectedRegion][1] -= this.withdrawAmount;
                            this.sales[this.selectedRegion] += this.withdrawAmount;
                            this.balances[0] += this.amount;
                            this.statsHistory[2][this.currentTurn] += this.amount;
                            this.statsHistory[0][this.currentTurn] += this.amount;
                            this.statsHistory[6][this.currentTurn] += this.amount;
                            this.statsHistory[4][this.currentTurn] -= this.withdrawAmount;
                            this.withdrawAmount = 0;
                            this.amount = 0;
                            this.showMessage(this.game.getText(602), 0, (byte) 11, 0);
                        } else {
                            // followPipe sets blocked if the next tile cannot take the flow, and
                            // the next step reports the failure.
                            this.playerPos = this.followPipe(this.playerPos[1], this.playerPos[0], true);
                        }
                    }
                }

                // Input edits the pipe head at the cursor: pressing the exit direction grows into
                // a free (-9) neighbour and moves the cursor there, the direction the pipe came
                // from clears the tile and steps back, and the other directions turn the piece
                // toward a new exit.
                if (this.inputAction != 0) {
                    // For this leftward piece, LEFT grows into a free left neighbour, RIGHT steps
                    // back to the right, and UP or DOWN turn the exit upward or downward.
                    if (this.mapTiles[this.cursorY][this.cursorX] == -111) {
                        if (this.inputAction == LEFT) {
                            if ((this.cursorX > 0) && (this.mapTiles[this.cursorY][(this.cursorX - 1)] == -9)) {
                                --this.cursorX;
                                this.mapTiles[this.cursorY][this.cursorX] = -111;
                            }
                        } else if (this.inputAction == RIGHT) {
                            // Stepping back clears the tile to free so it can be laid again.
                            this.mapTiles[this.cursorY][this.cursorX] = -9;
                            ++this.cursorX;
                        } else if (this.inputAction == UP) {
                            this.mapTiles[this.cursorY][this.cursorX] = 37;
                        } else if (this.inputAction == DOWN) {
                            this.mapTiles[this.cursorY][this.cursorX] = 20;
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == -95) {
                        if (this.inputAction == LEFT) {
                            if (this.cursorX > 0) {
                                this.mapTiles[this.cursorY][this.cursorX] = -9;
                                --this.cursorX;
                            }
                        } else if (this.inputAction == RIGHT) {
                            if ((this.cursorX < this.mapTiles[0].length - 1)
                                    && (this.mapTiles[this.cursorY][(this.cursorX + 1)] == -9)) {
                                ++this.cursorX;
                                this.mapTiles[this.cursorY][this.cursorX] = -95;
                            }
                        } else if (this.inputAction == UP) {
                            this.mapTiles[this.cursorY][this.cursorX] = 67;
                        } else if (this.inputAction == DOWN) {
                            this.mapTiles[this.cursorY][this.cursorX] = 50;
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == -80) {
                        if (this.inputAction == LEFT) {
                            this.mapTiles[this.cursorY][this.cursorX] = 114;
                        } else if (this.inputAction == RIGHT) {
                            this.mapTiles[this.cursorY][this.cursorX] = 84;
                        } else if (this.inputAction == UP) {
                            if ((this.cursorY > 0) && (this.mapTiles[(this.cursorY - 1)][this.cursorX] == -9)) {
                                --this.cursorY;
                                this.mapTiles[this.cursorY][this.cursorX] = -80;
                            }
                        } else if (this.inputAction == DOWN) {
                            this.mapTiles[this.cursorY][this.cursorX] = -9;
                            ++this.cursorY;
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == -64) {
                        if (this.inputAction == LEFT) {
                            this.mapTiles[this.cursorY][this.cursorX] = -125;
                        } else if (this.inputAction == RIGHT) {
                            this.mapTiles[this.cursorY][this.cursorX] = 101;
                        } else if (this.inputAction == UP) {
                            this.mapTiles[this.cursorY][this.cursorX] = -9;
                            --this.cursorY;
                        } else if (this.inputAction == DOWN) {
                            if ((this.cursorY < this.mapTiles.length - 1)
                                    && (this.mapTiles[(this.cursorY + 1)][this.cursorX] == -9)) {
                                ++this.cursorY;
                                this.mapTiles[this.cursorY][this.cursorX] = -64;
                            }
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == 67) {
                        if (this.inputAction == LEFT) {
                            if (this.cursorX > 0) {
                                this.mapTiles[this.cursorY][this.cursorX] = -9;
                                --this.cursorX;
                            }
                        } else if (this.inputAction == RIGHT) {
                            this.mapTiles[this.cursorY][this.cursorX] = -95;
                        } else if (this.inputAction == UP) {
                            if ((this.cursorY > 0) && (this.mapTiles[(this.cursorY - 1)][this.cursorX] == -9)) {
                                --this.cursorY;
                                this.mapTiles[this.cursorY][this.cursorX] = -80;
                            }
                        } else if (this.inputAction == DOWN) {
                            this.mapTiles[this.cursorY][this.cursorX] = 50;
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == 50) {
                        if (this.inputAction == LEFT) {
                            if (this.cursorX > 0) {
                                this.mapTiles[this.cursorY][this.cursorX] = -9;
                                --this.cursorX;
                            }
                        } else if (this.inputAction == RIGHT) {
                            this.mapTiles[this.cursorY][this.cursorX] = -95;
                        } else if (this.inputAction == UP) {
                            this.mapTiles[this.cursorY][this.cursorX] = 67;
                        } else if (this.inputAction == DOWN) {
                            if ((this.cursorY < this.mapTiles.length - 1)
                                    && (this.mapTiles[(this.cursorY + 1)][this.cursorX] == -9)) {
                                ++this.cursorY;
                                this.mapTiles[this.cursorY][this.cursorX] = -64;
                            }
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == 37) {
                        if (this.inputAction == LEFT) {
                            this.mapTiles[this.cursorY][this.cursorX] = -111;
                        } else if (this.inputAction == RIGHT) {
                            this.mapTiles[this.cursorY][this.cursorX] = -9;
                            ++this.cursorX;
                        } else if (this.inputAction == UP) {
                            if ((this.cursorY > 0) && (this.mapTiles[(this.cursorY - 1)][this.cursorX] == -9)) {
                                --this.cursorY;
                                this.mapTiles[this.cursorY][this.cursorX] = -80;
                            }
                        } else if (this.inputAction == DOWN) {
                            this.mapTiles[this.cursorY][this.cursorX] = 20;
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == 20) {
                        if (this.inputAction == LEFT) {
                            this.mapTiles[this.cursorY][this.cursorX] = -111;
                        } else if (this.inputAction == RIGHT) {
                            this.mapTiles[this.cursorY][this.cursorX] = -9;
                            ++this.cursorX;
                        } else if (this.inputAction == UP) {
                            this.mapTiles[this.cursorY][this.cursorX] = 37;
                        } else if (this.inputAction == DOWN) {
                            if ((this.cursorY < this.mapTiles.length - 1)
                                    && (this.mapTiles[(this.cursorY + 1)][this.cursorX] == -9)) {
                                ++this.cursorY;
                                this.mapTiles[this.cursorY][this.cursorX] = -64;
                            }
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == 84) {
                        if (this.inputAction == LEFT) {
                            this.mapTiles[this.cursorY][this.cursorX] = 114;
                        } else if (this.inputAction == RIGHT) {
                            if ((this.cursorX < this.mapTiles[0].length - 1)
                                    && (this.mapTiles[this.cursorY][(this.cursorX + 1)] == -9)) {
                                ++this.cursorX;
                                this.mapTiles[this.cursorY][this.cursorX] = -95;
                            }
                        } else if (this.inputAction == UP) {
                            this.mapTiles[this.cursorY][this.cursorX] = -80;
                        } else if (this.inputAction == DOWN) {
                            this.mapTiles[this.cursorY][this.cursorX] = -9;
                            ++this.cursorY;
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == 114) {
                        if (this.inputAction == LEFT) {
                            if ((this.cursorX > 0) && (this.mapTiles[this.cursorY][(this.cursorX - 1)] == -9)) {
                                --this.cursorX;
                                this.mapTiles[this.cursorY][this.cursorX] = -111;
                            }
                        } else if (this.inputAction == RIGHT) {
                            this.mapTiles[this.cursorY][this.cursorX] = 84;
                        } else if (this.inputAction == UP) {
                            this.mapTiles[this.cursorY][this.cursorX] = -80;
                        } else if (this.inputAction == DOWN) {
                            this.mapTiles[this.cursorY][this.cursorX] = -9;
                            ++this.cursorY;
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == 101) {
                        if (this.inputAction == LEFT) {
                            this.mapTiles[this.cursorY][this.cursorX] = -125;
                        } else if (this.inputAction == RIGHT) {
                            if ((this.cursorX < this.mapTiles[0].length - 1)
                                    && (this.mapTiles[this.cursorY][(this.cursorX + 1)] == -9)) {
                                ++this.cursorX;
                                this.mapTiles[this.cursorY][this.cursorX] = -95;
                            }
                        } else if (this.inputAction == UP) {
                            this.mapTiles[this.cursorY][this.cursorX] = -9;
                            --this.cursorY;
                        } else if (this.inputAction == DOWN) {
                            this.mapTiles[this.cursorY][this.cursorX] = -64;
                        }
                    } else if (this.mapTiles[this.cursorY][this.cursorX] == -125) {
                        if (this.inputAction == LEFT) {
                            if ((this.cursorX > 0) && (this.mapTiles[this.cursorY][(this.cursorX - 1)] == -9)) {
                                --this.cursorX;
                                this.mapTiles[this.cursorY][this.cursorX] = -111;
                            }
                        } else if (this.inputAction == RIGHT) {
                            this.mapTiles[this.cursorY][this.cursorX] = 101;
                        } else if (this.inputAction == UP) {
                            this.mapTiles[this.cursorY][this.cursorX] = -9;
                            --this.cursorY;
                        } else if (this.inputAction == DOWN) {
                            this.mapTiles[this.cursorY][this.cursorX] = -64;
                        }
                    }
                }
                // Each input is used once, so one key press makes one edit.
                this.inputAction = 0;
            } else if (this.inputAction == FIRE) {
                // After a mini game ends, with phase 2 at moveProgress -1, fire returns to the
                // main menu.
                this.currentScreen = null;
                Runtime.getRuntime().gc();
                this.currentScreen = this.resources.loadImage(38);
                this.screenState = 1;
                this.inputAction = 0;
            }
        } else if (this.pendingAction != 0 && this.message.length() == 0) {
            // Resolves the action of the dialog that has just closed. selectedChoice 0 is the
            // confirming left button. showMessage replaces pendingAction, so a case that shows a
            // new dialog hands control to that dialog's code.
            switch (this.pendingAction) {
                // Inspect: if cash covers lookup 1024 thousand, charges it and shows describeCell;
                // otherwise shows the funds text, which clears the action through showMessage.
                case 1: {
                    if (this.selectedChoice == 0) {
                        if (this.balances[0] >= this.game.lookupShortValue(1024) * 1000) {
                            this.showMessage(this.describeCell(this.selectedRegion, this.selectedCell), 0, (byte) 0, 0);
                            this.balances[0] -= this.game.lookupShortValue(1024) * 1000;
                            this.statsHistory[0][this.currentTurn] -= this.game.lookupShortValue(1024) * 1000;
                            this.statsHistory[6][this.currentTurn] -= this.game.lookupShortValue(1024) * 1000;
                            this.pendingAction = 0;
                            break;
                        }
                        this.showMessage(this.game.getText(548), 0, (byte) 0, 0);
                        break;
                    }
                    this.pendingAction = 0;
                    break;
                }
                // Buy a free cell at its value: sets owner nibble 1; an owned cell or too little
                // cash shows a message instead.
                case 2: {
                    if (this.selectedChoice == 0) {
                        if ((this.fieldGrid[this.selectedRegion][this.selectedCell][0] & 0xf) == 0) {
                            if (this.balances[0] >= this.fieldGrid[this.selectedRegion][this.selectedCell][1]) {
                                this.fieldGrid[this.selectedRegion][this.selectedCell][0] |= 1;
                                this.balances[0] -= this.fieldGrid[this.selectedRegion][this.selectedCell][1];
                                this.statsHistory[0][this.currentTurn] -= this.fieldGrid[this.selectedRegion][this.selectedCell][1];
                                this.pendingAction = 0;
                                break;
                            }
                            this.showMessage(this.game.getText(548), 0, (byte) 0, 0);
                            break;
                        }
                        this.showMessage(this.game.getText(549), 0, (byte) 0, 0);
                        break;
                    }
                    this.pendingAction = 0;
                    break;
                }
                // Prepare a cell for half its value by setting flag 0x10, which the drilling menu
                // checks for.
                case 3: {
                    if (this.selectedChoice == 0) {
                        if (this.balances[0] >= this.fieldGrid[this.selectedRegion][this.selectedCell][1] >> 1) {
                            this.fieldGrid[this.selectedRegion][this.selectedCell][0] |= 0x10;
                            this.balances[0] -= this.fieldGrid[this.selectedRegion][this.selectedCell][1] >> 1;
                            this.statsHistory[0][this.currentTurn] -= this.fieldGrid[this.selectedRegion][this.selectedCell][1] >> 1;
                            this.statsHistory[6][this.currentTurn] -= this.fieldGrid[this.selectedRegion][this.selectedCell][1] >> 1;
                            this.pendingAction = 0;
                            break;
                        }
                        this.showMessage(this.game.getText(548), 0, (byte) 0, 0);
                        break;
                    }
                    this.pendingAction = 0;
                    break;
                }
                // Buy a storage option: lookup 1420 is the option count, options are indexed by
                // menuIndex, capacities sit at 1421 + index and prices at 1421 + count + index,
                // both in thousands.
                case 4: {
                    if (this.selectedChoice == 0) {
                        // menuIndex still holds the choice from the storage-size menu, because
                        // that menu closed without resetting it.
                        if (this.balances[0] >= this.game.lookupShortValue(1421 + this.game.lookupShortValue(1420)
                                + this.menuIndex) * 1000) {
                            this.storage[0][this.selectedRegion][0] += this.game.lookupShortValue(1421 + this.menuIndex) * 1000;
                            this.balances[0] -= this.game.lookupShortValue(1421 + this.game.lookupShortValue(1420)
                                    + this.menuIndex) * 1000;
                            this.statsHistory[0][this.currentTurn] -= this.game.lookupShortValue(1421
                                    + this.game.lookupShortValue(1420) + this.menuIndex) * 1000;
                            this.statsHistory[6][this.currentTurn] -= this.game.lookupShortValue(1421
                                    + this.game.lookupShortValue(1420) + this.menuIndex) * 1000;
                            this.pendingAction = 0;
                            break;
                        }
                        this.showMessage(this.game.getText(548), 0, (byte) 0, 0);
                        break;
                    }
                    this.pendingAction = 0;
                    break;
                }
                // Drilling offer: confirming pays amount and sets flag 0x20 at once.
                case 5: {
                    if (this.selectedChoice == 0) {
                        if (this.balances[0] >= this.amount) {
                            this.fieldGrid[this.selectedRegion][this.selectedCell][0] |= 0x20;
                            this.balances[0] -= this.amount;
                            this.statsHistory[0][this.currentTurn] -= this.amount;
                            this.statsHistory[1][this.currentTurn] += (this.fieldGrid[this.selectedRegion][this.selectedCell][0]
                                    & 0xff00) * this.game.lookupShortValue(1041) + this.game.lookupShortValue(1042) * 1000;
                            this.statsHistory[6][this.currentTurn] -= this.amount;
                            this.pendingAction = 0;
                            break;
                        }
                        this.showMessage(this.game.getText(548), 0, (byte) 0, 0);
                        break;
                    }
                    // Declining the drilling offer starts the drilling mini game.
                    this.game.clearStrings();
                    this.currentScreen = null;
                    for (int i = this.tileImages.length; i-- > 0;) {
                        this.tileImages[i] = null;
                    }

                    Runtime.getRuntime().gc();
                    // Image 96 is the drilling background, and images 97 to 99 are the shaft and
                    // the two alternating drill heads.
                    this.currentScreen = this.resources.loadImage(96);
                    this.tileImages[0] = this.resources.loadImage(97);
                    this.tileImages[1] = this.resources.loadImage(98);
                    this.tileImages[2] = this.resources.loadImage(99);
                    Runtime.getRuntime().gc();
                    this.blocked = 0;
                    this.scrollOffset = 0;
                    // Starting speed is random, and the first input gives a random direction of
                    // drift.
                    this.speed = MainMidlet.nextRandom(3) - 1;
                    // Comparing with 0 after % 2 picks LEFT or RIGHT on each parity of the draw.
                    this.inputAction = MainMidlet.nextRandom(100) % 2 == 0 ? LEFT : RIGHT;
                    this.phase = 1;
                    this.screenState = 9;
                    this.pendingAction = 0;
                    // Both the drill and its target start at the horizontal center.
                    this.cursorX = this.moveProgress = this.getWidth() >> 1;
                    this.cursorY = 0;
                    this.showMessage(this.game.getText(550), 0, (byte) 9, 0);
                    this.dirty = true;
                    break;
                }
                // Sell withdrawAmount: with a chance of lookup 1036 percent the sale needs the
                // pipe game, and otherwise it is paid at once; declining also returns to the map.
                case 6: {
                    if (this.selectedChoice == 0) {
                        this.eventLock = true;
                        // eventLock is set before the draw, so either outcome blocks more sales
                        // until the next turn.
                        if (MainMidlet.nextRandom(100) < this.game.lookupShortValue(1036)) {
                            this.pendingAction = 0;
                            this.game.clearStrings();
                            this.currentScreen = null;
                            Runtime.getRuntime().gc();
                            // A fresh 6 by 6 board for each pipe game.
                            this.mapTiles = new byte[6][6];
                            // Generate pipe maps until one has a free path from start to end.
                            do {
                                // cursorX and cursorY serve as loop counters here and are set to
                                // the start position after the loop.
                                this.cursorY = this.mapTiles.length;
                                while (this.cursorY-- > 0) {
                                    this.cursorX = this.mapTiles[this.cursorY].length;
                                    while (this.cursorX-- > 0) {
                                        this.mapTiles[this.cursorY][this.cursorX] = -9;
                                    }
                                }

                                // Obstacles are placed one at a time, each on a randomly found
                                // free tile.
                                int obstacles = MainMidlet.nextRandom(10) + 5;
                                int column = MainMidlet.nextRandom(this.mapTiles[0].length);
                                int row = MainMidlet.nextRandom(this.mapTiles.length);
                                while (obstacles-- > 0) {
                                    // Draws positions until one is free; the board has room, since
                                    // it has far more tiles than obstacles.
                                    for (; this.mapTiles[row][column] != -9; column = MainMidlet
                                            .nextRandom(this.mapTiles[0].length), row = MainMidlet
                                            .nextRandom(this.mapTiles.length)) {
                                    }
                                    this.mapTiles[row][column] = 6;
                                }

                                // Start is a random row in column 0 and end a random row in the
                                // last column, both set to the same piece code.
                                this.startPos = new int[] { MainMidlet.nextRandom(this.mapTiles.length), 0 };
                                this.endPos = new int[] { MainMidlet.nextRandom(this.mapTiles.length),
                                    this.mapTiles[0].length - 1 };
                                // Setting these last overwrites any obstacle that was placed on
                                // the start or end tile.
                                this.mapTiles[this.startPos[0]][this.startPos[1]] = -95;
                                this.mapTiles[this.endPos[0]][this.endPos[1]] = -95;
                            } while (!this.floodFillPath(this.startPos[1], this.startPos[0], true));

                            // The flow starts at the start tile with slow timing (speed 100) and
                            // no progress.
                            this.playerPos = new int[] { this.startPos[0], this.startPos[1] };
                            this.blocked = 0;
                            this.moveProgress = 0;
                            this.scrollOffset = 0;
                            this.speed = 100;
                            this.cursorX = this.startPos[1];
                            this.cursorY = this.startPos[0];
                            // The board background is built at screen size, and the end marker
                            // (image 101) is drawn onto it at the end row, flush with the last
                            // whole tile column.
                            this.buildBackground(this.getWidth(), this.getHeight());
                            this.tileImages[0] = this.resources.loadImage(101);
                            // Drawing into currentScreen's own Graphics makes the marker part of
                            // the cached background.
                            this.currentScreen.getGraphics().drawImage(this.tileImages[0], this.getWidth()
                                    - this.getWidth() % this.tileImages[0].getWidth(),
                                    this.endPos[0] * this.tileImages[0].getHeight(), 20);
                            // Image 113 is kept for the pipe tiles that paintGame draws each
                            // frame.
                            this.tileImages[0] = this.resources.loadImage(113);
                            Runtime.getRuntime().gc();
                            this.showMessage(this.game.getText(603), 0, (byte) 9, 0);
                            this.phase = 2;
                            this.screenState = 9;
                            this.dirty = true;
                        } else {
                            // Direct sale: stock moves to sales and cash, and the chart rows
                            // follow.
                            this.storage[0][this.selectedRegion][1] -= this.withdrawAmount;
                            this.sales[this.selectedRegion] += this.withdrawAmount;
                            this.balances[0] += this.amount;
                            this.statsHistory[2][this.currentTurn] += this.amount;
                            this.statsHistory[0][this.currentTurn] += this.amount;
                            this.statsHistory[6][this.currentTurn] += this.amount;
                            this.statsHistory[4][this.currentTurn] -= this.withdrawAmount;
                            this.withdrawAmount = 0;
                            this.amount = 0;
                        }
                    }
                    // Still 6 here only when the pipe game did not start: the sale is finished or
                    // declined, so the map is shown again.
                    if (this.pendingAction == 6) {
                        this.pendingAction = 0;
                        this.currentScreen = null;
                        Runtime.getRuntime().gc();
                        this.currentScreen = this.resources.loadImage(33);
                        this.screenState = 2;
                    }
                    break;
                }
                // Offer queue: a confirmed kind 0 offer becomes a contract, the head is always
                // removed, and the next entry is shown while keeping action 7, so the player steps
                // through the whole queue.
                case 7: {
                    if (this.selectedChoice == 0) {
                        // Only kind 0 entries can be accepted; notices are removed either way.
                        int offer = ((Integer) this.alertQueue.elementAt(0)).intValue();
                        switch ((offer & 0xe000) >> 13) {
                            case 0:
                                this.contracts.addElement(new Integer(offer));
                                break;
                            default:
                                break;
                        }
                    }

                    // Removes the head whichever button was chosen.
                    this.alertQueue.removeElementAt(0);
                    // The next head is shown the same way as in showNextAlert, but without
                    // spending a day.
                    if (this.alertQueue.size() > 0) {
                        int offer = ((Integer) this.alertQueue.elementAt(0)).intValue();
                        switch ((offer & 0xe000) >> 13) {
                            case 0: {
                                int quantity = (offer & ~0xffff) >>> 16;
                                int value = quantity * ((offer & 0xf8) >> 3);
                                this.showMessage(
                                        new StringBuffer()
                                                .append(this.game.getText(535))
                                                .append(this.game.getText(310 + (offer & 7)))
                                                .append(this.game.getText(536)).append(" ")
                                                .append(this.formatMoney(quantity))
                                                .append(" ").append(this.game.getText(537))
                                                .append(this.formatMoney(value)).append(" ")
                                                .append(this.game.getText(538))
                                                .append(this.formatMoney(value - (value >> 2)))
                                                .append(" ").append(this.game.getText(539)).append(" ")
                                                .append(String.valueOf((offer & 0x1f00) >> 8)).append(" ")
                                                .append(this.game.getText(540)).toString(), 1,
                                        (byte) 7, 1);
                                break;
                            }
                            case 1:
                                this.showMessage(new StringBuffer().append(this.game.getText(541)).append(" ")
                                        .append(this.game.getText(310 + (offer & 7))).append(" ")
                                        .append(this.game.getText(542)).toString(), 0, (byte) 7, 1);
                                break;
                            case 2:
                                this.showMessage(new StringBuffer().append(this.game.getText(541)).append(" ")
                                        .append(this.game.getText(310 + (offer & 7))).append(" ")
                                        .append(this.game.getText(543)).toString(), 0, (byte) 7, 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    this.pendingAction = 0;
                    break;
                }
                // Sell an owned cell: clearing the low byte drops the owner and both flags, and
                // the player gets three quarters of the value, so 40,000 returns 30,000.
                case 8: {
                    if (this.selectedChoice == 0) {
                        // Output and age bits stay, so the cell keeps its production data for the
                        // next owner.
                        this.fieldGrid[this.selectedRegion][this.selectedCell][0] &= ~0xff;
                        // value - (value >> 2) is three quarters, rounded up by the integer shift.
                        this.balances[0] += this.fieldGrid[this.selectedRegion][this.selectedCell][1]
                                - (this.fieldGrid[this.selectedRegion][this.selectedCell][1] >> 2);
                        this.statsHistory[0][this.currentTurn] += this.fieldGrid[this.selectedRegion][this.selectedCell][1]
                                - (this.fieldGrid[this.selectedRegion][this.selectedCell][1] >> 2);
                        this.statsHistory[1][this.currentTurn] -= (this.fieldGrid[this.selectedRegion][this.selectedCell][0]
                                & 0xff00) * this.game.lookupShortValue(1041) + this.game.lookupShortValue(1042) * 1000;
                        this.statsHistory[6][this.currentTurn] -= this.fieldGrid[this.selectedRegion][this.selectedCell][1] >> 2;
                    }
                    this.pendingAction = 0;
                    break;
                }
                case 9: {
                    if (this.selectedChoice == 0) {
                        this.pendingAction = 0;
                    }
                    break;
                }
                // After the drilling result, confirming rebuilds the grid background at the lookup
                // 1391 by 1392 size and reloads the three cell icons.
                case 10: {
                    if (this.selectedChoice == 0) {
                        this.currentScreen = null;
                        for (int i = this.tileImages.length; i-- > 0;) {
                            this.tileImages[i] = null;
                        }

                        Runtime.getRuntime().gc();
                        // buildBackground replaces currentScreen, which was nulled above to free
                        // its memory first.
                        this.buildBackground(this.game.lookupShortValue(1391), this.game.lookupShortValue(1392));
                        for (int i = this.tileImages.length; i-- > 0;) {
                            this.tileImages[i] = this.resources.loadImage(35 + i);
                        }
                        this.screenState = 3;
                    }

                    this.pendingAction = 0;
                    break;
                }
                // After the pipe result, confirming reloads the map image and cell icons and
                // returns to the region map.
                case 11: {
                    if (this.selectedChoice == 0) {
                        this.currentScreen = null;
                        for (int i = this.tileImages.length; i-- > 0;) {
                            this.tileImages[i] = null;
                        }

                        Runtime.getRuntime().gc();
                        this.currentScreen = this.resources.loadImage(33);
                        for (int i = this.tileImages.length; i-- > 0;) {
                            this.tileImages[i] = this.resources.loadImage(35 + i);
                        }
                        this.screenState = 2;
                    }

                    this.pendingAction = 0;
                    break;
                }
                // Storage attack on opponent cursorX: costs the larger of an eighth of cash and
                // lookup 1028 thousand, then empties one of that opponent's storages.
                case 12: {
                    if (this.selectedChoice == 0) {
                        if (this.balances[0] >= this.game.lookupShortValue(1028) * 1000) {
                            // For example, 800,000 cash against a 50,000 fee charges 100,000.
                            long cost = Math.max(this.balances[0] >> 3, this.game.lookupShortValue(1028) * 1000);
                            this.balances[0] -= cost;
                            this.statsHistory[0][this.currentTurn] -= cost;
                            this.statsHistory[6][this.currentTurn] -= cost;

                            // cursorY records the chosen region plus 1, and 0 means none found.
                            this.cursorY = 0;
                            int bestStock = 0;
                            // Among regions with capacity, picks the one with the most stock, or
                            // the last region scanned with capacity if all are empty.
                            for (int region = this.storage[this.cursorX].length; region-- > 0;) {
                                if (this.storage[this.cursorX][region][0] > 0) {
                                    if (this.cursorY == 0) {
                                        this.cursorY = region + 1;
                                    }

                                    if (this.storage[this.cursorX][region][1] > bestStock) {
                                        this.cursorY = region + 1;
                                        bestStock = this.storage[this.cursorX][region][1];
                                    }
                                }
                            }

                            // The attack only happens if the opponent has any storage; the fee is
                            // paid either way.
                            if (this.cursorY > 0) {
                                this.storage[this.cursorX][this.cursorY - 1][0] = 0;
                                this.storage[this.cursorX][this.cursorY - 1][1] = 0;
                                this.showMessage(this.game.getText(604), 0, (byte) 0, 1);
                                // News code: bit 7 means a name, bits 4 to 6 the victim, low
                                // nibble 7 the text. Opponent 2 gives 0x20 | 0x87 = 0xA7, whose
                                // news names text 451.
                                this.pendingEvent = (byte) (this.cursorX << 4 | 0x87);
                            } else {
                                this.showMessage(this.game.getText(551), 0, (byte) 0, 1);
                            }
                        } else {
                            this.showMessage(this.game.getText(548), 0, (byte) 0, 0);
                        }
                    }

                    this.pendingAction = 0;
                    break;
                }
                // Cell attack on opponent cursorX: costs the larger of an eighth of cash and
                // lookup 1027 thousand, then marks one of that opponent's cells with event kind 1
                // and actor 1.
                case 13: {
                    if (this.selectedChoice == 0) {
                        if (this.balances[0] >= this.game.lookupShortValue(1027) * 1000) {
                            long cost = Math.max(this.balances[0] >> 3, this.game.lookupShortValue(1027) * 1000);
                            this.balances[0] -= cost;
                            this.statsHistory[0][this.currentTurn] -= cost;
                            this.statsHistory[6][this.currentTurn] -= cost;
                            // The attempt budget equals the total number of cells, for example 8
                            // regions of 9 cells give 72 random tries.
                            this.cursorY = this.fieldGrid.length * this.fieldGrid[0].length;
                            int region = MainMidlet.nextRandom(this.fieldGrid.length);
                            int cell = MainMidlet.nextRandom(this.fieldGrid[0].length);

                            // Keeps drawing random cells until one belongs to the target or the
                            // tries run out.
                            for (; (this.fieldGrid[region][cell][0] & 0xf) != this.cursorX + 1 && this.cursorY > 0; region = MainMidlet
                                    .nextRandom(this.fieldGrid.length), cell = MainMidlet.nextRandom(this.fieldGrid[0].length)) {
                                this.cursorY--;
                            }

                            if (this.cursorY > 0) {
                                // 0x11000000 sets kind 1 in bits 24 to 27 and actor 1 (the player)
                                // in bits 28 to 31, keeping the lower 24 bits; advanceDays skips
                                // production for kind 1 cells.
                                this.fieldGrid[region][cell][0] = this.fieldGrid[region][cell][0] & 0xffffff | 0x11000000;
                                this.showMessage(this.game.getText(604), 0, (byte) 0, 1);
                                // The victim's index goes into bits 4 to 6 of the news code, with
                                // text 6.
                                this.pendingEvent = (byte) ((this.fieldGrid[region][cell][0] & 0xf) - 1 << 4 | 0x86);
                            } else {
                                this.showMessage(this.game.getText(552), 0, (byte) 0, 1);
                            }
                        } else {
                            this.showMessage(this.game.getText(548), 0, (byte) 0, 0);
                        }
                    }

                    this.pendingAction = 0;
                    break;
                }
                // Pays lookup 1029 thousand to try to clear a kind 1 event on one of the player's
                // own cells; clearCellFlag can fail its random draw, and the fee is charged
                // anyway.
                case 14: {
                    if (this.selectedChoice == 0) {
                        if (this.balances[0] >= this.game.lookupShortValue(1029) * 1000) {
                            this.balances[0] -= this.game.lookupShortValue(1029) * 1000;
                            this.statsHistory[0][this.currentTurn] -= this.game.lookupShortValue(1029) * 1000;
                            this.statsHistory[6][this.currentTurn] -= this.game.lookupShortValue(1029) * 1000;

                            // Success and failure show different texts; both spend a day.
                            if (this.clearCellFlag(0)) {
                                this.showMessage(this.game.getText(553), 0, (byte) 0, 1);
                            } else {
                                this.showMessage(this.game.getText(554), 0, (byte) 0, 1);
                            }
                        } else {
                            this.showMessage(this.game.getText(548), 0, (byte) 0, 0);
                        }
                    }

                    this.pendingAction = 0;
                    break;
                }
                // Pays amount to find who hit the player's cells; if found, that opponent pays
                // penalty thousand to the player.
                case 15: {
                    if (this.selectedChoice == 0) {
                        if (this.balances[0] >= this.amount) {
                            this.balances[0] -= this.amount;
                            this.statsHistory[0][this.currentTurn] -= this.amount;
                            this.statsHistory[6][this.currentTurn] -= this.amount;

                            // The result is the actor index plus 1: 3 means opponent 2, named by
                            // text 531.
                            int owner = this.consumeCellFlag(0);

                            if (owner > 0) {
                                // amount is replaced by the compensation inside the message,
                                // before it is credited below.
                                this.showMessage(
                                        new StringBuffer().append(this.game.getText(555)).append(" ")
                                                .append(this.game.getText(530 + owner - 2))
                                                .append(this.game.getText(556))
                                                .append(this.formatMoney(this.amount = this.penalty * 1000))
                                                .append("$ Entsch\u00e4digung.").toString(), 0,
                                        (byte) 0, 0);

                                this.balances[0] += this.amount;
                                this.statsHistory[0][this.currentTurn] += this.amount;
                                this.statsHistory[6][this.currentTurn] += this.amount;
                                // The opponent pays the same amount, and the charge is not limited
                                // by its cash.
                                this.balances[owner - 1] -= this.amount;
                            } else {
                                this.showMessage(this.game.getText(557), 0, (byte) 0, 0);
                            }
                        } else {
                            this.showMessage(this.game.getText(548), 0, (byte) 0, 0);
                        }
                    }
                    this.pendingAction = 0;
                    break;
                }
                // Month-end prompt: confirming jumps 31 days, which always passes the month end,
                // and opens the ranking screen 10.
                case 100: {
                    if (this.selectedChoice == 0) {
                        // Runs production, market, events and the save before the ranking is
                        // drawn.
                        this.advanceDays(31);
                        this.currentScreen = null;
                        Runtime.getRuntime().gc();
                        this.currentScreen = this.resources.loadImage(48);
                        this.scrollOffset = 0;
                        this.screenState = 10;
                    }

                    this.pendingAction = 0;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Shows ad-hoc items; menuId -1 tells selectMenuItem that these are storage sizes.
     */
    private void setMenu(String[] items) {
        this.menuItems = items;
        this.menuIndex = 0;
        this.menuId = -1;
        this.menuVisible = true;
    }

    /**
     * Builds menu id from lookups: 1450 + 2 * id gives the first text id and the next entry the
     * count, so id 3 uses lookups 1456 and 1457.
     */
    private void openMenu(int id) {
        // The menu's texts are consecutive ids starting here.
        int firstText = this.game.lookupShortValue(1450 + (id << 1));

        // Menu 9 lists opponents: it skips those removed in mode 3 but always keeps the last
        // entry, the way back.
        if (id != 9) {
            this.menuItems = new String[this.game.lookupShortValue(1450 + (id << 1) + 1)];
            for (int i = this.menuItems.length; i-- > 0;) {
                this.menuItems[i] = this.game.getText(firstText + i);
            }
        } else {
            // Only list opponents that are still in the game, plus the last entry.
            String[] items = new String[this.game.lookupShortValue(1450 + (id << 1) + 1)];
            int count = 0;
            for (int i = 0; i < items.length; i++) {
                // Entry i stands for player i + 1; selectMenuItem maps the visible index back to
                // the player the same way.
                if (i == items.length - 1 || this.playerActive[i + 1] >= 0) {
                    items[count] = this.game.getText(firstText + i);
                    count++;
                }
            }
            this.menuItems = new String[count];
            System.arraycopy(items, 0, this.menuItems, 0, count);
        }

        this.menuIndex = 0;
        this.menuId = (byte) id;
        this.menuVisible = true;
    }

    /**
     * Spends days and opens the dialog. If the month has fewer days left than needed, it shows the
     * month-end prompt (action 100) instead and the original action is dropped.
     */
    private void showMessage(String text, int choices, byte action, int days) {
        if (this.canAdvanceDays(days)) {
            this.advanceDays(days);
            this.selectedChoice = 0;
            this.choiceCount = (byte) choices;
            this.message = text;
            this.pendingAction = action;
        } else {
            // The prompt uses 0 days, so it fits as long as the day has not already passed the
            // month's end.
            this.showMessage(this.game.getText(558), 0, (byte) 100, 0);
        }
    }

    private void drawMessage(Graphics g) {
        this.drawDialog(g, this.game.getText(205), this.game.getText(206));
    }

    /**
     * Word-wraps message into a centered box of lookup 1440 width, draws one or two buttons under
     * the text and highlights selectedChoice.
     */
    private void drawDialog(Graphics g, String leftLabel, String rightLabel) {
        Font font = this.font;
        g.setFont(font);
        Vector lines = new Vector();
        String line = "";
        String word = "";
        int length = this.message.length();
        int width = this.getWidth();
        int height = this.getHeight();
        int boxWidth = this.game.lookupShortValue(1440);
        // Centers the box horizontally.
        int boxX = width - boxWidth >> 1;
        int fontSize = font.getSize();
        char c = ' ';

        // Word wrap; '^' forces a line break.
        for (int pos = 0; pos <= length; pos++) {
            // Characters other than space and '^' are collected into the current word; a separator
            // or the end of the text closes the word.
            if (pos != length && (c = this.message.charAt(pos)) != ' ' && c != '^') {
                word = new StringBuffer().append(word).append(c).toString();
            } else {
                // The word joins the line only if the result stays under the box width minus a 10
                // pixel margin.
                if (font.stringWidth(new StringBuffer().append(line).append(word).toString()) < boxWidth - 10) {
                    line = new StringBuffer().append(line)
                            .append(line.equals("") ? word : new StringBuffer().append(' ').append(word).toString())
                            .toString();
                    word = "";
                }

                // A line is emitted when the next word does not fit, at a '^' or at the end; the
                // leftover word then starts the next line.
                if (font.stringWidth(new StringBuffer().append(line).append(word).toString()) >= boxWidth - 10
                        || c == '^' || pos == length) {
                    lines.addElement(line);
                    line = word;
                    word = "";
                    if (pos == length && line != "") {
                        lines.addElement(line);
                    }
                }
            }
        }

        // One text row is reserved below the lines for the buttons, plus 20 pixels of padding.
        int boxHeight = (lines.size() + 1) * (fontSize + 2) + 20;
        int boxY = height - boxHeight >> 1;
        g.setColor(this.getColor(1012));
        g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);
        g.setColor(this.getColor(1008));
        g.drawRoundRect(2 + boxX, boxY + 2, boxWidth - 4, boxHeight - 4, 10, 10);
        g.setColor(this.getColor(1000));
        g.drawRoundRect(3 + boxX, boxY + 3, boxWidth - 6, boxHeight - 6, 10, 10);

        // Buttons sit in the reserved row under the last text line.
        int buttonY = (fontSize + 2) * (lines.size() + 1) + boxY + 2;
        int[] widths = new int[2];
        String[] labels = new String[] { leftLabel, rightLabel };

        widths[0] = font.stringWidth(labels[0]);
        widths[1] = font.stringWidth(labels[1]);

        // Draws choiceCount + 1 buttons: one or two.
        for (int button = 0; button <= this.choiceCount; button++) {
            int buttonX;

            // A lone button is centered; with two, the left one hugs the left border and the right
            // one the right border.
            if (this.choiceCount == 0) {
                buttonX = (boxWidth - (widths[0] + 10) >> 1) + boxX;
            } else if (button == 0) {
                buttonX = boxX + 5;
            } else {
                buttonX = boxX + boxWidth - widths[1] - 15;
            }

            g.setColor(this.getColor(1012));
            g.fillRoundRect(buttonX, buttonY - 5, widths[button] + 10, fontSize + 10, 10, 10);
            g.setColor(this.getColor(1008));

            // The selected button is filled, and the other only outlined.
            if (button == this.selectedChoice) {
                g.fillRoundRect(2 + buttonX, 2 + buttonY - 5, widths[button] - 4 + 10, fontSize + 10 - 4, 10, 10);
                g.setColor(this.getColor(1000));
            } else {
                g.drawRoundRect(2 + buttonX, 2 + buttonY - 5, widths[button] - 4 + 10, fontSize + 10 - 4, 10, 10);
                g.setColor(this.getColor(1008));
            }

            g.drawString(labels[button], buttonX + 5, buttonY, 20);
            g.setColor(this.getColor(1000));
            g.drawRoundRect(3 + buttonX, 3 + buttonY - 5, widths[button] - 6 + 10, fontSize + 10 - 6, 10, 10);
        }

        g.setColor(0);
        int lineHeight = fontSize + 2;
        int centerX = width >> 1;

        for (int i = 0; i < lines.size(); i++) {
            // Anchor 17 is TOP|HCENTER, so each line is centered on the screen.
            g.drawString((String) lines.elementAt(i), centerX, i * lineHeight + boxY + 5, 17);
        }
    }

    /**
     * Runs the opponents at each month end: clears last month's event kinds, then each active
     * opponent sells stock, tries to buy cells and storage, and may attack another owner's cell.
     */
    private void updateEvents() {
        for (int region = this.fieldGrid.length; region-- > 0;) {
            for (int cell = this.fieldGrid[region].length; cell-- > 0;) {
                // Clearing bits 24 to 27 ends every event after one month; the actor nibble stays
                // for consumeCellFlag.
                this.fieldGrid[region][cell][0] &= 0xf0ffffff;
            }
        }

        // Players 1 to 3 only; player 0 acts through the menus.
        for (int player = this.balances.length; player-- > 1;) {
            if (this.playerActive[player] < 0) {
                continue;
            }

            int sold = 0;

            for (int region = this.fieldGrid.length; region-- > 0;) {
                // An opponent sells a region's whole stock when its cash is below lookup 1500
                // thousand, when the price is at its maximum, or when that storage is full.
                if (this.storage[player][region][1] > 0
                        && (this.balances[player] < this.game.lookupShortValue(1500) * 1000
                                || this.unitPrices[region] == this.game.lookupShortValue(1022)
                                || this.storage[player][region][1] == this.storage[player][region][0])) {
                    sold = 1;
                    this.sales[region] += this.storage[player][region][1];
                    this.balances[player] += this.storage[player][region][1] * this.unitPrices[region];
                    this.storage[player][region][1] = 0;
                }
            }

            // Makes lookup 1503 purchase attempts.
            for (int attempt = this.game.lookupShortValue(1503); attempt-- > 0;) {
                int tries = 100;
                int region;
                int cell;

                do {
                    region = MainMidlet.nextRandom(this.fieldGrid.length);
                    cell = MainMidlet.nextRandom(this.fieldGrid[0].length);
                    tries--;
                } while ((this.fieldGrid[region][cell][0] & 0xff00) < this.game.lookupShortValue(1032) << 6 && tries > 0);

                int price;
                // A candidate must be unowned and affordable at 1.5 times its value plus 1.5 times
                // lookup 1043 thousand; without storage in the region the opponent must also
                // afford the first storage price.
                if ((this.fieldGrid[region][cell][0] & 0xf) == 0
                        && (price = this.fieldGrid[region][cell][1] + (this.fieldGrid[region][cell][1] >> 1)
                                + this.game.lookupShortValue(1043) * 1000
                                + (this.game.lookupShortValue(1043) * 1000 >> 1)) <= this.balances[player]
                        && (this.storage[player][region][0] > 0
                                || price + this.game.lookupShortValue(1421 + this.game.lookupShortValue(1420)) * 1000
                                        <= this.balances[player])) {
                    // The price paid uses a random part up to lookup 1044 thousand instead of the
                    // half of lookup 1043 in the test, so the charge can differ from the tested
                    // amount.
                    this.balances[player] -= this.fieldGrid[region][cell][1] + (this.fieldGrid[region][cell][1] >> 1)
                            + MainMidlet.nextRandom(this.game.lookupShortValue(1044) * 1000)
                            + this.game.lookupShortValue(1043) * 1000;
                    // Opponent cells get both flags at once (0x30) and produce from the next day
                    // on.
                    this.fieldGrid[region][cell][0] |= player + 1 | 0x30;

                    // Adds the first storage option's capacity when cash allows, paying lookup
                    // 1425 thousand.
                    if (this.balances[player] >= this.game.lookupShortValue(1421 + this.game.lookupShortValue(1420)) * 1000) {
                        this.storage[player][region][0] += this.game.lookupShortValue(1421) * 1000;
                        this.balances[player] -= this.game.lookupShortValue(1425) * 1000;
                    }
                }
            }

            // Attacks only in a month where it sold something, while rich, and when the draw
            // clears a threshold that falls by 12 each game year.
            if (sold != 0 && this.balances[player] > this.game.lookupShortValue(1501) * 1000
                    && MainMidlet.nextRandom(100) >= Math.max(this.game.lookupShortValue(1502) - this.calendar[2] * 12, 0)) {
                this.cursorY = 100;
                int region;
                int cell;

                // Up to 99 draws for a cell owned by somebody else.
                do {
                    this.cursorY--;
                    region = MainMidlet.nextRandom(this.fieldGrid.length);
                    cell = MainMidlet.nextRandom(this.fieldGrid[0].length);
                } while (((this.fieldGrid[region][cell][0] & 0xf) == 0
                        || (this.fieldGrid[region][cell][0] & 0xf) == player + 1) && this.cursorY > 0);

                // cursorY stays above 0 only if a target was found.
                if (this.cursorY > 0) {
                    // Kind 2 is chosen when a random value below 90 plus the price reaches 50, so
                    // higher prices make the stock-destroying kind more likely; the kind is
                    // shifted into bits 24 and up.
                    this.cursorX = (MainMidlet.nextRandom(90) + this.unitPrices[region] >= 50 ? 2 : 1) << 24;
                    // Keeps the owner, flags and output in the low 16 bits and writes the attacker
                    // + 1 into bits 28 to 31 and the kind into 24 to 27.
                    this.fieldGrid[region][cell][0] = this.fieldGrid[region][cell][0] & 0xffff | player + 1 << 28
                            | this.cursorX;

                    // Against player 0 the outcome is queued as a notice and also sets penalty.
                    if ((this.fieldGrid[region][cell][0] & 0xf) == 1) {
                        if (this.cursorX >> 24 == 1 || this.storage[0][region][0] != 0) {
                            // Kind 1 stops the cell's production; penalty is output times price
                            // over 1000, for example 1280 * 20 / 1000 = 25.
                            this.penalty = (this.fieldGrid[region][cell][0] & 0xff00) * this.unitPrices[region] / 1000;
                            // cursorX >> 11 turns kind 1 << 24 into 1 << 13, the kind bits that
                            // showNextAlert reads.
                            this.alertQueue.insertElementAt(new Integer(region | this.cursorX >> 11), 0);
                            this.playSoundEffect(65);
                        }
                        if (this.cursorX >> 24 == 2) {
                            // Kind 2 wipes the player's storage in that region; penalty counts the
                            // lost stock at the current price plus twice the capacity, over 1000.
                            this.penalty = (this.storage[0][region][1] * this.unitPrices[region]
                                    + (this.storage[0][region][0] << 1)) / 1000;
                            this.statsHistory[4][this.currentTurn] -= this.storage[0][region][1];
                            this.statsHistory[6][this.currentTurn] -= this.storage[0][region][1]
                                    * this.unitPrices[region];
                            this.storage[0][region][0] = 0;
                            this.storage[0][region][1] = 0;
                        }
                    } else if (this.cursorX >> 24 == 2) {
                        // Against another opponent, kind 2 destroys its stock and charges lookup
                        // 1428 thousand.
                        this.storage[(this.fieldGrid[region][cell][0] & 0xf) - 1][region][1] = 0;
                        this.balances[(this.fieldGrid[region][cell][0] & 0xf) - 1] -= this.game
                                .lookupShortValue(1428) * 1000;
                    }

                    // The news code names the victim: 134 (0x86) for kind 1 and 135 (0x87) for
                    // kind 2, with the owner index in bits 4 to 6.
                    this.pendingEvent = (byte) ((this.cursorX >> 24 == 1 ? 134 : 135)
                            | (this.fieldGrid[region][cell][0] & 0xf) - 1 << 4);
                }
            }
        }
    }

    /**
     * Chooses the news code: random in the first month, a queued event if any, and otherwise a
     * pair of texts picked by how the average price moved.
     */
    private byte chooseEventCode() {
        byte code = 0;

        // In the first month there is no previous column to compare with.
        if (this.currentTurn == 0) {
            code = (byte) MainMidlet.nextRandom(6);
        } else if (this.pendingEvent != 0) {
            code = this.pendingEvent;
            this.pendingEvent = 0;
        } else {
            // Compares this month's average price with last month's; prices within 2 of the
            // minimum or the maximum take precedence over the direction of change.
            int change = (int) (this.statsHistory[5][this.currentTurn] - this.statsHistory[5][this.currentTurn - 1]);

            if (change == 0) {
                code = (byte) MainMidlet.nextRandom(6);
            } else if (this.statsHistory[5][this.currentTurn] < this.game.lookupShortValue(1023) + 2) {
                code = (byte) (MainMidlet.nextRandom(2) + 16);
            } else if (this.statsHistory[5][this.currentTurn] > this.game.lookupShortValue(1022) - 2) {
                code = (byte) (MainMidlet.nextRandom(2) + 12);
            } else if (change < 0) {
                code = (byte) (MainMidlet.nextRandom(2) + 14);
            } else if (change > 0) {
                code = (byte) (MainMidlet.nextRandom(2) + 10);
            }
        }

        return code;
    }

    /**
     * Month end: runs the opponents, moves the chart to a new column, updates prices, charges
     * running and fixed costs, records cash, ages the cells and picks the news.
     */
    private void advanceTurn() {
        // Opponents act before the price update, so their sales affect the new prices.
        this.updateEvents();
        this.eventLock = false;

        // At the last column the whole history shifts left one column, so the charts always show
        // the latest 12 months and currentTurn stays 11.
        if (this.currentTurn == this.statsHistory[0].length - 1) {
            for (int row = this.statsHistory.length; row-- > 0;) {
                for (int turn = 0; turn < this.statsHistory[row].length; turn++) {
                    if (turn < this.statsHistory[row].length - 1) {
                        this.statsHistory[row][turn] = this.statsHistory[row][turn + 1];
                    } else {
                        this.statsHistory[row][turn] = 0L;
                    }
                }
            }
        } else {
            // Otherwise a new column opens and every row starts at 0.
            this.currentTurn++;
            for (int row = this.statsHistory.length; row-- > 0;) {
                this.statsHistory[row][this.currentTurn] = 0L;
            }
        }
        // Stock carries over from the previous month.
        this.statsHistory[4][this.currentTurn] = this.statsHistory[4][this.currentTurn - 1];
        // The new prices and average land in the new column.
        this.updateMarket();

        // Producing cells (owner nibble plus both flags) pay output times lookup 1041 plus lookup
        // 1042 thousand; player 0's costs also go to row 1.
        for (int region = this.fieldGrid.length; region-- > 0;) {
            for (int cell = this.fieldGrid[region].length; cell-- > 0;) {
                for (int player = 4; player-- > 0;) {
                    if (this.playerActive[player] >= 0) {
                        // player + 1 | 1 is 1 for player 0, so this adds the value of each cell
                        // the player owns to row 6.
                        if (player == 0 && (this.fieldGrid[region][cell][0] & 0xf) == (player + 1 | 1)) {
                            this.statsHistory[6][this.currentTurn] += this.fieldGrid[region][cell][1];
                        }
                        if ((this.fieldGrid[region][cell][0] & 0xff) == (player + 1 | 0x30)) {
                            if (player == 0) {
                                this.statsHistory[1][this.currentTurn] += (this.fieldGrid[region][cell][0] & 0xff00)
                                        * this.game.lookupShortValue(1041) + this.game.lookupShortValue(1042) * 1000;
                            }
                            this.balances[player] -= (this.fieldGrid[region][cell][0] & 0xff00)
                                    * this.game.lookupShortValue(1041) + this.game.lookupShortValue(1042) * 1000;
                        }
                    }
                }
            }
        }

        // Every active player pays the monthly fee of lookup 1025 thousand.
        for (int player = 4; player-- > 0;) {
            if (this.playerActive[player] >= 0) {
                this.balances[player] -= this.game.lookupShortValue(1025) * 1000;
                if (player == 0) {
                    this.statsHistory[0][this.currentTurn] -= this.game.lookupShortValue(1025) * 1000;
                    this.statsHistory[6][this.currentTurn] -= this.game.lookupShortValue(1025) * 1000;
                }
            }
        }

        // Row 0 ends as the actual cash after all charges, replacing the running sum.
        this.statsHistory[0][this.currentTurn] = this.balances[0];
        this.statsHistory[6][this.currentTurn] += this.balances[0];

        // Owned fields age each turn; old fields lose output and value.
        for (int region = this.fieldGrid.length; region-- > 0;) {
            int age = 0;
            for (int cell = this.fieldGrid[region].length; cell-- > 0;) {
                if ((this.fieldGrid[region][cell][0] & 0xf) != 0) {
                    // Owned cells gain one month of age, kept in bits 16 to 21.
                    this.fieldGrid[region][cell][0] = this.fieldGrid[region][cell][0] & ~0x3f0000
                            | (age = ((this.fieldGrid[region][cell][0] & 0x3f0000) >> 16) + 1) << 16;
                }
                // Past lookup 1037 months, a cell above an output floor of lookup 1039 loses
                // lookup 1038 percent of output each month.
                if (age > this.game.lookupShortValue(1037)
                        && (this.fieldGrid[region][cell][0] & 0xff00) > this.game.lookupShortValue(1039) << 8) {
                    // The loss is rounded down to a multiple of 256: output 0x0A00 at 10 percent
                    // loses 256, leaving 0x0900.
                    this.fieldGrid[region][cell][0] = this.fieldGrid[region][cell][0] & ~0xff00
                            | (this.fieldGrid[region][cell][0] & 0xff00)
                                    - ((this.fieldGrid[region][cell][0] & 0xff00) * this.game.lookupShortValue(1038) / 100
                                            & 0xff00);
                    // The value is recomputed from the new output with fresh noise, but not below
                    // lookup 1040.
                    this.fieldGrid[region][cell][1] = Math.max((this.fieldGrid[region][cell][0] & 0xff00)
                            * this.game.lookupShortValue(1035)
                            + (MainMidlet.nextRandom(this.game.lookupShortValue(1033) << 1) - this.game.lookupShortValue(1033)),
                            this.game.lookupShortValue(1040));
                }
            }
        }

        // The news is chosen after the price update, so a price-based pick sees this month's
        // average.
        this.eventCode = this.chooseEventCode();

        // Drops the newest entries beyond three, keeping the head that is shown first.
        while (this.alertQueue.size() > 3) {
            this.alertQueue.removeElementAt(this.alertQueue.size() - 1);
        }
    }

    /**
     * A month has 31 minus lookup 1400 + month days, so a lookup of 3 gives 28 and on day 27 two
     * more days do not fit.
     */
    private boolean canAdvanceDays(int days) {
        return this.calendar[1] + days <= 31 - this.game.lookupShortValue(1400 + this.calendar[0]);
    }

    /**
     * Moves the calendar on by days. At a month end it runs the turn, saves, checks bankruptcy and
     * the win rules, then credits production for the days actually lived and settles contracts and
     * offers.
     */
    private void advanceDays(int days) {
        int turnPassed = 0;
        // Days left in the month, capped at the days spent, so production never counts days past
        // the month end.
        int producedDays = 31 - this.game.lookupShortValue(1400 + this.calendar[0]) - this.calendar[1];

        if (days < producedDays) {
            producedDays = days;
        }

        // Added before the check, so overshooting the month's length is what starts the rollover.
        this.calendar[1] += days;

        // Rollover runs advanceTurn first, then moves the month and the year.
        if (this.calendar[1] > 31 - this.game.lookupShortValue(1400 + this.calendar[0])) {
            turnPassed = 1;

            this.advanceTurn();
            if (this.calendar[0] == 11) {
                this.calendar[0] = 0;
                this.calendar[2]++;
            } else {
                this.calendar[0]++;
            }

            // The new month starts on day 1 whatever the overshoot was.
            this.calendar[1] = 1;
            // Saves after the turn so a reload starts from the new month.
            this.saveGame();

            // Counts consecutive month ends spent in the red; a positive balance resets the count.
            for (int player = 0; player < this.playerActive.length; player++) {
                if (this.playerActive[player] >= 0) {
                    this.playerActive[player] = this.balances[player] < 0L ? this.playerActive[player] + 1 : 0;

                    // Warns the player once when the count reaches lookup 1601.
                    if (player == 0 && this.playerActive[player] == this.game.lookupShortValue(1601)) {
                        this.showMessage(this.game.getText(606), 0, (byte) 0, 0);
                    }

                    // Beyond lookup 1600 months the player is out: for the human the game is over
                    // and production is skipped; an opponent loses its cells and storage.
                    if (this.playerActive[player] > this.game.lookupShortValue(1600)) {
                        if (player == 0) {
                            this.gameOver = true;
                            this.speed = 0;
                            return;
                        }

                        // An opponent is refilled with starting capital.
                        this.balances[player] = this.game.lookupShortValue(1053 + this.levelIndex) * 1000;

                        for (int region = this.fieldGrid.length; region-- > 0;) {
                            for (int cell = this.fieldGrid[region].length; cell-- > 0;) {
                                if ((this.fieldGrid[region][cell][0] & 0xf) == player + 1) {
                                    // Keeping only bits 8 to 15 frees the cell but keeps its
                                    // output.
                                    this.fieldGrid[region][cell][0] &= 0xff00;
                                }
                            }

                            this.storage[player][region][1] = 0;
                            this.storage[player][region][0] = 0;
                        }

                        // Outside mode 3 the opponent restarts under the same name; in mode 3 it
                        // is removed for good.
                        if (this.gameMode != 3) {
                            this.showMessage(new StringBuffer().append(this.game.getText(529 + player)).append(" ")
                                    .append(this.game.getText(607)).toString(), 0, (byte) 0, 0);
                            this.playerActive[player] = 0;
                        } else {
                            this.playerActive[player] = -1;
                        }
                    }
                }
            }

            int won = 0;
            int lost = 0;

            // Mode 3 is won when every opponent has been removed; it cannot be lost here.
            if (this.gameMode == 3) {
                int allOut = 1;
                for (int player = this.balances.length; player-- > 1;) {
                    allOut &= this.playerActive[player] < 0 ? 1 : 0;
                }
                won = allOut;
            } else if (this.gameMode == 2) {
                // Mode 2: the scan runs from player 3 down to 0, so among players at 50,000,000 or
                // more the lowest index wins, and the human wins ties.
                long[] totals = this.computeBalances();
                int leader = -1;
                for (int player = totals.length; player-- > 0;) {
                    if (totals[player] >= 50000000L) {
                        leader = player;
                    }
                }
                won = leader == 0 ? 1 : 0;
                lost = leader > 0 ? 1 : 0;
            } else if (this.gameMode == 1 && this.calendar[2] == 5) {
                // Mode 1 ends in year 5: the richest player wins, the loop keeps a strict maximum,
                // and on ties the human keeps the lead.
                long[] totals = this.computeBalances();
                int leader = 0;
                for (int player = totals.length; player-- > 0;) {
                    if (totals[player] > totals[leader]) {
                        leader = player;
                    }
                }
                won = leader == 0 ? 1 : 0;
                lost = leader > 0 ? 1 : 0;
            }

            // Both outcomes set gameOver, and the next key press shows the game-over screen.
            if (won != 0 || lost != 0) {
                this.showMessage(won != 0 ? this.game.getText(620) : this.game.getText(621), 0, (byte) 0, 0);
                this.playSoundEffect(won != 0 ? 66 : 64);
                this.gameOver = true;
                this.speed = 0;
            }
        }

        // Production: each producing cell without a kind 1 event adds output * days / 30 to its
        // owner's stock in the region, capped at capacity; output 0x0500 over 10 days adds 1280 *
        // 10 / 30 = 426.
        for (int region = this.fieldGrid.length; region-- > 0;) {
            for (int cell = this.fieldGrid[region].length; cell-- > 0;) {
                for (int player = 4; player-- > 0;) {
                    if (this.playerActive[player] >= 0
                            && (this.fieldGrid[region][cell][0] & 0xff) == (player + 1 | 0x30)
                            && (this.fieldGrid[region][cell][0] & 0xf000000) >> 24 != 1) {
                        int produced = (this.fieldGrid[region][cell][0] & 0xff00) * producedDays / 30;
                        int before = this.storage[player][region][1];
                        // Whatever does not fit in the storage is lost.
                        this.storage[player][region][1] = Math.min(this.storage[player][region][1] + produced,
                                this.storage[player][region][0]);
                        int added = this.storage[player][region][1] - before;
                        if (player == 0) {
                            // After a rollover these days belong to last month's column, so rows
                            // 3, 4 and 6 are credited there.
                            if (turnPassed != 0) {
                                this.statsHistory[3][Math.max(this.currentTurn - 1, 0)] += added;
                                this.statsHistory[4][Math.max(this.currentTurn - 1, 0)] += added;
                                this.statsHistory[6][Math.max(this.currentTurn - 1, 0)] += added
                                        * this.unitPrices[region];
                            } else {
                                this.statsHistory[3][this.currentTurn] += added;
                                this.statsHistory[6][this.currentTurn] += added * this.unitPrices[region];
                            }
                            this.statsHistory[4][this.currentTurn] += added;
                        }
                    }
                }
            }
        }

        // Contracts settle only at a month end, one month each.
        if (turnPassed != 0 && this.contracts.size() > 0) {
            for (int i = 0; i < this.contracts.size(); i++) {
                int contract = ((Integer) this.contracts.elementAt(i)).intValue();
                // Contracts with 0 months left are skipped.
                int months = (contract & 0x1f00) >> 8;

                if (months > 0) {
                    // The last month removes the contract, and i-- keeps the loop from skipping
                    // the next entry.
                    if (--months > 0) {
                        this.contracts.setElementAt(new Integer(contract & ~0x1f00 | months << 8), i);
                    } else {
                        this.contracts.removeElementAt(i);
                        i--;
                    }

                    int quantity = (contract & ~0xffff) >>> 16;
                    int value = quantity * ((contract & 0xf8) >> 3);

                    // Delivery needs the full quantity in the contract's region: it is then sold
                    // at the contract price; otherwise three quarters of the value is charged as a
                    // penalty.
                    if (this.storage[0][contract & 7][1] >= quantity) {
                        this.storage[0][contract & 7][1] -= quantity;
                        this.sales[contract & 7] += quantity;
                        this.balances[0] += value;
                        this.statsHistory[0][this.currentTurn] += value;
                        this.statsHistory[6][this.currentTurn] += value;
                        this.statsHistory[2][this.currentTurn] += value;
                        this.statsHistory[4][this.currentTurn] -= quantity;
                    } else {
                        // The penalty matches the figure shown in the offer dialog.
                        this.balances[0] -= value - (value >> 2);
                        this.statsHistory[0][this.currentTurn] -= value - (value >> 2);
                        this.statsHistory[6][this.currentTurn] -= value - (value >> 2);
                    }
                }
            }
        }

        // The chance of a new offer grows with the days spent, for example 10 days out of 50.
        if (MainMidlet.nextRandom(50) < producedDays) {
            this.alertQueue.addElement(new Integer(this.encodeOffer()));
            this.playSoundEffect(65);
        }
    }

    /**
     * Formats a whole number with '.' between groups of three digits and a leading '-' when
     * negative: 1234567 gives "1.234.567", 1005 gives "1.005", and 0 gives "0".
     */
    private String formatMoney(long value) {
        String digits = "";
        int separators = 0;
        long rest = Math.abs(value);

        // Takes three digits at a time from the right.
        while (rest > 999L) {
            // Pads the newest group with zeros until the digits (not counting dots) are a multiple
            // of 3, so 1005 yields "005" before its separator.
            for (digits = new StringBuffer().append(String.valueOf(rest % 1000L)).append(digits)
                    .toString(); (digits.length() - separators) % 3 != 0; digits = new StringBuffer()
                    .append('0').append(digits).toString()) {
            }

            // A dot is added only when more digits remain, so no dot leads the text.
            rest /= 1000L;
            if (rest != 0L) {
                digits = new StringBuffer().append('.').append(digits).toString();
                separators++;
            }
        }

        // With rest at 0, the loop's digits are the whole text.
        String text = rest != 0L ? new StringBuffer().append(String.valueOf(rest)).append(digits).toString() : digits;

        String result;
        if (value < 0L) {
            result = new StringBuffer().append('-').append(text).toString();
        } else {
            // Zero needs its own case, because the loop and the rest both produce nothing for it.
            result = value == 0L ? "0" : text;
        }

        return result;
    }

    /**
     * Draws text with a 4-way diagonal outline, or a single shadow down and left, then the text
     * itself, and restores the caller's color.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int offset,
            int outlineColor, int textColor, boolean shadowOnly) {
        int oldColor = g.getColor();
        g.setColor(outlineColor);
        if (!shadowOnly) {
            // i from 3 to 0 gives the offsets (+,+), (+,-), (-,+) and (-,-).
            for (int i = 4; i-- > 0;) {
                g.drawString(text, x + (i < 2 ? -offset : offset), y + (i % 2 == 0 ? -offset : offset), anchor);
            }
        } else {
            g.drawString(text, x - offset, y + offset, anchor);
        }

        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
        g.setColor(oldColor);
    }

    /**
     * Draws the title in the header: text wider than the span from lookup 1652 to lookup 1256
     * scrolls right by lookup 1650 per frame and re-enters from the left; shorter text stays at
     * lookup 1652.
     */
    private void drawScrollingText(Graphics g, String text) {
        if (this.font.stringWidth(text) > this.game.lookupShortValue(1256) - this.game.lookupShortValue(1652)) {
            // Wraps once the text has left the right edge, restarting just off-screen on the left.
            if (this.textScroll >= this.getWidth()) {
                this.textScroll = -this.font.stringWidth(text);
            }
            this.textScroll += this.game.lookupShortValue(1650);
        } else {
            this.textScroll = this.game.lookupShortValue(1652);
        }

        this.drawOutlinedText(g, text, this.textScroll, this.game.lookupShortValue(1651), 20, 1,
                this.getColor(1000), 0, false);
    }

    /**
     * Draws menuItems in a rounded box centered on the screen, with the menuIndex entry
     * highlighted.
     */
    private void drawMenu(Graphics g) {
        int itemHeight = this.font.getSize() + 4;
        // Centers the block of items vertically.
        int top = this.getHeight() - this.menuItems.length * itemHeight >> 1;
        int centerX = this.getWidth() >> 1;
        int menuWidth = this.game.lookupShortValue(1440);
        g.setColor(this.getColor(1012));
        g.fillRoundRect(centerX - (menuWidth >> 1), top - 5, menuWidth, this.menuItems.length * itemHeight + 10, 10, 10);
        g.setColor(this.getColor(1008));
        g.drawRoundRect(centerX - (menuWidth >> 1) + 2, top - 3, menuWidth - 4, this.menuItems.length * itemHeight + 6,
                10, 10);

        for (int i = this.menuItems.length; i-- > 0;) {
            if (this.menuIndex == i) {
                g.setColor(this.getColor(1008));
                g.fillRoundRect(centerX - (menuWidth >> 1) + 4, top + i * itemHeight - 1, menuWidth - 8,
                        itemHeight - 1, 5, 5);
                g.setColor(this.getColor(1000));
            } else {
                g.setColor(this.getColor(1008));
            }

            g.drawString(this.menuItems[i], centerX, top + i * itemHeight, 17);
        }
    }

    /**
     * Returns one {axis, side} pair per half of a pipe tile: a positive axis draws that half
     * horizontally at y 7 and a negative one vertically at x 7, while the side and the half pick
     * the 0 or 10 offset. Unlisted codes keep {1,1},{1,1}, a straight left-to-right bar.
     */
    private int[][] getDirections(byte tile) {
        // The defaults put half 0 at x 0 and half 1 at x 10, together a full 20 pixel bar.
        int[][] directions = new int[][] { { 1, 1 }, { 1, 1 } };

        switch (tile) {
            case -125: {
                directions[0][0] = -1;
                directions[1][1] = -1;
                break;
            }
            case -111: {
                directions[0][1] = -1;
                directions[1][1] = -1;
                break;
            }
            case -80: {
                directions[0][0] = -1;
                directions[0][1] = -1;
                directions[1][0] = -1;
                directions[1][1] = -1;
                break;
            }
            case -64: {
                directions[0][0] = -1;
                directions[1][0] = -1;
                break;
            }
            case 20: {
                directions[0][1] = -1;
                directions[1][0] = -1;
                break;
            }
            case 37: {
                directions[0][1] = -1;
                directions[1][0] = -1;
                directions[1][1] = -1;
                break;
            }
            case 50: {
                directions[1][0] = -1;
                break;
            }
            case 67: {
                directions[1][0] = -1;
                directions[1][1] = -1;
                break;
            }
            case 84: {
                directions[0][0] = -1;
                directions[0][1] = -1;
                break;
            }
            case 101: {
                directions[0][0] = -1;
                break;
            }
            case 114: {
                directions[0][0] = -1;
                directions[0][1] = -1;
                directions[1][1] = -1;
                break;
            }
            default:
                break;
        }

        return directions;
    }

    /**
     * Joins four lookups into one 0xAARRGGBB int; 0, 255, 0, 0 give 0xFF0000.
     */
    private int getColor(int index) {
        return this.game.lookupShortValue(index) << 24 | this.game.lookupShortValue(index + 1) << 16
                | this.game.lookupShortValue(index + 2) << 8 | this.game.lookupShortValue(index + 3);
    }

    /**
     * Draws the game screen; other MIDlet screens get the load screen. The full frame is redrawn
     * only when no menu or dialog is open or dirty is set; otherwise the menu and dialog are drawn
     * over the previous frame.
     */
    public void paintGame(Graphics g) {
        // Also runs while loading, because paint always calls here.
        if (this.game.currentScreen != 2) {
            this.drawLoadScreen(g);
            return;
        }
        g.setFont(this.font);

        // Game-over screen: on the first frame it loads image 2 and replaces the save record; then
        // it moves the caption along a table in dataBuffer.
        if (this.finished) {
            if (this.gameOver) {
                this.currentScreen = null;
                Runtime.getRuntime().gc();
                this.currentScreen = this.resources.loadImage(2);
                this.gameOver = false;
                // A single zero byte makes the next loadGame fail, so the next game starts fresh.
                this.game.writeRecord(SAVE_RECORD_ID, new byte[] { 0 });
            }

            g.drawImage(this.currentScreen, 0, 0, 20);
            // speed steps up by 3 to 100 and indexes the caption position table.
            this.speed = Math.min(this.speed + 3, 100);
            // Anchor 17 centers the caption; an outline color of -1 is opaque white.
            this.drawOutlinedText(g, "G A M E  O V E R", this.getWidth() >> 1,
                    this.dataBuffer[this.dataBuffer[this.dataBuffer[this.speed]] >> 1] >> 1, 17, 1, -1, 0, false);
            return;
        }

        // Overlays are drawn on top of the old frame, and setting dirty forces the base screen
        // again.
        if (!this.menuVisible && this.message.length() == 0 || this.dirty) {
            // Stays dirty while the help alert is up, so the frame under it is rebuilt when it
            // closes.
            this.dirty = this.alert != null && this.alert.isShown();

            // The mini game uses the whole screen; other screens get header and footer strips.
            if (this.screenState != 9) {
                // Fills both 16 pixel strips by drawing the border image at each x from 0 to 127.
                for (int x = 128; x-- > 0;) {
                    g.drawImage(this.borderImage, x, 112, 20);
                    g.drawImage(this.borderImage, x, 0, 20);
                }
            }

            // Main menu: background, title, a blinking outline around the selected option and the
            // option's name in the header.
            if (this.screenState == 1) {
                g.drawImage(this.currentScreen, 0, 16, 20);
                g.drawString(this.titleText, 40, 80, 17);

                // Alternates 0 and 1 on each paint, so the outline is drawn on every other frame.
                this.blinkCounter = this.blinkCounter + 1L & 1L;

                if (this.blinkCounter == 0L) {
                    g.setColor(-1);
                    // Lookup 1101 + option points to a shape record: a type, then either a
                    // polyline with count points, its xs followed by its ys, or an ellipse box.
                    int shape = this.game.lookupShortValue(1101 + this.selectedOption);

                    // For a polyline, each pass joins two points from the x and y lists, whose y
                    // values start count entries after the x values; all y values are shifted down
                    // 16 pixels for the header.
                    if (this.game.lookupShortValue(shape) != 1) {
                        int count = this.game.lookupShortValue(shape + 1);

                        for (int i = count + 1; i-- > 2;) {
                            g.drawLine(
                                    this.game.lookupShortValue(shape + 1 + i),
                                    this.game.lookupShortValue(shape + 1 + i + count) + 16,
                                    this.game.lookupShortValue(shape + i),
                                    this.game.lookupShortValue(shape + i + count) + 16);
                            // A second pass one pixel down and right thickens the line.
                            g.drawLine(
                                    this.game.lookupShortValue(shape + 1 + i) + 1,
                                    this.game.lookupShortValue(shape + 1 + i + count) + 16 + 1,
                                    this.game.lookupShortValue(shape + i) + 1,
                                    this.game.lookupShortValue(shape + i + count) + 16 + 1);
                        }
                    } else {
                        // Type 1 draws an ellipse, plus a second one a pixel larger on each side.
                        g.drawArc(
                                this.game.lookupShortValue(shape + 1),
                                this.game.lookupShortValue(shape + 2) + 16,
                                this.game.lookupShortValue(shape + 3),
                                this.game.lookupShortValue(shape + 4), 0, 360);
                        g.drawArc(
                                this.game.lookupShortValue(shape + 1) - 1,
                                this.game.lookupShortValue(shape + 2) + 16 - 1,
                                this.game.lookupShortValue(shape + 3) + 2,
                                this.game.lookupShortValue(shape + 4) + 2, 0, 360);
                    }
                }

                this.drawScrollingText(g, this.game.getText(300 + this.selectedOption));
            } else if (this.screenState == 2) {
                // Region map: each region's outline comes from tables at 1323 (x) and 1331 (y)
                // with a shared size; the selected one is redrawn in the highlight color.
                g.setColor(8960989);
                g.fillRect(0, 16, this.getWidth(), this.getHeight() - 32);
                g.drawImage(this.currentScreen, 0, 16, 20);
                g.setColor(0);

                // Regions are drawn from the count in lookup 1320 down to 0.
                for (int region = this.game.lookupShortValue(1320); region-- > 0;) {
                    g.drawRect(
                            this.game.lookupShortValue(1323 + region),
                            this.game.lookupShortValue(1331 + region) + 16,
                            this.game.lookupShortValue(1321),
                            this.game.lookupShortValue(1322));
                }

                // The selected region is drawn last so its outline stays on top.
                g.setColor(this.getColor(1004));
                g.drawRect(
                        this.game.lookupShortValue(1323 + this.selectedRegion),
                        this.game.lookupShortValue(1331 + this.selectedRegion) + 16,
                        this.game.lookupShortValue(1321),
                        this.game.lookupShortValue(1322));

                g.setColor(0);
                g.drawString(this.game.getText(559), 2, 79, 20);
                g.drawString(this.game.getText(560), 2, 89, 20);
                g.drawString(new StringBuffer().append(this.formatMoney(this.storage[0][this.selectedRegion][1]))
                        .append(" brl").toString(), this.getWidth() - 2, 79, 24);
                g.drawString(new StringBuffer().append(this.formatMoney(this.storage[0][this.selectedRegion][0]))
                        .append(" brl").toString(), this.getWidth() - 2, 89, 24);

                this.drawScrollingText(g, this.game.getText(310 + this.selectedRegion));

                // The storage gauge appears only where the region has storage, which also keeps
                // the division by capacity away from 0.
                if (this.storage[0][this.selectedRegion][0] > 0) {
                    int gaugeWidth = this.getWidth() - this.moneyIcon.getWidth() - 5;
                    int fill = (gaugeWidth - 2) * this.storage[0][this.selectedRegion][1]
                            / this.storage[0][this.selectedRegion][0];
                    // The bar shifts from green toward red as it fills: 50 percent gives (100,
                    // 100, 5).
                    int percent = 100 * this.storage[0][this.selectedRegion][1] / this.storage[0][this.selectedRegion][0];

                    g.setColor(11184810);
                    g.fillRect(0, 100, gaugeWidth, 9);
                    g.setColor(0);
                    g.drawRect(0, 100, gaugeWidth, 9);
                    g.setColor(percent << 1, 200 - (percent << 1), 5);
                    g.fillRect(1, 101, fill, 7);
                }
            } else if (this.screenState == 3) {
                // Cell grid: owned cells are hatched in the owner's color, with an icon for their
                // state, and the selected cell gets a highlight frame.
                int gridSize = this.game.lookupShortValue(1390);
                int cellWidth = this.currentScreen.getWidth() / gridSize;
                int cellHeight = this.currentScreen.getHeight() / gridSize;
                int left = this.getWidth() - this.currentScreen.getWidth() >> 1;

                g.setColor(-1);
                g.fillRect(0, 16, this.getWidth(), this.getHeight() - 32);
                g.drawImage(this.currentScreen, left, 17, 20);

                for (int column = gridSize; column-- > 0;) {
                    for (int row = gridSize; row-- > 0;) {
                        // Cells are stored row by row: index row * gridSize + column.
                        if ((this.fieldGrid[this.selectedRegion][row * gridSize + column][0] & 0xf) != 0) {
                            g.setColor(this.getColor(1060
                                    + ((this.fieldGrid[this.selectedRegion][row * gridSize + column][0] & 0xf) - 1 << 2)));

                            // Hatching draws every odd line of the cell.
                            for (int y = cellHeight; y-- > 0;) {
                                if (y % 2 != 0) {
                                    g.drawLine(column * cellWidth + left, row * cellHeight + 17 + y,
                                            (column + 1) * cellWidth + left, row * cellHeight + 17 + y);
                                }
                            }

                            // Icon 2 marks a producing cell (both flags), icon 1 a prepared one,
                            // and icon 0 plain ownership.
                            if ((this.fieldGrid[this.selectedRegion][row * gridSize + column][0] & 0xf0) == 48) {
                                g.drawImage(this.tileImages[2], column * cellWidth + left + (cellWidth >> 1),
                                        row * cellHeight + 17 + (cellHeight >> 1), 3);
                            } else if ((this.fieldGrid[this.selectedRegion][row * gridSize + column][0] & 0xf0) == 16) {
                                g.drawImage(this.tileImages[1], column * cellWidth + left + (cellWidth >> 1),
                                        row * cellHeight + 17 + (cellHeight >> 1), 3);
                            } else {
                                g.drawImage(this.tileImages[0], column * cellWidth + left + (cellWidth >> 1),
                                        row * cellHeight + 17 + (cellHeight >> 1), 3);
                            }
                        }

                        g.setColor(0);
                        g.drawRect(column * cellWidth + left, row * cellHeight + 17, cellWidth, cellHeight);
                    }
                }

                g.setColor(this.getColor(1004));
                g.drawRect(this.selectedCell % gridSize * cellWidth + left, this.selectedCell / gridSize * cellHeight + 17,
                        cellWidth, cellHeight);

                this.drawScrollingText(g, this.game.getText(310 + this.selectedRegion));
            } else if (this.screenState == 4) {
                // Auto-repeat: about every 256 ms while a key is held, the step doubles until it
                // reaches 1024 and withdrawAmount moves by it within [0, stock].
                if (this.scrollDirection != 0 && System.currentTimeMillis() - this.lastTime >> 8 > 0L) {
                    this.lastTime = System.currentTimeMillis();

                    // Doubling goes 1, 2, 4 and so on up to 1024, then stays.
                    if (Math.abs(this.scrollDirection) < 1000) {
                        this.scrollDirection <<= 1;
                    }

                    if (this.scrollDirection > 0) {
                        this.withdrawAmount = Math.min(this.withdrawAmount + this.scrollDirection,
                                this.storage[0][this.selectedRegion][1]);
                    } else {
                        this.withdrawAmount = Math.max(this.withdrawAmount + this.scrollDirection, 0);
                    }
                }

                // The displayed proceeds follow the amount on every paint.
                this.amount = this.withdrawAmount * this.unitPrices[this.selectedRegion];

                g.setColor(-1);
                g.fillRect(0, 16, this.getWidth(), this.getHeight() - 32);
                g.drawImage(this.currentScreen, this.getWidth() >> 1, this.getHeight() >> 1, 3);
                g.setColor(0);
                g.drawString(this.game.getText(561), 0, 24, 20);
                g.drawString(this.game.getText(559), 0, 34, 20);
                g.drawString(this.game.getText(560), 0, 44, 20);
                g.drawLine(0, 54, this.getWidth(), 54);
                g.drawString(this.game.getText(562), 0, 58, 20);
                g.drawLine(0, 68, this.getWidth(), 68);
                g.drawString(this.game.getText(563), 0, 72, 20);
                g.drawLine(0, 82, this.getWidth(), 82);
                g.drawLine(0, 84, this.getWidth(), 84);

                g.drawString(String.valueOf(this.unitPrices[this.selectedRegion]), this.getWidth(), 24, 24);
                g.drawString(this.formatMoney(this.storage[0][this.selectedRegion][1]), this.getWidth(), 34, 24);
                g.drawString(this.formatMoney(this.storage[0][this.selectedRegion][0]), this.getWidth(), 44, 24);
                g.drawString(this.formatMoney(this.amount), this.getWidth(), 72, 24);
                g.setColor(this.getColor(1004));
                g.drawString(this.formatMoney(this.withdrawAmount), this.getWidth(), 58, 24);

                // Arrow size is the font height rounded down to even, so half of it is a whole
                // pixel count.
                int arrowSize = this.font.getHeight() & ~1;
                int arrowX = this.getWidth() - this.font.stringWidth(this.formatMoney(this.withdrawAmount)) - arrowSize - 5;
                int baseY = 58;
                int arrowY = baseY - 1;

                g.setColor(this.getColor(1008));

                // The up arrow shows only if the amount can rise, and the down arrow only if it
                // can fall.
                for (int direction = 2; direction-- > 0;) {
                    if ((direction & 1) == 0 && this.withdrawAmount > 0
                            || (direction & 1) == 1 && this.withdrawAmount < this.storage[0][this.selectedRegion][1]) {
                        g.drawLine(arrowX, arrowY + (arrowSize >> 1), arrowX + arrowSize, arrowY + (arrowSize >> 1));
                        g.drawLine(arrowX, arrowY + (arrowSize >> 1), arrowX + (arrowSize >> 1),
                                baseY + ((direction & 1) == 0 ? arrowSize : 0));
                        g.drawLine(arrowX + arrowSize, arrowY + (arrowSize >> 1), arrowX + (arrowSize >> 1),
                                baseY + ((direction & 1) == 0 ? arrowSize : 0));
                    }

                    arrowY += 2;
                }

                // Confirm and cancel buttons for the sale; fire then starts action 6 with this
                // choice.
                int[] widths = new int[2];
                String[] labels = new String[] { this.game.getText(205), this.game.getText(206) };

                widths[0] = this.font.stringWidth(labels[0]);
                widths[1] = this.font.stringWidth(labels[1]);
                int buttonHeight = this.font.getSize() + 2;
                int buttonY = 93;

                for (int button = 0; button < 2; button++) {
                    int buttonX;
                    if (button == 0) {
                        buttonX = 0;
                    } else {
                        buttonX = widths[0] + 15;
                    }

                    g.setColor(this.getColor(1012));
                    g.fillRoundRect(buttonX, buttonY - 5, widths[button] + 10, buttonHeight + 10, 10, 10);
                    g.setColor(this.getColor(1008));
                    if (button == this.selectedChoice) {
                        g.fillRoundRect(2 + buttonX, 2 + buttonY - 5, widths[button] - 4 + 10, buttonHeight + 10 - 4,
                                10, 10);
                        g.setColor(this.getColor(1000));
                    } else {
                        g.drawRoundRect(2 + buttonX, 2 + buttonY - 5, widths[button] - 4 + 10, buttonHeight + 10 - 4,
                                10, 10);
                        g.setColor(this.getColor(1008));
                    }
                    g.drawString(labels[button], buttonX + 5, buttonY, 20);
                    g.setColor(this.getColor(1000));
                    g.drawRoundRect(3 + buttonX, 3 + buttonY - 5, widths[button] - 6 + 10, buttonHeight + 10 - 6, 10,
                            10);
                }
            } else if (this.screenState == 5) {
                // Charts: draws row viewIndex from month 0 to currentTurn as bars and a line, with
                // a cursor at graphCursor showing its month and value.
                int left = 5;
                int top = 18;
                int graphWidth = this.getWidth() - 10;
                int graphHeight = this.getHeight() - 60;
                long max = 0L;
                // Starting max at 0 and min at -1 keeps the range at least 1, so the scaling below
                // never divides by zero.
                long min = -1L;
                int[][] points = new int[this.statsHistory[0].length][2];

                g.setColor(-1);
                g.fillRect(0, 16, this.getWidth(), this.getHeight() - 32);
                g.drawImage(this.currentScreen, this.getWidth() >> 1, this.getHeight() >> 1, 3);
                this.drawScrollingText(g, new StringBuffer()
                        .append(this.game.getText(this.viewIndex < 6 ? 320 + this.viewIndex : 330)).append(" ")
                        .append(String.valueOf(this.viewIndex + 1)).append("/").append(String.valueOf(7)).toString());

                g.setColor(0);
                g.drawRect(left, top, graphWidth, graphHeight);
                graphHeight -= 4;
                top += 2;

                if (this.currentTurn >= 0) {
                    for (int turn = this.currentTurn + 1; turn-- > 0;) {
                        max = Math.max(this.statsHistory[this.viewIndex][turn], max);
                        min = Math.min(this.statsHistory[this.viewIndex][turn], min);
                    }

                    long range = Math.abs(max - min);
                    // The column spacing divides the width by the number of months shown, at least
                    // 1.
                    int step = graphWidth / (this.currentTurn > 1 ? this.currentTurn : 1);
                    g.setStrokeStyle(1);

                    for (int turn = this.currentTurn + 1; turn-- > 0;) {
                        // Scales each value into the graph height measured up from the bottom.
                        int y = top + graphHeight - (int) (graphHeight * (this.statsHistory[this.viewIndex][turn] - min)
                                / range);
                        points[turn][0] = left + turn * step;
                        points[turn][1] = y;
                        g.drawLine(left + turn * step, top + graphHeight, left + turn * step, y);
                    }

                    g.setStrokeStyle(0);
                    g.setColor(this.getColor(1004));

                    // Joins neighbouring points from the newest month backward.
                    for (int turn = this.currentTurn + 1; turn-- > 1;) {
                        g.drawLine(points[turn][0], points[turn][1], points[turn - 1][0], points[turn - 1][1]);
                    }

                    int markY = top + graphHeight
                            - (int) (graphHeight * (this.statsHistory[this.viewIndex][this.graphCursor] - min) / range);
                    g.setColor(255);
                    g.fillRect(left + this.graphCursor * step - 2, markY - 2, 4, 4);
                    g.drawLine(left, markY, left + this.graphCursor * step, markY);
                    g.drawLine(left + this.graphCursor * step, top + graphHeight, left + this.graphCursor * step, markY);

                    // Columns count back from the current month: month 2, turn 5 and cursor 0 give
                    // -3, wrapped to 9.
                    int month = this.calendar[0] - this.currentTurn + this.graphCursor;
                    if (month < 0) {
                        month += 12;
                    }

                    g.drawString(this.game.getText(340 + month), 5, 90, 20);
                    g.drawString(this.formatMoney(this.statsHistory[this.viewIndex][this.graphCursor]), 5, 100, 20);
                }
            } else if (this.screenState == 6) {
                // News: text 500 plus the low nibble, with a name appended when bit 7 is set, the
                // player's for bits 4 to 6 at 0, otherwise text 449 plus that value.
                g.drawImage(this.currentScreen, 0, 16, 20);
                g.setColor(0);
                g.drawString(new StringBuffer().append(this.game.getText((this.eventCode & 0xf) + 500))
                        .append((this.eventCode & 0x80) != 0
                                ? new StringBuffer().append(" ")
                                        .append((this.eventCode & 0x70) == 0 ? this.playerName
                                                : this.game.getText(449 + ((this.eventCode & 0x70) >> 4)))
                                        .toString()
                                : "")
                        .toString(), (this.getWidth() >> 1) + 1, 41, 17);

                this.drawScrollingText(g, this.game.getText(564));
            } else if (this.screenState == 7) {
                // Contract detail for contract selectedOption: region, quantity, months left,
                // value, penalty, current stock and the region's production.
                g.setColor(-1);
                g.fillRect(0, 16, this.getWidth(), this.getHeight() - 32);
                g.drawImage(this.currentScreen, this.getWidth() >> 1, this.getHeight() >> 1, 3);

                int gridSize = this.game.lookupShortValue(1390);
                int y = 20;
                int lineHeight = this.font.getSize() + 2;
                int right = this.getWidth() - 5;
                // selectedOption indexes contracts here; screen 7 is only entered with at least
                // one contract.
                int contract = ((Integer) this.contracts.elementAt(this.selectedOption)).intValue();
                int quantity = (contract & ~0xffff) >>> 16;
                int value = quantity * ((contract & 0xf8) >> 3);
                int region = contract & 7;
                int production = 0;

                // Production counts only the player's producing cells, those with a low byte of
                // 49.
                for (int cell = gridSize * gridSize; cell-- > 0;) {
                    if ((this.fieldGrid[region][cell][0] & 0xff) == 49) {
                        production += this.fieldGrid[region][cell][0] & 0xff00;
                    }
                }

                g.setColor(0);
                g.drawString(this.game.getText(565), 5, y, 20);
                g.drawString(this.game.getText(310 + region), right, y, 24);
                g.drawString(this.game.getText(566), 5, y += lineHeight + 5, 20);
                g.drawString(this.formatMoney(quantity), right, y, 24);
                g.drawLine(5, y - 3, right, y - 3);
                g.drawString(this.game.getText(567), 5, y += lineHeight, 20);
                g.drawString(new StringBuffer().append(String.valueOf((contract & 0x1f00) >> 8))
                        .append(this.game.getText(540)).toString(), right, y, 24);
                g.drawString(this.game.getText(568), 5, y += lineHeight, 20);
                g.drawString(this.formatMoney(value), right, y, 24);
                g.drawString(this.game.getText(569), 5, y += lineHeight, 20);
                g.drawString(this.formatMoney(value - (value >> 2)), right, y, 24);
                g.drawString(this.game.getText(559), 5, y += lineHeight + 5, 20);
                g.drawString(this.formatMoney(this.storage[0][region][1]), right, y, 24);
                g.drawLine(5, y - 3, right, y - 3);
                g.drawString(this.game.getText(570), 5, y += lineHeight, 20);
                g.drawString(this.formatMoney(production), right, y, 24);

                this.drawScrollingText(g, new StringBuffer().append(this.game.getText(571)).append(" ")
                        .append(String.valueOf(this.selectedOption + 1)).append("/")
                        .append(String.valueOf(this.contracts.size())).toString());
            } else if (this.screenState == 8) {
                // Balance screen: page 0 lists cash, stock value, property and their sum; page 1
                // lists costs, the fee, revenue and the result. All figures are in thousands with
                // a "t" suffix.
                g.setColor(-1);
                g.fillRect(0, 16, this.getWidth(), this.getHeight() - 32);
                g.drawImage(this.currentScreen, this.getWidth() >> 1, this.getHeight() >> 1, 3);

                int y = 20;
                int lineHeight = this.font.getSize() + 2;
                int right = this.getWidth() - 5;
                int gridSize = this.game.lookupShortValue(1390);

                g.setColor(0);
                g.drawString(this.game.getText(330 + this.chartMode), this.getWidth() >> 1, y, 17);

                if (this.chartMode == 0) {
                    long stock = 0L;
                    long property = 0L;

                    // Sums the values of cells owned by the player (nibble 1) and stock valued at
                    // current prices.
                    for (int region = 8; region-- > 0;) {
                        for (int cell = gridSize * gridSize; cell-- > 0;) {
                            if ((this.fieldGrid[region][cell][0] & 0xf) == 1) {
                                property += this.fieldGrid[region][cell][1];
                            }
                        }
                        stock += this.storage[0][region][1] * this.unitPrices[region];
                    }

                    long stockValue = stock / 1000L;
                    long propertyValue = property / 1000L;

                    g.drawString(this.game.getText(572), 5, y += lineHeight + 5, 20);
                    if (this.balances[0] < 0L) {
                        g.setColor(this.getColor(1004));
                    }
                    g.drawString(new StringBuffer().append(this.formatMoney(this.balances[0] / 1000L)).append("t")
                            .toString(), right, y, 24);
                    g.setColor(0);
                    g.drawLine(5, y - 3, right, y - 3);
                    g.setColor(0);
                    g.drawString(this.game.getText(573), 5, y += lineHeight, 20);
                    g.drawString(new StringBuffer().append(this.formatMoney(stockValue)).append("t").toString(), right,
                            y, 24);
                    g.setColor(0);
                    g.drawString(this.game.getText(574), 5, y += lineHeight, 20);
                    g.drawString(new StringBuffer().append(this.formatMoney(propertyValue)).append("t").toString(),
                            right, y, 24);
                    g.drawString(this.game.getText(575), 5, y += lineHeight + 5, 20);
                    // The total turns to the highlight color when negative.
                    if (this.balances[0] / 1000L + stockValue + propertyValue < 0L) {
                        g.setColor(this.getColor(1004));
                    }
                    g.drawString(new StringBuffer()
                            .append(this.formatMoney(this.balances[0] / 1000L + stockValue + propertyValue)).append("t")
                            .toString(), right, y, 24);
                    g.setColor(0);
                    g.drawLine(5, y - 3, right, y - 3);
                    g.drawLine(5, y + lineHeight + 1, right, y + lineHeight + 1);
                    g.drawLine(5, y + lineHeight + 3, right, y + lineHeight + 3);
                } else if (this.chartMode == 1) {
                    // Monthly result from producing cells, before the fixed fee is subtracted.
                    long revenue = 0L;
                    long costs = 0L;
                    long otherCosts = 0L;

                    for (int region = 8; region-- > 0;) {
                        for (int cell = gridSize * gridSize; cell-- > 0;) {
                            if ((this.fieldGrid[region][cell][0] & 0xff) == 49) {
                                revenue += (this.fieldGrid[region][cell][0] & 0xff00) * this.unitPrices[region];
                                costs += (this.fieldGrid[region][cell][0] & 0xff00)
                                        * this.game.lookupShortValue(1041) + this.game.lookupShortValue(1042) * 1000;
                            }
                        }
                    }

                    // The fee is used unscaled because lookup 1025 is already in thousands,
                    // matching the other "t" figures.
                    long fixedCosts = this.game.lookupShortValue(1025);
                    long revenueValue = revenue / 1000L;
                    long costsValue = costs / 1000L;
                    long otherValue = otherCosts / 1000L;

                    g.drawString(this.game.getText(576), 5, y += lineHeight + 5, 20);
                    if (costsValue > 0L) {
                        g.setColor(this.getColor(1004));
                    }
                    g.drawString(new StringBuffer().append(this.formatMoney(costsValue)).append("t").toString(), right,
                            y, 24);
                    g.setColor(0);
                    g.drawLine(5, y - 3, right, y - 3);
                    g.setColor(0);
                    g.drawString(this.game.getText(578), 5, y += lineHeight, 20);
                    if (fixedCosts > 0L) {
                        g.setColor(this.getColor(1004));
                    }
                    g.drawString(new StringBuffer().append(this.formatMoney(fixedCosts)).append("t").toString(), right,
                            y, 24);
                    g.setColor(0);
                    g.drawString(this.game.getText(579), 5, y += lineHeight + 5, 20);
                    g.drawString(new StringBuffer().append(this.formatMoney(revenueValue)).append("t").toString(),
                            right, y, 24);
                    g.drawLine(5, y - 3, right, y - 3);
                    g.drawString(this.game.getText(575), 5, y += lineHeight + 5, 20);
                    if (revenueValue - costsValue - otherValue - fixedCosts < 0L) {
                        g.setColor(this.getColor(1004));
                    }
                    g.drawString(new StringBuffer()
                            .append(this.formatMoney(revenueValue - costsValue - otherValue - fixedCosts)).append("t")
                            .toString(), right, y, 24);
                    g.setColor(0);
                    g.drawLine(5, y - 3, right, y - 3);
                    g.drawLine(5, y + lineHeight + 1, right, y + lineHeight + 1);
                    g.drawLine(5, y + lineHeight + 3, right, y + lineHeight + 3);
                }

                this.drawScrollingText(g, new StringBuffer().append(this.game.getText(580)).append(" ")
                        .append(String.valueOf(this.chartMode + 1)).append("/").append(String.valueOf(2)).toString());
            } else if (this.screenState == 10) {
                // Ranking: bars sized by each player's total relative to the leader's, growing
                // with scrollOffset so they animate in.
                g.setColor(this.getColor(1000));
                g.fillRect(0, 16, this.getWidth(), this.getHeight() - 32);
                g.drawImage(this.currentScreen, this.getWidth() >> 1, this.getHeight() >> 1, 3);
                // Grows 4 pixels per paint, up to the width minus 10.
                this.scrollOffset = Math.min(this.getWidth() - 10, this.scrollOffset + 4);
                long[] totals = this.computeBalances();

                // Finds the index with the highest total, which scales every bar.
                this.cursorX = 0;
                for (int player = totals.length; player-- > 0;) {
                    this.cursorX = totals[player] > totals[this.cursorX] ? player : this.cursorX;
                }

                for (int player = totals.length; player-- > 0;) {
                    if (this.playerActive[player] >= 0) {
                        g.setColor(totals[player] >= 0L ? 42752 : this.getColor(1008));
                        // Fill and outline are limited by scrollOffset times 4 and 8, so the
                        // outline reaches full length first.
                        g.fillRect(5, 25 + player * 20 - 4, (int) Math.min(Math.abs(totals[player])
                                * (this.getWidth() - 10) / totals[this.cursorX], this.scrollOffset << 2), 15);
                        g.setColor(totals[player] >= 0L ? 28672 : 458752);
                        g.drawRect(5, 25 + player * 20 - 4, (int) Math.min(Math.abs(totals[player])
                                * (this.getWidth() - 10) / totals[this.cursorX], this.scrollOffset << 3), 15);

                        this.drawOutlinedText(g, player == 0 ? this.playerName : this.game.getText(529 + player), 10,
                                25 + player * 20, 20, 1, this.getColor(1060 + (player << 2)),
                                totals[player] >= 0L ? 28672 : 7340032, false);
                    }
                }

                g.setColor(0);
                // Months played count years times 12 plus the current month.
                g.drawString(new StringBuffer().append(String.valueOf(this.calendar[2] * 12 + this.calendar[0]))
                        .append(this.game.getText(581)).toString(), 5, 101, 20);
                this.drawScrollingText(g, this.game.getText(582));
            }

            // HUD on normal screens: cash at the top right (highlight colors when negative), the
            // money icon, the month name and the day.
            if (this.screenState != 9) {
                g.setColor(this.balances[0] < 0L ? this.getColor(1004) : 0);

                this.drawOutlinedText(g, new StringBuffer().append(this.formatMoney(this.balances[0])).append(" $")
                        .toString(), this.getWidth() - 5, 4, 24, 1,
                        this.balances[0] < 0L ? this.getColor(1008) : this.getColor(1000),
                        this.balances[0] < 0L ? this.getColor(1012) : 0, false);

                g.setColor(0);
                g.drawImage(this.moneyIcon, 104, 99, 20);
                g.drawString(this.game.getText(340 + this.calendar[0]), 115, 106, 17);
                g.drawString(String.valueOf(this.calendar[1]), 115, 116, 17);
            } else if (this.phase == 1) {
                // Drilling view: a center guide line, the drill head at the cursor, the shaft
                // above it, the remaining depth and the drift gauge.
                g.drawImage(this.currentScreen, 0, 0, 20);
                g.setColor(0);
                g.setStrokeStyle(1);
                g.drawLine(this.getWidth() >> 1, 0, this.getWidth() >> 1, this.getHeight());
                g.setStrokeStyle(0);
                // The head image flips when scrollOffset passes 5, which animates it.
                g.drawImage(this.tileImages[this.scrollOffset > 5 ? 2 : 1], this.cursorX, this.cursorY, 17);

                // Draws the shaft one pixel row at a time from the top down to the head.
                for (int y = this.cursorY; y-- > 0;) {
                    g.drawImage(this.tileImages[0], this.cursorX, y, 17);
                }

                // Remaining distance to row 90, times 32, shown in meters; row 40 shows 1600.
                int depth = 90 - this.cursorY << 5;
                this.drawOutlinedText(g, new StringBuffer().append(String.valueOf(depth)).append("m").toString(), 5, 5,
                        20, 1, 0, this.getColor(1000), false);
                // The gauge shows the built-up drift that sets the cost.
                this.drawSpeed(this.blocked, g);
            } else if (this.phase == 2 && this.moveProgress >= 0) {
                // Pipe view: tiles by type, the flow traced from the start to the current tile,
                // and a partial bar for the progress inside it.
                g.drawImage(this.currentScreen, 0, 0, 20);

                // Each of 7 tile types loads its image once per frame and draws every tile with
                // that low nibble; images 100 to 105 and 113.
                for (int type = 7; type-- > 0;) {
                    this.tileImages[0] = type < 6 ? this.resources.loadImage(100 + type) : this.resources.loadImage(113);

                    for (int row = this.mapTiles.length; row-- > 0;) {
                        // The board is square, so the row count also bounds the columns.
                        for (int column = this.mapTiles.length; column-- > 0;) {
                            if ((this.mapTiles[row][column] & 0xf) == type) {
                                g.drawImage(this.tileImages[0], column * 20, row * 20, 20);
                            }
                        }
                    }
                }

                // Trace the pipe from the start up to the current flow position.
                int steps = 0;
                int[] pos = { this.startPos[0], this.startPos[1] };
                int more = 1;

                while (more != 0) {
                    // The trace stops at the current flow tile or after 40 steps, which also ends
                    // loops in the pipe.
                    more = pos[1] == this.playerPos[1] && pos[0] == this.playerPos[0] || steps++ >= 40 ? 0 : 1;
                    int[][] directions = this.getDirections(this.mapTiles[pos[0]][pos[1]]);
                    // Flow through a free or obstacle tile sets blocked, which updateGame turns
                    // into a failure.
                    if (this.mapTiles[pos[0]][pos[1]] == -9 || this.mapTiles[pos[0]][pos[1]] == 6) {
                        this.blocked = 1;
                    }

                    // On the current tile, the first half is drawn only past 10 progress and the
                    // second half never; the partial bar below covers the rest.
                    for (int half = 2; half-- > 0;) {
                        if (more == 0 && (this.moveProgress < 10 || half != 0)) {
                            continue;
                        }
                        // Horizontal halves are 10 by 4 at y 7, vertical halves 4 by 10 at x 7;
                        // the side value and the half choose the 0 or 10 offset.
                        g.fillRect(pos[1] * 20 + (directions[half][0] > 0
                                ? directions[half][1] > 0 ? half > 0 ? 10 : 0 : half > 0 ? 0 : 10 : 7),
                                pos[0] * 20 + (directions[half][0] > 0 ? 7
                                        : directions[half][1] > 0 ? half > 0 ? 10 : 0 : half > 0 ? 0 : 10),
                                directions[half][0] > 0 ? 10 : 4, directions[half][0] > 0 ? 4 : 10);
                    }

                    // Unchecked stepping only follows pieces for drawing, without setting blocked.
                    pos = this.followPipe(pos[1], pos[0], false);
                }

                // The current tile is checked again, since the trace may stop early at 40 steps.
                int[][] directions = this.getDirections(this.mapTiles[this.playerPos[0]][this.playerPos[1]]);
                if (this.mapTiles[this.playerPos[0]][this.playerPos[1]] == -9
                        || this.mapTiles[this.playerPos[0]][this.playerPos[1]] == 6) {
                    this.blocked = 1;
                }

                g.setColor(0);
                // Progress 1 to 10 is in the first half and 11 to 19 in the second; 0 gives -1 /
                // 10 = 0.
                int half = (this.moveProgress - 1) / 10;
                // Length of the growing bar inside the current half, 0 to 9 pixels.
                int progress = this.moveProgress % 10;

                // Offsets like 20 - progress keep the growing end on the far side of the half, so
                // the bar grows in the flow's direction.
                g.fillRect(this.playerPos[1] * 20 + (directions[half][0] > 0
                        ? directions[half][1] > 0 ? half > 0 ? 10 : 0 : half > 0 ? 10 - progress : 20 - progress : 7),
                        this.playerPos[0] * 20 + (directions[half][0] > 0 ? 7
                                : directions[half][1] > 0 ? half > 0 ? 10 : 0 : half > 0 ? 10 - progress : 20 - progress),
                        directions[half][0] > 0 ? Math.min(this.moveProgress % 10, 10) : 4,
                        directions[half][0] > 0 ? 4 : Math.min(this.moveProgress % 10, 10));
            }
        }

        // The menu is drawn over the base screen and under any dialog.
        if (this.menuVisible && this.menuItems != null) {
            this.drawMenu(g);
        }

        if (this.message.length() > 0) {
            // The drilling offer's right button has its own label.
            if (this.pendingAction == 5) {
                this.drawDialog(g, this.game.getText(205), this.game.getText(610));
            } else {
                this.drawMessage(g);
            }
        }
    }

    /**
     * Runs the highlighted item of the open menu, based on screenState and menuId; the menu closes
     * first, and submenus or dialogs opened here replace it.
     */
    private void selectMenuItem() {
        this.menuVisible = false;

        // Screen 1 menus: 3 reports, 4 to 6 and 9 the attack chain, 10 the game mode.
        if (this.screenState == 1) {
            // Reports: contracts (only with at least one), balance and charts each load image 48
            // and spend a day.
            if (this.menuId == 3) {
                if (this.menuIndex == 0) {
                    if (this.contracts.size() > 0) {
                        this.currentScreen = null;
                        Runtime.getRuntime().gc();
                        this.selectedOption = 0;
                        this.currentScreen = this.resources.loadImage(48);
                        this.screenState = 7;
                        this.advanceDays(1);
                    } else {
                        this.showMessage(this.game.getText(583), 0, (byte) 0, 1);
                    }
                } else if (this.menuIndex == 1) {
                    this.currentScreen = null;
                    Runtime.getRuntime().gc();
                    this.currentScreen = this.resources.loadImage(48);
                    this.screenState = 8;
                    this.advanceDays(1);
                } else if (this.menuIndex == 2) {
                    this.currentScreen = null;
                    Runtime.getRuntime().gc();
                    this.currentScreen = this.resources.loadImage(48);
                    this.screenState = 5;
                    this.advanceDays(1);
                }
            } else if (this.menuId == 4) {
                // Menu 4 leads to the defence menu 5 or the attack menu 6, remembering the choice
                // in savedChoice.
                if (this.menuIndex == 0) {
                    this.savedChoice = (byte) (this.menuId << 4 | this.menuIndex);
                    this.openMenu(5);
                } else if (this.menuIndex == 1) {
                    this.savedChoice = (byte) (this.menuId << 4 | this.menuIndex);
                    this.openMenu(6);
                }
            } else if (this.menuId == 5) {
                // Defence: 0 offers clearing a blocked cell (action 14), 1 offers finding the
                // attacker (action 15) for lookup 1046 thousand or penalty / lookup 1045 thousand
                // if larger.
                if (this.menuIndex == 0) {
                    this.savedChoice = (byte) (this.menuId << 4 | this.menuIndex);
                    this.showMessage(new StringBuffer().append(this.game.getText(585)).append(" ")
                            .append(this.formatMoney(this.game.lookupShortValue(1029) * 1000)).append("$")
                            .toString(), 1, (byte) 14, 0);
                } else if (this.menuIndex == 1) {
                    // amount is set inside the message and charged by action 15.
                    this.showMessage(new StringBuffer().append(this.game.getText(584))
                            .append(this.formatMoney(this.amount = Math.max(this.penalty
                                    / this.game.lookupShortValue(1045), this.game.lookupShortValue(1046)) * 1000))
                            .toString(), 1, (byte) 15, 1);
                }
            } else if (this.menuId == 6) {
                // Both attack kinds go through the opponent list, and savedChoice keeps which kind
                // was picked.
                if (this.menuIndex == 0 || this.menuIndex == 1) {
                    this.savedChoice = (byte) (this.menuId << 4 | this.menuIndex);
                    this.openMenu(9);
                }
            } else if (this.menuId == 9) {
                // The last entry is the way back and only closes the menu.
                if (this.menuIndex < this.menuItems.length - 1) {
                    int visible = 0;
                    // Maps the visible index back to a player id while skipping removed ones: with
                    // opponent 2 removed, index 1 means player 3.
                    for (int player = 1; player < this.playerActive.length; player++) {
                        if (this.playerActive[player] >= 0) {
                            if (visible == this.menuIndex) {
                                this.cursorX = player;
                            }
                            visible++;
                        }
                    }

                    // Attack kind 0 becomes the cell attack (action 13) and kind 1 the storage
                    // attack (action 12); the shown price is an eighth of cash, at least the fee.
                    if ((this.savedChoice & 0xf) == 0) {
                        this.showMessage(new StringBuffer().append(this.game.getText(585)).append(" ")
                                .append(this.formatMoney(Math.max(this.balances[0] >> 3,
                                        this.game.lookupShortValue(1027) * 1000)))
                                .append("$").toString(), 1, (byte) 13, 0);
                        return;
                    }
                    if ((this.savedChoice & 0xf) == 1) {
                        this.showMessage(new StringBuffer().append(this.game.getText(585)).append(" ")
                                .append(this.formatMoney(Math.max(this.balances[0] >> 3,
                                        this.game.lookupShortValue(1028) * 1000)))
                                .append("$").toString(), 1, (byte) 12, 0);
                    }
                    return;
                }
            } else if (this.menuId == 10) {
                // The mode index becomes gameMode, and help alert 1 follows.
                this.gameMode = this.menuIndex;
                this.showAlertDialog(1);
            }
        } else if (this.screenState == 2) {
            // Screen 2 menus: menuId -1 is the storage-size list, and menu 0 holds enter, sell,
            // buy storage and back.
            if (this.menuId == -1) {
                this.showMessage(new StringBuffer().append(this.game.getText(586))
                        .append(this.formatMoney(this.game.lookupShortValue(1421 + this.game.lookupShortValue(1420)
                                + this.menuIndex) * 1000))
                        .append(" $").toString(), 1, (byte) 4, 2);
            } else if (this.menuIndex == 0) {
                // Entering a region builds its grid background, starts at cell 0 and spends a day.
                this.currentScreen = null;
                Runtime.getRuntime().gc();
                this.buildBackground(126, 92);
                this.selectedCell = 0;
                this.screenState = 3;
                this.advanceDays(1);
                // The high half of the flag, 14, selects help texts 814 and 815.
                this.showAlertDialog(917632);
            } else if (this.menuIndex == 1) {
                // Sales are blocked after a pipe check until the next turn.
                if (this.eventLock) {
                    this.showMessage(this.game.getText(599), 0, (byte) 0, 0);
                } else if (this.storage[0][this.selectedRegion][1] > 0 && this.storage[0][this.selectedRegion][0] > 0) {
                    this.selectedChoice = 0;
                    this.withdrawAmount = this.storage[0][this.selectedRegion][1];
                    this.currentScreen = null;
                    Runtime.getRuntime().gc();
                    this.currentScreen = this.resources.loadImage(48);
                    this.screenState = 4;
                } else {
                    this.showMessage(this.game.getText(600), 0, (byte) 0, 0);
                }
            } else if (this.menuIndex == 2) {
                // Storage size options are offered only while capacity is below 10,000,000; the
                // count covers options that would not pass that limit.
                if (this.storage[0][this.selectedRegion][0] < 10000000) {
                    int count = 0;
                    // Counts fitting options among all lookup 1420 options; the list then shows
                    // the first count sizes.
                    for (int i = this.game.lookupShortValue(1420); i-- > 0;) {
                        if (this.game.lookupShortValue(1421 + i) * 1000 + this.storage[0][this.selectedRegion][0]
                                <= 10000000) {
                            count++;
                        }
                    }

                    if (count > 0) {
                        // The list is built in ascending option order, so menuIndex matches the
                        // option index that action 4 uses.
                        String[] items = new String[count];
                        for (int i = count; i-- > 0;) {
                            items[i] = new StringBuffer()
                                    .append(this.formatMoney(this.game.lookupShortValue(1421 + i) * 1000))
                                    .append("brl").toString();
                        }
                        this.setMenu(items);
                        return;
                    }
                    this.showMessage(this.game.getText(587), 0, (byte) 0, 0);
                    return;
                }
                this.showMessage(this.game.getText(587), 0, (byte) 0, 0);
            } else if (this.menuIndex == 4) {
                this.currentScreen = null;
                Runtime.getRuntime().gc();
                this.currentScreen = this.resources.loadImage(38);
                this.selectedOption = 0;
                this.screenState = 1;
            }
        } else if (this.screenState == 3) {
            // Free cell menu: buy (2 days), inspect for lookup 1024 thousand (1 day) or back;
            // cells owned by opponents never reach this menu.
            if ((this.fieldGrid[this.selectedRegion][this.selectedCell][0] & 0xf) == 0) {
                if (this.menuIndex == 0) {
                    this.showMessage(new StringBuffer().append(this.game.getText(588))
                            .append(this.formatMoney(this.fieldGrid[this.selectedRegion][this.selectedCell][1]))
                            .append(" $").toString(), 1, (byte) 2, 2);
                } else if (this.menuIndex == 1) {
                    this.showMessage(new StringBuffer().append(this.game.getText(589))
                            .append(this.formatMoney(this.game.lookupShortValue(1024) * 1000))
                            .append(this.game.getText(590)).toString(), 1, (byte) 1, 1);
                } else if (this.menuIndex == 3) {
                    this.currentScreen = null;
                    Runtime.getRuntime().gc();
                    this.currentScreen = this.resources.loadImage(33);
                    this.screenState = 2;
                }
            } else if ((this.fieldGrid[this.selectedRegion][this.selectedCell][0] & 0xf) == 1) {
                // Own cell menu: prepare, sell, drill, info and back, each spending the days
                // passed to showMessage.
                if (this.menuIndex == 0) {
                    // Preparing is offered only once; a prepared cell shows text 592.
                    if ((this.fieldGrid[this.selectedRegion][this.selectedCell][0] & 0x10) == 0) {
                        this.showMessage(new StringBuffer().append(this.game.getText(591))
                                .append(this.formatMoney(this.fieldGrid[this.selectedRegion][this.selectedCell][1] >> 1))
                                .append(" $").toString(), 1, (byte) 3, 1);
                    } else {
                        this.showMessage(this.game.getText(592), 0, (byte) 0, 1);
                    }
                } else if (this.menuIndex == 1) {
                    this.showMessage(this.game.getText(593), 1, (byte) 8, 1);
                } else if (this.menuIndex == 2) {
                    if ((this.fieldGrid[this.selectedRegion][this.selectedCell][0] & 0x10) == 0) {
                        this.showMessage(this.game.getText(594), 0, (byte) 0, 1);
                    } else if ((this.fieldGrid[this.selectedRegion][this.selectedCell][0] & 0x20) == 0) {
                        // Drilling needs a prepared, undrilled cell; its price is lookup 1043
                        // thousand plus a random part up to lookup 1044 thousand, and the offer
                        // takes 6 days.
                        this.showMessage(new StringBuffer().append(this.game.getText(595))
                                .append(this.formatMoney(this.amount = MainMidlet.nextRandom(this.game
                                        .lookupShortValue(1044) * 1000) + this.game.lookupShortValue(1043) * 1000))
                                .append(" $").toString(), 1, (byte) 5, 6);
                    } else {
                        this.showMessage(this.game.getText(596), 0, (byte) 0, 0);
                    }
                } else if (this.menuIndex == 3) {
                    this.showMessage(this.describeCell(this.selectedRegion, this.selectedCell), 0, (byte) 0, 1);
                } else if (this.menuIndex == 5) {
                    this.currentScreen = null;
                    Runtime.getRuntime().gc();
                    this.currentScreen = this.resources.loadImage(33);
                    this.screenState = 2;
                    this.advanceDays(1);
                }
            }
        }
    }

    /**
     * Swaps the background image, freeing the old one first, and sets the menu option and screen
     * state.
     */
    public void setScreen(int imageId, int option, byte state) {
        this.currentScreen = null;
        Runtime.getRuntime().gc();
        this.currentScreen = this.resources.loadImage(imageId);
        this.selectedOption = (byte) option;
        this.screenState = state;
    }

    /**
     * Handles one press on the game screen: left soft key and game-over handling first, then
     * number-key shortcuts, then the dialog, the menu or the current screen, in that order.
     */
    public void handleKeyInput(long keys) {
        // Keys are ignored while the MIDlet shows another screen or a help alert is up.
        if (this.game.currentScreen != 2) {
            return;
        }
        // The alert itself takes the keys.
        if (this.alert != null && this.alert.isShown()) {
            return;
        }

        // With no action pending, the left soft key leaves the game, forcing a full redraw when
        // the canvas returns.
        if (this.pendingAction == 0) {
            if ((keys & 0x4000L) > 0L) {
                this.dirty = true;
            }
            this.handleLeftSoftKey(keys);
        }
        // A finished game ignores every other key.
        if (this.finished) {
            return;
        }
        // The first key after the game ends shows the game-over screen and loops sound 64.
        if (this.gameOver) {
            this.finished = true;
            this.playSound(64, true);
            return;
        }

        // Number keys jump directly to the main screens.
        if (this.screenState != 9 && this.pendingAction == 0 && !this.menuVisible) {
            // Single-key shortcuts: 1 map, 3 month end, 7 reports, 9 actions menu, 0 a hint, pound
            // offers, star news; each shows its help alert once.
            if (keys == 2L) {
                this.setScreen(33, 0, (byte) 2);
                // 131074 is (2 << 16) | 2: the high half selects help texts 802 and 803, and the
                // whole value is the pendingAlerts mask.
                this.showAlertDialog(131074);
            } else if (keys == 8L) {
                this.setScreen(38, 1, (byte) 1);
                this.showAlertDialog(262148);
                this.showMessage(this.game.getText(597), 1, (byte) 100, 0);
            } else if (keys == 128L) {
                this.setScreen(38, 5, (byte) 1);
                this.showAlertDialog(786496);
                this.openMenu(3);
            } else if (keys == 512L) {
                this.setScreen(38, 2, (byte) 1);
                this.showAlertDialog(393224);
                this.openMenu(4);
            } else if (keys == 1L) {
                this.showMessage(this.game.getText(598), 0, (byte) 0, 0);
            } else if (keys == 2048L) {
                this.setScreen(38, 3, (byte) 1);
                this.showAlertDialog(524304);
                this.showNextAlert();
            } else if (keys == 1024L) {
                this.setScreen(49, 4, (byte) 6);
                this.showAlertDialog(655392);
            }
        }

        // Dialog keys: fire or the right soft key close it keeping the choice, left and right
        // toggle between two buttons, and the left soft key picks the second button and closes it.
        if (this.message.length() > 0) {
            if (keys != 32L && (keys & 0x8000L) <= 0L) {
                if (keys != 16L && keys != 64L) {
                    if ((keys & 0x4000L) > 0L) {
                        this.selectedChoice = 1;
                        this.message = "";
                    }
                } else {
                    // A single-button dialog always stays on button 0.
                    this.selectedChoice = this.choiceCount == 0 ? (byte) 0 : (byte) ((this.selectedChoice + 1) % 2);
                }
            } else {
                this.message = "";
            }
        } else if (this.menuVisible) {
            // Menu: up and down wrap around the items, and fire or the right soft key select.
            if (keys != 32L && (keys & 0x8000L) <= 0L) {
                if (keys == 4L) {
                    // menuIndex 0 wraps to the last item.
                    this.menuIndex = this.menuIndex == 0 ? (byte) (this.menuItems.length - 1) : (byte) (this.menuIndex - 1);
                } else if (keys == 256L) {
                    this.menuIndex = this.menuIndex == this.menuItems.length - 1 ? (byte) 0 : (byte) (this.menuIndex + 1);
                }
            } else {
                this.selectMenuItem();
            }
        } else if (this.screenState == 9) {
            // Mini game: directions are stored for the next updateGame, and fire becomes FIRE.
            if (keys != 32L && (keys & 0x8000L) <= 0L) {
                if (keys == 16L) {
                    this.inputAction = LEFT;
                } else if (keys == 64L) {
                    this.inputAction = RIGHT;
                } else if (keys == 4L) {
                    this.inputAction = UP;
                } else if (keys == 256L) {
                    this.inputAction = DOWN;
                }
            } else {
                this.inputAction = FIRE;
            }
        } else if (this.screenState == 1) {
            // Main menu: the option count comes from lookup 1100, left or up goes back and right
            // or down forward, both wrapping; fire runs the option.
            if (keys != 32L && (keys & 0x8000L) <= 0L) {
                if (keys != 16L && keys != 4L) {
                    if (keys == 64L || keys == 256L) {
                        this.selectedOption = this.selectedOption < this.game.lookupShortValue(1100) - 1
                                ? (byte) (this.selectedOption + 1) : (byte) 0;
                    }
                } else {
                    this.selectedOption = this.selectedOption > 0 ? (byte) (this.selectedOption - 1)
                            : (byte) (this.game.lookupShortValue(1100) - 1);
                }
            } else {
                // Options 0 to 5 mirror the number-key shortcuts: map, month end, actions, offers,
                // news and reports.
                switch (this.selectedOption) {
                    case 0:
                        this.currentScreen = null;
                        Runtime.getRuntime().gc();
                        this.currentScreen = this.resources.loadImage(33);
                        this.screenState = 2;
                        this.showAlertDialog(131074);
                        break;
                    case 1:
                        this.showAlertDialog(262148);
                        this.showMessage(this.game.getText(597), 1, (byte) 100, 0);
                        break;
                    case 2:
                        this.showAlertDialog(393224);
                        this.openMenu(4);
                        break;
                    case 3:
                        this.showAlertDialog(524304);
                        this.showNextAlert();
                        break;
                    case 4:
                        this.currentScreen = null;
                        Runtime.getRuntime().gc();
                        this.currentScreen = this.resources.loadImage(49);
                        this.screenState = 6;
                        this.showAlertDialog(655392);
                        break;
                    case 5:
                        this.showAlertDialog(786496);
                        this.openMenu(3);
                        break;
                    default:
                        break;
                }
            }
        } else if (this.screenState == 2) {
            // Map: lookup 1350 + 4 * region holds the neighbours up, left, down and right; a
            // negative entry means none, and the selection stays.
            if (keys != 32L && (keys & 0x8000L) <= 0L) {
                if (keys == 16L) {
                    this.selectedRegion = this.game.lookupShortValue(1350 + (this.selectedRegion << 2) + 1) >= 0
                            ? (byte) this.game.lookupShortValue(1350 + (this.selectedRegion << 2) + 1)
                            : this.selectedRegion;
                } else if (keys == 64L) {
                    this.selectedRegion = this.game.lookupShortValue(1350 + (this.selectedRegion << 2) + 3) >= 0
                            ? (byte) this.game.lookupShortValue(1350 + (this.selectedRegion << 2) + 3)
                            : this.selectedRegion;
                } else if (keys == 4L) {
                    this.selectedRegion = this.game.lookupShortValue(1350 + (this.selectedRegion << 2)) >= 0
                            ? (byte) this.game.lookupShortValue(1350 + (this.selectedRegion << 2))
                            : this.selectedRegion;
                } else if (keys == 256L) {
                    this.selectedRegion = this.game.lookupShortValue(1350 + (this.selectedRegion << 2) + 2) >= 0
                            ? (byte) this.game.lookupShortValue(1350 + (this.selectedRegion << 2) + 2)
                            : this.selectedRegion;
                }
            } else {
                this.openMenu(0);
            }
        } else if (this.screenState == 3) {
            // Grid: moves within the gridSize square without wrapping; with gridSize 3, cell 3
            // cannot go left because 3 % 3 is 0.
            int gridSize = this.game.lookupShortValue(1390);

            if (keys != 32L && (keys & 0x8000L) <= 0L) {
                if (keys == 16L) {
                    // Left is blocked in the first column.
                    this.selectedCell = this.selectedCell % gridSize != 0 ? (byte) (this.selectedCell - 1)
                            : this.selectedCell;
                } else if (keys == 64L) {
                    this.selectedCell = (this.selectedCell + 1) % gridSize != 0 ? (byte) (this.selectedCell + 1)
                            : this.selectedCell;
                } else if (keys == 4L) {
                    // Up is blocked in the first row, cells 0 to gridSize - 1.
                    this.selectedCell = this.selectedCell > gridSize - 1 ? (byte) (this.selectedCell - gridSize)
                            : this.selectedCell;
                } else if (keys == 256L) {
                    this.selectedCell = this.selectedCell < gridSize * gridSize - gridSize
                            ? (byte) (this.selectedCell + gridSize) : this.selectedCell;
                }
            } else if ((this.fieldGrid[this.selectedRegion][this.selectedCell][0] & 0xf) == 0) {
                this.openMenu(1);
            } else if ((this.fieldGrid[this.selectedRegion][this.selectedCell][0] & 0xf) == 1) {
                this.openMenu(2);
            } else {
                // Cells owned by an opponent only show who owns them, text 530 plus owner minus 2.
                this.showMessage(new StringBuffer().append(this.game.getText(605)).append(" ")
                        .append(this.game.getText(530 + (this.fieldGrid[this.selectedRegion][this.selectedCell][0] & 0xf) - 2))
                        .append(".").toString(), 0, (byte) 0, 0);
            }
        } else if (this.screenState == 4) {
            // Stamps the press time so the auto-repeat waits a full tick before its first step.
            this.lastTime = System.currentTimeMillis();
            if (keys != 32L && (keys & 0x8000L) <= 0L) {
                if (keys != 16L && keys != 64L) {
                    if (keys == 4L) {
                        this.scrollDirection = 1;
                        this.withdrawAmount = Math.min(this.withdrawAmount + 1, this.storage[0][this.selectedRegion][1]);
                    } else if (keys == 256L) {
                        this.scrollDirection = -1;
                        this.withdrawAmount = Math.max(this.withdrawAmount - 1, 0);
                    }
                } else {
                    this.selectedChoice = (byte) ((this.selectedChoice + 1) % 2);
                }
            } else {
                this.pendingAction = 6;
            }
        } else if (this.screenState == 5) {
            // Charts: left and right move the month cursor within 0 to currentTurn, up and down
            // cycle through the 7 rows, and fire returns to the main menu.
            if (keys != 32L && (keys & 0x8000L) <= 0L) {
                if (keys == 16L) {
                    this.graphCursor = (byte) Math.max(this.graphCursor - 1, 0);
                } else if (keys == 64L) {
                    this.graphCursor = (byte) Math.min(this.graphCursor + 1, this.currentTurn);
                } else if (keys == 4L) {
                    this.viewIndex = this.viewIndex == 0 ? (byte) (this.statsHistory.length - 1) : (byte) (this.viewIndex - 1);
                } else if (keys == 256L) {
                    this.viewIndex = this.viewIndex == this.statsHistory.length - 1 ? (byte) 0 : (byte) (this.viewIndex + 1);
                }
            } else {
                this.currentScreen = null;
                Runtime.getRuntime().gc();
                this.currentScreen = this.resources.loadImage(38);
                this.screenState = 1;
            }
        } else if (this.screenState == 6) {
            // News returns to the main menu on fire or the right soft key.
            if (keys == 32L || (keys & 0x8000L) > 0L) {
                this.currentScreen = null;
                Runtime.getRuntime().gc();
                this.currentScreen = this.resources.loadImage(38);
                this.screenState = 1;
            }
        } else if (this.screenState == 7) {
            // Contracts: up and down cycle the shown contract, and fire returns to the main menu
            // with the reports option selected.
            if (keys != 32L && (keys & 0x8000L) <= 0L) {
                if (keys == 4L) {
                    this.selectedOption = this.selectedOption == 0 ? (byte) (this.contracts.size() - 1)
                            : (byte) (this.selectedOption - 1);
                } else if (keys == 256L) {
                    this.selectedOption = this.selectedOption == this.contracts.size() - 1 ? (byte) 0
                            : (byte) (this.selectedOption + 1);
                }
            } else {
                this.currentScreen = null;
                Runtime.getRuntime().gc();
                this.selectedOption = 5;
                this.currentScreen = this.resources.loadImage(38);
                this.screenState = 1;
            }
        } else if (this.screenState == 8) {
            // Balance: up and down switch between the two pages.
            if (keys != 32L && (keys & 0x8000L) <= 0L) {
                if (keys == 4L) {
                    this.chartMode = this.chartMode == 0 ? (byte) 1 : (byte) (this.chartMode - 1);
                } else if (keys == 256L) {
                    this.chartMode = this.chartMode == 1 ? (byte) 0 : (byte) (this.chartMode + 1);
                }
            } else {
                this.currentScreen = null;
                Runtime.getRuntime().gc();
                this.currentScreen = this.resources.loadImage(38);
                this.screenState = 1;
            }
        } else if (this.screenState == 10 && (keys == 32L || (keys & 0x8000L) > 0L)) {
            // Ranking returns to the main menu on fire or the right soft key.
            this.currentScreen = null;
            Runtime.getRuntime().gc();
            this.currentScreen = this.resources.loadImage(38);
            this.screenState = 1;
        }
    }

    /**
     * Called after each release: the load screen gets its release handling, and on the game screen
     * the sell auto-repeat stops.
     */
    public void handleKeyEvent(long keys) {
        this.handleGameKey(keys);
        if (this.game.currentScreen != 2) {
            return;
        }
        this.scrollDirection = 0;
    }

    /**
     * On the game screen each press also feeds its key name into the cheat buffer.
     */
    public void keyPressed(int keyCode) {
        this.pressKey(keyCode);
        if (this.game.currentScreen != 2) {
            return;
        }
        this.checkCheatCode(this.getKeyName(keyCode));
    }

    // Shows each help alert only once; the flag bits are kept in pendingAlerts.
    private void showAlertDialog(int flag) {
        if ((this.pendingAlerts & flag) != 0) {
            int textId = 800 + (flag >> 16);
            this.pendingAlerts &= ~flag;
            this.alert = new Alert(this.game.getText(textId));
            this.alert.setString(this.game.getText(++textId));
            // The alert stays until dismissed and then returns to this canvas.
            this.alert.setTimeout(Alert.FOREVER);
            // Set before the display switch, so the resulting hideNotify keeps the game instead of
            // leaving it.
            this.hiddenByAlert = true;
            this.resources.display.setCurrent(this.alert, this);
        }
    }
}
