import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes every resource of the game into src/main/resources: the placeholder images (flat
 * colours; only the tile-face sheets and the digit strip carry text), the data streams, the
 * animation tables and the silent sounds. Each entry is one file named letter + index, no
 * extension, as Archive and SoundPlayer read them.
 *
 * Run from the project root on JDK 11 or later: java tools/MakeResources.java
 * Needs the font "WenQuanYi Micro Hei" (Debian: apt-get install fonts-wqy-microhei).
 */
public class MakeResources {
    static final File OUT = new File("src/main/resources");
    static final String FONT = "WenQuanYi Micro Hei";
    static final String[] SUIT = {"万", "条", "筒"};
    static final String[] HONOUR = {"东风", "南风", "西风", "北风", "红中", "发财", "白板"};
    static final int TILE = 0xB8C8D8, FACE = 0xFFFCF0, INK = 0x101010, BACK = 0x3A7BC8;
    static final int PANEL = 0x203040, GOLD = 0xFFD000, PLATE = 0xF0E8D0;

    public static void main(String[] args) throws Exception {
        // AWT gives a missing family a fallback font with another family name, so this comparison
        // detects the missing font.
        if (!new Font(FONT, Font.PLAIN, 12).getFamily().equals(FONT)) {
            throw new IllegalStateException("font " + FONT + " missing: apt-get install fonts-wqy-microhei");
        }
        OUT.mkdirs();
        images();
        data();
        sounds();
    }

    // ---- images ----

    static void images() throws Exception {
        flat("l0", 120, 60, 0x1D72AB);          // splash
        flat("l1", 163, 71, 0x2F7A4A);          // logo sheet: (0,0,97,71) and (97,0,66,71)
        int[] figure = {0xC04040, 0x4080C0, 0x40A060, 0xC0A040};
        for (int c = 0; c < 4; c++) {
            flat("c" + c, 40, 60, figure[c]);    // one placeholder figure per character
        }
        flat("p0", 240, 160, 0x2F7A4A);
        flat("p3", 120, 160, 0x2A6E43);
        flat("p4", 160, 132, 0x2A6E43);
        // secondaryImages: index, width, height, colour
        int[][] s = {
            {0, 40, 108, 0x245C38}, {1, 40, 108, 0x245C38}, {2, 16, 30, 0xD8CCA8},
            {7, 16, 25, TILE}, {8, 20, 31, TILE}, {22, 26, 25, TILE}, {23, 15, 19, TILE},
            {24, 16, 25, TILE}, {26, 50, 13, 0x705020}, {27, 50, 13, 0x507020},
            {30, 36, 20, 0x40A040}, {31, 36, 20, 0x4060C0}, {32, 36, 20, 0xC08020},
            {33, 36, 20, 0xD03030}, {34, 24, 24, 0xFFE060}, {35, 24, 24, 0xFFE060},
            {36, 24, 24, 0xFFE060}, {37, 24, 24, 0xFFE060}, {39, 30, 33, GOLD},
            {48, 9, 5, GOLD}, {49, 28, 20, BACK}, {51, 36, 12, 0x8B2020}, {52, 10, 6, GOLD},
            {53, 64, 38, PANEL}, {54, 100, 100, PANEL}, {55, 32, 24, GOLD}, {56, 70, 101, PANEL},
            {59, 32, 43, 0xFFF080}, {60, 8, 8, 0xFFFFFF}, {61, 8, 8, 0xFFFFFF},
            {62, 8, 8, 0xFFFFFF}, {91, 32, 40, PANEL}, {92, 50, 52, 0x705020},
            {95, 58, 21, PLATE}, {114, 6, 2, INK}, {115, 8, 8, 0xFFFFFF}, {116, 80, 3, 0xFFFFFF},
            {117, 8, 8, 0xE03030}, {118, 16, 16, 0xFF8000},
        };
        for (int[] e : s) {
            flat("s" + e[0], e[1], e[2], e[3]);
        }
        faces("s3", 12, 14);                     // iconImage
        faces("s4", 19, 14);                     // headerImage
        faces("s5", 15, 20);                     // cursorImage
        BufferedImage slot = image(15, 46, TILE); // slotImage: a face frame over a face-down back
        // The top 23 rows keep the tile colour and the bottom 23 show the back.
        fill(slot, 0, 23, 15, 23, BACK);
        png("s6", slot);
        // pieceImage: 13-px rows (standing back, exposed meld, concealed kong); the last column
        // is left transparent so that pieces drawn every 8 px stay apart.
        BufferedImage piece = new BufferedImage(8, 39, BufferedImage.TYPE_INT_ARGB);
        fill(piece, 0, 0, 7, 13, 0xFF000000 | BACK);
        fill(piece, 0, 13, 7, 13, 0xFF000000 | FACE);
        fill(piece, 0, 26, 7, 13, 0xFF2C5E9A);
        png("s9", piece);
        BufferedImage font = image(70, 10, PLATE); // fontImage: digits 0-9 in 7x10 cells
        for (int d = 0; d < 10; d++) {
            // Cell d is centred at d * 7 + 3.5, so digit 3 sits around x = 24.5.
            text(font, "" + d, 12, false, d * 7 + 3.5, 5);
        }
        png("s10", font);
    }

    /** A tile-face sheet: one row per suit, one column per value; row 3 holds the honours. */
    static void faces(String name, int w, int h) throws Exception {
        // Nine columns by four rows. The honour row fills only 7 columns, and columns 8 and 9 keep
        // the plain face colour.
        BufferedImage im = image(w * 9, h * 4, FACE);
        for (int r = 0; r < 4; r++) {
            for (int v = 1; v <= (r == 3 ? 7 : 9); v++) {
                double x = (v - 1) * w, y = r * h;
                if (r == 3) {
                    text(im, "东南西北中发白".substring(v - 1, v),
                            Math.min(w, h) < 14 ? 12 : 13, true, x + w / 2.0, y + h / 2.0);
                } else if (h >= 20) {            // digit over suit
                    text(im, "" + v, 11, false, x + w / 2.0, y + 4);
                    text(im, SUIT[r], 11, true, x + w / 2.0, y + 15);
                } else if (w >= 19) {            // digit beside suit
                    text(im, "" + v, 12, false, x + 3.5, y + h / 2.0);
                    text(im, SUIT[r], 12, true, x + 12.5, y + h / 2.0);
                } else {                         // 12x14: digit and a small suit mark
                    text(im, "" + v, 12, false, x + 3.5, y + h / 2.0);
                    text(im, new String[] {"万", "‖", "〇"}[r], r == 0 ? 9 : r == 1 ? 11 : 7, true,
                            x + 9, y + 8);
                }
            }
        }
        png(name, im);
    }

    /** Draws s in INK centred on (cx, cy), darkening anti-aliased strokes for small sizes. */
    static void text(BufferedImage im, String s, int size, boolean aa, double cx, double cy) {
        // Glyphs are drawn white on a grey mask, and the mask's grey level is then used as ink
        // coverage over the existing pixel.
        BufferedImage m = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = m.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        Font f = new Font(FONT, Font.PLAIN, size);
        GlyphVector gv = f.createGlyphVector(g.getFontRenderContext(), s);
        Rectangle b = gv.getPixelBounds(null, 0, 0);
        g.setColor(Color.WHITE);
        // Pixel bounds are measured from the glyph origin. Subtracting b.x and b.y puts the inked
        // box's top-left at the floored position, so the text lands on whole pixels.
        g.drawGlyphVector(gv, (float) Math.floor(cx - b.width / 2.0) - b.x,
                (float) Math.floor(cy - b.height / 2.0) - b.y);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Coverage is scaled by 1.8 and capped at 1, so any sample of 142 or more gives
                // full ink; a sample of 100 gives about 0.71.
                double a = Math.min(1, m.getRaster().getSample(x, y, 0) / 255.0 * 1.8);
                if (a > 0) {
                    int c = im.getRGB(x, y), o = 0xFF000000;
                    for (int k = 0; k < 24; k += 8) {
                        // k = 0, 8 and 16 blend blue, green and red in turn, and the pixel is
                        // always written opaque.
                        o |= (int) Math.round(((c >> k) & 255) * (1 - a) + ((INK >> k) & 255) * a) << k;
                    }
                    im.setRGB(x, y, o);
                }
            }
        }
    }

    static BufferedImage image(int w, int h, int rgb) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(im, 0, 0, w, h, rgb);
        return im;
    }

    /**
     * The rectangle must lie inside im, or setRGB throws.
     */
    static void fill(BufferedImage im, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                im.setRGB(i, j, argb);
            }
        }
    }

    static void flat(String name, int w, int h, int rgb) throws Exception {
        png(name, image(w, h, rgb));
    }

    static void png(String name, BufferedImage im) throws Exception {
        // Written as PNG under a name with no extension.
        ImageIO.write(im, "png", new File(OUT, name));
    }

    // ---- data streams ----

    static void data() throws Exception {
        List<String> speech = new ArrayList<>(List.of(
            // 0-9: said by the seat whose discard was claimed
            "哎呀，这张打错了", "被你捡了便宜", "早知道不打这张", "手气真背啊", "你盯得真紧",
            "算你眼疾手快", "这张怎么就放了", "唉，送你一张", "下次可不给你了", "好吧，算我的",
            // 10-19: idle remarks during the wait
            "快点出牌吧", "该谁了？", "这局有意思", "我再想想", "别急，慢慢来",
            "看你们的了", "牌桌上见真章", "今天风向不错", "稳住，别慌", "好戏还在后头",
            // 20-29: said by the winner
            "胡啦！", "承让承让", "运气来了挡不住", "这把赢定了", "谢谢各位捧场",
            "我就等这张！", "今天手气真好", "哈哈，和了！", "不好意思啦", "再来一局！",
            // 30-39: idle chatter
            "今天天气不错", "茶都凉了", "谁的牌这么好？", "打快点嘛", "我手里全是好牌",
            "别看我的牌", "这把要转运了", "听说你很厉害", "慢慢打，别急", "你们聊，我看牌"));
        byte[] codes = new byte[7];              // discard remarks: one per honour tile
        for (int i = 0; i < 7; i++) {
            codes[i] = (byte) (0x31 + i);
            speech.add(HONOUR[i] + "！");
        }
        write("d0", textFile(speech));
        write("d1", textFile(presets()));
        write("d2", layout());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // One count byte (7), then the codes.
        b.write(codes.length);
        b.write(codes);
        write("d3", b.toByteArray());
        write("d4", figures());
        for (int c = 0; c < 4; c++) {
            write("f" + c, animations(c));
        }
    }

    /** TextWrapper: u16 N, N u8 lengths in UTF-16 chars, s32 byte count, UTF-8 text. */
    static byte[] textFile(List<String> lines) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(lines.size());
        for (String s : lines) {
            // Each length must fit in one byte. Lengths count UTF-16 chars, not UTF-8 bytes.
            if (s.length() > 255) {
                throw new IllegalStateException(s);
            }
            d.writeByte(s.length());
        }
        // Lines are joined with no separator; a reader can split them back only by the lengths
        // written above.
        byte[] utf = String.join("", lines).getBytes("UTF-8");
        d.writeInt(utf.length);
        d.write(utf);
        return b.toByteArray();
    }

    /**
     * readLayout: 8 tables of 13 s8, then glyph x, y, w, h (50 each) inside /s2. Glyphs 0-10
     * landscape hand tops (15x6), 11-23 concealed kongs, 24-36 exposed melds (14x8), 37-49
     * face-down side tiles (12x8). Side tile j is stacked 9 px above tile j - 1, its top 8 px
     * above the base line, 2 px in from the screen edge.
     */
    static byte[] layout() {
        // 304 bytes: 8 tables of 13 (104), then 4 tables of 50 (200).
        byte[] t = new byte[304];
        for (int j = 0; j < 13; j++) {
            t[j] = (byte) j;                        // tileIndex
            t[13 + j] = (byte) j;                   // tileFrame
            t[26 + j] = 2;                          // tileShiftX
            t[39 + j] = 1;                          // tileOffsetX
            // The largest value, 8 + 9 * 12 = 116, still fits a signed byte.
            t[52 + j] = (byte) (8 + 9 * j);         // tileShiftY
            t[65 + j] = (byte) (8 + 9 * j);         // tileOffsetY
            // Integer division maps 0-12 onto 0-10: j = 1 gives 0 and j = 12 gives 10.
            t[78 + j] = (byte) (j * 10 / 12);       // handOrder (0..10); handOffsetX stays 0
        }
        for (int g = 0; g < 50; g++) {
            // The four glyph kinds stack at y = 0, 6, 14 and 22 and end at 30, the height of /s2
            // (16x30). Every width fits in its 16 px.
            int[] r = g < 11 ? new int[] {0, 0, 15, 6} : g < 24 ? new int[] {0, 6, 14, 8}
                    : g < 37 ? new int[] {0, 14, 14, 8} : new int[] {0, 22, 12, 8};
            for (int k = 0; k < 4; k++) {
                t[104 + 50 * k + g] = (byte) r[k];
            }
        }
        return t;
    }

    /**
     * TileMap.load: one group (own image /c<g>, one 40x60 piece) per character; six entries per
     * character (one per animation), each drawing that piece once with its bottom centre at the
     * drawing point; a claim (animation 4) lifts the figure by 4 px.
     */
    static byte[] figures() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(4);                            // pieces
        d.writeByte(4);                             // groups
        for (int g = 0; g < 4; g++) {
            d.write(new byte[] {1, 1, 0, 0, 40, 60}); // 1 piece, own image, x y w h
        }
        d.writeShort(24);                           // entries: tile, x, y, timer (all 0), run 1
        // Written field by field: 24 values for each of the five fields, 0 for the first four and
        // 1 for run.
        for (int k = 0; k < 5 * 24; k++) {
            d.writeByte(k < 4 * 24 ? 0 : 1);
        }
        for (int e = 0; e < 24; e++) {
            d.writeShort(e);                        // entryStart: entry e is draw e
        }
        d.writeShort(24);                           // draws: sprite, frame, dx, dy, palette
        for (int k = 0; k < 5 * 24; k++) {
            int e = k % 24, f = k / 24;
            // Field 0 gives entry e the sprite e / 6, that is its character. dx -20 is half the 40
            // px width and dy -60 the full height, so the bottom centre sits on the point;
            // animation 4 uses -64.
            d.writeByte(f == 0 ? e / 6 : f == 2 ? -20 : f == 3 ? (e % 6 == 4 ? -64 : -60) : 0);
        }
        d.write(new byte[2 * 24]);                  // anchorX, anchorY
        return b.toByteArray();
    }

    /** Animation.loadFrames: loops[6], offsets[6], steps[6], s8 T, ids[T], durations[T]. */
    static byte[] animations(int c) {
        // 6 loops + 6 offsets + 6 steps + T, then 6 ids and 6 durations: 31 bytes.
        byte[] a = new byte[19 + 12];
        for (int k = 0; k < 6; k++) {
            a[k] = (byte) (k == 0 ? 4 : 2);
            a[6 + k] = (byte) k;
            a[12 + k] = 1;
            // Id c * 6 + k is the figures entry whose sprite is character c.
            a[19 + k] = (byte) (c * 6 + k);
            a[25 + k] = 8;
        }
        a[18] = 6;
        return a;
    }

    // ---- the deal table: 80 presets of name, two description lines and a 13-tile setup ----

    /**
     * Each family: name, shape description, hand. In hands, a/b/c are suit variables (variant
     * k gives a the k-th suit, b the next, c the one after) and z the honours 1-7; %a in names
     * and descriptions becomes the name of suit a.
     */
    static final String[][] FAMILIES = {
        {"九莲宝灯·%a", "%a子一一一到九九九", "1112345678999a"},
        {"一条龙带东·%a", "%a子一条龙，东风作对", "123456789a11z45b"},
        {"一条龙带中·%a", "%a子一条龙，红中作对", "123456789a55z78b"},
        {"清一色连刻·%a", "全是%a子，三连刻", "1112223334567a"},
        {"清一色连对·%a", "全是%a子，对子相连", "1122335566778a"},
        {"清一色多面·%a", "全是%a子，多面听", "2345667788999a"},
        {"七对子·%a", "六个对子，单钓一张", "1133557799a11z2b"},
        {"清七对·%a", "全是%a子，六个对子", "1133557799224a"},
        {"七对钓发·%a", "六个对子，单钓发财", "22446688a3355b6z"},
        {"对对胡·%a", "四副刻子，单钓红中", "111a555b999c111z5z"},
        {"对对胡钓白·%a", "四副刻子，单钓白板", "222444a666b888c7z"},
        {"对对胡双碰·%a", "三副刻子加两对", "111999a555b22z33z"},
        {"大三元·%a", "中发成刻，白板一对", "555666z77z123a99b"},
        {"大三元两面·%a", "中发成刻，白板作眼", "555666z77z456a78b"},
        {"小四喜·%a", "东南西成刻，北风作眼", "111222333z44z23a"},
        {"大四喜·%a", "东南西成刻，北风一对", "111222333z44z55a"},
        {"混一色·%a", "%a子加字牌，两对", "234567888a11z22z"},
        {"混一色红中·%a", "%a子加字牌，红中成刻", "123345777a555z9a"},
        {"断幺九·%a", "全是二到八的牌", "234a456b678c33c56a"},
        {"平胡两面·%a", "三组顺子，两面听", "123789a456b99c23c"},
        {"平胡坎张·%a", "三组顺子，坎张听", "234a456b789c22a46c"},
        {"全带幺·%a", "每组都带幺九", "123a789b999c11z12c"},
    };

    static List<String> presets() {
        List<String> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String[] f : FAMILIES) {
            for (int k = 0; k < 3; k++) {
                String hand = f[2];
                for (int i = 0; i < 3; i++) {
                    // a, b and c become m, s and p shifted by k; k = 1 gives a→s, b→p, c→m. No
                    // replacement yields another variable letter, so the order of the passes does
                    // not matter.
                    hand = hand.replace((char) ('a' + i), "msp".charAt((k + i) % 3));
                }
                // SUIT follows the order of "msp", so SUIT[k] names the suit that a became.
                String sa = SUIT[k];
                add(out, seen, f[0].replace("%a", sa), f[1].replace("%a", sa), tiles(hand));
            }
        }
        // Thirteen orphans: all thirteen (13-sided wait), then one missing with a pair instead.
        String orphans = "19m19s19p1234567z";
        add(out, seen, "十三幺十三面", "幺九字牌各一张", tiles(orphans));
        int[] o = tiles(orphans);
        for (int m = 0; m < 13; m++) {
            int[] h = o.clone();
            // Replacing tile m with the next one makes a pair of that tile and leaves o[m]
            // missing; m = 12 wraps around to o[0].
            h[m] = o[(m + 1) % 13];
            add(out, seen, "十三幺缺" + name(o[m]), "幺九字牌缺" + name(o[m]), h);
        }
        // 22 families × 3 + 1 + 13 = 80 presets, at four lines each.
        if (out.size() != 320) {
            throw new IllegalStateException("presets: " + out.size() / 4);
        }
        return out;
    }

    static void add(List<String> out, Set<String> seen, String name, String desc, int[] hand) {
        int[] n = new int[0x40];
        StringBuilder setup = new StringBuilder();
        // Sorted in place, so the setup string is the same for every order of the same tiles and
        // duplicates are found by seen.
        java.util.Arrays.sort(hand);
        for (int t : hand) {
            if (++n[t] > 4) {
                throw new IllegalStateException(name + ": more than 4 of a tile");
            }
            setup.append(String.format("%02X", t));
        }
        List<Integer> waits = new ArrayList<>();
        for (int t = 1; t < 0x38; t++) {
            // Only real tiles are tried (values 1-9 in the suits, 1-7 in the honours), and only
            // those not already held four times.
            if ((t & 15) >= 1 && (t & 15) <= (t >> 4 == 3 ? 7 : 9) && n[t] < 4) {
                n[t]++;
                if (wins(n)) {
                    waits.add(t);
                }
                n[t]--;
            }
        }
        // Rejected when the hand is not 13 tiles, has no winning tile, or repeats an earlier
        // setup.
        if (hand.length != 13 || waits.isEmpty() || !seen.add(setup.toString())) {
            throw new IllegalStateException(name + ": not a distinct ready 13-tile hand");
        }
        out.add(name);
        out.add(desc);
        out.add(waits.size() == 13 ? "听十三面" : "听" + waitText(waits));
        out.add(setup.toString());
    }

    /** Waits grouped by suit, e.g. "36条" or "1至9万" or "东风、9筒". */
    static String waitText(List<Integer> waits) {
        List<String> parts = new ArrayList<>();
        for (int r = 0; r < 4; r++) {
            StringBuilder v = new StringBuilder();
            for (int t : waits) {
                if (t >> 4 == r) {
                    if (r == 3) {
                        parts.add(name(t));
                    } else {
                        v.append(t & 15);
                    }
                }
            }
            if (v.length() > 0) {
                // A wait on all nine values in one suit is written as a range.
                parts.add((v.toString().equals("123456789") ? "1至9" : v) + SUIT[r]);
            }
        }
        return String.join("、", parts);
    }

    static String name(int t) {
        return t >> 4 == 3 ? HONOUR[(t & 15) - 1] : (t & 15) + SUIT[t >> 4];
    }

    /** Parses "123m55z" style notation into tile codes (row << 4 | value). */
    static int[] tiles(String s) {
        List<Integer> out = new ArrayList<>();
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                for (int j = from; j < i; j++) {
                    // Digits take the suit of the next letter, so "55z" gives 0x35, 0x35.
                    out.add("mspz".indexOf(s.charAt(i)) << 4 | s.charAt(j) - '0');
                }
                from = i + 1;
            }
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** A 14-tile count table wins as four sets and a pair, seven pairs or thirteen orphans. */
    static boolean wins(int[] n) {
        int pairs = 0, orphans = 0;
        boolean orphanPair = false;
        for (int t = 0; t < 0x40; t++) {
            // Only counts of exactly 2 count as pairs, so four of one tile is not two pairs.
            pairs += n[t] == 2 ? 1 : 0;
            if (t >> 4 == 3 || (t & 15) == 1 || (t & 15) == 9) {
                orphans += n[t] > 0 ? 1 : 0;
                orphanPair |= n[t] == 2;
            }
        }
        // Thirteen orphans needs all 13 kinds present with one of them held twice: 14 tiles.
        if (pairs == 7 || (orphans == 13 && orphanPair)) {
            return true;
        }
        for (int t = 0; t < 0x40; t++) {
            int[] m = n.clone();
            m[t] -= 2;
            // Each possible pair is removed in turn, and the remaining 12 tiles must split wholly
            // into sets.
            if (m[t] >= 0 && sets(m, 0)) {
                return true;
            }
        }
        return false;
    }

    static boolean sets(int[] n, int t) {
        // The lowest tile left must begin a set, either a pung or a chow, so only that tile needs
        // a choice.
        while (t < 0x40 && n[t] == 0) {
            t++;
        }
        if (t == 0x40) {
            return true;
        }
        boolean ok = false;
        for (int step = 0; step < 2 && !ok; step++) {   // a pung, else a chow from t
            int[] m = n.clone();
            if (step == 0 && m[t] >= 3) {
                m[t] -= 3;
            } else if (step == 1 && t >> 4 < 3 && (t & 15) <= 7 && m[t + 1] > 0 && m[t + 2] > 0) {
                m[t]--;
                m[t + 1]--;
                m[t + 2]--;
            } else {
                continue;
            }
            // Every tile below t is already zero, so the search goes on from t.
            ok = sets(m, t);
        }
        return ok;
    }

    // ---- sounds ----

    static void sounds() throws Exception {
        // /a0: Standard MIDI File, format 0, one track, 96 ticks a beat at 120 bpm, 8 beats (4 s) of rest.
        write("a0", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
            (byte) 0x86, 0x00, (byte) 0xFF, 0x2F, 0});
        // /a100-/a111: 0.1 s of silence, 8 kHz 8-bit mono PCM (100 cursor, 101 discard,
        // 102-106 other seats' chow, pung, kong, win on a discard, win on own draw, 107-111 the
        // player's).
        byte[] pcm = new byte[800];
        // 800 bytes is 0.1 s at 8000 Hz. The samples are unsigned, so 0x80 is the midpoint:
        // silence.
        java.util.Arrays.fill(pcm, (byte) 0x80);
        AudioFormat fmt = new AudioFormat(8000f, 8, 1, false, false);
        for (int id = 100; id <= 111; id++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // One byte is one frame, so the frame count equals the byte length.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length),
                    AudioFileFormat.Type.WAVE, b);
            write("a" + id, b.toByteArray());
        }
    }

    static void write(String name, byte[] data) throws Exception {
        // Replaces any file already there.
        Files.write(new File(OUT, name).toPath(), data);
    }
}
