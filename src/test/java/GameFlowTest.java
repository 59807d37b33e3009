/*
 * Plays the game end to end through the canvas: each test presses key codes, steps frames, waits
 * for CardGameScreen states and then checks the static state in BitOps, the seats' melds and
 * scores, or the screen. Positions are set up by giving seats fixed hands and moving a chosen tile
 * to the next wall slot, so that draws and discards come out the same every run. The first test
 * instead reads the data entries through a stream that yields one byte per read and compares the
 * result with what the game already loaded. Key -5 confirms a choice throughout, and -6 and -7 are
 * the soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/** One test a job, each played through GameCanvas frames and key codes from a new start. */
public class GameFlowTest extends GameHarness {
    /** From the title, starts a match in the title's item (0 free play, 1 random deal). */
    private void startMatch(int item) {
        // Each -2 press moves the title cursor down one item, so item presses land on the wanted
        // entry before -5 picks it.
        for (int i = 0; i < item; i++) {
            press(-2);
        }
        press(-5);
        // State 32 is the table in play, the state the other tests return to between turns.
        runUntil(32, 80);
    }

    /** Hands that no discard of these tests completes, for the computer seats. */
    private void quietSeats() throws Exception {
        // Seat 1 is the player and is left out, so each test gives it its own hand.
        give(0, "01040711141721242731333537");
        give(2, "02050812151822252832343602");
        give(3, "03060913161923262933353603");
    }

    private static void nextWallTile(int code) throws Exception {
        // Putting the code at the current wall index makes it the very next tile drawn.
        moveWallTile(code, BitOps.wallIndex);
    }

    /** Seat 2, the seat before the player, discards code. */
    private void seatTwoDiscards(int code) throws Exception {
        // With currentSeat at 2, state 46 discards selectedCard as seat 2's tile. The wait for
        // state 34 ends where the player's claim key is pressed next.
        BitOps.currentSeat = 2;
        scene().selectedCard = (byte) code;
        CardGameScreen.setState(46);
        runUntil(34, 20);
    }

    /** Data entry i, handed out a byte a read as a slow stream may. */
    private static DataInputStream aByteARead(int entry) {
        // Capping len at 1 makes every bulk read return at most one byte, so a reader that treats
        // one read call as filling its buffer would come out short and the comparisons below would
        // fail.
        return new DataInputStream(new FilterInputStream(new Archive('d', 5, 0).openStream(entry)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    /** Every byte array field of owner, named. */
    private static String byteArrays(Object owner) throws Exception {
        StringBuffer all = new StringBuffer();
        Field[] fields = owner.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            // Both sides of each comparison pass through this method, so two strings match only
            // when every byte array field holds the same bytes under the same name.
            if (fields[i].getType() == byte[].class) {
                fields[i].setAccessible(true);
                all.append(fields[i].getName()).append(Arrays.toString((byte[]) fields[i].get(owner)));
            }
        }
        return all.toString();
    }

    @Test
    public void theDataReadsWholeFromAStreamThatGivesAByteARead() throws Exception {
        TextWrapper texts = new TextWrapper(aByteARead(1));
        for (int i = 0; i < texts.lineCount; i++) {
            assertEquals(game().textTable.getLine(i), texts.getLine(i));
        }
        TileMap figures = new TileMap();
        figures.load(aByteARead(4));
        assertEquals(byteArrays(scene().renderer), byteArrays(figures));
        // The scene's layout is captured first, so rereading entries 2 and 3 through the slow
        // stream must leave every byte array as the normal load made it.
        String layout = byteArrays(scene());
        scene().readLayout(aByteARead(2));
        scene().readData(aByteARead(3));
        assertEquals(layout, byteArrays(scene()));
    }

    @Test
    public void dealThenComputerSeatsPlayAndThePlayerDiscards() throws Exception {
        press(-5);
        frames(3);
        // The left soft key skips the dealing animation.
        press(-6);
        assertEquals(13, BitOps.handSize);
        runUntil(32, 30);
        // The title's first item chosen straight away leaves gameMode at -1, while the random deal
        // item sets it to 1.
        assertEquals(-1, game().gameMode);
        untilMyTurn(true);
        assertTrue(BitOps.discardCount > 0);
        int before = BitOps.discardCount;
        // The cursor starts on the drawn tile, after the hand, and wraps to the first tile.
        press(-4);
        assertEquals(0, scene().cursor);
        byte tile = BitOps.handTiles[0];
        press(53);
        runUntil(35, 10);
        assertEquals(before + 1, BitOps.discardCount);
        assertEquals(tile, BitOps.discardTiles[before]);
        // The low nibble of an owner byte is the discarding seat, 1 for the player.
        assertEquals(1, BitOps.discardOwners[before] & 15);
    }

    @Test
    public void claimPromptPungsAndTheChowPickerChoosesARun() throws Exception {
        startMatch(0);
        quietSeats();
        give(1, "05051516171819212223313233");
        seatTwoDiscards(0x05);
        // Key 6 claims the discard as a pung, stored as 0x205 in moves[1].
        press(54);
        runUntil(32, 60);
        assertEquals(1, BitOps.currentSeat);
        assertEquals(0x205, scene().hands[1].moves[1]);
        // 11 is 13 less the two 0x05 tiles joined to the claimed one.
        assertEquals(11, BitOps.handSize);
        // The claimed discard keeps its entry, with 5 in the high nibble of its owner byte.
        assertEquals(0x50, BitOps.discardOwners[BitOps.discardCount - 1] & 0xF0);

        give(1, "03040607151617212223313233");
        seatTwoDiscards(0x05);
        // Key 4 opens the chow picker at the lowest run start, 3 for 03 04 and 05; key 8 steps to
        // 4, and the run 04 05 06 is stored as 0x104 in the next meld slot.
        press(52);
        assertEquals(36, CardGameScreen.currentState);
        assertEquals(3, CardGameScreen.stepIndex);
        press(56);
        assertEquals(4, CardGameScreen.stepIndex);
        press(-5);
        runUntil(32, 60);
        assertEquals(0x104, scene().hands[1].moves[2]);
    }

    @Test
    public void ownKongsDrawAReplacementAndThePickerChoosesAmongTwo() throws Exception {
        startMatch(0);
        quietSeats();
        untilMyTurn(false);
        give(1, "21212121323232151617252627");
        nextWallTile(0x32);
        frame();
        // Four 0x21 and four 0x32 counting the drawn tile give two kong choices, so key 8 opens
        // picker state 37 on the first.
        press(56);
        assertEquals(37, CardGameScreen.currentState);
        assertEquals(0x21, CardGameScreen.stepIndex);
        press(-2);
        assertEquals(0x32, CardGameScreen.stepIndex);
        press(-5);
        runUntil(32, 80);
        frame();
        assertEquals(0xB32, scene().hands[1].moves[1]);
        assertEquals(4, BitOps.claimFlags & 4);
        assertTrue(BitOps.drawnTile > 0);
        // 10 is 13 less the three 0x32 from the hand; the drawn fourth made the kong and a
        // replacement tile is drawn.
        assertEquals(10, BitOps.handSize);
    }

    @Test
    public void readyHandPlaysItsDrawsAndWinsOnItsOwnDraw() throws Exception {
        startMatch(0);
        quietSeats();
        untilMyTurn(false);
        give(1, "11121321222331313105060709");
        nextWallTile(0x36);
        frame();
        // 0 declares ready; the drawn tile then goes and the hand waits on 0x09.
        press(48);
        press(-7);
        assertTrue(scene().hands[1].ready);
        untilMyTurn(false);
        int discards = BitOps.discardCount;
        // A ready hand discards a drawn tile that does not complete it without a key press.
        nextWallTile(0x27);
        runUntil(35, 60);
        assertEquals(0x27, BitOps.discardTiles[discards]);
        untilMyTurn(false);
        nextWallTile(0x09);
        runUntil(34, 40);
        // Key 2 declares the win.
        press(50);
        runUntil(44, 120);
        assertEquals(1, BitOps.claimSeat);
        // A standard hand is 1 fan, doubled on one's own draw: each other seat pays 20.
        assertEquals(1060, scene().hands[1].score);
        assertEquals(980, scene().hands[0].score);
        assertEquals(980, scene().hands[3].score);
        press(-5);
        assertEquals(33, CardGameScreen.currentState);
        // Leaving the result screen returns to state 33 with seat 3 as dealer and roundIndex at 1.
        assertEquals(3, BitOps.dealerSeat);
        assertEquals(1, BitOps.roundIndex);
    }

    @Test
    public void thePlayerWinsOnTheDiscardOfTheSeatBefore() throws Exception {
        startMatch(0);
        quietSeats();
        give(1, "11121321222331313105060709");
        seatTwoDiscards(0x09);
        press(50);
        runUntil(44, 120);
        assertEquals("你 胡牌，上家放炮", ((String[]) field(CardGameScreen.class, "result", game()))[0]);
        // A win on a discard is paid only by the discarder, 10 for 1 fan against 20 from each seat
        // on one's own draw.
        assertEquals(1010, scene().hands[1].score);
        assertEquals(990, scene().hands[2].score);
    }

    @Test
    public void computerSeatWinsOnTheDiscardAndTheDiscarderPays() throws Exception {
        startMatch(0);
        untilMyTurn(false);
        quietSeats();
        give(0, "11121321222331313105060708");
        give(1, "01010101020202030303040404");
        nextWallTile(0x08);
        // The right soft key discards the drawn 0x08, which completes seat 0's 05 06 07 08 wait.
        // Seat 2 pays nothing.
        frame();
        press(-7);
        runUntil(44, 200);
        assertEquals(0, BitOps.claimSeat);
        assertEquals(1010, scene().hands[0].score);
        assertEquals(990, scene().hands[1].score);
        assertEquals(1000, scene().hands[2].score);
    }

    @Test
    public void aComputerSeatRobsTheKongThePlayerAddsToAnExposedPung() throws Exception {
        startMatch(0);
        untilMyTurn(false);
        quietSeats();
        give(0, "11121321222331313104060808");
        give(1, "01030709131719232729");
        scene().hands[1].moves[1] = 0x205;
        scene().hands[1].moveCount = 1;
        nextWallTile(0x05);
        frame();
        // Key 8 adds the drawn 0x05 to the exposed pung 0x205, and seat 0's hand with 04 and 06
        // waits on exactly that tile.
        press(56);
        runUntil(44, 200);
        assertEquals(0, BitOps.claimSeat);
        assertEquals("下家 胡牌，你放炮", ((String[]) field(CardGameScreen.class, "result", game()))[0]);
        // Robbing a kong scores as a win after a kong: 1 fan doubled, paid by the player.
        assertEquals(1020, scene().hands[0].score);
        assertEquals(980, scene().hands[1].score);
    }

    @Test
    public void anEmptyWallEndsTheHandDrawn() throws Exception {
        startMatch(1);
        assertEquals(1, game().gameMode);
        untilMyTurn(true);
        // 136 marks the wall as used up, so discarding the drawn tile ends the hand with no
        // winner.
        BitOps.wallIndex = 136;
        press(-7);
        runUntil(38, 60);
        assertEquals(-1, BitOps.claimSeat);
        press(-5);
        assertEquals(33, CardGameScreen.currentState);
        // The deal passes to seat 3 here too, as it does after the player's win.
        assertEquals(3, BitOps.dealerSeat);
    }

    @Test
    public void holdingThreeAndOneShowsDiscardsAndMelds() throws Exception {
        startMatch(0);
        untilMyTurn(true);
        // Keys 3 and 1 show their screens only while held: pressed gives states 40 and 41,
        // released goes back to 32.
        this.canvas.keyPressed(51);
        frames(3);
        assertEquals(40, CardGameScreen.currentState);
        this.canvas.keyReleased(51);
        frames(2);
        assertEquals(32, CardGameScreen.currentState);
        this.canvas.keyPressed(49);
        frames(3);
        assertEquals(41, CardGameScreen.currentState);
        this.canvas.keyReleased(49);
        frames(2);
        assertEquals(32, CardGameScreen.currentState);
    }

    @Test
    public void starTurnsTheScreenAndKeysAndARestartKeepsIt() throws Exception {
        startMatch(0);
        untilMyTurn(true);
        press(42);
        // landscape is static, so a restart keeps it until key * is pressed again.
        assertTrue(BattleScene.landscape);
        // Up on the turned phone is left on the table: the cursor leaves the drawn tile.
        press(-1);
        // In landscape, -1 moves the cursor from the drawn tile at handSize to the last hand tile.
        assertEquals(BitOps.handSize - 1, scene().cursor);
        restart();
        assertTrue(BattleScene.landscape);
        press(-5);
        runUntil(32, 80);
        untilMyTurn(true);
        press(42);
        assertFalse(BattleScene.landscape);
    }

    @Test
    public void menuResumesSilencesReturnsToTheTitleAndExits() throws Exception {
        startMatch(0);
        press(-6);
        assertEquals(29, CardGameScreen.currentState);
        press(-5);
        assertEquals(32, CardGameScreen.currentState);
        press(-6);
        press(-2);
        press(-5);
        // The same menu item mutes, then restores volume 80 on a second -5.
        assertEquals(0, GameCanvas.volume);
        press(-5);
        assertEquals(80, GameCanvas.volume);
        press(-2);
        press(-5);
        assertEquals(71, CardGameScreen.currentState);
        startMatch(0);
        press(-6);
        // -1 from the menu's first item wraps to the exit item.
        press(-1);
        press(-5);
        assertTrue(((Boolean) field(GameCanvas.class, "stopped", null)).booleanValue());
    }

    @Test
    public void titleExitStopsTheGame() throws Exception {
        // -1 from the title's first item wraps to its exit item.
        press(-1);
        press(-5);
        assertTrue(((Boolean) field(GameCanvas.class, "stopped", null)).booleanValue());
    }

    @Test
    public void hiddenGameStaysPausedUntilTheLeftSoftKey() throws Exception {
        startMatch(0);
        int discards = BitOps.discardCount;
        this.canvas.hideNotify();
        // While hidden, 100 frames neither advance play nor paint, so the pixel at 5,5 stays
        // black.
        frames(100);
        assertEquals(discards, BitOps.discardCount);
        assertEquals(0, pixel(5, 5));
        press(-6);
        assertEquals(32, CardGameScreen.currentState);
        untilMyTurn(true);
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        this.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so only the colour is compared.
        return rgb[0] & 0xFFFFFF;
    }
}
