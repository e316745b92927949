/*
 * Runs a menu-driven game on a Nokia UI full-screen canvas. It loads tables, text, sounds,
 * palettes and packed pictures from resource files and drives a frame loop through
 * Display.callSerially, switching among a title mode (3), a game mode (1) and a MenuScreen mode
 * (2). On each tick, run waits for the next 50 ms boundary, updates the timer and vibration, and
 * calls updateState; that reads the latched keys through pollKeysState and advances the current
 * mode, and then repaint calls the matching draw method. In game mode the screen is a graph of
 * nodes in nodeData: enterNode builds Sprite objects and the selection grid, and runActions
 * interprets action tables that change saveData, select items or choose the next node. Sprites own
 * entities in a separate pool of pictures and text labels, which drawEntities sorts by depth and
 * draws with 4444 ARGB palettes.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{

  /**
   * Set by the constructor before anything else runs; Sprite and many methods reach the canvas
   * through this static reference rather than through this.
   */
  public static GameCanvas instance = null;
  /**
   * Selects the active mode in updateState and paint: 3 is the title sequence, 1 is the game
   * screen, 2 is the MenuScreen.
   */
  byte mode;
  Random random;
  /**
   * Only the length of this table is used, divided by four in prepareLevels to size the shuffled
   * level list.
   */
  byte[] levelTable;
  /**
   * Sprite ids, one per stored key entry; placeKeys writes the key texts onto these sprites and
   * marks the one at the special index.
   */
  byte[] keyPlaces;
  Sound[] sounds;
  /**
   * All strings from loadText are joined into this one string; textOffsets[i] is where string i
   * starts, and textOffsets[textCount] is the end of the last string.
   */
  String textData;
  short textCount;
  int[] textOffsets;
  short[] nodeExtras;
  /**
   * Key/value pairs searched by lookupField with field 1; prepareLevels and resetGroups overwrite
   * some values with 99 or 101 at run time.
   */
  short[] nodeTypes;
  /**
   * Per-node selection rows in the format described at loadGroups; groups is rebuilt from it on
   * each enterNode.
   */
  short[] groupTable;
  short[] navModeTable;
  /**
   * These five int tables share the list format read by runActions: a header equal to the list
   * key, command entries, then -1.
   */
  int[] itemActions;
  int[] moveActions;
  int[] enterActions;
  int[] selectActions;
  int[] backActions;
  /**
   * Key/value pairs giving each node's background text id; a change in this value triggers the
   * header slide in applyMove and enterNode.
   */
  short[] backgroundTable;
  /**
   * Lists of text ids keyed by a list number, ended by 257, which spawnItems turns into centred
   * labels.
   */
  short[] itemLists;
  Image backBuffer;
  Image hudImage;
  int hudPlayer;
  short nodeCount;
  int menuPalettes;
  int fontAnims;
  /**
   * Sprite pool: the first spriteCount entries of spriteOrder are the live slot numbers, and
   * spriteSlotIndex maps a slot back to its position there.
   */
  short[] spriteOrder;
  short[] spriteSlotIndex;
  short[] droppedSprites;
  Sprite[] sprites;
  short spriteCount;
  /**
   * Loaded from resource "9" by initGame; entry 0 holds the highest node number, entries from 2 on
   * hold byte-swapped offsets to each node's records.
   */
  short[] nodeData;
  short selectedItem;
  short gameState;
  short nextNode;
  short currentNode;
  /**
   * Per node, indexed with bit 15 of the node id cleared, the id that was selected when the node
   * was left; -1 means none.
   */
  short[] nodeSelection;
  /**
   * History of nodes for going back; sized to nodeCount and reset by clearStack.
   */
  short[] stateStack;
  short stackSize;
  /**
   * Rows of selectable sprite ids for the current node; groupRow and groupColumn form the cursor
   * that updateSelection turns into selectedItem.
   */
  short[][] groups;
  short groupCount;
  short groupRow;
  short groupColumn;
  /**
   * 1 selects handleListKeys; any other value, including the default 0, selects handleGridKeys.
   */
  short navMode;
  short nodeType;
  short background;
  boolean keepHistory;
  int itemCount;
  int[] items;
  /**
   * Horizontal offset in 8.8 fixed point (pixels times 256) for the labels of spawnItems;
   * transitionSpeed is the amount removed per step.
   */
  int transitionOffset;
  int transitionSpeed;
  /**
   * itemLists key of the list to show when the loading screen is left; -1 shows nothing.
   */
  int pendingDialog;
  boolean drawScene;
  boolean waitTimer;
  boolean sceneDrawn;
  /**
   * Saved condition results for up to three nested conditions in runActions.
   */
  boolean[] conditionStack;
  boolean drawLoading;
  boolean loadPending;
  int titleStep;
  short[] titlePixels;
  Image titleImage;
  int rotations[] =
  {
    0, 90, 180, 270
  };
  int titleAnims;
  int titlePalettes;
  int menuAnims;
  int imagePalettes;
  /**
   * Entity pool: entityOrder holds entity indexes with the first entityCount live, and entitySlot
   * is the inverse map used by freeEntity.
   */
  int entityCapacity;
  int bufferSize;
  int entityCount;
  int[] entityOrder;
  int[] entitySlot;
  int[] drawOrder;
  int[] entityX;
  int[] entityY;
  int[] entityDepth;
  /**
   * Bits used here: 2 visible, 0x10000 animating, 0x20000 set by stopAnim and by startAnim for
   * looping animations, 0x10000000 text label, 0x20000000 private palette copy, 0x40000000 raw
   * picture, and the sign bit for labels hidden by hideLabels.
   */
  int[] entityFlags;
  short[] entityAnim;
  short[] entityFrame;
  short[] entityTime;
  short[] entitySpeed;
  short[][] entityPalette;
  short[][] savedPalette;
  /**
   * Scratch target for drawPicture; it must hold width times height pixels of the largest picture
   * drawn without being unpacked first.
   */
  short[] pixelBuffer;
  /**
   * Label pool of 20 entries; freeLabels is a stack of free label numbers with freeLabelTop as its
   * top index.
   */
  String labelText[];
  short[] labelReserved;
  int labelFont[];
  int freeLabelTop;
  short[] freeLabels;
  short[] labelWidth;
  short[] labelHeight;
  short[] labelSpacing;
  short[] labelFlags;
  /**
   * Label number per entity; 2048 marks an entity with no label.
   */
  short[] entityLabel;
  byte[] labelAnchor;
  /**
   * Names of the files registered since the last closeAnims, in registration order, which is also
   * the file number used by firstPicture.
   */
  String animFiles[];
  int animFileCount;
  int totalAnims;
  int totalFrames;
  int totalPictures;
  int[] paletteOffsets;
  String[] paletteFiles;
  int paletteFileCount;
  int totalPalettes;
  short[][] palettes;
  /**
   * Bit 1 marks a looping animation; filled by loadAnims.
   */
  int[] animFlags;
  short[] animLastFrame;
  short[] animFirstFrame;
  /**
   * Per frame: duration in 8.8 ticks, signed x/y offsets, and the global picture index.
   */
  short[] frameDuration;
  short[][] frameOffset;
  short[] framePicture;
  short[] fileFirstPicture;
  short[] pictureWidth;
  short[] pictureHeight;
  short[] pictureOffsetX;
  short[] pictureOffsetY;
  short[][] picturePacked;
  /**
   * Bits per pixel of each picture, 2 or 4, or 0 once unpacked into pictureUnpacked.
   */
  byte[] pictureBits;
  short[][] pictureUnpacked;
  CTmidlet midlet;
  Display display;
  /**
   * Set by quit; the next run call then ends the MIDlet instead of scheduling another tick.
   */
  volatile boolean destroyed;
  volatile boolean needsRepaint;
  int vibraDuration;
  /**
   * While hidden, run stops rescheduling itself and sets resumePending, so showNotify knows to
   * restart the loop.
   */
  volatile boolean hidden;
  volatile boolean resumePending;
  MenuScreen screen;
  boolean timerActive;
  long timerEnd;
  boolean timerDone;
  int frame;
  long nextFrameTime;
  /**
   * Entry 0 holds keys that are down, entry 1 keys pressed since the last poll, and entry 2 keys
   * released since the last poll; setKey writes them and pollKeysState consumes them.
   */
  int keyBits[] = new int[5];
  int keysHeld;
  int keyState;
  /**
   * Bytes 53 and up are run-time only: loadSettings zeroes them and every writeSave call stores
   * just the first 53 bytes.
   */
  byte saveData[] = new byte[0x39];

  /**
   * Config entries 0 to 5 each hold a tone byte table; its size comes from readConfig and its
   * bytes from loadByteTable. A failing entry leaves its slot null.
   */
  public void loadSounds()
  {
    sounds = new Sound[6];
    for (int i = 0; i < 6; i++)
      try {
        byte[] tone = new byte[readConfig(i, 1)];
        loadByteTable(tone, i);
        sounds[i] = new Sound(tone, 1);
      } catch (Exception ex) {
      }
  }

  public void stopSounds() {
    for (int i = 0; i < 6; i++)
      // state 0: the sound is playing
      if (sounds[i].getState() == 0)
        sounds[i].stop();
  }

  public void playSound(int num) {
    // Save byte 7 is the sound on/off setting; defaultSave turns it on.
    if (instance.saveData[7] != 0)
      try {
        sounds[num].play(1);
      } catch (Exception e) {
      }
  }

  /**
   * Opens a resource and skips to offset; any exception is swallowed, so later reads fall back to
   * the -1 results of the read helpers.
   */
  public DataInputStream openResource(String fileName, int offset) {
    DataInputStream dis = null;
    try {
      dis = new DataInputStream(getClass().getResourceAsStream(fileName));
      skipBytes(dis, offset);
    } catch (Exception ex) {
    }
    return dis;
  }

  public void skipBytes(DataInputStream dataStream, int size) {
    try {
      if (size > 0)
        dataStream.skipBytes(size);
    }
    catch (Exception ex) {
    }
  }

  public void closeStream(DataInputStream dataStream) {
    try {
      dataStream.close();
    } catch (Exception ex) {
    }
  }

  /**
   * Returns -1 on any failure, the same value as a stored -1, so callers cannot tell the end of
   * the stream from data.
   */
  public short readShort(DataInputStream dataStream) {
    try {
      return dataStream.readShort();
    }
    catch (Exception ex) {
    }
    return -1;
  }

  public byte readByte(DataInputStream dataStream) {
    try {
      return dataStream.readByte();
    }
    catch (Exception ex) {
    }
    return -1;
  }

  public int readInt(DataInputStream dataStream) {
    try {
      return dataStream.readInt();
    }
    catch (Exception ex) {
    }
    return -1;
  }

  /**
   * Reads byte by byte through readByte, so a short stream fills the rest of the array with -1.
   */
  public void readBytes(DataInputStream dataStream, byte[] dstArray) {
    int size = dstArray.length;

    for (int i = 0; i < size; i++)
      dstArray[i] = readByte(dataStream);
  }

  public void readShorts(DataInputStream dataStream, short[] dstArray) {
    int size = dstArray.length;
    for (int i = 0; i < size; i++)
      dstArray[i] = readShort(dataStream);
  }

  public void readInts(DataInputStream dataStream, int[] dstArray) {
    int size = dstArray.length;
    for (int i = 0; i < size; i++)
      dstArray[i] = readInt(dataStream);
  }

  /**
   * Resource "9" from byte 2896 starts with one offset short per type, measured from that short's
   * own position. Example: type 3 with stored offset 40 puts the offset at 2902 and the value at
   * 2942. The value is read as a short when dataSize is 1, as an int when it is 2, and is -1
   * otherwise.
   */
  public int readConfig(int type, int dataSize) {
    int val = -1;
    DataInputStream dataStream = openResource("9", 2896);

    skipBytes(dataStream, type * 2);
    skipBytes(dataStream, readShort(dataStream) - 2);
    if (dataSize == 2)
      val = readInt(dataStream);
    if (dataSize == 1)
      val = readShort(dataStream);
    closeStream(dataStream);
    return val;
  }

  /**
   * The skip after reading the offset short lands two bytes past the value read by readConfig, so
   * the table data follows its stored count directly.
   */
  public void loadByteTable(byte[] table, int type) {
    DataInputStream dataStream = openResource("9", 2896);
    skipBytes(dataStream, type * 2);
    int offsetBytesSize = readShort(dataStream);
    skipBytes(dataStream, offsetBytesSize);
    readBytes(dataStream, table);
    closeStream(dataStream);
  }

  public void loadShortTable(short[] table, int type) {
    DataInputStream dataStream = openResource("9", 2896);
    skipBytes(dataStream, type * 2);
    skipBytes(dataStream, readShort(dataStream));
    readShorts(dataStream, table);
    closeStream(dataStream);
  }

  public void loadIntTable(int[] table, int type) {
    DataInputStream dataStream = openResource("9", 2896);
    skipBytes(dataStream, type * 2);
    skipBytes(dataStream, readShort(dataStream));
    readInts(dataStream, table);
    closeStream(dataStream);
  }

  /**
   * Skips the count short and two further bytes before filling each row in turn with as many bytes
   * as the row already holds.
   */
  public void loadByteRows(byte[][] rows, int type) {
    DataInputStream dataStream = openResource("9", 2896);
    skipBytes(dataStream, type * 2);
    skipBytes(dataStream, readShort(dataStream) + 2);

    int length = rows.length;

    for (int i = 0; i < length; i++) {
      readBytes(dataStream, rows[i]);
    }

    closeStream(dataStream);
  }

  /**
   * Each record is a short length that counts a final extra byte, then the string bytes, then that
   * extra byte, which readByte discards. Example: "AB" is stored as length 3 followed by three
   * bytes. The offset parameter is reused as the running end position.
   */
  void loadText(String fileName, int offset)
  {
    DataInputStream dataStream = openResource(fileName, offset);
    int textsNumber = this.textCount = readShort(dataStream);
    offset = 0;
    textOffsets = new int[textsNumber + 1];
    textData = new String();
    int i = 0;
    for (; i < textsNumber; i++) {
      short stringSize = (short)(readShort(dataStream) - 1);
      byte[] data = new byte[stringSize];
      readBytes(dataStream, data);
      readByte(dataStream);
      textData += new String(data);
      textOffsets[i] = offset;
      offset += stringSize;
    }
    textOffsets[i] = offset;
    closeStream(dataStream);
  }

  /**
   * Works only after loadText; for an id outside 0 to textCount-1 the array access throws.
   */
  String getText(int stringID) {
    return textData.substring(textOffsets[stringID], textOffsets[(stringID + 1)]);
  }

  /**
   * Opens the store with create set to true, so a missing store is created empty and reported as
   * false; any exception, including a record longer than data, also gives false.
   */
  boolean loadSave(byte[] data)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("S", true);
      if (rs.getNumRecords() == 0) {
        return false;
      }
      rs.getRecord(1, data, 0);
      rs.closeRecordStore();
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * The first write adds the record, which becomes record 1 of a new store; later writes overwrite
   * record 1 with the first size bytes.
   */
  void writeSave(byte[] data, int size) {
    try {
      RecordStore rs = RecordStore.openRecordStore("S", true);
      if (rs.getNumRecords() == 0)
        rs.addRecord(data, 0, size);
      else
        rs.setRecord(1, data, 0, size);
      rs.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Builds the game screen from scratch. allocEntities and releaseSlots must come first, because
   * registration counts from zero; the file numbers used by firstPicture then follow this order,
   * with file 0 for "3" and file 1 for "4". buildBackground draws while pixelBuffer still has the
   * 17424 shorts from allocEntities, and the buffer is then shrunk to 5124.
   */
  public void initGame()
  {
    System.gc();
    allocEntities(24, 17424);
    releaseSlots();
    this.menuAnims = registerAnims("3");
    this.fontAnims = registerAnims("4");
    this.imagePalettes = registerPalette("7", 272);
    this.menuPalettes = registerPalette("7", 912);
    loadPalettes();
    loadAnims();
    buildBackground();
    allocPixelBuffer(5124);
    this.nodeData = new short[560];
    DataInputStream dataInput = openResource("9", 1776);
    instance.readShorts(dataInput, nodeData);
    instance.closeStream(dataInput);
    this.nodeCount = (short)(this.nodeData[0] + 1);
    this.itemCount = 0;
    this.items = new int[84];
    initObjects();
    this.nodeSelection = new short[this.nodeCount];
    // -1 in every entry means no remembered selection, so enterNode keeps the first item of the
    // first row.
    for (short i = 0; i < this.nodeCount; i++)
      nodeSelection[i] = -1;
    this.stateStack = new short[this.nodeCount];
    this.stackSize = 0;
    this.conditionStack = new boolean[3];
    this.hudPlayer = -1;
    this.background = -1;
    this.nodeType = -1;
    this.nodeTypes = new short[readConfig(9, 1)];
    loadShortTable(nodeTypes, 9);
    this.enterActions = new int[readConfig(17, 1)];
    loadIntTable(this.enterActions, 17);

    this.selectActions = new int[readConfig(15, 1)];
    loadIntTable(selectActions, 15);
    this.backActions = new int[readConfig(16, 1)];
    loadIntTable(backActions, 16);

    this.itemActions = new int[readConfig(13, 1)];
    loadIntTable(itemActions, 13);
    groupTable = new short[readConfig(10, 1)];
    loadShortTable(groupTable, 10);

    // Bytes 53 and 54 are zeroed on every start and never stored, so this block only sees values
    // set earlier in this run. gameState 3 shows the loading screen and waits for a key;
    // pendingDialog picks the list shown after that key.
    boolean hasEndgame = false;
    this.sceneDrawn = false;
    this.pendingDialog = -1;
    this.itemCount = 0;
    this.gameState = 3;
    if (instance.saveData[53] == 2) {
      this.saveData[54] = 0;
      this.gameState = 8;
    }
    else
    {
      // Case 0 enters the first node directly through resetGroups and skips the loading screen.
      switch (this.saveData[54]) {
      case 0:
        resetGroups();
        this.gameState = 0;
        this.drawLoading = false;
        break;
      case 1:
        this.saveData[54] = 0;
        switch (instance.saveData[53]) {
        case 0:
          this.pendingDialog = 32768;
          break;
        case 1:
          this.gameState = 8;
          break;
        }
        break;
      case 2:
        if (this.saveData[19] == 1) {
          this.saveData[54] = 0;
          hasEndgame = true;
        }
        switch (instance.saveData[53]) {
        case 0:
          this.pendingDialog = (hasEndgame ? 32770 : 32769);
          break;
        case 1:
          this.pendingDialog = 32772;
          this.saveData[54] = 0;
        }
        break;
      // With save byte 36 set, byte 44 counts up. Below 4 it clears bytes 36 and 37 and shows list
      // 32770; reaching 4 clamps it, shows 32771 and clears byte 54. Example: 44 at 3 becomes 4
      // and gives 32771.
      case 3:
        switch (instance.saveData[53]) {
        case 0:
          int dialog = 32769;
          if (this.saveData[36] == 1) {
            dialog = 32770;
            this.saveData[44] = ((byte)(this.saveData[44] + 1));
            if (this.saveData[44] < 4) {
              this.saveData[36] = 0;
              this.saveData[37] = 0;
            }
            else {
              dialog = 32771;
              this.saveData[44] = 4;
              this.saveData[54] = 0;
            }
          }
          this.pendingDialog = dialog;
          break;
        case 1:
          this.pendingDialog = 32772;
          this.saveData[54] = 0;
        }
        break;
      }
    }

    writeSave(this.saveData, 53);

    buildHud();
    // A kind-100 sprite has no entity and falls into group 4 along with the node-type sprites.
    addSprite((short)-32767, (byte)100);
    this.drawScene = false;
    // readInput returns at once, without stepping sprites, until the current timer has expired.
    this.waitTimer = true;
    System.gc();
  }

  /**
   * Each call moves the labels left by the speed and then raises the speed by 2048 (8 px per
   * call). Example from 32768 and 3840: x becomes 64 plus 113, 90, 59, 20 and finally 0 on the
   * fifth call; the sixth call returns false.
   */
  boolean stepTransition()
  {
    if (this.transitionOffset > 0) {
      this.transitionOffset -= this.transitionSpeed;
      this.transitionSpeed += 2048;
      if (this.transitionOffset < 0) {
        this.transitionOffset = 0;
      }
      int i = 0;
      while (i < this.itemCount)
      {
        int indexEntity = this.items[(i++)];
        setPosition(indexEntity, 64 + (this.transitionOffset >> 8), getY(indexEntity));
      }
      return true;
    }
    return false;
  }

  /**
   * list is a key in itemLists. The entries after it are text IDs, ending with 257. Entries 256
   * and 259 are replaced by text 117 plus save byte 6 or save byte 5.
   */
  void spawnItems(int list)
  {
    // indexOf finds the list key, so reading starts at the first entry after it.
    short index = (short)(indexOf(this.itemLists, (short)list) + 1);
    this.itemCount = 0;
    short record;
    while ((record = this.itemLists[index++]) != 257) {
      int textId;
      switch (record)
      {
      case 256:
        textId = this.saveData[6] + 117;
        break;
      case 259:
        textId = this.saveData[5] + 117;
        break;
      default:
        textId = record;
      }

      if (textId == -1) {
        continue;
      }
      int label = createLabel(this.fontAnims, 1, getText(textId), 0);
      setPaletteData(label, instance.getPalette(this.menuPalettes, 3));

      setLabelSpacing(label, (short)-3);
      setLabelAnchor(label, (byte)8);

      this.items[(this.itemCount++)] = label;
    }

    // Centres the stack vertically at 24 px per label. Example with three items: 64 - 36 + 16
    // gives rows at y 44, 68 and 92.
    int y = 64 - (this.itemCount * 24 >> 1) + 16;
    short i = 0;
    while (i < this.itemCount)
    {
      setPositionDepth(this.items[(i++)], 64, y, -1);
      y += 24;
    }
  }

  /**
   * Frees the labels of spawnItems from the last one down and leaves itemCount at zero.
   */
  void releaseObjects() {
    while (this.itemCount > 0) {
      this.itemCount -= 1;

      freeEntity(this.items[this.itemCount]);
    }
  }

  /**
   * Sprites are released before allocEntities(0, 0) replaces the entity arrays, because
   * Sprite.release calls freeEntity on the old pool.
   */
  public void releaseLevel() {
    releaseObjectsAll();
    releaseObjects();
    this.items = null;

    clearGroups();
    this.nodeSelection = null;
    this.stateStack = null;
    this.conditionStack = null;

    this.backBuffer = null;
    this.nodeData = null;
    this.nodeTypes = null;
    this.enterActions = null;

    this.selectActions = null;
    this.backActions = null;
    this.itemActions = null;
    this.groupTable = null;
    this.hudImage = null;
    allocEntities(0, 0);
    releaseSlots();
    System.gc();
  }

  /**
   * Sets gameState 1 so that applyMove runs after the current animations end. With keepHistory
   * false the old node slides out to the right and the new one comes in from the left.
   */
  void goBack() {
    this.currentNode = popState();
    this.keepHistory = false;
    this.gameState = 1;
  }

  /**
   * Animates the change from the old node to currentNode. Signal 7 locks every existing sprite, so
   * later signals reach only new sprites unless they first unlock a group with 11. Old sprites
   * exit with messages 2 or 9; these motions are not busy and return 1 once offscreen, so stepGame
   * removes them. The sprites built by enterNode enter with 8 or 10, which are busy, so
   * anyAnimating waits for them.
   */
  void applyMove()
  {
    boolean backgroundChanged = false;
    boolean typeChanged = false;
    signalGroup((this.keepHistory ? (byte)2 : (byte)9), (byte)0);
    signalItem((byte)7, (short)-1);

    if (lookupField(this.backgroundTable, 1, this.currentNode) != this.background) {
      // The old header in group 3 is unlocked, sent out, and locked again so the entry signal
      // further down does not move it.
      signalGroup((byte)11, (byte)3);
      signalGroup((this.keepHistory ? (byte)2 : (byte)9), (byte)3);
      signalGroup((byte)7, (byte)3);

      backgroundChanged = true;
    }
    if (nodeTypeChanged(this.currentNode)) {
      // The old node-type sprites fade out with message 5; message 16 makes them report 1 when the
      // fade ends so they are removed.
      signalGroup((byte)11, (byte)4);
      signalGroup((byte)5, (byte)4);
      signalGroup((byte)16, (byte)4);
      signalGroup((byte)7, (byte)4);

      typeChanged = true;
    }

    enterNode(this.currentNode);

    signalGroup((this.keepHistory ? (byte)8 : (byte)10), (byte)0);
    if (backgroundChanged) {
      signalGroup((this.keepHistory ? (byte)8 : (byte)10), (byte)3);
    }
    if (typeChanged) {
      signalGroup((byte)6, (byte)4);
    }
    // Entering either of these two nodes empties the back history.
    if ((-32767 == this.currentNode) || (this.currentNode == -32756)) {
      clearStack();
    }
  }

  /**
   * Chooses the first node from save byte 54. Values 2, and 3 with byte 36 set, halve the stored
   * keys, rebuild the level list and place the key texts. Value 3 otherwise enters a fixed node
   * with its type forced to 101. Anything else starts at node -32767.
   */
  void resetGroups() {
    switch (this.saveData[54]) {
    case 2:
      halveKeys();
      prepareLevels();
      enterNode(this.currentNode);
      placeKeys();
      break;
    case 3:
      if (this.saveData[36] != 0) {
        halveKeys();
        prepareLevels();
        enterNode(this.currentNode);
        placeKeys();
      }
      else {
        clearSelection();
        this.currentNode = -32754;

        int q = indexOf(this.nodeTypes, this.currentNode) + 1;
        this.nodeTypes[q] = 101;
        enterNode(this.currentNode);
      }
      break;
    default:
      clearSelection();
      enterNode((short)-32767);
    }

    writeSave(this.saveData, 53);
  }

  /**
   * Advances the game screen one tick and returns a request: 1 asks updateState to quit, 3 to
   * leave for the MenuScreen, 0 for nothing. gameState values: 0 interactive, 1 a move waiting for
   * animations, 2 the closing list, 6 its slide, 3 and 8 the loading screen.
   */
  public byte readInput() {
    int request = 0;
    if (this.waitTimer) {
      if (!this.timerDone)
      {
        return (byte)request;

      }
      this.waitTimer = false;
      this.keyState = 0;
    }

    // All nine key bits that setKey can produce are inside the 0x1FF masks below, so any mapped
    // key leaves the loading states.
    switch (this.gameState) {
    case 0:
      this.drawScene = true;
      if (anyAnimating())
        break;
      handleActions();

      // pollKeys results: 1 moves to nextNode (-1 means back, -2 rebuilds the levels in place), 3
      // goes back, 5 starts the closing list, 4 asks to quit.
      switch (pollKeys()) {
      case 1:
        this.keepHistory = (this.saveData[55] != 0);
        if (this.nextNode == -1)
        {
          goBack();
        }
        else {
          if (this.keepHistory)
            pushState(this.currentNode);
          else {
            clearStack();
          }
          if (this.nextNode == -2) {
            prepareLevels();
            applyMove();
            placeKeys();
            this.gameState = 0;
          } else {
            // Remembers the selection of the node being left so enterNode can restore it when the
            // player comes back.
            short i = (short)(this.currentNode & ~0x8000);
            this.nodeSelection[i] = this.selectedItem;
            this.currentNode = this.nextNode;
            this.gameState = 1;
          }
        }
        break;
      case 3:
        goBack();
        break;
      case 5:
        this.gameState = 2;
        break;
      case 4:
        request = 1;
      }

      break;
    case 1:
      if (anyAnimating())
        break;
      applyMove();
      this.gameState = 0;

      break;
    case 2:
      if (anyAnimating())
        break;
      // Save byte 54 of 1 takes the partner of byte 5's value; otherwise bytes 5 and 6 come from
      // the first two stored entries, with the 17-byte shift used when byte 0 is 3.
      if (this.saveData[54] == 1) {
        this.saveData[6] = ((byte)(this.saveData[5] ^ 0x1));
      }
      else
      {
        int i = this.saveData[0] == 3 ? 17 : 0;
        this.saveData[5] = this.saveData[(9 + i)];
        this.saveData[6] = this.saveData[(10 + i)];
      }
      // Unlocks every sprite and sends all of them out to the left before the closing list slides
      // in from x plus 128 px.
      signalItem((byte)11, (short)-1);
      signalItem((byte)2, (short)-1);
      spawnItems(32773);
      this.transitionOffset = 128;
      this.transitionOffset <<= 8;
      this.transitionSpeed = 3840;
      stepTransition();
      this.gameState = 6;

      break;
    case 8:
      this.drawLoading = true;
      if ((this.keyState & 0x1FF) != 0) {
        releaseObjects();

        resetGroups();
        this.gameState = 0;
      }
      break;
    case 3:
      this.drawLoading = true;

      if ((this.keyState & 0x1FF) != 0) {
        if (this.pendingDialog != -1) {
          spawnItems(this.pendingDialog);
          this.drawScene = true;
        }
        this.gameState = 8;
      }
      break;
    case 6:
      if (stepTransition())
        break;
      if (anyAnimating())
        break;
      // Request 3 is returned in the same tick that starts the four-second timer.
      startTimer(4000);
      request = 3;
      this.drawScene = false;
      break;
    }
    // Not reached while waitTimer holds, so sprites do not move during that wait.
    stepGame();
    return (byte)request;
  }

  /**
   * Draws the text four times in the border colour, offset by 1 px up, down, left and right, then
   * once on top. Anchor 36 is LEFT (4) | BOTTOM (32), so y is the bottom edge.
   */
  void drawText(Graphics g, String s, int x, int y, int borderColor, int textColor, Font font)
  {
    int offset = 1;
    g.setFont(font);
    g.setColor(borderColor);
    g.drawString(s, x - offset, y, 36);
    g.drawString(s, x + offset, y, 36);
    g.drawString(s, x, y - offset, 36);
    g.drawString(s, x, y + offset, 36);
    g.setColor(textColor);
    g.drawString(s, x, y, 36);
  }

  /**
   * The loading picture is drawn on its own and drawLoading is cleared; the states 3 and 8 set it
   * again on each tick. drawSprites runs before drawEntities because Sprite.draw moves each
   * sprite's entity to its current offset.
   */
  public void drawGame(Graphics g)
  {
    if (this.drawLoading) {
      drawPicture(g, 2, 115, firstPicture(0), 0, instance.getPalette(this.imagePalettes, 3));

      this.drawLoading = false;
    }
    if (!this.drawScene) return;

    this.sceneDrawn = true;

    g.drawImage(this.backBuffer, 0, 0, 0);

    if (this.saveData[5] != this.hudPlayer) {
      buildHud();
    }
    g.drawImage(this.hudImage, 85, 6, 0);

    drawSprites(g);
    drawEntities(g);
  }

  /**
   * The picture 238 places after file 1's first picture is drawn into an opaque 128x128 image
   * along with the header strip. Both pictures then have their pixel data dropped by
   * releasePicture, so they must not be drawn again afterwards.
   */
  void buildBackground()
  {
    this.backBuffer = Image.createImage(128, 128);
    Graphics g = this.backBuffer.getGraphics();
    g.setColor(5284048);
    g.fillRect(0, 0, 128, 128);

    int headerPicture = firstPicture(1);
    int backgroundPicture = headerPicture + 238;
    drawPicture(g, 0, 0, backgroundPicture, 0, instance.getPalette(this.menuPalettes, 4));
    g.setColor(16777215);
    g.drawLine(0, 8, 127, 8);
    g.drawLine(0, 19, 127, 19);
    g.setColor(16743168);
    g.fillRect(0, 9, 128, 10);
    drawPicture(g, 60, 2, headerPicture, 0, instance.getPalette(this.menuPalettes, 5));

    releasePicture(headerPicture);
    releasePicture(backgroundPicture);
  }

  /**
   * Picture 12 or 13 of file 0, with palette variant 8 or 7, is chosen by save byte 5. hudPlayer
   * records the value so drawGame rebuilds the image only when the byte changes.
   */
  void buildHud()
  {
    int picture = 13;
    if (this.saveData[5] == 0) {
      picture = 12;
    }
    this.hudPlayer = this.saveData[5];
    int index = firstPicture(0) + picture;
    this.hudImage = DirectUtils.createImage(getPictureWidth(index), getPictureHeight(index), 16777215);

    Graphics g = this.hudImage.getGraphics();
    drawPicture(g, 0, 0, index, 0, instance.getPalette(this.imagePalettes, picture == 13 ? 7 : 8));

    g = null;
  }

  void clearStack() {
    this.stackSize = 0;
  }

  void pushState(short node)
  {
    this.stateStack[(this.stackSize++)] = node;
  }

  /**
   * Expects a matching earlier pushState; the stack holds node ids only.
   */
  short popState()
  {
    this.stackSize -= 1;
    return this.stateStack[this.stackSize];
  }

  /**
   * Returns a new palette in which each non-transparent entry becomes a dim blue-grey: a sixth of
   * the channel sum, with green plus 3 and blue plus 5, capped at 15 and forced opaque. Example:
   * 0xF963 gives 18/6 = 3 and becomes 0xF368. Entries with zero alpha are copied unchanged.
   */
  short[] tintPalette(short[] buffer) {
    int index = buffer.length;
    short[] tinted = new short[buffer.length];

    while (index != 0) {
      index--;
      int color = buffer[index];
      if ((color & 0xF000) != 0)
      {
        int r = color & 0xF00;

        r >>= 8;

        int g = color & 0xF0;

        g >>= 4;

        int b = color & 0xF;

        int average = (r + g + b) / 6;
        r = average;
        g = average + 3;
        b = average + 5;
        if (r >= 16)
          r = 15;
        if (g >= 16)
          g = 15;
        if (b >= 16)
          b = 15;
        r <<= 8;
        g <<= 4;
        color = r | g | b | 61440;
      }
      tinted[index] = ((short)color);
    }
    return tinted;
  }

  /**
   * Builds the sprites for node, whose bit 15 is ignored for indexing. At the decoded offset idx,
   * nodeData[idx+1] counts picture records of five shorts each starting at idx+2; then a count and
   * the text-box records follow. Example: idx 10 with a count of 2 puts records at 12 and 17 and
   * the next count at 22.
   */
  void enterNode(short node)
  {
    System.gc();
    short pos = (short)(node & 0x7FFF);

    short entry = this.nodeData[(2 + pos)];
    // the node offset is stored byte-swapped
    short idx = (short)((entry & 0xFF00) >> 8 & 0xFF | (entry & 0xFF) << 8 & 0xFF00);

    short count = this.nodeData[(idx + 1)];

    short offset = (short)(idx + 2);

    while (count > 0) {
      count--;

      addSprite(offset, (byte)0);

      offset += 5;
    }
    short next = (short)(offset + 1);
    count = this.nodeData[offset];
    while (count > 0) {
      count--;

      addSprite(next, (byte)1);

      next += 5;
    }

    // A header sprite is added only when the background text changes, which matches the header
    // slide that applyMove starts for the same condition.
    if (lookupField(this.backgroundTable, 1, node) != this.background) {
      addSprite(node, (byte)66);
      this.background = lookupField(this.backgroundTable, 1, node);
    }

    if (nodeTypeChanged(node))
    {
      this.nodeType = lookupField(this.nodeTypes, 1, node);
      if (this.nodeType != -1) {
        addSprite(node, (byte)this.nodeType);
      }
    }

    loadGroups(node);

    this.navMode = lookupField(this.navModeTable, 1, node);
    if (this.navMode == -1) this.navMode = 0;

    // Clears highlights on all unlocked sprites; then the remembered selection, if any, is
    // restored before the selected item is highlighted.
    signalItem((byte)0, (short)-1);

    if (this.nodeSelection[pos] != -1) {
      selectItem(this.nodeSelection[pos]);
    }
    signalItem((byte)1, this.selectedItem);

    // Enter actions run before currentNode is updated; they receive node explicitly, and a goto
    // among them only sets nextNode.
    runEnterActions(node);
    this.currentNode = node;
    System.gc();
  }

  /**
   * Returns the first position holding val, whether that entry is a key or a value, or -1 when
   * there is none.
   */
  short indexOf(short[] table, short val)
  {
    for (short i = 0; i < table.length; i++) {
      if (table[i] == val)
        return i;
    }
    return -1;
  }

  /**
   * Returns the entry field places after key, or -1 when key is absent; a stored -1 looks the
   * same.
   */
  short lookupField(short[] table, int field, short key) {
    key = indexOf(table, key);

    if (key == -1) return -1;

    return table[(key + field)];
  }

  boolean nodeTypeChanged(short node)
  {
    return this.nodeType != lookupField(this.nodeTypes, 1, node);
  }

  void clearGroups() {
    while (this.groupCount > 0) {
      this.groupCount -= 1;
      this.groups[this.groupCount] = null;
    }
    this.groups = null;
  }

  /**
   * Unlike clearGroups, this only drops the rows array and resets the cursor; groupCount is left
   * as it is.
   */
  void clearSelection()
  {
    this.groupRow = 0;
    this.groupColumn = 0;
    this.groups = null;
  }

  /**
   * groupTable entry for node: the key, then rows separated by -2 and ended by -1. With more than
   * one row, each row starts with a -2. Example: key, -2, 5, 6, -2, 7, -1 gives rows {5,6} and
   * {7}. With no -2, one row follows the key directly.
   */
  void loadGroups(short node)
  {
    short row = 0;
    clearGroups();
    short key;
    short start = key = indexOf(this.groupTable, node);
    // Counts the -2 separators from the key up to the -1 ending; clearGroups has already set
    // groupCount to zero.
    for (; this.groupTable[key] != -1; key++) {
      if (this.groupTable[key] == -2) {
        this.groupCount++;
      }
    }
    if (this.groupCount == 0) {
      this.groupCount = 1;
    }
    this.groups = new short[this.groupCount][];

    key = (short)(start + 1);
    while (this.groupTable[key] != -1) {
      // Steps over the -2 that opens each row when there are several rows; a single row has no
      // separator to skip.
      if (this.groupCount > 1) key++;
      short rowStart = key;
      short length = 0;
      for (; (this.groupTable[key] != -1) && (this.groupTable[key] != -2); key++) {
        length++;
      }
      key = rowStart;

      this.groups[row] = new short[length];

      short k = 0;
      while ((this.groupTable[key] != -1) && (this.groupTable[key] != -2))
      {
        this.groups[row][k] = this.groupTable[key];

        key++; k++;
      }
      row++;
    }

    // The cursor always starts at the first item of the first row; enterNode may then move it with
    // selectItem.
    this.groupRow = 0;
    this.groupColumn = 0;
    updateSelection();
  }

  void updateSelection()
  {
    this.selectedItem = this.groups[this.groupRow][this.groupColumn];
  }

  /**
   * Searches rows from last to first and each row from its end; an id in no row leaves the cursor
   * and selectedItem unchanged.
   */
  void selectItem(short key)
  {
    short i = this.groupCount;
    while (i > 0) {
      i--;

      short ii = (short)this.groups[i].length;
      while (ii > 0) {
        ii--;

        if (this.groups[i][ii] == key) {
          this.groupRow = i;
          this.groupColumn = ii;

          updateSelection();
          return;
        }
      }
    }
  }

  /**
   * Moves 0 and 1 step through all items in reading order, wrapping across rows and from end to
   * start. Moves 2 and 3 change row and clamp the column, and fall back to 0 or 1 when there is
   * one row. Moves 4 and 5 wrap within the row. Example with rows {5,6,7},{8}: from 7, move 2 goes
   * to row 1 with the column clamped to 0, selecting 8.
   */
  void moveSelection(byte move) {
    switch (move) {
    case 0:
      this.groupColumn = ((short)(this.groupColumn + 1));

      if (this.groupColumn >= this.groups[this.groupRow].length) {
        this.groupColumn = 0;
        this.groupRow = ((short)(this.groupRow + 1));
        if (this.groupRow >= this.groups.length) {
          this.groupRow = 0;
        }
      }
      break;
    case 1:
      this.groupColumn = ((short)(this.groupColumn - 1));

      if (this.groupColumn < 0) {
        this.groupRow = ((short)(this.groupRow - 1));
        if (this.groupRow < 0) {
          this.groupRow = ((short)(this.groups.length - 1));
        }
        this.groupColumn = ((short)(this.groups[this.groupRow].length - 1));
      }
      break;
    case 2:
      if (this.groups.length > 1) {
        this.groupRow = ((short)(this.groupRow + 1));

        if (this.groupRow >= this.groups.length) {
          this.groupRow = 0;
        }
        if (this.groupColumn >= this.groups[this.groupRow].length) {
          this.groupColumn = ((short)(this.groups[this.groupRow].length - 1));
        }
        updateSelection();
      } else {
        moveSelection((byte)0);
      }
      break;
    case 3:
      if (this.groups.length > 1) {
        this.groupRow = ((short)(this.groupRow - 1));

        if (this.groupRow < 0) {
          this.groupRow = ((short)(this.groups.length - 1));
        }
        if (this.groupColumn >= this.groups[this.groupRow].length) {
          this.groupColumn = ((short)(this.groups[this.groupRow].length - 1));
        }
        updateSelection();
      } else {
        moveSelection((byte)1);
      }
      break;
    case 4:
      this.groupColumn = ((short)(this.groupColumn - 1));

      if (this.groupColumn < 0) {
        this.groupColumn = ((short)(this.groups[this.groupRow].length - 1));
      }
      break;
    case 5:
      this.groupColumn = ((short)(this.groupColumn + 1));

      if (this.groupColumn >= this.groups[this.groupRow].length) {
        this.groupColumn = 0;
      }
      break;
    }
    updateSelection();
  }

  int runEnterActions(short node) {
    return runActions(node, this.enterActions);
  }

  // Each entry: the top nibble is the command, the second byte an index, the low byte a value.
  int runActions(short listKey, int [] table)
  {
    int depth = 0;
    for (int i = 0; i < 3; i++) {
      this.conditionStack[i] = true;
    }

    boolean allowed = true;
    int result = 0;
    for (int i = 0; i < table.length; i++) {
      if (table[i] == listKey) {
        for (; table[i] != -1; i++) {
          // key is the index byte read without sign; index is the same byte read with sign.
          short key = (short)((table[i] & 0xFF00) >> 8 & 0xFF);

          byte index = (byte)((table[i] & 0xFF00) >> 8);

          byte value = (byte)(table[i] & 0xFF);
          int command = table[i] & 0xF0000000;
          switch (command)
          {
          // Example: 0x10050100 runs the following entries only when save byte 5 is 1, and
          // 0x30000000 closes that block.
          case 268435456:
            this.conditionStack[(depth++)] = allowed;
            if (allowed) {
              allowed = this.saveData[index] == value;
            }
            break;
          case 536870912:
            if (this.conditionStack[(depth - 1)]) {
              allowed = !allowed;
            }
            break;
          case 805306368:
            depth--;
            allowed = this.conditionStack[depth];
            break;
          }

          if (allowed)
          {
            switch (command)
            {
            // Sets a save byte and stores the save at once, so the change survives even if the
            // list returns early.
            case -2147483648:
              this.saveData[index] = value;
              writeSave(this.saveData, 53);
              break;
            case -1879048192:
              result = 5;
              break;
            case -1610612736:
              setItemText(index & 0xFF, (short)(value & 0xFF));
              break;
            case 1073741824:
              return result;
            case 1342177280:
              this.saveData[index] = this.saveData[value];
              break;
            case 1610612736:
              // Value 1 also moves the selection: it clears the old highlight and selects the
              // sprite id held in the index byte.
              if (value == 1) {
                signalItem((byte)0, this.selectedItem);
                selectItem((short)index);
              }
              signalItem(value, key);
              break;
            // Example: 0x70030001 sets nextNode to 3 with bit 15 set and stores 1 in save byte 55,
            // which readInput reads as keepHistory.
            case 1879048192:
              int j = index | 0x8000;

              result = 1;
              this.nextNode = ((short)j);

              this.saveData[55] = value;
              break;
            }
          }
        }

        return result;
      }
    }

    return 6;
  }

  /**
   * Fixed pool of 42 sprites; both index arrays start as the identity, so the first sprite added
   * gets slot 0.
   */
  void initObjects() {
    this.sprites = new Sprite[42];

    this.spriteOrder = new short[42];
    this.spriteSlotIndex = new short[42];

    this.droppedSprites = new short[42];

    for (short i = 0; i < 42; i = (short)(i + 1)) {
      this.spriteOrder[i] = i;
      this.spriteSlotIndex[i] = i;
    }
    this.spriteCount = 0;
  }

  void releaseObjectsAll() {
    int i = this.spriteCount;
    while (i > 0) {
      i--;
      this.sprites[this.spriteOrder[i]].release();
      this.sprites[this.spriteOrder[i]] = null;
    }
    this.spriteCount = 0;
    this.sprites = null;
    this.spriteSlotIndex = null;
    this.spriteOrder = null;
    this.droppedSprites = null;
  }

  /**
   * Takes the next free slot from the end of the live list. kind is the sprite kind and t the
   * index of its node record (kinds 0 and 1) or the node key.
   */
  void addSprite(short t, byte kind)
  {
    short index = this.spriteOrder[this.spriteCount];
    this.spriteSlotIndex[index] = this.spriteCount;
    this.sprites[index] = new Sprite(t, kind);
    this.sprites[index].slot = index;
    this.spriteCount = ((short)(this.spriteCount + 1));
  }

  /**
   * Removes by swapping the sprite's position with the last live position. Example: with order
   * [4,7,2], removing slot 7 leaves [4,2] live with 7 moved to the free end, and
   * spriteSlotIndex[2] becomes 1.
   */
  void removeSprite(short p)
  {
    this.spriteCount = ((short)(this.spriteCount - 1));

    short index = this.spriteSlotIndex[p];
    short obj = this.spriteOrder[this.spriteCount];
    this.spriteOrder[this.spriteCount] = this.spriteOrder[index];
    this.spriteOrder[index] = obj;
    this.spriteSlotIndex[obj] = index;
  }

  /**
   * Finished sprites are released during the scan but removed only afterwards, so the swaps in
   * removeSprite cannot reorder positions still to be visited.
   */
  void stepGame()
  {
    int droppedCnt = 0;
    int i = this.spriteCount;
    while (i > 0) {
      i--;
      short slot = this.spriteOrder[i];

      if (this.sprites[slot].update() == 1)
      {
        this.droppedSprites[(droppedCnt++)] = this.sprites[slot].slot;
        this.sprites[slot].release();
      }
    }

    while (droppedCnt > 0) {
      droppedCnt--;
      removeSprite(this.droppedSprites[droppedCnt]);
    }
  }

  /**
   * Broadcasts to every live sprite; each sprite filters by id, with -1 meaning all, and by its
   * lock.
   */
  void signalItem(byte type, short id)
  {
    int i = this.spriteCount;
    while (i > 0) {
      this.sprites[this.spriteOrder[(--i)]].signal(type, id);
    }
  }

  void signalGroup(byte type, byte group)
  {
    int i = this.spriteCount;
    while (i > 0) {
      this.sprites[this.spriteOrder[(--i)]].signalGroup(type, group);
    }
  }

  /**
   * Sets the text on the first sprite found with that id, searching from the end of the live list.
   */
  void setItemText(int targetId, short text)
  {
    int i = this.spriteCount;
    while (i > 0) {
      short index = this.spriteOrder[(--i)];

      if (this.sprites[index].getId() == targetId) {
        this.sprites[index].setText(text);
        break;
      }
    }
  }

  /**
   * True while any sprite has a busy motion: the blink, the fades and the two incoming slides. The
   * outgoing slides do not count.
   */
  boolean anyAnimating()
  {
    for (int i = this.spriteCount; i > 0; ) {
      short index = this.spriteOrder[(--i)];

      if (this.sprites[index].busy) {
        return true;
      }
    }

    return false;
  }

  void drawSprites(Graphics g)
  {
    int i = this.spriteCount;
    while (i > 0) {
      int index = this.spriteOrder[(--i)];

      this.sprites[index].draw(g);
    }
  }

  /**
   * Bit 0x100 is the back key. When a node type is set, the node's back list runs, or, with no
   * list, result 3 goes back on type 99 and result 4 asks to quit on other types. Bits 0x10 to
   * 0x80 select: the node's select list runs first; without one, the selected sprite blinks and
   * its item list runs. A select result replaces a back result in the same tick.
   */
  int pollKeys()
  {
    int result = 0;

    if ((this.nodeType != -1) && (this.keyState != 0) && ((this.keyState & 0x100) == 256))
    {
      result = runActions(this.currentNode, this.backActions);

      if (result == 6) {
        if (this.nodeType == 99)
          result = 3;
        else {
          result = 4;
        }
      }
    }

    if (((this.keyState & 0x70) != 0) || ((this.keyState & 0x80) == 128))
    {
      result = runActions(this.currentNode, this.selectActions);
      if (result == 6) {
        signalItem((byte)3, this.selectedItem);

        result = runActions(this.selectedItem, this.itemActions);
      }
    }

    return result;
  }

  /**
   * Bit 4 moves back, bit 8 forward, bit 2 down a row and bit 1 up a row; several bits in one tick
   * apply in that order. Highlight is cleared before and set after, and moveActions run for the
   * new selection.
   */
  void handleGridKeys()
  {
    if (this.keyState != 0)
    {
      signalItem((byte)0, this.selectedItem);

      if ((this.keyState & 0xF) != 0) {
        if ((this.keyState & 0x4) == 4) {
          moveSelection((byte)1);
        }
        if ((this.keyState & 0x8) == 8) {
          moveSelection((byte)0);
        }
        if ((this.keyState & 0x2) == 2) {
          moveSelection((byte)2);
        }
        if ((this.keyState & 0x1) == 1) {
          moveSelection((byte)3);
        }

        runActions(this.selectedItem, this.moveActions);
      }

      signalItem((byte)1, this.selectedItem);
    }
  }

  void handleActions()
  {
    switch (this.navMode)
    {
    case 1:
      handleListKeys();
      break;
    default:
      handleGridKeys();
    }
  }

  void handleListKeys()
  {
    if (this.keyState != 0) {
      signalItem((byte)0, this.selectedItem);
      if ((this.keyState & 0x4) == 4) {
        moveSelection((byte)4);
        runActions(this.selectedItem, this.itemActions);
      }
      if ((this.keyState & 0x8) == 8) {
        moveSelection((byte)5);
        runActions(this.selectedItem, this.itemActions);
      }
      if ((this.keyState & 0x2) == 2) {
        scrollList(true);
      }
      if ((this.keyState & 0x1) == 1) {
        scrollList(false);
      }
      signalItem((byte)1, this.selectedItem);
    }
  }

  /**
   * Each row remembers its choice through marks. The row being left has its marks cleared and its
   * selection marked. In the new row, a marked item, if any, is selected instead of the clamped
   * column, and that row's marks are then cleared.
   */
  void scrollList(boolean down) {
    clearMarks();

    signalItem((byte)14, this.selectedItem);
    if (down)
      moveSelection((byte)2);
    else
      moveSelection((byte)3);
    selectMarked();

    clearMarks();
    runActions(this.selectedItem, this.itemActions);
  }

  void clearMarks() {
    int activeCnt = this.groups[this.groupRow].length;
    while (activeCnt > 0) {
      activeCnt--;

      signalItem((byte)15, this.groups[this.groupRow][activeCnt]);
    }
  }

  /**
   * Scans the row from its last item and selects the first id whose sprite is marked; with none
   * marked the selection stays where moveSelection put it.
   */
  void selectMarked()
  {
    int activeCnt = this.groups[this.groupRow].length;
    while (activeCnt > 0) {
      activeCnt--;

      int i = this.spriteCount;
      while (i > 0) {
        i--;
        short id = this.sprites[this.spriteOrder[i]].getId();

        if ((id == this.groups[this.groupRow][activeCnt]) && 
          (this.sprites[this.spriteOrder[i]].isMarked())) {
          selectItem(id);
          return;
        }
      }
    }
  }

  /**
   * The stored list has twice the key count of entries, and byte 21 holds a special entry index;
   * the base moves by 17 when save byte 0 is 3. Each pair keeps one entry: pair 0 keeps its first,
   * the special entry's pair keeps it, and others keep a random one. Example: 4 keys, 8 entries
   * and special 6 leave 4 entries, special 3 and 2 keys.
   */
  int halveKeys()
  {
    int i = 0;
    if (this.saveData[0] == 3) {
      i = 17;
    }
    byte keyCount = this.saveData[(19 + i)];
    int entryCount = keyCount << 1;
    int [] processedKeys = new int[keyCount];
    int count = 0;
    for (int ctr = 0; ctr < entryCount; ctr += 2) {
      int p = ctr >> 1;
      int kept;

      if ((p != 0) && (p != this.saveData[(21 + i)] >> 1)) {
        kept = ctr + (this.random.nextInt() & 0x1);
      }
      else if (p == 0) {
        kept = ctr;
      } else {
        kept = this.saveData[(21 + i)];
      }

      processedKeys[(count++)] = this.saveData[(9 + kept + i)];
    }

    this.saveData[(21 + i)] >>= 1;
    for (int j = 0; j < keyCount; j++) {
      this.saveData[(9 + j + i)] = ((byte)processedKeys[j]);
    }

    processedKeys = null;
    this.saveData[(19 + i)] >>= 1;

    return 0;
  }

  /**
   * With no keys stored, the levels 0 to n-1 are shuffled with positions 0 and 1 fixed to save
   * byte 5 and its partner. Swapping entries 6 and 1 then puts the partner at special index 6, and
   * eight entries are stored with a key count of 4. This needs at least 8 levels, that is 32 bytes
   * of levelTable.
   */
  void prepareLevels()
  {
    int i = 0;
    if (this.saveData[0] == 3) {
      i = 17;
    }
    if (this.saveData[(19 + i)] == 0) {
      int levelCount = this.levelTable.length >> 2;

      int[] levels = new int[levelCount];

      int h = levelCount;
      while (h > 0) {
        h--;
        levels[h] = h;
      }
      levels[0] = this.saveData[5];
      levels[1] = (levels[0] ^ 0x1);

      // Each of 128 passes walks from index 2, swapping a neighbour pair half the time and
      // stepping by 1 or 2 at random.
      int passes = 128;
      while (passes > 0) {
        passes--;
        int jj = 2;
        do
        {
          if ((this.random.nextInt() & 0x1) == 1)
          {
            int swap = levels[jj];
            levels[jj] = levels[(jj + 1)];
            levels[(jj + 1)] = swap;
          }

          if ((this.random.nextInt() & 0x1) == 1)
            jj++;
          else
            jj += 2;
        } while (jj < levelCount - 1);
      }
      this.saveData[(21 + i)] = 6;

      int swap = levels[6];
      levels[6] = levels[1];
      levels[1] = swap;

      this.saveData[(19 + i)] = 4;

      if (i != 0) {
        this.saveData[45] = 1;
      }
      for (int q2 = 0; q2 < this.saveData[(19 + i)] << 1; q2++) {
        this.saveData[(9 + q2 + i)] = ((byte)levels[q2]);
      }
      levels = null;
    }

    // Key counts 4, 2 and 1 choose the node to enter; any other count leaves currentNode as it
    // was.
    switch (this.saveData[(19 + i)]) {
    case 1:
      this.currentNode = -32761;
      break;
    case 2:
      this.currentNode = -32752;
      break;
    case 4:
      this.currentNode = -32753;
      break;
    }

    this.saveData[6] = this.saveData[(10 + i)];

    int q = indexOf(this.nodeTypes, this.currentNode) + 1;

    // The node's type entry is rewritten in place, so nodeTypeChanged and the back-key rule of
    // pollKeys see 101 or 99.
    if ((this.saveData[54] == 2) || (this.saveData[54] == 3))
      this.nodeTypes[q] = 101;
    else
      this.nodeTypes[q] = 99;
  }

  /**
   * Entry q names text 117 plus its level number and is shown on sprite keyPlaces[q]. The first
   * place is highlighted and the place of the special entry is marked for scrollList.
   */
  void placeKeys()
  {
    int i = 0;
    if (this.saveData[0] == 3) {
      i = 17;
    }
    for (int q = 0; q < this.saveData[(19 + i)] << 1; q++)
    {
      int keyPlace = this.keyPlaces[q];

      int keyID = 117 + this.saveData[(9 + q + i)];

      setItemText(keyPlace, (short)keyID);
    }

    signalItem((byte)1, (short)this.keyPlaces[0]);
    signalItem((byte)14, (short)this.keyPlaces[this.saveData[(21 + i)]]);
  }

  /**
   * titleAnims is registered first after releaseSlots, so its pictures are numbers 0 to 2 here;
   * file 1 for firstPicture means "3" in this method, not "4" as in initGame. Palette entries 12
   * to 15 get alpha 15, 7, 5 and 3. Pictures 0 to 2 are unpacked once with their palettes, so
   * later draws skip decoding.
   */
  void initTitle()
  {
    allocEntities(8, 5120);
    releaseSlots();
    this.titleAnims = registerAnims("2");
    this.titlePalettes = registerPalette("7", 1040);
    this.menuAnims = registerAnims("3");
    this.fontAnims = registerAnims("4");
    this.imagePalettes = registerPalette("7", 272);
    this.menuPalettes = registerPalette("7", 912);
    loadPalettes();
    loadAnims();
    short[] palette = instance.getPalette(this.titlePalettes, 0);
    palette[15] &= ~0xF000;
    palette[14] &= ~0xF000;
    palette[13] &= ~0xF000;
    palette[12] &= ~0xF000;
    palette[15] |= 0x3000;
    palette[14] |= 0x5000;
    palette[13] |= 0x7000;
    palette[12] |= 0xF000;
    palette = null;
    unpackPicture(1, instance.getPalette(this.titlePalettes, 1));
    unpackPicture(0, instance.getPalette(this.titlePalettes, 0));
    unpackPicture(2, instance.getPalette(this.titlePalettes, 0));
    // Draws picture 1 rotated by 0, 90, 180 and 270 degrees into the four 16x16 quarters, then
    // copies the 32x32 result into titlePixels (1024 shorts) for drawTitle.
    Graphics g = Image.createImage(32, 32).getGraphics();
    for (int i = 0; i < 4; i++) {
      drawPicture(g, (i & 1) * 16, (i >> 1) * 16, 1, i * 90, instance.getPalette(this.titlePalettes, 1));
    }
    this.titlePixels = new short[1024];
    DirectGraphics d = DirectUtils.getDirectGraphics(g);
    d.getPixels(this.titlePixels, 0, 32, 0, 0, 32, 32, d.getNativePixelFormat());
    this.titleImage = Image.createImage(128, 128);
    Graphics g1 = this.titleImage.getGraphics();
    g1.setColor(5284048);
    g1.fillRect(0, 0, 128, 128);
    // Groups of four: x, y, picture number inside file 1, and palette variant; three pictures are
    // drawn into titleImage.
    int [] desc = { 34, 12, 14, 10, 16, 33, 4, 9, 0, 0, 3, 13 };
    for (int i = 0; i < desc.length; i += 4) {
      drawPicture(g1, desc[i], desc[(i + 1)], firstPicture(1) + desc[(i + 2)], 0, instance.getPalette(this.imagePalettes, desc[(i + 3)]));
    }
    setTitleStep(3, 7000);
    this.loadPending = false;
  }

  void setTitleStep(int step, int time) {
    this.titleStep = step;
    startTimer(time);
  }

  void releaseTitle() {
    this.titlePixels = null;
  }

  /**
   * Steps: 3 waits for the timer or any key and goes to 4, which switches to 1 with a new
   * seven-second timer and loadPending. The next tick of step 1 loads the game, then waits again
   * and goes to 2; 2 goes to 0, which returns 2 so updateState enters game mode. Sound 0 plays on
   * frame 1.
   */
  byte stepTitle() {
    switch (this.titleStep) {
    case 0:
      startTimer(0);
      this.titleImage = null;
      return 2;
    case 1:
    case 3:
      if (this.frame == 1) {
        playSound(0);
      }
      if (this.frame > 1) {
        // initGame replaces the picture pools, which is why steps 1 and 2 draw only the finished
        // titleImage.
        if (this.loadPending) {
          releaseSlots();
          releaseTitle();
          initGame();
          this.loadPending = false;
        }
        if (!this.timerDone && (this.keyState & 0x1FF) == 0) {
          break;
        }
        stopSounds();
        this.titleStep++;
      }
      break;
    case 2:
      setTitleStep(0, 0);
      break;
    case 4:
      setTitleStep(1, 7000);
      this.loadPending = true;
      break;
    }
    return 0;
  }

  /**
   * In steps 3 and 4, 32x32 tiles fill the screen, each rotated by a quarter turn more per column
   * and per frame, with random flip bits. Dark scanlines go on every second row. shake is 0 or 1:
   * with period 4, frames 0 to 3 give 0, 0, 1, 1. The two pictures jitter by shake and skip some
   * frames.
   */
  void drawTitle(Graphics g) {
    switch (this.titleStep) {
    case 1:
    case 2:
      g.drawImage(this.titleImage, (128 - this.titleImage.getWidth()) / 2, 128 - this.titleImage.getHeight(), 0);
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      drawText(g, instance.getText(30), 128 - font.stringWidth(instance.getText(30)) - 1,
          font.getHeight() + 1, 0, 16777215, font);
      break;
    case 3:
    case 4:
      int period = randomInt(15) + 1;
      int shake = this.frame % period * 2 / period;
      for (int row = 0; row < 4; row++) {
        int rotation = this.frame + row;
        for (int col = 0; col < 4; col++) {
          DirectGraphics d = DirectUtils.getDirectGraphics(g);
          d.drawPixels(this.titlePixels, false, 0, 32, col * 16 * 2, row * 16 * 2, 32, 32,
              (rotation++ & 3) * 90 | randomInt(1) << 13 | randomInt(1) << 14, d.getNativePixelFormat());
        }
      }
      g.setColor(10070528);
      for (int i = 0; i < 64; i++) {
        g.drawLine(0, i * 2, 128, i * 2);
      }
      if (this.frame % (30 + randomInt(5)) != 0) {
        drawPicture(g, 0 + randomInt(4) * shake, 49 + randomInt(3) * shake, 0, 0, instance.getPalette(this.titlePalettes, 0));
      }
      if (this.frame % (20 + randomInt(6)) != 0) {
        drawPicture(g, 41 + randomInt(2) * shake, 90 + randomInt(1) * shake, 2, 0, instance.getPalette(this.titlePalettes, 0));
      }
      break;
    default:
      return;
    }
  }

  /**
   * Returns a value from 0 to max. Example: randomInt(1) gives 0 or 1.
   */
  public int randomInt(int max) {
    int nextInt = this.random.nextInt();
    if (nextInt < 0) {
      nextInt = -nextInt;
    }
    return nextInt % (max + 1);
  }

  void allocEntities(int capacity, int size) {
    this.entityCapacity = capacity;
    this.bufferSize = size;
    initEntities();
  }

  /**
   * Creates all entity arrays and a fresh pool of 20 labels. Every entity starts free in identity
   * order with flag 32768 and label 2048, and pixelBuffer gets the requested size.
   */
  void initEntities() {
    this.entityOrder = new int[this.entityCapacity];
    this.entitySlot = new int[this.entityCapacity];
    this.drawOrder = new int[this.entityCapacity];
    this.entityCount = 0;
    this.entityX = new int[this.entityCapacity];
    this.entityY = new int[this.entityCapacity];
    this.entityDepth = new int[this.entityCapacity];
    this.entityFlags = new int[this.entityCapacity];
    this.entityAnim = new short[this.entityCapacity];
    this.entityFrame = new short[this.entityCapacity];
    this.entityPalette = new short[this.entityCapacity][];
    this.savedPalette = new short[this.entityCapacity][];
    this.entityTime = new short[this.entityCapacity];
    this.entitySpeed = new short[this.entityCapacity];
    this.labelText = new String[20];
    this.labelAnchor = new byte[20];
    this.labelReserved = new short[20];
    this.labelFont = new int[20];
    this.freeLabels = new short[20];
    this.labelWidth = new short[20];
    this.labelHeight = new short[20];
    this.labelSpacing = new short[20];
    this.labelFlags = new short[20];
    this.entityLabel = new short[this.entityCapacity];
    this.freeLabelTop = 19;
    for (short i = 0; i < 20; i++) {
      this.freeLabels[i] = i;
    }
    for (short i = 0; i < this.entityCapacity; i++) {
      this.entityLabel[i] = 2048;
    }
    for (int i = 0; i < this.entityCapacity; i++) {
      this.entityOrder[i] = i;
      this.entitySlot[i] = i;
      this.entityFlags[i] = 32768;
    }
    this.pixelBuffer = new short[this.bufferSize];
  }

  /**
   * Resets the registration counters and fileFirstPicture, so registerAnims and registerPalette
   * start again from zero; it must run before a new round of registration.
   */
  void releaseSlots()
  {
    closeAnims();
    closePalettes();
    this.palettes = null;
    this.pictureBits = null;
    this.picturePacked = null;
    this.pictureUnpacked = null;
    this.animFlags = null;
    this.animLastFrame = null;
    this.animFirstFrame = null;
    this.frameDuration = null;
    this.frameOffset = null;
    this.framePicture = null;
    this.pictureWidth = null;
    this.pictureHeight = null;
    this.pictureOffsetX = null;
    this.pictureOffsetY = null;
    this.fileFirstPicture = new short[4];
  }

  int registerAnims(String fileName)
  {
    // low half: first animation, high half: first picture of this file
    int base = this.totalAnims << 0 & 0xFFFF | this.totalPictures << 16 & ~0xFFFF;

    // Only the counts are read here; the first header short is skipped, and loadAnims reads the
    // data later. Example: after a file with 10 animations and 30 pictures, the next file's base
    // is 10 plus 30 shifted left by 16.
    DataInputStream dataStream = instance.openResource(fileName, 0);
    instance.readShort(dataStream);
    short anims = instance.readShort(dataStream);
    short frames = instance.readShort(dataStream);
    short pics = instance.readShort(dataStream);
    this.totalAnims += anims;
    this.totalFrames += frames;
    this.totalPictures += pics;
    instance.closeStream(dataStream);
    this.animFiles[(this.animFileCount++)] = fileName;
    return base;
  }

  /**
   * Sizes all arrays from the registered totals, then reads each file's pictures and animations in
   * order. closeAnims at the end resets the totals, so files must be registered again before
   * another loadAnims.
   */
  void loadAnims() {
    int animIdx = 0;
    int frameIndex = 0;
    short picture = 0;
    this.animFlags = new int[this.totalAnims];
    this.animLastFrame = new short[this.totalAnims];
    this.animFirstFrame = new short[this.totalAnims];
    this.frameDuration = new short[this.totalFrames];
    this.frameOffset = new short[this.totalFrames][2];
    this.framePicture = new short[this.totalFrames];
    this.pictureWidth = new short[this.totalPictures];
    this.pictureHeight = new short[this.totalPictures];
    this.pictureOffsetX = new short[this.totalPictures];
    this.pictureOffsetY = new short[this.totalPictures];
    this.picturePacked = new short[this.totalPictures][];
    this.pictureBits = new byte[this.totalPictures];
    this.pictureUnpacked = new short[this.totalPictures][];
    for (int i = 0; i < this.animFileCount; i++) {
      DataInputStream dataStream = instance.openResource(this.animFiles[i], 0);

      short fileHeader = instance.readShort(dataStream);
      short anims = instance.readShort(dataStream);
      instance.readShort(dataStream);
      short pics = instance.readShort(dataStream);
      this.fileFirstPicture[i] = picture;

      short firstPic = picture;
      for (int k = 0; k < pics; k++)
      {
        short packed = instance.readShort(dataStream);
        if ((packed & 0x4000) == 16384) {
          // picture shared with an earlier one in the same file
          short src = (short)((packed & ~0x4000) + firstPic);

          this.pictureWidth[picture] = this.pictureWidth[src];
          this.pictureHeight[picture] = this.pictureHeight[src];
          this.pictureOffsetX[picture] = this.pictureOffsetX[src];
          this.pictureOffsetY[picture] = this.pictureOffsetY[src];
          this.picturePacked[picture] = this.picturePacked[src];
        } else {
          this.pictureWidth[picture] = instance.readShort(dataStream);
          this.pictureHeight[picture] = instance.readShort(dataStream);
          this.pictureOffsetX[picture] = instance.readShort(dataStream);
          this.pictureOffsetY[picture] = instance.readShort(dataStream);
          // Otherwise packed is the length of the packed pixel data in shorts.
          this.picturePacked[picture] = new short[packed];
          instance.readShorts(dataStream, this.picturePacked[picture]);
        }
        // Every picture of a file shares the bit depth from the low byte of its first header
        // short.
        this.pictureBits[picture] = ((byte)(fileHeader & 0xFF));
        picture++;
      }

      // anims here counts animations in the file. Each has a header short: high byte is the frame
      // count, low byte is 1 for a looping animation.
      for (int j = 0; j < anims; j++) {
        // Example: header 0x0301 describes three frames that loop.
        short header = instance.readShort(dataStream);
        int frameCount = (header & 0xFF00) >> 8;
        int looping = header & 0xFF;
        this.animFlags[animIdx] = 0;
        if (looping == 1) {
          this.animFlags[animIdx] |= 1;
        }
        this.animFirstFrame[animIdx] = ((short)(frameIndex & 0xFFFF));
        this.animLastFrame[animIdx] = ((short)(this.animFirstFrame[animIdx] + frameCount - 1 & 0xFFFF));
        for (int k2 = 0; k2 < frameCount; k2++) {
          short offsets = instance.readShort(dataStream);
          byte offsetX = (byte)((offsets & 0xFF00) >> 8);
          byte offsetY = (byte)(offsets & 0xFF);
          short timing = instance.readShort(dataStream);
          short framePic = (short)((timing & 0xFF00) >> 8);
          int duration = timing & 0xFF;

          // The last frame of a non-looping animation gets one tick (256) less, so it ends one
          // tick sooner in updateAnims.
          if ((k2 == frameCount - 1) && ((this.animFlags[animIdx] & 0x1) == 0)) {
            duration -= 1;
          }
          // Durations are stored in 8.8 ticks: a duration byte of 3 becomes 768.
          this.frameDuration[frameIndex] = ((short)(duration << 8 & 0xFFFF));
          this.frameOffset[frameIndex][0] = offsetX;
          this.frameOffset[frameIndex][1] = offsetY;
          this.framePicture[frameIndex] = ((short)(framePic + firstPic));
          frameIndex++;
        }
        animIdx++;
      }
      instance.closeStream(dataStream);
    }
    closeAnims();
  }

  /**
   * Each file gets 16 palette slots whatever its count; the returned base plus a variant is the
   * index used by getPalette.
   */
  int registerPalette(String fileName, int offset)
  {
    int base = this.totalPalettes;
    this.totalPalettes += 16;
    this.paletteFiles[this.paletteFileCount] = fileName;
    this.paletteOffsets[(this.paletteFileCount++)] = offset;
    return base;
  }

  /**
   * Each file gives a stride of entries per palette and a palette count; palettes are read in
   * order into that file's 16-slot block. closePalettes then resets the registration counters.
   */
  void loadPalettes()
  {
    int base = 0;
    palettes = new short[totalPalettes][];
    for (int i = 0; i < this.paletteFileCount; i++) {
      DataInputStream dataStream = instance.openResource(paletteFiles[i], paletteOffsets[i]);
      short stride = instance.readShort(dataStream);
      short count = instance.readShort(dataStream);

      for (int j = 0; j < count; j++) {
        palettes[(j + base)] = new short[stride];
        instance.readShorts(dataStream, palettes[(base + j)]);
      }
      base += 16;
      instance.closeStream(dataStream);
    }
    closePalettes();
  }

  /**
   * Flag 0x40000000 makes entityFrame hold a picture index directly, with no animation and no
   * frame offsets.
   */
  int createRawEntity() {
    return allocEntity(1073741824);
  }

  void setPictureFrame(int idx, int file, short picture) {
    this.entityFrame[idx] = (short)(this.fileFirstPicture[file] + picture);
  }

  short firstPicture(int file) {
    return this.fileFirstPicture[file];
  }

  int createEntity(int flags, int anim, int animBase, int palette, int variant) {
    int idx = allocEntity(flags);
    setAnim(idx, anim, animBase);
    setPalette(idx, palette, variant);
    return idx;
  }

  /**
   * Takes the next free entity. Raw and label entities skip restartAnim because they have no
   * animation data. Every new entity is visible at once.
   */
  int allocEntity(int flags) {
    int idx = this.entityOrder[this.entityCount];
    this.entitySlot[idx] = this.entityCount;
    this.entityFlags[idx] = flags;
    if ((flags & 0x40000000) != 1073741824 && (flags & 0x10000000) != 268435456) {
      restartAnim(idx);
    }
    show(idx);
    this.entityCount++;
    return idx;
  }

  /**
   * Returns the label to the free stack for label entities, then swaps the entity into the first
   * free position, as removeSprite does for sprites.
   */
  void freeEntity(int idx) {
    if ((this.entityFlags[idx] & 0x10000000) == 268435456) {
      freeLabel(this.entityLabel[idx]);
    }
    this.entityCount--;
    int slot = this.entitySlot[idx];
    int last = this.entityOrder[this.entityCount];
    this.entityOrder[this.entityCount] = this.entityOrder[slot];
    this.entityOrder[slot] = last;
    this.entitySlot[last] = slot;
  }

  void setPosition(int idx, int x, int y) {
    this.entityX[idx] = x;
    this.entityY[idx] = y;
  }

  void setDepth(int idx, int depth) {
    this.entityDepth[idx] = depth;
  }

  int getY(int idx) {
    return this.entityY[idx];
  }

  void setPositionDepth(int idx, int x, int y, int depth) {
    this.entityX[idx] = x;
    this.entityY[idx] = y;
    this.entityDepth[idx] = depth;
  }

  void restartAnim(int idx) {
    setAnimFrame(idx, 0);
    this.entitySpeed[idx] = 256;
    startAnim(idx);
  }

  /**
   * anim is relative to animBase; the animation restarts only when the resulting index differs
   * from the current one.
   */
  void setAnim(int idx, int anim, int animBase) {
    int value = animBase + ((anim & 0xFFFF) >> 0);
    if (this.entityAnim[idx] != value) {
      this.entityAnim[idx] = (short)(value & 0xFFFF);
      restartAnim(idx);
    }
  }

  /**
   * frame is relative to the animation's first frame; the time in the frame restarts at zero.
   */
  void setAnimFrame(int idx, int frame) {
    this.entityFrame[idx] = (short)(this.animFirstFrame[this.entityAnim[idx]] + frame & 0xFFFF);
    this.entityTime[idx] = 0;
  }

  int getAnimFrame(int idx) {
    return this.entityFrame[idx] - this.animFirstFrame[this.entityAnim[idx]];
  }

  void setPalette(int idx, int base, int variant)
  {
    this.entityPalette[idx] = getPalette(base, variant);
  }

  short[] getPalette(int base, int variant)
  {
    return this.palettes[(base + variant)];
  }

  void setPaletteData(int idx, short[] palette)
  {
    this.entityPalette[idx] = palette;
  }

  void setAnimSpeed(int idx, int speed) {
    this.entitySpeed[idx] = (short)(speed & 0xFFFF);
  }

  int getAnimSpeed(int idx) {
    return this.entitySpeed[idx];
  }

  void startAnim(int idx) {
    this.entityFlags[idx] |= 0x10000;
    if ((this.animFlags[this.entityAnim[idx]] & 1) != 0) {
      this.entityFlags[idx] |= 0x20000;
    } else {
      this.entityFlags[idx] &= ~0x20000;
    }
  }

  void stopAnim(int idx) {
    this.entityFlags[idx] &= ~0x10000;
    this.entityFlags[idx] |= 0x20000;
  }

  boolean isAnimFinished(int idx) {
    return (this.entityFlags[idx] & 0x20000) != 0;
  }

  int getAnimLength(int idx) {
    return this.animLastFrame[this.entityAnim[idx]] - this.animFirstFrame[this.entityAnim[idx]] + 1;
  }

  void show(int idx) {
    this.entityFlags[idx] |= 2;
  }

  void hide(int idx) {
    this.entityFlags[idx] &= ~2;
  }

  /**
   * Copies the live order and sorts it so higher depth draws first and lower depth ends on top.
   * Labels go through drawLabel; raw pictures use the plain position, and animated frames add the
   * frame offsets.
   */
  void drawEntities(Graphics g) {
    DirectUtils.getDirectGraphics(g);
    for (int i = 0; i < this.entityCount; i++) {
      this.drawOrder[i] = this.entityOrder[i];
    }
    sortByDepth();
    for (int i = 0; i < this.entityCount; i++) {
      int idx = this.drawOrder[i];
      if ((this.entityFlags[idx] & 2) != 0) {
        if ((this.entityFlags[idx] & 0x10000000) == 268435456) {
          drawLabel(g, idx, this.entityPalette[idx]);
        } else {
          short frame;
          short picture;
          if ((this.entityFlags[idx] & 0x40000000) == 1073741824) {
            frame = 0;
            picture = this.entityFrame[idx];
          } else {
            frame = this.entityFrame[idx];
            picture = this.framePicture[frame];
          }
          int x;
          int y;
          if ((this.entityFlags[idx] & 0x40000000) == 1073741824) {
            x = this.entityX[idx];
            y = this.entityY[idx];
          } else {
            x = this.entityX[idx] + this.frameOffset[frame][0];
            y = this.entityY[idx] + this.frameOffset[frame][1];
          }
          drawPicture(g, x, y, picture, 0, this.entityPalette[idx]);
        }
      }
    }
  }

  /**
   * Advances visible, animating entities: the time grows by the speed (256 per call at normal
   * speed) and the frame changes once it reaches the duration. Example: duration 768 shows a frame
   * on three calls and changes it on the fourth. A non-looping animation stops on its last frame.
   */
  void updateAnims() {
    for (int i = 0; i < this.entityCount; i++) {
      int idx = this.entityOrder[i];
      if ((this.entityFlags[idx] & 0x10002) == 65538) {
        short duration = this.frameDuration[this.entityFrame[idx]];
        short last = this.animLastFrame[this.entityAnim[idx]];
        if (this.entityTime[idx] >= duration) {
          this.entityTime[idx] -= duration;
          this.entityFrame[idx]++;
          if (this.entityFrame[idx] > last) {
            if ((this.animFlags[this.entityAnim[idx]] & 1) == 0) {
              this.entityFrame[idx] = last;
              stopAnim(idx);
              this.entityFlags[idx] |= 0x20000;
            } else {
              this.entityFrame[idx] = this.animFirstFrame[this.entityAnim[idx]];
            }
          }
        }
        this.entityTime[idx] += this.entitySpeed[idx];
      }
    }
  }

  /**
   * Bubble sort that ends after a pass without swaps; equal depths keep their order.
   */
  void sortByDepth() {
    int count = this.entityCount;
    while (--count >= 0) {
      boolean swapped = false;
      for (int i = 0; i < count; i++) {
        int first = this.drawOrder[i];
        int second = this.drawOrder[i + 1];
        if (this.entityDepth[first] < this.entityDepth[second]) {
          int tmp = this.drawOrder[i];
          this.drawOrder[i] = this.drawOrder[i + 1];
          this.drawOrder[i + 1] = tmp;
          swapped = true;
        }
      }
      if (!swapped) {
        return;
      }
    }
  }

  void closeAnims()
  {
    this.animFiles = new String[4];
    this.totalPictures = 0;
    this.totalFrames = 0;
    this.totalAnims = 0;
    this.animFileCount = 0;
  }

  void closePalettes()
  {
    paletteFiles = new String[4];
    paletteOffsets = new int[4];
    totalPalettes = 0;
    this.paletteFileCount = 0;
  }

  /**
   * Drops both pixel forms of one picture; drawing it again afterwards would have no data to
   * decode.
   */
  void releasePicture(int pic)
  {
    this.picturePacked[pic] = null;
    this.pictureUnpacked[pic] = null;
  }

  void allocPixelBuffer(int size) {
    this.pixelBuffer = null;
    this.pixelBuffer = new short[size];
  }

  int getPictureWidth(int pic) {
    return this.pictureWidth[pic];
  }

  int getPictureHeight(int pic) {
    return this.pictureHeight[pic];
  }

  /**
   * font is a registerAnims value, so its high half is the first picture and fontOffset is added to
   * it. The size is measured once here and again on any text or spacing change.
   */
  int createLabel(int font, int fontOffset, String text, int flags)
  {
    // Stores the resolved picture base; measureLabel later passes it as the offset with a font of
    // 0, so the base is not added twice.
    int fontBase = fontOffset + ((font & ~0xFFFF) >> 16);
    int idx = allocEntity(flags | 0x10000000);
    short label = allocLabel();
    this.entityLabel[idx] = label;
    this.labelText[label] = text;
    this.labelFont[label] = fontBase;
    this.labelSpacing[label] = -2;
    // Text changes go through setLabelText and spacing changes through setLabelSpacing, so both
    // keep width and height current.
    this.labelFlags[label] = 1;
    int dim = measureLabel(label);
    this.labelWidth[label] = ((short)(dim >> 16));
    this.labelHeight[label] = ((short)(dim & 0xFFFF));
    this.labelAnchor[label] = 0;
    return idx;
  }

  short getLabelWidth(int idx)
  {
    return this.labelWidth[this.entityLabel[idx]];
  }

  short getLabelHeight(int idx)
  {
    return this.labelHeight[this.entityLabel[idx]];
  }

  void setLabelText(int idx, String text)
  {
    short label = this.entityLabel[idx];
    this.labelText[label] = text;
    int dim = measureLabel(label);
    this.labelWidth[label] = ((short)(dim >> 16));
    this.labelHeight[label] = ((short)(dim & 0xFFFF));
  }

  void setLabelSpacing(int idx, short spacing)
  {
    short label = this.entityLabel[idx];
    this.labelSpacing[label] = spacing;

    int dim = measureLabel(label);
    this.labelWidth[label] = ((short)(dim >> 16));
    this.labelHeight[label] = ((short)(dim & 0xFFFF));
  }

  /**
   * Replaces only the low four bits; the bit meanings are read in labelOrigin.
   */
  void setLabelAnchor(int idx, byte anchor)
  {
    short label = this.entityLabel[idx];
    this.labelAnchor[label] = ((byte)(this.labelAnchor[label] & 0xFFFFFFF0));
    this.labelAnchor[label] = ((byte)(this.labelAnchor[label] | anchor & 0xF));
  }

  /**
   * Pops a free label number; the pool holds 20 labels.
   */
  short allocLabel() {
    return this.freeLabels[this.freeLabelTop--];
  }

  void freeLabel(short label) {
    this.freeLabelTop++;
    this.freeLabels[this.freeLabelTop] = label;
  }

  int measureLabel(short label) {
    return drawFontText(null, this.labelText[label], 0, 0, this.labelSpacing[label], 0, this.labelFont[label], null);
  }

  /**
   * Anchor bits: 4 centres vertically, 2 aligns the bottom, 8 centres horizontally, 1 aligns the
   * right edge. Example: anchor 12 with a 40x10 label at (64,20) gives an origin of (44,15). The
   * result packs x in the high half and y in the low half.
   */
  int labelOrigin(short label, int idx)
  {
    int x = this.entityX[idx];
    int y = this.entityY[idx];
    byte anchor = (byte)(this.labelAnchor[label] & 0xF);
    if ((anchor & 4) == 4)
      y -= this.labelHeight[label] >> 1;
    if ((anchor & 2) == 2)
      y -= this.labelHeight[label];
    if ((anchor & 8) == 8)
      x -= this.labelWidth[label] >> 1;
    if ((anchor & 1) == 1)
      x -= this.labelWidth[label];
    return x << 16 | y & 0xFFFF;
  }

  void drawLabel(Graphics g, int idx, short[] palette) {
    short label = this.entityLabel[idx];

    int pos = labelOrigin(label, idx);

    drawFontText(g, this.labelText[label], pos >> 16, pos & 0xFFFF, this.labelSpacing[label], 0, this.labelFont[label], palette);
  }

  /**
   * Pausing hides visible labels and tags them with the sign bit; resuming shows only the tagged
   * labels, so labels hidden for other reasons stay hidden.
   */
  void hideLabels(boolean paused)
  {
    for (int i = 0; i < this.entityCount; i++) {
      int idx = this.entityOrder[i];
      if ((this.entityFlags[idx] & 0x10000000) != 268435456)
        continue;
      if ((paused) && ((this.entityFlags[idx] & 0x2) == 2))
      {
        this.entityFlags[idx] &= ~2;
        this.entityFlags[idx] |= 0x80000000;
      }
      else if ((!paused) && ((this.entityFlags[idx] & 0x80000000) == Integer.MIN_VALUE))
      {
        this.entityFlags[idx] &= 0x7FFFFFFF;
        this.entityFlags[idx] |= 2;
      }
    }
  }

  int textWidth(String text, int spacing, int font, int fontOffset)
  {
    return drawFontText(null, text, 0, 0, spacing, font, fontOffset, null) >> 16;
  }

  // Returns the right edge in the high half and the bottom edge in the low half.
  int drawFontText(Graphics g, String text, int x, int y, int spacing, int font, int fontOffset, short[] palette)
  {
    if (text.length() == 0) {
      return 0;
    }
    int maxX = -1;
    short maxY = -1;
    int lineHeight = 0;
    int newLine = 1;
    int lineBreak = 0;
    int fontBase = fontOffset + ((font & ~0xFFFF) >> 16);
    int startX = x;
    int n = text.length();
    int charSet = 0;

    int idx = 0;
    do {
      char ch = text.charAt(idx);
      switch (ch) {
      case '\b':
        charSet ^= 128;
        break;
      case '\t':
        lineBreak = 1;
        newLine = 1;
        break;
      case '\n':
        lineBreak = 1;
        newLine = 1;
        break;
      case '\r':
        startX = x;
        newLine = 1;
        break;
      default:
        int charIndex = fontBase + (ch - ' ') + charSet;
        // The line height comes from the first non-space glyph of each line plus 1, taken before
        // the pending break is applied, so a break moves down by the new line's first glyph
        // height.
        if (ch != ' ' && newLine != 0) {
          lineHeight = this.pictureHeight[charIndex];
          lineHeight++;
          newLine = 0;
        }
        if (lineBreak != 0) {
          y += lineHeight;
          x = startX;
          lineBreak = 0;
        }
        if (ch != ' ') {
          if (g != null) {
            drawPicture(g, x, y, charIndex, 0, palette);
          }

          // Example: glyphs 5 and 6 px wide with zero offsets and spacing -2 put A at 0 and B at
          // 3, giving a right edge of 9.
          int posX = x + (this.pictureWidth[charIndex] + this.pictureOffsetX[charIndex]);
          short posY = (short)(this.pictureHeight[charIndex] + (y + this.pictureOffsetY[charIndex]));
          if (posX > maxX) {
            maxX = posX;
          }
          if (posY > maxY) {
            maxY = posY;
          }
          x = posX + spacing;
          break;
        }
        x += 3;
        break;
      }
    }
    while (++idx < n);
    return maxX << 16 | maxY & 0xFFFF;
  }

  /**
   * Decodes once with the given palette baked in. The extra 32/bits shorts cover a last packed
   * short that runs past width times height; example: 5x3 at 4 bits writes 16 pixels into a buffer
   * of 23. Pictures that share this packed array keep their own bit depth and stay packed.
   */
  void unpackPicture(int pic, short[] palette) {
    if (this.pictureBits[pic] != 0) {
      short[] buffer = new short[this.pictureWidth[pic] * this.pictureHeight[pic] + 32 / this.pictureBits[pic]];

      this.pictureUnpacked[pic] = decodePicture(pic, palette, buffer);

      this.picturePacked[pic] = null;
      this.pictureBits[pic] = 0;
    }
  }

  /**
   * Unpacks every frame picture of one animation with the palette at paletteBase plus variant.
   */
  void unpackAnim(int anims, int anim, int variant, int paletteBase)
  {
    int animIdx = anim + (anims & 0xFFFF);
    int palette = paletteBase + variant;
    int count = this.animLastFrame[animIdx] - this.animFirstFrame[animIdx] + 1;
    int frame = this.animFirstFrame[animIdx];
    do
    {
      unpackPicture(this.framePicture[frame], this.palettes[palette]);
      frame++;
    } while (--count != 0);
  }

  /**
   * Decodes into the shared pixelBuffer on each draw unless the picture is already unpacked;
   * manipulation is passed through to DirectGraphics.drawPixels.
   */
  void drawPicture(Graphics g, int x, int y, int pic, int manipulation, short[] palette)
  {
    DirectGraphics d = DirectUtils.getDirectGraphics(g);
    d.drawPixels(decodePicture(pic, palette, this.pixelBuffer), true, 0, this.pictureWidth[pic], x + this.pictureOffsetX[pic], y + this.pictureOffsetY[pic], this.pictureWidth[pic], this.pictureHeight[pic], manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }

  /**
   * Depth 0 returns the cached pixels; any depth other than 0, 2 and 4 returns null.
   */
  short[] decodePicture(int pic, short[] palette, short[] buffer)
  {
    switch (this.pictureBits[pic]) {
    case 0:
      return this.pictureUnpacked[pic];
    case 2:
      decode2Bit(buffer, this.picturePacked[pic], palette);
      return buffer;
    case 4:
      decode4Bit(buffer, this.picturePacked[pic], palette);
      return buffer;
    default:
      return null;
    }
  }

  /**
   * The low nibble is the first pixel. Example: 0x3210 gives palette entries 0, 1, 2 and 3.
   */
  void decode4Bit(short[] buffer, short[] pixels, short[] table)
  {
    int s = 0;
    int b = 0;
    int pw = pixels.length;

    if (pw == 0) return;
    do {
      short p = pixels[(s++)];
      buffer[(b++)] = table[(p & 0xF)];
      buffer[(b++)] = table[(p >> 4 & 0xF)];
      buffer[(b++)] = table[(p >> 8 & 0xF)];
      buffer[(b++)] = table[(p >> 12 & 0xF)];
    } while (--pw != 0);
  }

  void decode2Bit(short[] buffer, short[] pixels, short[] table)
  {
    int s = 0;
    int b = 0;
    int pw = pixels.length;

    if (pw == 0) return;
    do {
      short p = pixels[(s++)];
      buffer[(b++)] = table[(p & 0x3)];
      buffer[(b++)] = table[(p >> 2 & 0x3)];
      buffer[(b++)] = table[(p >> 4 & 0x3)];
      buffer[(b++)] = table[(p >> 6 & 0x3)];
      buffer[(b++)] = table[(p >> 8 & 0x3)];
      buffer[(b++)] = table[(p >> 10 & 0x3)];
      buffer[(b++)] = table[(p >> 12 & 0x3)];
      buffer[(b++)] = table[(p >> 14 & 0x3)];
    } while (--pw != 0);
  }

  /**
   * Level 0 restores the shared palette. Other levels work on a private copy, made once and
   * tracked by flag 0x20000000, and set every non-transparent entry to alpha 15 minus level, never
   * below 1. Example: level 3 gives alpha 12; level 15 gives 1.
   */
  void setAlpha(int idx, byte level)
  {
    if (level == 0) {
      if ((this.entityFlags[idx] & 0x20000000) == 536870912) {
        this.entityPalette[idx] = this.savedPalette[idx];
      }
      this.entityFlags[idx] &= 0xDFFFFFFF;
      return;
    }
    byte alpha = (byte)(~level & 0xF);
    if (alpha == 0)
      alpha = 1;
    if ((this.entityFlags[idx] & 0x20000000) != 536870912)
    {
      this.savedPalette[idx] = this.entityPalette[idx];
      short[] copy = new short[this.entityPalette[idx].length];
      System.arraycopy(this.entityPalette[idx], 0, copy, 0, this.entityPalette[idx].length);
      this.entityPalette[idx] = copy;
      this.entityFlags[idx] |= 0x20000000;
    }
    int size = this.entityPalette[idx].length;
    while (size != 0) {
      size--;
      short color = this.entityPalette[idx][size];
      if ((color & 0xF000) != 0) {
        this.entityPalette[idx][size] = (short)(color & ~0xF000 | alpha << 12);
      }
    }
  }

  /**
   * Every non-transparent entry takes the mask's red, green and blue and keeps its own alpha.
   * Example: mask 0xFF80C040 gives entries of alpha plus 0x8C4.
   */
  void setTint(int idx, int mask)
  {
    if ((this.entityFlags[idx] & 0x20000000) != 536870912)
    {
      this.savedPalette[idx] = this.entityPalette[idx];
      short[] copy = new short[this.entityPalette[idx].length];
      System.arraycopy(this.entityPalette[idx], 0, copy, 0, this.entityPalette[idx].length);
      this.entityPalette[idx] = copy;
      this.entityFlags[idx] |= 0x20000000;
    }

    // ARGB8888 packed down to ARGB4444
    short packed = (short)((mask & 0xF0000000) >> 16 | (mask & 0xF00000) >> 12 | (mask & 0xF000) >> 8 | (mask & 0xF0) >> 4);

    int size = this.entityPalette[idx].length;
    while (size != 0) {
      size--;
      short alpha = (short)(this.entityPalette[idx][size] & 0xF000);
      if (alpha != 0) {
        this.entityPalette[idx][size] = (short)(alpha | packed & ~0xF000);
      }
    }
  }

  /**
   * Puts back the shared palette that setAlpha or setTint saved and clears the copy flag.
   */
  void restorePalette(int idx) {
    if ((this.entityFlags[idx] & 0x20000000) == 536870912) {
      this.entityPalette[idx] = this.savedPalette[idx];
    }
    this.entityFlags[idx] &= 0xDFFFFFFF;
  }

  /**
   * instance is set first because the loaders call methods through it. Text and save come before
   * the config tables, and initTitle before the loop starts. callSerially schedules the first run
   * once the canvas is current.
   */
  public GameCanvas(CTmidlet midlet, Display display)
  {
    instance = this;
    this.midlet = midlet;
    this.display = display;
    System.gc();
    this.needsRepaint = false;
    this.timerActive = false;
    this.timerDone = true;
    this.random = new Random(System.currentTimeMillis());
    loadSounds();
    loadSettings();
    this.levelTable = new byte[readConfig(19, 1)];
    loadByteTable(this.levelTable, 19);
    this.keyPlaces = new byte[readConfig(21, 1)];
    loadByteTable(this.keyPlaces, 21);
    this.backgroundTable = new short[readConfig(12, 1)];
    loadShortTable(this.backgroundTable, 12);
    this.navModeTable = new short[readConfig(11, 1)];
    loadShortTable(this.navModeTable, 11);
    this.nodeExtras = new short[readConfig(8, 1)];
    loadShortTable(this.nodeExtras, 8);
    this.itemLists = new short[readConfig(18, 1)];
    loadShortTable(this.itemLists, 18);
    this.moveActions = new int[readConfig(14, 1)];
    loadIntTable(this.moveActions, 14);
    new Sprite();

    initTitle();
    this.mode = 3;
    System.gc();
    this.frame = 0;
    this.nextFrameTime = 0L;
    this.destroyed = false;
    this.needsRepaint = false;
    this.hidden = false;
    this.resumePending = false;
    this.display.setCurrent(this);
    this.display.callSerially(this);
  }

  public void run()
  {
    if (this.destroyed) {
      this.midlet.destroyApp(true);
      return;
    }

    // Yields until the next frame time, then rounds up to the next multiple of 50 ms, about 20
    // ticks a second. Example: at 1234 ms the next tick is due at 1250.
    do {
      Thread.yield();
    } while (this.nextFrameTime > System.currentTimeMillis());
    this.nextFrameTime = ((System.currentTimeMillis() / 50L + 1L) * 50L);
    this.frame += 1;

    if ((this.timerActive) && (System.currentTimeMillis() >= this.timerEnd)) {
      this.timerActive = false;
      this.timerDone = true;
    }

    // The request is stored by vibrate and started here on the loop thread, at frequency 100, and
    // cleared even if the call fails.
    if (this.vibraDuration != 0) {
      try {
        DeviceControl.startVibra(100, this.vibraDuration);
      } catch (Exception ex) {
      }
      this.vibraDuration = 0;
    }

    updateState();

    // While hidden the loop stops rescheduling and records resumePending for showNotify.
    if (!this.hidden) {
      this.needsRepaint = true;
      repaint();
      this.display.callSerially(this);
    } else {
      this.resumePending = true;
    }
  }

  protected void paint(Graphics g)
  {
    // Draws only once per tick after run has set needsRepaint, and nothing after quit.
    if ((!this.needsRepaint) || (this.destroyed)) return;
    switch (this.mode) {
    case 3:
      drawTitle(g);
      break;
    case 1:
      drawGame(g);
      break;
    case 2:
      this.screen.paint(g);
    }

    this.needsRepaint = false;
  }

  void quit()
  {
    if (this.destroyed) return;
    stopSounds();
    DeviceControl.stopVibra();
    this.destroyed = true;
  }

  /**
   * Stops sounds and vibration, pauses the MenuScreen, and drops key state so keys held while
   * hidden do not fire later.
   */
  protected void hideNotify() {
    if (this.destroyed) return;

    this.hidden = true;
    stopSounds();
    DeviceControl.stopVibra();
    if (this.mode == 2)
      this.screen.pause();
    clearKeys();
  }

  protected void showNotify() {
    if (this.destroyed) return;

    this.hidden = false;
    clearKeys();
    if (this.resumePending) {
      this.resumePending = false;
      this.display.callSerially(this);
    }
  }

  /**
   * Keys are latched first so that every mode sees the same keyState during the tick. Each mode
   * change clears keys so that the press that caused it does not act again in the new mode.
   */
  void updateState() {
    pollKeysState();

    switch (this.mode) {
    case 3:
      switch (stepTitle()) {
      case 2:
        this.mode = 1;
        clearKeys();
      }
      break;
    case 1:
      switch (readInput()) {
      case 3:
        releaseLevel();
        this.screen = new MenuScreen();
        this.screen.init();
        this.mode = 2;
        clearKeys();
        break;
      case 1:
        this.screen = null;
        quit();
      }
      break;
    case 2:
      switch (this.screen.update()) {
      case 1:
        this.screen = null;
        initGame();
        this.mode = 1;
        clearKeys();
      }
      break;
    }
  }

  /**
   * keyState becomes the presses since the last poll, and keysHeld the keys down. Press bits are
   * then cleared, and released keys leave the held set. Example: a press and release within one
   * tick show in keyState once, and the key is no longer held after the poll.
   */
  synchronized void pollKeysState()
  {
    this.keyState = this.keyBits[1];
    this.keysHeld = this.keyBits[0];
    this.keyBits[1] &= (this.keyBits[0] ^ 0xFFFFFFFF);
    this.keyBits[0] &= (this.keyBits[2] ^ 0xFFFFFFFF);
    this.keyBits[2] = 0;
  }

  void clearKeys() {
    for (int i = 0; i < 5; i++) {
      this.keyBits[i] = 0;
    }
    this.keyState = 0;
    this.keysHeld = 0;
  }

  protected void keyPressed(int keyCode) {
    setKey(keyCode, 0);
  }

  protected void keyReleased(int keyCode) {
    setKey(keyCode, 2);
  }

  /**
   * Maps key codes to bits: 1, 2, 4 and 8 are the move directions, 16, 32, 64 and 128 are select
   * keys, and 256 is back; other codes are ignored. State 0 is a press and 2 a release, and each
   * also clears the opposite entry.
   */
  synchronized void setKey(int keyCode, int state) {
    int resolvedKey;
    switch (keyCode) {
    case -1:
    case KEY_NUM5:
      resolvedKey = 1;
      break;
    case -2:
    case KEY_NUM8:
      resolvedKey = 2;
      break;
    case -3:
    case KEY_NUM4:
    case KEY_NUM7:
      resolvedKey = 4;
      break;
    case -4:
    case KEY_NUM6:
    case KEY_NUM9:
      resolvedKey = 8;
      break;
    case -5:
    case KEY_NUM0:
    case KEY_NUM2:
      resolvedKey = 16;
      break;
    case -6:
      resolvedKey = 128;
      break;
    case -7:
      resolvedKey = 256;
      break;
    case KEY_NUM1:
    case KEY_STAR:
      resolvedKey = 32;
      break;
    case KEY_NUM3:
    case KEY_POUND:
      resolvedKey = 64;
      break;
    default:
      return;
    }

    this.keyBits[state] |= resolvedKey;

    this.keyBits[(state + 1)] |= resolvedKey;

    this.keyBits[(state + 2)] &= (resolvedKey ^ 0xFFFFFFFF);
  }

  /**
   * Resets to defaults and stores them: bytes 1, 23, 40 and 48 get 1; bytes 2, 24, 41 and 49 get
   * 2; sound (7) and vibration (8) are on.
   */
  void defaultSave()
  {
    for (int i = 0; i < this.saveData.length; i++) {
      this.saveData[i] = 0;
    }
    this.saveData[0] = 2;
    this.saveData[23] = (this.saveData[40] = this.saveData[48] = this.saveData[1] = 1);
    this.saveData[24] = (this.saveData[41] = this.saveData[49] = this.saveData[2] = 2);
    this.saveData[25] = (this.saveData[42] = this.saveData[50] = this.saveData[4] = 0);
    this.saveData[3] = 1;
    this.saveData[47] = 1;
    this.saveData[5] = 0;
    this.saveData[6] = 1;
    this.saveData[7] = 1;
    this.saveData[8] = 1;
    this.saveData[46] = 1;

    writeSave(this.saveData, 53);
  }

  /**
   * The strings of resource "9" load first; the run-time bytes from 53 up are zeroed even when a
   * save exists.
   */
  void loadSettings() {
    loadText("9", 0);

    if (!loadSave(this.saveData)) {
      defaultSave();
    }
    for (int i = 53; i < this.saveData.length; i++)
      this.saveData[i] = 0;
  }

  void startTimer(int t) {
    this.timerEnd = (System.currentTimeMillis() + t);
    this.timerActive = true;
    this.timerDone = false;
  }

  /**
   * Stores the request only when save byte 8 is set; run starts it on the next tick.
   */
  void vibrate(int t) {
    if (this.saveData[8] != 0)
      this.vibraDuration = t;
  }

  /**
   * One element of a node screen. Kind 0 is a picture, kind 1 a text box, kind 66 the header
   * image, and other kinds are node types or the kind-100 marker. Its entity follows baseX and
   * baseY plus offsetX and offsetY in 8.8 fixed point, and motion selects the animation stepped by
   * update.
   */
  class Sprite
  {
    byte kind;
    byte group;
    short x;
    short y;
    short imageX;
    short imageY;
    short width;
    short height;
    short value;
    short id;
    short paletteIndex;
    int[] entities;
    public short slot;
    boolean highlighted;
    short[] normalPalette;
    boolean removeOnFade;
    short data;
    short motion;
    int offsetX;
    int offsetY;
    int speed;
    int blinkCount;
    public boolean busy;
    int fade;
    boolean locked;
    int baseX;
    int baseY;
    int overlayX;
    int overlayY;
    Image image;
    Image overlay;
    boolean marked;
    boolean removed;
    boolean frozen;
    boolean blinking;
    int blinkTimer;
    boolean blinkOn;
    private final GameCanvas owner;

    {
      owner = GameCanvas.this;
      entities = new int[1];
      // 32768 in entities marks an empty entry that every loop skips.
      entities[0] = 32768;
      normalPalette = null;
      removeOnFade = false;
      image = null;
      overlay = null;
      marked = false;
      removed = false;
      frozen = false;
      blinking = false;
    }

    Sprite() {
    }

    /**
     * Kinds 0 and 1 read the 5-short node record at t: id, x, y, then picture and palette variant
     * (kind 0) or text and box width (kind 1). Kind 66 is the node header with the text of the
     * node's background id. Node-type sprites and kind 100 hold no entity.
     */
    Sprite(short t, byte kind) {
      this.kind = kind;
      // Node records use group 0, the header group 3, and every other kind group 4; applyMove
      // signals by these groups.
      group = (byte)(kind == 0 || kind == 1 ? 0 : kind == 66 ? 3 : 4);
      if (kind == 66) {
        image = createTextImage(owner.getText(owner.lookupField(owner.backgroundTable, 1, t)));
        imageX = (short)(64 - (image.getWidth() >> 1));
        imageY = (short)(14 - (image.getHeight() >> 1));
      }
      if (kind != 0 && kind != 1) return;
      id = owner.nodeData[t];
      x = owner.nodeData[t + 1];
      y = owner.nodeData[t + 2];
      short a = owner.nodeData[t + 3];
      short b = owner.nodeData[t + 4];
      baseX = x;
      baseY = y;
      // A picture sprite shows the tinted palette normally and the real palette when highlighted,
      // as setHighlight does.
      if (kind == 0) {
        paletteIndex = b;
        entities[0] = owner.createRawEntity();
        owner.setPictureFrame(entities[0], 0, a);
        normalPalette = owner.tintPalette(owner.getPalette(owner.imagePalettes, b));
        owner.setPaletteData(entities[0], normalPalette);
      } else {
        entities[0] = owner.createLabel(owner.fontAnims, 1, owner.getText(a), 0);
        owner.setPalette(entities[0], owner.menuPalettes, 2);
        owner.setLabelSpacing(entities[0], (short)-3);
        owner.setLabelAnchor(entities[0], (byte)12);
        width = b;
        height = (short)(owner.getLabelHeight(entities[0]) + 2);
        baseX = x + (width >> 1);
        baseY = y + (height >> 1);
      }
      owner.setPositionDepth(entities[0], baseX, baseY, -1);
    }

    /**
     * Measures first to size a transparent image, then draws the text into it with menu palette 3.
     */
    Image createTextImage(String s) {
      int size = owner.drawFontText(null, s, 0, 0, -3, owner.fontAnims, 1, null);
      Image img = DirectUtils.createImage(size >> 16, size & 0xFFFF, 16777215);
      Graphics g = img.getGraphics();
      owner.drawFontText(g, s, 0, 0, -3, owner.fontAnims, 1, GameCanvas.instance.getPalette(owner.menuPalettes, 3));
      return img;
    }

    public short getId() {
      return this.id;
    }

    public void setText(short text) {
      for (int i = 0; i < this.entities.length; i++) {
        if (this.entities[i] != 32768)
          owner.setLabelText(this.entities[i], owner.getText(text));
      }
    }

    public boolean isMarked()
    {
      return this.marked;
    }

    void setAlpha(byte level) {
      for (int i = 0; i < this.entities.length; i++) {
        if (this.entities[i] != 32768)
          owner.setAlpha(this.entities[i], level);
      }
    }

    void hide()
    {
      for (int i = 0; i < this.entities.length; i++)
        if (this.entities[i] != 32768)
          owner.hide(this.entities[i]);
    }

    void show()
    {
      for (int i = 0; i < this.entities.length; i++)
        if (this.entities[i] != 32768)
          owner.show(this.entities[i]);
    }

    // Returns 1 when the sprite is finished and may be removed.
    public int update()
    {
      if (this.removed) return 1;
      int result = 0;
      switch (this.motion)
      {
      case 1:
        this.offsetX -= this.speed;
        this.speed += 2048;
        if (this.offsetX >> 8 < -128) {
          result = 1;
          stopMotion();
        }
        break;
      case 2:
        // Toggles the highlight each call and stops on the first highlighted call after more than
        // 7. Example: starting highlighted it stops on call 8; starting plain it stops on call 9.
        if (this.kind == 1)
        {
          if (this.highlighted)
            setHighlight(false);
          else {
            setHighlight(true);
          }
          this.blinkCount += 1;

          if (this.blinkCount > 7 && this.highlighted)
            stopMotion();
        }
        break;
      case 3:
        // Example: fade 0, 1024, 2048 and 3072 apply levels 0, 4, 8 and 12; the next value gives
        // 16, which is past 14, so the sprite hides or is removed.
        setAlpha((byte)(this.fade >> 8));
        this.fade += 1024;
        if (this.fade >> 8 > 14) {
          if (this.removeOnFade)
            result = 1;
          else {
            hide();
          }
          stopMotion();
        }
        break;
      case 4:
        // Example: from 3840 the levels are 11, 7 and 3, then the clamp at 0 restores the shared
        // palette and the fade-in ends.
        this.fade -= 1024;
        if (this.fade >> 8 <= 0) {
          this.fade = 0;
        }
        setAlpha((byte)(this.fade >> 8));
        if (this.fade >> 8 == 0) {
          stopMotion();
        }
        show();
        break;
      case 5:
        this.offsetX -= this.speed;
        this.speed += 2048;
        if (this.offsetX < 0) {
          this.offsetX = 0;
          stopMotion();
        }
        break;
      case 8:
        this.offsetX += this.speed;
        this.speed += 2048;
        if (this.offsetX >> 8 > 128) {
          result = 1;
          stopMotion();
        }
        break;
      case 9:
        this.offsetX += this.speed;
        this.speed += 2048;
        if (this.offsetX > 0) {
          this.offsetX = 0;
          stopMotion();
        }
        break;
      }

      return result;
    }

    /**
     * Draws the box or header at its current offset and moves the entity to match, so it must run
     * before drawEntities. Blinking toggles blinkOn every six calls; a picture sprite flips its
     * highlight on each switch to on.
     */
    public void draw(Graphics g)
    {
      if ((this.kind == 1) && (!this.frozen))
      {
        int x = this.x + (this.offsetX >> 8);
        int y = this.y + (this.offsetY >> 8);
        if (this.highlighted)
          g.setColor(16776960);
        else if ((!this.marked) && (!this.blinkOn)) {
          g.setColor(2385780);
        }
        else
          g.setColor(16724530);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(1067340);
        g.drawLine(x + 1, y + this.height, x + this.width, y + this.height);
        g.drawLine(x + this.width, y + 1, x + this.width, y + this.height);
      }

      if (this.kind == 66) {
        if (this.image != null) {
          g.drawImage(this.image, this.imageX + (this.offsetX >> 8), this.imageY + (this.offsetY >> 8), 0);
        }
        if (this.overlay != null) {
          g.drawImage(this.overlay, this.overlayX + (this.offsetX >> 8), this.overlayY + (this.offsetY >> 8), 0);
        }
      }

      for (int i = 0; i < this.entities.length; i++) {
        if (this.entities[i] != 32768) {
          owner.setPosition(this.entities[i], this.baseX + (this.offsetX >> 8), this.baseY + (this.offsetY >> 8));
        }
      }

      if (this.blinking) {
        this.blinkTimer += 1;

        if (this.blinkTimer > 5) {
          this.blinkOn = (!this.blinkOn);
          this.blinkTimer = 0;
        }

        if ((this.kind == 0) && (this.blinkOn) && (this.blinkTimer == 0))
          setHighlight(!this.highlighted);
      }
    }

    /**
     * Frees every entity of the sprite and marks the entries empty; the sprite cannot be drawn or
     * signalled afterwards.
     */
    public void release() {
      stopMotion();
      for (int i = 0; i < this.entities.length; i++) {
        if (this.entities[i] != 32768)
          owner.freeEntity(this.entities[i]);
        this.entities[i] = 32768;
      }
      this.normalPalette = null;
      this.entities = null;
      this.overlay = null;
      this.image = null;
    }

    /**
     * Acts when target is this id or -1. A locked sprite answers only message 11, which unlocks
     * it.
     */
    public void signal(byte type, short target)
    {
      if (((target == this.id) || (target == -1)) && ((!this.locked) || (type == 11)))
      {
        handle(type);
      }
    }

    public void signalGroup(byte type, byte targetGroup)
    {
      if ((targetGroup == this.group) && ((!this.locked) || (type == 11))) {
        handle(type);
      }
    }

    /**
     * A frozen text box keeps the palette set by message 19.
     */
    void setHighlight(boolean on) {
      switch (this.kind) {
      case 0:
        if (on) {
          owner.setPalette(this.entities[0], owner.imagePalettes, this.paletteIndex);
          break;
        }
        owner.setPaletteData(this.entities[0], this.normalPalette);
        break;
      case 1:
        if (!this.frozen && this.entities[0] != 32768) {
          owner.setPalette(this.entities[0], owner.menuPalettes, on ? 1 : 2);
        }
        break;
      }

      this.highlighted = on;
    }

    void stopMotion() {
      this.motion = 0;
      this.busy = false;
    }

    /**
     * Messages: 0 and 1 clear or set the highlight, 2 and 9 slide out, 8 and 10 slide in, 3
     * blinks, 5 and 6 fade, 4 stops, 7 and 11 lock and unlock, 14 and 15 mark and unmark, 16
     * removes after fading, 17 hides, 18 removes, 19 freezes, 20 starts blinking.
     */
    void handle(byte message) {
      switch (message) {
      case 0:
        setHighlight(false);
        break;
      case 1:
        setHighlight(true);
        break;
      case 2:
        this.offsetX = 0;
        this.speed = 3840;
        this.motion = 1;
        break;
      case 3:
        if (this.kind == 1) {
          this.blinkCount = 0;
          this.motion = 2;
          this.busy = true;
        }
        break;
      case 4:
        stopMotion();
        break;
      case 5:
        this.fade = 0;
        this.motion = 3;
        this.busy = true;
        break;
      case 6:
        this.fade = 3840;
        this.motion = 4;
        this.busy = true;
        break;
      case 7:
        this.locked = true;
        break;
      case 8:
        this.offsetX = 32768;
        this.speed = 3840;
        this.motion = 5;
        this.busy = true;
        break;
      case 9:
        this.offsetX = 0;
        this.speed = 3840;
        this.motion = 8;
        if (this.blinking) {
          this.marked = true;
        }
        break;
      case 10:
        this.offsetX = -32768;
        this.speed = 3840;
        this.motion = 9;
        this.busy = true;
        break;
      case 11:
        this.locked = false;
        break;
      case 14:
        this.marked = true;
        break;
      case 15:
        this.marked = false;
        break;
      case 16:
        this.removeOnFade = true;
        break;
      case 17:
        hide();
        break;
      case 18:
        this.removed = true;
        break;
      // Frozen text boxes draw no box; the label moves to the plain record position with its
      // top-left corner there and offsets cleared.
      case 19:
        this.frozen = true;
        owner.setLabelAnchor(this.entities[0], (byte)0);

        owner.setPalette(this.entities[0], owner.menuPalettes, 0);

        setHighlight(true);

        this.baseX = this.x;
        this.baseY = this.y;
        this.offsetX = 0;
        this.offsetY = 0;
        owner.setPosition(this.entities[0], this.baseX, this.baseY);
        break;
      case 20:
        this.blinking = true;
        break;
      }
    }
  }
}
