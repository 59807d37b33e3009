import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GameFlowTest extends GameHarness {
    /** From the title, starts a match in the title's item (0 free play, 1 random deal). */
    private void startMatch(int item) {
        for (int i = 0; i < item; i++) {
            press(-2);
        }
        press(-5);
        runUntil(32, 80);
    }

    /** Plays until the player has drawn, passing on every claim prompt on the way. */
    private void untilMyDraw() {
        for (int i = 0; i < 2000; i++) {
            if (CardGameScreen.currentState == 32 && BitOps.currentSeat == 1 && BitOps.drawnTile > 0) {
                return;
            }
            if (CardGameScreen.currentState == 34) {
                press(-6);
            } else {
                frame();
            }
        }
        fail("the player never drew; at state " + CardGameScreen.currentState);
    }

    @Test
    public void startReachesTheTitle() {
        assertEquals(71, CardGameScreen.currentState);
    }

    @Test
    public void dealThenComputerSeatsPlayAndThePlayerDiscards() throws Exception {
        startMatch(0);
        assertEquals(-1, game().gameMode);
        assertEquals(13, BitOps.handSize);
        untilMyDraw();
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
        assertEquals(1, BitOps.discardOwners[before] & 15);
    }
}
