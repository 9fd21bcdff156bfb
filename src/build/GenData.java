import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Build step: writes the game's binary resources into the directory given as the first argument.
 * Images are blank placeholders (one solid rectangle of the size the code needs); the data files
 * follow the layouts their readers fix, written here so that what they hold reads as source.
 */
public final class GenData {

    /**
     * Output directory; write() resolves every resource name against it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // args[0] is required; args[1] optionally replaces the path of the language text file.
        out = new File(args[0]);
        // start-up screens
        png("/net.png", 120, 60, 0x3060a0);
        png("/sp.png", 120, 60, 0x205030);
        png("/title.png", 176, 208, 0x102040);
        png("/bg1.png", 176, 220, 0x284878);
        png("/im7", 100, 60, 0x806020);
        png("/c_yes.png", 30, 16, 0x208020);
        png("/c_no.png", 30, 16, 0x802020);
        write("/bg.mid", silentMidi());
        // menus
        png("/im6", 24, 12, 0xe0e0e0);
        png("/showframe.png", 120, 76, 0x405878);
        png("/logo/last.png", 100, 60, 0x3060a0);
        for (int i = 0; i < SHEETS.length; i++) {
            png("/s" + SHEETS[i][0] + ".png", SHEETS[i][1], SHEETS[i][2], SHEETS[i][3]);
        }
        write("/lang", lang());
        write("/l18n__zh", l18n(args.length > 1 ? args[1] : "src/build/l18n_zh.txt"));
        write("/l", l());
        write("/spr", spr());
        write("/font", new byte[12]);
        // race HUD: digits 0-9, '/', ':' (12 cells); item icons (9 cells); item frame; coin;
        // nitro gauge empty, full and charge
        png("/im8", 96, 10, 0xf0f0f0);
        png("/im9", 144, 16, 0xc08040);
        png("/im10", 24, 24, 0x404040);
        png("/im11", 12, 12, 0xffd000);
        png("/im12", 60, 8, 0x303030);
        png("/im13", 60, 8, 0x606060);
        png("/im14", 60, 8, 0x20c0ff);
        for (int m = 0; m < MAPS; m++) {
            write("/t" + m, track(m));
        }
    }

    /**
     * 16.16 fixed point, rounded to nearest: fx(1.5) = 98304 and fx(-0.5) = -32768.
     */
    static int fx(double v) {
        return (int) Math.round(v * 65536);
    }

    /**
     * A short count followed by that many ints, the layout ArrayUtil.readIntArray reads back.
     */
    static void ints(Bytes b, int... values) throws IOException {
        b.writeShort(values.length);
        for (int v : values) {
            b.writeInt(v);
        }
    }

    /**
     * SEGMENTS must equal 2 * STRAIGHT + 2 * CURVE (2 * 12 + 2 * 8 = 40), or the loop in track()
     * does not close.
     */
    static final int SEGMENTS = 40, STRAIGHT = 12, CURVE = 8;
    static final double LENGTH = 3.0, HALF_WIDTH = 2.0;

    /**
     * A map's track: a closed loop of two straights and two half circles with hills, its colours,
     * laps, the object models (coin, speed pad, ramp, bump) and the objects along it.
     */
    static byte[] track(int map) throws IOException {
        Bytes b = new Bytes();
        // r = 8 * 3 / pi, about 7.64, so each half circle has arc length pi * r = 24 = CURVE *
        // LENGTH; the straights are 36 long.
        double r = CURVE * LENGTH / Math.PI, side = STRAIGHT * LENGTH;
        double[][] p = new double[SEGMENTS][];
        for (int i = 0; i < SEGMENTS; i++) {
            int k;
            double x, y;
            if (i < STRAIGHT) {
                x = 0;
                y = i * LENGTH;
            } else if ((k = i - STRAIGHT) < CURVE) {
                // The angle runs from pi down to pi/8, carrying the path from (0, side) over the
                // top to near (2r, side).
                double a = Math.PI - Math.PI * k / CURVE;
                x = r + r * Math.cos(a);
                y = side + r * Math.sin(a);
            } else if ((k = i - STRAIGHT - CURVE) < STRAIGHT) {
                x = 2 * r;
                y = side - k * LENGTH;
            } else {
                // The angle runs from 0 down to -7pi/8, from (2r, 0) back towards the start at (0,
                // 0).
                double a = -Math.PI * (i - 2 * STRAIGHT - CURVE) / CURVE;
                x = r + r * Math.cos(a);
                y = r * Math.sin(a);
            }
            // Height is two hill periods around the loop, with amplitude 0.6, 1.2 or 1.8 for maps
            // 0, 1 and 2.
            p[i] = new double[]{x, y, (0.6 + 0.6 * map) * Math.sin(4 * Math.PI * i / SEGMENTS)};
        }
        b.writeShort(SEGMENTS);
        for (double[] q : p) {
            b.writeInt(fx(q[0]));
            b.writeInt(fx(q[1]));
            b.writeInt(fx(q[2]));
        }
        b.writeInt(fx(HALF_WIDTH));
        int[][] colors = {{0x505058, 0x78b8f0, 0x308830}, {0x806850, 0xf0c878, 0xc8a050}, {0x585868, 0xc8d8f0, 0xe8e8f0}};
        b.writeInt(colors[map][0]);
        b.writeInt(colors[map][1]);
        b.writeInt(colors[map][2]);
        // Three shades of the ground colour. Every channel must be at least 0x20, or subtracting
        // 0x202020 borrows into the next channel.
        ints(b, colors[map][2], colors[map][2] - 0x101010, colors[map][2] - 0x202020);
        b.writeByte(2);
        // The number of flat models written next; it must change with them.
        b.writeShort(4);
        flat(b, 0.5, 0.6, 0.5, 0xffd000);    // coin
        flat(b, 1.2, 0.3, 0.8, 0x20e060);    // speed pad
        flat(b, 1.6, 0.6, 0.8, 0xe07020);    // ramp
        flat(b, 0.8, 0.4, 0.5, 0x909090);    // bump
        java.util.List<int[]> rows = new java.util.ArrayList<>();
        // The coins sit at segments 3, 8, ..., 38. Eight of them match the "coins to collect"
        // bytes in l().
        for (int c = 0; c < 8; c++) {         // the coins, as many as the map's target
            double[] q = p[3 + 5 * c];
            // Every row must hold the same 7 ints, because rows are written with no length of
            // their own.
            rows.add(new int[]{0, fx(q[0]), fx(q[1]), fx(q[2] + 0.2), 12, fx(1), 0});
        }
        // The object kinds 5 and 6 index the trigger table in l(). The models are 3 bump, 1 speed
        // pad and 2 ramp. The three objects sit at segments 6, 19 and 32.
        int[] kinds = {7, 6, 5};             // per map: bumps, speed pads, ramps
        for (int c = 0; c < 3; c++) {
            double[] q = p[6 + 13 * c];
            // On map 0 the bumps move 1.2 sideways, which stays inside the road's half width of
            // 2.0.
            rows.add(new int[]{kinds[map] == 7 ? 3 : kinds[map] == 6 ? 1 : 2, fx(q[0] + (map == 0 ? 1.2 : 0)), fx(q[1]), fx(q[2]), kinds[map], fx(1), 0});
        }
        b.writeShort(rows.size());
        for (int[] row : rows) {
            for (int v : row) {
                b.writeInt(v);
            }
        }
        return b.done();
    }

    /** An upright flat object model (version 1): a w x h board of one colour, and its radius. */
    static void flat(Bytes b, double w, double h, double radius, int color) throws IOException {
        // Version byte; the bottom edge lies at height 0, so the board stands on the road.
        b.writeByte(1);
        b.writeByte(0);
        b.writeInt(fx(radius));
        b.writeShort(4);
        double[][] v = {{-w / 2, 0}, {w / 2, 0}, {w / 2, h}, {-w / 2, h}};
        for (double[] q : v) {
            b.writeInt(fx(q[0]));
            b.writeInt(fx(q[1]));
        }
        b.writeShort(2);
        // Two triangles, (0, 1, 2) and (0, 2, 3), cover the quad.
        b.write(new byte[]{0, 1, 2, 0, 2, 3});
        b.writeShort(1);
        b.writeInt(color);
        b.writeInt(color);
        b.writeShort(0);
    }

    /**
     * MAPS must match the per-map arrays: colors, kinds, and each three-entry byte list in l().
     */
    static final int MAPS = 3;
    static final int CHARS = 3;
    /** Menu sprite ids; 15 to 55 are taken by the race's copies. */
    static final int ICONS = 2, MAP = 3, CHAR = 4, CURSOR = 5, LOADING = 6, RATING = 7;
    /** Stat limits run from RATING_BASE to RATING_BASE + 2, one rating sprite each. */
    static final int RATING_BASE = 3;

    /** Sprite sheets /s<id>.png: id, width, height, colour. */
    static final int[][] SHEETS = {
        {1, 100, 50, 0x2080c0}, {2, 100, 50, 0xc0a040}, {3, 100, 50, 0xe0e0f0},   // map pictures
        {4, 40, 40, 0xd03030}, {5, 40, 40, 0x30a030}, {6, 40, 40, 0x3050d0},      // characters
        {7, 8, 8, 0xffff40}, {8, 16, 16, 0xffffff}, {9, 8, 8, 0xffc000},          // cursor, loading, rating pip
        {17, 112, 104, 0x608040},                                                 // map thumbnails, 2 x 2 of 56 x 52
        {42, 80, 14, 0xa02020}, {43, 80, 14, 0x20a020}, {44, 80, 14, 0x2040a0},   // character name plates
        {48, 16, 16, 0x808080},                                                   // lock
        {10, 24, 16, 0xe02020}, {11, 24, 16, 0x20c020}, {12, 24, 16, 0x2060e0},   // the characters' cars
    };

    /** The fragment (one per sheet, in SHEETS order) that covers the whole sheet. */
    static int fragment(int sheet) {
        // An id missing from SHEETS ends in ArrayIndexOutOfBoundsException.
        for (int i = 0; ; i++) {
            if (SHEETS[i][0] == sheet) {
                return i;
            }
        }
    }

    /** Language codes, each with its /l18n__ file. */
    static byte[] lang() throws IOException {
        Bytes b = new Bytes();
        b.writeShort(1);
        // Each code here needs a matching /l18n__<code> file; see main().
        b.writeUTF("zh");
        return b.done();
    }

    /**
     * A language file: a short, a count of language images (none), a short, then the 20 string
     * tables read from the text file, where "[n]" starts table n and each further line is one entry.
     */
    static byte[] l18n(String source) throws IOException {
        java.util.List<java.util.List<String>> tables = new java.util.ArrayList<>();
        for (String line : java.nio.file.Files.readAllLines(new File(source).toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
            // The number inside the brackets is not read; tables are numbered in the order their
            // headers appear. Text before the first header throws IndexOutOfBoundsException. Blank
            // lines are skipped, so no entry can be empty.
            if (line.startsWith("[")) {
                tables.add(new java.util.ArrayList<String>());
            } else if (line.length() > 0) {
                tables.get(tables.size() - 1).add(line);
            }
        }
        Bytes b = new Bytes();
        b.writeShort(0);
        // The count of language images.
        b.writeShort(0);
        b.writeShort(0);
        for (java.util.List<String> table : tables) {
            b.writeShort(table.size());
            for (String entry : table) {
                b.writeUTF(entry);
            }
        }
        return b.done();
    }

    static void image(Bytes b, byte[] png) throws IOException {
        // Span byte 1, then length and PNG bytes, the record ArrayUtil.readImage reads.
        b.writeByte(1);
        b.writeInt(png.length);
        b.write(png);
    }

    /** The game data: menu images, sounds, the map count and the global block of GameState.loadData. */
    static byte[] l() throws IOException {
        Bytes b = new Bytes();
        b.writeByte(3);
        image(b, pngBytes(12, 16, 0xffffff));   // up / down arrows, one above the other
        image(b, pngBytes(16, 12, 0xffffff));   // left / right arrows, side by side
        image(b, pngBytes(176, 18, 0x202020));  // the race's soft-key bar
        b.writeShort(1);                        // sounds: the menu music, played for event 0 from /bg.mid
        b.writeByte(0);
        b.writeShort(0);
        b.writeByte(0);
        b.writeShort(1);
        b.writeByte(0);
        b.writeShort(0);
        b.writeByte(MAPS);
        b.writeByte(CHARS);
        int[][] stats = {{2, 1, 1, 1}, {1, 2, 1, 0}, {1, 1, 2, 0}};   // speed, acceleration, handling, owned
        int[][] limits = {{3, 4, 5}, {5, 3, 4}, {4, 5, 3}};
        for (int c = 0; c < CHARS; c++) {
            for (int v : stats[c]) {
                b.writeByte(v);
            }
            for (int v : limits[c]) {
                b.writeByte(v);
            }
        }
        b.writeByte(RATING_BASE);
        for (int m = 0; m < MAPS; m++) {
            // Only map 0 starts unlocked.
            b.writeInt(m == 0 ? 1 : 0);         // unlocked, best lap, best place, best coins, goal met
            b.writeInt(0);
            b.writeInt(0);
            b.writeInt(0);
            b.writeInt(0);
        }
        b.writeByte(10);                        // achievements, progress, reward and hint flags
        b.writeByte(MAPS);
        b.writeByte(3 * MAPS);
        b.writeByte(2);
        // 2100 frames of 71 ms is about 149 s.
        b.writeShort(MAPS);                     // par times in frames of 71 ms
        b.writeInt(2100);
        b.writeInt(2400);
        b.writeInt(2700);
        // ICONS appears twice, so two slots share one sprite.
        b.write(new byte[]{ICONS, ICONS, MAP, CHAR, CURSOR, LOADING});
        b.writeShort(3);
        b.write(new byte[]{RATING, RATING + 1, RATING + 2});
        b.writeShort(MAPS);                     // coins to collect
        b.write(new byte[]{8, 8, 8});
        b.writeShort(MAPS);                     // sky data
        b.write(new byte[]{0, 0, 0});
        b.writeShort(MAPS);                     // string table of each map's loading tips
        // String table 16 is the 17th "[n]" header in the language text.
        b.write(new byte[]{16, 16, 16});
        // the cars: speed levels (reference speed is the last but one), steering by level and
        // angle, counter-steering, straightening, skid time
        b.writeByte(5);
        // The reference speed is fx(0.4) = 26214.
        ints(b, fx(0.1), fx(0.2), fx(0.3), fx(0.4), fx(0.5));
        ints(b, fx(0.15), fx(0.3), fx(0.45), fx(0.6), fx(0.7));
        b.writeByte(20);
        b.writeByte(8);
        for (int table = 0; table < 3; table++) {
            b.writeShort(5);
            for (int level = 0; level < 5; level++) {
                int[] row = new int[8];
                for (int a = 0; a < 8; a++) {
                    // Table 2 is 1500 throughout. The other tables start at 300 or 600, gain 60
                    // per angle and lose 30 per level; for example table 0, level 4, angle 7 gives
                    // 300 + 420 - 120 = 600.
                    row[a] = table == 2 ? 1500 : (table == 0 ? 300 : 600) + 60 * a - 30 * level;
                }
                ints(b, row);
            }
        }
        b.writeByte(10);
        // the camera: focal distance, distance behind and height above the car, eye lift
        b.writeInt(fx(1.0));
        b.writeInt(fx(3.0));
        b.writeInt(fx(1.2));
        b.writeInt(fx(0.5));
        // object triggers by kind: 5 ramp (range, side limit, lift), 6 speed pad (range, side
        // limit, bonus %, frames)
        b.writeShort(16);
        for (int kind = 0; kind < 16; kind++) {
            if (kind == 5) {
                ints(b, fx(1.5), fx(1.2), fx(0.25));
            } else if (kind == 6) {
                // The bonus of 40 % and the 30 frames are plain ints, not 16.16.
                ints(b, fx(1.5), fx(1.2), 40, 30);
            } else {
                ints(b);
            }
        }
        b.writeShort(9);                        // the items a box gives
        // Sprite ids 15 to 23, within the race's range of 15 to 55.
        b.write(new byte[]{15, 16, 17, 18, 19, 20, 21, 22, 23});
        b.writeShort(CHARS);                    // each character's car sprite
        // These must equal the car definition ids 10 to 12 in spr().
        b.write(new byte[]{10, 11, 12});
        b.writeShort(MAPS);                     // goal minimum per map (speed pads, ramps)
        // Map 0 has bumps only, so its minimum is 0; the other maps need 2 of their 3 objects.
        b.write(new byte[]{0, 2, 2});
        b.writeByte(1);                         // sound events: countdown, finish
        b.writeByte(2);
        return b.done();
    }

    /**
     * The sprites. Fragments (source rectangles of the sheets) come first, then the definitions:
     * frames made of fragments, and sequences of (duration, frame) entries.
     */
    static byte[] spr() throws IOException {
        Bytes b = new Bytes();
        b.writeShort(49);
        // fragment ids follow the order of SHEETS; the rating pip (sheet 9) is fragment 8
        b.writeShort(SHEETS.length);
        b.writeShort(SHEETS.length);
        for (int[] sheet : SHEETS) {
            b.writeShort(1);
            b.writeByte(sheet[0]);
            // Width and height are cast to byte; values up to 255 read back correctly unsigned.
            b.write(new byte[]{0, 0, (byte) sheet[1], (byte) sheet[2]});
        }
        b.writeShort(56);
        for (int id = 0; id < 56; id++) {
            b.writeShort(1);
            b.writeShort(0);
            b.writeLong(0);
            if (id == ICONS) {
                // one frame holding the sheets the menus draw directly: thumbnails, plates, lock
                sprite(b, new int[][]{{9, 10, 11, 12, 13}}, new int[][]{{0}});
            } else if (id == MAP || id == CHAR) {
                // frame i shows map (or character) i; sequence i switches to the next one and
                // sequence count + i to the previous one, each played once
                int n = id == MAP ? MAPS : CHARS, x = id == MAP ? -50 : -20;
                int[][] frames = new int[n][];
                int[][] seqs = new int[2 * n][];
                for (int i = 0; i < n; i++) {
                    frames[i] = new int[]{x, (id == MAP ? 0 : 3) + i};
                    // For n = 3, sequence 2 is frames {2, 0} and sequence 5 is {2, 1}.
                    seqs[i] = new int[]{i, (i + 1) % n};
                    seqs[n + i] = new int[]{i, (i + n - 1) % n};
                }
                sprite(b, frames, seqs);
            } else if (id >= 10 && id < 10 + CHARS) {
                // a car, its bottom centre on the road
                sprite(b, new int[][]{{-12, -16, fragment(id)}}, new int[][]{{0}});
            } else if (id == CURSOR || id == LOADING) {
                sprite(b, new int[][]{{0, id == CURSOR ? 6 : 7}}, new int[][]{{0}});
            } else if (id >= RATING && id < RATING + 3) {
                // sequence k shows k pips, up to the stat limit of this sprite
                int limit = RATING_BASE + id - RATING;
                int[][] frames = new int[limit + 1][];
                int[][] seqs = new int[limit + 1][];
                for (int k = 0; k <= limit; k++) {
                    frames[k] = new int[2 * k];
                    for (int p = 0; p < k; p++) {
                        // Pips are 10 apart and 8 wide, leaving a gap of 2. Frame 0 is empty and
                        // draws nothing.
                        frames[k][2 * p] = p * 10;
                        frames[k][2 * p + 1] = 8;
                    }
                    seqs[k] = new int[]{k};
                }
                sprite(b, frames, seqs);
            } else {
                sprite(b, new int[0][], new int[0][]);
            }
        }
        return b.done();
    }

    /**
     * One definition. frames[f] is (x, fragment) pairs, one (x, y, fragment), or for the icon
     * frame a list of fragments at 0; seqs[s] lists the frames shown three ticks each, played once.
     */
    static void sprite(Bytes b, int[][] frames, int[][] seqs) throws IOException {
        b.writeShort(frames.length);
        for (int[] frame : frames) {
            // The shape is chosen by length: exactly 3 is a triple and any even length is pairs. A
            // plain fragment list therefore needs an odd length other than 3, like the five of
            // ICONS.
            boolean triple = frame.length == 3, pairs = !triple && frame.length % 2 == 0;
            int n = triple ? 1 : pairs ? frame.length / 2 : frame.length;
            b.writeShort(n);
            b.write(new byte[5]);
            for (int i = 0; i < n; i++) {
                // Negative x offsets such as -50 are stored as two's-complement bytes.
                b.writeByte(triple || pairs ? frame[2 * i] : 0);
                b.writeByte(triple ? frame[1] : 0);
                b.writeShort(triple ? frame[2] : pairs ? frame[2 * i + 1] : frame[i]);
            }
        }
        b.writeShort(seqs.length);
        for (int[] seq : seqs) {
            b.writeShort(seq.length);
            b.writeByte(4);
            b.writeByte(1);
            b.writeByte(0);
            for (int frame : seq) {
                b.writeShort(2);
                b.writeShort(frame);
            }
        }
    }

    /** A big-endian byte buffer. */
    static final class Bytes extends DataOutputStream {
        Bytes() {
            super(new ByteArrayOutputStream());
        }

        byte[] done() {
            // Here `out` is the stream inherited from FilterOutputStream, not GenData.out.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /** A solid rectangle as PNG bytes. */
    static byte[] pngBytes(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        write(name, pngBytes(w, h, rgb));
    }

    /** A format-0 MIDI file with one track that holds only its end. */
    static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Header length 6, format 0, one track, 96 ticks per quarter note.
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(4);
        // Delta time 0, then the end-of-track meta event FF 2F 00.
        d.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // The leading "/" is stripped, so names must start with one. mkdirs creates subdirectories
        // such as "logo".
        File f = new File(out, name.substring(1));
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }
}
