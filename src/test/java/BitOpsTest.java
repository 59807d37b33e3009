import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class BitOpsTest {
   private Animation[] hands;

   @Before
   public void setUp() throws Exception {
      // Seed 1 makes every random choice repeat from run to run.
      Field f = GameCanvas.class.getDeclaredField("random");
      f.setAccessible(true);
      f.set(null, new Random(1));
      // Other tests may leave the static wall in any order; sorted, every shuffle here repeats.
      Field w = BitOps.class.getDeclaredField("wall");
      w.setAccessible(true);
      Arrays.sort((byte[])w.get(null));
      // Each test gets fresh hands, so one test's tiles never leak into the next.
      hands = new Animation[4];
      for(int s = 0; s < 4; ++s) {
         hands[s] = new Animation(null, (byte)s);
      }
   }

   /** Rows from two hex digits a tile code, e.g. "1112". */
   private static long[] rows(String codes) {
      long[] rows = new long[4];
      for(int i = 0; i < codes.length(); i += 2) {
         int code = Integer.parseInt(codes.substring(i, i + 2), 16);
         // The high digit picks the row and the low digit the value. For example, "1112" puts 0x11
         // and 0x12 in rows[1].
         rows[code >> 4] = BitOps.addTile(rows[code >> 4], code);
      }
      return rows;
   }

   private static int total(long[] rows) {
      int n = 0;
      for(int r = 0; r < 4; ++r) {
         n += BitOps.bitCount(rows[r]);
      }
      return n;
   }

   private int held(int code) {
      int n = 0;
      for(int s = 0; s < 4; ++s) {
         // Each code owns four bits at (code & 15) * 4 of its row, one set bit per copy. For
         // example, 0x25 uses bits 20 to 23 of row 2.
         n += BitOps.bitCount(hands[s].rows[code >> 4] >>> (code & 15) * 4 & 15L);
      }
      return n;
   }

   private static int claim(String hand, int tile) {
      long[] rows = rows(hand);
      long[] before = (long[])rows.clone();
      // checkClaims may only report through claimResult. The rows and claimFlags must come back
      // unchanged.
      BitOps.claimFlags = 4;
      BitOps.checkClaims(rows, tile, 31);
      assertArrayEquals(before, rows);
      assertEquals(4, BitOps.claimFlags);
      return BitOps.claimResult;
   }

   @Test
   public void subtractTakesCountsNotBits() {
      // Three held, two removed leaves one; a run takes one of two copies.
      assertEquals(1L << 20, BitOps.subtract(7L << 20, 3L << 20));
      // Removes one copy each of 0x13, 0x14 and 0x15 from a hand holding two of each.
      assertEquals(rows("1213141516")[1], BitOps.clearBits(rows("1213131414151516")[1], 0x111L << 12));
   }

   @Test
   public void checkClaimsFindsEachShape() {
      assertEquals(1, claim("11121314151621222331313105", 0x05));
      assertEquals(2, claim("01010909131317172424333337", 0x37));
      // Four alike count as two pairs, giving the same result as 135.
      assertEquals(2, claim("01010101090913131717242437", 0x37));
      assertEquals(3, claim("11111212131321212222232335", 0x35));
      assertEquals(4, claim("01091119212931323334353637", 0x01));
      assertEquals(0, claim("11121314151621222331313105", 0x06));
      // No runs of honours, and no middle tile beside the thirteen orphans.
      assertEquals(0, claim("11121314151621222305313233", 0x05));
      assertEquals(0, claim("01091119212931323334353637", 0x05));
      // Tile 0 is no tile and never gives a claim.
      assertEquals(0, claim("11121314151621222331313105", 0));
   }

   @Test
   public void isReadyNeedsACompletingTile() {
      assertTrue(BitOps.isReady(rows("11121314151621222331313105"), false));
      assertFalse(BitOps.isReady(rows("01040711141721242731333537"), true));
      // The thirteen orphans are ready only when the second argument is true.
      assertTrue(BitOps.isReady(rows("01091119212931323334353637"), true));
      assertFalse(BitOps.isReady(rows("01091119212931323334353637"), false));
   }

   @Test
   public void winningTilesListsDiscardsThatLeaveReady() {
      // The result has one bit per tile code. Discarding 0x05 leaves a wait on 0x09, and
      // discarding 0x09 leaves a wait on 0x05.
      assertEquals(1L << 5 | 1L << 9, BitOps.winningTiles(rows("1112131415162122233131310509"), false));
      assertEquals(0L, BitOps.winningTiles(rows("0104071114172124273133353702"), true));
      assertEquals(1L << 5, BitOps.winningTiles(rows("11121314151621222331313105"), false));
   }

   @Test
   public void chowOptionsAtEdgesAndMiddle() {
      // A run is named by its lowest value: 1 with 02 and 03 gives bit 1.
      assertEquals(1 << 1, BitOps.chowOptions(rows("0203")[0], 1));
      assertEquals(1 << 7, BitOps.chowOptions(rows("0708")[0], 9));
      // A 5 with 03, 04, 06 and 07 fits runs starting at 3, 4 and 5.
      assertEquals(1 << 3 | 1 << 4 | 1 << 5, BitOps.chowMask(rows("03040607")[0], 5));
      assertEquals(0, BitOps.chowOptions(rows("0307")[0], 5));
   }

   @Test
   public void kongMasksOnlyOnOwnTurn() {
      Animation hand = hands[1];
      hand.rows = rows("252525251301");
      // Slot 1 holds an exposed set of 0x13, kind 2 in the high byte.
      hand.moves[1] = 0x213;
      hand.moveCount = 1;
      BitOps.currentSeat = 1;
      assertEquals(1L << 0x25, BitOps.handKongMask(hand));
      // The bit is the move slot that can take the fourth tile.
      assertEquals(1 << 1, BitOps.meldKongMask(hand, 0x13));
      assertEquals(0, BitOps.meldKongMask(hand, 0x01));
      assertEquals(0, BitOps.meldKongMask(hand, -1));
      // On another seat's turn no kong is offered, whether concealed or added.
      BitOps.currentSeat = 0;
      assertEquals(0L, BitOps.kongCandidates(hand));
      assertEquals(0, BitOps.matchingMoves(hand, 0x13));
   }

   @Test
   public void dealPlacesPresetAndKeepsEveryTile() {
      // Leftovers from a previous hand, which dealTiles must clear.
      BitOps.drawnTile = 5;
      BitOps.discardCount = 3;
      BitOps.seenRows[0] = 7L;
      BitOps.claimFlags = 4;
      BitOps.claimResult = 1;
      BitOps.claimSeat = 2;
      BitOps.winHow = 2;
      BitOps.shuffleWall();
      String preset = "01010203111213212223313132";
      BitOps.dealTiles(hands, 2, preset, 1);
      assertArrayEquals(rows(preset), hands[1].rows);
      for(int j = 0; j < 13; ++j) {
         assertEquals(Integer.parseInt(preset.substring(2 * j, 2 * j + 2), 16), BitOps.handTiles[j]);
      }
      assertEquals(0, BitOps.drawnTile);
      assertEquals(0, BitOps.discardCount + BitOps.claimFlags + BitOps.claimResult + BitOps.winHow);
      assertEquals(0L, BitOps.seenRows[0]);
      assertEquals(-1, BitOps.claimSeat);
      // The 84 tiles left in the wall plus the hands hold four of each kind.
      for(int s = 0; s < 4; ++s) {
         assertEquals(13, total(hands[s].rows));
      }
      int[] drawn = new int[64];
      // The wall holds 136 tiles and 4 × 13 = 52 are dealt, which leaves 84 draws.
      for(int i = 0; i < 84; ++i) {
         assertTrue(BitOps.wallIndex <= BitOps.wallLimit);
         // -1 names no tile, so the next wall tile is drawn.
         BitOps.drawFromWall((byte)-1);
         ++drawn[BitOps.drawnTile];
      }
      assertTrue(BitOps.wallIndex > BitOps.wallLimit);
      for(int code = 0; code < 64; ++code) {
         int v = code & 15;
         // Values 1 to 9 are valid in rows 0 to 2, and 1 to 7 in row 3. That makes 34 kinds × 4 =
         // 136 tiles.
         boolean tile = v >= 1 && v <= (code >> 4 == 3 ? 7 : 9);
         assertEquals(tile ? 4 : 0, held(code) + drawn[code]);
      }
   }

   @Test
   public void malformedPresetAndNamedDraws() {
      // Bad characters and codes are skipped, a fifth 0x01 finds no copy, tiles past 13 are ignored:
      // with dealer 2 seat 1's share ends at the wall index, so a 14th would be the next draw.
      BitOps.shuffleWall();
      BitOps.dealTiles(hands, 2, "zz1A0101010101373811121314151617181919x", 1);
      // From the preset, "zz", 0x1A and 0x38 are dropped, the fifth 0x01 finds no copy, and 0x19
      // is the 14th tile.
      assertArrayEquals(rows("01010101371112131415161718"), hands[1].rows);
      BitOps.drawFromWall((byte)-1);
      assertTrue(BitOps.drawnTile != 0x19);
      // Without a setup the wall is dealt as it stands; a negative flag shuffles it first.
      BitOps.dealTiles(hands, 0, null, 1);
      long[] asItStands = (long[])hands[1].rows.clone();
      BitOps.dealTiles(hands, 0, null, 1);
      assertArrayEquals(asItStands, hands[1].rows);
      BitOps.dealTiles(hands, 0, "", -1);
      assertFalse(Arrays.equals(asItStands, hands[1].rows));
      BitOps.dealTiles(hands, 0, "01010101", 1);
      BitOps.claimFlags = 4;
      BitOps.drawFromWall((byte)-1);
      byte first = BitOps.drawnTile;
      assertTrue(first > 0);
      assertEquals(first, BitOps.lastDrawnTile);
      assertEquals(first >> 4, BitOps.drawnRow);
      // 52 tiles are dealt, so the first draw leaves the index at 53.
      assertEquals(53, BitOps.wallIndex);
      // A draw leaves claimFlags as it was.
      assertEquals(4, BitOps.claimFlags);
      // Every 0x01 is in seat 1's hand, so naming it changes nothing.
      BitOps.drawFromWall((byte)0x01);
      assertEquals(first, BitOps.drawnTile);
      assertEquals(53, BitOps.wallIndex);
      // A code with fewer than four copies in the hands and the drawn tile is in the rest of the wall.
      int named = 0x11;
      // Skips codes whose four copies are all already out.
      while(held(named) + (named == first ? 1 : 0) >= 4) {
         ++named;
      }
      BitOps.drawFromWall((byte)named);
      assertEquals(named, BitOps.drawnTile);
      assertEquals(54, BitOps.wallIndex);
   }
}
