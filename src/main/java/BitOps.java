import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile engine. A hand is four longs, one per row (three suits and the honours); the tile of
 * value v (1..9) is the nibble at bits 4v..4v+3 and holds its count as low set bits (1, 3, 7, 15).
 * A tile code is row << 4 | value, a board bit is 1L << code, and meld codes are 0x100 | run start,
 * 0x200 | code (pung), 0x300 | code (exposed kong) and 0xB00 | code (concealed kong).
 */
public final class BitOps {
   public static int currentSeat;
   public static int dealerSeat;
   public static int roundIndex;
   public static int handSize;
   public static int drawnRow;
   // Bit 0 a win on another seat's tile, bit 1 a win on one's own draw, bit 2 straight after a kong.
   public static int claimFlags;
   // The win shapes found by the last checkClaims: bit 0 standard, bit 1 seven pairs, bit 2
   // thirteen orphans.
   public static int claimResult;
   public static int claimSeat = -1;
   public static int discardCount;
   public static int wallIndex;
   public static int wallLimit = 135;
   // 0 before the turn's draw, -1 when the seat discards without drawing, otherwise the drawn code.
   public static byte drawnTile;
   public static byte lastDrawnTile;
   public static boolean kongFlag = true;
   public static boolean allowAction = true;
   public static byte[] handTiles = new byte[14];
   public static byte[] discardTiles = new byte[136];
   public static byte[] discardOwners = new byte[136];
   public static long[] seenRows = new long[4];
   // How the last hand was won (applyClaim's how) and its shapes, read by the result screen.
   public static int winHow;
   public static int winShapes;
   // Always a permutation of the 136 tiles, so a deal without a shuffle is still a full set.
   private static byte[] wall = new byte[136];
   private static Image icons;
   private static Image frame;
   private static int iconW;
   private static int iconH;
   private static int frameW;
   private static int frameH;
   private static int step;
   private static int iconX;
   private static int iconY;

   static {
      for(int i = 0; i < 136; ++i) {
         int kind = i >> 2;
         // Four copies of each of 34 kinds: the 27 suit kinds fill rows 0..2 and the 7 honours row
         // 3. For example, i = 40 is kind 10, row 1, value 2, code 0x12.
         wall[i] = (byte)(((kind / 9) << 4) + kind % 9 + 1);
      }
   }

   private static int nib(long row, int col) {
      return (int)(row >>> (col << 2)) & 15;
   }

   public static long addTile(long row, int tile) {
      // Codes and bare columns share the low nibble, so both kinds of caller work.
      int shift = (tile & 15) << 2;
      // The count bits grow 0 -> 1 -> 3 -> 7 -> 15, and a full quad stays 15, so a fifth copy is
      // never recorded.
      return row | (long)((nib(row, tile & 15) << 1 | 1) & 15) << shift;
   }

   public static long removeTile(long row, int tile) {
      int shift = (tile & 15) << 2;
      // (n + 1) >> 1 is the top count bit: 15 -> 8 leaves 7, and 1 -> 1 leaves 0. An empty kind
      // stays empty.
      return row & ~((long)((nib(row, tile & 15) + 1) >> 1) << shift);
   }

   /** Takes the counts in mask's nibbles (1, 3, 7, 15 = 1..4 copies) away from row's counts. */
   public static long subtract(long row, long mask) {
      long result = row;
      for(int shift = 0; mask != 0L; shift += 4, mask >>>= 4) {
         // Shifting the count right by take copies takes them away: 15 >> 2 = 3 leaves two of
         // four.
         int take = bitCount(mask & 15L);
         // A plain row & ~mask would leave 7 & ~3 = 4, which is no valid count.
         result = result & ~(15L << shift) | ((row >>> shift & 15L) >> take) << shift;
      }
      return result;
   }

   public static long clearBits(long row, long mask) {
      return subtract(row, mask);
   }

   public static byte tileCount(long row) {
      return (byte)bitCount(row);
   }

   public static int bitCount(long v) {
      int n = 0;
      // Each step clears the lowest set bit, so the loop runs once per set bit.
      for(; v != 0L; v &= v - 1L) {
         ++n;
      }
      return n;
   }

   public static int lowestBit(long v) {
      for(int i = 0; i < 64; ++i) {
         if((v >>> i & 1L) != 0L) {
            return i;
         }
      }
      return -1;
   }

   /** Returns a random set bit of mask between lo and hi, or -1 when there is none. */
   public static int pickBit(long mask, int lo, int hi) {
      int n = 0;
      for(int i = lo; i <= hi; ++i) {
         n += (int)(mask >>> i) & 1;
      }
      // A random choice keeps the computer seats from always giving up the lowest candidate.
      int k = n > 1 ? GameCanvas.randomRange(0, n - 1) : 0;
      for(int i = lo; i <= hi; ++i) {
         if((mask >>> i & 1L) != 0L && k-- == 0) {
            return i;
         }
      }
      return -1;
   }

   public static long toBoardBits(long row, int rowIndex) {
      long bits = 0L;
      for(int c = 1; c < 16; ++c) {
         if(nib(row, c) != 0) {
            // Bit row * 16 + value is the tile code, so board bits and codes index alike.
            bits |= 1L << (rowIndex << 4) + c;
         }
      }
      return bits;
   }

   /** Kinds held at least twice; a quad counts as two pairs, as seven pairs allows. */
   public static int countPairs(long[] board) {
      int n = 0;
      for(int r = 0; r < 4; ++r) {
         for(int c = 1; c <= 9; ++c) {
            int k = nib(board[r], c);
            // Count 3 or 7 adds one pair and count 1 adds none.
            n += k == 15 ? 2 : k >> 1 & 1;
         }
      }
      return n;
   }

   /** Distinct terminal and honour kinds held, the thirteen orphans. */
   public static int countSpecial(long[] board) {
      int n = 0;
      for(int r = 0; r < 4; ++r) {
         for(int c = 1; c <= 9; ++c) {
            // Row 3 has only values 1..7, so its nibbles 8 and 9 are always empty.
            if((r == 3 || c == 1 || c == 9) && nib(board[r], c) != 0) {
               ++n;
            }
         }
      }
      return n;
   }

   /**
    * Kinds held four times. A quad kept in hand wastes its fourth tile, so the callers charge the
    * do-nothing choice one more and a kong wins the tie.
    */
   public static int extraCost(long[] board) {
      int n = 0;
      for(int r = 0; r < 4; ++r) {
         for(int c = 1; c <= 9; ++c) {
            n += nib(board[r], c) == 15 ? 1 : 0;
         }
      }
      return n;
   }

   /** Single tiles with no tile of the same suit within two values (every single honour). */
   public static long findIsolated(long[] board) {
      return singles(board, false);
   }

   /** Single suit tiles with no neighbour at one value but one at two values (a gap wait). */
   public static long findWeak(long[] board) {
      return singles(board, true);
   }

   private static long singles(long[] board, boolean weak) {
      long bits = 0L;
      for(int r = 0; r < 4; ++r) {
         long row = board[r];
         for(int c = 1; c <= 9; ++c) {
            // Honours make no runs, so a single honour always has near and far 0: isolated, never
            // weak. held() gives 0 for column 0, and columns 10 and 11 hold nothing.
            int near = r == 3 ? 0 : held(row, c - 1) + held(row, c + 1);
            int far = r == 3 ? 0 : held(row, c - 2) + held(row, c + 2);
            // Neither kind can belong to a set, so giving one up never breaks one.
            if(nib(row, c) == 1 && near == 0 && (weak ? far > 0 : far == 0)) {
               bits |= 1L << (r << 4) + c;
            }
         }
      }
      return bits;
   }

   private static boolean isTile(int code) {
      int c = code & 15;
      // 0x37 is the last honour, row 3 value 7.
      return code > 0 && code < 0x38 && c >= 1 && c <= (code >> 4 == 3 ? 7 : 9);
   }

   private static int held(long row, int col) {
      return col > 0 && nib(row, col) != 0 ? 1 : 0;
   }

   /** Bit s for each run start s that the claimed value v completes with the row's tiles. */
   public static int chowMask(long row, int v) {
      int mask = 0;
      // Starts run from max(1, v - 2) to min(v, 7). For v = 5 they are 3, 4 and 5, and for v = 9
      // only 7.
      for(int s = v > 3 ? v - 2 : 1; s <= v && s <= 7; ++s) {
         boolean ok = true;
         for(int c = s; c < s + 3; ++c) {
            // The claimed value itself need not be held.
            ok &= c == v || held(row, c) == 1;
         }
         if(ok) {
            mask |= 1 << s;
         }
      }
      return mask;
   }

   public static int chowOptions(long row, int v) {
      return chowMask(row, v);
   }

   /** Board bits of the quads in hand, on the hand's own turn only. */
   public static long kongCandidates(Animation hand) {
      // On a claim the hand has just melded tiles, and a kong here would overwrite that meld.
      if(hand.seat != currentSeat) {
         return 0L;
      }
      long bits = 0L;
      for(int r = 0; r < 4; ++r) {
         for(int c = 1; c <= 9; ++c) {
            if(nib(hand.rows[r], c) == 15) {
               bits |= 1L << (r << 4) + c;
            }
         }
      }
      return bits;
   }

   public static long handKongMask(Animation hand) {
      return kongCandidates(hand);
   }

   /** Bit i for each pung moves[i] that tile (held in rows) upgrades to a kong, on the own turn. */
   public static int matchingMoves(Animation hand, int tile) {
      // tile >> 4 is the row 0..3 for any code up to 0x37.
      if(tile <= 0 || hand.seat != currentSeat || nib(hand.rows[tile >> 4], tile & 15) == 0) {
         return 0;
      }
      int mask = 0;
      // moves holds entries 1..moveCount; entry 0 is never checked.
      for(int i = 1; i <= hand.moveCount; ++i) {
         if(hand.moves[i] == (0x200 | tile)) {
            mask |= 1 << i;
         }
      }
      return mask;
   }

   public static int meldKongMask(Animation hand, int tile) {
      return matchingMoves(hand, tile);
   }

   /** True when the row splits into sets (runs only if runs), plus one pair when pair is set. */
   private static boolean splits(long row, boolean runs, boolean pair) {
      if(row == 0L) {
         // An empty row is complete only if it no longer owes its pair.
         return !pair;
      }
      int c = 1;
      // Nibbles 0 and 10..15 never hold tiles; the bound only keeps a bad row from looping.
      while(c < 15 && nib(row, c) == 0) {
         ++c;
      }
      // The lowest tile must start a pair, a triplet or a run.
      int n = nib(row, c);
      int s = c << 2;
      // Count masks 3, 7 and 0x111 take away two copies, three copies, or one each of c, c+1 and
      // c+2. Because the lowest tile is always used up, every split is tried.
      return pair && n >= 3 && splits(subtract(row, 3L << s), runs, false)
            || n >= 7 && splits(subtract(row, 7L << s), runs, pair)
            || runs && c <= 7 && held(row, c + 1) + held(row, c + 2) == 2
            && splits(subtract(row, 0x111L << s), runs, pair);
   }

   /** The win shapes of a 3n+2 hand; special shapes only for a concealed 14-tile hand. */
   private static int shapes(long[] rows, boolean concealed) {
      int total = 0;
      int pairRows = 0;
      boolean even = true;
      for(int r = 0; r < 4; ++r) {
         int n = bitCount(rows[r]);
         total += n;
         // A row with 3n+1 tiles adds 5, so exactly one row must hold 3n+2 and the rest 3n. For
         // example, rows of 5, 3, 3, 3 give 1, and 4, 4, 3, 3 give 10.
         pairRows += n % 3 == 2 ? 1 : n % 3 == 1 ? 5 : 0;
         for(int c = 1; c <= 9; ++c) {
            int k = nib(rows[r], c);
            even &= k != 1 && k != 7;
         }
      }
      int found = 0;
      if(pairRows == 1) {
         found = 1;
         for(int r = 0; r < 4; ++r) {
            // Row 3 is split without runs, since honours make none.
            if(!splits(rows[r], r < 3, bitCount(rows[r]) % 3 == 2)) {
               found = 0;
            }
         }
      }
      if(concealed && total == 14) {
         // Counts 2 and 4 only; a quad makes two of the seven pairs.
         found |= even ? 2 : 0;
         // Thirteen kinds of terminals and honours, one of them twice, nothing in between.
         if(countSpecial(rows) == 13 && ((rows[0] | rows[1] | rows[2]) & 0xFFFFFFF00L) == 0L) {
            found |= 4;
         }
      }
      return found;
   }

   /** Board bits of the tiles (held fewer than 4 times) that complete a 3n+1 hand. */
   private static long completing(long[] rows, boolean concealed) {
      long[] hand = new long[4];
      long bits = 0L;
      System.arraycopy(rows, 0, hand, 0, 4);
      for(int code = 1; code <= 0x37; ++code) {
         int r = code >> 4;
         int c = code & 15;
         // A kind already held four times cannot be drawn a fifth time.
         if(isTile(code) && nib(rows[r], c) != 15) {
            hand[r] = addTile(rows[r], c);
            if(shapes(hand, concealed) != 0) {
               bits |= 1L << code;
            }
            hand[r] = rows[r];
         }
      }
      return bits;
   }

   /** Rows hold 3n+1 tiles: true when one more tile completes the hand. */
   public static boolean isReady(long[] rows, boolean concealed) {
      return completing(rows, concealed) != 0L;
   }

   /**
    * For 3n+2 rows, the board bits of the held tiles whose discard leaves the hand ready; for 3n+1
    * rows, the board bits of the tiles that complete it.
    */
   public static long winningTiles(long[] rows, boolean concealed) {
      int total = 0;
      for(int r = 0; r < 4; ++r) {
         total += bitCount(rows[r]);
      }
      // 3n+1 rows go straight to the completing-tile search.
      if(total % 3 != 2) {
         return completing(rows, concealed);
      }
      long[] hand = new long[4];
      long bits = 0L;
      System.arraycopy(rows, 0, hand, 0, 4);
      for(int r = 0; r < 4; ++r) {
         for(int c = 1; c <= 9; ++c) {
            if(nib(rows[r], c) != 0) {
               hand[r] = removeTile(rows[r], c);
               if(completing(hand, concealed) != 0L) {
                  bits |= 1L << (r << 4) + c;
               }
               hand[r] = rows[r];
            }
         }
      }
      return bits;
   }

   /** Sets claimResult to the shapes rows plus tile make, masked by mode; rows stay unchanged. */
   public static void checkClaims(long[] rows, int tile, int mode) {
      claimResult = 0;
      if(tile > 0) {
         long[] hand = new long[4];
         System.arraycopy(rows, 0, hand, 0, 4);
         hand[tile >> 4] = addTile(hand[tile >> 4], tile);
         // Only a hand without melds holds 14 tiles, so that count is what makes it concealed.
         claimResult = shapes(hand, true) & mode;
      }
   }

   /** Adds the winning tile to the winner's rows and keeps how (1, 2, 4 bits) and the shapes. */
   public static void applyClaim(Animation hand, int tile, int how) {
      // Mode 31 keeps every shape. The shapes are read before the tile is added, so it is counted
      // once.
      checkClaims(hand.rows, tile, 31);
      if(tile > 0) {
         hand.rows[tile >> 4] = addTile(hand.rows[tile >> 4], tile);
      }
      winHow = how;
      winShapes = claimResult;
   }

   public static void shuffleWall() {
      for(int i = 135; i > 0; --i) {
         // Each position is swapped with one at or below it, so the wall stays a permutation.
         swap(i, GameCanvas.randomRange(0, i));
      }
   }

   private static void swap(int i, int j) {
      byte t = wall[i];
      wall[i] = wall[j];
      wall[j] = t;
   }

   /**
    * Starts a hand: resets the per-hand state and deals 13 tiles a seat from the dealer on, each
    * seat a block of the wall. With flag >= 0, setup is seat flag's preset hand, two hex digits a
    * code; those tiles are swapped to the front of its block. A negative flag shuffles first,
    * because mode -1 never calls shuffleWall.
    */
   public static void dealTiles(Animation[] hands, int dealer, String setup, int flag) {
      drawnTile = lastDrawnTile = 0;
      discardCount = claimFlags = claimResult = winHow = winShapes = 0;
      claimSeat = -1;
      kongFlag = allowAction = true;
      for(int r = 0; r < 4; ++r) {
         seenRows[r] = 0L;
      }
      if(flag < 0) {
         shuffleWall();
      } else if(setup != null && flag < 4) {
         // The seat's place after the dealer matches the deal loop's block 13 * k. For example,
         // dealer 2 and seat 1 give (1 - 2) & 3 = 3, so base 39.
         int base = 13 * ((flag - dealer) & 3);
         int placed = 0;
         int hi = -1;
         for(int i = 0; i < setup.length() && placed < 13; ++i) {
            // Characters that are no hex digit are skipped, so separators do no harm.
            int d = Character.digit(setup.charAt(i), 16);
            if(d >= 0 && hi < 0) {
               hi = d;
            } else if(d >= 0) {
               int code = hi << 4 | d;
               hi = -1;
               // Only real tiles count, and each only while an unplaced copy is left.
               for(int k = 0; k < 136 && isTile(code); ++k) {
                  // Copies already moved into base..base+placed-1 are skipped, so no tile is
                  // placed twice.
                  if(wall[k] == code && (k < base || k >= base + placed)) {
                     swap(k, base + placed++);
                     break;
                  }
               }
            }
         }
      }
      for(int k = 0; k < 4; ++k) {
         int seat = (dealer + k) & 3;
         long[] rows = hands[seat].rows;
         rows[0] = rows[1] = rows[2] = rows[3] = 0L;
         for(int j = 0; j < 13; ++j) {
            byte code = wall[13 * k + j];
            rows[code >> 4] = addTile(rows[code >> 4], code);
            // These are in deal order; refreshHand later lists them sorted.
            if(seat == 1) {
               handTiles[j] = code;
            }
         }
      }
      // 52 = 4 seats x 13 tiles already dealt.
      wallIndex = 52;
      wallLimit = 135;
   }

   /** Draws the next tile, or with which > 0 that code from the rest of the wall if it is there. */
   public static void drawFromWall(byte which) {
      // With the wall used up nothing is drawn and drawnTile keeps its value.
      if(wallIndex > wallLimit) {
         return;
      }
      if(which > 0) {
         int k = wallIndex;
         while(k <= wallLimit && wall[k] != which) {
            ++k;
         }
         if(k > wallLimit) {
            return;
         }
         // The wanted tile moves to the draw position, and the tile it displaces stays in the
         // undrawn part.
         swap(k, wallIndex);
      }
      drawnTile = lastDrawnTile = wall[wallIndex++];
      drawnRow = drawnTile >> 4;
   }

   /** Draws as drawFromWall does in place of the drawn tile, which goes back as the wall's next tile. */
   public static void exchangeDrawn(byte which) {
      byte held = drawnTile;
      int index = wallIndex;
      drawFromWall(which);
      // wallIndex only moves if a tile was actually drawn.
      if(wallIndex > index) {
         // A copy of the held tile among those out of the wall trades places with the new one.
         int j = index;
         while(--j > 0 && wall[j] != held) {
         }
         // The new tile takes the old copy's place among the drawn tiles, and the held tile
         // becomes the next draw at index. The wall stays a permutation.
         swap(j, index);
         wallIndex = index;
      }
   }

   /** Lists seat 1's codes in ascending order into handTiles. */
   public static void refreshHand(long[] rows) {
      int n = 0;
      for(int r = 0; r < 4; ++r) {
         for(int c = 1; c <= 9; ++c) {
            // bitCount of the count bits is the number of copies; n stops at the 14 slots of
            // handTiles.
            for(int k = bitCount(nib(rows[r], c)); k > 0 && n < handTiles.length; --k) {
               handTiles[n++] = (byte)(r << 4 | c);
            }
         }
      }
      handSize = n;
   }

   public static void setTileImage(Image image, int w, int h) {
      icons = image;
      iconW = w;
      iconH = h;
   }

   /** The tile body image (fw x fh), the x advance between tiles, and the icon offset in it. */
   public static void setTileFrame(Image image, int fw, int fh, int advance, int dx, int dy) {
      frame = image;
      frameW = fw;
      frameH = fh;
      step = advance;
      iconX = dx;
      iconY = dy;
   }

   public static void drawTile(int code, int x, int y, boolean highlight) {
      if(code <= 0) {
         return;
      }
      Graphics g = GameCanvas.graphics;
      // The sheet has one column per value and one icon row per tile row. Code 0x23 is column 2,
      // row 2.
      int sx = ((code & 15) - 1) * iconW;
      int sy = (code >> 4) * iconH;
      if(frame != null) {
         // Anchor 20 is TOP | LEFT.
         g.drawImage(frame, x, y, 20);
      }
      // drawRegion throws for a region outside the sheet, so such a code draws no face.
      if(icons != null && sx >= 0 && sx + iconW <= icons.getWidth() && sy + iconH <= icons.getHeight()) {
         g.drawRegion(icons, sx, sy, iconW, iconH, 0, x + iconX, y + iconY, 20);
      }
      if(highlight) {
         int color = g.getColor();
         g.setColor(0xFFCC00);
         // The outline sits one pixel outside the frame on every side.
         g.drawRect(x - 1, y - 1, frameW + 1, frameH + 1);
         g.setColor(color);
      }
   }

   /** Draws a meld as three tiles; a kong's fourth sits over the middle one, 3 px higher. */
   public static void drawMeld(Graphics g, int meld, int x, int y, boolean own, boolean mark) {
      // Like drawTile it draws on GameCanvas.graphics; g and the two flags change nothing.
      int code = meld & 0xFF;
      boolean run = (meld & 0xF00) == 0x100;
      for(int i = 0; i < 3; ++i) {
         drawTile(run ? code + i : code, x + i * step, y, false);
      }
      // 0xB00 & 0x300 is also 0x300, so both exposed and concealed kongs get the fourth tile.
      if((meld & 0x300) == 0x300) {
         drawTile(code, x + step, y - 3, false);
      }
   }

   /** Draws count tiles in a row and returns the x of tile focus, or -1 when focus is outside. */
   public static int drawHandRow(byte[] tiles, int count, int focus, int x, int y) {
      for(int i = 0; i < count && i < tiles.length; ++i) {
         drawTile(tiles[i], x + i * step, y, false);
      }
      return focus >= 0 && focus < count ? x + focus * step : -1;
   }
}
