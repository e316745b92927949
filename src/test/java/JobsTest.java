/*
 * JUnit tests play the game the way a player would. Each test builds a headless Phone, presses
 * keys, then polls the GameCanvas with waitUntil before asserting on its fields and save bytes.
 * Menu nodes are checked by key, which is -32768 plus the node number, so -32767 is node 1, the
 * main menu. The helpers chain together: startMatch calls toPlay, and playAndWin calls toPlay and
 * then winAndReturn, which calls lastPoint. The phone field is the one shared piece of state.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import org.junit.After;
import org.junit.Test;

/** One test for each job of the game, run as a player runs it: the MIDlet started headless, keys pressed. */
public class JobsTest {
  Phone phone;

  @After
  public void stopPhone() {
    // phone stays null if the Phone constructor throws.
    if (phone != null) phone.stop();
  }

  @Test
  public void startShowsTitleThenMainMenu() {
    phone = new Phone();
    GameCanvas c = phone.canvas;
    assertEquals(3, c.mode);
    assertEquals(3, c.titleStep);
    assertEquals(Sound.SOUND_PLAYING, c.sounds[0].getState());
    phone.press(Phone.FIRE);
    // The second FIRE is sent only after the menu data has finished loading.
    phone.waitUntil("menu mode to load", 10000, () -> c.titleStep == 1 && !c.loadPending);
    assertEquals(3, c.mode);
    assertEquals(Sound.SOUND_STOPPED, c.sounds[0].getState());
    phone.press(Phone.FIRE);
    phone.waitUntil("the main menu", 5000, () -> c.mode == 1 && c.gameState == 0);
    assertEquals(-32767, c.currentNode);
  }

  @Test
  public void menusGoBackAndQuitFromTheRoot() {
    phone = new Phone().toMenus();
    GameCanvas c = phone.canvas;
    short first = c.selectedItem;
    phone.press(Phone.DOWN);
    assertNotEquals(first, c.selectedItem);
    phone.press(Phone.FIRE);
    // DOWN moved the selection from MATCH to TOURNAMENT. Its action stores saveData[0] = 2 and
    // goes to node 3 with history kept, hence stack size 1.
    phone.waitUntil("the tournament menu", 5000, () -> c.currentNode == -32765 && c.gameState == 0 && !c.anyAnimating());
    assertEquals(1, c.stackSize);
    assertEquals(2, c.saveData[0]);
    // Node 3 has type 99, so back pops to the main menu.
    phone.press(Phone.RIGHT_SOFT);
    phone.waitUntil("the main menu again", 5000, () -> c.currentNode == -32767 && c.gameState == 0 && !c.anyAnimating());
    assertEquals(0, c.stackSize);
    // The main menu has type 100, so back at this root ends the program.
    c.keyPressed(Phone.RIGHT_SOFT);
    phone.waitUntil("the program to end", 5000, () -> c.destroyed && phone.canvas.midlet.controller == null);
  }

  @Test
  public void optionsAreStoredAtOnceAndObeyedAfterARestart() {
    phone = new Phone().toMenus();
    GameCanvas c = phone.canvas;
    for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    // Three DOWNs reach OPTIONS, and -32756 is node 12.
    idleAt(-32756);
    // Option ids start at 30 and run row by row: 30-31, 32-33, 34-36, 37-39, 40-41, 42-43, 44-45.
    assertEquals(30, c.selectedItem); // row 0 on its stored choice, 1 SET
    phone.press(Phone.RIGHT);
    assertEquals(31, c.selectedItem);
    assertEquals(3, c.saveData[1]);
    byte[] stored = new byte[57];
    // A 57-byte buffer takes the stored save bytes.
    assertTrue(c.loadSave(stored));
    assertEquals("stored at once", 3, stored[1]);
    // From row 0, UP wraps to row 6. Its stored choice is VIBRA ON, id 44, and RIGHT moves to 45,
    // VIBRA OFF, which stores 0 in byte 8.
    phone.press(Phone.UP); // wraps to the last row, vibration, on its stored choice
    assertEquals(44, c.selectedItem);
    phone.press(Phone.RIGHT);
    assertEquals(0, c.saveData[8]);
    phone.press(Phone.UP);
    assertEquals(42, c.selectedItem);
    // In row 5, LEFT from 42 wraps to 43, SOUND OFF, which stores 0 in byte 7.
    phone.press(Phone.LEFT); // wraps inside the row
    assertEquals(43, c.selectedItem);
    assertEquals(0, c.saveData[7]);
    phone.stop();
    // The fresh phone has to pick up the three option bytes changed above.
    phone = new Phone(false);
    GameCanvas d = phone.canvas;
    assertArrayEquals(new byte[] {3, 0, 0}, new byte[] {d.saveData[1], d.saveData[7], d.saveData[8]});
    assertEquals("no title tune with sound off", Sound.SOUND_STOPPED, d.sounds[0].getState());
    phone.onFrameThread(() -> {
      d.vibrate(333);
      assertEquals("no vibration with vibration off", 0, d.vibraDuration);
    });
  }

  @Test
  public void singleMatchAgainstTheOtherCharacterEndsWithTheWinDialog() {
    phone = new Phone().toMenus();
    GameCanvas c = phone.canvas;
    phone.press(Phone.FIRE);
    // -32766 is node 2. Its enter action selects id 5 while saveData[5] is 0.
    idleAt(-32766);
    assertEquals(5, c.selectedItem);
    phone.press(Phone.RIGHT);
    assertEquals(6, c.selectedItem);
    assertEquals(1, c.saveData[5]);
    phone.waitUntil("the HUD to follow the character", 2000, () -> c.hudPlayer == 1);
    MenuScreen s = toPlay();
    assertEquals(1, c.saveData[54]);
    assertEquals("the other character is the opponent", 0, c.saveData[6]);
    // 32768 is the dialog list for a won single match.
    winAndReturn(s, 32768);
    assertEquals("WELL DONE YOU WON", label(c, c.items[0]) + " " + label(c, c.items[1]));
    phone.press(Phone.FIRE);
    idleAt(-32767);
  }

  @Test
  public void tournamentWinHalvesTheBracketAndContinuesAfterARestart() {
    phone = new Phone().toMenus();
    GameCanvas c = phone.canvas;
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    idleAt(-32765);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE); // NEW
    // NEW clears byte 19 and deals the quarter final, node 15 (-32753).
    idleAt(-32753);
    assertEquals(4, c.saveData[19]);
    assertEquals(c.saveData[5], c.saveData[9]);
    // Slot q shows text 117 + saveData[9 + q], one of the eight player names.
    for (int q = 0; q < 8; q++) assertEquals(c.getText(117 + c.saveData[9 + q]), place(c, q));
    playAndWin(32769);
    // After a won round, the semi final (node 16, -32752) shows two pairs.
    idleAt(-32752);
    assertEquals(2, c.saveData[19]);
    assertEquals(c.saveData[5], c.saveData[9]);
    String semi = place(c, 0) + place(c, 1) + place(c, 2) + place(c, 3);
    phone.stop();
    phone = new Phone(false).toMenus();
    GameCanvas d = phone.canvas;
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    idleAt(-32765);
    phone.press(Phone.FIRE); // CONTINUE
    idleAt(-32752);
    // CONTINUE after the restart must deal the same four names again.
    assertEquals(semi, place(d, 0) + place(d, 1) + place(d, 2) + place(d, 3));
  }

  @Test
  public void seasonFinalWonCountsTheRoundAndDealsTheNext() {
    phone = new Phone().toMenus();
    GameCanvas c = phone.canvas;
    // These bytes put a season at its final before the menus enter it.
    phone.onFrameThread(() -> { // a season in its final, as two won rounds leave bytes 36-38
      c.saveData[36] = 1;
      c.saveData[26] = c.saveData[5];
      c.saveData[27] = 4;
      c.saveData[38] = 1;
    });
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    idleAt(-32764);
    phone.press(Phone.FIRE); // CONTINUE
    // -32761 is node 7, the final.
    idleAt(-32761);
    assertEquals("ERIK", place(c, 1));
    playAndWin(32770);
    // -32754 is node 14, NEXT ROUND. Its enter action copies byte 44 into byte 43.
    idleAt(-32754);
    assertEquals(1, c.saveData[44]);
    assertEquals("AI level = round", 1, c.saveData[43]);
    assertEquals(0, c.saveData[36]);
    byte[] stored = new byte[57];
    assertTrue(c.loadSave(stored));
    assertEquals(1, stored[44]);
    phone.press(Phone.FIRE); // NEXT ROUND
    // NEXT ROUND deals a new quarter final without keeping history.
    idleAt(-32753);
    assertEquals(4, c.saveData[36]);
    assertEquals(c.saveData[5], c.saveData[26]);
  }

  @Test
  public void servedPointIsScored() {
    MenuScreen s = startMatch();
    phone.waitUntil("the human to serve", 10000, () -> s.players[0].mode == 7 && s.players[0].action == 4 && s.stateId == 1);
    phone.press(Phone.FIRE);
    assertEquals("charging", 5, s.players[0].action);
    // Eight frames of charging have to leave a positive serve charge.
    phone.frames(8);
    assertTrue(s.players[0].serveCharge > 0);
    phone.press(Phone.FIRE);
    phone.waitUntil("the serve", 10000, () -> s.shotCount > 0);
    phone.waitUntil("the point to be played out", 30000, () -> s.points[0] + s.points[1] == 1);
    assertEquals(0, s.games[0] + s.games[1]);
  }

  @Test
  public void pauseResumesOrQuitsToTheMenus() {
    MenuScreen s = startMatch();
    GameCanvas c = phone.canvas;
    phone.press(Phone.RIGHT_SOFT);
    assertTrue(s.paused);
    phone.press(Phone.RIGHT_SOFT);
    assertFalse(s.paused);
    phone.press(Phone.LEFT_SOFT);
    assertTrue(s.paused);
    phone.press(Phone.DOWN); // QUIT
    phone.press(Phone.FIRE);
    assertTrue(s.quit);
    assertEquals(2, c.saveData[53]);
    phone.waitUntil("the menus", 10000, () -> c.mode == 1);
    assertTrue("the result box with the quit banner", s.resultDrawn);
    assertEquals(8, c.gameState);
    phone.waitUntil("the result to be shown 4 s", 10000, () -> c.timerDone);
    phone.press(Phone.FIRE);
    idleAt(-32767);
  }

  @Test
  public void lostMatchEndsAfterFourSecondsWithoutADialog() {
    MenuScreen s = startMatch();
    GameCanvas c = phone.canvas;
    long start = System.currentTimeMillis();
    lastPoint(1);
    phone.waitUntil("GAME SET AND MATCH", 10000, () -> s.stateId == 12 && s.state == 2);
    phone.waitUntil("the menus", 10000, () -> c.mode == 1);
    // The time is measured from before lastPoint, so it covers the 4 s hold of GAME SET AND MATCH.
    assertTrue("GAME SET AND MATCH held 4 s", System.currentTimeMillis() - start >= 4000);
    assertTrue("the result box", s.resultDrawn);
    assertEquals(1, s.matchWinner);
    assertEquals(c.saveData[2], s.setHistory[1][0]);
    assertEquals(1, c.saveData[53]);
    assertEquals(8, c.gameState);
    assertEquals(-1, c.pendingDialog);
    phone.waitUntil("the result to be shown 4 s", 10000, () -> c.timerDone);
    phone.press(Phone.FIRE);
    idleAt(-32767);
  }

  @Test
  public void pauseStopsTheLoopAndDestroyEndsIt() {
    phone = new Phone().toMenus();
    GameCanvas c = phone.canvas;
    c.midlet.pauseApp();
    assertTrue(c.hidden);
    Phone.sleep(200);
    int frame = c.frame;
    Phone.sleep(300);
    assertEquals(frame, c.frame);
    c.midlet.startApp();
    assertSame("the phone resumes the same game", c, c.midlet.controller);
    phone.frames(3);
    c.midlet.destroyApp(true);
    assertTrue(c.destroyed);
    assertNull(c.midlet.controller);
  }

  /** From the main menu, a single match with the first character, until play begins. */
  MenuScreen startMatch() {
    phone = new Phone().toMenus();
    phone.press(Phone.FIRE);
    idleAt(-32766);
    return toPlay();
  }

  /** Fire starts the match: the intro labels "name VS name" for 4 s, then play. */
  MenuScreen toPlay() {
    GameCanvas c = phone.canvas;
    long start = System.currentTimeMillis();
    phone.press(Phone.FIRE);
    phone.waitUntil("the intro", 10000, () -> c.gameState == 6);
    // Labels 0-2 hold the intro "name VS name". Each name is text 117 plus the character's level
    // number.
    assertEquals(c.getText(117 + c.saveData[5]) + " VS " + c.getText(117 + c.saveData[6]),
        label(c, c.items[0]) + " " + label(c, c.items[1]) + " " + label(c, c.items[2]));
    phone.waitUntil("the match", 10000, () -> c.mode == 2 && c.screen != null);
    MenuScreen s = c.screen;
    phone.waitUntil("the match to start", 10000, () -> s.active);
    assertTrue("the intro stays 4 s", System.currentTimeMillis() - start >= 4000);
    return s;
  }

  /** PLAY on a bracket node against the neighbour, a win, and the dialog dismissed. */
  void playAndWin(int dialog) {
    GameCanvas c = phone.canvas;
    byte mode = c.saveData[0];
    MenuScreen s = toPlay();
    assertEquals(mode, c.saveData[54]);
    // The opponent is the neighbour of slot 0: byte 27 in a season (mode 3), byte 10 in a
    // tournament.
    assertEquals(c.saveData[mode == 3 ? 27 : 10], c.saveData[6]);
    winAndReturn(s, dialog);
    phone.press(Phone.FIRE);
  }

  /** Wins the match, a key ends GAME SET AND MATCH; back in the menus a key shows the dialog. */
  void winAndReturn(MenuScreen s, int dialog) {
    GameCanvas c = phone.canvas;
    lastPoint(0);
    phone.waitUntil("GAME SET AND MATCH", 10000, () -> s.stateId == 12 && s.state == 2);
    phone.press(Phone.FIRE);
    phone.waitUntil("the menus", 10000, () -> c.mode == 1);
    // The dialog is only pending until the result box has been shown and a key pressed.
    assertEquals(dialog, c.pendingDialog);
    phone.waitUntil("the result to be shown 4 s", 10000, () -> c.timerDone);
    phone.press(Phone.FIRE);
    assertEquals(8, c.gameState);
  }

  /** At one game and 40-0 up, the match's own scoring gives player winner the last point. */
  void lastPoint(int winner) {
    GameCanvas c = phone.canvas;
    // Runs on the frame thread, so the score and the state change land between frames.
    phone.onFrameThread(() -> {
      MenuScreen s = c.screen;
      // This is one game short of the set length; with saveData[2] = 6 the winner gets 5 games.
      // Points 3 is 40, so awardPoint wins the game, and changeState moves on to the match end.
      s.games[winner] = (byte) (c.saveData[2] - 1);
      s.points[winner] = 3;
      s.playerIndex = (byte) winner;
      s.awardPoint(false);
      s.changeState();
    });
  }

  /** Waits until the menus rest at node key. */
  void idleAt(int key) {
    GameCanvas c = phone.canvas;
    // Resting means menu mode, the right node, gameState 0 and no sprite still animating.
    phone.waitUntil("node " + key, 10000, () -> c.mode == 1 && c.currentNode == key && c.gameState == 0 && !c.anyAnimating());
  }

  static String label(GameCanvas c, int entity) {
    // entityLabel maps an entity to its index in labelText.
    return c.labelText[c.entityLabel[entity]];
  }

  /** The name on bracket place q (the sprite whose id is keyPlaces[q]). */
  static String place(GameCanvas c, int q) {
    // Walks the sprites in draw order and matches the slot's id, one of 21-28. It returns null
    // when no sprite has that id.
    for (int i = 0; i < c.spriteCount; i++) {
      GameCanvas.Sprite p = c.sprites[c.spriteOrder[i]];
      if (p.id == c.keyPlaces[q]) return label(c, p.entities[0]);
    }
    return null;
  }
}
