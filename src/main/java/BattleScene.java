/*
 * Runs and draws one four-seat tile-game table on a J2ME canvas: dealing, drawing, discarding,
 * claims of chow, pung, kong and win, speech bubbles, and the discard and meld views.
 * CardGameScreen selects a state number and calls one draw or input method of this class per
 * frame. Those methods move play on by calling CardGameScreen.setState and by changing static
 * fields shared on BitOps, such as currentSeat, drawnTile, handTiles, handSize and the discard
 * lists. Seat 1 is the human player (currentHand), and turns pass from seat s to (s - 1) & 3.
 * After a discard, play runs through endScreen, commitCard, finishTurn and tryAutoPlay (or
 * handleSelection for the player), then prepareMove, drawMoveSelect and executeMove.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleScene {
  /**
   * Image caches read by index. primaryImages supplies the table backdrop and is cleared when the
   * orientation flips; secondaryImages supplies almost every other sprite, including the packed
   * glyph sheet at index 2.
   */
  public Archive primaryImages, secondaryImages, fallbackImages;
  /**
   * Draws the seat figures (drawFigure / drawFigureFlipped) at positions the playfield methods
   * compute.
   */
  public TileMap renderer;
  public Image iconImage, headerImage, cursorImage, slotImage, frameImage, highlightImage, pieceImage,
      fontImage;
  /**
   * One Animation per seat, indexed by seat number. Each holds that seat's concealed rows, melds
   * in moves[1..moveCount], current discard, score and the ready, paused and state flags that this
   * class reads and writes.
   */
  public Animation[] hands;
  /**
   * Always hands[1], the human player's seat, set once in the constructor.
   */
  public Animation currentHand;
  public CardGameScreen game;
  /**
   * Index into BitOps.handTiles of the highlighted tile. A value equal to BitOps.handSize means
   * the freshly drawn tile; that extra slot exists only while BitOps.drawnTile > 0.
   */
  public int cursor;
  private boolean hintVisible = true;
  /**
   * Decremented once per frame by updateAndDraw. The tile badge above the cursor is drawn only
   * while this is >= 0. Cursor moves and the start of the player's turn set it to 10, so the badge
   * lasts about eleven frames; showAction sets -1 to hide it at once.
   */
  public int messageTimer = 0;
  /**
   * Static, so every scene shares it. When true, the *Wide draw methods are used and direction
   * keys pass through CardGameScreen.rotateKey.
   */
  public static boolean landscape = false;
  public Image backBuffer;
  public Graphics bufferGraphics, screenGraphics;
  public int tickCount = 0;
  /**
   * Added to the backdrop image indices in both playfield methods; resetRound sets both to 0.
   */
  private int scrollPhaseB, scrollPhaseA;
  /**
   * Stored from the phase argument of setUpSeats.
   */
  public byte phase;
  public int selectedCode;
  /**
   * -1 means not yet computed for this draw. Otherwise it holds the BitOps.winningTiles result for
   * the hand plus the drawn tile, and a value > 0 makes the HUD show a shaking image. It is reset
   * to -1 on each discard and on a new round.
   */
  private long holdTimer = -1;
  /**
   * Layout tables filled by readLayout. The 13-entry tables give, per hand position, a glyph
   * offset and the x and y shifts used for side-seat tiles and for the player's hand. The 50-entry
   * glyph tables give source x (read unsigned), source y, width and height inside secondaryImages
   * image 2; entries are chosen by adding 11, 24 or 37 to a per-position value.
   */
  private byte[] tileIndex, tileShiftX, tileShiftY, tileFrame, tileOffsetX, tileOffsetY, handOrder,
      handOffsetX, glyphFlags, glyphOffsetY, glyphWidth, glyphHeight;
  /**
   * -1 when idle. While the player is ready, handleInput raises it by one for each unhandled key.
   * Values 0 to 2 make the HUD show image 60 + hoverIndex, values of 3 and above show the drawn
   * tile, tickTurn waits for 5 before drawing, and reaching 10 discards the drawn tile.
   */
  private int hoverIndex;
  /**
   * Frames since the current seat drew. Computer seats wait until it passes 3 before choosing a
   * discard. On the player's turn, multiples of 16 and 32 trigger idle animations on the other
   * seats.
   */
  private int stepCounter = 0;
  /**
   * selectedCard is the discard that showAction announces and endScreen shows; commitCard copies
   * it to lastPlayed, which is the tile open to claims.
   */
  public byte selectedCard, lastPlayed;
  /**
   * Countdowns from 3 down to 1 over seat offsets, used by tryAutoPlay for the win scan and the
   * pung/kong scan. They are fields so that, after the player is prompted (state 34), the next
   * call resumes where the scan stopped.
   */
  private int forwardScan, backwardScan;
  /**
   * True while the chow check for the next seat in turn order is still pending for the current
   * discard.
   */
  private boolean pendingBackup = false;
  /**
   * actionFlags bits, as handleSelection reads them: 1 chow, 2 pung, 4 kong, 8 win. Bit i of
   * cardFlags is set when a chow starting at value i is possible.
   */
  public int actionFlags, cardFlags;
  /**
   * One bit per tile code (0 to 63) that the player may kong; drawTargetPick steps through the set
   * bits.
   */
  public long selectionMask;
  /**
   * Set by prepareMove: the claimed tile, the meld code (0 for a win), the seat that gave the tile
   * and the seat that takes it.
   */
  public int fromCard, cardValue, fromSlot, toSlot;
  /**
   * 0 chow, 1 pung, 2 kong, 3 win on another seat's discard, 4 win on one's own draw. It indexes
   * the claim sound arrays and picks the branch in executeMove.
   */
  public int moveKind;
  /**
   * The tile shown in the player's claim prompt and used by the win key; -1 when the prompt is for
   * a kong on the player's own turn.
   */
  public int pendingCard;
  public TextWrapper texts;
  private String message;
  /**
   * messageStyle keeps the source seat, which picks the bubble placement and the pointer's
   * transform. messageAge counts the frames the bubble has been shown.
   */
  private int messageStyle, messageAge;
  /**
   * Bubble geometry computed by showMessage: box width, box top-left corner, and the point where
   * the pointer sprite is anchored.
   */
  private int messageWidth = 0, boxX = 0, boxY = 0, anchorX = 0, anchorY = 0;
  private boolean messageVisible = false;
  private int dataLength;
  private byte[] dataBytes;

  // 校验值，与 CheckTable.values 不一致时各方法直接返回
  public static int guardEight = 0x8FF3;
  public static int guardNine = 0x6545;
  public static int guardTen = 0x486F;
  public static int guardEleven = 0x79AE;
  public static int guardTwelve = 0x208B;
  public static int guardThirteen = 0x52B5;

  /**
   * Flips between 240x320 and 320x240 layouts. Clearing primaryImages first drops the backdrop
   * images kept for the old layout, and the new flag is written through GameCanvas.writeSaveByte
   * and saved so it persists.
   */
  public final void toggleOrientation() {
    if (guardEleven != CheckTable.values[11])
      return;
    primaryImages.clear();
    landscape = !landscape;
    GameCanvas.writeSaveByte(landscape ? (byte) 1 : 0, 1);
    GameCanvas.saveRecord();
  }

  /**
   * Builds four seats with frame set i each, and makes seat 1 the player. The 320x240 back buffer
   * and its Graphics are created once here.
   */
  public BattleScene(CardGameScreen game) {
    this.game = game;
    backBuffer = Image.createImage(320, 240);
    bufferGraphics = backBuffer.getGraphics();

    // 创建四个选手
    hands = new Animation[4];
    for (byte i = 0; i < 4; ++i) {
      hands[i] = new Animation(this, i);
      hands[i].frameSet = i;
    }
    currentHand = hands[1];
  }

  /**
   * Starts a match: stores the phase, resets the round counter and dealer to seat 0, loads
   * character frames for seats 0, 2 and 3 (seat 1 keeps its own), and gives every seat frame 0 and
   * the same starting score.
   */
  public final void setUpSeats(int character0, int character2, int character3, int phase, int score) {
    if (guardThirteen != CheckTable.values[13])
      return;
    this.phase = (byte) phase;
    BitOps.roundIndex = BitOps.dealerSeat = 0;
    try {
      hands[0].loadFrames(character0);
      hands[2].loadFrames(character2);
      hands[3].loadFrames(character3);
      for (int i = 0; i < 4; ++i) {
        hands[i].setFrame((byte) 0);
        hands[i].score = score;
      }
    } catch (Exception e) {}
  }

  /**
   * Clears every seat for a new deal, then lets BitOps.dealTiles fill the hands according to
   * game.gameMode. drawTransition calls it at step -1, after the wall has been shuffled.
   */
  private void resetRound() {
    if (guardThirteen != CheckTable.values[13])
      return;
    scrollPhaseB = scrollPhaseA = 0;
    for (int i = 0; i < 4; ++i) {
      // 清空手牌
      hands[i].rows[0] = hands[i].rows[1] = hands[i].rows[2] = hands[i].rows[3] = 0;
      hands[i].moves = null;
      // Melds are stored from index 1, so five slots hold up to four melds.
      hands[i].moves = new int[5];
      hands[i].moveCount = 0;
      hands[i].paused = false;
      hands[i].state = 0;
      hands[i].ready = false;
      hands[i].discard = -1;
      hands[i].setFrame((byte) 0);
    }

    // Mode -1 deals with an empty preset; mode 1 uses a preset chosen at random; mode 2 uses the
    // preset of selectedCode, or none when selectedCode is negative.
    switch (game.gameMode) {
      case -1:
        BitOps.dealTiles(hands, BitOps.dealerSeat, "", -1);
        break;
      case 1:
        // 根据随机数选取
        final int index = GameCanvas.randomRange(0, 79);
        BitOps.dealTiles(hands, BitOps.dealerSeat, game.textTable.getLine(index * 4 + 3), 1);
        break;
      case 2:
        // 检查是否有千术
        game.energy = (selectedCode < 0) ? (byte) 3 : 2;
        BitOps.dealTiles(hands, BitOps.dealerSeat,
            (selectedCode < 0) ? "" : game.textTable.getLine(selectedCode * 4 + 3), 1);
        break;
      default:
        break;
    }
    // The hand starts empty, so the dealing animation in drawTransition can grow handSize in steps
    // of 4 up to 13. The dealer's seat takes the first turn.
    BitOps.handSize = 0;
    BitOps.currentSeat = BitOps.dealerSeat;
    cursor = 0;
    hoverIndex = -1;
    holdTimer = -1;
    messageVisible = false;
  }

  /**
   * Moves the dealer and round counter on and switches to the next screen state; every seat's
   * animation returns to frame 0.
   */
  public final void advanceTurn() {
    // 设定初始出牌人
    if (guardEight != CheckTable.values[8])
      return;
    for (byte i = 0; i < 4; ++i)
      hands[i].setFrame((byte) 0);
    // (dealerSeat + 3) & 3 is dealerSeat - 1 modulo 4, the same direction turns pass: dealer 0
    // becomes 3, and 3 becomes 2.
    BitOps.dealerSeat = (BitOps.dealerSeat + 3) & 3;
    // The round counter wraps at 16; drawPlayers shows roundIndex >> 2 and roundIndex & 3 as two
    // separate indicator cells.
    BitOps.roundIndex = (BitOps.roundIndex + 1) & 15;
    CardGameScreen.setState(game.gameMode == 2 ? 49 : 33);
  }

  /**
   * Portrait table drawing: fills with the table colour, then the top backdrop and the bottom
   * backdrop twice (left half normal, right half mirrored). greet adds the three computer seat
   * figures; highlight also draws their concealed tiles and melds.
   */
  public final void drawPlayfield(Graphics g, boolean greet, boolean highlight) {
    if (guardEleven != CheckTable.values[11])
      return;
    GameCanvas.fillScreen(0x1D72AB);
    g.drawImage(primaryImages.getImage(0 + scrollPhaseA), 0, 0, 20); // 上
    g.drawImage(primaryImages.getImage(3 + scrollPhaseB), 0, 160, 20); // 下左
    GameCanvas.drawMirrored(primaryImages.getImage(3 + scrollPhaseB), 120, 160, 20);// 下右
    if (greet) {
      // Seat 3 is drawn at the top centre. Seats 0 and 2 are placed at the right and left, with
      // per-frame-set offsets from game; seat 0 uses the flipped drawing so it faces inward.
      renderer.drawFigure(hands[3].currentValue, 120, 160, game.frontHiddenFrames[hands[3].frameSet]);
      if (highlight)
        drawStack(g, hands[3], 68, 161);
      renderer.drawFigureFlipped(hands[0].currentValue, 212 - game.sideOffsetX[hands[0].frameSet],
          190 + game.sideOffsetY[hands[0].frameSet], game.sideHiddenFrames[hands[0].frameSet]);
      renderer.drawFigure(hands[2].currentValue, 27 + game.sideOffsetX[hands[2].frameSet],
          190 + game.sideOffsetY[hands[2].frameSet], game.sideHiddenFrames[hands[2].frameSet]);

      if (highlight) {
        // Seat 2's tiles are drawn from the left edge; seat 0's use the mirrored method, counted
        // in from x = 240.
        drawSlotCards(hands[2], 0, 256);
        drawSlotCardsAlt(hands[0], 240, 256);
      }
    }
  }

  /**
   * Landscape version of drawPlayfield for a 320x240 screen: the backdrop is split into a centre
   * piece and two side pieces, and seat positions move to fit the wider, shorter screen. Seat 0's
   * mirrored tiles are counted in from x = 320.
   */
  public final void drawPlayfieldWide(Graphics g, boolean greet, boolean highlight) {
    if (guardTen != CheckTable.values[10])
      return;
    GameCanvas.fillScreen(0x1D72AB);

    g.drawImage(primaryImages.getImage(0 + scrollPhaseA), 40, -52, 20); // 上
    g.drawImage(secondaryImages.getImage(0 + scrollPhaseA), 0, 0, 20); // 上
    g.drawImage(secondaryImages.getImage(1 + scrollPhaseA), 280, 0, 20); // 上
    g.drawImage(primaryImages.getImage(4 + scrollPhaseB), 0, 108, 20); // 下左
    GameCanvas.drawMirrored(primaryImages.getImage(4 + scrollPhaseB), 160, 108, 20);// 下右
    if (greet) {
      renderer.drawFigure(hands[3].currentValue, 160, 108, game.frontHiddenFrames[hands[3].frameSet]);
      if (highlight) {
        drawStack(g, hands[3], 108, 109);
      }
      renderer.drawFigureFlipped(hands[0].currentValue, 292 - game.sideOffsetX[hands[0].frameSet],
          138 + game.sideOffsetY[hands[0].frameSet], game.sideHiddenFrames[hands[0].frameSet]);
      renderer.drawFigure(hands[2].currentValue, 27 + game.sideOffsetX[hands[2].frameSet],
          138 + game.sideOffsetY[hands[2].frameSet], game.sideHiddenFrames[hands[2].frameSet]);

      if (highlight) {
        drawSlotCards(hands[2], 0, 188);
        drawSlotCardsAlt(hands[0], 320, 188);
      }
    }
  }

  /**
   * Portrait HUD for the player's drawn tile, drawn only when seat 1 is the current seat and has
   * not yet discarded. A ready player sees the hover animation; otherwise the drawn tile sits at x
   * 224 with the cursor marker and badge when the cursor is on it.
   */
  public final void drawHud(Graphics g) {
    if (guardTwelve != CheckTable.values[12])
      return;
    BitOps.setTileImage(iconImage, 12, 14);
    BitOps.setTileFrame(frameImage, 16, 25, 15, 2, 9);
    if (BitOps.currentSeat == 1) {
      // 绘制摸到的牌
      if (currentHand.discard == -1) {
        if (currentHand.ready) {
          if (hoverIndex >= 0) {
            // At hoverIndex 3 and above the drawn tile is shown. Below 3, image 60 + hoverIndex is
            // offset by a signed byte taken from the constants: (hoverIndex << 3) shifts that
            // index's byte to the bottom, & 0xFF isolates it, and the (byte) cast sign-extends it.
            if (hoverIndex >= 3)
              BitOps.drawTile(BitOps.drawnTile, 224, 274, false);
            else {
              g.drawImage(secondaryImages.getImage(59), 216, 265, 20);
              g.drawImage(frameImage, 224, 274, 20);
              g.drawImage(secondaryImages.getImage(60 + hoverIndex),
                  224 + (byte) (0x5FAFB >>> (hoverIndex << 3) & 0xFF),
                  274 + (byte) (16055816 >>> (hoverIndex << 3) & 0xFF), 20);
            }
          }
        } else if (BitOps.drawnTile > 0) {
          BitOps.drawTile(BitOps.drawnTile, 224, 274, false);
          if (cursor == BitOps.handSize) {
            g.drawImage(secondaryImages.getImage(48), 227, 269, 20);
            // 上方提示卡牌内容
            if (messageTimer >= 0)
              drawCardBadge(g, 216, 226, 240, BitOps.drawnTile);
          }
        }
      }
      // The shake effect: frameCounter cycles 0 to 7, and each step takes one 4-bit nibble from
      // each constant and subtracts 2, giving offsets from -2 to 13 for the image anchored at its
      // centre.
      if (!currentHand.ready && holdTimer > 0) {
        CardGameScreen.frameCounter = (CardGameScreen.frameCounter + 1) & 7;
        final int px = (19088161 >> (CardGameScreen.frameCounter << 2) & 0xF) - 2;
        final int py = (553722691 >> (CardGameScreen.frameCounter << 2) & 0xF) - 2;
        g.drawImage(secondaryImages.getImage(118), 120 + px, 249 + py, 3);
      }
    }
  }

  /**
   * Landscape HUD with the same decision tree as drawHud. The drawn tile is built from image 24
   * plus a region of iconImage: source x is (code & 0xF) * 12 - 12 and source y is (code >> 4) *
   * 14, so code 0x23 reads from (24, 28).
   */
  public final void drawHudWide(Graphics g) {
    if (guardTwelve != CheckTable.values[12])
      return;
    BitOps.setTileImage(iconImage, 12, 14);
    BitOps.setTileFrame(frameImage, 16, 25, 15, 2, 9);
    if (BitOps.currentSeat == 1) {
      // 绘制摸到的牌
      if (currentHand.discard == -1) {
        if (currentHand.ready) {
          if (hoverIndex >= 0) {
            if (hoverIndex >= 3) {
              g.drawImage(secondaryImages.getImage(24), 320, 194, 24);
              CardGameScreen.drawRegion(iconImage, 306, 203, (BitOps.drawnTile & 0xF) * 12 - 12,
                  (BitOps.drawnTile >> 4) * 14, 12, 14);
            } else {
              g.drawImage(secondaryImages.getImage(59), 296, 185, 20);
              g.drawImage(secondaryImages.getImage(24), 320, 194, 24);
              g.drawImage(secondaryImages.getImage(60 + hoverIndex),
                  304 + (byte) (0x5FAFB >>> (hoverIndex << 3) & 0xFF),
                  194 + (byte) (16055816 >>> (hoverIndex << 3) & 0xFF), 20);
            }
          }
        } else if (BitOps.drawnTile > 0) {
          g.drawImage(secondaryImages.getImage(24), 320, 194, 24);
          CardGameScreen.drawRegion(iconImage, 306, 203, (BitOps.drawnTile & 0xF) * 12 - 12,
              (BitOps.drawnTile >> 4) * 14, 12, 14);
          if (cursor == BitOps.handSize) {
            g.drawImage(secondaryImages.getImage(48), 307, 189, 20);
            // 上方提示卡牌内容
            if (messageTimer >= 0)
              drawCardBadge(g, 296, 146, 320, BitOps.drawnTile);
          }
        }
      }
      if (!currentHand.ready && holdTimer > 0) {
        CardGameScreen.frameCounter = (CardGameScreen.frameCounter + 1) & 7;
        final int px = (19088161 >> (CardGameScreen.frameCounter << 2) & 0xF) - 2;
        final int py = (553722691 >> (CardGameScreen.frameCounter << 2) & 0xF) - 2;
        g.drawImage(secondaryImages.getImage(118), 160 + px, 158 + py, 3);
      }
    }
  }

  /**
   * Draws the player's melds and concealed hand along y 194 in landscape. It remembers the x of
   * the cursor tile so the marker and badge can be drawn after the whole row.
   */
  private void drawHand(Graphics g) {
    if (guardThirteen != CheckTable.values[13])
      return;
    BitOps.setTileImage(headerImage, 19, 14);
    BitOps.setTileFrame(secondaryImages.getImage(22), 26, 25, 16, 3, 1);

    // offset grows by 57 per meld, which moves the start of the concealed row right of the melds.
    int offset = 0;
    for (int i = 1; i <= currentHand.moveCount; ++i) {
      BitOps.drawMeld(g, currentHand.moves[i], 0 + (i - 1) * 61, 194, true, false);
      offset += 57;
    }

    BitOps.setTileImage(iconImage, 12, 14);
    BitOps.setTileFrame(frameImage, 16, 25, 15, 2, 2);

    // 绘制手牌并记录焦点位置
    int focusX = -1, x = 47 + offset;
    // A tile is highlighted only in state 32 on the player's turn while not ready; otherwise no
    // index can match.
    int hudFocus =
        (CardGameScreen.currentState == 32 && BitOps.currentSeat == 1)
            ? (currentHand.ready ? -1 : cursor)
            : -1;
    // Centres the slice of the 13-entry hand tables: with 13 tiles pos starts at 0, with 10 at 1,
    // with 4 at 4. Each tile then reads its own handOrder and handOffsetX entry.
    int pos = (13 - BitOps.handSize) >> 1;
    for (int i = 0; i < BitOps.handSize; ++i, ++pos) {
      // handOrder picks the glyph entry for the tile's back piece, drawn first; the tile face from
      // iconImage follows, 15 px per tile.
      int pr = handOrder[pos] + 0;
      CardGameScreen.drawRegion(secondaryImages.getImage(2), x + handOffsetX[pos], 194, glyphFlags[pr] & 0xFF,
          glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr]);
      g.drawImage(secondaryImages.getImage(23), x, 200, 20);
      CardGameScreen.drawRegion(iconImage, x + 2, 203, (BitOps.handTiles[i] & 0xF) * 12 - 12,
          (BitOps.handTiles[i] >> 4) * 14, 12, 14);
      if (hudFocus == i)
        focusX = x;
      x += 15;
    }

    if (focusX >= 0) {
      g.drawImage(secondaryImages.getImage(48), focusX + 3, 189, 20);
      if (messageTimer >= 0)
        drawCardBadge(g, focusX - 8, 146, 320, BitOps.handTiles[cursor]);
    }
  }

  /**
   * Portrait player row at y 274: melds 47 px apart, then the concealed tiles from
   * BitOps.drawHandRow, which returns the x of the focused tile or a negative value.
   */
  private void drawBottomRow(Graphics g) {
    if (guardNine != CheckTable.values[9])
      return;
    BitOps.setTileImage(iconImage, 12, 14);
    BitOps.setTileFrame(slotImage, 15, 23, 15, 1, 2);

    int x = 0, y = 276;
    for (int i = 1; i <= currentHand.moveCount; ++i, x += 47)
      BitOps.drawMeld(g, currentHand.moves[i], x, y, true, false);

    BitOps.setTileImage(iconImage, 12, 14);
    BitOps.setTileFrame(frameImage, 16, 25, 15, 2, 9);
    int hudFocus;
    if ((hudFocus = BitOps.drawHandRow(BitOps.handTiles, BitOps.handSize,
        (CardGameScreen.currentState == 32 && BitOps.currentSeat == 1)
            ? (currentHand.ready ? -1 : cursor)
            : -1,
        x, 274)) >= 0) {
      g.drawImage(secondaryImages.getImage(48), hudFocus + 3, 269, 20);
      // 上方提示卡牌内容
      if (messageTimer >= 0)
        drawCardBadge(g, hudFocus - 8, 226, 240, BitOps.handTiles[cursor]);
    }
  }

  /**
   * Draws the top seat's hidden tiles as a strip of 8 px pieces clipped to 126x13: first the
   * concealed count, then each meld's pieces 13 px higher (26 for concealed kongs).
   */
  private void drawStack(Graphics g, Animation lc, int x, int y) {
    if (guardNine != CheckTable.values[9])
      return;
    g.setClip(x, y, 126, 13);
    int px = x;
    // 13 - 3 * moveCount concealed pieces: two melds leave 7.
    for (int i = 0; i < 13 - (lc.moveCount * 3); ++i) {
      g.drawImage(pieceImage, px, y, 20);
      px += 8;
    }
    for (int i = 1; i <= lc.moveCount; ++i) {
      // Meld kind is the 0xF00 nibble of the meld code: 256 chow and 512 pung draw three pieces,
      // 768 (exposed kong) and 2816 (concealed kong) also draw a fourth piece.
      switch (lc.moves[i] & 0xF00) {
        case 256:
        case 512:
          for (int j = 0; j < 3; ++j) {
            g.drawImage(pieceImage, px, y - 13, 20);
            px += 8;
          }
          break;
        case 768:
          for (int j = 0; j < 3; ++j) {
            g.drawImage(pieceImage, px, y - 13, 20);
            px += 8;
          }
          // The clip is moved up 3 px so the fourth piece, drawn 3 px higher over the middle of
          // the three, is not cut off; it is restored right after.
          g.setClip(x, y - 3, 126, 13);
          g.drawImage(pieceImage, px - 16, y - 13 - 3, 20);
          g.setClip(x, y, 126, 13);
          break;
        case 2816:
          for (int j = 0; j < 3; ++j) {
            g.drawImage(pieceImage, px, y - 26, 20);
            px += 9;
          }
          g.setClip(x, y - 3, 126, 13);
          g.drawImage(pieceImage, px - 16, y - 26 - 3, 20);
          g.setClip(x, y, 126, 13);
          break;
        default:
          break;
      }
    }
    // Restores the full-screen clip for whichever orientation is active, since later drawing
    // relies on it.
    if (landscape)
      g.setClip(0, 0, 320, 240);
    else
      g.setClip(0, 0, 240, 320);
  }

  /**
   * Reads the table layout from a stream: six 13-byte tile tables, two 13-byte hand tables, then
   * four 50-byte glyph tables. Each readFully must get the full length, so a short stream throws
   * before later tables are filled.
   */
  public final void readLayout(DataInputStream s) throws Exception {
    if (guardThirteen != CheckTable.values[13])
      return;
    tileIndex = new byte[13];
    tileShiftX = new byte[13];
    tileShiftY = new byte[13];
    tileFrame = new byte[13];
    tileOffsetX = new byte[13];
    tileOffsetY = new byte[13];

    // The read order here is fixed by the data format and differs from the declaration order:
    // frame comes before shift-x, and offset-x before shift-y.
    s.readFully(tileIndex);
    s.readFully(tileFrame);
    s.readFully(tileShiftX);
    s.readFully(tileOffsetX);
    s.readFully(tileShiftY);
    s.readFully(tileOffsetY);

    handOrder = new byte[13];
    handOffsetX = new byte[13];

    s.readFully(handOrder);
    s.readFully(handOffsetX);

    glyphFlags = new byte[50];
    glyphOffsetY = new byte[50];
    glyphWidth = new byte[50];
    glyphHeight = new byte[50];

    s.readFully(glyphFlags);
    s.readFully(glyphOffsetY);
    s.readFully(glyphWidth);
    s.readFully(glyphHeight);
  }

  /**
   * Draws one side seat's tiles standing on the table, walking hand positions from 12 down: each
   * meld uses three positions with exposed-tile glyphs (value + 24, or + 11 for concealed kongs),
   * and the positions left over get hidden-tile glyphs (value + 37).
   */
  private void drawSlotCards(Animation lc, int x, int y) {
    if (guardThirteen != CheckTable.values[13])
      return;
    int pr;
    // Starts at the last position so melds fill the far end first.
    int pos = 12;
    for (int i = 1; i <= lc.moveCount; ++i) {
      switch (lc.moves[i] & 0xF00) {
        case 256: // 顺子
        case 512: // 刻子
          for (int j = 0; j < 3; ++j, --pos) {
            pr = tileFrame[pos] + 24;
            CardGameScreen.drawRegion(secondaryImages.getImage(2), x + tileOffsetX[pos], y - tileOffsetY[pos],
                glyphFlags[pr] & 0xFF, glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr]);
          }
          break;
        case 768: // 明杠
          for (int j = 0; j < 3; ++j, --pos) {
            pr = tileFrame[pos] + 24;
            CardGameScreen.drawRegion(secondaryImages.getImage(2), x + tileOffsetX[pos], y - tileOffsetY[pos],
                glyphFlags[pr] & 0xFF, glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr]);
          }
          // 绘制第四张牌
          pr = tileFrame[pos + 2] + 24;
          // After three decrements, pos + 2 is the middle tile of the three just drawn. For the
          // first meld, tiles use positions 12, 11 and 10; pos becomes 9 and the fourth tile
          // reuses position 11, lifted 3 + i pixels (4 px for meld 1).
          CardGameScreen.drawRegion(secondaryImages.getImage(2), tileOffsetX[pos + 2] + x,
              y - tileOffsetY[pos + 2] - 3 - i, glyphFlags[pr] & 0xFF, glyphOffsetY[pr],
              glyphWidth[pr], glyphHeight[pr]);
          break;
        case 2816: // 暗杠
          for (int j = 0; j < 3; ++j, --pos) {
            pr = tileFrame[pos] + 11;
            CardGameScreen.drawRegion(secondaryImages.getImage(2), x + tileOffsetX[pos], y - tileOffsetY[pos],
                glyphFlags[pr] & 0xFF, glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr]);
          }
          // 绘制第四张牌
          pr = tileFrame[pos + 2] + 11;
          CardGameScreen.drawRegion(secondaryImages.getImage(2), tileOffsetX[pos + 2] + x,
              y - tileOffsetY[pos + 2] - 3 - i, glyphFlags[pr] & 0xFF, glyphOffsetY[pr],
              glyphWidth[pr], glyphHeight[pr]);
          break;
        default:
          break;
      }
    }
    // 绘制剩余的牌
    for (; pos >= 0; --pos) {
      // Every position not taken by a meld gets a hidden tile; with no melds all 13 positions, 12
      // to 0, are drawn.
      pr = tileIndex[pos] + 37;
      CardGameScreen.drawRegion(secondaryImages.getImage(2), x + tileShiftX[pos], y - tileShiftY[pos],
          glyphFlags[pr] & 0xFF, glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr]);
    }
  }

  /**
   * Same walk as drawSlotCards for the right-hand seat, drawn with TRANS_MIRROR straight on
   * GameCanvas.graphics.
   */
  private void drawSlotCardsAlt(Animation lc, int x, int y) {
    if (guardEight != CheckTable.values[8])
      return;
    int pr;
    int pos = 12;
    for (int i = 1; i <= lc.moveCount; ++i) {
      switch (lc.moves[i] & 0xF00) {
        case 256: // 顺子
        case 512: // 刻子
          for (int j = 0; j < 3; ++j, --pos) {
            pr = tileFrame[pos] + 24;
            // The x position is counted from the right edge minus the glyph width, so this seat is
            // a mirror image of the one in drawSlotCards.
            GameCanvas.graphics.drawRegion(secondaryImages.getImage(2), glyphFlags[pr] & 0xFF,
                glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr], Sprite.TRANS_MIRROR,
                x - tileOffsetX[pos] - glyphWidth[pr], y - tileOffsetY[pos], 20);
          }
          break;
        case 768: // 明杠
          for (int j = 0; j < 3; ++j, --pos) {
            pr = tileFrame[pos] + 24;
            GameCanvas.graphics.drawRegion(secondaryImages.getImage(2), glyphFlags[pr] & 0xFF,
                glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr], Sprite.TRANS_MIRROR,
                x - tileOffsetX[pos] - glyphWidth[pr], y - tileOffsetY[pos], 20);
          }
          // 绘制第四张牌
          pr = tileFrame[pos + 2] + 24;
          GameCanvas.graphics.drawRegion(secondaryImages.getImage(2), glyphFlags[pr] & 0xFF,
              glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr], Sprite.TRANS_MIRROR,
              x - tileOffsetX[pos + 2] - glyphWidth[pr], y - tileOffsetY[pos + 2] - 3 - i, 20);
          break;
        case 2816: // 暗杠
          for (int j = 0; j < 3; ++j, --pos) {
            pr = tileFrame[pos] + 11;
            GameCanvas.graphics.drawRegion(secondaryImages.getImage(2), glyphFlags[pr] & 0xFF,
                glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr], Sprite.TRANS_MIRROR,
                x - tileOffsetX[pos] - glyphWidth[pr], y - tileOffsetY[pos], 20);
          }
          // 绘制第四张牌
          pr = tileFrame[pos + 2] + 11;
          GameCanvas.graphics.drawRegion(secondaryImages.getImage(2), glyphFlags[pr] & 0xFF,
              glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr], Sprite.TRANS_MIRROR,
              x - tileOffsetX[pos + 2] - glyphWidth[pr], y - tileOffsetY[pos + 2] - 3 - i, 20);
          break;
        default:
          break;
      }
    }
    // 绘制剩余的牌
    for (; pos >= 0; --pos) {
      pr = tileIndex[pos] + 37;
      GameCanvas.graphics.drawRegion(secondaryImages.getImage(2), glyphFlags[pr] & 0xFF, glyphOffsetY[pr],
          glyphWidth[pr], glyphHeight[pr], Sprite.TRANS_MIRROR, x - tileShiftX[pos] - glyphWidth[pr], y - tileShiftY[pos],
          20);
    }
  }

  /**
   * Draws the four seat plates with dealer wind, score and ready mark, then the round indicator or
   * the label of the discard/meld view. reversed selects the 320x240 layout; hudExists adds scores
   * and ready marks.
   */
  public final void drawPlayers(Graphics g, boolean reversed, boolean hudExists) {
    if (guardEight != CheckTable.values[8])
      return;
    int limX = 240, limY = 320, posx, posy, x;
    if (reversed) {
      limX = 320;
      limY = 240;
    }
    for (int j = 0; j < 4; ++j) {
      posx = limX >> 1;
      // Seat plate x: with limX 240, (limX - 58) >> 1 is 91. Seat 0 gets 120 + 91 = 211, seat 2
      // gets 120 - 91 = 29, and seats 1 and 3 stay at 120, because one factor is 0. Seat 1 sits at
      // the bottom (posy 299), the others at the top.
      posx += ((limX - 58) >> 1) * (1 - (j & 2)) * (1 - (j & 1));
      posy = j == 1 ? (limY - 21) : 0;
      g.drawImage(secondaryImages.getImage(95), posx, posy, 17);
      // Wind cell for the seat relative to the dealer: with dealer 2, seat 1 gives (1 - 2) & 3 =
      // 3, so source x 27.
      CardGameScreen.drawRegion(secondaryImages.getImage(51), posx - 26, posy + 7, 9 * ((j - BitOps.dealerSeat) & 3), 0, 9,
          12);
      if (hudExists) {
        // drawNumber returns the x where the digits start.
        if (hands[j].score >= 0)
          CardGameScreen.drawNumber(g, fontImage, posx + 24 + 1, posy + 6 + 1, hands[j].score, 0, false, 24, 7, 10);
        else {
          // A negative score is drawn as its absolute value with a sign image just left of the
          // digits. drawNumber returns the x where the digits start.
          x = CardGameScreen.drawNumber(g, fontImage, posx + 24 + 1, posy + 6 + 1, -hands[j].score, 0, false, 24, 7, 10);
          g.drawImage(secondaryImages.getImage(114), x - 7, posy + 6 + 2, 20);
        }
        // The ready mark waits out state. Declaring ready sets state to 10 once confirmed, so the
        // mark appears after ten frames. A declaration still pending (state < 0) shows the mark at
        // once.
        if (hands[j].ready || hands[j].state < 0) {
          if (hands[j].state > 0)
            --hands[j].state;
          else
            g.drawImage(secondaryImages.getImage(117), posx + 10, posy + 2, 20);
        }
      }
    }
    // States 40 and 41 (discard and meld views) show a label instead of the round indicator, whose
    // two cells take rows roundIndex >> 2 and roundIndex & 3 of image 92.
    if (reversed)
      switch (CardGameScreen.currentState) {
        case 40:
          g.drawImage(secondaryImages.getImage(27), 0, 227, 20);
          break;
        case 41:
          g.drawImage(secondaryImages.getImage(26), 0, 227, 20);
          break;
        default:
          CardGameScreen.drawRegion(secondaryImages.getImage(92), 0, 227, 0, 13 * (BitOps.roundIndex >> 2), 25, 13);
          CardGameScreen.drawRegion(secondaryImages.getImage(92), 25, 227, 25, 13 * (BitOps.roundIndex & 3), 25, 13);
          break;
      }
    else
      switch (CardGameScreen.currentState) {
        case 40:
          g.drawImage(secondaryImages.getImage(27), 190, 307, 20);
          break;
        case 41:
          g.drawImage(secondaryImages.getImage(26), 190, 307, 20);
          break;
        default:
          CardGameScreen.drawRegion(secondaryImages.getImage(92), 190, 307, 0, 13 * (BitOps.roundIndex >> 2), 25, 13);
          CardGameScreen.drawRegion(secondaryImages.getImage(92), 215, 307, 25, 13 * (BitOps.roundIndex & 3), 25, 13);
          break;
      }
  }

  /**
   * Animates seats 0, 3 and 2 and draws the bare table with plates; no hands, melds or message.
   */
  public final void drawAll(Graphics g, boolean highlight) {
    if (guardNine != CheckTable.values[9])
      return;
    hands[0].advance(highlight);
    hands[3].advance(highlight);
    hands[2].advance(highlight);
    if (landscape) {
      drawPlayfieldWide(g, true, false);
      drawPlayers(g, true, true);
    } else {
      drawPlayfield(g, true, false);
      drawPlayers(g, false, true);
    }
  }

  /**
   * Main table frame. It counts messageTimer down, draws table, hands and discards, draws the
   * speech bubble while one is visible, then the plates on top.
   */
  public final void updateAndDraw(Graphics g) {
    // 更新并绘制牌桌
    if (guardThirteen != CheckTable.values[13])
      return;
    --messageTimer;
    if (landscape) {
      drawOverlayWide(g);
      if (messageVisible)
        drawMessage(g);
      drawPlayers(g, true, true);
    } else {
      drawOverlay(g);
      if (messageVisible)
        drawMessage(g);
      drawPlayers(g, false, true);
    }
  }

  /**
   * Landscape table frame: playfield with seat tiles, then each seat's current discard or turn
   * marker, then the player's hand via drawHand.
   */
  private void drawOverlayWide(Graphics g) {
    if (guardNine != CheckTable.values[9])
      return;
    drawPlayfieldWide(g, true, true);
    BitOps.setTileImage(cursorImage, 15, 20);
    BitOps.setTileFrame(highlightImage, 20, 31, 20, 2, 2);
    for (int j = 3; j >= 0; --j) {
      // A seat is skipped in state 39 if it is the claiming seat, and in states 32, 46 and 5 if it
      // is the current seat.
      if ((CardGameScreen.currentState != 39 || j != toSlot)
          && (CardGameScreen.currentState != 32 && CardGameScreen.currentState != 46
              && CardGameScreen.currentState != 5 || j != BitOps.currentSeat)) {
        if (hands[j].discard == -1) {
          if (j == BitOps.currentSeat) {
            // Per-seat position and radius come from bytes packed in the constants, picked by (j
            // << 3). x and y are sign-extended by the (byte) cast; the radius is not.
            final int px = (byte) (11534415 >>> (j << 3) & 0xFF) + 160,
                py = (byte) (135609365 >>> (j << 3) & 0xFF) + 108 + 15,
                rx = 67504134 >>> (j << 3) & 0xFF;
            // The black ellipse is drawn 1 px lower first, so the yellow one on top looks
            // shadowed.
            g.setColor(0x000000);
            g.fillArc(px - rx, py - rx + 2, rx << 1, (rx << 1) - 4, 0, 360);
            g.setColor(0xFFFF00);
            g.fillArc(px - rx, py - rx + 1, rx << 1, (rx << 1) - 4, 0, 360);
          }
        } else
          BitOps.drawTile(hands[j].discard,
            (byte) (11534415 >>> (j << 3) & 0xFF) + 160 - 10,
            (byte) (135609365 >>> (j << 3) & 0xFF) + 108, false);
      }
    }
    drawHand(g);
  }

  /**
   * Portrait table frame with the same seat loop as drawOverlayWide, centred on (120, 160),
   * followed by drawBottomRow.
   */
  private void drawOverlay(Graphics g) {
    if (guardEight != CheckTable.values[8])
      return;
    drawPlayfield(g, true, true);
    BitOps.setTileImage(cursorImage, 15, 20);
    BitOps.setTileFrame(highlightImage, 20, 31, 20, 2, 2);
    for (int j = 3; j >= 0; --j) {
      if ((CardGameScreen.currentState != 39 || j != toSlot)
          && (CardGameScreen.currentState != 32 && CardGameScreen.currentState != 46
              && CardGameScreen.currentState != 5 || j != BitOps.currentSeat)) {
        if (hands[j].discard == -1) {
          if (j == BitOps.currentSeat) {
            final int px = (byte) (13500465 >>> (j << 3) & 0xFF) + 120,
                py = (byte) (136859688 >>> (j << 3) & 0xFF) + 160 + 15,
                rx = 67504134 >>> (j << 3) & 0xFF;
            g.setColor(0x000000);
            g.fillArc(px - rx, py - rx + 2, rx << 1, (rx << 1) - 4, 0, 360);
            g.setColor(0xFFFF00);
            g.fillArc(px - rx, py - rx + 1, rx << 1, (rx << 1) - 4, 0, 360);
          }
        } else
          BitOps.drawTile(hands[j].discard,
            (byte) (13500465 >>> (j << 3) & 0xFF) + 120 - 10,
            (byte) (136859688 >>> (j << 3) & 0xFF) + 160, false);
      }
    }

    drawBottomRow(g);
  }

  /**
   * Draws the tile tooltip above a tile unless hints are off, keeping its 32 px width inside [0,
   * cap). With cap 240 and x 220, 252 >= 240, so x becomes 207. The tile face comes from
   * cursorImage at ((code & 0xF) * 15 - 15, (code >> 4) * 20).
   */
  private void drawCardBadge(Graphics g, int x, int y, int cap, int code) {
    if (guardThirteen != CheckTable.values[13])
      return;
    if (!hintVisible)
      return;
    if (x < 0)
      x = 0;
    if (x + 32 >= cap)
      x = cap - 32 - 1;
    g.drawImage(secondaryImages.getImage(91), x, y, 20);
    CardGameScreen.drawRegion(cursorImage, x + 8, y + 14, (code & 0xF) * 15 - 15,
        (code >> 4) * 20, 15, 20);
  }

  /**
   * Player input on the main table state. Key -6 and the star key work on any turn; everything
   * else only on seat 1's turn.
   */
  public final void handleInput() {
    if (guardTen != CheckTable.values[10])
      return;

    switch (GameCanvas.lastKey) {
      case -6:
        CardGameScreen.setState(29);
        break;
      case Canvas.KEY_STAR: // 切换横竖屏
        toggleOrientation();
        break;
      default:
        break;
    }

    if (BitOps.currentSeat != 1)
      return;

    // In landscape the key is rotated so that direction keys still map to left and right along the
    // hand.
    int gk = GameCanvas.lastKey;

    if (landscape)
      gk = CardGameScreen.rotateKey(gk);

    switch (gk) {
      // Key -7 discards the drawn tile directly, when there is one. Nothing happens while ready or
      // before drawing.
      case -7:
        if (currentHand.ready)
          return;
        if (BitOps.drawnTile > 0) {
          currentHand.discard = BitOps.drawnTile;
          // A negative state means ready was declared (key 0). The hand is checked for being
          // ready before the discard is shown.
          if (currentHand.state < 0) {
            if (BitOps.isReady(currentHand.rows, currentHand.moveCount == 0)) {
              currentHand.ready = true;
              currentHand.state = 10;
            } else
              currentHand.state = 0;
          }
          holdTimer = -1;
          showAction(currentHand.discard);
          return;
        }
        break;
      case -5: // OK
      case Canvas.KEY_NUM5:
        if (currentHand.ready)
          return;
        // drawnTile 0 means nothing drawn yet. After a chow or pung it is -1, which still allows a
        // discard from the hand.
        if (BitOps.drawnTile == 0)
          return;
        // Discarding a hand tile swaps it out of the rows and puts the drawn tile into its row.
        // refreshHand then rebuilds BitOps.handTiles, so the cursor indices stay valid.
        if (cursor == BitOps.handSize) {
          currentHand.discard = BitOps.drawnTile;
        } else {
          currentHand.discard = BitOps.handTiles[cursor];
          currentHand.rows[currentHand.discard >> 4] = BitOps.removeTile(
              currentHand.rows[currentHand.discard >> 4], currentHand.discard);
          if (BitOps.drawnTile > 0)
            currentHand.rows[BitOps.drawnRow] = BitOps.addTile(
                currentHand.rows[BitOps.drawnRow], BitOps.drawnTile);
          BitOps.refreshHand(currentHand.rows);
        }
        if (currentHand.state < 0) {
          if (BitOps.isReady(currentHand.rows,
              currentHand.moveCount == 0)) {
            currentHand.ready = true;
            currentHand.state = 10;
          } else
            currentHand.state = 0;
        }
        holdTimer = -1;
        showAction(currentHand.discard);
        return;
      case -4: // 右
      case Canvas.KEY_NUM6:
        // The cursor wraps over the hand plus one extra slot for the drawn tile: with 13 tiles and
        // a draw there are 14 slots.
        cursor = GameCanvas.wrapIncrement(cursor,
            BitOps.handSize + ((BitOps.drawnTile > 0) ? 1 : 0), true);
        messageTimer = 10;
        GameCanvas.playOnce(CardGameScreen.cursorSound);
        return;
      case -3: // 左
      case Canvas.KEY_NUM4:
        cursor = GameCanvas.wrapDecrement(cursor,
            BitOps.handSize + ((BitOps.drawnTile > 0) ? 1 : 0), true);
        messageTimer = 10;
        GameCanvas.playOnce(CardGameScreen.cursorSound);
        return;
      case Canvas.KEY_POUND: // 道具
        // Items work only in game mode 2 and while energy remains; enabledMask then depends on the
        // ready flag and on whether a tile was drawn, before state 48 opens the item screen.
        if (game.gameMode == 2) {
          if (game.energy <= 0) {
            game.showNotice("本局已经使用了3次千术道具了", 32, 0);
            return;
          }
          // The item mask depends on whether the hand is ready and whether a tile has been drawn.
          game.enabledMask = currentHand.ready
              ? ((BitOps.drawnTile > 0) ? 0x67 : 0x41)
              : ((BitOps.drawnTile > 0) ? 0x77 : 0x41);
          CardGameScreen.setState(48);
          return;
        }
        break;
      case Canvas.KEY_NUM0:
        // Key 0 marks a ready declaration (state -1). Whether it holds is decided at the next
        // discard with BitOps.isReady.
        if (!currentHand.ready) {
          currentHand.state = -1;
          return;
        }
        break;
      case Canvas.KEY_NUM1:
        CardGameScreen.setState(41);
        return;
      case Canvas.KEY_NUM3:
        CardGameScreen.setState(40);
        return;
      case Canvas.KEY_NUM8: { // 杠
        // The drawn tile is added to the rows only for the two mask queries and removed
        // afterwards, so the rows are unchanged when the kong is chosen later.
        if (BitOps.drawnTile > 0)
          currentHand.rows[BitOps.drawnRow] = BitOps.addTile(
              currentHand.rows[BitOps.drawnRow], BitOps.drawnTile);
        int meldMask = BitOps.meldKongMask(currentHand, BitOps.drawnTile);
        selectionMask = BitOps.handKongMask(currentHand);
        if (BitOps.drawnTile > 0)
          currentHand.rows[BitOps.drawnRow] = BitOps.removeTile(
              currentHand.rows[BitOps.drawnRow], BitOps.drawnTile);
        int i = 0;
        // Bit i of meldMask selects moves[i]. Java keeps only the low 6 bits of a long shift
        // count, so 1L << (0x200 | 0x23) sets bit 35, the bit of tile code 0x23.
        while (meldMask > 0) {
          if ((meldMask & 1) == 1)
            selectionMask |= 1L << currentHand.moves[i];
          meldMask >>= 1;
          ++i;
        }
        if (selectionMask > 0L) {
          actionFlags = 4;
          pendingCard = -1;
          // Several kong candidates open the picker state 37; exactly one goes straight to
          // playCard.
          if (BitOps.bitCount(selectionMask) > 1) {
            CardGameScreen.setState(37);
            return;
          }
          playCard(currentHand, BitOps.lowestBit(selectionMask), 4);
          return;
        }
        break;
      }
      default:
        // Any other key while ready advances hoverIndex. At 10 it resets to -1 and discards the
        // drawn tile if there is one.
        if (currentHand.ready) {
          ++hoverIndex;
          if (hoverIndex >= 10) {
            hoverIndex = -1;
            if (BitOps.drawnTile > 0) {
              currentHand.discard = BitOps.drawnTile;
              showAction(BitOps.drawnTile);
              return;
            }
          }
          break;
        }
        if (BitOps.drawnTile == 0)
          return;
        // Runs only once per draw, because holdTimer stays >= 0 until the next discard.
        if (holdTimer < 0) {
          if (BitOps.drawnTile > 0)
            currentHand.rows[BitOps.drawnRow] = BitOps.addTile(
                currentHand.rows[BitOps.drawnRow], BitOps.drawnTile);
          holdTimer = BitOps.winningTiles(currentHand.rows,
              currentHand.moveCount == 0);
          if (BitOps.drawnTile > 0)
            currentHand.rows[BitOps.drawnRow] = BitOps.removeTile(
                currentHand.rows[BitOps.drawnRow], BitOps.drawnTile);
        }
        break;
    }
  }

  /**
   * Advances the animations of the three computer seats.
   */
  public final void updateSlots(boolean active) {
    if (guardTwelve != CheckTable.values[12])
      return;
    hands[0].advance(active);
    hands[3].advance(active);
    hands[2].advance(active);
  }

  /**
   * One frame of the current seat's turn. With nothing drawn it draws from the wall and checks for
   * a win on the draw. Otherwise computer seats choose a discard after a short wait, and the
   * player's turn plays idle animations.
   */
  public final void tickTurn() {
    // 选牌逻辑
    if (guardEight != CheckTable.values[8])
      return;
    if (BitOps.drawnTile == 0) {
      cursor = 0;
      hands[BitOps.currentSeat].discard = -1;
      // A ready player does not draw until hoverIndex reaches 5, which handleInput advances on
      // other keys.
      if (BitOps.currentSeat == 1 && currentHand.ready && hoverIndex < 5)
        return;
      BitOps.drawFromWall((byte) -1);
      cursor = BitOps.handSize;
      stepCounter = 0; // 归零
      // Tests the seat's rows plus the drawn tile for a win (mask 31).
      BitOps.checkClaims(hands[BitOps.currentSeat].rows, BitOps.drawnTile, 31);

      if (BitOps.claimResult != 0) {
        // A computer seat wins at once. Flag 2 marks a win on one's own draw, and prepareMove with
        // meld 0 and the same seat for giver and taker gives moveKind 4.
        if (BitOps.currentSeat != 1) {
          BitOps.claimSeat = BitOps.currentSeat;
          BitOps.applyClaim(hands[BitOps.claimSeat], BitOps.drawnTile, 2 | BitOps.claimFlags);
          prepareMove(BitOps.drawnTile, 0, BitOps.currentSeat, BitOps.currentSeat);
          return;
        }
        // 玩家操作
        actionFlags = 8;
        pendingCard = BitOps.drawnTile;
        CardGameScreen.setState(34);
        return;
      }
    } else {
      ++stepCounter;

      if (BitOps.currentSeat == 1) {
        int seed;

        // Every 16 frames a random seat from 0, 2 or 3 (never 1, never 4 to 7) plays frame 2.
        // Every 32 frames one plays frame 3 and may speak, ending this frame.
        if ((stepCounter & 0xF) == 0 && ((seed = GameCanvas.nextPositive() & 7) != 1) && seed < 4)
          hands[seed].setFrame((byte) 2);

        if ((stepCounter & 0x1F) == 0 && ((seed = GameCanvas.nextPositive() & 7) != 1)
            && seed < 4) {
          hands[seed].setFrame((byte) 3);
          trySpeak((byte) 3, seed);
          return;
        }
      } else if (stepCounter > 3) {
        // AI出牌
        hands[BitOps.currentSeat].discard = Animation.searchMove(hands[BitOps.currentSeat], BitOps.drawnTile, 2);
        // discard -1 from searchMove means the seat made a self-drawn move instead of a discard.
        if (hands[BitOps.currentSeat].discard == -1) {
          prepareMove(BitOps.drawnTile, Animation.lastMove, BitOps.currentSeat, BitOps.currentSeat);
          return;
        }
        // The chosen discard goes to the announcement step.
        showAction(hands[BitOps.currentSeat].discard);
      }
    }
  }

  /**
   * Announces a discard: hides the player's tile badge, may show a remark about the tile, and
   * enters state 46, whose frames run endScreen until commitCard.
   */
  private void showAction(byte card) {
    if (guardEight != CheckTable.values[8])
      return;
    // Setting bit 2 first makes the subtraction always clear exactly that bit: 6 stays 6 then
    // becomes 2, and 2 becomes 6 then 2.
    BitOps.claimFlags |= 4;
    BitOps.claimFlags -= 4;
    int i;
    selectedCard = card;
    messageTimer = -1;
    // findDataIndex returns -1 when no remark is picked, leaving no bubble.
    if ((i = findDataIndex(card)) >= 0)
      showMessage(texts.getLine(40 + i), BitOps.currentSeat, false);
    CardGameScreen.setState(46);
  }

  /**
   * Puts selectedCard on the table: sound, discard record, seen-tile rows, the player's claim
   * options, and fresh claim scans, then state 35.
   */
  private void commitCard() {
    if (guardTwelve != CheckTable.values[12])
      return;
    GameCanvas.playOnce(CardGameScreen.discardSound);

    hands[BitOps.currentSeat].discard = selectedCard;

    // The mode is ((1 - seat) & 3) << 4: seat 0 gives 16, seat 3 gives 32 and seat 2 gives 48.
    // Only 48 computes chow options in refreshFlags, and seat 2 is the seat the player follows,
    // since (2 - 1) & 3 = 1.
    if (BitOps.currentSeat != 1) // 排除玩家
      refreshFlags(selectedCard, (1 - BitOps.currentSeat & 0x3) << 4);
    lastPlayed = selectedCard;

    // The low nibble of discardOwners holds the discarding seat. Claims later OR in the claimer's
    // seat << 4 and 0x40, which drawFinal uses to highlight the tile.
    BitOps.discardTiles[BitOps.discardCount] = lastPlayed;
    BitOps.discardOwners[BitOps.discardCount] = (byte) BitOps.currentSeat;
    ++BitOps.discardCount;
    BitOps.seenRows[lastPlayed >> 4] = BitOps.addTile(BitOps.seenRows[lastPlayed >> 4],
        lastPlayed);
    // Both scans restart over the three other seats, and the chow check is re-armed.
    forwardScan = 3;
    backwardScan = 3;
    pendingBackup = true;

    // With the wall exhausted only wins can be claimed: the pung/kong scan and the chow check are
    // disabled, and actionFlags keeps just bit 8.
    if (BitOps.wallIndex > BitOps.wallLimit) {
      backwardScan = 0;
      pendingBackup = false;
      actionFlags &= 8;
    }
    CardGameScreen.setState(35);
  }

  /**
   * Draws a frame; if no seat claims the discard, play passes to the next seat.
   */
  public final void finishTurn(Graphics g) {
    if (guardEight != CheckTable.values[8])
      return;
    updateSlots(false);
    updateAndDraw(g);

    if (tryAutoPlay())
      return;
    // Turn order runs downward: seat 1 passes to 0, and 0 passes to 3.
    BitOps.currentSeat = ((BitOps.currentSeat - 1) & 0x3);
    setTurn(BitOps.currentSeat);
  }

  /**
   * Starts a seat's turn with nothing drawn. The player's badge timer is re-armed, and an
   * exhausted wall ends the hand with no winner (claimSeat -1).
   */
  private void setTurn(int pos) {
    // 切换出牌角色
    if (guardEight != CheckTable.values[8])
      return;
    BitOps.currentSeat = pos;
    BitOps.drawnTile = 0;
    if (BitOps.currentSeat == 1)
      messageTimer = 10;

    if (BitOps.wallIndex > BitOps.wallLimit) {
      BitOps.claimSeat = -1;
      // 结算
      CardGameScreen.setState(38);
      return;
    }
    CardGameScreen.setState(32);
  }

  /**
   * Offers lastPlayed to the other seats in priority order: wins first, then pung/kong, then chow
   * by the next seat only. Returns true once a claim was started or the player was prompted, so
   * finishTurn does not move the turn on.
   */
  private boolean tryAutoPlay() {
    if (guardThirteen != CheckTable.values[13])
      return false;
    int req;

    while (forwardScan >= 1) {
      // Offsets 3, 2, 1 from the current seat: with seat 0 current, seats 3, 2, 1 are checked. The
      // player is prompted only if refreshFlags set the win bit, and the counter is decremented
      // first so the resumed scan skips the player.
      if ((req = (BitOps.currentSeat + forwardScan) & 0x3) == 1) {
        if ((actionFlags & 8) == 8) {
          --forwardScan;
          pendingCard = lastPlayed;
          CardGameScreen.setState(34);
          return true;
        }
      } else {
        // A computer seat's win is applied at once, as a win on a discard (flag 1).
        BitOps.checkClaims(hands[req].rows, lastPlayed, 31);

        if (BitOps.claimResult != 0) {
          BitOps.claimSeat = req;
          BitOps.applyClaim(hands[BitOps.claimSeat], lastPlayed, 1 | BitOps.claimFlags);
          prepareMove(lastPlayed, 0, BitOps.currentSeat, req);
          return true;
        }
      }
      --forwardScan;
    }

    while (backwardScan >= 1) {
      req = (BitOps.currentSeat + backwardScan) & 0x3;

      // Seats that are ready or paused are skipped for pung and kong.
      if (!hands[req].ready && !hands[req].paused) {
        if (req == 1) {
          // 玩家
          if ((actionFlags & 6) > 0) {
            --backwardScan;
            pendingCard = lastPlayed;
            CardGameScreen.setState(34);
            return true;
          }
        } else {
          // 电脑
          byte move;
          // searchMove mode 33 returns the tile to discard after the claim, or -1. A positive
          // lastMove also counts as a claim.
          if ((move = Animation.searchMove(hands[req], lastPlayed, 33)) != -1 || Animation.lastMove > 0) {
            hands[req].discard = move;
            prepareMove(lastPlayed, Animation.lastMove, BitOps.currentSeat, req);

            // Marks the discard as taken by seat req.
            BitOps.discardOwners[BitOps.discardCount - 1] |= req << 4;
            BitOps.discardOwners[BitOps.discardCount - 1] |= 0x40;
            return true;
          }
        }
      }
      --backwardScan;
    }

    if (pendingBackup) {
      // Only the next seat in turn order may chow, and not while ready or paused.
      req = (BitOps.currentSeat - 1) & 3;
      if (hands[req].ready)
        return false;
      if (hands[req].paused)
        return false;

      if (req == 1) {
        if ((actionFlags & 1) == 1) {
          pendingBackup = false;
          pendingCard = lastPlayed;
          CardGameScreen.setState(34);
          return true;
        }
        return false;
      }

      byte move;
      if ((move = Animation.searchMove(hands[req], lastPlayed, 49)) != -1) {
        hands[req].discard = move;
        prepareMove(lastPlayed, Animation.lastMove, BitOps.currentSeat, req);

        BitOps.discardOwners[BitOps.discardCount - 1] |= req << 4;
        BitOps.discardOwners[BitOps.discardCount - 1] |= 0x40;
        return true;
      }
    }
    return false;
  }

  /**
   * Computes the player's claim options on a discarded tile into actionFlags (and cardFlags for
   * chow). A ready player can only win.
   */
  private void refreshFlags(byte card, int mode) {
    if (guardEight != CheckTable.values[8])
      return;
    // 检测状态
    actionFlags = 0;
    BitOps.checkClaims(currentHand.rows, card, 31);

    if (BitOps.claimResult != 0)
      actionFlags |= 8;

    // A ready player keeps only the win flag.
    if (currentHand.ready)
      return;

    // The high nibble of a tile code picks the row, the low nibble the value.
    int row = card >> 4, value = card & 0xF;
    switch (mode) {
      case 48:
        if (row < 3) {
          cardFlags = BitOps.chowOptions(currentHand.rows[row], value);
          if (cardFlags > 0)
            actionFlags |= 1;
        }
        break;
      default:
        break;
    }

    // Each value owns a 4-bit field of the row. Pung needs the low two bits of that field set,
    // kong the low three; for value 5 these are 0x3L << 20 and 0x7L << 20.
    long mask = 0x3L << (value << 2);
    if ((currentHand.rows[row] & (mask)) == (mask))
      actionFlags |= 2;
    long tripleMask = 0x7L << (value << 2);
    if ((currentHand.rows[row] & (tripleMask)) == (tripleMask))
      actionFlags |= 4;
  }

  /**
   * Applies a chow (mode 1), pung (2) or kong (4) for seat lc: it updates that seat's rows and
   * melds, marks the discard taken, and starts the claim display via prepareMove. dest is the chow
   * start value or the kong tile; pung ignores it.
   */
  private void playCard(Animation lc, int dest, int mode) {
    if (guardTen != CheckTable.values[10])
      return;
    final int layer = dest >> 4, pips = dest & 0xF, origLayer = lastPlayed >> 4, origPips = lastPlayed
        & 0xF;
    long target = 0x0;
    BitOps.claimResult = 0;

    switch (mode) {
      case 1: // 吃
        // The discarded tile's bit is added before the three-tile run is cleared.
        lc.rows[origLayer] = BitOps.addTile(lc.rows[origLayer], origPips);
        // 0x111L << (pips << 2) touches one bit in each of three neighbouring value fields: start
        // value 4 gives bits 16, 20 and 24. The meld code becomes 0x100 | row << 4 | start.
        lc.rows[origLayer] = BitOps.clearBits(lc.rows[origLayer], 0x111L << (pips << 2));

        ++lc.moveCount;
        lc.moves[lc.moveCount] = 0x100 | origLayer << 4 | pips;
        BitOps.discardOwners[BitOps.discardCount - 1] |= 0x10;
        BitOps.discardOwners[BitOps.discardCount - 1] |= 0x40;
        prepareMove(lastPlayed, lc.moves[lc.moveCount], BitOps.currentSeat, lc.seat);
        // -1 means the claimer must discard without drawing; handleInput and tickTurn accept it as
        // "has a tile to play".
        BitOps.drawnTile = -1;
        break;
      case 2: // 碰
        lc.rows[origLayer] = BitOps.clearBits(lc.rows[origLayer], 0x3L << (origPips << 2));

        ++lc.moveCount;
        lc.moves[lc.moveCount] = 0x200 | lastPlayed;
        BitOps.discardOwners[BitOps.discardCount - 1] |= 0x10;
        BitOps.discardOwners[BitOps.discardCount - 1] |= 0x40;
        prepareMove(lastPlayed, lc.moves[lc.moveCount], BitOps.currentSeat, lc.seat);
        BitOps.drawnTile = -1;
        break;
      case 4: { // 杠
        // Own-turn kong: the drawn tile is merged into the rows first, so a full field of four is
        // possible.
        if (lc.seat == BitOps.currentSeat) {
          // 自己摸牌后开杠
          if (BitOps.drawnTile > 0) {
            lc.rows[BitOps.drawnRow] = BitOps.addTile(
                lc.rows[BitOps.drawnRow], BitOps.lastDrawnTile);
            BitOps.drawnTile = -1;
          }
          target = 0xFL << (pips << 2);
          // A field that is not full means upgrading an existing pung (0x200 | tile) to an exposed
          // kong (0x300 | tile). A full field becomes a new concealed kong, 0xB00 | tile.
          if ((lc.rows[layer] & target) != target) {
            lc.rows[layer] = BitOps.clearBits(lc.rows[layer],
                0x1L << (pips << 2));

            // 把对应的刻子改为杠
            int pung = 0x200 | dest;
            for (int j = 1; j <= lc.moveCount; ++j) {
              if (lc.moves[j] == pung) {
                lc.moves[j] = 0x300 | dest;
                prepareMove(dest, lc.moves[j],
                    lc.seat, lc.seat);
                break;
              }
            }
          } else {
            lc.rows[layer] = BitOps.clearBits(lc.rows[layer],
                target);

            ++lc.moveCount;
            lc.moves[lc.moveCount] = 0xB00 | dest;

            prepareMove(dest, lc.moves[lc.moveCount],
                lc.seat, lc.seat);
          }
        } else {
          // Kong on another seat's discard uses three tiles from the hand and records 0x300 |
          // tile.
          lc.rows[origLayer] = BitOps.clearBits(lc.rows[origLayer], 0x7L << (origPips << 2));

          ++lc.moveCount;
          lc.moves[lc.moveCount] = 0x300 | lastPlayed;
          BitOps.discardOwners[BitOps.discardCount - 1] |= 0x10;
          BitOps.discardOwners[BitOps.discardCount - 1] |= 0x40;
          prepareMove(lastPlayed, lc.moves[lc.moveCount], BitOps.currentSeat, lc.seat);
          BitOps.drawnTile = -1;
        }
        BitOps.kongFlag = false;
      }
      break;
      default:
        break;
    }
    // For the player, the cursor returns to the first tile and handTiles is rebuilt from the new
    // rows.
    if (lc.seat == 1) {
      // 自己
      cursor = 0;
      BitOps.refreshHand(lc.rows);
    }
  }

  /**
   * Frames of the discard announcement. The badge is shown at the discarding seat using positions
   * packed one signed byte per seat, and the discard is committed once frameCounter passes 3.
   */
  public final void endScreen(Graphics g) {
    if (guardEleven != CheckTable.values[11])
      return;
    updateAndDraw(g);
    if (landscape)
      drawCardBadge(g,
        144 + (byte) (8650875 >>> (BitOps.currentSeat << 3) & 0xFF),
        (byte) (-167300345 >>> (BitOps.currentSeat << 3) & 0xFF) + 108, 320, selectedCard);
    else
      drawCardBadge(
        g,
        104 + (byte) (11272275 >>> (BitOps.currentSeat << 3) & 0xFF),
        (byte) (-166768625 >>> (BitOps.currentSeat << 3) & 0xFF) + 160, 240, selectedCard);
    ++CardGameScreen.frameCounter;
    if (CardGameScreen.frameCounter > 3)
      commitCard();
  }

  /**
   * Stores a claim, chooses its kind, plays the claim sound (the player's own set when seat 1
   * claims), sets the claimer's frame 4 and enters state 39, which runs drawMoveSelect.
   */
  public final void prepareMove(int tile, int meld, int fromSeat, int toSeat) {
    if (guardEight != CheckTable.values[8])
      return;
    // 用于中间逻辑的临时存放
    fromCard = tile;
    cardValue = meld;
    fromSlot = fromSeat;
    toSlot = toSeat;
    moveKind = 0x3;

    if (cardValue > 0) {
      // Meld code to kind: 0x100 gives 0 (chow), 0x200 gives 1 (pung), 0x300 gives 2. 0xB00 &
      // 0x300 is also 0x300, so a concealed kong is kind 2 too.
      moveKind = ((cardValue & 0x300) >> 8) - 1 & 3;
    } else {
      // With no meld code (cardValue <= 0), a claim on one's own draw (fromSeat == toSeat) is
      // kind 4 and a claim on another seat's discard is kind 3. executeMove treats 3 and 4 as the
      // end-of-hand path.
      moveKind = fromSeat == toSeat ? 0x4 : 0x3;
    }

    // 提前播放音效
    GameCanvas.playOnce(((toSlot == 1) ? CardGameScreen.playerClaimSounds : CardGameScreen.claimSounds)[moveKind]);
    hands[toSlot].setFrame((byte) 0x4);
    CardGameScreen.setState(39);
  }

  /**
   * Three-step claim display at the claiming seat. Step 0 animates the claim label, step 1 shows
   * the meld and waits for confirmation, and step 2 counts down before executeMove.
   */
  public final void drawMoveSelect(Graphics g) {
    if (guardEleven != CheckTable.values[11])
      return;
    updateSlots(false);
    updateAndDraw(g);
    int px, py;
    switch (CardGameScreen.subStep) {
      case 0:
        if (landscape) {
          // Seat position comes from signed bytes packed per seat, picked by toSlot << 3.
          px = (byte) (8978551 >>> (toSlot << 3) & 0xFF) + 160;
          py = (byte) (-66243827 >>> (toSlot << 3) & 0xFF) + 108;
        } else {
          px = (byte) (11599951 >>> (toSlot << 3) & 0xFF) + 120;
          py = (byte) (SeatLayout.claimY >>> (toSlot << 3) & 0xFF) + 160;
        }
        // Frames 0 to 3 show animation images 34 to 37; then the label for moveKind, with kind 4
        // sharing kind 3's image.
        if (CardGameScreen.frameCounter < 4)
          g.drawImage(
              secondaryImages.getImage(34 + CardGameScreen.frameCounter),
              px, py, 3);
        else
          g.drawImage(
              secondaryImages.getImage(30 + (moveKind == 0x4 ? 3 : moveKind)),
              px, py, 3);
        // After frame 10 the next step starts with the counter back at 0.
        if (++CardGameScreen.frameCounter > 10) {
          CardGameScreen.subStep = 1;
          CardGameScreen.frameCounter = 0;
          return;
        }
        break;
      case 1: {
        if (landscape) {
          px = (byte) (8978551 >>> (toSlot << 3) & 0xFF) + 160;
          py = (byte) (-66243827 >>> (toSlot << 3) & 0xFF) + 108;
        } else {
          px = (byte) (11599951 >>> (toSlot << 3) & 0xFF) + 120;
          py = (byte) (SeatLayout.claimY >>> (toSlot << 3) & 0xFF) + 160;
        }

        final int left = px - 30, top = py + 6;
        g.drawImage(secondaryImages.getImage(53), px, py, 17);
        g.drawImage(
            secondaryImages.getImage(52),
            px, py + (CardGameScreen.frameCounter & 3) + 37, 17);
        BitOps.setTileImage(cursorImage, 15, 20);
        BitOps.setTileFrame(highlightImage, 20, 31, 20, 2, 2);
        // Chows show the meld with the claimed tile highlighted; wins show only the tile; pungs
        // and kongs show the meld.
        switch (moveKind) {
          case 0:
            BitOps.drawMeld(
                g, cardValue, left, top, false,
                false);
            // The claimed tile sits at its offset within the run: meld 0x114 claiming 0x15 puts it
            // 20 px right of the left edge.
            BitOps.drawTile(fromCard, left + ((fromCard & 0xF) - (cardValue & 0xF)) * 20, top, true);
            break;
          case 3:
          case 4:
            BitOps.drawTile(fromCard, left + 20, top, false);
            break;
          default:
            BitOps.drawMeld(
                g, cardValue, left, top, false,
                false);
            break;
        }

        CardGameScreen.drawSoftKeys(secondaryImages, 0);
        int key = GameCanvas.lastKey;
        ++CardGameScreen.frameCounter;
        // Without a key the step confirms itself once frameCounter passes 10.
        if (CardGameScreen.frameCounter > 10)
          key = -5;

        switch (key) {
          case -7:
          case -6:
          case -5:
          case Canvas.KEY_NUM5: {
            boolean warned = false;
            // The seat that gave the tile loses its discard and plays frame 5 and may speak. For
            // wins the winner also may speak, with remarks from group 2.
            if (cardValue > 0) {
              if (fromSlot != toSlot) {
                warned = trySpeak((byte) 0,
                  fromSlot);
                hands[fromSlot].discard = -1;
                hands[fromSlot].setFrame((byte) 5);
              }
              if (toSlot == 1)
                hands[toSlot].discard = -1;
            } else {
              hands[toSlot].discard = -1;
              warned = trySpeak((byte) 2, toSlot);
              if (fromSlot != toSlot) {
                hands[fromSlot].discard = -1;
                hands[fromSlot].setFrame((byte) 5);
              }
            }
            CardGameScreen.subStep = 2;
            // A shown remark leaves 20 frames to read it; otherwise the countdown is 3.
            CardGameScreen.frameCounter = warned ? 20 : 3;
            break;
          }
          default:
            break;
        }
        return;
      }
      case 2:
        --CardGameScreen.frameCounter;
        if (CardGameScreen.frameCounter > 1)
          return;
        executeMove();
        break;
      default:
        break;
    }

  }

  /**
   * Finishes a claim once its display is over: a kong gives the claimer a fresh turn, a win ends
   * the hand, and a chow or pung makes the claimer discard.
   */
  private void executeMove() {
    if (guardNine != CheckTable.values[9])
      return;
    switch (moveKind) {
      case 2: // 杠
        BitOps.claimFlags |= 4;
        BitOps.drawnTile = 0;
        messageTimer = 10;
        // Only a pung upgraded to a kong on one's own turn (meld kind 768) gives other seats a
        // chance to win on that tile before play goes on.
        if ((BitOps.currentSeat == toSlot) && (cardValue & 0xF00) == 768 && tryRobKong())
          return;
        setTurn(toSlot);
        return;
      case 3:
      case 4:
        // Every computer seat reacts: the winner plays frame 4, the others frame 5, before state
        // 43.
        for (int seat = 0; seat < 4; ++seat) {
          if (seat != 1)
            hands[seat].setFrame(
                (BitOps.claimSeat == seat) ? (byte) 4 : (byte) 5);
        }
        CardGameScreen.setState(43);
        return;
      default:
        // After a chow or pung the claimer takes the turn and must discard. Computer seats discard
        // the tile already chosen in discard.
        BitOps.currentSeat = toSlot;
        // A computer claimer discards the tile already stored in its discard field.
        if (BitOps.currentSeat != 1) {
          showAction(hands[BitOps.currentSeat].discard);
          return;
        }
        messageTimer = 10;
        CardGameScreen.setState(32);
        return;
    }
  }

  /**
   * Checks whether another seat wins on the tile just added to a kong (fromCard), in the same
   * order as the win scan: offsets 3, 2, 1. The player is prompted, while a computer seat's win is
   * applied at once as a win on a discard.
   */
  private boolean tryRobKong() {
    if (guardThirteen != CheckTable.values[13])
      return false;

    int target;
    for (int i = 3; i >= 1; --i) {
      target = (BitOps.currentSeat + i) & 0x3;

      BitOps.checkClaims(hands[target].rows, fromCard, 31);

      if (BitOps.claimResult != 0) {
        if (target == 1) {
          actionFlags = 8;
          pendingCard = fromCard;
          CardGameScreen.setState(34);
        } else {
          BitOps.claimSeat = target;

          BitOps.applyClaim(hands[BitOps.claimSeat], fromCard, 1 | BitOps.claimFlags);

          prepareMove(fromCard, 0, BitOps.currentSeat, target);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Draws the player's claim prompt over the table: the offered tile and four action icons. Icons
   * whose actionFlags bit is set animate through three frames, and the rest stay on frame 0.
   */
  public final void drawSummary(Graphics g) {
    if (guardTen != CheckTable.values[10])
      return;
    updateAndDraw(g);
    CardGameScreen.drawSoftKeys(secondaryImages, 2);
    CardGameScreen.frameCounter = (CardGameScreen.frameCounter + 1) % 3;
    if (landscape) {
      g.drawImage(secondaryImages.getImage(54), 160, 94, 17);
      if (pendingCard > 0)
        CardGameScreen.drawRegion(cursorImage, 153, 137, (pendingCard & 0xf) * 15 - 15, (pendingCard >> 4) * 20, 15, 20);
      // Icon offsets are bytes packed per icon index, and a nibble picks each icon's column in
      // image 55. Portrait uses a different nibble order from landscape.
      for (int j = 0; j < 4; ++j)
        CardGameScreen.drawRegion(secondaryImages.getImage(55), 110 + (774789635 >> j * 8 & 0xFF), 94 + (72953390 >> j * 8 & 0xFF), (0x2130 >> ((j << 2)) & 0xF) * 8,
            (((actionFlags & (1 << j)) == 0) ? 0 : CardGameScreen.frameCounter) * 8, 8, 8);
      return;
    }
    g.drawImage(secondaryImages.getImage(54), 120, 174, 17);
    if (pendingCard > 0)
      CardGameScreen.drawRegion(cursorImage, 113, 217, (pendingCard & 0xf) * 15 - 15, (pendingCard >> 4) * 20, 15, 20);
    for (int j = 0; j < 4; ++j)
      CardGameScreen.drawRegion(secondaryImages.getImage(55), 70 + (774789635 >> j * 8 & 0xFF), 174 + (72953390 >> j * 8 & 0xFF), (0x321 >> ((j << 2)) & 0xF) * 8,
          (((actionFlags & (1 << j)) == 0) ? 0 : CardGameScreen.frameCounter) * 8, 8, 8);
  }

  /**
   * Keys for the claim prompt in state 34: pass, pung, chow, kong or win, each acting only when
   * its actionFlags bit is set. Keys 1 and 3 open the meld and discard views.
   */
  public final void handleSelection() {
    // 吃碰杠选项操作
    if (guardNine != CheckTable.values[9])
      return;
    int gk = GameCanvas.lastKey;

    if (landscape)
      gk = CardGameScreen.rotateKey(gk);

    switch (gk) {
      // Passing clears the options. When another seat discarded, play returns to the claim scan
      // (state 35). With no discard on that seat, the other computer seats are checked for a win
      // on fromCard instead.
      case -6: // 过
        actionFlags = 0;
        if (1 != BitOps.currentSeat) { // 并非玩家
          if (hands[BitOps.currentSeat].discard > 0) {
            CardGameScreen.setState(35);
            return;
          }

          int seq;
          for (int i = 3; i >= 1; --i) {
            if ((seq = (BitOps.currentSeat + i) & 0x3) != 1) {
              BitOps.checkClaims(hands[seq].rows, fromCard, 31);

              if (BitOps.claimResult != 0) {
                BitOps.claimSeat = seq;

                BitOps.applyClaim(hands[BitOps.claimSeat], fromCard, 1 | BitOps.claimFlags);

                prepareMove(fromCard, 0, BitOps.currentSeat, seq);
                return;
              }
              CardGameScreen.setState(32);
            }
          }
          return;
        }
        // On the player's own turn, passing returns to the turn, or goes on with a discard already
        // chosen.
        if (currentHand.discard == -1) {
          CardGameScreen.setState(32);
          return;
        }
        showAction(currentHand.discard);
        return;
      case -4:
      case Canvas.KEY_NUM6:
        // Pung needs no choice; playCard takes the tile from lastPlayed.
        if ((actionFlags & 2) > 0) {
          playCard(currentHand, 0x0, 2);
          return;
        }
        break;
      case -3:
      case Canvas.KEY_NUM4:
        if ((actionFlags & 1) > 0) {
          // Several chow runs open the picker state 36; one is played at once.
          if (BitOps.bitCount(cardFlags) > 1) {
            CardGameScreen.setState(36);
            return;
          }
          playCard(currentHand, BitOps.lowestBit(cardFlags), 1);
          return;
        }
        break;
      case -2:
      case Canvas.KEY_NUM8:
        if ((actionFlags & 4) > 0) {
          // A kong on another seat's discard needs no choice; on the player's turn the candidates
          // in selectionMask are used.
          if (1 != BitOps.currentSeat) {
            playCard(currentHand, 0x0, 4);
            return;
          }
          if (BitOps.bitCount(selectionMask) > 1) {
            CardGameScreen.setState(37);
            return;
          }
          playCard(currentHand, BitOps.lowestBit(selectionMask), 4);
          return;
        }
        break;
      case -1:
      case Canvas.KEY_NUM2:
        if ((actionFlags & 8) > 0) {
          // The win is applied with flag 2 on the player's own turn and 1 on a discard; claimFlags
          // are refreshed by checkClaims just before.
          BitOps.claimSeat = 1;
          BitOps.checkClaims(currentHand.rows, pendingCard, 31);
          BitOps.applyClaim(currentHand, pendingCard,
              (BitOps.currentSeat == 1) ? (2 | BitOps.claimFlags)
                  : (1 | BitOps.claimFlags));

          prepareMove(pendingCard, 0, BitOps.currentSeat, 1);
        }
        break;
      case Canvas.KEY_NUM1:
        CardGameScreen.setState(41);
        return;
      case Canvas.KEY_NUM3:
        CardGameScreen.setState(40);
        return;
      default:
        break;
    }
  }

  /**
   * Opens a speech bubble for seat source and returns whether it did. The player never speaks.
   * Without force, a visible bubble blocks a new one, and a random draw compared with tickCount
   * can refuse it.
   */
  public final boolean showMessage(String text, int source, boolean force) {
    if (guardTwelve != CheckTable.values[12])
      return false;
    if (source == 1)
      return false;
    if (!force) {
      if (messageVisible)
        return false;
      if (tickCount <= GameCanvas.randomRange(-1, 0))
        return false;
    }

    // Text of 7 or more characters uses the full 164 px width. Shorter text is its pixel width
    // plus 10, but at least 83.
    messageWidth = text.length() >= 7 ? 164 : Math.max(83, 10 + GameCanvas.smallFont.stringWidth(text));
    message = text;
    messageStyle = source;
    messageAge = 0;
    messageVisible = true;
    // Placement by seat: 3 centred above the table, 2 at the left, 0 at the right. Text longer
    // than 7 characters wraps to two lines, so the box moves up 18 px. Any other source keeps the
    // previous geometry.
    if (landscape) {
      switch (source) {
          case 3:
                  anchorX = 156;
                  anchorY = 91;
                  boxX = 160 - (messageWidth >> 1);
                  boxY = 98;
                  break;
          case 2:
                  anchorX = 40;
                  anchorY = 102;
                  boxX = 48;
                  boxY = 92 - (((text.length() > 7) ? 18 : 0));
                  break;
          case 0:
                  anchorX = 272;
                  anchorY = 102;
                  boxX = 272 - messageWidth + 1;
                  boxY = 92 - ((text.length() > 7) ? 18 : 0);
                  break;
          default:
      }
    } else {
      switch (source) {
        case 3:
          anchorX = 116;
          anchorY = 142;
          boxX = 120 - (messageWidth >> 1);
          boxY = 150;
          break;
        case 2:
          anchorX = 30;
          anchorY = 154;
          boxX = 38;
          boxY = 144 - ((text.length() > 7) ? 18 : 0);
          break;
        case 0:
          anchorX = 202;
          anchorY = 154;
          boxX = 202 - messageWidth + 1;
          boxY = 144 - ((text.length() > 7) ? 18 : 0);
          break;
        default:
      }
    }
    return true;
  }

  /**
   * Picks one of ten remarks in group mode (lines mode * 10 to mode * 10 + 9) and asks showMessage
   * to show it unforced. Returns false for the player.
   */
  private boolean trySpeak(byte mode, int source) {
    if (guardTen != CheckTable.values[10])
      return false;

    if (source == 1)
      return false;

    if ((GameCanvas.nextPositive() & 1) == 0) {
      return showMessage(texts.getLine((mode * 10) + GameCanvas.randomRange(0, 9)), source, false);
    }
    return showMessage(texts.getLine((mode * 10) + GameCanvas.randomRange(0, 9)), source, false);
  }

  /**
   * Draws the bubble: corner images, a white box with a black border, text in rows of 7 characters
   * 18 px apart, then the pointer. It hides the bubble after more than 20 frames, but still draws
   * this last frame.
   */
  private void drawMessage(Graphics g) {
    if (guardThirteen != CheckTable.values[13])
      return;
    ++messageAge;
    if (messageAge > 20)
      messageVisible = false;

    // Row count rounds up: 10 characters give (10 + 6) / 7 = 2 rows and a 36 px box.
    int lx = boxX, ly = boxY, line = ((message.length() + 7) - 1) / 7, height = line * 18, px;
    g.drawImage(secondaryImages.getImage(116), lx, ly, 20);
    GameCanvas.drawMirrored(secondaryImages.getImage(116), lx + messageWidth, ly, 24);
    ly += 3;

    g.setColor(0x000000);
    g.drawRect(lx, ly, messageWidth - 1, height);
    g.setColor(0xFFFFFF);
    g.fillRect(lx + 1, ly, messageWidth - 2, height);

    GameCanvas.drawFlipped(secondaryImages.getImage(116), lx, ly + height, 20);
    GameCanvas.drawSprite(secondaryImages.getImage(116), lx + messageWidth - 80, ly + height, 3);

    g.setColor(0x000000);
    for (px = 0; px < message.length(); px += 7) {
      if (px + 7 > message.length())
        g.drawSubstring(message, px, message.length() - px, lx + 5,
            ly, 20);
      else
        g.drawSubstring(message, px, 7, lx + 5,
            ly, 20);

      ly += 18;
    }
    // The pointer's transform is a 4-bit nibble of 0x6250, chosen by the seat in messageStyle.
    GameCanvas.drawSprite(secondaryImages.getImage(115), anchorX, anchorY, 0x6250 >> (messageStyle << 2) & 0xF);
  }

  /**
   * Reads a one-byte count followed by that many tile codes for findDataIndex.
   */
  public final void readData(DataInputStream s) throws Exception {
    if (guardNine != CheckTable.values[9])
      return;
    this.dataLength = s.readByte();
    this.dataBytes = new byte[dataLength];
    s.readFully(dataBytes);
  }

  /**
   * Finds a tile's position in dataBytes, passing each match only at random. Entry i is used when
   * bit i of a random value is 0, so the first match has about an even chance and a later match is
   * reached only if earlier ones are skipped. Returns -1 when none is chosen.
   */
  private int findDataIndex(int code) {
    if (guardTen != CheckTable.values[10])
      return 0;
    // 用随机位决定是否选中
    int i = 0, seed = GameCanvas.nextPositive();
    while (i < this.dataLength) {
      if (this.dataBytes[i] == code && (seed & 1) == 0)
        return i;
      ++i;
      seed >>= 1;
    }
    return -1;
  }

  /**
   * Deal sequence driven by CardGameScreen.stepIndex. Key -6 during dealing skips to the full
   * 13-tile hands.
   */
  public final void drawTransition(Graphics g) {
    if (guardThirteen != CheckTable.values[13])
      return;

    if (GameCanvas.lastKey == -6 && CardGameScreen.stepIndex == 0) {
      CardGameScreen.stepIndex = 1;
      BitOps.handSize = 13; // 直接显示全部
    }
    if (landscape) {
      drawPlayfieldWide(g, true, false);
      drawPlayers(g, true, true);
    } else {
      drawPlayfield(g, true, false);
      drawPlayers(g, false, true);
    }
    CardGameScreen.drawSoftKeys(secondaryImages, 0);
    // Steps -2 and -1 take one frame each: shuffle (skipped in mode -1), then resetRound. Step 0
    // animates dealing, steps 1 to 3 sort the player's hand and draw it, steps 4 to 9 just wait,
    // and step 10 starts play in state 32.
    switch (CardGameScreen.stepIndex) {
      case -2:
        if (game.gameMode != -1)
          BitOps.shuffleWall();
        ++CardGameScreen.stepIndex;
        return;
      case -1:
        resetRound();
        ++CardGameScreen.stepIndex;
        return;
      case 0:
        // 发牌动画，每轮发四张
        CardGameScreen.subStep = (CardGameScreen.subStep + 1) & 7;
        if (CardGameScreen.frameCounter < 3) {
          if (CardGameScreen.subStep == 0) {
            ++CardGameScreen.frameCounter;
            BitOps.handSize = CardGameScreen.frameCounter * 4;
          }
          break;
        }
        if (CardGameScreen.subStep > 2) {
          BitOps.handSize = 13;
          ++CardGameScreen.stepIndex;
        }
        break;
      case 1:
      case 2:
      case 3:
        // Each of these frames rebuilds the player's handTiles and draws every seat's tiles face
        // down.
        BitOps.refreshHand(hands[1].rows);
        ++CardGameScreen.stepIndex;
        if (landscape) {
          for (int j = BitOps.handSize - 1; j >= 0; --j) {
            CardGameScreen.drawRegion(slotImage, j * 15 + 47, 194, 0, 23, 15, 23);
            g.setClip(108, 109, 126, 13);
            g.drawImage(pieceImage, 108 + j * 8, 83, 20);
            g.setClip(0, 0, 320, 240);
            final int pr = tileFrame[j] + 11;
            CardGameScreen.drawRegion(secondaryImages.getImage(2), 0 + tileOffsetX[j], 188 - tileOffsetY[j], glyphFlags[pr] & 0xFF, glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr]);
            GameCanvas.graphics.drawRegion(secondaryImages.getImage(2), glyphFlags[pr] & 0xFF,
                glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr], Sprite.TRANS_MIRROR,
                320 - tileOffsetX[j] - glyphWidth[pr], 188 - tileOffsetY[j], 20);
          }
          return;
        }
        for (int j = BitOps.handSize - 1; j >= 0; --j) {
          CardGameScreen.drawRegion(slotImage, j * 15 + 0, 274, 0, 23, 15, 23);
          g.setClip(68, 161, 126, 13);
          g.drawImage(pieceImage, 68 + j * 8, 135, 20);
          g.setClip(0, 0, 240, 320);

          final int pr = tileFrame[j] + 11;
          CardGameScreen.drawRegion(secondaryImages.getImage(2), 0 + tileOffsetX[j], 256 - tileOffsetY[j], glyphFlags[pr] & 0xFF, glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr]);
          GameCanvas.graphics.drawRegion(secondaryImages.getImage(2), glyphFlags[pr] & 0xFF,
              glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr], Sprite.TRANS_MIRROR,
              240 - tileOffsetX[j] - glyphWidth[pr], 256 - tileOffsetY[j], 20);
        }
        return;
      case 10:
        CardGameScreen.setState(32);
        break;
      default:
        ++CardGameScreen.stepIndex;
        break;
    }

    // 计算每家已发到的牌数
    int dealt = CardGameScreen.subStep >> 1;
    // During a round, seats up to subStep >> 1 places after the dealer already show 4 more tiles,
    // capped at 13. With dealer 0, handSize 4 and subStep 5, dealt is 2, so seats 0 and 1 show 8
    // and seats 2 and 3 show 4.
    int[] counts = new int[4];
    for (int i = 0; i < 4; ++i) {
      counts[i] = BitOps.handSize;
      if (dealt > ((i - BitOps.dealerSeat) & 3)) {
        counts[i] += 4;
        if (counts[i] > 13)
          counts[i] = 13;
      }
    }
    // Landscape draws the player's row without a cursor (-1), then the three computer seats
    // position by position from 12 down.
    if (landscape) {
      BitOps.setTileImage(iconImage, 12, 14);
      BitOps.setTileFrame(frameImage, 16, 25, 15, 2, 9);
      BitOps.drawHandRow(BitOps.handTiles, counts[1], -1, 47, 194);
      int pr;
      for (int j = 12; j >= 0; --j) {
        if (counts[3] > j) {
          g.setClip(108, 109, 126, 13);
          g.drawImage(pieceImage, 108 + j * 8, 109, 20);
          g.setClip(0, 0, 320, 240);
        }
        if (counts[2] > j) {
          pr = tileIndex[j] + 37;
          CardGameScreen.drawRegion(secondaryImages.getImage(2),
            0 + tileShiftX[j], 188 - tileShiftY[j], glyphFlags[pr] & 0xFF,
              glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr]);
        }
        if (counts[0] > j) {
          pr = tileIndex[j] + 37;
          GameCanvas.graphics.drawRegion(secondaryImages.getImage(2), glyphFlags[pr] & 0xFF,
              glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr], Sprite.TRANS_MIRROR,
              320 - tileShiftX[j] - glyphWidth[pr], 188 - tileShiftY[j], 20);
        }
      }
      // While dealing, the remaining wall stacks are drawn, one fewer every two subSteps. On odd
      // subSteps a stack is also drawn at the seat receiving tiles, placed with signed bytes
      // packed per seat.
      if (CardGameScreen.stepIndex == 0) {
        if (CardGameScreen.frameCounter < 3) {
          for (int j = (CardGameScreen.subStep + 1) >> 1; j < 4; ++j)
            g.drawImage(secondaryImages.getImage(49), j * 30 + 100,
                143, 20);
          if ((CardGameScreen.subStep & 1) == 1) {
            final int seat = (BitOps.dealerSeat + dealt) & 3;
            g.drawImage(secondaryImages.getImage(49),
              (byte) (8585340 >>> (seat << 3) & 0xFF) + 160,
              (byte) (-132690665 >>> (seat << 3) & 0xFF) + 108, 17);
          }
          return;
        }
        g.drawImage(secondaryImages.getImage(49), 160, 143, 17);
      }
      return;
    }
    BitOps.setTileImage(iconImage, 12, 14);
    BitOps.setTileFrame(frameImage, 16, 25, 15, 2, 9);
    BitOps.drawHandRow(BitOps.handTiles, counts[1], -1, 0, 274);
    int pr;
    for (int j = 12; j >= 0; --j) {
      if (counts[3] > j) {
        g.setClip(68, 161, 126, 13);
        g.drawImage(pieceImage, 68 + j * 8, 161, 20);
        g.setClip(0, 0, 240, 320);
      }
      if (counts[2] > j) {
        pr = tileIndex[j] + 37;
        CardGameScreen.drawRegion(secondaryImages.getImage(2),
          0 + tileShiftX[j], 256 - tileShiftY[j], glyphFlags[pr] & 0xFF,
            glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr]);
      }
      if (counts[0] > j) {
        pr = tileIndex[j] + 37;
        GameCanvas.graphics.drawRegion(secondaryImages.getImage(2), glyphFlags[pr] & 0xFF,
            glyphOffsetY[pr], glyphWidth[pr], glyphHeight[pr], Sprite.TRANS_MIRROR,
            240 - tileShiftX[j] - glyphWidth[pr], 256 - tileShiftY[j], 20);
      }
    }
    if (CardGameScreen.stepIndex == 0) {
      if (CardGameScreen.frameCounter < 3) {
        for (int j = (CardGameScreen.subStep + 1) >> 1; j < 4; ++j)
          g.drawImage(secondaryImages.getImage(49), j * 30 + 60,
              195, 20);
        if ((CardGameScreen.subStep & 1) == 1) {
          final int seat = (BitOps.dealerSeat + dealt) & 3;
          g.drawImage(secondaryImages.getImage(49),
            (byte) (11206740 >>> (seat << 3) & 0xFF) + 120,
            (byte) (-132690665 >>> (seat << 3) & 0xFF) + 160, 17);
        }
        return;
      }
      g.drawImage(secondaryImages.getImage(49), 120, 195, 17);
    }
  }

  /**
   * Frames after a hand ends. Seats animate, a random seat other than the winner may comment, and
   * after 36 frames the game moves to state 44.
   */
  public final void drawWait(Graphics g) {
    if (guardNine != CheckTable.values[9])
      return;
    updateSlots(true);
    int r;
    if ((r = GameCanvas.nextPositive() & 3) != BitOps.claimSeat)
      trySpeak((byte) 1, r);
    updateAndDraw(g);
    ++CardGameScreen.frameCounter;
    if (CardGameScreen.frameCounter > 36)
      CardGameScreen.setState(44);
  }

  /**
   * Chow picker in state 36. Up and down move stepIndex to the next start value set in cardFlags;
   * OK plays that run on pendingCard. Each option is drawn as three tiles, blinking on the chosen
   * one.
   */
  public final void drawCardPick(Graphics g) {
    // 选择吃牌的组合
    if (guardNine != CheckTable.values[9])
      return;
    int key = GameCanvas.lastKey;

    if (landscape)
      key = CardGameScreen.rotateKey(key);

    switch (key) {
      case -5: // OK
      case Canvas.KEY_NUM5:
        lastPlayed = (byte) pendingCard;
        playCard(currentHand, CardGameScreen.stepIndex, 1);
        return;
      case -2:
      case Canvas.KEY_NUM8:
              // The wrap is over 8 values, and the loop stops at the next set bit. The state is
              // only entered with at least two bits set, so it always finds one.
              CardGameScreen.stepIndex = GameCanvas.wrapIncrement(CardGameScreen.stepIndex, 8, true);
              while ((cardFlags & (1 << CardGameScreen.stepIndex)) == 0)
                CardGameScreen.stepIndex = GameCanvas.wrapIncrement(CardGameScreen.stepIndex, 8, true);
              break;
      case -1:
      case Canvas.KEY_NUM2:
              CardGameScreen.stepIndex = GameCanvas.wrapDecrement(CardGameScreen.stepIndex, 8, true);
              while ((cardFlags & (1 << CardGameScreen.stepIndex)) == 0)
                CardGameScreen.stepIndex = GameCanvas.wrapDecrement(CardGameScreen.stepIndex, 8, true);
              break;
      case Canvas.KEY_STAR: // 切换横竖屏
          toggleOrientation();
          break;
      default:
        break;
    }

    updateAndDraw(g);
    CardGameScreen.frameCounter = (CardGameScreen.frameCounter + 1) & 7;

    // The landscape screen reuses the portrait coordinates by shifting the origin, which is undone
    // at the end.
    if (landscape)
      g.translate(40, -80);
    g.drawImage(secondaryImages.getImage(56), 120, 173, 17);
    BitOps.setTileImage(cursorImage, 15, 20);
    BitOps.setTileFrame(highlightImage, 20, 31, 20, 2, 2);

    g.drawImage(secondaryImages.getImage(39), 120 - 15, 160 - 13, 20);
    CardGameScreen.drawRegion(cursorImage, 120 - 15 + 7, 160 - 13 + 10, (pendingCard & 0xf) * 15 - 15, (pendingCard >> 4) * 20, 15, 20);

    int y = 177;
    for (int i = 1; i <= 7; ++i) {
      if ((cardFlags & (1 << i)) != 0) {
        // Option i is the run of tiles (row of pendingCard) + i, + i + 1 and + i + 2: pendingCard
        // 0x15 with option 4 gives 0x14, 0x15 and 0x16.
        for (int j = 0; j < 3; ++j)
          BitOps.drawTile(
            ((pendingCard & 0xf0)) + i + j,
            90 + 20 * j, y, CardGameScreen.frameCounter < 5 && i == CardGameScreen.stepIndex);
        y += 31;
      }
    }
    if (landscape)
      g.translate(-40, 80);
  }

  /**
   * Kong picker in state 37: stepIndex moves over the tile codes set in selectionMask, OK plays
   * the kong, and each candidate tile is listed 31 px apart.
   */
  public final void drawTargetPick(Graphics g) {
    // 选择要开杠的牌
    if (guardTen != CheckTable.values[10])
      return;
    int key = GameCanvas.lastKey;

    if (landscape)
      key = CardGameScreen.rotateKey(key);

    switch (key) {
      case -5: // OK
      case Canvas.KEY_NUM5:
        playCard(currentHand, CardGameScreen.stepIndex, 4);
        break;
      case -2:
      case Canvas.KEY_NUM8:
              CardGameScreen.stepIndex = GameCanvas.wrapIncrement(CardGameScreen.stepIndex,
                  63, true);
              while ((selectionMask & (1L << CardGameScreen.stepIndex)) == 0L)
                CardGameScreen.stepIndex = GameCanvas.wrapIncrement(
                    CardGameScreen.stepIndex, 63, true);
              break;
      case -1:
      case Canvas.KEY_NUM2:
              CardGameScreen.stepIndex = GameCanvas.wrapDecrement(CardGameScreen.stepIndex,
                  63, true);
              while ((selectionMask & (1L << CardGameScreen.stepIndex)) == 0L)
                CardGameScreen.stepIndex = GameCanvas.wrapDecrement(
                    CardGameScreen.stepIndex, 63, true);
              break;
      case Canvas.KEY_STAR: // 切换横竖屏
          toggleOrientation();
          break;
      default:
        break;
    }

    updateAndDraw(g);
    CardGameScreen.frameCounter = (CardGameScreen.frameCounter + 1) & 7;

    if (landscape)
      g.translate(40, -80);
    g.drawImage(secondaryImages.getImage(56), 120, 173, 17);
    BitOps.setTileImage(cursorImage, 15, 20);
    BitOps.setTileFrame(highlightImage, 20, 31, 20, 2, 2);

    long mask = selectionMask;
    int i = 0, y = 177;
    // The bit position i is the tile code drawn.
    while (mask > 0) {
      if ((mask & 1L) == 1L) {
        BitOps.drawTile(i, 110, y, CardGameScreen.frameCounter < 5 && i == CardGameScreen.stepIndex);

        y += 31;
      }
      mask >>= 1;
      ++i;
    }
    if (landscape)
      g.translate(-40, +80);
  }

  /**
   * Shows every discard grouped by seat while key 3 stays pressed; on release it returns to the
   * previous state. Each seat's discards fill rows from a start position; tiles that were claimed
   * are drawn highlighted.
   */
  public final void drawFinal(Graphics g) {
        if (guardEight != CheckTable.values[8])
          return;
        // 不是显示牌河的按键
        if (GameCanvas.pressedKey != Canvas.KEY_NUM3) {
          // 返回之前的状态
          CardGameScreen.setState(CardGameScreen.previousState);
          return;
        }

        if (landscape) {
          drawPlayfieldWide(g, true, false);
          drawPlayers(g, true, true);

          g.setColor(0xe1e1ff);
          for (int j = 0; j < 4; ++j) {
            hands[j].riverCount = 0;
            hands[j].riverColumn = 0;
            hands[j].riverRow = 0;
            // Computer seats' start x are 16-bit values packed per seat, picked by j << 4 and cast
            // to short for the sign.
            hands[j].riverX = (short) (-10133782071869355L >>> (j << 4) & 0xffffL) + 160;
            hands[j].riverY = j == 1 ? 173 : 21;
          }

          // Counts the player's discards to centre a short single row.
          int maxRow = 0, seat;
          for (int j = 0; j < BitOps.discardCount; ++j) {
            if (1 == (BitOps.discardOwners[j] & 0x0F))
              ++maxRow;
          }
          if (maxRow < 21) {
            // 玩家居中显示
            hands[1].riverX = ((320 - maxRow * 15) >> 1);
            hands[1].riverY = 196;
          }
          BitOps.setTileImage(iconImage, 12, 14);
          BitOps.setTileFrame(slotImage, 15, 23, 15, 1, 2);
          for (int j = 0; j < BitOps.discardCount; ++j) {
            seat = BitOps.discardOwners[j] & 0x0F;
            BitOps.drawTile(BitOps.discardTiles[j],
              hands[seat].riverX + hands[seat].riverColumn * 15, hands[seat].riverY
                  + hands[seat].riverRow * 23,
              (BitOps.discardOwners[j] & 0x40) > 0);
            ++hands[seat].riverCount;
            ++hands[seat].riverColumn;
            // Rows wrap at 21 tiles for the player and 5 for the others in landscape (16 and 4 in
            // portrait).
            if (hands[seat].riverColumn >= (seat == 1 ? 21 : 5)) {
              hands[seat].riverColumn = 0;
              ++hands[seat].riverRow;
            }
          }
        } else {
          drawPlayfield(g, true, false);
          drawPlayers(g, false, true);

          g.setColor(0xe1e1ff);
          for (int j = 0; j < 4; ++j) {
            hands[j].riverCount = 0;
            hands[j].riverColumn = 0;
            hands[j].riverRow = 0;
            hands[j].riverX = (byte) (-494368708 >>> (j << 3) & 0xff) + 120;
            hands[j].riverY = j == 1 ? 253 : 21;
          }

          int maxRow = 0, seat;
          for (int j = 0; j < BitOps.discardCount; ++j) {
            if (1 == (BitOps.discardOwners[j] & 0x0F))
              ++maxRow;
          }
          if (maxRow < 16) {
            // 玩家居中显示
            hands[1].riverX = ((240 - maxRow * 15) >> 1);
            hands[1].riverY = 276;
          }
          BitOps.setTileImage(iconImage, 12, 14);
          BitOps.setTileFrame(slotImage, 15, 23, 15, 1, 2);
          for (int j = 0; j < BitOps.discardCount; ++j) {
            seat = BitOps.discardOwners[j] & 0x0F;
            BitOps.drawTile(BitOps.discardTiles[j],
              hands[seat].riverX + hands[seat].riverColumn * 15, hands[seat].riverY
                  + hands[seat].riverRow * 23,
              (BitOps.discardOwners[j] & 0x40) > 0);
            ++hands[seat].riverCount;
            ++hands[seat].riverColumn;
            if (hands[seat].riverColumn >= (seat == 1 ? 16 : 4)) {
              hands[seat].riverColumn = 0;
              ++hands[seat].riverRow;
            }
          }
        }
  }

  /**
   * Shows all seats' melds while key 1 stays pressed, returning to the previous state on release.
   * The player's melds go in two columns, 80 px apart, and the others in a column under each seat.
   */
  public final void drawMelds(Graphics g) {
          if (guardEleven != CheckTable.values[11])
            return;
          if (GameCanvas.pressedKey != Canvas.KEY_NUM1) {
            // 返回之前的状态
            CardGameScreen.setState(CardGameScreen.previousState);
            return;
          }

          if (landscape) {
            drawPlayfieldWide(g, true, false);
            drawPlayers(g, true, true);

            BitOps.setTileImage(cursorImage, 15, 20);
            BitOps.setTileFrame(highlightImage, 20, 31, 20, 2, 2);
            int x;
            for (int j = 0; j < 4; ++j) {
              if (j == 1) {
                // 玩家的副露
                int left = 90,  top = 157;
                // Meld 1 is placed at left, meld 2 80 px to its right, and melds 3 and 4 one row
                // (31 px) lower.
                for (int i = 1; i <= currentHand.moveCount; ++i) {
                  BitOps.drawMeld(g, currentHand.moves[i],
                      left + ((i - 1) & 1) * 20 * 4, top + (((i - 1) >> 1) * 31), false, false);
                }
              } else {
                x = (short) (-8163461519376284L >>> (j << 4) & 0xffffL) + 160;
                int top = 21;
                for (int i = 1; i <= hands[j].moveCount; ++i) {
                  BitOps.drawMeld(g, hands[j].moves[i],
                      x, top + (i - 1) * 31, false, false);
                }
              }
            }
          } else {
            drawPlayfield(g, true, false);
            drawPlayers(g, false, true);

            BitOps.setTileImage(cursorImage, 15, 20);
            BitOps.setTileFrame(highlightImage, 20, 31, 20, 2, 2);
            int x;
            for (int j = 0; j < 4; ++j) {
              if (j == 1) {
                // 玩家的副露
                int left = 50;
                int top = 237;
                for (int i = 1; i <= currentHand.moveCount; ++i) {
                  BitOps.drawMeld(g, currentHand.moves[i],
                      left + ((i - 1) & 1) * 20 * 4, top + (((i - 1) >> 1) * 31), false, false);
                }
              } else {
                x = (byte) (-494403524 >>> (j << 3) & 0xff) + 120;
                int top = 21;
                for (int i = 1; i <= hands[j].moveCount; ++i) {
                  BitOps.drawMeld(g, hands[j].moves[i],
                      x, top + (i - 1) * 31, false, false);
                }
              }
            }
          }
  }
}
