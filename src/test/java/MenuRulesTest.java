/*
 * Checks the menu machinery of GameCanvas (the action-word interpreter, groups and cursor moves,
 * the eight-level bracket, the generated text and config tables, and the save record) by calling
 * its methods on one game brought to the main menu. Every test body goes through onMenu, which
 * runs it on the frame thread and then restores the save bytes and stored record, the node fields,
 * groups, random source and any sprites the test added. Helpers build action words, label sprites
 * and strings of cursor moves, so each assertion states one rule.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menu jobs rest on, tried on GameCanvas's own methods in one game started to its
 * main menu. Each test runs on the frame thread and gives back what it changed.
 */
public class MenuRulesTest {
  static Phone phone;
  /**
   * Set once in startPhone and shared by all tests.
   */
  static GameCanvas c;

  @BeforeClass
  public static void startPhone() {
    phone = new Phone().toMenus();
    c = phone.canvas;
  }

  @AfterClass
  public static void stopPhone() {
    phone.stop();
  }

  /** Runs the test between two frames, then puts back save record, node, groups and sprites. */
  static void onMenu(Runnable test) {
    phone.onFrameThread(() -> {
      // saveData and nodeTypes are cloned because tests write into them; groupTable is kept by
      // reference because tests replace the array rather than write into it.
      byte[] save = c.saveData.clone();
      short[] groupTable = c.groupTable, nodeTypes = c.nodeTypes.clone();
      short node = c.currentNode, next = c.nextNode, selected = c.selectedItem;
      Random random = c.random;
      int sprites = c.spriteCount;
      try {
        test.run();
      } finally {
        // Sprites a test added sit at the end of spriteOrder; they are released and removed from
        // the last one back to the saved count.
        while (c.spriteCount > sprites) {
          GameCanvas.Sprite s = c.sprites[c.spriteOrder[c.spriteCount - 1]];
          s.release();
          c.removeSprite(s.slot);
        }
        System.arraycopy(save, 0, c.saveData, 0, save.length);
        // Stores the first 53 bytes again, undoing record writes made by runActions and
        // defaultSave.
        c.writeSave(save, 53);
        c.nodeTypes = nodeTypes;
        c.currentNode = node;
        c.nextNode = next;
        c.random = random;
        c.groupTable = groupTable;
        // Groups are rebuilt for the restored node before the cursor is put back, since tests load
        // groups from their own tables.
        c.loadGroups(node);
        c.selectItem(selected);
      }
    });
  }

  /** A pool sprite with this id holding one menu-font label, like a node's button. */
  static GameCanvas.Sprite label(int id) {
    // The new sprite is the last in spriteOrder; its id is what runActions and placeKeys match
    // when they write text.
    c.addSprite((short) 0, (byte) 100);
    GameCanvas.Sprite s = c.sprites[c.spriteOrder[c.spriteCount - 1]];
    s.id = (short) id;
    // Starts as "?" so a replaced text shows.
    s.entities[0] = c.createLabel(c.fontAnims, 1, "?", 0);
    return s;
  }

  static String text(GameCanvas.Sprite s) {
    return c.labelText[c.entityLabel[s.entities[0]]];
  }

  // Action words: command in bits 31-28, index byte, value byte.
  static final int ELSE = 0x20000000, END = 0x30000000, STOP = 0x40000000, START = 0x90000000;

  static int word(int command, int index, int value) {
    // For example word(8, 20, 1) is 0x80001401, set byte 20 to 1; index and value are masked to
    // one byte each, so 0xFD matches a saved -3.
    return command << 28 | (index & 0xFF) << 8 | value & 0xFF;
  }

  static int ifEq(int index, int value) {
    return word(1, index, value);
  }

  static int set(int index, int value) {
    return word(8, index, value);
  }

  @Test
  public void runActionsCommands() {
    onMenu(() -> {
      byte[] s = c.saveData;
      s[17] = 1;
      s[18] = -3;
      s[20] = s[22] = s[51] = s[55] = 0;
      // Trace: bytes 17 and 18 hold 1 and -3, so both ifs hold and byte 20 gets 1; ifEq(18, 5)
      // fails, its else tries ifEq(17, 0), which fails, whose else meets ifEq(17, 1) and sets byte
      // 22 to 3; in the last block the outer if fails, so byte 51 stays 0.
      int[] ifs = {7,
          ifEq(17, 1), ifEq(18, 0xFD), set(20, 1), ELSE, set(20, 2), END, ELSE, set(20, 3), END,
          ifEq(18, 5), set(22, 1), ELSE, ifEq(17, 0), set(22, 2), ELSE,
          ifEq(17, 1), set(22, 3), END, END, END,
          // an else inside a branch that is off stays off; end gives back the outer state
          ifEq(17, 0), ifEq(18, 0xFD), set(51, 1), ELSE, set(51, 2), END, set(51, 3), END,
          -1};
      assertEquals(0, c.runActions((short) 7, ifs));
      assertArrayEquals(new byte[] {1, 3, 0}, new byte[] {s[20], s[22], s[51]});
      byte[] stored = new byte[57];
      assertTrue(c.loadSave(stored));
      assertEquals("command 8 stores the record at once", 3, stored[22]);

      // Each list is a node key, its words, then -1; runActions runs the list whose key matches.
      int[] lists = {
          1, word(5, 18, 17), word(7, 3, 1), STOP, set(20, 9), -1,
          2, word(7, 0xFF, 0), -1,
          3, word(7, 0xFE, 1), -1,
          0xFFFF8003, START, -1,
          5, word(0xA, 200, 122), -1};
      // Return codes seen here: 0 when a list runs through, 1 after a goto, 5 for START and 6 when
      // no list has the key.
      assertEquals(1, c.runActions((short) 1, lists));
      assertEquals("copy", 1, s[18]);
      // word(7, 3, 1) makes node key 0x8003, -32765 as a short, and writes its value 1 to byte 55.
      assertEquals("goto node 3", -32765, c.nextNode);
      assertEquals("keep-history flag", 1, s[55]);
      assertEquals("nothing runs after stop", 1, s[20]);
      assertEquals(1, c.runActions((short) 2, lists));
      // Index 0xFF gives nextNode -1 and 0xFE gives -2; value 0 clears byte 55.
      assertEquals("back", -1, c.nextNode);
      assertEquals(0, s[55]);
      assertEquals(1, c.runActions((short) 3, lists));
      assertEquals("deal again", -2, c.nextNode);
      assertEquals("start a match, node key sign-extended", 5, c.runActions((short) -32765, lists));
      // Added before running list 5, so command 0xA finds a sprite with id 200 and writes text 122
      // into it.
      GameCanvas.Sprite item = label(200);
      assertEquals(0, c.runActions((short) 5, lists));
      assertEquals(c.getText(122), text(item));
      assertEquals("no list", 6, c.runActions((short) 4, lists));
    });
  }

  /** Each step "m=item": moveSelection(m), then item is the selected one. */
  static void moves(String steps) {
    for (String step : steps.split(" ")) {
      String[] p = step.split("=");
      // Each step is split on '=': the move comes first and the expected selected item second.
      c.moveSelection(Byte.parseByte(p[0]));
      assertEquals(step, Short.parseShort(p[1]), c.selectedItem);
    }
  }

  @Test
  public void groupsAndSelectionMoves() {
    onMenu(() -> {
      // Each entry is a node key, item ids with -2 between rows, then -1: node -32700 has one row
      // and -32701 has three.
      c.groupTable = new short[] {-32700, 5, 6, 7, -1,
          -32701, -2, 11, 12, 13, -2, 21, 22, -2, 31, 32, 33, -1};
      c.loadGroups((short) -32700);
      assertArrayEquals(new short[][] {{5, 6, 7}}, c.groups);
      assertEquals(5, c.selectedItem);
      // one row: 2 and 3 step like 0 and 1
      moves("0=6 0=7 0=5 1=7 2=5 3=7 4=6 5=7 5=5");

      c.loadGroups((short) -32701);
      assertArrayEquals(new short[][] {{11, 12, 13}, {21, 22}, {31, 32, 33}}, c.groups);
      assertEquals(3, c.groupCount);
      assertEquals(11, c.selectedItem);
      // 0/1 run through all cells and wrap; 2/3 change row keeping the column, clamped to the
      // row; 4/5 wrap inside the row
      moves("1=33 0=11 0=12 3=32 2=12 0=13 2=22 0=31 1=22 5=21 4=22 2=32 5=33 3=22");

      c.selectItem((short) 12);
      // Item 12 is found at row 0, column 1.
      assertArrayEquals(new int[] {0, 1, 12},
          new int[] {c.groupRow, c.groupColumn, c.selectedItem});
      c.selectItem((short) 99);
      assertEquals("an absent item leaves the cursor", 12, c.selectedItem);
    });
  }

  static short nodeType(int key) {
    return c.lookupField(c.nodeTypes, 1, (short) key);
  }

  static byte[] bytes(int from, int to) {
    return Arrays.copyOfRange(c.saveData, from, to);
  }

  static void assertDealt(int from) {
    // Sorted and compared with 0 to 7, the eight bytes must be a permutation of the eight levels.
    byte[] dealt = bytes(from, from + 8);
    Arrays.sort(dealt);
    assertArrayEquals("8 distinct levels", new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, dealt);
  }

  @Test
  public void bracketDealHalveAndPlace() {
    onMenu(() -> {
      byte[] s = c.saveData;
      s[0] = 2;
      s[5] = 1;
      s[19] = 0;
      // With byte 54 at 2 prepareLevels deals anew; at 0 the dealt bracket is kept and the node's
      // type changes from 101 to 99.
      s[54] = 2;
      c.prepareLevels();
      assertDealt(9);
      assertEquals("the player's character first", 1, s[9]);
      assertEquals("the other character at the current key", 0, s[15]);
      assertArrayEquals(new byte[] {4, 6}, new byte[] {s[19], s[21]});
      assertEquals(s[10], s[6]);
      assertEquals(-32753, c.currentNode);
      assertEquals(101, nodeType(-32753));
      byte[] deal = bytes(9, 17);
      s[54] = 0;
      c.prepareLevels();
      assertArrayEquals("a dealt bracket is kept", deal, bytes(9, 17));
      assertEquals(99, nodeType(-32753));

      GameCanvas.Sprite[] places = new GameCanvas.Sprite[8];
      // One label per key place, so placeKeys writes each dealt level's name, text 117 plus the
      // level, into its place.
      for (int q = 0; q < 8; q++) places[q] = label(c.keyPlaces[q]);
      c.placeKeys();
      for (int q = 0; q < 8; q++) assertEquals(c.getText(117 + deal[q]), text(places[q]));
      assertTrue(places[0].highlighted);
      assertTrue(places[6].marked);

      // A random that always picks the second of a pair: pair 0 and the current key's pair
      // still keep theirs.
      c.random = new Random() {
        @Override
        public int nextInt() {
          return 1;
        }
      };
      c.halveKeys();
      // Pairs are (0,1), (2,3), (4,5), (6,7): pair 0 keeps deal[0], pair 3 keeps deal[6] because
      // byte 21 held key 6, and the other two take their second; survivors pack into bytes 9 to 12
      // and bytes 19 and 21 halve from 4 and 6 to 2 and 3.
      assertArrayEquals(new byte[] {deal[0], deal[3], deal[5], deal[6]}, bytes(9, 13));
      assertArrayEquals(new byte[] {2, 3}, new byte[] {s[19], s[21]});
      c.prepareLevels();
      assertEquals(-32752, c.currentNode);
      c.halveKeys();
      // Second round: pairs (deal[0], deal[3]) and (deal[5], deal[6]) keep deal[0] and deal[6],
      // and the keys halve again to 1 and 1.
      assertArrayEquals(new byte[] {deal[0], deal[6]}, bytes(9, 11));
      assertArrayEquals(new byte[] {1, 1}, new byte[] {s[19], s[21]});
      c.prepareLevels();
      assertEquals(-32761, c.currentNode);
      assertEquals(deal[6], s[6]);

      // mode 3: the same bytes 17 further on
      s[0] = 3;
      s[36] = s[45] = 0;
      // Copied so the last assertion proves a mode 3 deal and halving leave the mode 2 bytes
      // untouched.
      byte[] tournament = bytes(9, 22);
      c.prepareLevels();
      assertDealt(26);
      assertArrayEquals(new byte[] {1, 0, 4, 6, 1}, new byte[] {s[26], s[32], s[36], s[38], s[45]});
      assertEquals(s[27], s[6]);
      assertEquals(-32753, c.currentNode);
      c.halveKeys();
      assertArrayEquals(new byte[] {2, 3}, new byte[] {s[36], s[38]});
      assertArrayEquals(tournament, bytes(9, 22));
    });
  }

  @Test
  public void stringAndConfigTablesReadAsGenerated() {
    onMenu(() -> {
      // Texts run from 0 to 124, and text 31 is empty.
      assertEquals(125, c.textCount);
      String[] texts = {c.getText(2), c.getText(30), c.getText(31), c.getText(37), c.getText(38),
          c.getText(117), c.getText(124)};
      assertArrayEquals(
          new String[] {"OUT", "PRESS A KEY", "", "YOU QUIT", "TENNIS", "ALEX", "HANS"}, texts);

      // readConfig(n, 1) gives a table's length, here the 32 bytes of levelTable.
      assertEquals(32, c.readConfig(19, 1));
      assertArrayEquals(new byte[] {70, 70, 70, 70, 75, 65, 75, 65, 50, 50, 50, 50, 55, 60, 55, 60,
          60, 55, 65, 55, 65, 70, 60, 65, 80, 75, 80, 75, 90, 85, 90, 85}, c.levelTable);
      assertEquals(8, c.readConfig(21, 1));
      assertArrayEquals(new byte[] {21, 22, 23, 24, 25, 26, 27, 28}, c.keyPlaces);
      byte[] tone = new byte[c.readConfig(0, 1)];
      c.loadByteTable(tone, 0);
      assertArrayEquals(new byte[] {2, 74, 58, 64, 1}, tone);

      // readConfig(n, 2) packs rows in the high 16 bits and columns in the low 16: 6<<16|4 means
      // six rows of four bytes.
      assertEquals(6 << 16 | 4, c.readConfig(6, 2));
      byte[][] tiles = new byte[6][4];
      c.loadByteRows(tiles, 6);
      assertArrayEquals(new byte[][] {{0, 0, 0, 0}, {72, 0, 0, 1}, {0, 1, 1, 0}, {72, 1, 1, 1},
          {0, 2, 2, 0}, {72, 2, 2, 1}}, tiles);
      assertEquals(24 << 16 | 2, c.readConfig(7, 2));
      byte[][] anims = new byte[24][2];
      c.loadByteRows(anims, 7);
      assertArrayEquals(new byte[][] {{0, 0}, {5, 5}, {2, 2}, {4, 4}},
          new byte[][] {anims[13], anims[14], anims[15], anims[23]});

      short[] groups = new short[c.readConfig(10, 1)];
      c.loadShortTable(groups, 10);
      // The short and int tables both end with -1.
      assertArrayEquals(new short[] {-32767, 1, 2, 3, 4, -1}, Arrays.copyOf(groups, 6));
      assertEquals(-1, groups[groups.length - 1]);
      int[] items = new int[c.readConfig(13, 1)];
      c.loadIntTable(items, 13);
      // Item entries are action words: 0x80000001 is set(0, 1) and 0x70000201 is word(7, 2, 1).
      assertArrayEquals(new int[] {1, 0x80000001, 0x70000201, -1}, Arrays.copyOf(items, 4));
      assertEquals(-1, items[items.length - 1]);
    });
  }

  @Test
  public void saveDefaultsAndRecord() {
    onMenu(() -> {
      // Filled with 9, so any byte defaultSave left alone would show as 9 instead of 0.
      Arrays.fill(c.saveData, (byte) 9);
      c.defaultSave();
      byte[] defaults = new byte[57];
      // Pairs of index and value; every other default byte is 0.
      int[][] set = {{0, 2}, {1, 1}, {2, 2}, {3, 1}, {6, 1}, {7, 1}, {8, 1}, {23, 1}, {24, 2},
          {40, 1}, {41, 2}, {46, 1}, {47, 1}, {48, 1}, {49, 2}};
      for (int[] p : set) defaults[p[0]] = (byte) p[1];
      assertArrayEquals(defaults, c.saveData);
      byte[] stored = new byte[57];
      assertTrue(c.loadSave(stored));
      assertArrayEquals("defaults are stored", defaults, stored);

      byte[] data = new byte[57];
      for (int i = 0; i < 57; i++) data[i] = (byte) (i + 1);
      c.writeSave(data, 53);
      // Pre-filled with -7, so the four bytes loadSave does not write stay visible.
      Arrays.fill(stored, (byte) -7);
      assertTrue(c.loadSave(stored));
      assertArrayEquals(Arrays.copyOf(data, 53), Arrays.copyOf(stored, 53));
      assertArrayEquals("bytes 53 on are not stored", new byte[] {-7, -7, -7, -7},
          Arrays.copyOfRange(stored, 53, 57));
    });
  }
}
