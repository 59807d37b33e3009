import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 千术 mode: the preset choice, the item menu, its uses and the notice when none are left. */
public class TrickModeTest extends GameHarness {
    private void startTrickMode(int preset) throws Exception {
        // Two presses down and a select reach the preset list, state 49.
        press(-2);
        press(-2);
        press(-5);
        assertEquals(49, CardGameScreen.currentState);
        for (int i = 0; i < preset; i++) {
            press(-2);
        }
        // A negative preset leaves with the right soft key, so no hand is dealt: selectedCode
        // stays -1 and energy is 3, while preset 2 leaves energy at 2.
        press(preset < 0 ? -7 : -5);
        runUntil(32, 80);
        // Waits for play to start, then for the player's turn with a tile drawn.
        untilMyTurn(true);
    }

    /**
     * Only the rows are counted, and the drawn tile is not in them.
     */
    private int held(int code) throws Exception {
        int n = 0;
        for (int seat = 0; seat < 4; seat++) {
            n += count(scene().hands[seat].rows, code);
        }
        return n;
    }

    private static int count(long[] rows, int code) {
        // Each value has a 4-bit field in its row, and the count is the number of set bits there.
        // Code 0x15 reads bits 20-23 of rows[1].
        return BitOps.bitCount(rows[code >> 4] >>> ((code & 15) << 2) & 15L);
    }

    @Test
    public void aChosenPresetDealsThatHandToThePlayer() throws Exception {
        startTrickMode(2);
        assertEquals(2, scene().selectedCode);
        assertEquals(2, game().energy);
        String setup = game().textTable.getLine(2 * 4 + 3);
        long[] preset = new long[4];
        for (int i = 0; i < setup.length(); i += 2) {
            int code = Integer.parseInt(setup.substring(i, i + 2), 16);
            preset[code >> 4] = BitOps.addTile(preset[code >> 4], code);
        }
        // The player's first draw is not in the rows, and every claim was passed.
        assertArrayEquals(preset, scene().hands[1].rows);
    }

    /** Opens the item menu and uses the item at the given place in its list. */
    private void use(int place) {
        // 35 is Canvas.KEY_POUND; -2 steps down the list and -5 selects.
        press(35);
        for (int i = 0; i < place; i++) {
            press(-2);
        }
        press(-5);
    }

    @Test
    public void swapStealAndATreasureThatWinsOnOnesOwnDraw() throws Exception {
        startTrickMode(-1);
        // 换手 swaps the hand with the seat opposite, here one that no tile completes.
        give(3, "01040711141721242731323334");
        // Cloned before the swap, so the check compares against the rows as given.
        long[] opposite = (long[]) scene().hands[3].rows.clone();
        use(3);
        assertArrayEquals(opposite, scene().hands[1].rows);
        // 偷牌: the drawn tile goes to a computer seat, which gives up one of its tiles for it.
        byte given = BitOps.drawnTile;
        int before = held(given);
        use(4);
        // The stolen tile adds one copy to the seats. If the tile given back has the same code,
        // that copy leaves again and the count is unchanged.
        assertEquals(before + (BitOps.drawnTile == given ? 0 : 1), held(given));
        for (int seat = 0; seat < 4; seat += 2) {
            // Concealed tiles stay at 13 less 3 per meld, so a seat with one meld holds 10.
            assertEquals(13 - 3 * scene().hands[seat].moveCount, BitOps.bitCount(scene().hands[seat].rows[0]) + BitOps.bitCount(scene().hands[seat].rows[1])
                    + BitOps.bitCount(scene().hands[seat].rows[2]) + BitOps.bitCount(scene().hands[seat].rows[3]));
        }
        // 摸宝 takes the one tile that completes the hand from the far end of the wall, and the
        // win is offered as on a draw.
        give(1, "11121321222331313105060709");
        moveWallTile(0x09, 135);
        use(2);
        assertEquals(0x09, BitOps.drawnTile);
        // Three uses spent: swap, steal and treasure.
        assertEquals(0, game().energy);
        assertEquals(34, CardGameScreen.currentState);
        // 50 is Canvas.KEY_NUM2, pressed at the prompt to take the win.
        press(50);
        runUntil(44, 120);
        assertEquals("你 自摸", ((String[]) field(CardGameScreen.class, "result", game()))[0]);
        assertEquals(1060, scene().hands[1].score);
        assertEquals(980, scene().hands[2].score);
    }

    @Test
    public void itemsSpendUsesUntilTheNoticeShows() throws Exception {
        startTrickMode(-1);
        give(1, "01040711141721242731323334");
        assertEquals(-1, scene().selectedCode);
        assertEquals(3, game().energy);
        press(35);
        assertEquals(48, CardGameScreen.currentState);
        assertEquals(0x77, game().enabledMask);
        // The right soft key goes back without spending.
        press(-7);
        assertEquals(32, CardGameScreen.currentState);
        assertEquals(3, game().energy);
        // 封牌: the computer seats claim nothing more.
        press(35);
        press(-5);
        assertTrue(scene().hands[0].paused && scene().hands[2].paused && scene().hands[3].paused);
        // 换牌: the next tile of the wall replaces the drawn one, which takes its place there.
        int wall = BitOps.wallIndex;
        byte old = BitOps.drawnTile;
        press(35);
        press(-2);
        press(-5);
        assertEquals(wall, BitOps.wallIndex);
        assertEquals(old, ((byte[]) field(BitOps.class, "wall", null))[wall]);
        // 加倍, the last item of the list.
        press(35);
        // -1 steps up from the first item and lands on the last.
        press(-1);
        press(-5);
        assertEquals(0, game().energy);
        press(35);
        // With no uses left, the menu key shows state 5 instead, which stays until -5 closes it.
        assertEquals(5, CardGameScreen.currentState);
        frames(3);
        assertEquals(5, CardGameScreen.currentState);
        press(-5);
        assertEquals(32, CardGameScreen.currentState);
    }
}
