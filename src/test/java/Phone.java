import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet headless in MicroEmulator inside the test JVM, as the phone
 * starts it, and presses keys through GameCanvas.keyPressed/keyReleased between frames.
 */
class Phone {
  /**
   * Negative key codes, in the form GameCanvas.keyPressed takes them here.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  GameCanvas canvas;

  /** Starts the MIDlet with an empty record store. */
  Phone() {
    this(true);
  }

  /**
   * Starts the MIDlet. The record store lives in files under user.home (a folder in target/, set
   * by the pom); fresh deletes it first, so the game starts from its defaults.
   */
  Phone(boolean fresh) {
    if (fresh) delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    // Cleared first so the wait below sees the new MIDlet's canvas, not one left by an earlier
    // Phone.
    GameCanvas.instance = null;
    Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "CTmidlet"});
    long end = System.currentTimeMillis() + 20000;
    // Two frames so the loop is running before a test touches it; 20 s allows for a cold start.
    while (GameCanvas.instance == null || GameCanvas.instance.frame < 2) {
      if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
      sleep(20);
    }
    canvas = GameCanvas.instance;
  }

  static void delete(java.io.File file) {
    java.io.File[] children = file.listFiles();
    // listFiles is null for a plain file or a missing path, which ends the recursion there.
    if (children != null) for (java.io.File child : children) delete(child);
    file.delete();
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits for n frames of the game loop. */
  void frames(int n) {
    int target = canvas.frame + n;
    // One second plus 200 ms a frame; the failure message carries the flags that tell why frames
    // stopped.
    long end = System.currentTimeMillis() + 1000 + n * 200L;
    while (canvas.frame < target) {
      if (System.currentTimeMillis() > end) throw new AssertionError("the frame loop stopped at frame " + canvas.frame + " hidden " + canvas.hidden + " destroyed " + canvas.destroyed + " mode " + canvas.mode + " state " + canvas.gameState);
      sleep(5);
    }
  }

  /** Presses and releases a key, a frame each way. */
  void press(int keyCode) {
    // Frames between press and release so the game sees each in its own frame.
    canvas.keyPressed(keyCode);
    frames(2);
    canvas.keyReleased(keyCode);
    frames(2);
  }

  /** Waits until the condition holds, pressing nothing. */
  void waitUntil(String what, long ms, java.util.function.BooleanSupplier condition) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      sleep(10);
    }
  }

  /** Runs code on the frame thread between two frames, waits for it and passes on its failure. */
  void onFrameThread(Runnable code) {
    // Arrays, because the lambda can only capture effectively final locals.
    final Throwable[] failure = {null};
    final boolean[] done = {false};
    // callSerially runs the code between frames, not in the middle of one.
    canvas.display.callSerially(() -> {
      try {
        code.run();
      } catch (Throwable t) {
        failure[0] = t;
      }
      done[0] = true;
    });
    waitUntil("the frame thread", 5000, () -> done[0]);
    // Rethrown here so the failure ends the test on its own thread.
    if (failure[0] != null) throw new AssertionError(failure[0]);
  }

  /** From the animated title, a key to the title picture and another to the main menu. */
  Phone toMenus() {
    press(FIRE);
    // The first key leaves the animation; menu loading must finish before the second key counts.
    waitUntil("menu mode to load", 10000, () -> canvas.titleStep == 1 && !canvas.loadPending);
    press(FIRE);
    waitUntil("the main menu", 5000, () -> canvas.mode == 1 && canvas.gameState == 0 && !canvas.anyAnimating());
    return this;
  }

  /** Ends the MIDlet as the phone does. */
  void stop() {
    if (canvas.midlet != null) canvas.midlet.destroyApp(true);
  }
}
