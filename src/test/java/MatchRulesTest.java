/*
 * Checks the tennis rules held by MenuScreen by calling its scoring, set, match, court, fault and
 * ball-flight methods directly on one live match, with no key presses. openMatch brings a Phone to
 * its menus, builds the match on the frame thread in place of the menu screen, waits until it is
 * active and pauses it. Each test then works on the frame thread through Phone.onFrameThread:
 * small helpers write the fields a rule reads (points, games, sets, positions, save bytes), one
 * MenuScreen method is called, and the changed fields are asserted. The match object is shared by
 * all tests, and values written by one test stay for the next.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the match rests on, called directly on MenuScreen's own methods: scoring, sets and
 * the match, service box and court, faults and outs, the ball's flight and bounce.
 */
public class MatchRulesTest {
  /**
   * Player indices typed as bytes to fit the byte parameters of addPoint, setResult, isMatchWon
   * and winGame.
   */
  static final byte P0 = 0, P1 = 1;
  static Phone phone;
  static GameCanvas canvas;
  /**
   * Created on the frame thread; waitUntil reads its active flag from the test thread.
   */
  static MenuScreen match;

  /** One match for the class, opened as GameCanvas.updateState opens it, then paused so it holds still. */
  @BeforeClass
  public static void openMatch() {
    phone = new Phone().toMenus();
    canvas = phone.canvas;
    phone.onFrameThread(() -> {
      // Done inside onFrameThread, so releasing the level and installing the new screen happen
      // between two frames.
      canvas.releaseLevel();
      match = new MenuScreen();
      match.init();
      canvas.screen = match;
      canvas.mode = 2;
    });
    // Polls for up to 5 seconds; if the match never becomes active the whole class fails in setup.
    phone.waitUntil("the match to start", 5000, () -> match.active);
    phone.onFrameThread(match::pause);
  }

  @AfterClass
  public static void stopPhone() {
    // phone stays null when the Phone constructor throws, so the guard keeps a failed setup from
    // adding a NullPointerException.
    if (phone != null) phone.stop();
  }

  /**
   * Raw counters: 3-3 is deuce and 4-3 advantage in the game form, as the deuce test below traces.
   */
  static void score(int p0, int p1) {
    match.points[0] = (byte) p0;
    match.points[1] = (byte) p1;
  }

  static void assertScore(int p0, int p1) {
    // Compared as one "a-b" string, so a failure shows both counters at once.
    assertEquals("points", p0 + "-" + p1, match.points[0] + "-" + match.points[1]);
  }

  @Test
  public void pointsGoThroughDeuceAndAdvantage() {
    phone.onFrameThread(() -> {
      MenuScreen m = match;
      score(0, 0);
      // Cleared so the count after the first three points starts from zero.
      m.tiebreakPoints = 0;
      for (int i = 1; i <= 3; i++) {
        // Calling with (P1, P0) raises points[0] and with (P0, P1) raises points[1]; the last two
        // bytes are 3 and 4 for a game and 6 and 7 for a tiebreak.
        assertFalse(m.addPoint(P1, P0, (byte) 3, (byte) 4));
        assertScore(i, 0);
      }
      assertEquals(3, m.tiebreakPoints);
      assertTrue("40-0 and a point wins the game", m.addPoint(P1, P0, (byte) 3, (byte) 4));
      score(3, 3);
      assertFalse(m.addPoint(P1, P0, (byte) 3, (byte) 4));
      assertScore(4, 3);
      assertFalse("advantage lost: back to deuce", m.addPoint(P0, P1, (byte) 3, (byte) 4));
      assertScore(3, 3);
      assertFalse(m.addPoint(P0, P1, (byte) 3, (byte) 4));
      assertScore(3, 4);
      assertTrue("a point from advantage wins the game", m.addPoint(P0, P1, (byte) 3, (byte) 4));
      // tiebreakPoints rose once for each point from 0-0 to 3-0 and stayed at 3 through the
      // winning point and all the deuce play after it.
      assertEquals("deuce and advantage points are not counted", 3, m.tiebreakPoints);
      // The tiebreak form: first to 7 with two clear.
      score(6, 5);
      // 6-5 plus a point is 7-5, two clear, so addPoint reports the tiebreak won.
      assertTrue("7-5 wins the tiebreak", m.addPoint(P1, P0, (byte) 6, (byte) 7));
      score(6, 6);
      assertFalse(m.addPoint(P1, P0, (byte) 6, (byte) 7));
      assertScore(7, 6);
      // 7-6 is only one clear; the point for the other side gives 6-6 again, not 7-7, and from
      // there 6-7 then 6-8 wins.
      assertFalse(m.addPoint(P0, P1, (byte) 6, (byte) 7));
      assertScore(6, 6);
      assertFalse(m.addPoint(P0, P1, (byte) 6, (byte) 7));
      assertTrue(m.addPoint(P0, P1, (byte) 6, (byte) 7));
    });
  }

  /**
   * The games are written as games[0] against games[1] before asking setResult(P1, P0).
   */
  static int setResult(int winnerGames, int loserGames) {
    match.games[0] = (byte) winnerGames;
    match.games[1] = (byte) loserGames;
    return match.setResult(P1, P0);
  }

  /**
   * The sum of the two set counts is passed as the number of sets played.
   */
  static boolean matchWon(int totalSets, int p0, int p1) {
    match.sets[0] = (byte) p0;
    match.sets[1] = (byte) p1;
    return match.isMatchWon((byte) totalSets, (byte) (p0 + p1), P0);
  }

  @Test
  public void setsNeedTwoGamesClearAndTheMatchAMajorityOfSets() {
    phone.onFrameThread(() -> {
      // Only saveData[2] changes between the two groups: at 6 a set closes at 6-4 or 7-5 but not
      // at 6-5, and at 2 it closes at 2-0 or 3-1 but not at 2-1, so the set target comes from that
      // byte and two clear games are needed.
      canvas.saveData[2] = 6;
      assertEquals(1, setResult(6, 4));
      assertEquals(1, setResult(7, 5));
      assertEquals(0, setResult(6, 5));
      assertEquals(0, setResult(5, 3));
      assertEquals("6-6 calls for a tiebreak", 2, setResult(6, 6));
      canvas.saveData[2] = 2;
      assertEquals(1, setResult(2, 0));
      assertEquals(0, setResult(2, 1));
      assertEquals(1, setResult(3, 1));
      assertEquals("2-2 calls for a tiebreak", 2, setResult(2, 2));
      // Of one set, 1-0 ends the match; of three, 1-0 and 1-1 go on while 2-0 and 2-1 end it.
      assertTrue(matchWon(1, 1, 0));
      assertFalse(matchWon(3, 1, 0));
      assertFalse(matchWon(3, 1, 1));
      assertTrue(matchWon(3, 2, 0));
      assertTrue(matchWon(3, 2, 1));
    });
  }

  @Test
  public void wonGamesPassServiceChangeEndsAndCloseSetsAndTheMatch() {
    phone.onFrameThread(() -> {
      MenuScreen m = match;
      canvas.saveData[1] = 3;
      canvas.saveData[2] = 6;
      canvas.saveData[46] = 1;
      // Every counter winGame reads or moves is zeroed, since the shared match may hold values
      // left by earlier tests.
      m.games[0] = m.games[1] = m.sets[0] = m.sets[1] = 0;
      m.setHistory = new byte[2][5];
      m.setIndex = m.gamesPlayed = m.server = 0;
      m.playerSide = 1;
      m.announcedSide = 0;
      m.tiebreak = false;
      // Non-zero points, turnParity and tiebreakPoints are set so the assertions prove winGame
      // clears all three.
      score(3, 1);
      m.turnParity = 3;
      m.tiebreakPoints = 4;
      m.winGame(P1, P0);
      // nextState tells the outcome apart: 7 after a plain game, 8 after a set, 10 when a tiebreak
      // is due and 4 when the match is won.
      assertEquals(7, m.nextState);
      assertEquals(1, m.games[0]);
      assertScore(0, 0);
      assertEquals("a new game serves from the first court", 0, m.turnParity);
      assertEquals(0, m.tiebreakPoints);
      // setHistory is indexed [player][set] and follows the running game count of the current set.
      assertEquals(1, m.setHistory[0][0]);
      assertEquals("service passes after each game", 1, m.server);
      assertEquals("ends change after the first game", 0, m.playerSide);
      assertEquals("the old end is kept for the announcement", 1, m.announcedSide);
      m.winGame(P0, P1);
      assertEquals(0, m.server);
      assertEquals("no change of ends after the second game", 0, m.playerSide);
      assertEquals(1, m.setHistory[1][0]);
      // With change of ends off, the third game keeps the ends; 6-4 then takes the set.
      canvas.saveData[46] = 0;
      // 5-4 written directly, so the third winGame call makes 6-4 and closes the set; gamesPlayed
      // counts the three calls, not the games on the board.
      m.games[0] = 5;
      m.games[1] = 4;
      m.winGame(P1, P0);
      assertEquals(3, m.gamesPlayed);
      assertEquals(0, m.playerSide);
      assertEquals(8, m.nextState);
      assertEquals(1, m.sets[0]);
      assertEquals(1, m.setIndex);
      assertEquals(0, m.games[0] + m.games[1]);
      assertEquals(6, m.setHistory[0][0]);
      // 6-6 in the second set calls for the tiebreak; winning it 7-6 wins the match 2-0.
      m.games[0] = 5;
      m.games[1] = 6;
      m.winGame(P1, P0);
      assertEquals(10, m.nextState);
      m.tiebreak = true;
      m.winTiebreak(P1, P0);
      assertFalse(m.tiebreak);
      // The won tiebreak records the set as 7 for player 0 in column 1 and makes the sets 2-0,
      // which is the majority of three and ends the match.
      assertEquals(7, m.setHistory[0][1]);
      assertEquals(2, m.sets[0]);
      assertEquals(4, m.nextState);
      assertEquals(0, m.matchWinner);
    });
  }

  static boolean in(int x, int z) {
    // Only the court plane is moved; pos[1], the height, is left as it was.
    match.ball.pos[0] = x;
    match.ball.pos[2] = z;
    return match.isBallIn();
  }

  @Test
  public void serveMustLandInTheDiagonalBoxAndRallyShotsInTheCourt() {
    phone.onFrameThread(() -> {
      MenuScreen m = match;
      m.serving = true;
      m.server = 0;
      m.players[0].pos[2] = -24576;
      m.players[1].pos[2] = 24576;
      m.turnParity = 0;
      // With server 0 and turnParity 0 the good box runs x from -12096 to 768 and z from 0 to
      // 14003; one unit past any bound fails.
      assertTrue(in(-6000, 7000));
      assertTrue(in(-12096, 14003));
      assertTrue(in(768, 0));
      assertFalse("other box", in(769, 7000));
      assertFalse("wide", in(-12097, 7000));
      assertFalse("long", in(-6000, 14004));
      assertFalse("server's own half", in(-6000, -1));
      m.turnParity = 1;
      assertTrue(in(6000, 7000));
      // turnParity 1 mirrors the box: x from -768 upward.
      assertTrue(in(-768, 7000));
      assertFalse(in(-769, 7000));
      // From the other end the boxes lie on the other half and mirror in x.
      m.server = 1;
      m.turnParity = 0;
      // With server 1 the box lies at negative z, and -14004 is long just as 14004 was.
      assertTrue(in(6000, -7000));
      assertFalse(in(-6000, -7000));
      assertFalse(in(6000, 7000));
      assertFalse(in(6000, -14004));
      m.turnParity = 1;
      assertTrue(in(-6000, -7000));
      assertFalse(in(6000, -7000));
      m.serving = false;
      // After the serve the box limits drop; |x| up to 12096 and |z| up to 25344 count as in.
      assertTrue("any point of the court after the serve", in(-6000, 20000));
      assertTrue(in(12096, 25344));
      assertTrue(in(-12096, -25344));
      assertFalse(in(12097, 0));
      assertFalse(in(0, -25345));
    });
  }

  /** A shot, or with serving the serve, from player 0's end to player 1, due to return it (playerIndex 1). */
  static void rallyFromPlayer0(boolean serving) {
    MenuScreen m = match;
    m.players[0].pos[2] = -24576;
    m.players[1].pos[2] = 24576;
    m.server = 0;
    m.playerIndex = 1;
    m.turnParity = 0;
    m.tiebreak = false;
    m.serving = serving;
    // Zero bounces, so the next bounce is the first after the shot.
    m.bounces = 0;
  }

  /**
   * Runs checkRally on a bounce at (x, z), or on the ball leaving the area, from 0-0; tells who took
   * the point (0, 1, or -1 for nobody).
   */
  static int bounce(int x, int z, boolean leftArea) {
    MenuScreen m = match;
    score(0, 0);
    // Cleared so any nextState asserted afterwards was set by checkRally.
    m.nextState = 0;
    m.ball.pos[0] = x;
    m.ball.pos[2] = z;
    // events[0][1] marks a bounce and events[4][1] the ball leaving the area; both are cleared
    // after the call so the next one starts clean.
    m.events[leftArea ? 4 : 0][1] = true;
    // Blanked so message() afterwards shows only text checkRally wrote.
    canvas.setLabelText(m.texts[0], "");
    m.checkRally();
    m.events[0][1] = m.events[4][1] = false;
    // From 0-0 whichever counter rose names the point winner.
    return m.points[0] > 0 ? 0 : m.points[1] > 0 ? 1 : -1;
  }

  static String message() {
    return canvas.labelText[canvas.entityLabel[match.texts[0]]];
  }

  @Test
  public void faultThenDoubleFaultGiveTheReceiverThePoint() {
    phone.onFrameThread(() -> {
      MenuScreen m = match;
      rallyFromPlayer0(true);
      m.faults = 0;
      // x 6000 lies in the turnParity 1 box, not the turnParity 0 one, so this serve faults.
      assertEquals("a fault scores nothing", -1, bounce(6000, 7000, false));
      assertEquals(1, m.faults);
      assertEquals("second serve", 9, m.nextState);
      assertEquals(canvas.getText(6), message());
      assertFalse(m.serving);
      assertEquals("same court for the second serve", 0, m.turnParity);
      // The fault cleared serving, so it is set again for the second serve.
      m.serving = true;
      assertEquals("double fault", 1, bounce(6000, 7000, false));
      assertEquals(canvas.getText(7), message());
      assertEquals(6, m.nextState);
      assertEquals(0, m.faults);
      assertEquals("next point from the other court", 1, m.turnParity);
      rallyFromPlayer0(true);
      m.faults = 1;
      // faults at 1 makes this the second serve; (-6000, 7000) is inside the box, so play goes on
      // with one bounce counted.
      assertEquals("a good second serve", -1, bounce(-6000, 7000, false));
      assertEquals(0, m.nextState);
      assertEquals(1, m.bounces);
      assertFalse(m.serving);
    });
  }

  @Test
  public void outsAndSecondBouncesGiveThePointAway() {
    phone.onFrameThread(() -> {
      MenuScreen m = match;
      rallyFromPlayer0(false);
      // x 13000 is past the 12096 side line.
      assertEquals("hit out: the hitter loses", 1, bounce(13000, 10000, false));
      assertEquals(canvas.getText(2), message());
      assertEquals(6, m.nextState);
      rallyFromPlayer0(false);
      assertEquals("a good shot", -1, bounce(0, 10000, false));
      assertEquals(1, m.bounces);
      // After one good bounce, z 30000 is past 25344, so the point goes to player 0.
      assertEquals("out after a good bounce: the receiver loses", 0, bounce(13000, 30000, false));
      rallyFromPlayer0(false);
      m.bounces = 1;
      assertEquals("second bounce in the court: the receiver loses", 0, bounce(0, 20000, false));
      rallyFromPlayer0(false);
      // z -5000 is on player 0's own half.
      assertEquals("falls on the hitter's half: the hitter loses", 1, bounce(0, -5000, false));
      assertEquals(canvas.getText(3), message());
      rallyFromPlayer0(false);
      m.bounces = 1;
      assertEquals("the ball leaves the area: the receiver loses", 0, bounce(52000, 20000, true));
    });
  }

  /** Where the ball is at time t of its flight, by the closed form of Ball.move. */
  static int[] at(MenuScreen.Ball b, int t) {
    int[] p = b.params, s = b.startPos;
    // x and z move at params[5] and params[6] per 256 ticks, height rises at params[7] per 256
    // ticks and falls by 170·t²/2^17.
    return new int[] {s[0] + (p[5] * t >> 8), s[1] + (p[7] * t >> 8) - (170 * (t * t >> 8) >> 9), s[2] + (p[6] * t >> 8)};
  }

  static void assertLandsOn(MenuScreen.Ball b, int[] to) {
    // params[3] is the landing time; each coordinate may miss by 32 to allow for the shifts'
    // rounding, and 15 evenly spaced earlier times must all be above ground.
    int t = b.params[3];
    int[] end = at(b, t);
    assertEquals("x", to[0], end[0], 32);
    assertEquals("height", 0, end[1], 32);
    assertEquals("z", to[2], end[2], 32);
    for (int k = 1; k < 16; k++) assertTrue("above the ground before landing", at(b, t * k / 16)[1] > 0);
  }

  @Test
  public void theBallFliesToItsTargetAndBouncesWithCourtFriction() {
    phone.onFrameThread(() -> {
      MenuScreen.Ball b = match.ball;
      int[] to = {5000, 0, 14000, 0, 0};
      b.launch(0, 2500, new int[] {-3000, 4864, -10000, 0, 0}, to);
      assertLandsOn(b, to);
      // In mode 0 the second launch argument is the ground speed: the horizontal speed comes
      // within 125 of 2500.
      int speed = match.sqrt(b.params[5] * b.params[5] + b.params[6] * b.params[6]);
      assertEquals("in mode 0 arc is the speed", 2500, speed, 125);
      to = new int[] {-4000, 0, -9000, 0, 0};
      b.launch(1, 12288, new int[] {2000, 3840, 24000, 0, 0}, to);
      // In mode 1 it is the peak height, and the test expects a flight time of 3998 for this start
      // height and peak.
      assertEquals("flight time for peak 12288 from 3840", 3998, b.params[3]);
      assertLandsOn(b, to);
      b.reset();
      int[] loss = new int[3];
      b.bounceLoss(loss, 60, 2560, -5120, -1000);
      // 2560·51>>8 = 510, -5120·51>>8 = -1020, and the fall of -1000 returns as 1000·196>>8 = 765.
      assertArrayEquals("51/256 of the ground speed lost, the fall sent back up at 196/256", new int[] {510, -1020, 765}, loss);
    });
  }
}
