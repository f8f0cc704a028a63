// The generator of the game's data file /png/176x208.jAni, run by the build.
// The file holds every text, layout value and picture of the game. Pictures are plain filled
// rectangles (layer type 6) and text lines (type 4); type 17 layers carry layout data and type 16
// layers mark positions. Usage: java src/build/MakeJani.java <output file>

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MakeJani {

    // Text tables read by the game, indices 0..21; tables 22..24 are used by text layers only.
    static final int DIGITS = 22, LETTERS = 23, LINES = 24;
    static ArrayList<String> lines = new ArrayList<String>();

    // Colours
    static final int HUD = 0x243B63, HUD_TEXT = 0xB4C8EC, YELLOW = 0xFFE070, WHITE = 0xFFFFFF;
    static final int CELL = 0x121A2C, RIM = 0xC0D0F0, PANEL = 0x2B4C80, BOX = 0x142440;
    static final int MENU = 0x14284A, CAPTION = 0x2E5C9A, LIGHT = 0xC8D4EC;

    // Board: top-left (12,40), 20 px tiles at a pitch of 19; the board rect is 153 x 153.
    static final int BX = 12, BY = 40, BS = 153;

    // Tile kinds 0..14: fill colour, letter colour, letter and its x offset in the tile.
    static final int[] TILE = { 0xD82828, 0xF08C1E, 0xF8F060, 0x28A83C, 0x3CD2DC, 0x2850DC, 0x8C3CC8,
            0xF08CC8, 0xF0F0F0, 0x8C5A28, 0xAAF050, 0x909090, 0xFFC814, 0x40E0FF, 0xFF5070 };
    static final int[] INK = { WHITE, 0, 0, WHITE, 0, WHITE, WHITE, 0, 0, WHITE, 0, 0, 0xFFC814,
            0x40E0FF, 0xFF5070 };
    static final String[] LETTER = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "$", "T", "+" };
    static final int[] LDX = { 6, 6, 6, 5, 6, 6, 5, 5, 8, 8, 6, 7, 6, 6, 5 };

    // ---- layer helpers ----

    static short[] rect(int x, int y, int w, int h, int rgb) {
        return sh(6, x, y, w, h, (rgb >> 8) & 0xFFFF, rgb & 0xFF);
    }

    // one line of a text table, no shadow (zoom 0); angle is free and holds 'extra'
    static short[] text(int table, int line, int x, int y, int rgb, int extra) {
        return sh(4, table, x, y, line, 1, extra, 0, (rgb >> 8) & 0xFFFF, 0, rgb & 0xFF);
    }

    // one line with a one-pixel shadow down and right
    static short[] shadowed(int table, int line, int x, int y, int rgb, int shade) {
        return sh(4, table, x, y, line, 1, 0, 1, (rgb >> 8) & 0xFFFF, (shade >> 8) & 0xFFFF,
                ((shade & 0xFF) << 8) | (rgb & 0xFF));
    }

    // a line of text from the game's own line table
    static short[] label(String s, int x, int y, int rgb) {
        lines.add(s);
        return text(LINES, lines.size() - 1, x, y, rgb, 0);
    }

    // a line centred on x 88, by an average letter width of 7
    static short[] centred(String s, int y, int rgb) {
        return label(s, 88 - s.length() * 7 / 2, y, rgb);
    }

    static short[] data(int... v) {
        short[] d = new short[v.length + 1];
        d[0] = 17;
        for (int i = 0; i < v.length; i++) d[i + 1] = (short) v[i];
        return d;
    }

    static short[] marker(int x, int y) {
        return sh(16, x, y);
    }

    static short[] sh(int... v) {
        short[] s = new short[v.length];
        for (int i = 0; i < v.length; i++) s[i] = (short) v[i];
        return s;
    }

    // ---- tree helpers: a frame is its layers, a variation its frames, an anim its variations ----

    static short[][] F(short[]... layers) {
        return layers;
    }

    static short[][][] V(short[][]... frames) {
        return frames;
    }

    static short[][][][] A(short[][][]... vars) {
        return vars;
    }

    static final short[][] EMPTY = new short[0][];

    // the layers of several frames, one after another, as one frame
    static short[][] join(short[][]... parts) {
        ArrayList<short[]> all = new ArrayList<short[]>();
        for (int i = 0; i < parts.length; i++) {
            for (int j = 0; j < parts[i].length; j++) all.add(parts[i][j]);
        }
        return all.toArray(new short[0][]);
    }

    // a panel over the whole board: light rim, then the fill
    static short[][] panel(int fill, short[]... more) {
        return join(F(rect(BX, BY, BS, BS, RIM), rect(BX + 2, BY + 2, BS - 4, BS - 4, fill)), more);
    }

    // A tile is a 14 x 14 square inside a 3-pixel margin of the empty-cell colour, so a tile
    // sliding 3 pixels a frame (swap) leaves only empty-cell colour behind it.
    static short[][] tile(int k) {
        if (k < 12) {
            return F(rect(0, 0, 20, 20, CELL), rect(3, 3, 14, 14, TILE[k]), text(LETTERS, k, LDX[k], 3, INK[k], 0));
        }
        // score, clock and life tiles: a coloured outline round a black centre
        return F(rect(0, 0, 20, 20, CELL), rect(3, 3, 14, 14, TILE[k]), rect(4, 4, 12, 12, 0x101010),
                text(LETTERS, k, LDX[k], 3, INK[k], 0));
    }

    // a 16 x 16 picture of tile kind k at (x, y), for the overlays
    static short[][] icon(int k, int x, int y) {
        int inside = k < 12 ? TILE[k] : 0x101010;
        return F(rect(x, y, 16, 16, TILE[k]), rect(x + 1, y + 1, 14, 14, inside),
                text(LETTERS, k, x + LDX[k] - 2, y + 1, INK[k], 0));
    }

    // a digit glyph on its own 8 x 16 background
    static short[][] glyph(int d, int bg, int ink) {
        return F(rect(0, 0, 8, 16, bg), text(DIGITS, d, 0, 1, ink, 0));
    }

    // a full-screen banner picture shown after some levels; layer 4 is the box the line scrolls in
    static short[][] banner(String title, String sub) {
        return F(rect(0, 0, 176, 208, MENU), centred(title, 40, YELLOW), centred(sub, 60, LIGHT),
                centred("5 = go on", 150, LIGHT), rect(8, 84, 160, 40, 0x0A1428));
    }

    // key-9 overlay: kind k sits in column k/5, row k%5
    static int cx(int k) {
        return 20 + 50 * (k / 5);
    }

    static int cy(int k) {
        return 62 + 24 * (k % 5);
    }

    public static void main(String[] args) throws IOException {
        short[][][][][] anim = new short[20][][][][];

        // 0: main menu. (0,0) background; (1,0) arrows and keys; (1,1..8) the selected item's caption
        anim[0] = A(
                V(F(rect(0, 0, 176, 208, MENU), centred("Main menu", 12, YELLOW),
                        rect(16, 86, 144, 34, CAPTION), rect(16, 120, 144, 2, 0x0A1428),
                        rect(50, 40, 77, 20, CELL),
                        rect(53, 43, 14, 14, TILE[0]), text(LETTERS, 0, 56, 43, WHITE, 0),
                        rect(72, 43, 14, 14, TILE[0]), text(LETTERS, 0, 75, 43, WHITE, 0),
                        rect(91, 43, 14, 14, TILE[0]), text(LETTERS, 0, 94, 43, WHITE, 0),
                        rect(110, 43, 14, 14, TILE[5]), text(LETTERS, 5, 113, 43, WHITE, 0),
                        centred("Match 3 or more!", 64, LIGHT))),
                V(F(label("<", 22, 95, YELLOW), label(">", 144, 95, YELLOW),
                                centred("4/6 choose, 5 select", 186, LIGHT)),
                        F(centred("New game", 95, WHITE)),
                        F(centred("Continue", 95, WHITE)),
                        F(centred("Exit", 95, WHITE)),
                        F(centred("About", 95, WHITE)),
                        F(centred("Help", 95, WHITE)),
                        F(centred("Sound: on", 95, WHITE)),
                        F(centred("Sound: off", 95, WHITE)),
                        F(centred("High scores", 95, WHITE))));

        // 1: play background (HUD round the board; the digits and the bottom bar paint their own
        // background, so they stay on screen in the phases that repaint only this picture),
        // level intro, layout data, and the four banner screens
        anim[1] = A(
                V(F(rect(0, 0, 176, 2, HUD),
                                data(BX, BY, 20, 20),              // grid: board x, y, tile w, h
                                data(160, 160, 0, 0),              // timer bar end x
                                data(0, 0, 176, 40),               // statusRect
                                data(BX, BY, BS, BS),              // boardRect
                                data(BX, BY, BS, BS),              // tileClipRect: the board rect
                                rect(0, 2, 48, 16, HUD), rect(88, 2, 62, 16, HUD), rect(166, 2, 10, 16, HUD),
                                rect(0, 18, 176, 22, HUD), rect(0, 40, 12, BS, HUD), rect(165, 40, 11, BS, HUD),
                                label("Score", 3, 3, HUD_TEXT), label("Level", 108, 3, HUD_TEXT),
                                label("Time", 3, 21, HUD_TEXT),
                                rect(39, 23, 122, 12, 0x8090B0), rect(40, 24, 120, 10, 0x0A1020),
                                // keeps falling tiles inside the board (narrows the clip)
                                sh(10, BX, BY - 1, BS, BS + 1, HUD >> 8, HUD & 0xFF, 255)),
                        panel(PANEL, rect(20, 66, 136, 105, BOX), centred("Press 5 to start", 176, YELLOW)),
                        F(data(20, 66, 136, 105)),                 // intro text box x, y, w, h
                        F(data(104, 193, 72, 15))),                // the lives area
                V(banner("Well done!", "Level 3 cleared")),
                V(banner("Well done!", "Level 4 cleared")),
                V(banner("Well done!", "Level 8 cleared")),
                V(banner("You won!", "All levels cleared")));

        // 2: tiles 0..14, then the removed-tile flash and the empty cell
        short[][][][] tiles = new short[16][][][];
        for (int k = 0; k < 15; k++) tiles[k] = V(tile(k));
        tiles[15] = V(F(rect(0, 0, 20, 20, CELL), rect(2, 2, 16, 16, WHITE), rect(6, 6, 8, 8, YELLOW)),
                F(rect(0, 0, 20, 20, CELL)));
        anim[2] = tiles;

        // 3: digits. (0,0..9) and (1..9,0) in the HUD; (10..19,0) in the key-9 overlay
        short[][][][] digits = new short[20][][][];
        short[][][] zero = new short[10][][];
        for (int d = 0; d < 10; d++) zero[d] = glyph(d, HUD, YELLOW);
        digits[0] = zero;
        for (int d = 1; d < 10; d++) digits[d] = V(glyph(d, HUD, YELLOW));
        for (int d = 0; d < 10; d++) digits[10 + d] = V(glyph(d, PANEL, WHITE));
        anim[3] = digits;

        anim[4] = A(V(EMPTY));

        // 5: pause
        anim[5] = A(V(F(rect(0, 0, 176, 208, MENU), rect(16, 70, 144, 68, CAPTION),
                centred("Paused", 78, YELLOW), centred("Right soft key", 98, WHITE),
                centred("to go on", 114, WHITE))));

        // 6: the intro panel shrinks away, leaving the empty board
        anim[6] = A(V(F(rect(BX, BY, BS, BS, CELL), rect(24, 52, 129, 129, PANEL)),
                F(rect(BX, BY, BS, BS, CELL), rect(48, 76, 81, 81, PANEL)),
                F(rect(BX, BY, BS, BS, CELL))));

        // 7: cursor, four bars inside the 20 x 20 cell (layer 0 [3] = tile width, layer 1 [4] = height)
        anim[7] = A(V(F(rect(0, 0, 20, 2, WHITE), rect(0, 0, 2, 20, WHITE), rect(0, 18, 20, 2, WHITE),
                rect(18, 0, 2, 20, WHITE))));

        // 8: time up
        anim[8] = A(V(panel(0x7A1E1E, centred("Time is up!", 96, WHITE), centred("Game over", 116, YELLOW))));

        // 9: menu arrows; layer 0 [6] is the left arrow's width
        lines.add("<");
        lines.add(">");
        anim[9] = A(V(F(text(LINES, lines.size() - 2, 0, 0, YELLOW, 10), text(LINES, lines.size() - 1, 0, 0, YELLOW, 10))));

        // 10: level clear
        anim[10] = A(V(panel(0x1E6A32, centred("Level clear!", 96, WHITE), centred("Well done", 116, YELLOW))));

        // 11: slide parts (frames 1..5) and slide offsets (frame 6)
        anim[11] = A(V(EMPTY, F(data(0, 0)), F(data(0, 0)), F(data(0, 0)), F(data(0, 0)), F(data(0, 0)),
                F(data(0, 0))));

        anim[12] = A(V(EMPTY));

        // 13: score popups, digits 0..9 and the plus sign; frame 10 layer 0 [6] = digit advance
        short[][][] popup = new short[11][][];
        for (int d = 0; d < 10; d++) popup[d] = F(shadowed(DIGITS, d, 0, 0, 0xFFFF40, 0));
        lines.add("+");
        popup[10] = F(data(0, 0, 0, 0, 0, 8), shadowed(LINES, lines.size() - 1, -2, 0, 0xFFFF40, 0));
        anim[13] = A(popup);

        anim[14] = A(V(EMPTY));

        // 15: hint panel, key-9 counts, key-7 legend and level text; icons and count slots per kind
        short[][] legend = join(panel(PANEL, centred("Tiles", 44, YELLOW)),
                icon(0, 20, 66), F(label("A to L: plain", 42, 67, WHITE)),
                icon(12, 20, 90), F(label("more points", 42, 91, WHITE)),
                icon(13, 20, 114), F(label("slower clock", 42, 115, WHITE)),
                icon(14, 20, 138), F(label("one more life", 42, 139, WHITE)),
                F(centred("7 = close", 176, LIGHT)));
        short[][][] icons = new short[15][][];
        short[][][] slots = new short[15][][];
        for (int k = 0; k < 15; k++) {
            icons[k] = icon(k, cx(k), cy(k));
            slots[k] = F(marker(cx(k) + 19, cy(k)), marker(cx(k) + 27, cy(k)));
        }
        anim[15] = A(
                V(F(rect(0, 193, 176, 15, HUD), label("7 goal  9 count", 3, 193, HUD_TEXT)),
                        panel(PANEL, centred("Tiles collected", 44, YELLOW), centred("9 = close", 176, LIGHT)),
                        legend,
                        panel(PANEL, centred("Level goal", 44, YELLOW), centred("2/8 scroll, 7 next", 176, LIGHT),
                                rect(20, 66, 136, 105, BOX))),     // layer 4: level text box
                icons, slots);

        // 16: HUD layout. (0,0) layers 1 and 3: level digits; (1,0): score digit slots; (2,*): timer bar
        anim[16] = A(
                V(F(data(0, 0), data(150, 2), data(0, 0), data(158, 2))),
                V(F(marker(48, 2), marker(56, 2), marker(64, 2), marker(72, 2), marker(80, 2))),
                V(F(rect(40, 25, 0, 8, 0x40D060)), F(rect(40, 25, 0, 8, 0xF04040))));

        // 17: a life, and the five life positions (the first marker is the fifth life)
        anim[17] = A(V(F(rect(0, 0, 10, 10, 0xE0304A), rect(2, 2, 6, 6, 0xFF9AAE))),
                V(F(marker(116, 196), marker(128, 196), marker(140, 196), marker(152, 196), marker(164, 196))));

        anim[18] = A(V(EMPTY));

        // 19: please wait
        anim[19] = A(V(F(rect(0, 0, 176, 208, MENU), centred("Please wait", 96, WHITE))));

        write(new File(args[0]), anim, texts());
    }

    static String[][] texts() {
        String[][] t = new String[25][];
        // 0: menu labels (two leading digits pick the caption), on/off, and unused entries
        t[0] = new String[] { "01 New game", "02 Sound", "03 Vibration", "04 About", "05 Help", "06 Exit",
                "On", "Off", "", "", "", "", "", "14 High scores", "", "16 Continue", "", "", "", "", "" };
        t[1] = new String[] { "ABOUT", " ", "A puzzle game of", "matching tiles.", " ",
                "Swap tiles to make", "lines of three or more", "and clear all ten", "levels before the",
                "clock runs out.", " ", "2/8 scroll, 5 back" };
        t[2] = new String[] { "HELP", " ", "Swap two tiles that", "touch to make a line of", "3 or more of one kind.",
                "Matched tiles are", "counted for each kind.", "Collect enough of each", "kind before the clock",
                "runs out. Each move", "fills the clock again.", "Counts add up over all", "levels.", " ",
                "KEYS", "2 4 6 8 or arrows: move", "5 or Enter: select, then", "a direction swaps", "0: restart the level",
                "(costs a life)", "7: level goal, tile", "legend, close", "9: tile counts", "Left soft key: menu",
                "(Continue goes back)", "Right soft key: pause", " ", "TILES", "A to L: plain tiles",
                "$: more points", "T: slower clock for", "one move", "+: one more life", " ", "2/8 scroll, 5 back" };
        // 3..6: lines scrolled after levels 3, 4, 8 and 10
        t[3] = new String[] { "Next: T tiles slow the clock, + tiles give a life." };
        t[4] = new String[] { "You are almost halfway there. Keep going!" };
        t[5] = new String[] { "Only two levels to go. The clock is fast now!" };
        t[6] = new String[] { "You have cleared every level of the game!" };
        // 7..16: goal of each level, one line per entry
        t[7] = new String[] { "Make lines of 3 or", "more to clear tiles.", "Goal: collect 30", "tiles each of any",
                "2 kinds.", "" };
        t[8] = new String[] { "Goal: collect 30", "tiles each of any", "4 kinds." };
        t[9] = new String[] { "New: $ tiles give", "more points.", "Goal: 30 each of 6", "plain kinds and", "more than 10 $." };
        t[10] = new String[] { "New: T slows the", "clock, + gives a life.", "Goal: 30 each of 10",
                "plain kinds, more", "than 15 $, 10 T and", "10 +." };
        t[11] = new String[] { "Goal: 30 each of all", "12 plain kinds, more", "than 30 $, 20 T and", "20 +." };
        t[12] = new String[] { "Goal: 60 each of 2", "plain kinds, more", "than 40 $, 30 T and", "30 +." };
        t[13] = new String[] { "The clock is faster.", "Goal: 60 each of 4", "plain kinds, more",
                "than 50 $, 40 T and", "40 +." };
        t[14] = new String[] { "Goal: 60 each of 6", "plain kinds, more", "than 60 $, 60 T and", "60 +." };
        t[15] = new String[] { "Goal: 60 each of all", "12 plain kinds, more", "than 80 $, 80 T and", "80 +." };
        t[16] = new String[] { "Last level!", "Goal: 99 tiles of", "every kind, all 15." };
        t[17] = new String[] { "Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Level 6", "Level 7",
                "Level 8", "Level 9", "Level 10", "The end" };
        t[18] = new String[0];
        t[19] = new String[] { "-", "-", "-", "-", "-", "-", "-" };
        t[20] = new String[] { "The game." };
        t[21] = new String[] { "1st", "2nd", "3rd", "4th", "5th" };
        t[DIGITS] = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        t[LETTERS] = LETTER;
        t[LINES] = lines.toArray(new String[0]);
        return t;
    }

    // Writes the chunks: 4 durations, 1 images (none), 2 texts, 3 node tree, 6 layers.
    static void write(File out, short[][][][][] anim, String[][] texts) throws IOException {
        int nv = 0, nf = 0;
        for (int a = 0; a < 20; a++) {
            nv += anim[a].length;
            for (int v = 0; v < anim[a].length; v++) nf += anim[a][v].length;
        }
        int n = 20 + nv + nf;
        short[] ns = new short[n], ne = new short[n];
        byte[] durations = new byte[nf];
        ArrayList<short[]> layers = new ArrayList<short[]>();
        int vi = 20, fi = 20 + nv;
        for (int a = 0; a < 20; a++) {
            ns[a] = (short) vi;
            ne[a] = (short) (vi + anim[a].length - 1);
            for (int v = 0; v < anim[a].length; v++, vi++) {
                ns[vi] = (short) fi;
                ne[vi] = (short) (fi + anim[a][v].length - 1);
                for (int f = 0; f < anim[a][v].length; f++, fi++) {
                    ns[fi] = (short) layers.size();
                    for (int l = 0; l < anim[a][v][f].length; l++) layers.add(anim[a][v][f][l]);
                    ne[fi] = (short) (layers.size() - 1);
                    durations[fi - 20 - nv] = (byte) (a == 6 ? 2 : 1);
                }
            }
        }
        out.getAbsoluteFile().getParentFile().mkdirs();
        DataOutputStream o = new DataOutputStream(new FileOutputStream(out));
        try {
            o.writeShort(5);
            o.writeByte(4);
            o.writeShort(durations.length);
            o.write(durations);
            o.writeByte(1);
            o.writeShort(0);
            o.writeByte(2);
            o.writeShort(texts.length);
            for (int i = 0; i < texts.length; i++) {
                o.writeShort(texts[i].length);
                for (int j = 0; j < texts[i].length; j++) o.writeUTF(texts[i][j]);
            }
            o.writeByte(3);
            o.writeShort(n);
            for (int i = 0; i < n; i++) o.writeShort(ns[i]);
            o.writeShort(n);
            for (int i = 0; i < n; i++) o.writeShort(ne[i]);
            o.writeByte(6);
            o.writeShort(layers.size());
            for (int i = 0; i < layers.size(); i++) {
                short[] l = layers.get(i);
                o.writeShort(l.length);
                for (int j = 0; j < l.length; j++) o.writeShort(l[j]);
            }
        } finally {
            o.close();
        }
    }
}
