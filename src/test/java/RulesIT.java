/*
 * Integration tests for the game's rules and error paths, run on a headless phone: each test gets
 * a game through GameIT or the Phone helper, writes fields of GameCanvas or MainMidlet straight
 * into a chosen state, drives the game with key presses or a month end, and checks the fields and
 * messages that come out. Game texts are compared through Phone.text, the test's own copy of the
 * string table, rather than fixed words. Tests that need random outcomes fix them first with
 * Phone.seed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules and error paths that the jobs rest on. */
public class RulesIT {

    /** Describes player 0's field 0 of region 0 after setting its value and output. */
    private static String describe(Phone phone, int value, int output) {
        // Writes the cell's low word as output << 8 | 1 and its value, then opens the description
        // with FIRE, three DOWNs and FIRE; the message is read before answer(true) closes it.
        GameCanvas canvas = phone.canvas();
        canvas.fieldGrid[0][0][0] = output << 8 | 1;
        canvas.fieldGrid[0][0][1] = value;
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String text = canvas.message;
        phone.answer(true);
        return text;
    }

    @Test
    public void moneyIsShownWithDotsBetweenThousands() {
        Phone phone = GameIT.game();
        GameIT.map(phone);
        GameIT.fields(phone);
        // Thousands are split by dots from the right: 1005 gives 1.005, -5000 gives -5.000 and 999
        // stays without a dot.
        assertTrue(describe(phone, 1005, 0).contains("^1.005 $ ^" + phone.text(544) + " " + phone.text(545) + " ^0 "));
        assertTrue(describe(phone, 1000000, 1).contains("^1.000.000 $ ^"));
        assertTrue(describe(phone, -5000, 4).contains("^-5.000 $ ^"));
        assertTrue(describe(phone, 999, 4).contains("^999 $ ^"));
        // An output of 200 is shifted to 200 << 8 = 51200 in the cell, which the description shows
        // as 51.200.
        assertTrue(describe(phone, 20000, 200).contains(" ^51.200 "));
    }

    @Test
    public void monthEndChargesCostsAndCapsProductionByStorage() {
        Phone phone = GameIT.game();
        GameCanvas canvas = phone.canvas();
        canvas.fieldGrid[0][0][0] = 0x2000 | 0x31;
        canvas.storage[0][0][0] = 5000;
        GameIT.endMonth(phone);
        assertEquals(5000, canvas.storage[0][0][1]);
        assertEquals(5000, canvas.statsHistory[3][0]);
        assertEquals(5000, canvas.statsHistory[4][1]);
        // The month's costs are 0x2000 * 2 + 10000 = 26384, and the balance loses those plus the
        // 20000 that each month end in these tests also takes: 1000000 - 26384 - 20000 = 953616.
        assertEquals(0x2000 * 2 + 10000, canvas.statsHistory[1][1]);
        assertEquals(1000000L - (0x2000 * 2 + 10000) - 20000, canvas.balances[0]);
        // After the month end, bits 16-21 of the cell hold 1.
        assertEquals(1, (canvas.fieldGrid[0][0][0] >> 16) & 0x3f);

        // A strike of kind 1 (bits 24-27) stops the cell's production for the days it lasts.
        phone.keys(Phone.FIRE);
        canvas.storage[0][0][1] = 0;
        canvas.fieldGrid[0][0][0] |= 1 << 24;
        GameIT.map(phone);
        GameIT.fields(phone);
        assertEquals(2, canvas.calendar[1]);
        assertEquals(0, canvas.storage[0][0][1]);
    }

    @Test
    public void contractsDeliverFromStockOrChargeThreeQuartersOfTheirValue() {
        Phone phone = GameIT.game();
        GameCanvas canvas = phone.canvas();
        // Packs 10 into bits 3-7, a count of 2 into bits 8-12 and 1000 into bits 16 and up: 80 +
        // 512 + 65536000 = 65536592.
        int contract = 0 | 10 << 3 | 2 << 8 | 1000 << 16;
        canvas.contracts.addElement(new Integer(contract));
        canvas.storage[0][0][0] = 5000;
        canvas.storage[0][0][1] = 3000;
        GameIT.endMonth(phone);
        phone.keys(Phone.FIRE);
        // One delivery takes 1000 units from the 3000 in stock, and the balance gains 10000.
        assertEquals(2000, canvas.storage[0][0][1]);
        assertEquals(1000000L + 10000 - 20000, canvas.balances[0]);
        // Only bits 8-12 change, from 2 to 1.
        assertEquals(contract & ~0x1f00 | 1 << 8, ((Integer) canvas.contracts.elementAt(0)).intValue());

        canvas.storage[0][0][1] = 0;
        GameIT.endMonth(phone);
        // With no stock the month charges 7500, three quarters of the 10000 a delivery earns, and
        // the contract, whose count ran out, is removed.
        assertEquals(1000000L + 10000 - 20000 - 7500 - 20000, canvas.balances[0]);
        assertEquals(0, canvas.contracts.size());
    }

    @Test
    public void negativeMonthsWarnThePlayerAndRestartAnOpponent() {
        Phone phone = GameIT.game();
        GameCanvas canvas = phone.canvas();
        canvas.balances[0] = -1000000;
        canvas.playerActive[0] = 1;
        GameIT.endMonth(phone);
        // A player whose balance is negative at month end moves from state 1 to 2 and gets text
        // 606, but the game goes on.
        assertEquals(2, canvas.playerActive[0]);
        assertEquals(phone.text(606), canvas.message);
        assertFalse(canvas.gameOver);
        phone.answer(true);
        phone.keys(Phone.FIRE);

        canvas.balances[0] = 1000000;
        canvas.balances[2] = -1;
        canvas.playerActive[2] = 3;
        for (int[] store : canvas.storage[2]) {
            store[1] = 0;
        }
        // Gives the opponent's cell 0x4200 plus low bits 3 | 0x30, which the restart clears back
        // to 0x4200.
        canvas.fieldGrid[5][5][0] = 0x4200 | 3 | 0x30;
        canvas.storage[2][5][0] = 10000;
        GameIT.endMonth(phone);
        // The restart of opponent 2 shows text 531 and 607, sets its state to 0 and its balance
        // back to 1000000, and empties its store for that cell; player 0, now at 1000000, returns
        // to state 0.
        assertEquals(phone.text(531) + " " + phone.text(607), canvas.message);
        assertEquals(0, canvas.playerActive[2]);
        assertEquals(1000000L, canvas.balances[2]);
        assertEquals(0x4200, canvas.fieldGrid[5][5][0]);
        assertEquals(0, canvas.storage[2][5][0]);
        assertEquals(0, canvas.playerActive[0]);
    }

    /** Plays a month end in a new game of this mode, after setting cash, and returns the canvas. */
    private static GameCanvas endOfMode(int mode, long[] cash, int[] active) {
        Phone phone = GameIT.game();
        GameCanvas canvas = phone.canvas();
        canvas.gameMode = (byte) mode;
        // Only the first four entries of each array are copied, one per player.
        System.arraycopy(cash, 0, canvas.balances, 0, 4);
        System.arraycopy(active, 0, canvas.playerActive, 0, 4);
        GameIT.endMonth(phone);
        return canvas;
    }

    @Test
    public void eachModeEndsTheGameOnItsOwnCondition() {
        // 60000000 is large enough to end the modes that end on wealth, while 1000000 and below
        // are not.
        long rich = 60000000L;
        GameCanvas endless = endOfMode(0, new long[] { rich, rich, 0, 0 }, new int[4]);
        assertFalse(endless.gameOver);

        // In mode 2 a rich player 0 ends the game with text 620; a rich player 2 gives text 621
        // instead.
        GameCanvas first = endOfMode(2, new long[] { rich, 1000000, 0, 0 }, new int[4]);
        assertTrue(first.gameOver);
        // endOfMode returns only the canvas, so the texts come from Phone.last, the phone it
        // built.
        assertEquals(Phone.last.text(620), first.message);
        GameCanvas overtaken = endOfMode(2, new long[] { 1000000, 0, rich, 0 }, new int[4]);
        assertEquals(Phone.last.text(621), overtaken.message);

        // In mode 3, player 1 in state 3 with a negative balance is put out (-1); with players 2
        // and 3 already out, player 0 is alone and text 620 ends the game.
        GameCanvas alone = endOfMode(3, new long[] { 1000000, -1, 0, 0 }, new int[] { 0, 3, -1, -1 });
        assertEquals(-1, alone.playerActive[1]);
        assertEquals(Phone.last.text(620), alone.message);

        Phone phone = GameIT.game();
        GameCanvas fiveYears = phone.canvas();
        fiveYears.gameMode = 1;
        // In mode 1, a month end from calendar[0] = 11 with calendar[2] = 3 does not end the game;
        // from calendar[2] = 4 it moves to 5 and the game ends with text 621, since player 3 is
        // rich.
        fiveYears.calendar[0] = 11;
        fiveYears.calendar[2] = 3;
        fiveYears.balances[3] = rich;
        GameIT.endMonth(phone);
        assertFalse(fiveYears.gameOver);
        phone.keys(Phone.FIRE);
        fiveYears.calendar[0] = 11;
        fiveYears.calendar[2] = 4;
        GameIT.endMonth(phone);
        assertEquals(5, fiveYears.calendar[2]);
        assertEquals(Phone.last.text(621), fiveYears.message);
    }

    @Test
    public void historyShiftsLeftOnceTwelveMonthsAreFull() {
        Phone phone = GameIT.game();
        GameCanvas canvas = phone.canvas();
        canvas.currentTurn = 11;
        canvas.statsHistory[2][11] = 777;
        canvas.statsHistory[2][0] = 555;
        GameIT.endMonth(phone);
        // With twelve months full, the turn stays at 11 and every column moves one to the left:
        // 777 goes from column 11 to 10, column 11 starts at 0 and 555 leaves column 0.
        assertEquals(11, canvas.currentTurn);
        assertEquals(777, canvas.statsHistory[2][10]);
        assertEquals(0, canvas.statsHistory[2][11]);
        assertFalse(canvas.statsHistory[2][0] == 555);
    }

    @Test
    public void pricesMoveTowardDemandWithinTheirBounds() {
        Phone phone = GameIT.game();
        GameCanvas canvas = phone.canvas();
        for (int region = 0; region < 8; region++) {
            canvas.unitPrices[region] = region < 4 ? 30 : 5;
            canvas.sales[region] = region < 4 ? 10000000L : 0;
        }
        GameIT.endMonth(phone);
        // Regions 0-3, priced 30 with sales of 10000000, drop to 6; regions 4-7, priced 5 with no
        // sales, rise to 29. Their average, 140 / 8 = 17 in integer division, goes into history
        // row 5, and the sales are cleared.
        assertArrayEquals(new int[] { 6, 6, 6, 6, 29, 29, 29, 29 }, canvas.unitPrices);
        assertEquals((6 * 4 + 29 * 4) / 8, canvas.statsHistory[5][1]);
        assertEquals(0, canvas.sales[0]);
    }

    @Test
    public void everyPipeBoardHasAWayToTheEnd() {
        Phone phone = GameIT.game();
        GameCanvas canvas = phone.canvas();
        for (int board = 0; board < 6; board++) {
            canvas.eventLock = false;
            if (board == 0) {
                GameIT.pipeGame(phone);
            } else {
                phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
                // Fixes the seed so that the next nextRandom(100) is below 50 before the key that
                // opens the next board.
                Phone.seed(100, v -> v < 50);
                phone.keys(Phone.FIRE);
                Phone.waitFor("the pipe game", () -> canvas.phase == 2 && canvas.message.equals(phone.text(603)));
            }
            int[] route = GameIT.route(canvas.mapTiles, canvas.startPos, canvas.endPos);
            // A route through the tiles must have at least endPos[1] - 1 steps.
            assertTrue(route.length >= canvas.endPos[1] - 1);
            phone.answer(true);
            Phone.waitFor("the blocked flow", () -> canvas.message.length() > 0);
            assertEquals(phone.text(601), canvas.message);
            phone.answer(true);
            assertEquals(2, canvas.screenState);
        }
    }

    @Test
    public void lawyerWinsCompensationFromTheStriker() {
        Phone phone = GameIT.game();
        GameCanvas canvas = phone.canvas();
        // A strike of kind 1 in bits 24-27, plus 2 in bits 28-31, which the won case clears to 0.
        canvas.fieldGrid[4][2][0] = 0x2000 | 0x31 | 2 << 28 | 1 << 24;
        canvas.penalty = 100;
        phone.keys(GameIT.KEY_9);
        phone.closeAlert();
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // Hiring the lawyer costs 25.000, shown in text 584.
        assertEquals(phone.text(584) + "25.000", canvas.message);
        // With the next nextRandom(100) above 20 the case is won: a penalty of 100 becomes 100.000
        // $, paid by player 1 to player 0.
        Phone.seed(100, v -> v > 20);
        phone.answer(true);
        assertEquals(phone.text(555) + " " + phone.text(530) + phone.text(556) + "100.000$ Entsch\u00e4digung.",
                canvas.message);
        assertEquals(1000000L - 25000 + 100000, canvas.balances[0]);
        assertEquals(1000000L - 100000, canvas.balances[1]);
        assertEquals(0, canvas.fieldGrid[4][2][0] >>> 28);

        phone.answer(true);
        // A second try on the same cell, whose bits 28-31 are now clear, gives text 557.
        phone.keys(GameIT.KEY_9, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.answer(true);
        assertEquals(phone.text(557), canvas.message);
    }

    private static byte[] strings(String... tagsAndTexts) throws IOException {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hs = new DataOutputStream(header);
        // The header is the int count plus, per tag, 2 length bytes, the tag's bytes and an int
        // offset; tag.length() counts bytes only for ASCII tags. For "fr" and "de": 4 + 8 + 8 =
        // 20, so the first block starts at 20.
        int headerSize = 4;
        for (int i = 0; i < tagsAndTexts.length; i += 2) {
            headerSize += 2 + tagsAndTexts[i].length() + 4;
        }
        hs.writeInt(tagsAndTexts.length / 2);
        for (int i = 0; i < tagsAndTexts.length; i += 2) {
            hs.writeUTF(tagsAndTexts[i]);
            hs.writeInt(headerSize + blocks.size());
            DataOutputStream bs = new DataOutputStream(blocks);
            // Each block holds one text with id 3, so the largest id is also 3.
            bs.writeInt(1);
            bs.writeInt(3);
            bs.writeInt(3);
            bs.writeUTF(tagsAndTexts[i + 1]);
        }
        blocks.writeTo(header);
        return header.toByteArray();
    }

    @Test
    public void stringTableTakesTheLocalesTagOrElseTheLastOne() throws IOException {
        Phone phone = new Phone().atMenu();
        MainMidlet midlet = phone.midlet;
        String locale = System.getProperty("microedition.locale");
        try {
            System.setProperty("microedition.locale", "fr-FR");
            // The table is cleared before each load, and the property is restored in finally with
            // "" when it was absent, because System.setProperty throws on a null value.
            midlet.clearStrings();
            midlet.loadStrings(new DataInputStream(new ByteArrayInputStream(strings("fr", "Bonjour", "de", "Hallo"))));
            assertEquals("Bonjour", midlet.strings[3]);
            midlet.clearStrings();
            midlet.loadStrings(new DataInputStream(new ByteArrayInputStream(strings("en", "Hello", "de", "Hallo"))));
            // No tag matches "fr-FR" here, so the last tag, "de", is used; the array has 3 + 1 = 4
            // entries, one per id up to the largest.
            assertEquals("Hallo", midlet.strings[3]);
            assertEquals(4, midlet.strings.length);
        } finally {
            System.setProperty("microedition.locale", locale == null ? "" : locale);
            midlet.clearStrings();
        }
        // After clearStrings, getText reloads the jar's own table.
        assertEquals("Neues Spiel", midlet.getText(31));
    }

    @Test
    public void lookupTableGivesSignedValuesAndMinusOneForMissingKeys() {
        MainMidlet midlet = new Phone().atMenu().midlet;
        assertEquals(-6, midlet.lookupShortValue(5000));
        assertEquals(20000, midlet.lookupShortValue(1040));
        // Keys missing from the table give -1, while stored negatives such as -6 come back signed.
        assertEquals(-1, midlet.lookupShortValue(4321));
    }

    @Test
    public void headerTitlesStandStillLeftOfTheStartingBalance() {
        Phone phone = new Phone().atMenu();
        GameCanvas canvas = phone.canvas();
        int left = phone.midlet.lookupShortValue(1652);
        int room = phone.midlet.lookupShortValue(1256) - left;
        // The balance is drawn right-aligned 5 pixels from the edge; each title, with the longest
        // page suffix it can carry, must fit between the left margin and that balance.
        int balance = canvas.getWidth() - 5 - canvas.font.stringWidth("1.000.000 $");
        int[] ids = { 300, 301, 302, 303, 304, 305, 310, 311, 312, 313, 314, 315, 316, 317, 320, 321, 322, 323, 324,
                325, 330, 564, 580, 582 };
        for (int id : ids) {
            String title = phone.text(id) + (id / 10 == 32 || id == 330 ? " 7/7" : id == 580 ? " 2/2" : "");
            int width = canvas.font.stringWidth(title);
            assertTrue(title, width <= room && left + width < balance);
        }
    }

    private static void writeProfile(MainMidlet midlet, String serial, byte key) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        // The profile record: serial, an empty string, ten key bytes and the int version 3.
        os.writeUTF(serial);
        os.writeUTF("");
        os.write(new byte[] { key, key, key, key, key, key, key, key, key, key });
        os.writeInt(3);
        midlet.writeRecord("RSF6", bytes.toByteArray());
    }

    @Test
    public void profileOfAnotherSerialIsResetAndAMatchingOneKept() throws IOException {
        Phone phone = new Phone().atMenu();
        // The empty serial is the one this emulated phone counts as its own, as the kept profile
        // shows; new Phone(phone) reuses the same record stores.
        writeProfile(phone.midlet, "", (byte) 7);
        MainMidlet kept = new Phone(phone).atMenu().midlet;
        assertEquals(7, kept.deviceKey[9]);
        assertEquals(3, kept.profileVersion);

        writeProfile(kept, "OTHER", (byte) 7);
        MainMidlet reset = new Phone(phone).atMenu().midlet;
        assertEquals(0, reset.deviceKey[9]);
        DataInputStream profile = reset.readRecord("RSF6");
        assertNotNull(profile);
        // A profile with another serial is reset: its key bytes are 0 and the record is written
        // again with the empty serial.
        assertEquals("", profile.readUTF());
    }
}
