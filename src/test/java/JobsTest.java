import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import org.junit.After;
import org.junit.Test;

/** One test for each job of the game, run as a player runs it: the MIDlet started headless, keys pressed. */
public class JobsTest {
  Phone phone;

  @After
  public void stopPhone() {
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
    phone.waitUntil("the tournament menu", 5000, () -> c.currentNode == -32765 && c.gameState == 0 && !c.anyAnimating());
    assertEquals(1, c.stackSize);
    assertEquals(2, c.saveData[0]);
    phone.press(Phone.RIGHT_SOFT);
    phone.waitUntil("the main menu again", 5000, () -> c.currentNode == -32767 && c.gameState == 0 && !c.anyAnimating());
    assertEquals(0, c.stackSize);
    c.keyPressed(Phone.RIGHT_SOFT);
    phone.waitUntil("the program to end", 5000, () -> c.destroyed && phone.canvas.midlet.controller == null);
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
    c.showNotify();
    phone.frames(3);
    c.midlet.destroyApp(true);
    assertTrue(c.destroyed);
    assertNull(c.midlet.controller);
  }
}
