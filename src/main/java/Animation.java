/*
 * Plays one seat's tile hand as a computer player and also steps that seat's character animation.
 * searchMove is the entry point for play: it copies its inputs into static fields, points the
 * static board at the hand's rows, and lets chooseMove either try a claim of the offered tile
 * through chooseClaim or take the tile into the hand. fallbackMove then chooses an upgrade, a
 * four-copy move or discards. Most choices are scored by evaluateBoard, which uses scanRow to
 * count the tiles left outside melds. Because the search state is static, only one search can run
 * at a time; loadFrames must run before setFrame and advance do anything.
 */
import java.io.DataInputStream;

import javax.bluetooth.ServiceRecord;

public final class Animation {
   /**
    * Supplies the message display and the stream that frame data is read from.
    */
   private BattleScene scene;
   public ServiceRecord serviceRecord = null;
   public int riverCount;
   public byte seat;
   public boolean ready;
   public byte state;
   public int riverX;
   public int riverY;
   public int riverRow;
   public int riverColumn;
   /**
    * One long per row of tile kinds; column c uses the nibble at bits 4c to 4c+3, whose low set
    * bits count the copies held, so one copy is 0b0001 and three are 0b0111; columns run 1 to 9.
    */
   public long[] rows;
   /**
    * Declared moves, each a cell row<<4|col in the low byte with a tag above it; searchMove raises
    * moveCount before storing, so entries fill from index 1.
    */
   public int[] moves;
   public byte moveCount = 0;
   /**
    * The offered or drawn tile as row<<4|col; rowIndex and colIndex are split from it.
    */
   private static int curCell;
   private static int rowIndex;
   private static int colIndex;
   private static int searchFlags;
   /**
    * Points at the searching hand's rows, so every edit made through it changes that hand
    * directly.
    */
   private static long[] board;
   /**
    * Candidate discards, one bit per cell at position row*16+col; zero means there is nothing to
    * discard.
    */
   private static long pendingBits;
   public static int lastMove;
   /**
    * Set when the search upgraded an entry already in moves, so searchMove does not append it
    * again.
    */
   private static boolean hadMove;
   // Slots 0..3 hold the best result per row, slots 4..7 the best result when that row also gives up a pair.
   private static long[] bestBoards = new long[8];
   private static byte[] bestCosts = new byte[8];
   public byte frameSet;
   public byte currentIndex;
   public byte currentValue;
   /**
    * Ticks spent on the current frame, compared against frameDurations.
    */
   private int frameTick;
   private int stepIndex;
   private int loopIndex;
   public byte discard;
   public int score;
   public boolean paused;
   /**
    * These three tables have six entries, one per animation index: how many times its steps
    * repeat, where its frames start in frameIds, and how many steps it has.
    */
   public byte[] loopCounts;
   public byte[] frameOffsets;
   public byte[] stepCounts;
   public int frameTotal;
   public byte[] frameIds;
   public byte[] frameDurations;
   // Guard values; the methods do nothing when they differ from CheckTable.keys.
   public static int guard18 = 49035;
   public static int guard19 = 50664;

   public Animation(BattleScene scene, byte seat) {
      this.scene = scene;
      this.seat = seat;
      this.rows = new long[4];
      this.moves = new int[5];
      this.ready = false;
      this.state = 0;
      this.moveCount = 0;
      this.currentIndex = -1;
      this.frameSet = 0;
   }

   /**
    * Exchanges only rows, moves and moveCount; readiness, state, seat and the animation fields
    * stay with their own objects.
    */
   public static void swapState(Animation first, Animation second) {
      if(guard18 != CheckTable.keys[18]) {
         return;
      } else {
         for(int row = 0; row < 4; ++row) {
            long saved = first.rows[row];
            first.rows[row] = second.rows[row];
            second.rows[row] = saved;
         }

         for(int index = 0; index < 5; ++index) {
            int saved = first.moves[index];
            first.moves[index] = second.moves[index];
            second.moves[index] = saved;
         }

         byte savedCount = first.moveCount;
         first.moveCount = second.moveCount;
         second.moveCount = savedCount;
      }
   }

   /**
    * Bit 0 of flags means the tile at cell is offered by another seat and may only be claimed;
    * otherwise the tile joins the hand first. Bit 1 allows the ready check after a discard, and
    * bits 4 and 5 together allow runs. Returns the discarded cell, -1 when nothing is discarded,
    * or 0 when the guard does not match.
    */
   public static byte searchMove(Animation hand, byte cell, int flags) {
      if(guard19 != CheckTable.keys[19]) {
         return 0;
      } else {
         hand.state = 0;
         // Aliasing the hand's array lets every helper edit the hand in place.
         board = hand.rows;
         lastMove = 0;
         hadMove = false;
         curCell = cell;
         searchFlags = flags;
         rowIndex = curCell >> 4;
         colIndex = curCell & 15;
         chooseMove(hand);
         // A move found here is new and needs a slot; an upgraded one, marked by hadMove, already
         // has one.
         if(lastMove > 0 && !hadMove) {
            ++hand.moveCount;
            hand.moves[hand.moveCount] = lastMove;
         }

         if(pendingBits == 0L) {
            return -1;
         } else {
            // The tile leaves the board only after the choice is made, so the ready check below
            // sees the hand as it is after the discard.
            int picked = BitOps.pickBit(pendingBits, 1, 55);
            int row = picked >> 4;
            board[row] = BitOps.removeTile(board[row], picked);
            if(!hand.ready && (searchFlags & 2) == 2) {
               // The second argument is true while the hand has declared no moves.
               hand.ready = BitOps.isReady(hand.rows, hand.moveCount == 0);
               if(hand.ready) {
                  hand.state = 10;
                  hand.scene.showMessage("听!!!!", hand.seat, true);
               }
            }

            return (byte)picked;
         }
      }
   }

   private static void chooseMove(Animation hand) {
      if(guard19 != CheckTable.keys[19]) {
         return;
      } else {
         // Cleared first because markOrphanDiscards tests it for zero and the return paths below
         // rely on zero meaning no discard.
         pendingBits = 0L;
         if((searchFlags & 1) == 1) {
            if(hand.ready) {
               return;
            } else if(hand.moveCount == 0) {
               // With nine or more terminal and honour kinds, or five or more pairs, on a hand with
               // no moves yet, the hand keeps to that pattern and claims nothing.
               if(BitOps.countSpecial(board) >= 9) {
                  return;
               } else if(BitOps.countPairs(board) >= 5) {
                  return;
               } else {
                  chooseClaim(hand);
               }
            } else {
               chooseClaim(hand);
            }
         } else {
            // Draw path: the tile is added before scoring, so the chosen discard may be the tile
            // just drawn.
            board[rowIndex] = BitOps.addTile(board[rowIndex], curCell);
            if(hand.moveCount == 0) {
               if(BitOps.countSpecial(board) >= 9) {
                  if(hand.ready) {
                     // A ready hand on one of these patterns throws the drawn tile straight back.
                     pendingBits = 1L << curCell;
                  } else {
                     markOrphanDiscards();
                  }

                  return;
               }

               if(BitOps.countPairs(board) >= 5) {
                  if(hand.ready) {
                     pendingBits = 1L << curCell;
                  } else {
                     markPairDiscards();
                  }

                  return;
               }
            }

            fallbackMove(hand);
         }

      }
   }

   /**
    * Compares passing against claiming with three held copies, with two held copies, or into a
    * run, and keeps the lowest cost; a tie keeps the option checked earlier, with passing first.
    * Runs are tried only in rows 0 to 2 and only when flags bits 4 and 5 are both set.
    */
   private static void chooseClaim(Animation hand) {
      if(guard19 != CheckTable.keys[19]) {
         return;
      } else {
         long pairMask = 3L << (colIndex << 2);
         boolean hasPair = (board[rowIndex] & pairMask) == pairMask;
         long tripleMask = 7L << (colIndex << 2);
         boolean hasTriple = (board[rowIndex] & tripleMask) == tripleMask;
         int chowOptions = rowIndex < 3 && (searchFlags & 48) == 48?BitOps.chowMask(board[rowIndex], colIndex):0;
         // Passing and the three-copy claim both carry 1 on top of the leftover count while the
         // pair and run claims do not, so at equal leftovers a pair or run claim beats passing.
         int bestCost = 1 + evaluateBoard();
         if(BitOps.extraCost(board) > 0) {
            ++bestCost;
         }

         // Each trial edits the row in place, so it is restored from savedRow before the next one.
         long savedRow = board[rowIndex];
         if(hasTriple) {
            board[rowIndex] = BitOps.subtract(board[rowIndex], tripleMask);
            int cost = 1 + evaluateBoard();
            if(bestCost > cost) {
               bestCost = cost;
            } else {
               hasTriple = false;
            }
         }

         board[rowIndex] = savedRow;
         if(hasPair) {
            board[rowIndex] = BitOps.subtract(board[rowIndex], pairMask);
            int cost = evaluateBoard();
            if(bestCost > cost) {
               bestCost = cost;
               hasTriple = false;
            } else {
               hasPair = false;
            }
         }

         board[rowIndex] = savedRow;
         long chowRow = 0L;

         // col is the lowest column of a run, since 273 puts one copy in each of three
         // neighbouring nibbles; for an offered column 5 this tries 5-6-7, 4-5-6 and 3-4-5 where
         // chowMask allows them.
         for(int col = colIndex; chowOptions > 0 && col >= colIndex - 2; --col) {
            if((chowOptions & 1 << col) != 0) {
               board[rowIndex] = BitOps.addTile(savedRow, colIndex);
               board[rowIndex] = BitOps.subtract(board[rowIndex], 273L << (col << 2));
               int cost = evaluateBoard();
               if(bestCost > cost) {
                  // Run moves carry tag 256 with the run's lowest cell.
                  lastMove = 256 | col | rowIndex << 4;
                  hasPair = false;
                  hasTriple = false;
                  chowRow = board[rowIndex];
                  bestCost = cost;
               } else {
                  // Dropping a losing bit can bring chowOptions to zero and end the loop early.
                  chowOptions -= 1 << col;
               }
            }
         }

         board[rowIndex] = savedRow;
         // The three-copy claim (tag 768) takes no discard here, so pendingBits is cleared; a pair
         // claim (tag 512) or a run then picks its discard through fallbackMove.
         if(hasTriple) {
            BitOps.allowAction = false;
            lastMove = 768 | curCell;
            board[rowIndex] = BitOps.subtract(board[rowIndex], tripleMask);
            pendingBits = 0L;
         } else if(hasPair) {
            lastMove = 512 | curCell;
            board[rowIndex] = BitOps.subtract(board[rowIndex], pairMask);
            fallbackMove(hand);
         } else if(chowOptions > 0) {
            board[rowIndex] = chowRow;
            fallbackMove(hand);
         } else {
            lastMove = 0;
            pendingBits = 0L;
         }

      }
   }

   /**
    * Chooses what follows once a tile is in the hand: a ready hand throws back the current tile;
    * otherwise it tries adding one tile to a declared move, then laying down four held copies, and
    * last marks discards. Each trial costs 1 plus the leftover count and must strictly beat the
    * baseline.
    */
   private static void fallbackMove(Animation hand) {
      if(guard19 != CheckTable.keys[19]) {
         return;
      } else {
         if(hand.ready) {
            pendingBits = 1L << (rowIndex << 4) + colIndex;
         } else {
            int matches = BitOps.matchingMoves(hand, curCell);
            int bestMove = -1;
            int bestCost = evaluateBoard();
            if(BitOps.extraCost(board) > 0) {
               ++bestCost;
            }

            if(matches > 0) {
               int index = 0;

               // Bit i of matches stands for moves[i]; the loop walks the bits from the lowest.
               for(int remaining = matches; remaining > 0; remaining >>= 1) {
                  if((remaining & 1) == 1) {
                     int row = (hand.moves[index] & 240) >> 4;
                     int col = hand.moves[index] & 15;
                     long savedRow = board[row];
                     board[row] = BitOps.removeTile(savedRow, col);
                     int cost = 1 + evaluateBoard();
                     board[row] = savedRow;
                     if(bestCost > cost) {
                        bestCost = cost;
                        bestMove = index;
                     }
                  }

                  ++index;
               }
            }

            // Bit n of candidates stands for cell n, row n>>4 and column n&15; subtracting 15 in
            // that nibble removes all four copies.
            long candidates = BitOps.kongCandidates(hand);
            if(candidates > 0L) {
               int cell = 0;

               int bestCell;
               for(bestCell = 0; candidates > 0L; candidates >>= 1) {
                  if((candidates & 1L) == 1L) {
                     long savedRow = board[cell >> 4];
                     board[cell >> 4] = BitOps.subtract(savedRow, 15L << ((cell & 15) << 2));
                     int cost = 1 + evaluateBoard();
                     board[cell >> 4] = savedRow;
                     if(bestCost > cost) {
                        bestCost = cost;
                        bestMove = -1;
                        bestCell = cell;
                     }
                  }

                  ++cell;
               }

               // Column 0 holds no tiles, so cell 0 means no four-copy move won; a winner here
               // overrides an upgrade because bestMove was reset to -1. Its move uses tag 2816.
               if(bestCell > 0) {
                  BitOps.allowAction = false;
                  lastMove = 2816 | bestCell;
                  board[bestCell >> 4] = BitOps.subtract(board[bestCell >> 4], 15L << ((bestCell & 15) << 2));
                  pendingBits = 0L;
                  return;
               }
            }

            // Slot 0 is never filled, so bestMove > 0 means an upgrade won; its tag becomes 768,
            // the same tag the three-copy claim uses.
            if(bestMove > 0) {
               BitOps.allowAction = false;
               int row = (hand.moves[bestMove] & 240) >> 4;
               int col = hand.moves[bestMove] & 15;
               hand.moves[bestMove] = 768 | hand.moves[bestMove] & 255;
               board[row] = BitOps.removeTile(board[row], col);
               lastMove = hand.moves[bestMove];
               hadMove = true;
               pendingBits = 0L;
            } else {
               // Discards come from BitOps.findIsolated, then BitOps.findWeak, and last from the
               // leftovers of a fresh evaluateBoard, which must run again because the trials above
               // overwrote pendingBits.
               pendingBits = BitOps.findIsolated(board);
               if(pendingBits <= 0L) {
                  pendingBits = BitOps.findWeak(board);
                  if(pendingBits <= 0L) {
                     evaluateBoard();
                  }
               }
            }
         }
      }
   }

   /**
    * Returns the fewest tiles left outside melds over the whole board with at most one pair, and
    * leaves those leftover tiles in pendingBits. For each row scanRow fills slot row with the best
    * result without a pair and slot row+4 with the best result using one; 99 marks a case with no
    * result.
    */
   private static int evaluateBoard() {
      if(guard19 != CheckTable.keys[19]) {
         return 0;
      } else {
         for(byte row = 0; row < 4; ++row) {
            bestBoards[row] = 0L;
            bestBoards[row + 4] = 0L;
            bestCosts[row] = 99;
            bestCosts[row + 4] = 99;
            byte count;
            // An empty row costs nothing but cannot supply the pair.
            if((count = BitOps.tileCount(board[row])) == 0) {
               bestCosts[row] = 0;
               bestCosts[row + 4] = 99;
            } else {
               scanRow(board[row], true, 0, row, count);
            }
         }

         int total = 0;
         int pairRow = -1;

         int row;
         for(row = 0; row < 4; ++row) {
            total += bestCosts[row];
         }

         // Tries each row as the pair's home, and >= lets a later row win a tie. Example: rows
         // costing 1 and 4 without a pair and 2 and 2 with one give 5 with no pair, 6 with the
         // pair in row 0 and 3 with it in row 1, so pairRow is 1 and total is 3.
         for(int candidate = 0; candidate < 4; ++candidate) {
            int sum = 0;

            int other;
            for(other = 0; other < 4; ++other) {
               sum += other == candidate?bestCosts[other + 4]:bestCosts[other];
            }

            if(total >= sum) {
               total = sum;
               pairRow = candidate;
            }
         }

         pendingBits = 0L;

         for(row = 0; row < 4; ++row) {
            pendingBits |= BitOps.toBoardBits(row == pairRow?bestBoards[row + 4]:bestBoards[row], row);
         }

         return total;
      }
   }

   /**
    * Recursively removes pairs, runs and triples from one row's bits, with cost counting the tiles
    * still held, and records the lowest cost and its leftover bits at index suit+slot. A pair can
    * only be taken on the first call, so each branch holds at most one. Example: columns 1, 1, 2,
    * 3 give 1 in slot 0, since the run 1-2-3 leaves one copy, and 2 in slot 4, since the pair of 1
    * leaves 2 and 3.
    */
   private static void scanRow(long tiles, boolean allowPair, int slot, byte suit, int cost) {
      if(guard18 != CheckTable.keys[18]) {
         return;
      } else {
         long mask;
         int step;
         if(allowPair) {
            // 48 is two copies in column 1; each shift moves to the next column, through column 9.
            mask = 48L;

            for(step = 1; step <= 9; mask <<= 4) {
               if((tiles & mask) == mask) {
                  scanRow(BitOps.subtract(tiles, mask), false, 4, suit, cost - 2);
               }

               ++step;
            }
         }

         if(suit < 3) {
            // 4368 is one copy in each of columns 1, 2 and 3; seven shifts cover runs ending at
            // columns 3 to 9, and row 3 takes no runs.
            mask = 4368L;

            for(step = 3; step <= 9; mask <<= 4) {
               if((tiles & mask) == mask) {
                  scanRow(BitOps.subtract(tiles, mask), false, slot, suit, cost - 3);
               }

               ++step;
            }
         }

         // 112 is three copies in column 1.
         mask = 112L;

         for(step = 1; step <= 9; mask <<= 4) {
            if((tiles & mask) == mask) {
               scanRow(BitOps.subtract(tiles, mask), false, slot, suit, cost - 3);
            }

            ++step;
         }

         // Checked after the branches, so a partial removal also counts as a result.
         if(cost < bestCosts[suit + slot]) {
            bestCosts[suit + slot] = (byte)cost;
            bestBoards[suit + slot] = tiles;
         }
      }
   }

   /**
    * For the pairs pattern, marks each column holding exactly one or three copies, the counts that
    * cannot be split into pairs.
    */
   private static void markPairDiscards() {
      if(guard19 != CheckTable.keys[19]) {
         return;
      } else {
         for(int row = 0; row < 4; ++row) {
            long bits = board[row];

            int col;
            for(col = 0; bits > 0L; bits >>= 4) {
               if((bits & 15L) == 1L || (bits & 15L) == 7L) {
                  pendingBits |= 1L << (row << 4) + col;
               }

               ++col;
            }
         }

      }
   }

   /**
    * For the terminal-and-honour pattern, first marks columns 2 to 8 of rows 0 to 2. Only when
    * none of those are held does it mark columns 1 and 9 of those rows, and columns 1 to 7 of row
    * 3, wherever two or more copies are held, so a single copy stays.
    */
   private static void markOrphanDiscards() {
      if(guard19 != CheckTable.keys[19]) {
         return;
      } else {
         int row;
         for(row = 0; row < 3; ++row) {
            long mask = 3840L;

            for(int col = 2; col <= 8; mask <<= 4) {
               if((board[row] & mask) != 0L) {
                  pendingBits |= 1L << (row << 4) + col;
               }

               ++col;
            }
         }

         if(pendingBits == 0L) {
            for(row = 0; row < 3; ++row) {
               if((board[row] & 224L) != 0L) {
                  pendingBits |= 1L << (row << 4) + 1;
               }

               if((board[row] & 0xe000000000L) != 0L) {
                  pendingBits |= 1L << (row << 4) + 9;
               }
            }

            long mask = 224L;

            for(int col = 1; col <= 7; mask <<= 4) {
               if((board[3] & mask) != 0L) {
                  pendingBits |= 1L << 48 + col;
               }

               ++col;
            }

         }
      }
   }

   /**
    * Reads from this set's stream three six-entry tables, a signed byte frame count, then that
    * many frame ids and durations, and closes the stream through the same image source.
    */
   public final void loadFrames(int set) throws Exception {
      if(guard18 != CheckTable.keys[18]) {
         return;
      } else {
         this.frameSet = (byte)set;
         DataInputStream stream = this.scene.fallbackImages.openStream(this.frameSet);
         this.loopCounts = new byte[6];
         this.frameOffsets = new byte[6];
         this.stepCounts = new byte[6];
         stream.readFully(this.loopCounts);
         stream.readFully(this.frameOffsets);
         stream.readFully(this.stepCounts);
         this.frameTotal = stream.readByte();
         this.frameIds = new byte[this.frameTotal];
         this.frameDurations = new byte[this.frameTotal];
         stream.readFully(this.frameIds);
         stream.readFully(this.frameDurations);
         this.scene.fallbackImages.closeStream();
      }
   }

   public final void setFrame(byte index) {
      if(guard18 != CheckTable.keys[18]) {
         return;
      } else if(this.frameTotal <= 0) {
         return;
      } else {
         this.currentIndex = index;
         this.frameTick = 0;
         this.stepIndex = 0;
         this.loopIndex = 0;
         // currentValue is the frame id shown for the current step.
         this.currentValue = this.frameIds[this.frameOffsets[this.currentIndex] + this.stepIndex];
      }
   }

   /**
    * Moves one tick: a frame holds for its duration in ticks, and the animation's steps repeat
    * loopCounts times. It then restarts when repeat is set; otherwise it goes back to index 0, or
    * to index 1 when it was at 0 and GameCanvas.nextPositive() has its two low bits clear.
    * Example: durations of 2, three steps and two loops give 12 ticks.
    */
   public final void advance(boolean repeat) {
      if(guard18 != CheckTable.keys[18]) {
         return;
      } else if(this.frameTotal <= 0) {
         return;
      } else {
         ++this.frameTick;
         int frame = this.frameOffsets[this.currentIndex] + this.stepIndex;
         if(this.frameTick >= this.frameDurations[frame]) {
            ++this.stepIndex;
            if(this.stepIndex >= this.stepCounts[this.currentIndex]) {
               ++this.loopIndex;
               if(this.loopIndex >= this.loopCounts[this.currentIndex]) {
                  if(repeat) {
                     this.setFrame(this.currentIndex);
                  } else if(this.currentIndex == 0 && (GameCanvas.nextPositive() & 3) == 0) {
                     this.setFrame((byte)1);
                  } else {
                     this.setFrame((byte)0);
                  }

                  return;
               }

               this.stepIndex = 0;
            }

            int nextFrame = this.frameOffsets[this.currentIndex] + this.stepIndex;
            this.currentValue = this.frameIds[nextFrame];
            this.frameTick = 0;
         }

      }
   }
}
