import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The stage: loads the game, keeps the state machine and the shared counters, and runs one
 * BattleScene handler per state each frame. It also draws the screens of its own: the title, the
 * in-game menu, the drawn hand, the result, the 千术 preset list and item menu, and notices.
 */
public final class CardGameScreen {
    public static int timer;
    public static int frames;
    public static int currentState;
    public static int previousState;
    public static int frameCounter;
    public static int subStep;
    public static int stepIndex;
    public static SoundPlayer music;
    public static SoundPlayer cursorSound;
    public static SoundPlayer discardSound;
    // Indexed by the claim kind: chow, pung, kong, win on a discard, win on one's own draw.
    public static SoundPlayer[] claimSounds = new SoundPlayer[5];
    public static SoundPlayer[] playerClaimSounds = new SoundPlayer[5];
    // Per character (Animation.frameSet): the hidden-frame masks of the front and side figures and
    // the side figures' x and y offsets.
    public static int[] frontHiddenFrames = new int[4];
    public static int[] sideOffsetX = new int[4];
    public static int[] sideOffsetY = new int[4];
    public static int[] sideHiddenFrames = new int[4];
    public int gameMode;
    public byte energy;
    public int enabledMask;
    public TextWrapper textTable;
    private static CardGameScreen instance;
    private BattleScene scene;
    private Archive data;
    private int menuIndex;
    private String notice;
    private int noticeState;
    private int noticeFrames;
    private boolean doubled;
    private String[] result;
    private static final String[] titleItems = {"自由对局", "随机牌局", "千术模式", "退出游戏"};
    /**
     * Index 3 quits before this lookup, so three modes cover the other items.
     */
    private static final int[] titleModes = {-1, 1, 2};
    /**
     * Index is the item's bit in enabledMask; bit 3 has no name and is never listed.
     */
    private static final String[] itemNames = {"封牌", "换牌", "摸宝", null, "换手", "偷牌", "加倍"};
    private static final String[] seatNames = {"下家", "你", "上家", "对家"};

    public CardGameScreen(GameCanvas canvas) {
        instance = this;
    }

    public void init() throws Exception {
        GameCanvas.loadRecord();
        // toggleOrientation writes the flag with q = 1, which is save byte 0; the read uses the
        // same q.
        BattleScene.landscape = GameCanvas.readSaveByte(1) == 1;
        music = sound(0);
        cursorSound = sound(100);
        discardSound = sound(101);
        for (int k = 0; k < 5; k++) {
            claimSounds[k] = sound(102 + k);
            playerClaimSounds[k] = sound(107 + k);
        }
        // Data entries: 0 scene texts, 1 preset table, 2 layout, 3 scene data, 4 tile map.
        this.data = new Archive('d', 5, 0);
        this.textTable = new TextWrapper(this.data.openStream(1));
        this.data.closeStream();
    }

    private static SoundPlayer sound(int id) {
        // A sound that cannot be loaded stays null, which playOnce and playLooping skip.
        try {
            return new SoundPlayer(id);
        } catch (Exception e) {
            return null;
        }
    }

    public void begin() throws Exception {
        BattleScene s = new BattleScene(this);
        s.primaryImages = new Archive('p', 5, 0);
        s.secondaryImages = new Archive('s', 119, 0);
        s.fallbackImages = new Archive('f', 4, 0);
        // getImage gives null for a missing entry, so any of these fields may be null.
        s.iconImage = s.secondaryImages.getImage(3);
        s.headerImage = s.secondaryImages.getImage(4);
        s.cursorImage = s.secondaryImages.getImage(5);
        s.slotImage = s.secondaryImages.getImage(6);
        s.frameImage = s.secondaryImages.getImage(7);
        s.highlightImage = s.secondaryImages.getImage(8);
        s.pieceImage = s.secondaryImages.getImage(9);
        s.fontImage = s.secondaryImages.getImage(10);
        s.renderer = new TileMap();
        s.renderer.load(this.data.openStream(4));
        s.texts = new TextWrapper(this.data.openStream(0));
        s.readLayout(this.data.openStream(2));
        s.readData(this.data.openStream(3));
        this.data.closeStream();
        s.bufferGraphics.setFont(GameCanvas.smallFont);
        this.scene = s;
    }

    public static void startMode(int s) {
        setState(s);
        GameCanvas.playLooping(music);
    }

    public static void setState(int s) {
        previousState = currentState;
        currentState = s;
        instance.menuIndex = 0;
        switch (s) {
            case 33:
                // Every one-shot sound stops the music, so each hand starts it again; 加倍 lasts
                // one hand.
                GameCanvas.playLooping(music);
                instance.doubled = false;
            // Case 33 falls through on purpose, so a new hand also resets the step counters as 49
            // does.
            case 49:
                stepIndex = -2;
                subStep = 0;
                frameCounter = 0;
                break;
            case 36:
                // lowestBit gives -1 when no bit is set.
                stepIndex = BitOps.lowestBit(instance.scene.cardFlags);
                frameCounter = 0;
                break;
            case 37:
                stepIndex = BitOps.lowestBit(instance.scene.selectionMask);
                frameCounter = 0;
                break;
            case 39:
                subStep = 0;
                frameCounter = 0;
                break;
            case 43:
            case 46:
                frameCounter = 0;
                break;
            case 38:
                instance.result = new String[] {"牌墙已摸完，本局流局"};
                break;
            case 44:
                // settle runs once, on entering the state, so the scores change once per hand and
                // not once per frame.
                instance.settle();
                break;
            default:
                break;
        }
    }

    public void update() {
        try {
            // Turn logic that reads no key: the draw, the computer seats' discards and the figures.
            if (currentState == 32) {
                this.scene.tickTurn();
                this.scene.updateSlots(false);
            }
        } catch (Exception ignored) {
        }
    }

    public void render(Graphics g) {
        try {
            // '*' flips the orientation inside handleInput, so the surface is chosen after it. A
            // state that handleInput enters starts on the next frame, so it never sees this key.
            int state = currentState;
            if (state == 32) {
                this.scene.handleInput();
            }
            boolean wide = BattleScene.landscape;
            if (wide) {
                // The landscape scene is drawn into the 320x240 buffer and shown turned a quarter.
                this.scene.screenGraphics = g;
                g = this.scene.bufferGraphics;
                GameCanvas.graphics = g;
            }
            drawState(g, state);
            if (wide) {
                GameCanvas.graphics = this.scene.screenGraphics;
                // TRANS_ROT90 turns the 320x240 region into a 240x320 image that fills the
                // portrait screen.
                GameCanvas.graphics.drawRegion(this.scene.backBuffer, 0, 0, 320, 240, Sprite.TRANS_ROT90, 0, 0, 20);
            }
        } catch (Exception ignored) {
        }
    }

    private void drawState(Graphics g, int state) {
        BattleScene s = this.scene;
        switch (state) {
            case 32:
                s.updateAndDraw(g);
                // The frame may have left state 32, and the HUD is then left undrawn.
                if (currentState == 32) {
                    if (BattleScene.landscape) {
                        s.drawHudWide(g);
                    } else {
                        s.drawHud(g);
                    }
                }
                return;
            case 33:
                s.drawTransition(g);
                return;
            case 34:
                // drawSummary steps frameCounter, so it runs before a key can change the state.
                s.drawSummary(g);
                s.handleSelection();
                return;
            case 35:
                s.finishTurn(g);
                return;
            case 36:
                s.drawCardPick(g);
                return;
            case 37:
                s.drawTargetPick(g);
                return;
            case 39:
                s.drawMoveSelect(g);
                return;
            case 40:
                s.drawFinal(g);
                return;
            case 41:
                s.drawMelds(g);
                return;
            case 43:
                s.drawWait(g);
                return;
            case 46:
                s.endScreen(g);
                return;
            case 5:
                s.updateAndDraw(g);
                drawLines(g, null, wrap(this.notice), -1);
                // A timed notice leaves when its count reaches zero. One with frames 0 never
                // counts down and leaves only when lastKey differs from 268435455.
                if (this.noticeFrames > 0 && --this.noticeFrames == 0 || GameCanvas.lastKey != 268435455) {
                    setState(this.noticeState);
                }
                return;
            case 71:
                drawTitle(g);
                return;
            case 29:
                drawMenu(g);
                return;
            case 38:
            case 44:
                s.drawAll(g, false);
                drawLines(g, state == 38 ? "流局" : "结算", this.result, -1);
                softKeys(g, "继续", null);
                if (isConfirm(key())) {
                    // advanceTurn decides what follows the result screen.
                    s.advanceTurn();
                }
                return;
            case 48:
                drawItems(g);
                return;
            case 49:
                drawPresets(g);
                return;
            default:
                return;
        }
    }

    private void drawTitle(Graphics g) {
        fill(g, 0x1D72AB);
        drawLines(g, "四人麻将", titleItems, this.menuIndex);
        softKeys(g, "确定", null);
        int k = key();
        this.menuIndex = moveCursor(k, this.menuIndex, 4);
        if (!isConfirm(k)) {
            return;
        }
        if (this.menuIndex == 3) {
            GameCanvas.requestStop();
            return;
        }
        this.gameMode = titleModes[this.menuIndex];
        // -1 means no preset; drawPresets sets the chosen one.
        this.scene.selectedCode = -1;
        // Seats 0, 2 and 3 play characters 0, 2 and 3, and every seat starts with 1000 points.
        this.scene.setUpSeats(0, 2, 3, 0, 1000);
        setState(this.gameMode == 2 ? 49 : 33);
    }

    private void drawMenu(Graphics g) {
        this.scene.drawAll(g, false);
        String[] items = {"继续游戏", GameCanvas.volume == 0 ? "声音：关" : "声音：开", "返回标题", "退出游戏"};
        drawLines(g, "菜单", items, this.menuIndex);
        softKeys(g, "确定", "返回");
        int k = key();
        this.menuIndex = moveCursor(k, this.menuIndex, 4);
        // -7 leaves the menu just as item 0 does.
        if (k == -7 || isConfirm(k) && this.menuIndex == 0) {
            setState(32);
        } else if (isConfirm(k)) {
            switch (this.menuIndex) {
                case 1:
                    // Volume 0 is silence everywhere; switching back on restarts the music.
                    if (GameCanvas.volume == 0) {
                        // Any nonzero volume counts as sound on; 80 is the level used when
                        // switching back.
                        GameCanvas.volume = 80;
                        GameCanvas.playLooping(music);
                    } else {
                        GameCanvas.stopMusic();
                        GameCanvas.volume = 0;
                    }
                    return;
                case 2:
                    setState(71);
                    return;
                default:
                    GameCanvas.requestStop();
                    return;
            }
        }
    }

    private void drawPresets(Graphics g) {
        fill(g, 0x1D72AB);
        // Keeps a seven-line window with the cursor in the middle, clamped at both ends. Cursor
        // 0..2 gives 0, 77..79 gives 73, and cursor 10 shows presets 7..13.
        int top = this.menuIndex < 3 ? 0 : this.menuIndex > 76 ? 73 : this.menuIndex - 3;
        // Seven names around the cursor, then the highlighted preset's two description lines.
        String[] first = wrap(this.textTable.getLine(this.menuIndex * 4 + 1));
        String[] second = wrap(this.textTable.getLine(this.menuIndex * 4 + 2));
        String[] lines = new String[7 + first.length + second.length];
        for (int i = 0; i < 7; i++) {
            lines[i] = this.textTable.getLine((top + i) * 4);
        }
        System.arraycopy(first, 0, lines, 7, first.length);
        System.arraycopy(second, 0, lines, 7 + first.length, second.length);
        drawLines(g, "选择千术牌局", lines, this.menuIndex - top);
        softKeys(g, "选择", "不用");
        int k = key();
        this.menuIndex = moveCursor(k, this.menuIndex, 80);
        if (isConfirm(k) || k == -7) {
            // Without a preset the hand is dealt from the shuffled wall and keeps all three uses.
            this.scene.selectedCode = k == -7 ? -1 : this.menuIndex;
            setState(33);
        }
    }

    private void drawItems(Graphics g) {
        this.scene.updateAndDraw(g);
        String[] names = new String[7];
        int[] bits = new int[7];
        int n = 0;
        for (int bit = 0; bit < 7; bit++) {
            if ((this.enabledMask >> bit & 1) != 0 && itemNames[bit] != null) {
                bits[n] = bit;
                names[n++] = itemNames[bit];
            }
        }
        String[] items = new String[n];
        System.arraycopy(names, 0, items, 0, n);
        drawLines(g, new StringBuffer("千术道具（剩余").append(this.energy).append("次）").toString(), items, this.menuIndex);
        softKeys(g, "使用", "返回");
        int k = key();
        this.menuIndex = moveCursor(k, this.menuIndex, n);
        if (k == -7) {
            setState(32);
        } else if (isConfirm(k)) {
            useItem(bits[this.menuIndex]);
            // One use of energy is spent per item, whatever the item did.
            --this.energy;
            // The tile in hand is checked as a draw is: one that completes the hand is offered.
            BitOps.checkClaims(this.scene.hands[1].rows, BitOps.drawnTile, 31);
            if (BitOps.claimResult != 0) {
                this.scene.actionFlags = 8;
                this.scene.pendingCard = BitOps.drawnTile;
                setState(34);
            } else {
                setState(32);
            }
        }
    }

    private void useItem(int bit) {
        Animation me = this.scene.hands[1];
        switch (bit) {
            case 0:
                // tryAutoPlay skips paused seats, so the computer seats claim nothing more.
                for (int i = 0; i < 4; i++) {
                    this.scene.hands[i].paused = i != 1;
                }
                return;
            case 1:
                // Nothing changes when the wall is empty.
                BitOps.exchangeDrawn((byte) -1);
                return;
            case 2: {
                // The tiles that complete the 13 tiles in hand; the first one still in the wall
                // replaces the drawn tile.
                long wins = BitOps.winningTiles(me.rows, me.moveCount == 0);
                // 56 = 0x38, one past the last tile code.
                for (int code = 1; code < 56; code++) {
                    if ((wins >> code & 1L) != 0L) {
                        BitOps.exchangeDrawn((byte) code);
                        // When the code is not in the wall, drawnTile is unchanged, so this tells
                        // whether the swap happened.
                        if (BitOps.drawnTile == code) {
                            return;
                        }
                    }
                }
                return;
            }
            case 4:
                Animation.swapState(me, this.scene.hands[3]);
                BitOps.refreshHand(me.rows);
                this.scene.cursor = 0;
                return;
            case 5: {
                // randomRange(2, 4) & 3 is seat 2, 3 or 0: one of the computer seats.
                Animation other = this.scene.hands[GameCanvas.randomRange(2, 4) & 3];
                long held = 0L;
                for (int r = 0; r < 4; r++) {
                    held |= BitOps.toBoardBits(other.rows[r], r);
                }
                int code = BitOps.pickBit(held, 1, 55);
                // The taken tile and the drawn tile change places, so each hand keeps its tile
                // count.
                other.rows[code >> 4] = BitOps.removeTile(other.rows[code >> 4], code);
                other.rows[BitOps.drawnRow] = BitOps.addTile(other.rows[BitOps.drawnRow], BitOps.drawnTile);
                BitOps.drawnTile = BitOps.lastDrawnTile = (byte) code;
                BitOps.drawnRow = code >> 4;
                return;
            }
            default:
                // 加倍: the result doubles this hand's points if the player wins it.
                this.doubled = true;
                return;
        }
    }

    private void settle() {
        int winner = BitOps.claimSeat;
        // Thirteen orphans is tested first, then seven pairs. Own draw, a win after a kong and 加倍
        // each double the fan. For example, seven pairs on one's own draw after a kong is 2 x 2 x
        // 2 = 8 fan, 80 points from each other seat.
        int fan = (BitOps.winShapes & 4) != 0 ? 8 : (BitOps.winShapes & 2) != 0 ? 2 : 1;
        String shape = fan == 8 ? "十三幺" : fan == 2 ? "七对" : "平胡";
        boolean self = (BitOps.winHow & 2) != 0;
        if (self) {
            fan <<= 1;
        }
        if ((BitOps.winHow & 4) != 0) {
            fan <<= 1;
        }
        if (this.doubled && winner == 1) {
            fan <<= 1;
        }
        int points = 10 * fan;
        for (int i = 0; i < 4; i++) {
            // On one's own draw every other seat pays; on a discard only the discarder does.
            if (i != winner && (self || i == this.scene.fromSlot)) {
                this.scene.hands[i].score -= points;
                this.scene.hands[winner].score += points;
            }
        }
        // StringBuffer throughout: CLDC has no StringBuilder for "+" to compile to.
        StringBuffer who = new StringBuffer(seatNames[winner]);
        if (self) {
            who.append(" 自摸");
        } else {
            who.append(" 胡牌，").append(seatNames[this.scene.fromSlot]).append("放炮");
        }
        this.result = new String[] {who.toString(),
            new StringBuffer(shape).append(' ').append(fan).append(self ? "番，每家付" : "番，放炮者付").append(points).append('分').toString(),
            scores(0, 1), scores(2, 3)};
    }

    private String scores(int first, int second) {
        return new StringBuffer(seatNames[first]).append(' ').append(this.scene.hands[first].score).append("  ")
                .append(seatNames[second]).append(' ').append(this.scene.hands[second].score).toString();
    }

    public void showNotice(String text, int returnState, int frames) {
        this.notice = text;
        this.noticeState = returnState;
        // With frames 0 the notice stays until a key.
        this.noticeFrames = frames;
        setState(5);
    }

    public static void drawPaused() {
        // Drawn every frame while the game is paused after being hidden.
        Graphics g = GameCanvas.graphics;
        g.setColor(0);
        // Full portrait surface, drawn straight to the screen.
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("游戏暂停", 120, 140, 17);
        g.drawString("按左软键继续", 120, 170, 17);
    }

    public static int rotateKey(int k) {
        // The landscape scene is turned a quarter clockwise, so each direction key turns with it.
        switch (k) {
            case -1:
                return -3;
            case Canvas.KEY_NUM2:
                return Canvas.KEY_NUM4;
            case -2:
                return -4;
            case Canvas.KEY_NUM8:
                return Canvas.KEY_NUM6;
            case -3:
                return -2;
            case Canvas.KEY_NUM4:
                return Canvas.KEY_NUM8;
            case -4:
                return -1;
            case Canvas.KEY_NUM6:
                return Canvas.KEY_NUM2;
            default:
                return k;
        }
    }

    public static void drawRegion(Image i, int x, int y, int srcX, int srcY, int w, int h) {
        // A region outside the image is skipped, as TileMap does.
        try {
            GameCanvas.graphics.drawRegion(i, srcX, srcY, w, h, 0, x, y, 20);
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws value in w x h digit cells of font right-aligned at x and returns the x where the
     * digits start. Only anchor 24 (TOP|RIGHT) is used; srcY is the digit row and the flag is
     * unused.
     */
    public static int drawNumber(Graphics g, Image font, int x, int y, int value, int srcY, boolean flag, int anchor, int w, int h) {
        // do-while draws at least one digit, so 0 shows as "0". 305 is drawn 5, 0, 3 from the
        // right.
        do {
            x -= w;
            drawRegion(font, x, y, value % 10 * w, srcY, w, h);
            value /= 10;
        } while (value > 0);
        return x;
    }

    public static void drawSoftKeys(Archive images, int kind) {
        // Kind 0 is a skip or confirm on the left soft key, kind 2 the pass of the claim prompt.
        softKeys(GameCanvas.graphics, kind == 2 ? "过" : "跳过", null);
    }

    private static void softKeys(Graphics g, String left, String right) {
        // In landscape the left soft key sits at the buffer's bottom right corner, the right one
        // at its top right.
        g.setColor(0xFFFFFF);
        if (BattleScene.landscape) {
            // Anchors 40 and 24 are BOTTOM | RIGHT and TOP | RIGHT.
            g.drawString(left, 318, 238, 40);
            if (right != null) {
                g.drawString(right, 318, 2, 24);
            }
            return;
        }
        // Anchor 36 is BOTTOM | LEFT.
        g.drawString(left, 2, 318, 36);
        if (right != null) {
            g.drawString(right, 238, 318, 40);
        }
    }

    private static int key() {
        int k = GameCanvas.lastKey;
        return BattleScene.landscape ? rotateKey(k) : k;
    }

    private static boolean isConfirm(int k) {
        return k == -5 || k == Canvas.KEY_NUM5 || k == -6;
    }

    private static int moveCursor(int k, int index, int count) {
        if (k == -1 || k == Canvas.KEY_NUM2) {
            return GameCanvas.wrapDecrement(index, count, true);
        }
        if (k == -2 || k == Canvas.KEY_NUM8) {
            return GameCanvas.wrapIncrement(index, count, true);
        }
        return index;
    }

    private static void fill(Graphics g, int color) {
        g.setColor(color);
        // 320 x 320 covers both the portrait screen and the landscape buffer.
        g.fillRect(0, 0, 320, 320);
    }

    private static String[] wrap(String text) {
        byte[] breaks = TextWrapper.wrapText(text, 180, 4);
        // breaks[0] is the line count and breaks[i + 1] the length of line i.
        String[] lines = new String[breaks[0]];
        int start = 0;
        for (int i = 0; i < lines.length; i++) {
            lines[i] = text.substring(start, start += breaks[i + 1]);
        }
        return lines;
    }

    /**
     * A box in the middle of the surface with an optional title and one line per entry; the line
     * at selected is marked.
     */
    private static void drawLines(Graphics g, String title, String[] lines, int selected) {
        int w = BattleScene.landscape ? 320 : 240;
        int h = BattleScene.landscape ? 240 : 320;
        int lineHeight = GameCanvas.smallFont.getHeight() + 4;
        int n = lines.length + (title == null ? 0 : 1);
        // Centres the box. For example, 5 lines of 16 px on 320 start at (320 - 80) / 2 = 120.
        int top = (h - n * lineHeight) >> 1;
        g.setColor(0);
        g.fillRect(20, top - 6, w - 40, n * lineHeight + 12);
        g.setColor(0xFFFFFF);
        // drawRect spans width + 1 pixels, so one less makes the outline match the fill.
        g.drawRect(20, top - 6, w - 41, n * lineHeight + 11);
        if (title != null) {
            g.setColor(0xFFFF00);
            g.drawString(title, w >> 1, top, 17);
            top += lineHeight;
        }
        for (int i = 0; i < lines.length; i++) {
            g.setColor(i == selected ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(i == selected ? new StringBuffer("> ").append(lines[i]).append(" <").toString() : lines[i], w >> 1, top + i * lineHeight, 17);
        }
    }
}
