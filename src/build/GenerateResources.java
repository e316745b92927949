/*
 * Build-time generator of the ten resource files "0" ... "9" that the game reads from the root of
 * its JAR. pom.xml runs it in the generate-resources phase as a single-file source program:
 *
 *   java src/build/GenerateResources.java <outputDir>
 *
 * Generated placeholder data: the art is blank placeholders, each picture a rectangle filled with
 * one colour index (so one colour per picture, chosen by its palette), and each tone is a few
 * bytes. The texts, tables, menu nodes and action lists below are the game's menu data, written
 * out readably. Byte layouts, indexes and size caps follow what GameCanvas and MenuScreen read.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class GenerateResources {

  public static void main(String[] args) throws Exception {
    // menus() must run before config(), which writes the node list and action tables it fills. It
    // also adds the option labels counted by the text checks.
    menus();
    // The array index becomes the file name, so this order must match the resource numbers.
    // config() builds last and sets textBytes, which the checks below read.
    byte[][] files = {
      court(), matchFont(), title(), menuPictures(), menuFont(),
      matchExtras(), ball(), palettes(), players(), config()
    };
    // Self-check of the hard limits the code sets (picture caps are checked as each picture is
    // made, palette and table offsets by padTo); any failure fails the build.
    check(textBytes <= 1776, "string table is " + textBytes + " bytes (max 1776)");
    // 560 shorts is the room from byte 1776 to the directory at 2896: (2896 - 1776) / 2.
    check(nodes.size() <= 560, "node data is " + nodes.size() + " shorts (max 560)");
    // Ids 117-124 hold the eight names, so every menu text, the option labels included, must end
    // by 116.
    check(nextText <= 117, "menu texts run into the player names at 117");
    if (!errors.isEmpty()) {
      errors.forEach(e -> System.err.println("GenerateResources: " + e));
      // This exits before any file is written, so a failed check leaves the output directory
      // untouched.
      System.exit(1);
    }
    Path dir = Path.of(args[0]);
    Files.createDirectories(dir);
    for (int i = 0; i < files.length; i++) {
      Files.write(dir.resolve(String.valueOf(i)), files[i]);
    }
  }

  static final List<String> errors = new ArrayList<>();

  static void check(boolean ok, String problem) {
    if (!ok) errors.add(problem);
  }

  /** Big-endian byte sink, as read by DataInputStream. */
  static class Out {
    final ByteArrayOutputStream b = new ByteArrayOutputStream();
    Out u8(int v) { b.write(v); return this; }
    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so this writes the two low bytes high
     * first. Negative values come out in two's complement, e.g. -32767 as 0x80 0x01.
     */
    Out s16(int v) { b.write(v >> 8); b.write(v); return this; }
    Out s32(int v) { s16(v >> 16); return s16(v); }
    Out bytes(byte[] v) { b.writeBytes(v); return this; }
    int size() { return b.size(); }
    Out padTo(int offset) {
      // Data already past offset cannot be moved back. The overrun is recorded instead, and main
      // then fails before writing any file.
      check(size() <= offset, "data runs past byte " + offset);
      while (size() < offset) u8(0);
      return this;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Animation files "0"-"6", "8": a header, pictures (all 2 bits per pixel here), animations.

  static final boolean LOOP = true, ONCE = false;

  static class AnimFile {
    final int cap; // the largest picture (pixels) the pixel buffer that draws it takes
    final Out pictures = new Out(), anims = new Out();
    int pictureCount, animCount, frameCount;

    AnimFile(int cap) { this.cap = cap; }

    /** A w x h rectangle of one colour index, drawn at (x + ox, y + oy); returns its number. */
    int rect(int w, int h, int ox, int oy, int colour) { return rect(w, h, ox, oy, colour, cap); }

    int rect(int w, int h, int ox, int oy, int colour, int cap) {
      // This rounds up at 2 bits per pixel, so a 3x5 glyph's 15 pixels take 2 shorts.
      int shorts = (w * h + 7) / 8; // 8 pixels per short
      check(w > 0 && h > 0 && shorts * 8 <= cap,
          "picture " + pictureCount + " (" + w + "x" + h + ") is over its cap " + cap);
      pictures.s16(shorts).s16(w).s16(h).s16(ox).s16(oy);
      // 0x5555 holds 01 in each of the eight 2-bit fields, so multiplying by a colour 0-3 puts
      // that index in every pixel; colour 3 gives 0xFFFF. A colour above 3 would carry into the
      // next field.
      for (int i = 0; i < shorts; i++) pictures.s16(colour * 0x5555); // every pixel = colour
      return pictureCount++;
    }

    /** Copy record: the same picture as the earlier picture src of this file. */
    int copy(int src) {
      // A copy is one short with bit 14 set and no pixel data. A rect's first short is its size,
      // at most 2048 here (the 128x128 background), so it stays below 0x4000. src is not checked
      // against pictureCount.
      pictures.s16(0x4000 | src);
      return pictureCount++;
    }

    /** An animation of frames given as (picture, duration in 50 ms ticks) pairs, at offset 0. */
    void anim(boolean loop, int... pictureDuration) {
      int frames = pictureDuration.length / 2;
      // The frame count sits in the high byte, so an animation has at most 255 frames. Each frame
      // is then an offset and picture << 8 | ticks, and both must fit a byte; SERVE's (reach = 2,
      // 1) gives 0x0201.
      anims.s16(frames << 8 | (loop ? 1 : 0));
      for (int i = 0; i < pictureDuration.length; i += 2) {
        // Frames can only name pictures added earlier, so every picture must come before the
        // animations that use it.
        check(pictureDuration[i] < pictureCount, "frame of a missing picture");
        anims.s16(0).s16(pictureDuration[i] << 8 | pictureDuration[i + 1]);
      }
      frameCount += frames;
      animCount++;
    }

    byte[] bytes() {
      return new Out().s16(2).s16(animCount).s16(frameCount).s16(pictureCount)
          .bytes(pictures.b.toByteArray()).bytes(anims.b.toByteArray()).b.toByteArray();
    }
  }

  /** "0": court tiles, three 72x48 bands (rows of the 144x144 court image, see TILES). */
  static byte[] court() {
    AnimFile f = new AnimFile(10368);
    for (int band = 0; band < 3; band++) f.rect(72, 48, 0, 48 * band, 1);
    return f.bytes();
  }

  /** "1": match font, glyph of character c = picture c - 32, pictures 0-151. */
  static byte[] matchFont() {
    AnimFile f = new AnimFile(768);
    // 4x6 blocks; offset x 3 leaves a 1 px gap at the match's text spacing of -2.
    int glyph = f.rect(4, 6, 3, 0, 1); // picture 0 (' ', never drawn) is copied by every glyph
    // This makes 151 copies after picture 0, 152 pictures in all, so the highest character is 183
    // (151 + 32).
    for (int c = 33; c < 32 + 152; c++) f.copy(glyph);
    return f.bytes();
  }

  /** "2": title pictures, drawn with @1040 variants 0, 1, 0. */
  static byte[] title() {
    AnimFile f = new AnimFile(5120);
    f.rect(120, 24, 0, 0, 1); // 0: title logo at (0..4, 49..52)
    f.rect(16, 16, 0, 0, 1);  // 1: tile, rotated into the 32x32 background pattern
    f.rect(44, 12, 0, 0, 1);  // 2: title strip at (41..43, 90..91)
    return f.bytes();
  }

  /** "3": menu pictures (@272 variant in brackets). */
  static byte[] menuPictures() {
    AnimFile f = new AnimFile(5120);
    int mark = f.rect(24, 8, 0, 0, 1);     // 0: loading mark at (2,115) [3]
    int hero = f.rect(32, 48, 0, 0, 1);    // 1: character 0 on the player choice (node 2) [1]
    f.copy(hero);                          // 2: character 1 [2]
    f.rect(128, 10, 0, 0, 1);              // 3: title top strip at (0,0) [13]
    f.rect(96, 48, 0, 0, 1);               // 4: title picture at (16,33) [9]
    for (int i = 5; i < 12; i++) f.copy(mark); // 5-11: not used
    int hud = f.rect(36, 14, 0, 0, 1);     // 12: HUD at (85,6) for character 0 [8]
    f.copy(hud);                           // 13: HUD for character 1 [7]
    f.rect(60, 14, 0, 0, 1);               // 14: title word at (34,12) [10]
    return f.bytes();
  }

  // Menu font metrics: 3x5 blocks; offset x 4 leaves a 1 px gap at the menu spacing of -3.
  static final int GLYPH_W = 3, GLYPH_H = 5, GLYPH_X = 4;

  /** "4": menu font (glyph of character c = picture c - 31), logo and menu background. */
  static byte[] menuFont() {
    AnimFile f = new AnimFile(5120);
    // This picture and the background pass 17424 instead of the file's cap of 5120, because the
    // 128x128 background needs 16384 pixels.
    f.rect(24, 6, 0, 0, 1, 17424);                  // 0: logo at (60,2), @912 variant 5
    int glyph = f.rect(GLYPH_W, GLYPH_H, GLYPH_X, 0, 1); // 1: ' ' (never drawn), copied below
    // The 236 copies are pictures 2-237, so glyphs cover characters 33 to 268 (237 + 31).
    for (int p = 2; p < 238; p++) f.copy(glyph);    // 2-237: glyphs of characters 33-268
    f.rect(128, 128, 0, 0, 1, 17424);               // 238: background, @912 variant 4
    return f.bytes();
  }

  /** Width of a menu-font label, as drawFontText measures it with spacing -3. */
  static int labelWidth(String s) {
    // A space moves x by 3 without widening the label. A glyph ends 7 px past x (offset 4 plus
    // width 3) and moves x on by 4. For "1 SET" the right edges are 7, 14, 18 and 22, so the width
    // is 22.
    int x = 0, right = 0;
    for (char c : s.toCharArray()) {
      if (c == ' ') {
        x += 3;
      } else {
        right = x + GLYPH_X + GLYPH_W;
        x = right - 3;
      }
    }
    // Returns the last glyph's right edge: a trailing space adds nothing, and an empty or
    // all-space label gives 0.
    return right;
  }

  /** "5": match extras (@736 variants). */
  static byte[] matchExtras() {
    AnimFile f = new AnimFile(768);
    f.rect(64, 4, -32, -4, 1);           // 0: court sprite of animation 0 [0]
    int icon = f.rect(24, 10, 0, 0, 1);  // 1: pause icon at (2,115) [1]
    f.rect(8, 22, 0, 0, 1);              // 2: power-bar background [2, or 3 on surface 1]
    f.copy(icon);                        // 3: pause icon at (101,115) [1]
    f.anim(LOOP, 0, 10);                 // animation 0: the court sprite
    return f.bytes();
  }

  /** "6": ball, shadows and marks, one picture and animation each (@1008 colour indexes). */
  static byte[] ball() {
    AnimFile f = new AnimFile(768);
    int[][] pictures = { // w, h, colour index: 1 ball, 2 shadow, 3 mark
      {6, 3, 3}, // 0: bounce spot (plays once)
      {12, 4, 2}, // 1: player shadow
      {4, 4, 1}, // 2: not played
      {6, 3, 3}, // 3: bounce mark at the hit point (plays once, variant 1)
      {8, 3, 3}, // 4: serve-position marker (variant 1)
      {5, 3, 3}, // 5: landing-point marker
      {2, 2, 1}, // 6: ball trail
      {3, 2, 2}, // 7: ball shadow
      {3, 3, 1}, // 8: ball
    };
    // Offsets centre each picture on its position. Division rounds toward zero, so the 5x3 marker
    // is drawn from (-2, -1).
    for (int[] p : pictures) f.rect(p[0], p[1], -p[0] / 2, -p[1] / 2, p[2]);
    // Animation a shows picture a for 8 ticks; only the bounce spots 0 and 3 play once.
    for (int a = 0; a < 9; a++) f.anim(a == 0 || a == 3 ? ONCE : LOOP, a, 8);
    return f.bytes();
  }

  // "8": players. Animations, numbered as ANIM_TABLE uses them.
  static final int STAND = 0, RUN = 1, SERVE = 2, SWING = 3, HIT = 4, TOSS = 5;

  static byte[] players() {
    AnimFile f = new AnimFile(768);
    int stand = f.rect(10, 24, -5, -24, 1); // feet at the entity position
    int run = f.rect(12, 22, -6, -22, 1);
    int reach = f.rect(10, 28, -5, -28, 1);
    int swing = f.rect(16, 22, -8, -22, 1);
    int hit = f.rect(18, 22, -9, -22, 1);
    f.anim(LOOP, stand, 4);              // STAND
    f.anim(LOOP, run, 2, stand, 2);      // RUN
    f.anim(ONCE, reach, 1, swing, 6);    // SERVE: ball struck on frame 1, so frame 0 is short
    f.anim(ONCE, swing, 3);              // SWING (start)
    f.anim(ONCE, hit, 4);                // HIT
    f.anim(ONCE, reach, 10);             // TOSS
    return f.bytes();
  }

  // ---------------------------------------------------------------------------------------------
  // "7": palette blocks at fixed offsets. Index 0 is transparent; the other entries repeat the
  // palette's colours (ARGB4444 0xFRGB), so index 1 is each palette's main colour.

  static byte[] palettes() {
    Out o = new Out();
    block(o, 0, 4, one(0xFE33, 0xF36E, 0xF3B3, 0xFEB3, 0xFB3E, 0xF3CC, 0xFEE4, 0xF999)); // players
    block(o, 272, 4, one(0xFFFF, 0xFE33, 0xF36E, 0xFFE0, 0xF888, 0xF888, 0xF888, 0xF36E, // menu
        0xFE33, 0xF3A3, 0xFFD0, 0xF888, 0xF888, 0xFF80));                              // pictures
    block(o, 736, 4, one(0xFEEE, 0xFFE0, 0xF222, 0xF444));           // match extras
    block(o, 912, 4, one(0xFFE0, 0xF000, 0xFFFF, 0xF000, 0xF9BE, 0xFFD0)); // menu font, background
    block(o, 976, 4, one(0xFFFF, 0xF00A));                           // match font
    block(o, 1008, 4, new int[] {0xFFF4, 0xF333, 0xFFFF},            // ball, shadow, mark
        new int[] {0xFFF4, 0xF333, 0xFF22});
    block(o, 1040, 16, one(0xFFD0, 0xF262));                         // title
    // The nine palettes are three bands per surface, so TILES' variant plus 3 x surface selects
    // them. The grass middle band is 1 + 3 = 4, 0xF3A3.
    block(o, 1120, 4, one(0xFA41, 0xFC63, 0xFD85,                    // court bands: clay,
        0xF282, 0xF3A3, 0xF5C5, 0xF248, 0xF36A, 0xF58C));            // grass, hard
    return o.b.toByteArray();
  }

  /** Single-colour palettes. */
  static int[][] one(int... colours) {
    int[][] p = new int[colours.length][];
    for (int i = 0; i < colours.length; i++) p[i] = new int[] {colours[i]};
    return p;
  }

  /** A block: stride, count, then each palette (entry 0 transparent, the rest its colours). */
  static void block(Out o, int offset, int stride, int[]... palettes) {
    // A block takes 4 + count x stride x 2 bytes and must end before the next offset. Players use
    // 4 + 8 x 4 x 2 = 68 bytes before 272, and the title block runs from 1040 to 1108 before 1120.
    o.padTo(offset).s16(stride).s16(palettes.length);
    for (int[] p : palettes) {
      o.s16(0x0000);
      // Entries take the palette's colours in order, and the last colour repeats once they run
      // out. A single colour c at stride 4 gives transparent, c, c, c; at the title's stride 16, c
      // fills 15 entries.
      for (int i = 1; i < stride; i++) o.s16(p[Math.min(i, p.length) - 1]);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // "9": texts. Ids 2-37 are fixed by the match code; menu texts take the free ids from 38 on;
  // 117-124 are the eight player names. Ids without a text are empty.

  static final String[] TEXTS = new String[125];
  /**
   * This must stay above the T_ constants, because static initialisers run in text order. Moved
   * below them, text() would start at 0 over the match texts, and this line would then reset the
   * counter to 38.
   */
  static int nextText = 38;
  static int textBytes;

  static int text(String s) {
    TEXTS[nextText] = s;
    return nextText++;
  }

  static {
    String[] match = {
      null, null,                    // 0, 1: not used
      "OUT", "OUT",                  // 2: ball out, 3: bounce on the hitter's own half
      "GAME", "SET",                 // 4, 5: top line of the score after a game / set
      "FAULT", "DOUBLE FAULT",       // 6, 7
      "DEUCE",                       // 8
      "PTS", "GAMES", "SETS",        // 9-11: pause box headers
      "CHANGE", "ENDS",              // 12, 13
      "TIE", "BREAK",                // 14, 15
      "GAME SET", "AND MATCH",       // 16, 17: end of the match
      "BREAK", "POINT",              // 18, 19
      "SET", "POINT",                // 20, 21
      "GAME", "POINT",               // 22, 23
      "MATCH", "POINT",              // 24, 25
      "QUIT", "RESUME",              // 26, 27: pause menu
      null, null,                    // 28, 29: not used
      "PRESS A KEY",                 // 30: title prompt (system font)
      null,                          // 31: not used
      "RESULT", "SETS", "GAMES",     // 32-34: result box
      "YOU WIN", "YOU LOSE", "YOU QUIT", // 35-37: result banners
    };
    // match needs exactly one entry per id 0-37. Entries past 37 would be overwritten by the menu
    // texts, and a missing entry would leave its id without a text.
    System.arraycopy(match, 0, TEXTS, 0, match.length);
  }

  static final String[] NAMES = {"ALEX", "BORIS", "CARL", "DAVE", "ERIK", "FRANK", "GREG", "HANS"};

  // Menu texts: node headers, buttons, dialog lines.
  static final int T_MAIN = text("TENNIS"), T_PLAYER = text("PLAYER"),
      T_MATCH = text("MATCH"), T_TOURNAMENT = text("TOURNAMENT"), T_SEASON = text("SEASON"),
      T_OPTIONS = text("OPTIONS"), T_CONTINUE = text("CONTINUE"), T_NEW = text("NEW"),
      T_NEXT_ROUND = text("NEXT ROUND"), T_PLAY = text("PLAY"), T_PLACE = text("?"),
      T_QUARTER = text("QUARTERS"), T_SEMI = text("SEMI FINAL"), T_FINAL = text("FINAL"),
      T_WELL_DONE = text("WELL DONE"), T_YOU_WON = text("YOU WON"),
      T_ROUND_WON = text("ROUND WON"), T_CHAMPION = text("CHAMPION"),
      T_SEASON_WON = text("SEASON WON"), T_YOU_LOST = text("YOU LOST"), T_VS = text("VS");

  // ---------------------------------------------------------------------------------------------
  // "9": menu nodes. A node's key is 0x8000 | n; a record is id, x, y, a, b.

  static final int MAIN = 1, PLAYERS = 2, TOURNEY = 3, SEASON = 4, FINAL = 7, OPTIONS = 12,
      NEXT_ROUND = 14, QUARTER = 15, SEMI = 16, HIGHEST_NODE = 16;
  static final int BACK = 0xFF, DEAL = 0xFE; // goto targets: back (pop), deal the bracket again

  // Item ids (1-127; not 0, the id of header and node-type sprites).
  static final int I_MATCH = 1, I_TOURNAMENT = 2, I_SEASON = 3, I_OPTIONS = 4,
      I_HERO0 = 5, I_HERO1 = 6, I_T_CONTINUE = 7, I_T_NEW = 8, I_S_CONTINUE = 9, I_S_NEW = 10,
      I_NEXT = 11, I_PLAY = 20, I_OPTION0 = 30;
  static final int[] KEY_PLACES = {21, 22, 23, 24, 25, 26, 27, 28}; // bracket slots 0-7

  static int key(int node) {
    return -32768 + node; // s16 0x80nn; as an int 0xFFFF80nn, the sign-extended key
  }

  record Item(int kind, int id, int x, int y, int a, int b) {}

  /** Kind 0: picture `picture` of "3" at (x, y), with @272 variant `variant`. */
  static Item picture(int id, int x, int y, int picture, int variant) {
    return new Item(0, id, x, y, picture, variant);
  }

  /** Kind 1: a button box at (x, y), `width` wide, with text `text` centred in it. */
  static Item button(int id, int x, int y, int width, int text) {
    // The record's order differs from the parameters: a holds the text and b the width, just as
    // picture() puts the picture in a and the variant in b.
    return new Item(1, id, x, y, text, width);
  }

  static final List<Integer> nodes = new ArrayList<>(); // nodeData, 560 shorts at byte 1776

  static {
    nodes.add(HIGHEST_NODE);
    nodes.add(0); // not read
    for (int n = 0; n <= HIGHEST_NODE; n++) nodes.add(0); // record offsets, set by node()
  }

  /** A node record: its kind-0 items, then its kind-1 items. */
  static void node(int n, Item... items) {
    int idx = nodes.size();
    // Offsets count shorts from the start of nodeData and are stored low byte first. MAIN's record
    // is the first one written and starts after the 19 header shorts (highest node, reserved, 17
    // offsets), so slot 3 gets 19, stored as 0x1300. A node without a record keeps offset 0.
    nodes.set(2 + n, (idx & 0xFF) << 8 | idx >> 8); // the offset is stored byte-swapped
    nodes.add(n); // not read
    for (int kind = 0; kind < 2; kind++) {
      int countAt = nodes.size();
      nodes.add(0);
      for (Item i : items) {
        if (i.kind() != kind) continue;
        nodes.addAll(List.of(i.id(), i.x(), i.y(), i.a(), i.b()));
        nodes.set(countAt, nodes.get(countAt) + 1);
      }
    }
  }

  // Short tables (types 9-12, 18) and action tables (types 13-17).
  static final List<Integer> nodeTypes = new ArrayList<>(), groupTable = new ArrayList<>(),
      navModes = new ArrayList<>(), backgrounds = new ArrayList<>(), itemLists = new ArrayList<>(),
      itemActions = new ArrayList<>(), moveActions = new ArrayList<>(),
      selectActions = new ArrayList<>(), backActions = new ArrayList<>(),
      enterActions = new ArrayList<>();

  /** Type (99: back pops; others: back quits) and header text of a node. */
  static void describe(int n, int type, int header) {
    nodeTypes.addAll(List.of(key(n), type));
    backgrounds.addAll(List.of(key(n), header));
  }

  /** The node's selectable items as one row. */
  static void group(int n, int... ids) {
    groupTable.add(key(n));
    for (int id : ids) groupTable.add(id);
    groupTable.add(-1);
  }

  /** The node's selectable items in several rows, each row starting with -2. */
  static void rows(int n, List<List<Integer>> rows) {
    groupTable.add(key(n));
    for (List<Integer> row : rows) {
      groupTable.add(-2);
      groupTable.addAll(row);
    }
    groupTable.add(-1);
  }

  /** An action list: key (node key or item id), words, -1. */
  static void on(List<Integer> table, int key, int... words) {
    // Every list ends with -1, which shorts() writes as 0xFFFF and ints() as 0xFFFFFFFF.
    table.add(key);
    for (int w : words) table.add(w);
    table.add(-1);
  }

  // Action words: command in bits 31-28, index byte, value byte.
  static int ifEq(int index, int value) { return 0x10000000 | index << 8 | value & 0xFF; }
  /**
   * The command sits in bits 31-28. Values from 0x80000000 up, such as START_MATCH and store(),
   * are negative Java ints, and s32 writes them bit for bit.
   */
  static final int ELSE = 0x20000000, END = 0x30000000, START_MATCH = 0x90000000;
  static int copyByte(int to, int from) { return 0x50000000 | to << 8 | from; }
  static int select(int item) { return 0x60000000 | item << 8 | 1; }
  static int mark(int item) { return 0x60000000 | item << 8 | 14; }
  static int store(int index, int value) { return 0x80000000 | index << 8 | value & 0xFF; }

  /**
   * DEAL (0xFE) and BACK (0xFF) share the byte that holds node numbers.
   */
  static int gotoNode(int n, boolean keepHistory) {
    return 0x70000000 | n << 8 | (keepHistory ? 1 : 0);
  }

  /** Dialog list (type 18): key 32768-32773, text ids, 257. */
  static void list(int key, int... texts) {
    itemLists.add(key);
    for (int t : texts) itemLists.add(t);
    // 257 ends a dialog list, and 256 and 259 name the two players rather than text ids, so real
    // text ids must avoid these three values.
    itemLists.add(257);
  }

  static final int PLAYER_NAME = 259, OPPONENT_NAME = 256;

  /** Options: one row per setting: save byte, then (value, button text) for each choice. */
  static final Object[][] OPTION_ROWS = {
    {1, 1, "1 SET", 3, "3 SETS"},                 // sets per match
    {2, 2, "2 GAMES", 6, "6 GAMES"},              // games per set
    {3, 0, "CLAY", 1, "GRASS", 2, "HARD"},        // court surface
    {4, 0, "EASY", 1, "MEDIUM", 2, "HARD"},       // difficulty
    {46, 1, "ENDS ON", 0, "ENDS OFF"},            // change of ends
    {7, 1, "SOUND ON", 0, "SOUND OFF"},           // sound
    {8, 1, "VIBRA ON", 0, "VIBRA OFF"},           // vibration
  };

  static void menus() {
    // Node 1: main menu, a root (type 100: back quits). Each mode stores saveData[0].
    node(MAIN,
        button(I_MATCH, 32, 30, 64, T_MATCH),
        button(I_TOURNAMENT, 32, 44, 64, T_TOURNAMENT),
        button(I_SEASON, 32, 58, 64, T_SEASON),
        button(I_OPTIONS, 32, 72, 64, T_OPTIONS));
    describe(MAIN, 100, T_MAIN);
    group(MAIN, I_MATCH, I_TOURNAMENT, I_SEASON, I_OPTIONS);
    on(itemActions, I_MATCH, store(0, 1), gotoNode(PLAYERS, true));
    on(itemActions, I_TOURNAMENT, store(0, 2), gotoNode(TOURNEY, true));
    on(itemActions, I_SEASON, store(0, 3), gotoNode(SEASON, true));
    on(itemActions, I_OPTIONS, gotoNode(OPTIONS, true));

    // Node 2: choice of the two characters (pictures 1 and 2 of "3"), saveData[5].
    node(PLAYERS, picture(I_HERO0, 20, 44, 1, 1), picture(I_HERO1, 76, 44, 2, 2));
    describe(PLAYERS, 99, T_PLAYER);
    group(PLAYERS, I_HERO0, I_HERO1);
    on(enterActions, key(PLAYERS), ifEq(5, 0), select(I_HERO0), ELSE, select(I_HERO1), END);
    on(moveActions, I_HERO0, store(5, 0));
    on(moveActions, I_HERO1, store(5, 1));
    on(itemActions, I_HERO0, store(5, 0), store(54, 1), START_MATCH);
    on(itemActions, I_HERO1, store(5, 1), store(54, 1), START_MATCH);

    // Nodes 3 and 4: tournament and season, continue or start anew, then deal the bracket.
    node(TOURNEY, button(I_T_CONTINUE, 32, 40, 64, T_CONTINUE), button(I_T_NEW, 32, 56, 64, T_NEW));
    describe(TOURNEY, 99, T_TOURNAMENT);
    group(TOURNEY, I_T_CONTINUE, I_T_NEW);
    on(itemActions, I_T_CONTINUE, gotoNode(DEAL, true));
    on(itemActions, I_T_NEW, store(19, 0), gotoNode(DEAL, true));
    node(SEASON, button(I_S_CONTINUE, 32, 40, 64, T_CONTINUE), button(I_S_NEW, 32, 56, 64, T_NEW));
    describe(SEASON, 99, T_SEASON);
    group(SEASON, I_S_CONTINUE, I_S_NEW);
    on(itemActions, I_S_CONTINUE, gotoNode(DEAL, true));
    on(itemActions, I_S_NEW, store(36, 0), store(43, 0), store(44, 0), gotoNode(DEAL, true));

    // Nodes 15, 16, 7: quarter final, semi final, final. PLAY starts the bracket match.
    bracket(QUARTER, 4, T_QUARTER);
    bracket(SEMI, 2, T_SEMI);
    bracket(FINAL, 1, T_FINAL);
    // saveData[54] becomes 3 when saveData[0] is 3 (season) and 2 otherwise; the character buttons
    // store 1.
    on(itemActions, I_PLAY, ifEq(0, 3), store(54, 3), ELSE, store(54, 2), END, START_MATCH);

    // Node 14: next season round (entered after a won season final). AI level = round number.
    node(NEXT_ROUND, button(I_NEXT, 32, 50, 64, T_NEXT_ROUND));
    describe(NEXT_ROUND, 99, T_SEASON);
    group(NEXT_ROUND, I_NEXT);
    // saveData[43] takes the value of saveData[44] on entry.
    on(enterActions, key(NEXT_ROUND), copyByte(43, 44));
    on(selectActions, key(NEXT_ROUND), gotoNode(DEAL, false)); // empty history: don't keep it

    // Node 12: options, a root with list navigation; back returns to the main menu.
    List<Item> buttons = new ArrayList<>();
    List<List<Integer>> rows = new ArrayList<>();
    List<Integer> marks = new ArrayList<>(), selectRow0 = new ArrayList<>();
    int id = I_OPTION0;
    for (int r = 0; r < OPTION_ROWS.length; r++) {
      Object[] row = OPTION_ROWS[r];
      int saveByte = (Integer) row[0], total = -4;
      // Each button adds its width (label + 6) and a 4 px gap; starting from -4 drops the last
      // gap. Row 0 gives (22 + 10) + (26 + 10) - 4 = 64, which centres at x = (128 - 64) / 2 = 32.
      for (int c = 2; c < row.length; c += 2) total += labelWidth((String) row[c]) + 6 + 4;
      int x = (128 - total) / 2, y = 24 + 13 * r;
      List<Integer> ids = new ArrayList<>();
      // id runs on across rows, so the option buttons are 30-45 in row order: row 0 is 30 and 31,
      // and vibration is 44 and 45.
      for (int c = 1; c < row.length; c += 2, id++) {
        int value = (Integer) row[c];
        String label = (String) row[c + 1];
        int width = labelWidth(label) + 6;
        // Every label gets a fresh text id, even a repeated one such as "HARD".
        buttons.add(button(id, x, y, width, text(label)));
        x += width + 4;
        ids.add(id);
        on(itemActions, id, store(saveByte, value));
        marks.addAll(List.of(ifEq(saveByte, value), mark(id), END));
        if (r == 0) selectRow0.addAll(List.of(ifEq(saveByte, value), select(id), END));
      }
      rows.add(ids);
    }
    node(OPTIONS, buttons.toArray(new Item[0]));
    describe(OPTIONS, 100, T_OPTIONS);
    rows(OPTIONS, rows);
    navModes.addAll(List.of(key(OPTIONS), 1));
    // The row-0 selection goes after all the marks. Entering options therefore marks every stored
    // choice first, then selects row 0's stored choice.
    marks.addAll(selectRow0);
    on(enterActions, key(OPTIONS), marks.stream().mapToInt(Integer::intValue).toArray());
    on(backActions, key(OPTIONS), gotoNode(MAIN, false));

    // Dialogs shown back in the menus, and the "name VS name" intro of a match.
    list(32768, T_WELL_DONE, T_YOU_WON);  // single match won
    list(32769, T_ROUND_WON);             // bracket round won
    list(32770, T_CHAMPION);              // tournament (or season round) final won
    list(32771, T_SEASON_WON);            // fourth season round won
    list(32772, T_YOU_LOST);              // bracket match lost
    list(32773, PLAYER_NAME, T_VS, OPPONENT_NAME); // before every match
  }

  /** A bracket node: `pairs` rows of two slots (KEY_PLACES, named by placeKeys) and PLAY. */
  static void bracket(int n, int pairs, int header) {
    List<Item> items = new ArrayList<>();
    for (int p = 0; p < pairs; p++) {
      // Pairs sit 14 px apart and shift 7 px for each missing pair, so every bracket stays centred
      // on y 47. Quarters span 26-68, semis sit at 40 and 54, and the final at 47.
      int y = 26 + (4 - pairs) * 7 + 14 * p;
      items.add(button(KEY_PLACES[2 * p], 10, y, 48, T_PLACE));
      items.add(button(KEY_PLACES[2 * p + 1], 70, y, 48, T_PLACE));
    }
    items.add(button(I_PLAY, 44, 100, 40, T_PLAY));
    node(n, items.toArray(new Item[0]));
    describe(n, 99, header); // prepareLevels rewrites the type to 99 or 101
    // Only PLAY is selectable; the slot buttons 21-28 are drawn but left out of the group.
    group(n, I_PLAY);
  }

  // ---------------------------------------------------------------------------------------------
  // "9": the other tables.

  /** Sounds 0-5 (types 0-5): placeholder tones, a few bytes each (the stand-in Sound accepts any
   *  bytes; a real device's tone player would need real tone data). */
  static final byte[][] TONES = {
    {2, 74, 58, 64, 1}, {2, 74, 58, 64, 2}, {2, 74, 58, 64, 3},
    {2, 74, 58, 64, 4}, {2, 74, 58, 64, 5}, {2, 74, 58, 64, 6},
  };

  /** Court tiles (type 6): x, picture of "0", palette variant (+3 x surface), flip. */
  static final int[][] TILES = {
    {0, 0, 0, 0}, {72, 0, 0, 1}, // far band, left half and mirrored right half
    {0, 1, 1, 0}, {72, 1, 1, 1}, // middle band
    {0, 2, 2, 0}, {72, 2, 2, 1}, // near band
  };

  /** Player animations (type 7) per row of MenuScreen.updateAnimation, for sides 0 and 1. */
  static final int[][] ANIM_TABLE = {
    {STAND, STAND},                                        // 0 standing
    {RUN, RUN}, {RUN, RUN}, {RUN, RUN},                    // 1-3 moving right
    {RUN, RUN}, {RUN, RUN}, {RUN, RUN},                    // 4-6 moving left
    {RUN, RUN}, {RUN, RUN}, {RUN, RUN},                    // 7-9 moving in depth
    {RUN, RUN}, {RUN, RUN}, {RUN, RUN},                    // 10-12
    {STAND, STAND},                                        // 13 waiting to serve
    {TOSS, TOSS},                                          // 14 serve toss
    {SERVE, SERVE},                                        // 15 serve strike
    {SWING, SWING}, {HIT, HIT}, {HIT, HIT},                // 16-18 swing left, hit
    {SWING, SWING}, {HIT, HIT}, {HIT, HIT},                // 19-21 swing right, hit
    {SWING, SWING}, {HIT, HIT},                            // 22-23 overhead
  };

  /** Levels (type 19): speed, accuracy, power, reflex in percent, all at most 100 (so the
   *  scaled power never reaches 108). Level n is named by text 117 + n (NAMES). */
  static final int[][] LEVELS = {
    {70, 70, 70, 70}, // 0: character 0
    {75, 65, 75, 65}, // 1: character 1
    {50, 50, 50, 50},
    {55, 60, 55, 60},
    {60, 55, 65, 55},
    {65, 70, 60, 65},
    {80, 75, 80, 75},
    {90, 85, 90, 85},
  };

  static byte[] config() {
    Out o = new Out();
    // String table: count, then each string as L = length + 1, the characters, one spare byte.
    for (int n = 0; n < NAMES.length; n++) TEXTS[117 + n] = NAMES[n];
    o.s16(TEXTS.length);
    for (String s : TEXTS) {
      byte[] chars = (s == null ? "" : s).getBytes(StandardCharsets.ISO_8859_1);
      // L counts the characters plus the spare byte, so a null text takes 3 bytes with L = 1.
      // Characters outside ISO-8859-1 become '?'.
      o.s16(chars.length + 1).bytes(chars).u8(0);
    }
    textBytes = o.size();
    o.padTo(1776);
    for (int v : nodes) o.s16(v);
    o.padTo(2896);

    // Directory (22 distances at 2896) and the tables after it, each a count and its data.
    Out t = new Out();
    int[] dir = new int[22];
    // Types must be written in order 0-21, because each table starts where the previous one ended.
    for (int type = 0; type < 22; type++) {
      // Each entry holds the distance from its own position to its table, not an absolute offset.
      // Tables start at 2940, right after the 22 two-byte entries at 2896, so type 0 gets 2940 -
      // 2896 = 44. Type 1 comes after tone 0's 2 + 5 bytes and gets 2947 - 2898 = 49.
      dir[type] = 2940 + t.size() - (2896 + 2 * type);
      switch (type) {
        case 0, 1, 2, 3, 4, 5 -> t.s16(TONES[type].length).bytes(TONES[type]);
        case 6 -> byteRows(t, TILES);
        case 7 -> byteRows(t, ANIM_TABLE);
        case 8 -> t.s16(0); // nodeExtras: never used
        case 9 -> shorts(t, nodeTypes);
        case 10 -> shorts(t, groupTable);
        case 11 -> shorts(t, navModes);
        case 12 -> shorts(t, backgrounds);
        case 13 -> ints(t, itemActions);
        case 14 -> ints(t, moveActions);
        case 15 -> ints(t, selectActions);
        case 16 -> ints(t, backActions);
        case 17 -> ints(t, enterActions);
        case 18 -> shorts(t, itemLists);
        // This count is in bytes, not rows: 8 levels x 4 = 32.
        case 19 -> bytes(t.s16(LEVELS.length * 4), LEVELS);
        case 20 -> t.s16(0); // never read
        case 21 -> bytes(t.s16(KEY_PLACES.length), KEY_PLACES);
        default -> throw new IllegalStateException();
      }
    }
    for (int d : dir) o.s16(d);
    return o.bytes(t.b.toByteArray()).b.toByteArray();
  }

  static void shorts(Out t, List<Integer> table) {
    t.s16(table.size());
    for (int v : table) t.s16(v);
  }

  static void ints(Out t, List<Integer> table) {
    t.s16(table.size());
    for (int v : table) t.s32(v);
  }

  /** Types 6 and 7: an s32 count rows << 16 | cols, then the rows of bytes. */
  static void byteRows(Out t, int[][] rows) {
    // TILES gives 6 << 16 | 4 = 0x00060004 and ANIM_TABLE gives 0x00180002 (24 rows of 2). rows[0]
    // sets the width for every row.
    bytes(t.s32(rows.length << 16 | rows[0].length), rows);
  }

  static void bytes(Out t, int[]... rows) {
    for (int[] row : rows) for (int v : row) t.u8(v);
  }
}
