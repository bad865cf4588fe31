/*
 * Drives the game canvas through an emulated phone and checks the canvas's public fields after
 * each step. Each test starts a fresh Phone at the main menu, most go on into a running game, and
 * they press key codes, answer the canvas's yes/no messages and close help alerts. The static
 * helpers map, fields, endMonth, saleScreen, drillingGame and pipeGame reach a screen the same way
 * each time. They close a help alert only while its bit in pendingAlerts is still set, so they
 * work on a first visit and on later ones. Tests write canvas fields directly to set up a case,
 * and money checks count from the 1,000,000 a new game gives player 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

/** The game's jobs, played with the phone's keys from a new game. */
public class GameIT {
    /**
     * Key codes as the canvas receives them; each digit key sends the character code of its digit,
     * so KEY_0 is 48.
     */
    static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57, STAR = 42, POUND = 35;

    /**
     * A new emulated phone, taken to the main menu and then into a running game: the common start
     * of the game tests.
     */
    static Phone game() {
        return new Phone().atMenu().inGame();
    }

    /**
     * Collects count consecutive texts starting at index first, for comparing with menu items;
     * first 430 and count 4 give texts 430 to 433.
     */
    static String[] texts(Phone phone, int first, int count) {
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            texts[i] = phone.text(first + i);
        }
        return texts;
    }

    /** Opens the region map with key 1, closing its help alert the first time. */
    static void map(Phone phone) {
        // The bit is read before the key press because that press may show the alert and clear the
        // bit.
        boolean first = (phone.canvas().pendingAlerts & 2) != 0;
        phone.keys(KEY_1);
        if (first) {
            phone.closeAlert();
        }
        assertEquals(2, phone.canvas().screenState);
    }

    /** From the map, opens the field grid of the selected region. */
    static void fields(Phone phone) {
        // Bit 128 tracks the field grid's help alert; the first FIRE opens the region menu and the
        // second picks its first item.
        boolean first = (phone.canvas().pendingAlerts & 128) != 0;
        phone.keys(Phone.FIRE, Phone.FIRE);
        if (first) {
            phone.closeAlert();
        }
        assertEquals(3, phone.canvas().screenState);
    }

    /** Ends the month with key 3 and comes back from the player bars to the option screen. */
    static void endMonth(Phone phone) {
        // Bit 4 tracks the month-end help alert; key 3 then asks question 597, and a yes answer
        // ends the month.
        boolean first = (phone.canvas().pendingAlerts & 4) != 0;
        phone.keys(KEY_3);
        if (first) {
            phone.closeAlert();
        }
        assertEquals(phone.text(597), phone.canvas().message);
        phone.answer(true);
        // The bars, screenState 10, appear some time after the answer, so the test polls instead
        // of asserting at once.
        Phone.waitFor("the player bars", () -> phone.canvas().screenState == 10);
    }

    /** Puts stock into region 0 and opens the sale screen for it. */
    static void saleScreen(Phone phone, int stock) {
        // In the last index, 0 is capacity and 1 is stock, as the storage purchase test shows by
        // raising index 0 to 20000; capacity 20000 leaves room for the 5000 stock the sale tests
        // use.
        phone.canvas().storage[0][0][0] = 20000;
        phone.canvas().storage[0][0][1] = stock;
        map(phone);
        // FIRE opens the region menu, and DOWN with FIRE picks its second item, which leads to
        // screenState 4, the sale screen.
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(4, phone.canvas().screenState);
    }

    @Test
    public void newGameOpensTheModeMenuAndItsHelpAlert() {
        Phone phone = new Phone().atMenu();
        // Text 31 is the first main-menu entry on a fresh start; names then fills the company name
        // and the player name.
        phone.menu(phone.text(31));
        phone.names("Oelco", "Hans");
        GameCanvas canvas = phone.canvas();
        assertEquals(10, canvas.menuId);
        assertArrayEquals(texts(phone, 430, 4), canvas.menuItems);
        // -1 has every bit set, so every help alert is still pending in a new game.
        assertEquals(-1, canvas.pendingAlerts);
        assertEquals(1000000L, canvas.balances[0]);
        // Two DOWN presses select the third of the four mode entries, which sets gameMode 2.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, canvas.gameMode);
        Phone.waitFor("the help alert", () -> phone.current() instanceof Alert);
        assertEquals(phone.text(800), ((Alert) phone.current()).getTitle());
        phone.closeAlert();
        assertEquals(1, canvas.screenState);
    }

    @Test
    public void optionScreenMovesTheBlinkingHighlightAndTakesShortcuts() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        // Waiting for the highlight to go off and then on proves it blinks before the keys move
        // it.
        Phone.waitFor("the highlight off", () -> canvas.blinkCounter == 0);
        Phone.waitFor("the highlight on", () -> canvas.blinkCounter == 1);
        phone.keys(Phone.RIGHT);
        assertEquals(1, canvas.selectedOption);
        // The selection wraps: two LEFT presses from option 1 pass option 0 and land on option 5.
        phone.keys(Phone.LEFT, Phone.LEFT);
        assertEquals(5, canvas.selectedOption);
        // Key 0 is a shortcut that asks question 598 without leaving the option screen.
        phone.keys(KEY_0);
        assertEquals(phone.text(598), canvas.message);
        phone.answer(true);
        // STAR opens the events screen (6) and moves the highlight to option 4; emptying the queue
        // afterwards makes the next POUND show text 534 instead of queued offers.
        phone.keys(STAR);
        phone.closeAlert();
        assertEquals(6, canvas.screenState);
        assertEquals(4, canvas.selectedOption);
        canvas.alertQueue.removeAllElements();
        phone.keys(POUND);
        phone.closeAlert();
        assertEquals(1, canvas.screenState);
        assertEquals(3, canvas.selectedOption);
        assertEquals(phone.text(534), canvas.message);
        phone.answer(true);
        phone.keys(KEY_1);
        phone.closeAlert();
        assertEquals(2, canvas.screenState);
        // From the map, key 3 jumps back to option 1 and sets pendingAction 100 for the month-end
        // question; answering no leaves calendar[0] at 0.
        phone.keys(KEY_3);
        phone.closeAlert();
        assertEquals(1, canvas.selectedOption);
        assertEquals(100, canvas.pendingAction);
        phone.answer(false);
        assertEquals(0, canvas.calendar[0]);
        // Key 7 opens the reports menu, menuId 3, with option 5 highlighted.
        phone.keys(KEY_7);
        phone.closeAlert();
        assertEquals(3, canvas.menuId);
        assertEquals(5, canvas.selectedOption);
    }

    @Test
    public void regionMapMovesBetweenNeighboursAndOpensTheRegionMenu() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        map(phone);
        // Moves follow map neighbours, not indices: DOWN from region 1 gives 5, and DOWN then UP
        // from 4 returns to 0.
        phone.keys(Phone.RIGHT);
        assertEquals(1, canvas.selectedRegion);
        phone.keys(Phone.DOWN);
        assertEquals(5, canvas.selectedRegion);
        phone.keys(Phone.LEFT, Phone.LEFT);
        assertEquals(4, canvas.selectedRegion);
        phone.keys(Phone.DOWN, Phone.UP);
        assertEquals(0, canvas.selectedRegion);
        // FIRE opens region menu 0 with texts 400 to 404; UP from the first item wraps to the
        // last, which goes back to the option screen.
        phone.keys(Phone.FIRE);
        assertEquals(0, canvas.menuId);
        assertArrayEquals(texts(phone, 400, 5), canvas.menuItems);
        phone.keys(Phone.UP, Phone.FIRE);
        assertEquals(1, canvas.screenState);
    }

    @Test
    public void fieldGridBuysInspectsDescribesAndNamesOwners() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        map(phone);
        fields(phone);
        // The cursor stops at the grid's edges: three RIGHT and three DOWN presses end on cell 8,
        // then UP and LEFT give 4, as with three cells per row.
        phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(8, canvas.selectedCell);
        phone.keys(Phone.UP, Phone.LEFT);
        assertEquals(4, canvas.selectedCell);

        // Index 1 of a cell holds its price; it is read before buying so the balance check can
        // subtract it.
        int value = canvas.fieldGrid[0][4][1];
        phone.keys(Phone.FIRE);
        assertArrayEquals(texts(phone, 405, 4), canvas.menuItems);
        phone.keys(Phone.FIRE);
        assertTrue(canvas.message.startsWith(phone.text(588)));
        phone.answer(true);
        // After the purchase, the low four bits of the cell's index 0 hold 1 for player 0.
        assertEquals(1, canvas.fieldGrid[0][4][0] & 0xf);
        assertEquals(1000000L - value, canvas.balances[0]);

        // On cell 5, the second menu item costs 5000 once the player answers yes; its result
        // message starts with text 310.
        phone.keys(Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.answer(true);
        assertTrue(canvas.message.startsWith(phone.text(310)));
        assertEquals(1000000L - value - 5000, canvas.balances[0]);
        phone.answer(true);

        // The owned cell 4 offers six items, 410 to 415; the fourth shows a description that joins
        // texts 544 and 545.
        phone.keys(Phone.LEFT, Phone.FIRE);
        assertArrayEquals(texts(phone, 410, 6), canvas.menuItems);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(canvas.message.contains(phone.text(544) + " " + phone.text(545)));
        phone.answer(true);

        // ORing 3 into the low bits gives cell 7 an owner value other than player 0's 1, so
        // message 605 names owner text 531.
        canvas.fieldGrid[0][7][0] |= 3;
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(phone.text(605) + " " + phone.text(531) + ".", canvas.message);
    }

    @Test
    public void regionMenuBuysStorageCapacity() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        map(phone);
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The four capacity sizes print with dots as thousand separators.
        assertArrayEquals(new String[] { "10.000brl", "20.000brl", "50.000brl", "100.000brl" }, canvas.menuItems);
        phone.keys(Phone.DOWN, Phone.FIRE);
        // The second size, 20.000brl, costs 35.000 $, and yes raises capacity to 20000.
        assertEquals(phone.text(586) + "35.000 $", canvas.message);
        phone.answer(true);
        assertEquals(20000, canvas.storage[0][0][0]);
        assertEquals(1000000L - 35000, canvas.balances[0]);
    }

    @Test
    public void saleScreenSellsTheChosenAmountOncePerMonth() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        saleScreen(phone, 5000);
        // The amount starts at all 5000 in stock, and each DOWN lowers it by one.
        assertEquals(5000, canvas.withdrawAmount);
        phone.keys(Phone.DOWN);
        assertEquals(4999, canvas.withdrawAmount);
        int price = canvas.unitPrices[0];
        // canvas.amount is updated for drawing, so the test polls until it equals 4999 times the
        // unit price.
        Phone.waitFor("the amount on the screen", () -> canvas.amount == 4999 * price);
        // This predicate leads to a direct sale, while the opposite one in pipeGame leads into the
        // pipe game.
        Phone.seed(100, v -> v >= 50);
        phone.keys(Phone.FIRE);
        Phone.waitFor("the sale", () -> canvas.screenState == 2);
        assertEquals(1, canvas.storage[0][0][1]);
        assertEquals(1000000L + 4999L * price, canvas.balances[0]);
        // A second sale in the same month is refused with text 599.
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(phone.text(599), canvas.message);
    }

    /** Opens the drilling game on a prepared field of player 0 by declining the drilling offer. */
    static void drillingGame(Phone phone) {
        GameCanvas canvas = phone.canvas();
        // Keeps every bit above the low byte and sets the low byte to 0x11, the state this test
        // prepares for drilling.
        canvas.fieldGrid[0][0][0] = canvas.fieldGrid[0][0][0] & ~0xff | 0x11;
        map(phone);
        fields(phone);
        // The third item of the field menu asks question 595 with pendingAction 5.
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(5, canvas.pendingAction);
        assertTrue(canvas.message.startsWith(phone.text(595)));
        phone.answer(false);
        // The decline clears pendingAction a moment before the hint shows.
        Phone.waitFor("the drilling hint", () -> canvas.message.equals(phone.text(550)));
        phone.answer(true);
        // Text 550 comes before screenState 9, the drilling game.
        assertEquals(9, canvas.screenState);
    }

    @Test
    public void drillingFailsWhenTheBitIsNotSteered() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        drillingGame(phone);
        // Left alone, the bit misses; the failure still costs 100000 and leaves bit 0x20 of the
        // cell clear.
        Phone.waitFor("the failure", () -> canvas.message.startsWith(phone.text(547)));
        assertEquals(1000000L - 100000, canvas.balances[0]);
        assertEquals(0, canvas.fieldGrid[0][0][0] & 0x20);
        phone.answer(true);
        assertEquals(3, canvas.screenState);
    }

    /**
     * The steering loop runs until the game ends with a message, so a timeout bounds it.
     */
    @Test(timeout = 120000)
    public void drillingSucceedsWhenTheBitIsSteeredStraightDown() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        drillingGame(phone);
        // Half the canvas width is the centre; each pass of the loop presses one key based on
        // moveProgress and speed.
        int centre = canvas.getWidth() >> 1;
        while (canvas.message.length() == 0) {
            // The drift target moves by speed / 2 every row: aim it back at the centre and hold it.
            int target = canvas.moveProgress;
            // For example, with the centre at 88 and moveProgress 95, wanted is -2; speed 0 is
            // above it, so LEFT is pressed, and once speed equals wanted, UP is pressed.
            int wanted = target > centre ? -2 : target < centre ? 2 : 1;
            phone.keys(canvas.speed < wanted ? Phone.RIGHT : canvas.speed > wanted ? Phone.LEFT : Phone.UP);
        }
        assertTrue(canvas.message.startsWith(phone.text(546)));
        // Success sets bit 0x20 and earns more than the 100000 the drilling cost.
        assertEquals(0x20, canvas.fieldGrid[0][0][0] & 0x20);
        assertTrue(canvas.balances[0] > 1000000L - 100000);
        phone.answer(true);
        assertEquals(3, canvas.screenState);
    }

    /** Opens the pipe game for a sale of all of region 0's stock. */
    static void pipeGame(Phone phone) {
        GameCanvas canvas = phone.canvas();
        saleScreen(phone, 5000);
        // This is the opposite of the direct-sale predicate, so the sale opens the pipe game.
        Phone.seed(100, v -> v < 50);
        phone.keys(Phone.FIRE);
        // The message shows a moment before the board's phase and screen are set.
        Phone.waitFor("the pipe game", () -> canvas.message.equals(phone.text(603)) && canvas.screenState == 9);
        assertEquals(2, canvas.phase);
    }

    /** The shortest way over free tiles from the start to the tile left of the end, as key codes. */
    static int[] route(byte[][] tiles, int[] start, int[] end) {
        // Breadth-first search: from, indexed by row * columns + column, holds each reached tile's
        // predecessor and the key that stepped into it. Marking start with itself keeps it from
        // being entered again.
        int rows = tiles.length, columns = tiles[0].length;
        int[][] from = new int[rows * columns][];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(start);
        from[start[0] * columns + start[1]] = start;
        // Each step is a row change, a column change and the key code that moves the cursor that
        // way.
        int[][] steps = { { -1, 0, Phone.UP }, { 1, 0, Phone.DOWN }, { 0, -1, Phone.LEFT }, { 0, 1, Phone.RIGHT } };
        while (!queue.isEmpty()) {
            int[] at = queue.poll();
            for (int[] step : steps) {
                int row = at[0] + step[0], column = at[1] + step[1];
                // Only tiles holding -9 count as free, and the null check lets each one be queued
                // once.
                if (row >= 0 && row < rows && column >= 0 && column < columns && tiles[row][column] == -9
                        && from[row * columns + column] == null) {
                    from[row * columns + column] = new int[] { at[0], at[1], step[2] };
                    queue.add(new int[] { row, column });
                }
            }
        }
        // Walks back from the tile left of the end, so that tile must be reachable. For example,
        // start (0,0) and end (0,3) give target (0,2), reached by RIGHT, RIGHT.
        int[] at = { end[0], end[1] - 1 };
        ArrayDeque<Integer> keys = new ArrayDeque<>();
        while (at[0] != start[0] || at[1] != start[1]) {
            int[] back = from[at[0] * columns + at[1]];
            // push adds at the head, so the stream yields the keys from the start outward.
            keys.push(back[2]);
            at = new int[] { back[0], back[1] };
        }
        return keys.stream().mapToInt(Integer::intValue).toArray();
    }

    @Test
    public void pipeGameBooksTheSaleWhenThePipeReachesTheEnd() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        pipeGame(phone);
        // The keys move the cursor from the start tile to the tile left of the end.
        int[] keys = route(canvas.mapTiles, canvas.startPos, canvas.endPos);
        int price = canvas.unitPrices[0];
        // Dismissing message 603 starts play.
        phone.answer(true);
        // A key turns the tile under the cursor toward its direction, or lays the next tile there.
        for (int key : keys) {
            int[] at = { canvas.cursorY, canvas.cursorX };
            // A press may only turn the tile, so each key repeats up to four times, one per
            // orientation, until the cursor leaves the tile; inputAction back at 0 means the press
            // was handled.
            for (int tries = 4; tries-- > 0 && canvas.cursorY == at[0] && canvas.cursorX == at[1];) {
                phone.keys(key);
                Phone.waitFor("the pipe", () -> canvas.inputAction == 0);
            }
        }
        byte[] row = canvas.mapTiles[canvas.cursorY];
        // The last tile must lead into the end, so RIGHT is pressed at most four times until the
        // tile holds one of the three listed values.
        for (int tries = 4; tries-- > 0 && row[canvas.cursorX] != -95 && row[canvas.cursorX] != 84
                && row[canvas.cursorX] != 101;) {
            phone.keys(Phone.RIGHT);
            Phone.waitFor("the pipe", () -> canvas.inputAction == 0);
        }
        // The flow takes time to run, and message 602 books the sale of all 5000 units.
        Phone.waitFor("the end of the flow", () -> canvas.message.length() > 0);
        assertEquals(phone.text(602), canvas.message);
        assertEquals(0, canvas.storage[0][0][1]);
        assertEquals(1000000L + 5000L * price, canvas.balances[0]);
        phone.answer(true);
        assertEquals(2, canvas.screenState);
    }

    @Test
    public void pipeGameFailsWhenNoPipeIsLaid() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        pipeGame(phone);
        phone.answer(true);
        // The start tile in column 0, bent up, takes no step back off the board.
        phone.keys(Phone.UP);
        Phone.waitFor("the pipe", () -> canvas.inputAction == 0);
        phone.keys(Phone.LEFT);
        Phone.waitFor("the pipe", () -> canvas.inputAction == 0);
        // The cursor stays in column 0, so the flow fails and stock and balance stay unchanged.
        assertEquals(0, canvas.cursorX);
        Phone.waitFor("the end of the flow", () -> canvas.message.length() > 0);
        assertEquals(phone.text(601), canvas.message);
        assertEquals(5000, canvas.storage[0][0][1]);
        assertEquals(1000000L, canvas.balances[0]);
    }

    @Test
    public void monthEndMovesTheCalendarAndShowsTheBarsThenGameOverAnimates() throws Exception {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        endMonth(phone);
        // One month end sets calendar[0] and [1] to 1 and the turn to 1, costs 20000, and records
        // the new balance in statsHistory[0][1].
        assertEquals(1, canvas.calendar[0]);
        assertEquals(1, canvas.calendar[1]);
        assertEquals(1, canvas.currentTurn);
        assertEquals(1000000L - 20000, canvas.balances[0]);
        assertEquals(canvas.balances[0], canvas.statsHistory[0][1]);
        phone.keys(Phone.FIRE);
        assertEquals(1, canvas.screenState);

        // A negative balance with playerActive 3 makes the next month end game over.
        canvas.balances[0] = -1;
        canvas.playerActive[0] = 3;
        endMonth(phone);
        assertTrue(canvas.gameOver);
        phone.keys(Phone.FIRE);
        assertTrue(canvas.finished);
        // speed counts the animation up to 100.
        Phone.waitFor("the GAME OVER animation", () -> canvas.speed == 100);
        RecordStore save = RecordStore.openRecordStore("savegame.dat", false);
        // After game over the save holds a one-byte record, the same size the reset test in
        // MidletIT sees.
        assertEquals(1, save.getRecordSize(save.getNextRecordID() - 1));
        save.closeRecordStore();
    }

    @Test
    public void acceptedOfferBecomesAContract() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        // Offers are packed into an int in bits 0-2, 3-7, 8-15 and 16 upward, here 2, 18, 3 and
        // 20000; 20000 << 16 is 1,310,720,000, which still fits in a positive int.
        int offer = 2 | 18 << 3 | 3 << 8 | 20000 << 16;
        canvas.alertQueue.removeAllElements();
        canvas.alertQueue.addElement(new Integer(offer));
        // A second offer waits behind the first and shows once the first is answered.
        Integer next = new Integer(4 | 7 << 3 | 4 << 8 | 10138 << 16);
        canvas.alertQueue.addElement(next);
        phone.keys(POUND);
        phone.closeAlert();
        assertTrue(canvas.message.startsWith(phone.text(535) + phone.text(312) + phone.text(536) + " 20.000 "));
        // 360.000 is 18 times the 20.000 shown first.
        assertTrue(canvas.message.contains(" 360.000 ") && canvas.message.contains(" 270.000 "));
        phone.answer(true);
        assertEquals(1, canvas.contracts.size());
        // The accepted contract is stored as the same packed int.
        assertEquals(offer, ((Integer) canvas.contracts.elementAt(0)).intValue());
        assertTrue(canvas.message.contains(phone.text(536) + " 10.138 "));
        assertTrue(canvas.message.contains(phone.text(539) + " 4 "));
        phone.answer(false);
        assertEquals(1, canvas.contracts.size());
        // Each message spends a day, which may queue a new offer behind: only the declined one must be gone.
        assertFalse(canvas.alertQueue.contains(next));
    }

    @Test
    public void eventsScreenShowsAndGoesBackWithItsHelpAlertOnce() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        phone.keys(STAR);
        phone.closeAlert();
        assertEquals(6, canvas.screenState);
        phone.keys(Phone.FIRE);
        assertEquals(1, canvas.screenState);
        phone.keys(STAR);
        assertEquals(6, canvas.screenState);
        // The wait gives any pending alert time to appear, so assertSame proves none came on the
        // second visit.
        Phone.pause(300);
        assertSame(canvas, phone.current());
        // 10 << 16 covers bits 17 and 19; those and bit 32 are cleared, while the map's bit 2
        // stays pending.
        assertEquals(0, canvas.pendingAlerts & (10 << 16 | 32));
        assertTrue((canvas.pendingAlerts & 2) != 0);
    }

    @Test
    public void reportsShowContractsTotalsAndTheHistory() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        // Key 7 lists three reports, 416 to 418; the first shows text 583 while there are no
        // contracts.
        phone.keys(KEY_7);
        phone.closeAlert();
        assertArrayEquals(texts(phone, 416, 3), canvas.menuItems);
        phone.keys(Phone.FIRE);
        assertEquals(phone.text(583), canvas.message);
        phone.answer(true);

        // With a contract added, the first report opens screenState 7 and the second opens
        // screenState 8, where DOWN switches chartMode.
        canvas.contracts.addElement(new Integer(1 | 10 << 3 | 2 << 8 | 15000 << 16));
        phone.keys(KEY_7, Phone.FIRE);
        assertEquals(7, canvas.screenState);
        phone.keys(Phone.FIRE, KEY_7, Phone.DOWN, Phone.FIRE);
        assertEquals(8, canvas.screenState);
        phone.keys(Phone.DOWN);
        assertEquals(1, canvas.chartMode);
        phone.keys(Phone.DOWN, Phone.FIRE, KEY_7, Phone.UP, Phone.FIRE);
        // The third report is screenState 5; viewIndex wraps, UP from 0 giving 6 and DOWN from 6
        // giving 0.
        assertEquals(5, canvas.screenState);
        phone.keys(Phone.UP);
        assertEquals(6, canvas.viewIndex);
        phone.keys(Phone.DOWN);
        assertEquals(0, canvas.viewIndex);
        phone.keys(Phone.FIRE);
        assertEquals(1, canvas.screenState);
    }

    @Test
    public void servicesHireSecurityAndSabotageAnOpponentsStorage() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        // Key 9 opens two services; the first leads to a submenu, 421 and 422, whose first item
        // costs 50.000$ and confirms with text 554.
        phone.keys(KEY_9);
        phone.closeAlert();
        assertArrayEquals(texts(phone, 419, 2), canvas.menuItems);
        phone.keys(Phone.FIRE);
        assertArrayEquals(texts(phone, 421, 2), canvas.menuItems);
        phone.keys(Phone.FIRE);
        assertEquals(phone.text(585) + " 50.000$", canvas.message);
        phone.answer(true);
        assertEquals(phone.text(554), canvas.message);
        assertEquals(1000000L - 50000, canvas.balances[0]);
        phone.answer(true);

        // Fills an opponent's storage so that the sabotage has something to empty.
        canvas.storage[2][3][0] = 10000;
        canvas.storage[2][3][1] = 4000;
        phone.keys(KEY_9, Phone.DOWN, Phone.FIRE);
        assertArrayEquals(texts(phone, 423, 2), canvas.menuItems);
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertArrayEquals(texts(phone, 425, 4), canvas.menuItems);
        // The second target item costs 150.000$, empties the storage and queues pendingEvent.
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(phone.text(585) + " 150.000$", canvas.message);
        phone.answer(true);
        assertEquals(phone.text(604), canvas.message);
        assertEquals(0, canvas.storage[2][3][0]);
        assertEquals(0, canvas.storage[2][3][1]);
        // The cast is needed because 0xa7 is above the byte range, so the expected value is -89.
        assertEquals((byte) 0xa7, canvas.pendingEvent);
        assertEquals(1000000L - 50000 - 150000, canvas.balances[0]);
    }

    @Test
    public void continueAfterARestartRestoresTheSavedGame() {
        Phone phone = game();
        endMonth(phone);
        // FIRE leaves the bars; LEFT_SOFT and text 9 then exit, which writes the save.
        phone.keys(Phone.FIRE);
        long cash = phone.canvas().balances[0];
        int value = phone.canvas().fieldGrid[3][2][1];
        phone.keys(Phone.LEFT_SOFT);
        phone.menu(phone.text(9));

        Phone again = new Phone(phone).atMenu();
        // On the restarted phone, text 31 resumes the save: the names, month, balance and a field
        // price match what was saved, and no menu is shown.
        again.menu(again.text(31));
        Phone.waitFor("the game", () -> again.current() == again.canvas() && again.canvas().loopThread != null);
        GameCanvas canvas = again.canvas();
        assertEquals("Oelco", canvas.titleText);
        assertEquals("Hans", canvas.playerName);
        assertEquals(1, canvas.calendar[0]);
        assertEquals(cash, canvas.balances[0]);
        assertEquals(value, canvas.fieldGrid[3][2][1]);
        assertFalse(canvas.menuVisible);
    }

    @Test
    public void cheatSequenceOfKeysAddsMoney() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        // Clearing alerts keeps any alert from taking the key sequence.
        canvas.pendingAlerts = 0;
        canvas.alertQueue.removeAllElements();
        // POUND and these key codes add 10,000,000, taking 1,000,000 to 11,000,000, and store the
        // new total in statsHistory[0][0].
        phone.keys(POUND, 50, 52, 52, 54, 54, 54, 51, 57);
        assertEquals(11000000L, canvas.balances[0]);
        assertEquals(11000000L, canvas.statsHistory[0][0]);
        phone.answer(false);
    }

    @Test
    public void leftSoftKeyLeavesForTheMenuAndContinueResumes() {
        Phone phone = game();
        GameCanvas canvas = phone.canvas();
        map(phone);
        phone.keys(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> phone.current() == phone.midlet.mainMenu);
        // Leaving shows the main menu (currentScreen 1) and drops loopThread; text 0 resumes the
        // game on the same screen.
        assertEquals(1, phone.midlet.currentScreen);
        assertEquals(null, canvas.loopThread);
        phone.menu(phone.text(0));
        Phone.waitFor("the game", () -> phone.current() == canvas && canvas.loopThread != null);
        assertEquals(2, canvas.screenState);
        // Also checks the current display through MicroEmulator's bridge, not only through the
        // Phone helper.
        assertSame(canvas, MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().getCurrent());
    }

    @Test
    public void soundsPlayThroughTheSpeakerUnlessSoundIsOff() {
        Phone phone = new Phone().atMenu();
        GameCanvas canvas = phone.canvas();
        // At the menu the sound vectors already hold one entry: id 67, type 4, a Nokia Sound.
        assertEquals(new Integer(67), canvas.soundIds.elementAt(0));
        assertEquals(new Integer(4), canvas.soundTypes.elementAt(0));
        assertTrue(canvas.sounds.elementAt(0) instanceof Sound);
        phone.inGame();
        canvas.playSoundEffect(64);
        assertTrue(canvas.soundIds.contains(new Integer(64)));
        // With soundEnabled false, id 65 is not added, but the sounds loaded earlier stay.
        phone.midlet.soundEnabled = false;
        canvas.playSoundEffect(65);
        assertFalse(canvas.soundIds.contains(new Integer(65)));
        assertNotEquals(0, canvas.sounds.size());
    }
}
