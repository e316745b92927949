/*
 * Runs one tennis match for the game screen. Each tick reads keys, advances a match state machine,
 * drives both players from keys or from the computer opponent, flies the ball along fixed-point
 * parabolas and animates the score and message labels. tick() calls refresh(), whose updateState()
 * reads one-tick event flags raised by the ball and the hit code on the previous tick and then
 * clears them. Scoring runs checkRally, awardPoint, then addPoint, winGame or winSet; these leave
 * a request in nextState, which changeState turns into stateId. Court points are x across, y up
 * and z along, with the net at z = 0, and project() writes their screen position into pos[3] and
 * pos[4].
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Логика теннисного матча: игроки, мяч, счёт и экранные надписи */
class MenuScreen {
	/** Таблица анимаций игроков */
	byte[][] animTable;
	/**
	 * Five-character line for a set or game total: showScore writes each count plus 176 into
	 * characters 0 and 4, and initMatch puts the separator glyph in character 2.
	 */
	StringBuffer scoreText;
	/**
	 * leftScore, scoreSeparator and rightScore are the three one-character labels showGameScore
	 * lays out side by side; the server's points go into leftScore.
	 */
	StringBuffer leftScore;
	StringBuffer scoreSeparator;
	StringBuffer rightScore;
	/** Шаг показа текущего сообщения */
	int textDelay;
	/** Счётчик кадров мигания */
	int blinkFrames;
	/**
	 * Current match phase, switched on in updateState. Only changeState writes it, and it maps
	 * request codes to different phase codes, for example request 11 gives phase 15 and request 3
	 * gives phase 2.
	 */
	byte stateId;
	/**
	 * True during a tiebreak game; it moves addPoint to the 6/7 scale and the point glyphs to base
	 * 176.
	 */
	boolean tiebreak;
	/**
	 * Pressed-key bits of the current tick, copied by refresh and read by showGameOver.
	 */
	int keys;
	/** Число ошибок на подаче */
	byte faults;
	/**
	 * Set when the serve phase of a point begins and cleared once checkRally handles the first
	 * bounce. While it is set, isBallIn tests the service box and a ball landing out counts as a
	 * fault.
	 */
	boolean serving;
	/** Сторона игрока на момент последнего объявления о смене сторон */
	byte announcedSide;
	/**
	 * Request code for changeState. updateState zeroes it first, so a changeState call made with
	 * no request leaves the phase alone.
	 */
	byte nextState;
	/**
	 * Index into texts of the label that showPointResult flashes, 0 or 2.
	 */
	int blinkText;
	/**
	 * Hits since the serve phase began, raised once per hit event in updateState. The serve takes
	 * it from 0 to 1, so the return of serve is the hit that finds it at 1.
	 */
	int shotCount;
	/**
	 * initMatch creates balls[0]; ball and ballPos alias it.
	 */
	Ball[] balls = new Ball[2];
	/**
	 * Screen offsets added by project and drawCourt; tick resets them to 0 and 4 before
	 * updateCamera shifts them.
	 */
	public int cameraX;
	public int cameraY;
	Image courtImage;
	/**
	 * Top-left corner that centres the 144-pixel court image on screen point 64,64, which gives -8
	 * for both.
	 */
	int courtX;
	int courtY;
	/**
	 * Camera shift for this tick in pixels, within -8..8; without snapping it moves one pixel per
	 * tick toward targetScrollX and targetScrollZ.
	 */
	int scrollX;
	int scrollZ;
	int targetScrollX;
	int targetScrollZ;
	/** События: [i][0] — отслеживается, [i][1] — произошло */
	boolean[][] events = new boolean[6][2];
	/**
	 * Gates player input in tick: cleared while players are placed for a point and set again when
	 * the point score appears.
	 */
	boolean started;
	/**
	 * Landing point of the shot being struck. aimShot or aimAiShot fill x and z, and launch copies
	 * it into the ball's landPos.
	 */
	int[] aimTarget = new int[5];
	int[] spareTarget = new int[5];
	/**
	 * Receive candidates as x, y, z and a time in [3], filled by predictBounce, findHeightCrossing
	 * and canReach. invalidate marks one empty with -1, which planIntercept detects through [3] <
	 * 0.
	 */
	int[] bouncePoint = new int[4];
	int[] highHit = new int[4];
	int[] netHit = new int[4];
	int[] interceptPoint = new int[4];
	/**
	 * Refers to one of the four candidate arrays; setMode(5) copies it into a receiving player's
	 * target.
	 */
	int[] chosenHit;
	Ball ball;
	/**
	 * Games each player held in each set, indexed [player][setIndex]; awardGame writes it and
	 * drawMatchResult lists it.
	 */
	byte[][] setHistory = new byte[2][5];
	int matchWinner;
	byte setIndex;
	/**
	 * Player whose turn it is to strike. It starts as the server and flips on each hit event, so
	 * playerIndex ^ 1 is the one who struck last.
	 */
	byte playerIndex = 0;
	byte server;
	/** Число отскоков мяча после удара */
	byte bounces;
	/**
	 * Points played in the current game, tiebreak included, zeroed by awardGame. Its parity picks
	 * the serving half in placePlayers, isBallIn, aimShot and showPoints.
	 */
	byte turnParity;
	/**
	 * End of the court player 0 stands on; player 1 takes the other.
	 */
	byte playerSide;
	/**
	 * Games played in the match; winGame changes ends after each odd count.
	 */
	byte gamesPlayed;
	/**
	 * Counts points added by addPoint's plain increment. In a tiebreak an odd value switches
	 * server, and 6 switches ends and restarts the count.
	 */
	byte tiebreakPoints;
	/**
	 * Ball z when it first came within the receiver's reach (set in Player.update), or the target
	 * z set by launch. hitBall turns it into a timing percentage.
	 */
	int hitStartZ;
	boolean ballNear;
	/**
	 * Point counts 0 to 3 with 4 as advantage, or 0 to 7 in a tiebreak. prevPoints keeps the
	 * values from before the last awardPoint so selectBlinkText can tell who scored.
	 */
	byte[] points = new byte[2];
	byte[] prevPoints = new byte[2];
	byte[] games = new byte[2];
	byte[] sets = new byte[2];
	byte menuSelection;
	Player[] players = new Player[2];
	int courtSprite;
	int serveBallSprite;
	/**
	 * Tossed ball during the serve animation; serveVelocity is its vertical speed per tick.
	 */
	int[] servePos = new int[5];
	int serveVelocity;
	int markerSprite;
	int bounceMarkSprite;
	int[] bounceMarkPos = new int[5];
	int[] ballPos;
	/**
	 * Court elasticity; serve and hitBall put it back on the ball before each launch, undoing the
	 * 90 that hitBall uses for shotType 2.
	 */
	int courtFriction;
	int playerAnims;
	int playerPalettes;
	int ballAnims;
	int ballPalettes;
	int courtAnims;
	int courtPalettes;
	int courtFile;
	int fontAnims;
	int fontPalette;
	/** След мяча: четыре точки, в [i][5] — спрайт */
	int[][] trail = new int[4][6];
	/**
	 * Next trail slot to fill. paintGame writes two slots per frame, so it is 0 or 2.
	 */
	int trailIndex;
	boolean paused;
	boolean pauseDrawn;
	boolean resultDrawn;
	boolean active;
	boolean finished;
	boolean quit;
	/**
	 * Handles of four text labels, created once by createTexts and reused for every score and
	 * message.
	 */
	int[] texts = new int[4];
	int textHold;
	int textTimer;
	/**
	 * Text animation phase: 0 idle, 1 slide in, 2 hold, 3 slide out, 5 static label, 6 fade.
	 * Several match phases wait for 0, so a message on screen delays the match.
	 */
	int state;
	boolean hideAfter;
	/**
	 * Slide clock in 1/256 units: +256 per tick sliding in and -256 sliding out, so the exit takes
	 * as many ticks as the entry.
	 */
	int slideProgress;
	int slideX1;
	int slideX2;
	int slideY1;
	int slideY2;
	int slideSpeed1;
	int slideSpeed2;
	/**
	 * Ticks a sliding message stays after arriving; 0 or less holds it until something sets a
	 * positive value, as showGameOver does with 1.
	 */
	int holdFrames;
	boolean horizontal;
	boolean fadeOut;
	/**
	 * Shared screen and resource object, taken from GameCanvas.instance in init before load runs.
	 */
	public GameCanvas canvas;

	/** Приближённая длина вектора (dx, dz) */
	public int distance(int dx, int dz) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dz < 0) {
			dz = -dz;
		}
		int min;
		int max;
		if (dx < dz) {
			min = dx;
			max = dz;
		} else {
			min = dz;
			max = dx;
		}
		// Max/min approximation: the shifts give max × 246/256 + min × 102/256. Example: dx 768,
		// dz 1024 gives (1024×246 + 768×102) >> 8 = 1290, close to the true 1280.
		return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
	}

	/** Целочисленный квадратный корень */
	public int sqrt(int value) {
		// Restoring bit-by-bit root: trial equals (root + bit)² − root², so it is subtracted when
		// it fits. The result is the floor of the root, for example 10000 gives 100; negative
		// input gives 0.
		int root = 0;
		int bit = 32768;
		int shift = 15;
		do {
			int currentShift = shift;
			shift = currentShift - 1;
			int trial;
			if (value >= (trial = (root << 1) + bit << currentShift)) {
				root += bit;
				value -= trial;
			}
		} while ((bit >>= 1) != 0);
		return root;
	}

	public int distanceXZ(int[] from, int[] to) {
		// Ground distance only; height [1] is ignored.
		int dx = from[0] - to[0];
		int dz = from[2] - to[2];
		return distance(abs(dx), abs(dz));
	}

	public int abs(int value) {
		return value < 0 ? -value : value;
	}

	/**
	 * Gives value with the sign of sign; a zero sign keeps it positive. aimAiShot uses it to push
	 * a coordinate further from zero.
	 */
	public int withSign(int sign, int value) {
		return sign < 0 ? -value : value;
	}

	int clamp(int value, int min, int max) {
		if (value < min) {
			value = min;
		}
		if (value > max) {
			value = max;
		}
		return value;
	}

	void copyVec(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
	}

	/**
	 * Runs once per player per tick after Player.update. It advances action (0 idle, 1 moving, 2
	 * swing wind-up, 3 swing playing, 4 and 5 serve stance and charge, 6 toss, 7 toss in the air)
	 * and picks an animation index; -1 keeps the current animation.
	 */
	void updateAnimation(Player player) {
		int anim = -1;
		int absMoveZ = abs(player.moveZ);
		int absMoveX = abs(player.moveX);
		if (player.action == 2) {
			int hit = 0;
			// When chasing, the swing waits until the ball is behind the player. If the ball is
			// then above 12288, chasing is cleared and the swing plays without calling hitBall; a
			// swing started without chasing also strikes nothing.
			if (player.chasing) {
				if (player.isBehind(ballPos[2], player.pos[2])) {
					if (ballPos[1] > 12288) {
						player.chasing = false;
					}
					hit = 1;
				}
			} else {
				hit = 1;
			}
			if (hit != 0) {
				player.action = 3;
				if (player.swingType == 2) {
					if (player.shotType == 2) {
						anim = 21;
					} else {
						anim = 20;
					}
				}
				if (player.swingType == 1) {
					if (player.shotType == 2) {
						anim = 18;
					} else {
						anim = 17;
					}
				}
				if (player.swingType == 3) {
					anim = 23;
				}
				if (player.chasing) {
					hitBall(player);
				}
				// After the swing a receiver drops to mode 0; if nothing was struck and letPass is
				// clear it returns to mode 5 at once to try again.
				if (player.mode == 5) {
					player.setMode(0);
					if (!player.chasing && !player.letPass) {
						player.setMode(5);
					}
				}
			}
		} else if (player.action == 3) {
			if (canvas.isAnimFinished(player.sprite)) {
				player.action = 0;
			}
		} else if (player.action != 4 && player.action != 5) {
			if (player.action == 6) {
				// The toss starts 768 to the player's +x at height 8960 with upward speed 1536.
				servePos[0] = player.pos[0] + 768;
				servePos[1] = 8960;
				servePos[2] = player.pos[2];
				serveVelocity = 1536;
				placeSprite(serveBallSprite, servePos);
				canvas.show(serveBallSprite);
				anim = 14;
				player.action = 7;
				// Release with charge in 117760..128000 sets serveFlag 2 and flashes. With
				// updatePlayer's increments only the 18th charge tick lands here (126414); serve()
				// then lowers the arc by 512.
				if (player.serveCharge >= 117760 && player.serveCharge <= 128000) {
					player.serveFlag = 2;
					player.startFlash();
				}
			} else if (player.action == 7) {
				// Example: speed falls 1356, 1176 … 96, lifting the ball 5808 to 14768; it then
				// drops 84, 264 and 444, reaching 13976, which switches to hit animation 15.
				serveVelocity -= 180;
				servePos[1] += serveVelocity;
				placeSprite(serveBallSprite, servePos);
				// During animation 15, frame 1 launches the ball once, because charging is
				// cleared; the animation's end returns the player to idle and mode 0.
				if (player.anim == 15) {
					if (canvas.isAnimFinished(player.sprite)) {
						player.action = 0;
						player.setMode(0);
					}
					if (canvas.getAnimFrame(player.sprite) == 1 && player.charging) {
						canvas.hide(serveBallSprite);
						player.charging = false;
						serve(player);
						player.stopFlash();
					}
				} else if (servePos[1] <= 14080 && serveVelocity < 0) {
					player.action = 7;
					anim = 15;
					servePos[1] = 14080;
				}
			} else if ((player.speedX | player.speedZ | player.stepX | player.stepZ) == 0 && canvas.isAnimFinished(player.sprite)) {
				anim = 0;
				player.action = 0;
			}
		} else {
			// Actions 4 and 5 hold the serve stance animation every tick.
			anim = 13;
		}
		// The moving pose follows the axis with the larger displacement. An active step plays a
		// start clip then its loop through nextAnim; coasting above 256 shows a slide pose; slower
		// x motion falls back to idle.
		if (player.action == 1) {
			if (absMoveZ > absMoveX) {
				if (player.stepZ != 0) {
					if (player.stepZ > 0) {
						anim = nextAnim(player, 7, 8);
					}
					if (player.stepZ < 0) {
						anim = nextAnim(player, 10, 11);
					}
				} else if (player.speedZ != 0) {
					if (player.speedZ < 0) {
						if (player.speedZ < -256) {
							anim = 9;
						}
					} else if (player.speedZ > 256) {
						anim = 12;
					}
				}
			} else if (player.stepX != 0) {
				if (player.stepX > 0) {
					anim = nextAnim(player, 1, 2);
				}
				if (player.stepX < 0) {
					anim = nextAnim(player, 4, 5);
				}
			} else if (player.speedX != 0) {
				if (player.speedX < 0) {
					if (player.speedX < -256) {
						anim = 6;
					} else if (player.anim != 6) {
						anim = 0;
					}
				} else if (player.speedX > 256) {
					anim = 3;
				} else if (player.anim != 3) {
					anim = 0;
				}
			} else {
				anim = 0;
			}
		}
		// A new index also resets playback speed to 192, replacing the faster speed attemptHit
		// sets for a chase.
		if (anim >= 0) {
			canvas.setAnim(player.sprite, animTable[anim][player.side], playerAnims);
			canvas.setAnimSpeed(player.sprite, 192);
			player.anim = anim;
		}
	}

	/** Переход от начальной анимации шага к продолжению */
	int nextAnim(Player player, int first, int second) {
		// Gives second once first has finished, first when neither is playing, and -1 to leave
		// either running.
		if (player.anim == first) {
			if (canvas.isAnimFinished(player.sprite)) {
				return second;
			}
		} else if (player.anim != second) {
			return first;
		}
		return -1;
	}

	/**
	 * Shared by the human and the computer, which passes made-up key bits. Bits 4 and 8 step
	 * toward -x and +x, 1 and 2 toward +z and -z; 0x20, 0x10 and 0x40 are shot keys aiming left,
	 * centre and right.
	 */
	void handleInput(int held, int pressed, Player player) {
		// Steps are cleared every call, so only keys held this tick count.
		player.stepX = 0;
		player.stepZ = 0;
		if (player.mode == 0 && player.action != 3 && player.action != 2) {
			if ((held & 8) != 0) {
				player.step(1);
			}
			if ((held & 4) != 0) {
				player.step(0);
			}
			if ((held & 1) != 0) {
				player.step(2);
			}
			if ((held & 2) != 0) {
				player.step(3);
			}
		}
		// Receiving while auto-running: a key away from the target cancels the run with idle() and
		// steps away; a key toward it only marks stepX, without adding speed.
		if (player.mode == 5) {
			if (player.moveMode == 1) {
				if (player.pos[0] < player.target[0]) {
					if ((held & 4) != 0) {
						player.idle();
						player.step(0);
					}
					if ((held & 8) != 0) {
						player.stepX = 207;
					}
				}
				if (player.pos[0] > player.target[0]) {
					if ((held & 8) != 0) {
						player.idle();
						player.step(1);
					}
					if ((held & 4) != 0) {
						player.stepX = -207;
					}
				}
				if ((held & 1) != 0) {
					player.step(2);
				}
				if ((held & 2) != 0) {
					player.step(3);
				}
			}
			// During the glide (moveMode 2) keys only change shot type and aim. Otherwise a shot
			// key picks them and calls attemptHit(0), which resets shotType to 0, so a type 1 or 2
			// shot needs its key held during the glide.
			if (player.moveMode == 2) {
				chooseShot(held, pressed, player);
			} else if ((pressed & 0x70) != 0) {
				chooseShot(held, pressed, player);
				player.attemptHit(0);
			}
			// Not yet running: a key toward the target starts the auto-run, a key away is a plain
			// step.
			if (player.moveMode == 0) {
				if (player.pos[0] < player.target[0]) {
					if ((held & 8) != 0) {
						if (player.moveMode == 0) {
							player.startMoving();
						}
						player.step(1);
					}
					if ((held & 4) != 0) {
						player.step(0);
					}
				}
				if (player.pos[0] > player.target[0]) {
					if ((held & 4) != 0) {
						if (player.moveMode == 0) {
							player.startMoving();
						}
						player.step(0);
					}
					if ((held & 8) != 0) {
						player.step(1);
					}
				}
				if ((held & 1) != 0) {
					player.step(2);
				}
				if ((held & 2) != 0) {
					player.step(3);
				}
			}
		}
		// Serving: in stance the player slides at 468 per tick. A shot key starts charging with
		// aim from the held shot key (centre by default), and a second press in action 5 starts
		// the toss.
		if (player.mode == 7) {
			if (player.action == 4) {
				if ((held & 8) != 0) {
					player.speedX = 468;
				} else if ((held & 4) != 0) {
					player.speedX = -468;
				} else {
					player.speedX = 0;
				}
				if ((pressed & 0x70) != 0) {
					player.aimDir = 1;
					if ((held & 0x20) != 0) {
						player.aimDir = 0;
					} else if ((held & 0x40) != 0) {
						player.aimDir = 2;
					}
					player.action = 5;
					player.charge = 0;
					player.chargeRate = 0;
					player.serveCharge = 0;
					player.shotType = 0;
					player.charging = true;
					player.serveFlag = 0;
				}
			} else if (player.action == 5) {
				chooseShot(held, pressed, player);
				if ((pressed & 0x70) != 0) {
					player.action = 6;
				}
			} else if (player.action == 6 || player.action == 7) {
				chooseShot(held, pressed, player);
			}
		}
	}

	/** Запоминает клавишу удара, отмечая повтор того же удара */
	void registerShot(Player player, int key) {
		// Pressing the same shot key twice in one receive sets repeatShot; hitBall then picks the
		// shot type from the opponent's depth.
		if (player.mode == 5) {
			if (player.lastShotKey == key) {
				player.repeatShot = true;
			} else {
				player.repeatShot = false;
			}
			player.lastShotKey = key;
		}
	}

	void chooseShot(int held, int pressed, Player player) {
		// Held 1 and 2 pick shotType 1 or 2, swapped for side 1 so each key means the same from
		// either end. Pressed shot keys set aim and register the key; pressed 4 and 8 set aim
		// only.
		if ((held & 1) != 0) {
			player.shotType = player.side == 1 ? 1 : 2;
		}
		if ((held & 2) != 0) {
			player.shotType = player.side == 1 ? 2 : 1;
		}
		if ((pressed & 0x20) != 0) {
			player.aimDir = 0;
			registerShot(player, 32);
		}
		if ((pressed & 0x10) != 0) {
			player.aimDir = 1;
			registerShot(player, 16);
		}
		if ((pressed & 0x40) != 0) {
			player.aimDir = 2;
			registerShot(player, 64);
		}
		if ((pressed & 4) != 0) {
			player.aimDir = 0;
		}
		if ((pressed & 8) != 0) {
			player.aimDir = 2;
		}
	}

	void placeBounceMark(int x, int y, int z) {
		// Shows the mark animation at the strike point and collapses the trail onto the ball, so
		// the trail does not streak from its old spot.
		bounceMarkPos[0] = x;
		bounceMarkPos[1] = y;
		bounceMarkPos[2] = z;
		canvas.restartAnim(bounceMarkSprite);
		canvas.setAnim(bounceMarkSprite, 3, ballAnims);
		canvas.show(bounceMarkSprite);
		resetTrail();
	}

	void serve(Player player) {
		// Launches the serve from height 11520 toward aimTarget. Charge units come from
		// serveCharge; for example 64000 × 8 / 500 >> 8 = 4, which aimShot sees as strength 50.
		int minArc = 5376;
		ball.setFriction(courtFriction);
		canvas.playSound(5);
		servePos[1] = 11520;
		int arc;
		// serveFlag 1 means the charge overflowed. It uses double scale, so 138035 gives 17 units
		// and strength 212, and a fixed arc of 15872 in launch mode 1.
		if (player.serveFlag == 1) {
			player.charge = player.serveCharge * 2 * 8 / 500 >> 8;
			arc = 15872;
			aimShot(player, player.charge * 100 / 8, true, true);
		} else {
			player.charge = player.serveCharge * 8 / 500 >> 8;
			// The computer picks aim and shot type at random; abs(nextInt() % 3) is 0, 1 or 2.
			if (player.ai) {
				player.aimDir = abs(canvas.random.nextInt() % 3);
				player.shotType = abs(canvas.random.nextInt() % 3);
			}
			aimShot(player, player.charge * 100 / 8, true, true);
			// Launch mode 1: arcHeight plus 5376, less 512 per charge unit, so harder serves fly
			// flatter; minArc floors the result.
			arc = arcHeight(minArc, servePos, aimTarget) + 5376 - player.charge * 4096 / 8;
			if (player.serveFlag == 2) {
				arc -= 512;
			}
		}
		if (arc < minArc) {
			arc = minArc;
		}
		ball.launch(1, arc, servePos, aimTarget);
		ball.move();
		// The mark takes the toss x and height but the player's z.
		placeBounceMark(servePos[0], servePos[1], player.pos[2]);
		events[5][1] = true;
		if (!player.ai && player.flashing) {
			canvas.vibrate(333);
		}
	}

	void hitBall(Player player) {
		// Strikes the ball for player: derives strength from timing and charge, picks aimTarget,
		// chooses launch mode and arc from swing and shot type, then launches and raises the hit
		// event for the next updateState.
		int[] from = new int[5];
		int spareX = 0;
		int spareZ = 0;
		int charge = player.charge;
		int baseArc = 3072;
		int spareArc = 0;
		ballNear = false;
		from[0] = ballPos[0];
		// Strike point: the ball's x, fixed height 3840 and the player's z plus 256.
		from[1] = 3840;
		from[2] = player.pos[2] + 256;
		// Incoming ground speed, capped at 2900 for the skill scaling below.
		int ballSpeed = sqrt(ball.params[5] * ball.params[5] + ball.params[6] * ball.params[6]);
		if (ballSpeed > 2900) {
			ballSpeed = 2900;
		}
		ball.setFriction(courtFriction);
		// Distance from where the ball came within reach, as a percent of the distance back to
		// where it was struck. Example: struck at z -20000, player at 20000, reach began at 10000
		// gives 10000 × 100 / 40000 = 25.
		int timing = abs(player.pos[2] - hitStartZ) * 100 / abs(player.pos[2] - ball.params[2]);
		if (timing > 100) {
			timing = 100;
		}
		int chargePct = charge * 100 / 8;
		// From the third hit on, computer power falls as incoming speed rises: power 80 at speed
		// 1450 gives 80 − 1450 × 56 / 2900 = 52, which scales chargePct to 52%.
		if (player.ai && shotCount > 1) {
			chargePct = scaleSkill(ballSpeed, 2900, player.power, 30) * chargePct / 100;
		}
		if (player.ai) {
			timing = 100;
		}
		// Timing and charge add up to 3840 each, out of 7680. Example: timing 100 and chargePct 75
		// give 6720, at least 6656, so the player flashes, and strengthPct 87.
		int strength = timing * 3840 / 100 + chargePct * 3840 / 100;
		int strengthPct = strength * 100 / 7680;
		if (strength >= 6656) {
			player.startFlash();
		}
		if (player.ai) {
			// The computer's return of serve uses strengthPct 5. Weaker shots keep more of the
			// incoming speed, which lowers the first argument toward 97, and pull the second
			// toward 70% of the computer's accuracy.
			if (shotCount == 1) {
				strengthPct = 5;
			}
			aimAiShot(scaleSkill(ballSpeed - strengthPct * ballSpeed / 100 + 1, 2900, 100, 97), scaleSkill(100 - strengthPct, 100, player.accuracy, 70));
		} else {
			// With repeatShot a human gets shotType 2 when the opponent is deeper than 12288 and
			// shotType 1 otherwise.
			if (!player.ai && !serving && player.repeatShot) {
				if (abs(players[playerIndex ^ 1].pos[2]) > 12288) {
					player.shotType = 2;
				} else {
					player.shotType = 1;
				}
			}
			aimShot(player, strengthPct, false, true);
		}
		int arc;
		int arcMode;
		// swingType 3 comes from a strike height of at least 10240 in startSwing; it launches at
		// fixed speed 4000 from height 11520.
		if (player.swingType == 3) {
			arc = 4000;
			from[1] = 11520;
			player.shotType = 0;
			arcMode = 0;
		} else {
			int minArc = 6144;
			// Inside 12288 of the net with shotType 0, the ball flies at speed 2500 plus up to 500
			// by charge from height 4864.
			if (abs(player.pos[2]) < 12288 && player.shotType == 0) {
				from[1] = 4864;
				arc = 2500 + charge * 500 / 8;
				player.shotType = 0;
				arcMode = 0;
			} else {
				arcMode = 1;
				// Otherwise the arc sets flight time through launch mode 1. A human's weak
				// shotType 2 falls back to arc 5760 and target z 1280 when strength is below depth
				// × 4500 / 24576, for example 4500 at depth 24576. Elasticity 90 then shrinks its
				// bounce.
				arc = arcHeight(minArc, from, aimTarget) + baseArc;
				if (!player.ai && player.shotType == 2) {
					if (strength < abs(player.pos[2]) * 4500 / 24576) {
						arc = 5760;
						aimTarget[2] = 1280;
						aimTarget[1] = 7680;
					}
					ball.setFriction(90);
				} else if (player.shotType == 1) {
					// shotType 1 uses the high arc 30720; shotType 0 adds 7680 − strength, so
					// stronger shots fly flatter.
					arc = 30720;
				} else if (player.shotType == 0) {
					arc += 7680 - strength;
				}
			}
		}
		ball.launch(arcMode, arc, from, aimTarget);
		ball.move();
		placeBounceMark(from[0], from[1], from[2]);
		events[5][1] = true;
		canvas.playSound(5);
		if (!player.ai && player.flashing) {
			canvas.vibrate(333);
		}
	}

	/** Линейно уменьшает base до minPct процентов по мере роста value до max */
	int scaleSkill(int value, int max, int base, int minPct) {
		// Example: base 80, minPct 30, max 2900: value 0 gives 80 and value 2900 gives 80 − 56 =
		// 24.
		return base - value * (base - minPct * base / 100) / max;
	}

	int arcHeight(int base, int[] from, int[] to) {
		// Scales base by about dz / (2·|to z|). Example: straight from z -24576 to 12288 with base
		// 6144: dist 35424 and 17712 / 11808 give 9216, 1.5 × base.
		int dx = abs(to[0] - from[0]);
		int dz = abs(to[2] - from[2]);
		int dist = distance(dx, dz);
		return base * (dist >> 1) / (abs(to[2]) * dist / dz);
	}

	void updateAi(Player player) {
		// Builds made-up key bits into pressed and hands them to handleInput, so computer play
		// goes through the same code as human play.
		int held = 0;
		int pressed = 0;
		switch (player.mode) {
			case 0:
				// Mode 0 acts only while the other player receives, the ball is in play and no
				// swing is playing; it runs to target when outside arriveRadius.
				if (players[playerIndex].mode != 5 || ball.params[11] != 0 || player.action == 3) {
					break;
				}
				if (!isWithin(player.arriveRadius, player.pos, player.target)) {
					player.startMoving();
					break;
				}
				if (players[0].moveMode == 2) {
					player.target[0] = -player.pos[0] * 2;
					player.target[2] = player.pos[2];
				}
				break;
			case 5:
				// Receiving: the run starts once reactDelay reaches 0. The swing fires when the
				// ball is within 6400, or when the player is near target, the ball is within
				// 14848, still in front and inside isInCourt.
				if (player.action == 0 && player.reactDelay == 0 && player.moveMode == 0) {
					player.startMoving();
				}
				if (isWithin(6400, player.pos, ballPos)) {
					if (!player.isBehind(ballPos[2], player.pos[2])) {
						player.attemptHit(0);
					}
				} else if (isWithin(7424, player.pos, player.target) && isWithin(14848, player.pos, ballPos) && !player.isBehind(ballPos[2], player.pos[2]) && isInCourt(ballPos)) {
					player.attemptHit(0);
				}
				if (player.reactDelay != 0) {
					player.reactDelay--;
				}
				break;
			case 7:
				// Serving: swingType counts 21 ticks after placement. The first press starts
				// charging and stores a release threshold in steps: minCharge plus a random
				// remainder of 128000 − minCharge, less 2909; power 54 gives minCharge 64000.
				if (player.swingType > 20) {
					if (!player.charging) {
						int minCharge = player.power * 128000 / 108;
						player.steps = canvas.random.nextInt() % (128000 - minCharge) + minCharge - 2909;
						pressed |= 0x10;
						break;
					}
					if (player.serveCharge > player.steps) {
						pressed |= 0x10;
					}
					break;
				}
				player.swingType++;
				break;
			default:
				break;
		}
		handleInput(held, pressed, player);
	}

	void initMatch() {
		// Sets the opening server, ends, score buffers and enabled events, queues the first point
		// through changeState, then builds the ball with the chosen court elasticity.
		int friction = 60;
		started = true;
		server = 0;
		playerIndex = server;
		playerSide = 1;
		this.announcedSide = playerSide;
		tiebreak = false;
		scoreText = new StringBuffer("     ");
		scoreText.setCharAt(1, ' ');
		scoreText.setCharAt(2, '\u0086');
		scoreText.setCharAt(3, ' ');
		leftScore = new StringBuffer(" ");
		scoreSeparator = new StringBuffer(" ");
		rightScore = new StringBuffer(" ");
		scoreSeparator.setCharAt(0, '\u0086');
		invalidate(bouncePoint);
		invalidate(highHit);
		invalidate(netHit);
		invalidate(interceptPoint);
		// Nothing is planned yet, so the bounce candidate is the default.
		chosenHit = bouncePoint;
		for (int i = 0; i < 6; i++) {
			events[i][0] = false;
			events[i][1] = false;
		}
		// All six event kinds are enabled; isEvent needs both flags.
		events[0][0] = true;
		events[1][0] = true;
		events[2][0] = true;
		events[3][0] = true;
		events[4][0] = true;
		events[5][0] = true;
		// Request 11 opens phase 15, which places the players for the first point.
		nextState = 11;
		changeState();
		balls[0] = new Ball();
		// saveData[3] picks court friction 40, 60 or 85; any other value keeps 60.
		switch (canvas.saveData[3]) {
			case 0:
				friction = 40;
				break;
			case 1:
				friction = 60;
				break;
			case 2:
				friction = 85;
				break;
			default:
				break;
		}
		balls[0].init(friction);
		ball = balls[0];
		ballPos = ball.pos;
	}

	void refresh(int keys) {
		// Event flags are one-tick pulses: the previous tick's hits and ball move set them,
		// updateState reads them here, and the loop clears them before this tick's players and
		// ball run.
		this.keys = keys;
		updateState();
		for (int i = 0; i < 6; i++) {
			events[i][1] = false;
		}
	}

	void updateState() {
		// Each case below either sets a request and calls changeState, or leaves the phase for a
		// later tick.
		nextState = 0;
		switch (stateId) {
			case 0:
				// Phase 0 runs after placement once any message has gone: it shows the point
				// score, opens serving phase 1 and enables input.
				if (state == 0) {
					showPoints();
					nextState = 2;
					changeState();
					started = true;
				}
				break;
			case 1:
				// The score labels from showPoints hold with no limit (state 5), so this waits for
				// the serve's hit event, then fades them with state 6 and moves to rally phase 2.
				if (!events[5][1] && state != 0) {
					break;
				}
				serving = true;
				shotCount = 0;
				setTextState(6);
				nextState = 3;
				changeState();
				break;
			case 2:
				// checkRally may leave a request from awardPoint or a fault, and changeState
				// applies it; with none the rally goes on.
				checkRally();
				changeState();
				break;
			case 4:
				checkRally();
				changeState();
				break;
			case 7:
				showPointResult();
				break;
			case 8:
				showScore(false);
				break;
			case 9:
				showScore(true);
				break;
			case 10:
				// Phase 10 follows a first fault: once the label has gone the point restarts at
				// phase 15 without awarding anything.
				if (state == 0) {
					nextState = 11;
					changeState();
					ball.reset();
				}
				break;
			case 11:
				// Phase 11 follows a set ending level: it turns tiebreak on before the next point.
				if (state == 0) {
					nextState = 11;
					tiebreak = true;
					changeState();
					ball.reset();
				}
				break;
			case 12:
				showGameOver();
				break;
			case 15:
				// Phase 15 waits for an idle text state, may announce a decisive point, places the
				// players, clears the ball and requests phase 0.
				if (state == 0) {
					started = false;
					checkCriticalPoint();
					placePlayers();
					ball.reset();
					nextState = 1;
					changeState();
				}
				break;
			default:
				break;
		}
		if (isEvent(5)) {
			// A hit while serving, before any bounce and with shotCount 1, is a return of an
			// unbounced serve: the returner, playerIndex, loses the point. Any other hit passes
			// the turn and puts the other player into receive mode 5.
			if (serving && bounces == 0 && shotCount == 1) {
				canvas.playSound(1);
				setLabel(0, canvas.getText(6), 8);
				startTextAnim(0, 64, 64, 0, 40, true, true);
				bounces = 0;
				awardPoint(true);
				changeState();
			} else {
				bounces = 0;
				playerIndex ^= 1;
				players[playerIndex].setMode(5);
			}
			shotCount++;
		}
	}

	void changeState() {
		// Maps a request to a phase. An unknown code, 0 included, leaves stateId unchanged;
		// requests 6 to 9 also stop both players.
		switch (nextState) {
			case 1:
				stateId = 0;
				break;
			case 2:
				stateId = 1;
				break;
			case 3:
				stateId = 2;
				break;
			case 4:
				stateId = 12;
				players[0].setMode(6);
				players[1].setMode(6);
				textDelay = 0;
				canvas.playSound(3);
				break;
			case 5:
				stateId = 4;
				break;
			case 6:
				stateId = 7;
				freezePlayers();
				break;
			case 7:
				stateId = 8;
				canvas.playSound(3);
				freezePlayers();
				break;
			case 8:
				stateId = 9;
				canvas.playSound(3);
				freezePlayers();
				break;
			case 9:
				stateId = 10;
				freezePlayers();
				break;
			case 10:
				stateId = 11;
				// The tiebreak message appears at 6-6, or at 2-2 when saveData[2] is 2.
				if (canvas.saveData[2] == 2) {
					if (games[0] == 2 && games[1] == 2) {
						showMessage(canvas.getText(14), canvas.getText(15), 20, true);
					}
					break;
				}
				if (games[0] == 6 && games[1] == 6) {
					showMessage(canvas.getText(14), canvas.getText(15), 20, true);
				}
				break;
			case 11:
				stateId = 15;
				textDelay = 0;
				break;
			case 12:
				stateId = 13;
				finished = true;
				textDelay = 0;
				break;
			default:
				break;
		}
	}

	void freezePlayers() {
		// Mode 6 sets action 0 and then mode 0, leaving both players idle between points.
		players[0].setMode(6);
		players[1].setMode(6);
		textDelay = 0;
	}

	void placePlayers() {
		// Puts both players at their ends and serve spots. Even turnParity uses modes 2 and 4, odd
		// uses 1 and 3; modes 3 and 4 place the receiver through 1 and 2 and then drop to mode 0.
		players[0].setSide(playerSide);
		players[1].setSide(playerSide == 0 ? 1 : 0);
		playerIndex = server;
		int receiver;
		if (server == 0) {
			receiver = 1;
		} else {
			receiver = 0;
		}
		if ((turnParity & 1) == 0) {
			players[server].setMode(2);
			players[receiver].setMode(4);
		} else {
			players[server].setMode(1);
			players[receiver].setMode(3);
		}
	}

	void showPointResult() {
		// Counts up only while no text shows. Tick 1 starts the game-score labels for 25 ticks;
		// once they have gone, textDelay 2 starts the next point.
		if (state == 0) {
			textDelay++;
			if (textDelay == 1) {
				selectBlinkText((byte) 0, (byte) 4);
				showGameScore(points[0], points[1], 25, false);
				blinkFrames = 0;
			}
			if (textDelay > 1) {
				nextState = 11;
				changeState();
				ball.reset();
				hideTexts(true);
			}
		}
		// blinkFrames stops at 5, so the text is tinted on ticks 0 and 4 only, with a sound each
		// time.
		if (textDelay == 1) {
			if ((blinkFrames & 3) == 0) {
				canvas.setTint(texts[blinkText], 16777215);
				canvas.playSound(2);
			} else {
				canvas.restorePalette(texts[blinkText]);
			}
			if (blinkFrames < 5) {
				blinkFrames++;
			}
		}
	}

	void showScore(boolean showSets) {
		// textDelay makes the score message start once per phase; each count shows as its value
		// plus 176.
		if (state == 0 && this.textDelay == 0) {
			this.textDelay++;
			int title;
			if (showSets) {
				title = 5;
				scoreText.setCharAt(0, (char) (sets[0] + 176));
				scoreText.setCharAt(4, (char) (sets[1] + 176));
			} else {
				title = 4;
				scoreText.setCharAt(0, (char) (games[0] + 176));
				scoreText.setCharAt(4, (char) (games[1] + 176));
			}
			showMessage(canvas.getText(title), scoreText.toString(), 15, false);
		}
		// When saveData[46] allows, the side-change message runs after the score message has gone.
		// The state moves on only when no message is showing.
		if (state == 0 && this.textDelay == 1 && canvas.saveData[46] != 0 && this.announcedSide != playerSide) {
			this.announcedSide = playerSide;
			showMessage(canvas.getText(12), canvas.getText(13), 20, true);
		}
		if (state == 0) {
			nextState = 11;
			changeState();
		}
	}

	void showGameOver() {
		if (state == 0 && textDelay == 0) {
			textDelay = 1;
			showMessage(canvas.getText(16), canvas.getText(17), -1, false);
			canvas.startTimer(4000);
		} else if (textDelay == 1) {
			// The message holds until a key press or timerDone. holdFrames 1 then lets it slide
			// out, and finished follows once it is gone.
			if ((keys & 0x1ff) != 0 || canvas.timerDone) {
				holdFrames = 1;
				textDelay = 2;
			}
		} else if (state == 0) {
			finished = true;
			textDelay = 3;
		}
	}

	void checkRally() {
		// Event 4 means the ball left the play area and was reset, so playerIndex loses.
		if (isEvent(4)) {
			bounces = 0;
			awardPoint(true);
			canvas.playSound(3);
		} else if (isEvent(0)) {
			if (isBallIn()) {
				// bounces counts bounces since the last launch (computeFlight zeroes it). A
				// second bounce on the half away from the hitter charges the point to playerIndex.
				// A bounce on the hitter's own half gives the point to playerIndex.
				bounces++;
				if ((ball.pos[2] < 0 ? 1 : 0) != (players[playerIndex ^ 1].pos[2] < 0 ? 1 : 0)) {
					if (bounces > 1) {
						bounces = 0;
						awardPoint(true);
						canvas.playSound(3);
					}
				} else {
					bounces = 0;
					setLabel(0, canvas.getText(3), 8);
					startTextAnim(0, 64, 64, 0, 40, true, false);
					awardPoint(false);
					canvas.playSound(3);
				}
			} else {
				// First fault: request 9 replays the serve, and no point changes hands. Second
				// fault: awardPoint(false) gives the point to playerIndex, the returner.
				if (serving) {
					faults++;
					int message;
					if (faults == 1) {
						nextState = 9;
						message = 6;
					} else {
						message = 7;
						awardPoint(false);
					}
					canvas.playSound(1);
					setLabel(0, canvas.getText(message), 8);
					startTextAnim(0, 64, 64, 0, 40, true, true);
				} else if (bounces == 0) {
					setLabel(0, canvas.getText(2), 8);
					startTextAnim(0, 64, 64, 0, 40, true, false);
					awardPoint(false);
					canvas.playSound(1);
				} else {
					awardPoint(true);
					canvas.playSound(3);
				}
				bounces = 0;
			}
			serving = false;
		}
	}

	/** Начисляет очко: при hitterLoses очко получает соперник бившего */
	void awardPoint(boolean hitterLoses) {
		// Request 6 shows the point result unless winGame or winSet replace it.
		nextState = 6;
		turnParity++;
		faults = 0;
		prevPoints[0] = points[0];
		prevPoints[1] = points[1];
		byte loser;
		byte winner;
		// With hitterLoses, playerIndex, the player due to strike, loses the point; otherwise
		// playerIndex wins it.
		if (hitterLoses) {
			loser = this.playerIndex;
			winner = this.playerIndex == 0 ? (byte) 1 : (byte) 0;
		} else {
			winner = this.playerIndex;
			loser = this.playerIndex == 0 ? (byte) 1 : (byte) 0;
		}
		// Tiebreak points go 0..6; a player on 6 wins the next point unless the other is also on 6
		// or 7, which gives 7 or returns both to 6.
		if (tiebreak) {
			if (addPoint(loser, winner, (byte) 6, (byte) 7)) {
				winTiebreak(loser, winner);
			} else {
				if ((tiebreakPoints & 1) == 1) {
					switchServer();
				}
				if (tiebreakPoints == 6) {
					tiebreakPoints = 0;
					switchSides();
				}
			}
		} else if (addPoint(loser, winner, (byte) 3, (byte) 4)) {
			winGame(loser, winner);
		}
	}

	void winTiebreak(byte loser, byte winner) {
		// A won tiebreak counts as one game and also closes the set.
		awardGame(loser, winner);
		winSet(loser, winner);
	}

	void winSet(byte loser, byte winner) {
		// Clears games, counts the set and asks for the set score (request 8) or, once the match
		// is decided, the end (request 4).
		tiebreak = false;
		games[loser] = 0;
		games[winner] = 0;
		setIndex++;
		sets[winner]++;
		nextState = 8;
		if (isMatchWon(canvas.saveData[1], setIndex, winner)) {
			nextState = 4;
			matchWinner = winner;
		}
	}

	boolean isMatchWon(byte totalSets, byte played, byte player) {
		// Won when the sets left cannot catch up. With 3 sets: 2-0 after two gives 3 − 2 = 1 < 2,
		// true; 1-0 after one gives 2 < 1, false.
		if (totalSets - played < sets[player]) {
			return true;
		}
		return false;
	}

	void winGame(byte loser, byte winner) {
		// Request 7 shows the game score; the server changes every game.
		nextState = 7;
		awardGame(loser, winner);
		switchServer();
		if ((gamesPlayed & 1) == 1) {
			switchSides();
		}
		switch (setResult(loser, winner)) {
			case 1:
				winSet(loser, winner);
				break;
			case 2:
				nextState = 10;
				break;
			default:
				break;
		}
	}

	/** 0 — сет продолжается, 1 — сет выигран, 2 — нужен тай-брейк */
	byte setResult(byte loser, byte winner) {
		// With saveData[2] = 6: 6-4 or 7-5 wins the set, 6-5 continues, and 6-6 calls for a
		// tiebreak.
		int result = 0;
		if (games[winner] >= canvas.saveData[2]) {
			if (games[winner] - games[loser] >= 2) {
				result = 1;
			} else if (games[loser] >= canvas.saveData[2]) {
				result = 2;
			}
		}
		return (byte) result;
	}

	/** Добавляет очко победителю розыгрыша; true, если гейм выигран */
	boolean addPoint(byte loser, byte winner, byte game, byte advantage) {
		boolean won = false;
		// Example: 3-3 and a win gives 4-3; 3 against 4 returns both to 3; 4, or 3 against 0..2,
		// wins the game.
		if (points[winner] == game) {
			if (points[loser] == game) {
				points[winner] = advantage;
			} else if (points[loser] == advantage) {
				points[winner] = game;
				points[loser] = game;
			} else {
				won = true;
			}
		} else if (points[winner] == advantage) {
			won = true;
		} else {
			points[winner]++;
			tiebreakPoints++;
		}
		return won;
	}

	void switchSides() {
		// Ends change only when saveData[46] enables it. announcedSide keeps the previous side so
		// showScore can announce the change.
		if (canvas.saveData[46] != 0) {
			announcedSide = playerSide;
			if (playerSide == 1) {
				playerSide = 0;
			} else {
				playerSide = 1;
			}
		}
	}

	void switchServer() {
		if (server == 0) {
			server = 1;
		} else {
			server = 0;
		}
	}

	void awardGame(int loser, int winner) {
		// Writes the new game count into setHistory before winSet advances setIndex, so the
		// finished set keeps its final score.
		gamesPlayed++;
		tiebreakPoints = 0;
		turnParity = 0;
		points[loser] = 0;
		points[winner] = 0;
		games[winner]++;
		setHistory[winner][setIndex] = games[winner];
	}

	boolean isBallIn() {
		// A rally ball only has to land inside isInCourt; a serve must land in the box chosen by
		// the server's end and turnParity.
		if (!serving) {
			return isInCourt(ball.pos);
		}
		int minX = -12096;
		int maxX = 768;
		int maxZ = 14003;
		int minZ = 0;
		// Example: server at positive z with even parity gives box x -768..12096 and z -14003..0.
		if ((turnParity & 1) == 1 && players[server].pos[2] < 0 || (turnParity & 1) == 0 && players[server].pos[2] > 0) {
			minX = -768;
			maxX = 12096;
		}
		if (players[server].pos[2] > 0) {
			minZ = -14003;
			maxZ = 0;
		}
		if (ball.pos[0] >= minX && ball.pos[0] <= maxX && ball.pos[2] >= minZ && ball.pos[2] <= maxZ) {
			return true;
		}
		return false;
	}

	public boolean isEvent(int event) {
		boolean happened = false;
		// True only when the event kind is enabled and raised this tick.
		if (events[event][0] && events[event][1]) {
			happened = true;
		}
		return happened;
	}

	void showPoints() {
		// Shows the two point counts as labels in a screen corner, player 0's end first.
		StringBuffer first = new StringBuffer(" ");
		StringBuffer second = new StringBuffer(" ");
		int glyphBase = tiebreak ? 176 : 129;
		int own = playerSide == 1 ? 1 : 0;
		int ownPoints = points[own];
		int otherPoints = points[own ^ 1];
		int align;
		if (server == 0) {
			align = playerSide == 1 ? 3 : 2;
		} else {
			align = playerSide == 1 ? 2 : 3;
		}
		int corner;
		if (align == 3) {
			corner = (turnParity & 1) == 0 ? 0 : 1;
		} else {
			corner = (turnParity & 1) == 0 ? 1 : 0;
		}
		int deuceSum;
		int advantage;
		if (tiebreak) {
			deuceSum = 13;
			advantage = 7;
		} else {
			deuceSum = 7;
			advantage = 4;
		}
		// A sum of 7, or 13 in a tiebreak, means advantage: the counts turn into the 133/134 glyph
		// pair.
		if (ownPoints + otherPoints == deuceSum) {
			ownPoints = ownPoints == advantage ? 133 : 134;
			otherPoints = otherPoints == advantage ? 133 : 134;
			glyphBase = 0;
		}
		first.setCharAt(0, (char) (ownPoints + glyphBase));
		second.setCharAt(0, (char) (otherPoints + glyphBase));
		setLabel(0, first.toString(), 8);
		setLabel(1, second.toString(), 8);
		// corner is 0 or 1 here, so the labels sit at y 92 and 108.
		int y = corner == 2 ? 4 : 92;
		int x = textX(0, corner, 4);
		int otherX = textX(1, corner, 4);
		// Both labels share one x: the larger from the left edge or the smaller from the right, so
		// the wider label still fits.
		if (corner == 0) {
			if (otherX > x) {
				x = otherX;
			}
		} else if (otherX < x) {
			x = otherX;
		}
		startTextAnim(0, x, y, 0, -1, true, true);
		startTextAnim(1, x, y + 16, 0, -1, true, true);
	}

	/** Проверяет, решающее ли следующее очко, и объявляет об этом; счёт не меняется */
	public void checkCriticalPoint() {
		// Tries the next point for the leader on the live counters and restores them afterwards,
		// so nothing changes; level points leave early.
		if (points[0] == points[1]) {
			return;
		}
		byte savedPoints0 = points[0];
		byte savedPoints1 = points[1];
		byte savedGames0 = games[0];
		byte savedGames1 = games[1];
		byte savedSets0 = sets[0];
		byte savedSets1 = sets[1];
		byte savedSetIndex = this.setIndex;
		byte savedTiebreakPoints = this.tiebreakPoints;
		int leader;
		int trailer;
		if (points[0] > points[1]) {
			leader = 0;
			trailer = 1;
		} else {
			leader = 1;
			trailer = 0;
		}
		// If that point wins the game: a set win is announced by announceCriticalPoint, otherwise
		// one of two messages is chosen by whether the leader serves.
		if (!tiebreak) {
			if (addPoint((byte) trailer, (byte) leader, (byte) 3, (byte) 4)) {
				games[leader]++;
				if (setResult((byte) trailer, (byte) leader) == 1) {
					announceCriticalPoint((byte) leader);
				} else if (leader == server) {
					showMessage(canvas.getText(22), canvas.getText(23), 20, true);
				} else {
					showMessage(canvas.getText(18), canvas.getText(19), 20, true);
				}
			}
		} else if (addPoint((byte) trailer, (byte) leader, (byte) 6, (byte) 7)) {
			announceCriticalPoint((byte) leader);
		}
		// The restore must follow both branches, since addPoint and announceCriticalPoint change
		// these fields.
		points[0] = savedPoints0;
		points[1] = savedPoints1;
		games[0] = savedGames0;
		games[1] = savedGames1;
		sets[0] = savedSets0;
		sets[1] = savedSets1;
		this.setIndex = savedSetIndex;
		this.tiebreakPoints = savedTiebreakPoints;
	}

	void announceCriticalPoint(byte leader) {
		// Raises sets and setIndex only to test the match; the caller restores them.
		sets[leader]++;
		setIndex++;
		if (isMatchWon(canvas.saveData[1], setIndex, leader)) {
			showMessage(canvas.getText(24), canvas.getText(25), 20, true);
		} else {
			showMessage(canvas.getText(20), canvas.getText(21), 20, true);
		}
	}

	void showGameScore(int left, int right, int duration, boolean hide) {
		int glyphBase = tiebreak ? 176 : 129;
		// Level at 3, or at 6 in a tiebreak, shows one text label instead of numbers.
		if (tiebreak && left == 6 && right == 6 || !tiebreak && left == 3 && right == 3) {
			hideTexts(true);
			setLabel(0, canvas.getText(8), 8);
			startTextAnim(0, 64, 64, 0, duration, hide, false);
			blinkText = 0;
		} else {
			if (server == 0) {
				leftScore.setCharAt(0, (char) (left + glyphBase));
				rightScore.setCharAt(0, (char) (right + glyphBase));
			} else {
				leftScore.setCharAt(0, (char) (right + glyphBase));
				rightScore.setCharAt(0, (char) (left + glyphBase));
			}
			setLabel(0, leftScore.toString(), 1);
			setLabel(1, scoreSeparator.toString(), 8);
			setLabel(2, rightScore.toString(), 0);
			// The separator sits at 64, with the two scores 2 pixels beyond half its width on
			// either side.
			int half = canvas.getLabelWidth(texts[1]) >> 1;
			startTextAnim(0, 64 - half - 2, 64, 0, duration, hide, false);
			startTextAnim(1, 64, 64, 0, duration, hide, false);
			startTextAnim(2, 64 + half + 2, 64, 0, duration, hide, false);
		}
	}

	void selectBlinkText(byte first, byte second) {
		byte choice = 0;
		// Flashes label 0 or 2, whichever holds the score of the player whose count rose; if
		// neither rose, label 0.
		byte serverValue = server == 0 ? first : second;
		byte receiverValue = server == 1 ? first : second;
		if (points[0] > prevPoints[0]) {
			choice = serverValue;
		} else if (points[1] > prevPoints[1]) {
			choice = receiverValue;
		}
		blinkText = choice == 0 ? 0 : 2;
	}

	/** Проекция точки корта на экран: результат в pos[3], pos[4] */
	void project(int[] pos) {
		// Coordinates are reduced from 1/256 units, y and z are turned together by the two shared
		// factors, and depth scales the 138 screen factor around 64,64. Example: a point at x 0
		// lands at screen x 64 + cameraX.
		int x = pos[0] >> 8;
		int y = (pos[1] * 256 >> 8) - 145846 >> 8;
		int z = pos[2] - -221203 >> 8;
		int screenX = 65536 * x >> 8;
		int screenY = 54713 * y + 36074 * z >> 8;
		int depth = (-36074 * y + 54713 * z >> 8) * 38 >> 8;
		// A zero depth is replaced to avoid dividing by zero.
		if (depth == 0) {
			depth = 256;
		}
		pos[3] = 138 * screenX / depth + 64 + cameraX;
		pos[4] = -(138 * screenY) / depth + 64 + cameraY;
	}

	void buildCourt(int surface) {
		// Draws the court once into a 144×144 image. Each tile row supplies picture arguments, a
		// flip flag in [3] and a palette index in [2] moved by three per surface.
		courtImage = Image.createImage(144, 144);
		Graphics graphics = courtImage.getGraphics();
		canvas.allocEntities(1, 10372);
		canvas.releaseSlots();
		canvas.registerAnims("0");
		canvas.loadAnims();
		int palette = canvas.registerPalette("7", 1120);
		canvas.loadPalettes();
		int size = GameCanvas.instance.readConfig(6, 2);
		byte[][] tiles = new byte[size >> 16 & 0xffff][size & 0xffff];
		GameCanvas.instance.loadByteRows(tiles, 6);
		for (int i = 0; i < 6; i++) {
			canvas.drawPicture(graphics, tiles[i][0], 0, tiles[i][1], tiles[i][3] != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0, GameCanvas.instance.getPalette(palette, tiles[i][2] + surface * 3));
		}
		courtX = 64 - (courtImage.getWidth() >> 1);
		courtY = 64 - (courtImage.getHeight() >> 1);
	}

	void drawCourt(Graphics graphics) {
		// cameraY − 4 cancels tick's resting cameraY of 4, so with no scroll the image sits at
		// courtY.
		graphics.drawImage(courtImage, courtX + cameraX, courtY + (cameraY - 4), 0);
	}

	void updateCamera(int[] pos, boolean snap) {
		// Dead zone of ±8192 in x and ±2048 in z. Example: x 12288 gives (12288 − 8192) / 512 = 8
		// pixels, the limit.
		targetScrollX = 0;
		targetScrollZ = 0;
		if (pos[0] >= 8192) {
			targetScrollX = pos[0] - 8192;
		} else if (pos[0] < -8192) {
			targetScrollX = pos[0] + 8192;
		}
		if (pos[2] >= 2048) {
			targetScrollZ = pos[2] - 2048;
		} else if (pos[2] < -2048) {
			targetScrollZ = pos[2] + 2048;
		}
		targetScrollX /= 512;
		targetScrollZ /= 4096;
		if (targetScrollX > 8) {
			targetScrollX = 8;
		}
		if (targetScrollX < -8) {
			targetScrollX = -8;
		}
		if (targetScrollZ > 8) {
			targetScrollZ = 8;
		}
		if (targetScrollZ < -8) {
			targetScrollZ = -8;
		}
		if (snap) {
			scrollX = targetScrollX;
			scrollZ = targetScrollZ;
		} else {
			if (scrollX < targetScrollX) {
				scrollX++;
			}
			if (scrollX > targetScrollX) {
				scrollX--;
			}
			if (scrollZ < targetScrollZ) {
				scrollZ++;
			}
			if (scrollZ > targetScrollZ) {
				scrollZ--;
			}
		}
		// tick resets cameraX and cameraY before this call, so the shift applies once per frame
		// rather than adding up.
		cameraX -= scrollX;
		cameraY += scrollZ;
	}

	/** Выбирает точку приёма мяча: после отскока, на высоте или у сетки */
	public boolean planIntercept(Ball flyingBall, Player player, int bounceHeight, int highHeight, int netHeight) {
		// Picks the fastest candidate the player can reach before the ball gets there and stores
		// it in chosenHit; true means a plan was made.
		int none = Integer.MAX_VALUE;
		int spareCount = 0;
		int bestBounce = none;
		int bestHigh = none;
		int bestNet = none;
		// After two bounces there is nothing to plan. A ball already past the
		// player also gives false.
		if (bounces > 1) {
			return false;
		}
		// params[6] is the ball's z speed and gives its direction.
		if (flyingBall.params[6] < 0) {
			if (player.pos[2] > flyingBall.pos[2]) {
				return false;
			}
			if (player.pos[2] > flyingBall.landPos[2]) {
				int behindLanding = 1;
			}
		} else {
			if (player.pos[2] < flyingBall.pos[2]) {
				return false;
			}
			if (player.pos[2] < flyingBall.landPos[2]) {
				int behindLanding = 1;
			}
		}
		predictBounce(flyingBall, player, bounceHeight);
		findHeightCrossing(player, netHeight, netHit, true, flyingBall.startPos, flyingBall.pos, flyingBall.params[5], flyingBall.params[6], flyingBall.params[7], flyingBall.params[3], flyingBall.params[4]);
		findHeightCrossing(player, highHeight, highHit, false, flyingBall.startPos, flyingBall.pos, flyingBall.params[5], flyingBall.params[6], flyingBall.params[7], flyingBall.params[3], flyingBall.params[4]);
		int[] times = new int[3];
		int[][] candidates = new int[3][];
		int found = 0;
		candidates[0] = bouncePoint;
		candidates[1] = highHit;
		candidates[2] = netHit;
		int bounceDist = distanceXZ(player.pos, bouncePoint);
		int highDist = distanceXZ(player.pos, highHit);
		int netDist = distanceXZ(player.pos, netHit);
		// Times use the player's current x speed; an empty candidate gets MAX_VALUE.
		times[0] = bouncePoint[3] < 0 ? none : travelTime(bounceDist, player.speedX);
		times[1] = highHit[3] < 0 ? none : travelTime(highDist, player.speedX);
		times[2] = netHit[3] < 0 ? none : travelTime(netDist, player.speedX);
		int i;
		// A candidate must be strictly faster than both others and beat its own ball time. If it
		// is fastest but too slow it is ruled out, so a later candidate can win.
		for (i = 0; i < 3; i++) {
			int next = i + 1 > 2 ? i + 1 - 3 : i + 1;
			int after = i + 2 > 2 ? i + 2 - 3 : i + 2;
			if (times[i] < times[next] && times[i] < times[after]) {
				if (times[i] < candidates[i][3]) {
					found = 1;
					break;
				}
				times[i] = none;
			}
		}
		// With no winner the bounce point is used.
		if (found != 0) {
			chosenHit = candidates[i];
		} else {
			chosenHit = bouncePoint;
		}
		return true;
	}

	/** Время пробега дистанции с разгоном от текущей скорости */
	int travelTime(int dist, int speed) {
		// Accelerates from speed to 814 at 207 per step. Example: speed 0 gives accelTime 1006 and
		// accelDist 701; distance 5000 gives 4411 × 256 / 814 + 1006 = 2393.
		int accelTime = (814 - speed << 8) / 207;
		int accelDist = (207 * accelTime >> 8) - 112;
		int time;
		if (dist < accelDist) {
			time = (dist + 112 << 8) / 207;
		} else {
			time = (dist - accelDist + 112 << 8) / 814 + accelTime;
		}
		return time;
	}

	void predictBounce(Ball flyingBall, Player player, int height) {
		int[] loss = new int[3];
		// Landing vertical speed is launch speed less 170 per time unit; bounceLoss gives the
		// speeds after the bounce. The point lies one rise-time beyond landPos, and [3] is the
		// remaining flight plus that time.
		int vy = flyingBall.params[7] - (170 * flyingBall.params[3] >> 8);
		flyingBall.bounceLoss(loss, flyingBall.params[0], flyingBall.params[5], flyingBall.params[6], vy);
		int vx = flyingBall.params[5] - loss[0];
		int vz = flyingBall.params[6] - loss[1];
		int time = (loss[2] << 8) / 170;
		if (time == 0) {
			time = 1;
		}
		bouncePoint[0] = flyingBall.landPos[0] + (vx * time >> 8);
		bouncePoint[2] = flyingBall.landPos[2] + (vz * time >> 8);
		bouncePoint[1] = 0;
		bouncePoint[3] = flyingBall.params[3] - flyingBall.params[4] + time;
	}

	/** Ищет точку, где траектория проходит заданную высоту; out[3] — время до неё или -1 */
	public void findHeightCrossing(Player player, int height, int[] out, boolean nearNet, int[] start, int[] current, int vx, int vz, int vy, int flightTime, int elapsed) {
		// Fills out with the x, z and time at which the flight passes height; out[3] stays -1 when
		// it does not.
		int none = Integer.MAX_VALUE;
		int[] pointA = new int[3];
		int[] pointB = new int[3];
		out[0] = none;
		out[1] = none;
		out[2] = none;
		out[3] = -1;
		// No crossing if the ball already falls below height, or if its height at mid-flight is
		// under it.
		if (vy < 0 && height > current[1]) {
			return;
		}
		int half = flightTime >> 1;
		if (start[1] + (vy * half >> 8) - (170 * (half * half >> 8) >> 9) < height) {
			return;
		}
		int dy = start[1] - height;
		int linear = vy;
		int quadratic = -85;
		// Roots of start y + vy·t − 85·t² = height; with the negative square term timeB is the
		// later, falling crossing.
		int timeA = (-linear + sqrt(linear * linear - (quadratic << 2) * dy) << 8) / (quadratic << 1);
		pointA[0] = start[0] + (vx * timeA >> 8);
		pointA[2] = start[2] + (vz * timeA >> 8);
		int timeB = (-linear - sqrt(linear * linear - (quadratic << 2) * dy) << 8) / (quadratic << 1);
		pointB[0] = start[0] + (vx * timeB >> 8);
		pointB[2] = start[2] + (vz * timeB >> 8);
		out[1] = height;
		// The falling crossing counts on the receiving half (z sign matching vz) and, for nearNet,
		// within 3072 of the net.
		if ((vz < 0 && pointB[2] < 0 || vz > 0 && pointB[2] > 0) && (!nearNet || nearNet && abs(pointB[2]) <= 3072)) {
			out[0] = pointB[0];
			out[2] = pointB[2];
			out[3] = timeB - elapsed;
		}
		// A ball still rising below height uses the earlier crossing instead when it is nearer the
		// player.
		if (vy > 0 && height > current[1] && (vz < 0 && pointA[2] < 0 || vz > 0 && pointA[2] > 0) && distanceXZ(player.pos, pointA) < distanceXZ(player.pos, pointB)
				&& (!nearNet || nearNet && abs(pointB[2]) <= 3072)) {
			out[0] = pointA[0];
			out[2] = pointA[2];
			out[3] = timeA - elapsed;
		}
	}

	public void invalidate(int[] point) {
		// -1 in [3] marks the point as empty for planIntercept.
		point[0] = -1;
		point[1] = -1;
		point[2] = -1;
		point[3] = -1;
	}

	public boolean canReach(Ball flyingBall, int maxDist, int[] pos) {
		int spareOffset = 0;
		int beforeLanding = 0;
		// Works out where the ball crosses the player's z line into interceptPoint and tells
		// whether its x is within maxDist.
		invalidate(interceptPoint);
		if (bounces > 1) {
			return false;
		}
		// After one bounce, a player beyond the landing spot is out of reach.
		if (bounces == 1 && abs(pos[2]) > abs(flyingBall.landPos[2])) {
			return false;
		}
		if (flyingBall.params[6] < 0) {
			if (pos[2] > flyingBall.pos[2]) {
				return false;
			}
			if (pos[2] > flyingBall.landPos[2]) {
				beforeLanding = 1;
			}
		} else {
			if (pos[2] < flyingBall.pos[2]) {
				return false;
			}
			if (pos[2] < flyingBall.landPos[2]) {
				beforeLanding = 1;
			}
		}
		int offset;
		// Player beyond the first landing: the second flight is checked for reaching the player's
		// z, then crossed from landPos with bounce speeds; [3] starts at the remaining flight.
		if (beforeLanding == 0 && bounces == 0) {
			int[] loss = new int[3];
			int vy = flyingBall.params[7] - (170 * flyingBall.params[3] >> 8);
			flyingBall.bounceLoss(loss, flyingBall.params[0], flyingBall.params[5], flyingBall.params[6], vy);
			int vx = flyingBall.params[5] - loss[0];
			int vz = flyingBall.params[6] - loss[1];
			int bounceVy = loss[2];
			int time = (bounceVy << 8) / 170 << 1;
			if (time <= 0) {
				time = 256;
			}
			if (abs(flyingBall.landPos[2]) + abs(vz * time >> 8) < abs(pos[2])) {
				return false;
			}
			int remaining = flyingBall.params[3] - flyingBall.params[4];
			interceptPoint[3] = remaining;
			offset = interceptAt(pos, flyingBall.landPos, vx, vz, bounceVy);
		} else {
			// Otherwise the crossing is taken from the current position and vertical speed.
			offset = interceptAt(pos, flyingBall.pos, flyingBall.params[5], flyingBall.params[6], flyingBall.params[8]);
		}
		return offset <= maxDist;
	}

	/** Точка, где мяч пересечёт линию игрока; возвращает отклонение по X */
	public int interceptAt(int[] pos, int[] from, int vx, int vz, int vy) {
		int dz = pos[2] - from[2] << 8;
		// vz 0 is raised to 1 to avoid dividing by zero. Example: dz 10000, vz 1000 give time
		// 2560, x moves by 10·vx, and the height term is 170 × 25600 >> 9 = 8500.
		if (vz == 0) {
			vz++;
		}
		int time = dz / vz;
		if (time < 0) {
			time = -time;
		}
		interceptPoint[3] += time;
		interceptPoint[0] = from[0] + (vx * time >> 8);
		int offset = interceptPoint[0] - pos[0];
		if (offset < 0) {
			offset = -offset;
		}
		interceptPoint[1] = from[1] + (vy * time >> 8) - (170 * (time * time >> 8) >> 9);
		if (interceptPoint[1] < 0) {
			interceptPoint[1] = 0;
		}
		interceptPoint[2] = pos[2];
		return offset;
	}

	public boolean isWithin(int radius, int[] from, int[] to) {
		// Approximate ground distance compared with radius, inclusive.
		return distance(to[0] - from[0], to[2] - from[2]) <= radius;
	}

	/** Выбирает точку приземления удара игрока в aimTarget */
	void aimShot(Player player, int strength, boolean serve, boolean full) {
		// Works out aimTarget for a serve or rally shot from aim direction, shot type and
		// strength, where force 256 is 100%.
		int dir = player.aimDir;
		int swing = player.swingType;
		int dropFar = 0;
		int dropNear = 0;
		int prevCharge = player.charge - 1;
		int type = player.shotType;
		int dropShot = 0;
		int force = (strength << 8) / 100;
		if (!full) {
			force = force * 70 / 100;
		}
		int x = player.pos[0];
		if (x < -11328) {
			x = -11328;
		}
		if (x > 11328) {
			x = 11328;
		}
		// Rally players off centre get extra width that shrinks as force grows and is 0 at full
		// force; negative values clamp to 0.
		int angle = (serve ? 0 : x * 35) >> 8;
		int spread = angle - (force * angle >> 8);
		if (spread < 0) {
			spread = 0;
		}
		int left;
		int innerLeft;
		int innerRight;
		int right;
		int deep;
		int base;
		// Serve box x 0..10048 (inner 2512..7536), depth 8271..13235, mirrored to negative x by
		// parity and end. Rally: x ±11328, inner ±4384 around the player, depth 12288..24576,
		// shotType 2 5568..12288.
		if (serve) {
			left = 0;
			innerLeft = 2512;
			innerRight = 7536;
			right = 10048;
			deep = 13235;
			base = 8271;
			if ((turnParity & 1) == 0 && player.pos[2] < 0 || (turnParity & 1) == 1 && player.pos[2] > 0) {
				left = -right;
				right = 0;
				innerRight = -innerLeft;
				innerLeft = -7536;
			}
		} else {
			left = -11328;
			innerLeft = -4384;
			innerRight = 4384;
			right = 11328;
			dropFar = 12288;
			dropNear = 5568;
			deep = 24576;
			base = 12288;
		}
		if (type == 2) {
			dropShot = 1;
		}
		int minX;
		int maxX;
		if (player.pos[0] < 0) {
			minX = left + spread;
			maxX = right;
		} else {
			minX = left;
			maxX = right + spread;
		}
		int from;
		int to;
		if (serve) {
			from = innerLeft;
			to = innerRight;
		} else {
			from = innerLeft + player.pos[0];
			to = innerRight + player.pos[0];
			if (to > maxX) {
				to = maxX;
			}
			if (from < minX) {
				from = minX;
			}
		}
		int leftRoom = from - minX;
		int rightRoom = maxX - to;
		int depthRange = dropShot != 0 ? dropFar - dropNear : deep - base;
		int centerOffset;
		if (serve) {
			centerOffset = innerRight - innerLeft >> 1;
		} else {
			centerOffset = player.pos[0] - from;
		}
		int leftShift = leftRoom * force >> 8;
		int rightShift = rightRoom * force >> 8;
		int depthShift = depthRange * force >> 8;
		int centerShift = centerOffset * force >> 8;
		// A rally shotType 1 goes to full depth on the far side.
		if (!serve && type == 1) {
			aimTarget[2] = player.pos[2] < 0 ? deep : -deep;
		} else if (serve && (!serve || type != 1)) {
			if (force <= 256) {
				depthShift = 0;
			}
			if (player.pos[2] < 0) {
				aimTarget[2] = base + depthShift;
			} else {
				aimTarget[2] = -base - depthShift;
			}
		} else if (player.pos[2] < 0) {
			aimTarget[2] = dropShot != 0 ? dropFar - depthShift : base + depthShift;
		} else {
			aimTarget[2] = dropShot != 0 ? -dropFar + depthShift : -base - depthShift;
		}
		// Example: rally player at x 0, force 256: from is -4384 with room 6944, so left aim
		// reaches -11328; force 128 gives -7856.
		if (dir == 0) {
			aimTarget[0] = from - leftShift;
		}
		if (dir == 2) {
			aimTarget[0] = to + rightShift;
		}
		if (dir == 1) {
			if (swing == 2) {
				aimTarget[0] = to - centerShift;
			} else if (swing == 1) {
				aimTarget[0] = from + centerShift;
			} else if (serve) {
				aimTarget[0] = innerLeft + (innerRight - innerLeft >> 1);
			} else {
				aimTarget[0] = player.pos[0];
			}
		}
		aimTarget[1] = 0;
	}

	/** Выбор точки удара для компьютерного игрока */
	public void aimAiShot(int accuracy, int skill) {
		// zone bits pick depth, side and shot type; accuracy adds outward error and can push a
		// shot wide.
		Player hitter = players[playerIndex];
		Player opponent = players[playerIndex ^ 1];
		byte zone = chooseZone(hitter, opponent, skill, hitter.pos[0] >= 0, opponent.pos[0] >= 0);
		// Depth bands from offsetFrom: zone 1 about 5568..13632, zone 2 13632..16512, zone 4
		// 16512..24576. Skill 50 in zone 1 gives 11616 or 7584.
		if ((zone & 1) != 0) {
			int spread = randomSpread(skill, 4032);
			aimTarget[2] = offsetFrom(spread, 13632, 5568, 0);
		}
		if ((zone & 2) != 0) {
			int spread = randomSpread(skill, 4224);
			aimTarget[2] = offsetFrom(spread, 13632, 16512, 1);
		}
		if ((zone & 4) != 0) {
			int spread = randomSpread(skill, 4032);
			aimTarget[2] = offsetFrom(spread, 16512, 24576, 1);
		}
		if (hitter.pos[2] > 0) {
			aimTarget[2] = -aimTarget[2];
		}
		// Both branches give about skill% of 11328, for example 7929 or 7930 at skill 70.
		int spread = randomSpread(skill, 11328);
		aimTarget[0] = offsetFrom(spread, 0, 11328, 1);
		if ((zone & 8) == 0) {
			aimTarget[0] = -aimTarget[0];
		}
		aimTarget[1] = 0;
		int roll = abs(canvas.random.nextInt() % 100);
		// Error of (100 − accuracy) × 2048 / 100 pushes both coordinates outward.
		int error = (100 - accuracy) * 2048 / 100;
		aimTarget[0] += withSign(aimTarget[0], error);
		aimTarget[2] += withSign(aimTarget[2], error);
		// A roll above accuracy moves x to ±12864, past isInCourt's 12096.
		if (roll > accuracy) {
			if (aimTarget[0] > 0) {
				aimTarget[0] = 12864;
			}
			if (aimTarget[0] < 0) {
				aimTarget[0] = -12864;
			}
		}
		if ((zone & 0x10) != 0) {
			hitter.shotType = 1;
		}
		if ((zone & 0x20) != 0) {
			hitter.shotType = 2;
		}
	}

	/** Старший бит value выбирает отсчёт от low, иначе — от high */
	int offsetFrom(int value, int low, int high, int mode) {
		int result;
		// The sign bit carries randomSpread's flag, and the lower bits carry the amount.
		if ((value & 0x80000000) == Integer.MIN_VALUE) {
			int magnitude = value & 0x7fffffff;
			if (mode == 0) {
				result = low - magnitude;
			} else {
				result = low + magnitude;
			}
		} else if (mode == 1) {
			result = high - value;
		} else {
			result = high + value;
		}
		return result;
	}

	int randomSpread(int skill, int range) {
		int pct;
		int high;
		// A random bit picks skill% of range, flagged in the sign bit, or (100 − skill)% with no
		// flag.
		if ((canvas.random.nextInt() & 1) == 1) {
			pct = 100 - skill;
			high = 1;
		} else {
			pct = skill;
			high = 0;
		}
		int spread = pct * range / 100;
		if (high == 0) {
			spread |= 0x80000000;
		}
		return spread;
	}

	/** Битовая маска зоны: 1, 2, 4 — глубина, 8 — сторона, 0x10/0x20 — тип удара */
	byte chooseZone(Player hitter, Player opponent, int skill, boolean hitterRight, boolean opponentRight) {
		int spareZone = 0;
		// Deep opponents draw short or middle balls, mid-depth ones deep balls; a net opponent on
		// the same x half may get zone 4 with shotType 1.
		int roll = abs(canvas.random.nextInt() % 100);
		int chance = attackChance(abs(hitter.pos[2]));
		int opponentDepth = abs(opponent.pos[2]);
		byte zone;
		if (opponentDepth > 16512) {
			if (roll < chance && hitter.swingType != 3) {
				zone = pickZone(skill, (byte) 2, (byte) 4, (byte) 1);
			} else {
				zone = pickZone(skill, (byte) 4, (byte) 4, (byte) 2);
			}
		} else if (opponentDepth > 13632) {
			zone = pickZone(skill, (byte) 1, (byte) 4, (byte) 4);
		} else if (!(hitterRight ^ opponentRight) && roll < chance && hitter.swingType != 3 && opponentDepth < 13632) {
			zone = (byte) (4 | 0x10);
		} else {
			int[] netPoint = new int[3];
			netPoint[0] = 0;
			netPoint[1] = 0;
			netPoint[2] = 6048;
			if (opponent.pos[2] < 0) {
				netPoint[2] = -netPoint[2];
			}
			zone = pickZone(skill, (byte) 1, (byte) 1, (byte) 4);
			if (isWithin(6144, netPoint, opponent.pos)) {
				return (byte) (zone | chooseSide(hitterRight, opponentRight, false, true));
			}
		}
		return (byte) (zone | chooseSide(hitterRight, opponentRight, true, false));
	}

	byte chooseSide(boolean hitterRight, boolean opponentRight, boolean whenCrossed, boolean whenSame) {
		// On the return of serve, with player 0 moving faster than 407, bit 8 is set when that
		// player moves toward negative x.
		if (shotCount == 1 && abs(players[0].moveX) > 407) {
			if (players[0].moveX < 0) {
				return 8;
			}
			return 0;
		}
		if (hitterRight ^ opponentRight) {
			return hitterRight == whenCrossed ? (byte) 8 : (byte) 0;
		}
		return hitterRight == whenSame ? (byte) 8 : (byte) 0;
	}

	int attackChance(int depth) {
		// Returns 50, 70 or 90 by hitter depth; chooseZone compares a 0..99 roll against it.
		if (depth > 16512) {
			return 50;
		}
		if (depth > 13632) {
			return 70;
		}
		return 90;
	}

	byte pickZone(int skill, byte far, byte middle, byte best) {
		// Example: skill 80 gives threshold 60: rolls 0..59 best, 60..79 middle, 80..99 far. A
		// zone 1 result also gets shotType bit 0x20.
		int threshold = skill * 75 / 100 + 0;
		int roll = abs(canvas.random.nextInt()) % 100;
		byte zone;
		if (roll < threshold) {
			zone = best;
		} else if (roll < threshold + (100 - threshold >> 1)) {
			zone = middle;
		} else {
			zone = far;
		}
		if ((zone & 1) == 1) {
			zone |= 0x20;
		}
		return zone;
	}

	public boolean isInCourt(int[] pos) {
		// Bounds are inclusive.
		if (pos[0] >= -12096 && pos[0] <= 12096 && pos[2] >= -25344 && pos[2] <= 25344) {
			return true;
		}
		return false;
	}

	public void drawMatchResult(Graphics graphics) {
		StringBuffer buffer = new StringBuffer(" - ");
		// Drawn once into the frame by paintGame after the match ends; set totals show as '0' plus
		// the count.
		DirectUtils.getDirectGraphics(graphics).setARGBColor(-1067405088);
		graphics.fillRect(7, 3, 113, 107);
		drawShadow(graphics, 7, 3, 113, 107, 4, 1879048192);
		drawBanner(graphics, 7, 7, 113, 10, 2);
		DirectUtils.getDirectGraphics(graphics).setARGBColor(-29936);
		graphics.fillRect(7, 7, 113, 14);
		DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
		graphics.drawLine(7, 6, 119, 6);
		graphics.drawLine(7, 20, 119, 20);
		buffer.setCharAt(0, (char) (48 + sets[0]));
		buffer.setCharAt(2, (char) (48 + sets[1]));
		drawLabel(graphics, 32, 63, 9, 4, 1);
		int y = 26;
		drawLabel(graphics, 33, 63, 26, 4, 1);
		y += 13;
		drawString(graphics, buffer.toString().substring(0, 3), 63, y, 4, 0);
		y += 16;
		drawLabel(graphics, 34, 63, y, 4, 1);
		y += 13;
		// Centres one 15-pixel column per set. Example: 3 sets give (113 − 38) >> 1 = 37, so
		// columns at 44, 59 and 74.
		int x = 7 + (113 - (15 * (canvas.saveData[1] - 1) + 8) >> 1);
		for (int set = 0; set < canvas.saveData[1]; set++) {
			buffer.setCharAt(0, (char) (48 + setHistory[0][set]));
			buffer.setCharAt(1, (char) (48 + setHistory[1][set]));
			drawString(graphics, buffer.toString().substring(0, 1), x, y, 0, 0);
			drawString(graphics, buffer.toString().substring(1, 2), x, y + 10 + 2, 0, 0);
			x += 15;
		}
		int bottom = y + 10 + 2 + 10;
		int bannerY = bottom + (110 - bottom >> 1) - 5;
		// A quit shows its own banner in place of the winner label.
		if (quit) {
			graphics.setColor(16711680);
			graphics.fillRect(7, bannerY - 1, 113, 12);
			drawLabel(graphics, 37, 63, bannerY, 4, 1);
		} else {
			graphics.setColor(2385780);
			graphics.fillRect(7, bannerY - 1, 113, 12);
			if (matchWinner == 0) {
				drawLabel(graphics, 35, 63, bannerY, 4, 1);
			} else {
				drawLabel(graphics, 36, 63, bannerY, 4, 1);
			}
		}
		DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
		graphics.drawRect(6, 2, 114, 108);
	}

	public void drawPauseMenu(Graphics graphics) {
		// Drawn once per pause; afterwards paintGame only redraws the menu rows.
		StringBuffer buffer = new StringBuffer("    ");
		StringBuffer first = new StringBuffer(" ");
		StringBuffer second = new StringBuffer(" ");
		DirectUtils.getDirectGraphics(graphics).setARGBColor(-1067405088);
		graphics.fillRect(7, 7, 113, 60);
		drawShadow(graphics, 7, 7, 113, 60, 4, 1879048192);
		putDigit(0, buffer, sets[0], true);
		putDigit(1, buffer, sets[1], true);
		putDigit(2, buffer, games[0], true);
		putDigit(3, buffer, games[1], true);
		byte firstPoints = points[0];
		byte secondPoints = points[1];
		int glyphBase = 129;
		int advantage = 4;
		if (tiebreak) {
			glyphBase = 176;
			advantage = 7;
		}
		// A player on the advantage count shows the 0x85 glyph and the other 0x86.
		if (firstPoints == advantage) {
			first.setCharAt(0, '\u0085');
			second.setCharAt(0, '\u0086');
		} else if (secondPoints == advantage) {
			first.setCharAt(0, '\u0086');
			second.setCharAt(0, '\u0085');
		} else {
			first.setCharAt(0, (char) (firstPoints + glyphBase));
			second.setCharAt(0, (char) (secondPoints + glyphBase));
		}
		drawBanner(graphics, 7, 9, 113, 10, 2);
		drawLabel(graphics, 11, 9, 11, 0, 1);
		drawLabel(graphics, 9, 118, 11, 1, 1);
		drawLabel(graphics, 10, 55, 11, 4, 1);
		drawString(graphics, buffer.toString().substring(0, 1), 18, 30, 0, 0);
		drawString(graphics, buffer.toString().substring(1, 2), 18, 47, 0, 0);
		drawString(graphics, buffer.toString().substring(2, 3), 63, 30, 4, 0);
		drawString(graphics, buffer.toString().substring(3, 4), 63, 47, 4, 0);
		drawString(graphics, first.toString().substring(0, 1), 102, 30, 4, 0);
		drawString(graphics, second.toString().substring(0, 1), 102, 47, 4, 0);
		DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
		graphics.drawRect(6, 6, 114, 61);
		DirectUtils.getDirectGraphics(graphics).setARGBColor(-1067405088);
		graphics.fillRect(7, 76, 113, 29);
		drawShadow(graphics, 7, 76, 113, 29, 4, 1879048192);
		drawMenuItems(graphics);
		drawIcon(graphics, 2, 115, 1);
		drawIcon(graphics, 101, 115, 3);
		DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
		graphics.drawRect(6, 75, 114, 30);
	}

	void drawIcon(Graphics graphics, int x, int y, int frame) {
		canvas.drawPicture(graphics, x, y, canvas.firstPicture(courtFile) + frame, 0, GameCanvas.instance.getPalette(courtPalettes, 1));
	}

	void drawShadow(Graphics graphics, int x, int y, int width, int height, int depth, int color) {
		DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
		// Shadow strips on the right and bottom edges, depth pixels wide.
		graphics.fillRect(x + width + 1, y + depth, depth, height - depth + 1);
		graphics.fillRect(x + depth, y + height + 1, width + 1, depth);
	}

	/** 0 — продолжить, 1 — выйти, 2 — остаться в меню */
	public byte handleMenuKeys(int pressed) {
		// Bit 0x100 resumes. Bits 0xf0 confirm: row 0 resumes and row 1 quits. Any key outside
		// 0x1f0 toggles the row and forces a full redraw.
		if ((pressed & 0x100) != 0) {
			return 0;
		}
		if ((pressed & 0xf0) != 0) {
			if (menuSelection == 0) {
				return 0;
			}
			return 1;
		}
		if ((pressed & ~0x1f0) != 0) {
			menuSelection++;
			menuSelection &= 1;
			pauseDrawn = false;
		}
		return 2;
	}

	public void drawMenuItems(Graphics graphics) {
		// Highlights the selected row, 12 pixels per row from y 78.
		graphics.setColor(-1);
		graphics.fillRect(19, 78 + menuSelection * 12, 88, 12);
		drawLabel(graphics, 27, 63, 79, 4, 1);
		drawLabel(graphics, 26, 63, 91, 4, 1);
	}

	void drawBanner(Graphics graphics, int x, int y, int width, int height, int padding) {
		DirectUtils.getDirectGraphics(graphics).setARGBColor(-29936);
		// Bar height + 2·padding tall, with lines at y − 1 and y + height + padding + 1.
		graphics.fillRect(x, y, width, height + padding * 2);
		DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
		graphics.drawLine(x, y - 1, x + width - 1, y - 1);
		graphics.drawLine(x, y + height + padding + 1, x + width - 1, y + height + padding + 1);
	}

	void putDigit(int index, StringBuffer buffer, int value, boolean zeroGlyph) {
		int glyph;
		// With zeroGlyph, zero uses glyph 129 and other values 176 plus the value.
		if (zeroGlyph) {
			if (value == 0) {
				glyph = value + 129;
			} else {
				glyph = value + 176;
			}
		} else {
			glyph = value + 176;
		}
		buffer.setCharAt(index, (char) glyph);
	}

	void drawLabel(Graphics graphics, int textId, int x, int y, int anchor, int palette) {
		drawString(graphics, canvas.getText(textId), x, y, anchor, palette);
	}

	/** anchor: 0 — по левому краю, 4 — по центру, иначе — по правому */
	void drawString(Graphics graphics, String text, int x, int y, int anchor, int palette) {
		// anchor 4 centres on x, and any other non-zero value puts the right edge at x.
		int width = canvas.textWidth(text, -2, fontAnims, 0);
		if (anchor != 0) {
			x = anchor == 4 ? x - (width >> 1) : x - width;
		}
		canvas.drawFontText(graphics, text, x, y, -2, fontAnims, 0, GameCanvas.instance.getPalette(fontPalette, palette));
	}

	void resetTrail() {
		// Puts every trail point on the ball.
		for (int i = 0; i < 4; i++) {
			copyVec(trail[i], ballPos);
		}
	}

	void load() {
		// Loads the animation table before any player sprite is made, builds the court, registers
		// resources, then creates sprites, players and the match. The computer's stats come from
		// the level table, scaled by difficulty and mode.
		int size = GameCanvas.instance.readConfig(7, 2);
		animTable = new byte[size >> 16 & 0xffff][size & 0xffff];
		GameCanvas.instance.loadByteRows(animTable, 7);
		buildCourt(canvas.saveData[3]);
		canvas.allocEntities(48, 768);
		canvas.releaseSlots();
		playerAnims = canvas.registerAnims("8");
		fontAnims = canvas.registerAnims("1");
		courtAnims = canvas.registerAnims("5");
		courtFile = 2;
		ballAnims = canvas.registerAnims("6");
		fontPalette = canvas.registerPalette("7", 976);
		courtPalettes = canvas.registerPalette("7", 736);
		playerPalettes = canvas.registerPalette("7", 0);
		ballPalettes = canvas.registerPalette("7", 1008);
		canvas.loadAnims();
		canvas.loadPalettes();
		canvas.unpackAnim(ballAnims, 6, 0, ballPalettes);
		canvas.unpackAnim(ballAnims, 8, 0, ballPalettes);
		canvas.unpackAnim(ballAnims, 0, 0, ballPalettes);
		canvas.unpackAnim(ballAnims, 1, 0, ballPalettes);
		canvas.unpackAnim(ballAnims, 5, 0, ballPalettes);
		canvas.unpackAnim(ballAnims, 7, 0, ballPalettes);
		canvas.unpackAnim(ballAnims, 2, 0, ballPalettes);
		canvas.unpackAnim(courtAnims, 0, 0, courtPalettes);
		canvas.unpackAnim(ballAnims, 3, 1, ballPalettes);
		cameraX = 0;
		cameraY = 4;
		courtSprite = canvas.createEntity(0, 0, courtAnims, courtPalettes, 0);
		serveBallSprite = canvas.createEntity(0, 8, ballAnims, ballPalettes, 0);
		canvas.hide(serveBallSprite);
		markerSprite = canvas.createEntity(0, 4, ballAnims, ballPalettes, 1);
		canvas.hide(markerSprite);
		players[0] = new Player();
		players[1] = new Player();
		players[0].action = players[1].action = 0;
		// Player 0's look comes from saveData[5], the opponent's from saveData[6].
		players[0].sprite = canvas.createEntity(0, animTable[0][1], playerAnims, playerPalettes, canvas.saveData[5]);
		players[1].sprite = canvas.createEntity(0, animTable[0][0], playerAnims, playerPalettes, canvas.saveData[6]);
		players[0].shadowSprite = canvas.createEntity(0, 1, ballAnims, ballPalettes, 0);
		players[1].shadowSprite = canvas.createEntity(0, 1, ballAnims, ballPalettes, 0);
		if (canvas.saveData[6] > 1) {
			canvas.setPalette(players[1].sprite, playerPalettes, canvas.saveData[6] % 6 + 2);
		}
		trailIndex = 0;
		for (int i = 0; i < 4; i++) {
			trail[i][5] = canvas.createEntity(0, 6, ballAnims, ballPalettes, 0);
		}
		bounceMarkSprite = canvas.createEntity(0, 3, ballAnims, ballPalettes, 0);
		canvas.hide(bounceMarkSprite);
		resetText();
		initMatch();
		players[0].ai = false;
		players[0].power = 0;
		players[1].ai = true;
		// Four stats are stored per opponent, indexed by saveData[6]: speed, accuracy, power and
		// reflex.
		int statIndex = canvas.saveData[6] * 4;
		players[1].speedStat = GameCanvas.instance.levelTable[statIndex + 0];
		players[1].accuracy = GameCanvas.instance.levelTable[statIndex + 1];
		players[1].power = GameCanvas.instance.levelTable[statIndex + 2];
		players[1].reflex = GameCanvas.instance.levelTable[statIndex + 3];
		// saveData[4] values 0 and 1 cut the computer's accuracy, power and reflex. The game mode
		// and further save bytes then scale all three evenly.
		if (canvas.saveData[4] == 0) {
			scaleAi(30, 20, 90);
		}
		if (canvas.saveData[4] == 1) {
			scaleAi(70, 60, 90);
		}
		// Outside modes 2 and 3, mode 1 scales the computer to 80%. Modes 2 and 3 scale by
		// saveData[19], and mode 3 again by saveData[43].
		if (canvas.saveData[0] != 2 && canvas.saveData[0] != 3) {
			if (canvas.saveData[0] == 1) {
				scaleAiEvenly(80);
			}
		} else {
			if (canvas.saveData[19] == 4) {
				scaleAiEvenly(80);
			}
			if (canvas.saveData[19] == 2) {
				scaleAiEvenly(90);
			}
			if (canvas.saveData[19] == 1) {
				scaleAiEvenly(100);
			}
			if (canvas.saveData[0] == 3) {
				if (canvas.saveData[43] == 0) {
					scaleAiEvenly(85);
				}
				if (canvas.saveData[43] == 1) {
					scaleAiEvenly(90);
				}
				if (canvas.saveData[43] == 2) {
					scaleAiEvenly(95);
				}
				if (canvas.saveData[43] == 3) {
					scaleAiEvenly(100);
				}
			}
		}
		paused = false;
		pauseDrawn = false;
		resultDrawn = false;
		finished = false;
		active = false;
		resetTrail();
		// active is still false, so tick only refreshes ballPos here.
		tick();
	}

	/** Масштабирует характеристики соперника в процентах */
	void scaleAi(int accuracyPct, int powerPct, int reflexPct) {
		// Example: accuracy 90 at 30% gives 27.
		players[1].accuracy = players[1].accuracy * accuracyPct / 100;
		players[1].power = players[1].power * powerPct / 100;
		players[1].reflex = players[1].reflex * reflexPct / 100;
	}

	void scaleAiEvenly(int pct) {
		scaleAi(pct, pct, pct);
	}

	void placeSprite(int sprite, int[] pos) {
		// Depth is the point's z, so sprites order by court depth.
		project(pos);
		canvas.setPositionDepth(sprite, pos[3], pos[4], pos[2]);
	}

	void placeShadow(int sprite, int[] pos) {
		// The shadow is projected at ground level with the largest depth value.
		int[] ground = new int[5];
		ground[0] = pos[0];
		ground[1] = 0;
		ground[2] = pos[2];
		project(ground);
		canvas.setPositionDepth(sprite, ground[3], ground[4], Integer.MAX_VALUE);
	}

	void drawPowerBar(Graphics graphics, int x, int y, int charge) {
		int color;
		// charge 0..128000 maps to a bar height of 20 down to 1; 64000 gives 11. Over 128000 the
		// full bar shows in a surface colour.
		if (charge > 128000) {
			charge = 0;
			color = canvas.saveData[3] == 1 ? 16737894 : 8947967;
		} else {
			color = 8388608;
		}
		int height = 20 - (10 * charge >> 16);
		int top = y - 22;
		canvas.drawPicture(graphics, x, top, canvas.firstPicture(courtFile) + 2, 0, GameCanvas.instance.getPalette(courtPalettes, canvas.saveData[3] == 1 ? 3 : 2));
		graphics.setColor(color);
		graphics.fillRect(x + 1, top + 1, 6, height);
	}

	void paintGame(Graphics graphics) {
		// Waits for timerDone to start. Then it draws either the pause screen once, the live match
		// each frame, or the result once.
		if (active) {
			if (paused) {
				if (!pauseDrawn) {
					pauseDrawn = true;
					drawCourt(graphics);
					canvas.drawEntities(graphics);
					drawPauseMenu(graphics);
				} else {
					drawMenuItems(graphics);
				}
			} else if (!finished && !quit) {
				int spareIndex = 0;
				drawCourt(graphics);
				for (int i = 0; i < 2; i++) {
					drawPlayer(graphics, i);
				}
				balls[0].draw(graphics);
				int[] origin = new int[5];
				origin[0] = 0;
				origin[1] = 0;
				origin[2] = 0;
				placeSprite(courtSprite, origin);
				for (int i = 0; i < 4; i++) {
					if (ball.params[11] != 0) {
						canvas.hide(trail[i][5]);
					} else {
						canvas.show(trail[i][5]);
						placeSprite(trail[i][5], trail[i]);
					}
				}
				if (canvas.isAnimFinished(bounceMarkSprite)) {
					canvas.hide(bounceMarkSprite);
				} else {
					placeSprite(bounceMarkSprite, bounceMarkPos);
				}
				canvas.drawEntities(graphics);
				drawTexts(graphics);
				// Writes the midpoint of the last sample and the current ball position into two
				// slots, then moves on two; from index 0 the previous slot is 3.
				int previous = trailIndex - 1;
				if (previous <= 0) {
					previous += 4;
				}
				for (int axis = 0; axis < 3; axis++) {
					trail[trailIndex][axis] = (trail[previous][axis] + ballPos[axis]) / 2;
					trail[trailIndex + 1][axis] = ballPos[axis];
				}
				trailIndex += 2;
				if (trailIndex >= 4) {
					trailIndex -= 4;
				}
			} else if (!resultDrawn) {
				resultDrawn = true;
				drawCourt(graphics);
				canvas.drawEntities(graphics);
				drawMatchResult(graphics);
			}
		} else if (canvas.timerDone) {
			active = true;
		}
	}

	/** Шаг игры; 1 — матч окончен */
	byte tick() {
		// Refreshes the ballPos alias before anything else, even while inactive.
		ballPos = ball.pos;
		if (!active) {
			return 0;
		}
		int held = canvas.keysHeld;
		int pressed = canvas.keyState;
		// Order matters: the state machine reads last tick's events before input, player moves and
		// hits, then animations, the ball move and text advance.
		if (!paused && !quit && !finished) {
			refresh(pressed);
			cameraX = 0;
			cameraY = 4;
			if (players[0].mode == 7) {
				updateCamera(players[0].pos, true);
			} else if (players[1].mode == 7) {
				updateCamera(players[1].pos, true);
			} else {
				updateCamera(ballPos, false);
			}
			// Player 1 is handled before player 0.
			if (started) {
				if (players[1].ai) {
					updateAi(players[1]);
				} else {
					handleInput(held, pressed, players[1]);
				}
				if (players[0].ai) {
					updateAi(players[0]);
				} else {
					handleInput(held, pressed, players[0]);
				}
			}
			// The marker shows at player 0 while player 0 is in serve stance, or player 1 is in
			// stance or charging.
			if (players[0].action != 4 && players[1].action != 4 && players[1].action != 5) {
				canvas.hide(markerSprite);
			} else {
				canvas.show(markerSprite);
				placeSprite(markerSprite, players[0].pos);
			}
			for (int i = 0; i < 2; i++) {
				updatePlayer(i);
			}
			canvas.updateAnims();
			balls[0].move();
			updateText();
			// Bits 0x180 open the pause menu.
			if ((pressed & 0x180) != 0) {
				pause();
			}
			return 0;
		}
		if (paused) {
			// Paused: the menu choice resumes play, or quits with result code 2 and starts the
			// timer.
			byte choice = handleMenuKeys(pressed);
			if (choice == 0) {
				paused = false;
				canvas.hideLabels(false);
			} else if (choice == 1) {
				quit = true;
				paused = false;
				canvas.saveData[53] = 2;
				canvas.startTimer(4000);
			}
			return 0;
		}
		// After a quit, saveData[53] and the timer are already set, so only the result is
		// returned.
		if (quit && resultDrawn) {
			return 1;
		}
		// saveData[53] is 0 when player 0 won and 1 otherwise. The timer restarts on each such
		// call.
		if (matchWinner == 0) {
			canvas.saveData[53] = 0;
		} else {
			canvas.saveData[53] = 1;
		}
		canvas.startTimer(4000);
		return 1;
	}

	void drawPlayer(Graphics graphics, int index) {
		// The power bar sits 10 pixels right of the player while charging.
		placeSprite(players[index].sprite, players[index].pos);
		placeShadow(players[index].shadowSprite, players[index].pos);
		if (players[index].charging) {
			drawPowerBar(graphics, players[index].pos[3] + 10, players[index].pos[4], players[index].serveCharge);
		}
	}

	void updatePlayer(int index) {
		// Moves the player, then its animation, then the flash tint on one tick in four.
		players[index].update();
		updateAnimation(players[index]);
		if (players[index].flashing && (players[index].flashTimer & 3) == 0) {
			canvas.setTint(players[index].sprite, 16777215);
		} else {
			canvas.restorePalette(players[index].sprite);
		}
		players[index].flashTimer++;
		if (players[index].action == 5) {
			// Charge adds 2909 plus a rate that grows by 484 per tick: 126414 after 18 ticks,
			// 138035 after 19, which passes 128000, forces the toss and sets serveFlag 1.
			players[index].serveCharge += 2909 + players[index].chargeRate;
			players[index].chargeRate += 484;
			if (players[index].serveCharge > 128000) {
				players[index].serveFlag = 1;
				players[index].action = 6;
			}
		}
	}

	void pause() {
		// Ignored once finished, before play starts, or when already paused.
		if (finished) {
			return;
		}
		if (!active) {
			return;
		}
		if (paused) {
			return;
		}
		pauseDrawn = false;
		paused = true;
		menuSelection = 0;
		canvas.hideLabels(true);
	}

	void resetText() {
		// Creates the four labels and leaves the text state idle.
		state = 0;
		hideAfter = true;
		fadeOut = false;
		createTexts();
	}

	int textX(int text, int corner, int margin) {
		// corner 0 keeps margin from the left edge, any other value from the right edge of 128.
		int half = canvas.getLabelWidth(texts[text]) >> 1;
		return corner == 0 ? half + margin : 128 - half - margin;
	}

	void setLabel(int text, String value, int anchor) {
		canvas.setLabelText(texts[text], value);
		canvas.setLabelAnchor(texts[text], (byte) anchor);
	}

	void startTextAnim(int text, int x, int y, int row, int hold, boolean hide, boolean fade) {
		// State 5 keeps the label in place. A hold of -1 never expires, because updateText counts
		// only positive holds.
		state = 5;
		this.hideAfter = hide;
		textTimer = 0;
		this.textHold = hold;
		this.fadeOut = fade;
		canvas.setPositionDepth(texts[text], x, y + row * canvas.getLabelHeight(texts[text]), -32768);
		canvas.show(texts[text]);
	}

	/** Двухстрочное сообщение, въезжающее с краёв экрана */
	void showMessage(String top, String bottom, int hold, boolean horizontal) {
		// Does nothing while another message or label is active, since state must be 0. Both lines
		// slide toward the centre, 64.
		if (state == 0) {
			state = 1;
			slideProgress = 0;
			textTimer = 0;
			hideAfter = true;
			this.horizontal = horizontal;
			this.holdFrames = hold;
			canvas.setLabelText(texts[0], top);
			canvas.setLabelText(texts[1], bottom);
			canvas.setLabelAnchor(texts[0], (byte) 10);
			canvas.setLabelAnchor(texts[1], (byte) 10);
			short height = canvas.getLabelHeight(texts[1]);
			int travel;
			if (horizontal) {
				short topWidth = canvas.getLabelWidth(texts[0]);
				short bottomWidth = canvas.getLabelWidth(texts[1]);
				// Horizontal: the top line starts half its width off the left edge, the bottom
				// line off the right edge.
				slideX1 = -(topWidth >> 1);
				slideX2 = 128 + (bottomWidth >> 1);
				slideY1 = 64;
				slideY2 = 64 + height;
				travel = 64 - slideX1;
			} else {
				slideX1 = 64;
				slideX2 = 64;
				slideY1 = 0;
				slideY2 = 128 + height;
				travel = 64 - slideY1;
			}
			canvas.setPositionDepth(texts[0], slideX1, slideY1, -32768);
			canvas.setPositionDepth(texts[1], slideX2, slideY2, -32768);
			canvas.show(texts[0]);
			canvas.show(texts[1]);
			slideSpeed1 = (travel << 8) / 40 + 12;
			int secondTravel;
			if (horizontal) {
				secondTravel = slideX2 - 64;
			} else {
				secondTravel = slideY2 - 64 - height;
			}
			slideSpeed2 = (secondTravel << 8) / 40 + 12;
		}
	}

	void setTextState(int state) {
		this.state = state;
		textHold = 0;
		textTimer = 0;
	}

	void updateText() {
		// Advances the text state once per tick; hideTexts returns it to 0.
		switch (state) {
			case 1:
				{
					byte arrived = 0;
					int first;
					int second;
					int size;
					short offset;
					if (horizontal) {
						first = this.slideX1;
						second = this.slideX2;
						size = 128;
						offset = 0;
					} else {
						first = slideY1;
						second = slideY2;
						size = 128;
						offset = canvas.getLabelHeight(texts[1]);
					}
					int nextFirst = first + slideStep(slideSpeed1);
					// Each line stops at the centre, 64, the bottom one a label height lower when
					// vertical; state 2 starts when both arrive.
					if (nextFirst >= size >> 1) {
						nextFirst = size >> 1;
						arrived++;
					}
					int nextSecond = second - slideStep(slideSpeed2);
					if (nextSecond <= (size >> 1) + offset) {
						nextSecond = (size >> 1) + offset;
						arrived++;
					}
					slideProgress += 256;
					if (arrived == 2) {
						state = 2;
					}
					if (horizontal) {
						this.slideX1 = nextFirst;
						this.slideX2 = nextSecond;
						break;
					}
					slideY1 = nextFirst;
					slideY2 = nextSecond;
					break;
				}
			case 2:
				// holdFrames 20 keeps the message 21 ticks.
				if (holdFrames > 0) {
					textTimer++;
					if (textTimer > holdFrames) {
						textTimer = 0;
						state = 3;
					}
				}
				break;
			case 3:
				// Slides back out with the same steps in reverse, as slideProgress falls, and
				// hides at 0.
				if (horizontal) {
					this.slideX1 += slideStep(slideSpeed1);
					this.slideX2 -= slideStep(slideSpeed2);
				} else {
					slideY1 -= slideStep(slideSpeed1);
					slideY2 += slideStep(slideSpeed2);
				}
				slideProgress -= 256;
				if (slideProgress <= 0) {
					hideTexts(hideAfter);
				}
				break;
			case 5:
				// A label with hold 40 stays 41 ticks, then hides or fades.
				if (textHold > 0) {
					textTimer++;
					if (textTimer > textHold) {
						if (!fadeOut) {
							hideTexts(hideAfter);
							break;
						}
						state = 6;
						textTimer = 0;
					}
				}
				break;
			case 6:
				// Alpha goes 2, 4 … 14 over seven ticks, then the labels hide.
				textHold = 0;
				textTimer += 2;
				if (textTimer < 16) {
					for (int i = 0; i < 4; i++) {
						canvas.setAlpha(texts[i], (byte) textTimer);
					}
					break;
				}
				hideTexts(hideAfter);
				break;
			default:
				break;
		}
	}

	int slideStep(int speed) {
		// Step at tick k is (speed·k − 12·k²) >> 8; with speed 549, ticks 1, 2 and 3 move 2, 4 and
		// 6 pixels.
		return (speed * slideProgress >> 8) - (12 * (slideProgress * slideProgress >> 8) >> 8) >> 8;
	}

	void createTexts() {
		// Labels start hidden with the font palette.
		for (int i = 0; i < 4; i++) {
			texts[i] = canvas.createLabel(fontAnims, 0, " ", 0);
			canvas.setPalette(texts[i], fontPalette, 0);
			canvas.hide(texts[i]);
		}
	}

	void drawTexts(Graphics graphics) {
		// During slide states the stored positions are written to the labels.
		if (state == 0) {
			return;
		}
		if (state >= 1 && state <= 3) {
			canvas.setPositionDepth(texts[0], slideX1, slideY1, -32768);
			canvas.setPositionDepth(texts[1], slideX2, slideY2, -32768);
		}
	}

	void hideTexts(boolean hide) {
		// Hiding is optional, but alpha, palette and state always reset, which frees the text
		// system for the next message.
		if (hide) {
			for (int i = 0; i < 4; i++) {
				canvas.hide(texts[i]);
			}
		}
		for (int i = 0; i < 4; i++) {
			canvas.setAlpha(texts[i], (byte) 0);
			canvas.restorePalette(texts[i]);
		}
		textTimer = 0;
		slideProgress = 0;
		state = 0;
	}

	public MenuScreen() {}

	public void init() {
		// canvas must be set before load.
		canvas = GameCanvas.instance;
		load();
	}

	public byte update() {
		return tick();
	}

	public void paint(Graphics graphics) {
		paintGame(graphics);
	}

	/** Мяч: позиция, траектория и отскоки */
	class Ball {
		/**
		 * [0] ball, [1] landing marker, [2] shadow, [3] bounce effect.
		 */
		int[] spriteIds;
		/**
		 * Where the last bounce effect plays.
		 */
		int[] bounceSpot;
		int[] pos;
		/**
		 * Position before the last move, for crossesPlane.
		 */
		int[] prevPos;
		/**
		 * Origin of the current flight; positions are worked out from it and elapsed time.
		 */
		int[] startPos;
		/**
		 * Predicted landing point; planIntercept and canReach read it.
		 */
		int[] landPos;
		/**
		 * [0] — упругость корта, [1] — шаг времени, [2] — z удара, [3] — время полёта,
		 * [4] — прошедшее время, [5..7] — скорости x, z, y, [8] — текущая скорость y,
		 * [9] — наибольшая высота, [10] — число касаний, [11] — мяч не в игре
		 */
		int[] params;

		Ball() {
			// Five elements so project can write screen x and y into [3] and [4].
			spriteIds = new int[4];
			bounceSpot = new int[5];
			pos = new int[5];
			prevPos = new int[5];
			startPos = new int[5];
			landPos = new int[5];
			params = new int[12];
		}

		void init(int friction) {
			spriteIds[1] = canvas.createEntity(0, 5, ballAnims, ballPalettes, 0);
			spriteIds[0] = canvas.createEntity(0, 8, ballAnims, ballPalettes, 0);
			spriteIds[2] = canvas.createEntity(0, 7, ballAnims, ballPalettes, 0);
			spriteIds[3] = canvas.createEntity(0, 0, ballAnims, ballPalettes, 0);
			canvas.hide(spriteIds[3]);
			// params[1] is the time added per tick, so it sets ball speed: 171, 185 or 220 for
			// saveData[4] values 0, 1 and 2.
			if (canvas.saveData[4] == 0) {
				params[1] = 171;
			}
			if (canvas.saveData[4] == 1) {
				params[1] = 185;
			}
			if (canvas.saveData[4] == 2) {
				params[1] = 220;
			}
			clear(bounceSpot);
			clear(pos);
			clear(prevPos);
			clear(startPos);
			clear(landPos);
			courtFriction = friction;
			params[0] = friction;
			reset();
		}

		void clear(int[] vector) {
			vector[0] = 0;
			vector[1] = 0;
			vector[2] = 0;
			vector[3] = 0;
			vector[4] = 0;
		}

		void launch(int mode, int arc, int[] from, int[] to) {
			// Also sets the outer hitStartZ to the target z until Player.update records where the
			// ball came near.
			copyVec(pos, from);
			copyVec(startPos, from);
			params[2] = from[2];
			hitStartZ = to[2];
			params[4] = 0;
			computeFlight(mode, arc, to);
			params[11] = 0;
			canvas.show(spriteIds[0]);
			canvas.show(spriteIds[2]);
		}

		/** mode 0 — arc задаёт скорость, иначе — высоту траектории */
		void computeFlight(int mode, int arc, int[] to) {
			// Works out flight time, then constant ground speeds and a starting vertical speed
			// that reaches height 0 at landPos.
			int dx = to[0] - pos[0];
			int dz = to[2] - pos[2];
			copyVec(landPos, to);
			int dist = distance(dx, dz);
			// Mode 0: flight time = distance × 256 / arc. Example: 25600 at arc 4000 gives 1638.
			if (mode == 0) {
				params[3] = (dist << 8) / arc;
			} else {
				params[3] = 1;
				if (arc != startPos[1]) {
					// Mode 1: time = sqrt((2·arc − start y) × 256 / 85 × 256). Example: arc 6144
					// from height 3840 gives 2552.
					params[3] = (arc * 2 - startPos[1] << 8) / 85;
					int magnitude;
					if (params[3] < 0) {
						magnitude = -params[3];
					} else {
						magnitude = params[3];
					}
					int root = sqrt(magnitude << 8);
					if (params[3] < 0) {
						params[3] = -root;
					} else {
						params[3] = root;
					}
				}
			}
			params[5] = (dx << 8) / abs(params[3]);
			params[6] = (dz << 8) / abs(params[3]);
			// vy = 85·T/256 − 256·y0/T, so y(T) = 0. With T 2552 and y0 3840, vy is 462 and the
			// landing height comes out at -1.
			params[7] = (170 * params[3] >> 1 >> 8) - (startPos[1] << 8) / params[3];
			params[10] = 0;
			project(landPos);
			canvas.show(spriteIds[1]);
			// A new flight also resets the outer counter, bounces.
			bounces = 0;
		}

		void move() {
			// Only a ball in play moves. 170 is the downward acceleration, in both the speed and
			// height formulas.
			if (params[11] == 0) {
				copyVec(prevPos, pos);
				pos[0] = startPos[0] + (params[5] * params[4] >> 8);
				pos[2] = startPos[2] + (params[6] * params[4] >> 8);
				params[8] = params[7] - (170 * params[4] >> 8);
				int timeSquared = params[4] * params[4] >> 8;
				pos[1] = startPos[1] + (params[7] * params[4] >> 8) - (170 * timeSquared >> 9);
				if (params[9] < pos[1]) {
					params[9] = pos[1];
				}
				// The net is the plane z = 0 below height 3840.
				if (crossesPlane(0, 3840)) {
					predictLanding();
				}
				// A plane at z 38400 below 128000 returns the ball as well, with z speed cut by a
				// further quarter.
				if (crossesPlane(38400, 128000)) {
					params[6] -= params[6] >> 2;
					predictLanding();
				}
				// Past ±51200 in x, or below -51200 in z, the ball is reset and event 4 is raised.
				if (pos[0] < -51200 || pos[0] > 51200 || pos[2] < -51200) {
					if (events[4][0]) {
						events[4][1] = true;
					}
					reset();
				}
				checkBounce();
				// Time stops once all speeds are zero, so a dead ball stays put.
				if (params[5] != 0 || params[6] != 0 || params[7] != 0) {
					params[4] += params[1];
				}
			}
		}

		/** Столкновение с преградой в плоскости z ниже высоты maxHeight */
		boolean crossesPlane(int z, int maxHeight) {
			int crossed = 0;
			// A cross needs the ball moving toward the plane and prevPos and pos on opposite
			// sides.
			if (params[6] > 0 && prevPos[2] < z && pos[2] > z) {
				crossed = 1;
			}
			if (params[6] < 0 && prevPos[2] > z && pos[2] < z) {
				crossed = 1;
			}
			// Below the height the ball is put 256 back on its side, restarted, z speed reversed
			// and quartered (1000 becomes -250), x speed quartered. Both players drop to mode 0.
			if (crossed != 0 && prevPos[1] < maxHeight && pos[1] < maxHeight) {
				if (params[6] < 0) {
					pos[2] = z + 256;
				} else {
					pos[2] = z - 256;
				}
				params[4] = 0;
				params[6] = -(params[6] >> 2);
				params[5] = params[5] >> 2;
				copyVec(startPos, pos);
				if (events[3][0]) {
					events[3][1] = true;
				}
				if (params[10] == 0) {
					canvas.playSound(4);
				}
				params[10]++;
				canvas.hide(spriteIds[1]);
				players[0].setMode(0);
				players[1].setMode(0);
				return true;
			}
			return false;
		}

		void checkBounce() {
			// The ball snaps to the predicted landing and restarts from the ground with reduced
			// speeds.
			if (pos[1] < 0) {
				copyVec(pos, landPos);
				pos[1] = 0;
				params[4] = 0;
				copyVec(startPos, pos);
				int[] loss = new int[3];
				bounceLoss(loss, params[0], params[5], params[6], params[8]);
				params[5] -= loss[0];
				params[6] -= loss[1];
				params[7] = loss[2];
				// If the highest point since the last bounce was 512 or less, the ball stops
				// bouncing and bounces becomes 2, which makes planIntercept and canReach give up.
				if (params[9] <= 512) {
					params[7] = 0;
					bounces = 2;
				}
				predictLanding();
				if (events[0][0]) {
					events[0][1] = true;
				}
				canvas.restartAnim(spriteIds[3]);
				copyVec(bounceSpot, pos);
				bounceSpot[1] = 0;
				canvas.show(spriteIds[3]);
				if (params[10] == 0) {
					canvas.playSound(4);
				}
				params[10]++;
				canvas.hide(spriteIds[1]);
				params[9] = 0;
			}
			if (pos[1] < 0) {
				pos[1] = 0;
			}
		}

		void bounceLoss(int[] out, int friction, int vx, int vz, int vy) {
			// Elasticity 60 gives factor 51: vx 1000 loses 199, and vy -1000 rebounds 765;
			// elasticity 85 rebounds 667.
			out[0] = vx * (friction * 220 >> 8) >> 8;
			out[1] = vz * (friction * 220 >> 8) >> 8;
			out[2] = -(vy - (vy * friction >> 8));
		}

		void predictLanding() {
			// Time for a ground launch with vertical speed params[7] to land again: 2·vy × 256 /
			// 170.
			params[3] = (params[7] << 8) / 170 << 1;
			landPos[0] = pos[0] + (params[5] * params[3] >> 8);
			landPos[1] = 0;
			landPos[2] = pos[2] + (params[6] * params[3] >> 8);
		}

		void draw(Graphics graphics) {
			// The bounce effect stays on the spot until its animation ends.
			if (canvas.isAnimFinished(spriteIds[3])) {
				canvas.hide(spriteIds[3]);
			} else {
				project(bounceSpot);
				canvas.setPositionDepth(spriteIds[3], bounceSpot[3], bounceSpot[4], bounceSpot[2]);
			}
			if (params[11] == 0) {
				project(pos);
				canvas.setPositionDepth(spriteIds[0], pos[3], pos[4], pos[2]);
				placeShadow(spriteIds[2], pos);
				project(landPos);
				// The landing marker's depth is raised by 65535.
				canvas.setPositionDepth(spriteIds[1], landPos[3], landPos[4], landPos[2] + 65535);
			}
		}

		void setFriction(int friction) {
			params[0] = friction;
		}

		void reset() {
			// params[11] = 1 marks the ball out of play; elasticity, time step and flight time are
			// kept.
			clear(pos);
			params[4] = 0;
			params[5] = 0;
			params[6] = 0;
			params[7] = 0;
			params[8] = 0;
			params[9] = 0;
			params[10] = 0;
			canvas.hide(spriteIds[0]);
			canvas.hide(spriteIds[1]);
			canvas.hide(spriteIds[2]);
			canvas.hide(spriteIds[3]);
			params[11] = 1;
		}
	}

	/** Игрок на корте (человек или компьютер) */
	class Player {
		/**
		 * Speed per tick, ±207 per step, capped at ±814, and eased 112 per tick toward 0 in
		 * update.
		 */
		public int speedX;
		public int speedZ;
		/**
		 * Per-axis scale in 1/256 from setDirection, so an auto-run goes in a straight line.
		 */
		public int ratioX;
		public int ratioZ;
		/**
		 * Step asked for this tick, ±207 or 0.
		 */
		public int stepX;
		public int stepZ;
		/**
		 * Displacement applied in the last update.
		 */
		public int moveX;
		public int moveZ;
		public int[] pos;
		/**
		 * Computer skill values after load's scaling; power also sets the serve release threshold.
		 */
		public int accuracy;
		public int speedStat;
		public int power;
		public int reflex;
		/**
		 * Ticks the computer waits in mode 5 before running.
		 */
		public int reactDelay;
		public int action;
		public int anim;
		/**
		 * 1 and 2 are ground swings chosen by ball x, 3 is overhead; while the computer waits to
		 * serve it counts ticks.
		 */
		public int swingType;
		public int shotType;
		/**
		 * Set when attemptHit starts a glide; only then does the swing call hitBall.
		 */
		public boolean chasing;
		/**
		 * Glide length in ticks (1..6), or the computer's serve release threshold.
		 */
		public int steps;
		/**
		 * 0..8 charge units, 8 being 100%.
		 */
		public int charge;
		/**
		 * 0 left, 1 centre, 2 right.
		 */
		public int aimDir;
		/**
		 * 0 normal, 1 charge overflowed, 2 released in the top window.
		 */
		public byte serveFlag;
		public boolean repeatShot;
		public int lastShotKey;
		/**
		 * 0 manual, 1 auto-run to target, 2 glide into the ball, 3 swing out of reach.
		 */
		public int moveMode;
		/**
		 * 0 plays on the positive-z half, 1 on the negative one.
		 */
		public int side;
		public int serveSide;
		/**
		 * 0 free, 5 receiving, 7 serving; 1 to 4 are placement requests and 6 a stop request that
		 * setMode turns into 7 or 0.
		 */
		public int mode;
		/**
		 * Serve charge built in updatePlayer; above 128000 it forces the toss.
		 */
		public int serveCharge;
		public boolean charging;
		public int chargeRate;
		/**
		 * Where the player runs or glides.
		 */
		public int[] target;
		/**
		 * Distance at which an auto-run counts as arrived.
		 */
		public int arriveRadius;
		public int sprite;
		public int shadowSprite;
		public boolean flashing;
		public byte flashTimer;
		public boolean ai;
		/**
		 * Set for the computer when it lets a flagged serve pass.
		 */
		public boolean letPass;

		Player() {
			// pos and target have five slots for projection.
			pos = new int[5];
			target = new int[5];
			idle();
			action = 0;
		}

		public void stop() {
			// Clears motion and forces the next animation choice with anim -1.
			moveZ = 0;
			moveX = 0;
			speedX = 0;
			speedZ = 0;
			stepZ = 0;
			stepX = 0;
			anim = -1;
		}

		public void startMoving() {
			// Sets axis ratios toward target and turns on the auto-run.
			setDirection(target[0] - pos[0], target[2] - pos[2]);
			moveMode = 1;
		}

		public void idle() {
			// Full axis ratios, manual movement and no flash.
			ratioZ = 256;
			ratioX = 256;
			moveMode = 0;
			stopFlash();
		}

		/** Доли движения по осям, чтобы бежать к цели по прямой */
		void setDirection(int dx, int dz) {
			// The longer axis gets 256 and the other its share. Example: dx 1000, dz 4000 give
			// ratioX 64, ratioZ 256; both zero give 0.
			if (dx < 0) {
				dx = -dx;
			}
			if (dz < 0) {
				dz = -dz;
			}
			if (dx > dz) {
				ratioZ = (dz << 8) / dx;
				ratioX = 256;
			} else if (dz > dx) {
				ratioX = (dx << 8) / dz;
				ratioZ = 256;
			} else if (dx == 0) {
				ratioZ = 0;
				ratioX = 0;
			} else {
				ratioZ = 256;
				ratioX = 256;
			}
		}

		public void setMode(int mode) {
			// A repeated request for mode 0 returns at once, so the computer target is not worked
			// out again.
			if (this.mode == 0 && mode == 0) {
				return;
			}
			this.mode = mode;
			switch (this.mode) {
				case 0:
					idle();
					// The computer runs back to half the landing x. Its z is pulled to 5670 with
					// radius 2560 after a long play, else to 18905 with radius 5120, and only when
					// it stands deeper.
					if (ai) {
						int reach = distanceXZ(ball.landPos, players[0].pos);
						if (abs(ball.landPos[2]) < 16384) {
							reach = 0;
						}
						int limit;
						if (reach > 14080 && shotCount > 2) {
							limit = 5670;
							arriveRadius = 2560;
						} else {
							limit = 18905;
							arriveRadius = 5120;
						}
						this.target[0] = ball.landPos[0] / 2;
						if (abs(pos[2]) > limit) {
							this.target[2] = side == 0 ? limit : -limit;
						}
					}
					break;
				case 1:
					{
						// Mode 1 becomes serving mode 7 in stance at the baseline, ±24576, with x
						// on one side of centre; mode 2 uses the other side.
						int offset = serveOffset();
						this.mode = 7;
						action = 4;
						serveSide = 0;
						swingType = 0;
						stop();
						idle();
						if (side == 0) {
							pos[0] = offset;
							pos[2] = 24576;
						} else {
							pos[0] = -offset;
							pos[2] = -24576;
						}
						this.target[0] = pos[0];
						this.target[2] = pos[2];
						break;
					}
				case 2:
					{
						int offset = serveOffset();
						serveSide = 1;
						swingType = 0;
						this.mode = 7;
						action = 4;
						stop();
						idle();
						if (side == 0) {
							pos[0] = -offset;
							pos[2] = 24576;
						} else {
							pos[0] = offset;
							pos[2] = -24576;
						}
						this.target[0] = pos[0];
						this.target[2] = pos[2];
						break;
					}
				case 3:
					// The receiver takes the same spot as a server would, moved to ±8496 for the
					// computer, then stands idle in mode 0.
					setMode(1);
					alignAiServe();
					this.mode = 0;
					action = 0;
					stop();
					idle();
					break;
				case 4:
					setMode(2);
					alignAiServe();
					this.mode = 0;
					action = 0;
					stop();
					idle();
					break;
				case 5:
					{
						// Plans the intercept and, for the computer, a reaction delay.
						letPass = false;
						lastShotKey = 0;
						repeatShot = false;
						planIntercept(ball, this, 3840, 11520, 3840);
						if (ai) {
							// Example: reflex 50 gives 3328 >> 8 = 13. A time step of 220 keeps 13
							// ticks; 171 scales it to 16.
							int speed = 56320 / ball.params[1];
							reactDelay = (100 - reflex) * 26 * 256 / 100;
							if ((reactDelay & 0x80) != 0) {
								reactDelay += 256;
							}
							reactDelay >>= 8;
							reactDelay = reactDelay * speed >> 8;
							// A flagged serve lets the computer skip the return when nextInt() % 3
							// is 0.
							if (serving && players[playerIndex ^ 1].serveFlag == 2 && canvas.random.nextInt() % 3 == 0) {
								letPass = true;
							}
						}
						// A plan already behind the player is replaced by the point where the ball
						// crosses the player's line, for the computer only below height 12288.
						if (isBehind(chosenHit[2], pos[2])) {
							canReach(ball, 65536, pos);
							if (!ai || interceptPoint[1] < 12288) {
								chosenHit = interceptPoint;
							}
						}
						copyVec(this.target, chosenHit);
						arriveRadius = 7424;
						idle();
						break;
					}
				case 6:
					action = 0;
					setMode(0);
					break;
				default:
					break;
			}
		}

		void alignAiServe() {
			// The computer receives from ±8496, keeping the sign of its x.
			if (ai) {
				int x = 8496;
				if (pos[0] < 0) {
					x = -x;
				}
				pos[0] = x;
			}
		}

		int serveOffset() {
			// Computer: random x 1280..11327; human: 5664.
			if (ai) {
				int offset = abs(canvas.random.nextInt() % 11328);
				if (offset < 1280) {
					offset = 1280;
				}
				return offset;
			}
			return 5664;
		}

		public void setSide(int side) {
			// anim -1 forces the next animation to be set for the new end.
			this.side = side;
			anim = -1;
		}

		/** 0 — влево, 1 — вправо, 2 и 3 — по оси z */
		public void step(int direction) {
			// Sets action 1 even when the speed is already capped.
			switch (direction) {
				case 0:
					stepX = -207;
					speedX += stepX;
					if (speedX < -814) {
						speedX = -814;
					}
					break;
				case 1:
					stepX = 207;
					speedX += stepX;
					if (speedX > 814) {
						speedX = 814;
					}
					break;
				case 2:
					stepZ = 207;
					speedZ += stepZ;
					if (speedZ > 814) {
						speedZ = 814;
					}
					break;
				case 3:
					stepZ = -207;
					speedZ += stepZ;
					if (speedZ < -814) {
						speedZ = -814;
					}
					break;
				default:
					break;
			}
			action = 1;
		}

		public void startFlash() {
			// The flash timer restarts only when not already flashing.
			if (!flashing) {
				flashTimer = 0;
			}
			flashing = true;
		}

		public void stopFlash() {
			flashing = false;
		}

		/** z уже позади игрока с учётом его половины корта */
		public boolean isBehind(int z, int reference) {
			// 1024 of slack on either end.
			return side == 0 ? z > reference + 1024 : z < reference - 1024;
		}

		public void startSwing(int[] hitPos) {
			// Overhead at height 10240 or more, otherwise the swing side follows the hit point's
			// x.
			action = 2;
			if (hitPos[1] >= 10240) {
				swingType = 3;
				canvas.setAnim(sprite, animTable[22][side], playerAnims);
			} else if (hitPos[0] >= pos[0]) {
				swingType = 2;
				canvas.setAnim(sprite, animTable[19][side], playerAnims);
			} else {
				swingType = 1;
				canvas.setAnim(sprite, animTable[16][side], playerAnims);
			}
		}

		public void attemptHit(int shotType) {
			// Only from idle or moving.
			if (action != 0 && action != 1) {
				return;
			}
			this.shotType = shotType;
			chasing = false;
			int dx = target[0] - pos[0];
			// Near target: the glide length comes from the ball's time to the player's line, for
			// example 960 gives 5 + 2 = 7, capped at 6. The target moves 3840 sideways by swing
			// side, and the animation runs 192/steps faster.
			if (isWithin(7424, pos, target) && !letPass) {
				startSwing(target);
				if (!isBehind(ballPos[2], target[2])) {
					canReach(ball, 65280, pos);
					steps = ((interceptPoint[3] << 8) / 192 >> 8) + 2;
					if (steps <= 0) {
						steps = 1;
					}
					abs(dx);
					if (target[1] <= 12288) {
						chasing = true;
						if (swingType == 2) {
							target[0] -= 3840;
						} else if (swingType == 1) {
							target[0] += 3840;
						}
						stop();
						if (steps > 6) {
							steps = 6;
						}
						canvas.setAnimSpeed(sprite, (canvas.getAnimSpeed(sprite) << 8) / steps * 192 >> 8);
						moveMode = 2;
						charge = 0;
					} else {
						moveMode = 3;
					}
				} else {
					moveMode = 3;
				}
			} else if (canReach(ball, 6400, pos) && !letPass) {
				copyVec(target, interceptPoint);
				attemptHit(shotType);
			} else {
				// Out of reach: the swing plays at the ball without striking.
				startSwing(ballPos);
				moveMode = 3;
			}
		}

		public void update() {
			// Receiving: hitStartZ records the ball z when it first becomes reachable (7424 for
			// the computer, 3584 for a human).
			if (mode == 5) {
				int radius;
				if (ai) {
					radius = 7424;
				} else {
					radius = 3584;
				}
				if (canReach(ball, radius, pos)) {
					if (!ballNear) {
						hitStartZ = ball.pos[2];
						ballNear = true;
					}
				} else {
					ballNear = false;
				}
			}
			// The auto-run stops once the ball is behind the player.
			if (moveMode == 1 && mode == 5 && isBehind(ballPos[2], pos[2])) {
				idle();
			}
			// Runs toward target until within arriveRadius, then goes idle and repeats the last
			// step direction once.
			if (moveMode == 1) {
				if (!isWithin(arriveRadius, pos, target)) {
					if (target[0] < pos[0]) {
						step(0);
					} else if (target[0] > pos[0]) {
						step(1);
					}
					if (target[2] < pos[2]) {
						step(3);
					} else if (target[2] > pos[2]) {
						step(2);
					}
				} else {
					idle();
					if (stepX > 0) {
						step(1);
					}
					if (stepX < 0) {
						step(0);
					}
					if (stepZ > 0) {
						step(2);
					}
					if (stepZ < 0) {
						step(3);
					}
				}
			}
			// Glide: moves 1/steps of the remaining gap each tick and builds charge up to 8.
			if (moveMode == 2) {
				if (!isWithin(256, pos, target)) {
					int dx = (target[0] - pos[0]) / steps;
					int dz = (target[2] - pos[2]) / steps;
					pos[0] += dx;
					pos[2] += dz;
				}
				charge++;
				if (charge > 8) {
					charge = 8;
				}
			}
			// Outside a glide, speed eases 112 per tick toward 0 and moves scaled by the axis
			// ratios.
			if (moveMode != 2) {
				if (speedX > 0) {
					speedX -= 112;
					if (speedX < 0) {
						speedX = 0;
					}
				}
				if (speedX < 0) {
					speedX += 112;
					if (speedX > 0) {
						speedX = 0;
					}
				}
				if (speedZ > 0) {
					speedZ -= 112;
					if (speedZ < 0) {
						speedZ = 0;
					}
				}
				if (speedZ < 0) {
					speedZ += 112;
					if (speedZ > 0) {
						speedZ = 0;
					}
				}
				moveX = speedX * ratioX >> 8;
				moveZ = speedZ * ratioZ >> 8;
				pos[0] += moveX;
				pos[2] += moveZ;
			}
			// Serving pins the player to the baseline at |x| 1024..11328, the side set by
			// serveSide and side.
			if (mode == 7) {
				pos[2] = 24576;
				pos[0] = clamp(abs(pos[0]), 1024, 11328);
				if ((serveSide ^ side) == 1) {
					pos[0] = -pos[0];
				}
				if (side == 1) {
					pos[2] = -pos[2];
				}
			} else {
				// Otherwise z stays on the player's own half, 1024..32256 from the net, and x
				// within ±17664.
				if (side == 0) {
					pos[2] = clamp(pos[2], 1024, 32256);
				} else {
					pos[2] = clamp(pos[2], -32256, -1024);
				}
				pos[0] = clamp(pos[0], -17664, 17664);
			}
		}
	}
}
