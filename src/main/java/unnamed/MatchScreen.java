package unnamed;

import app.App;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
// MatchScreen -- the gameplay screen running the actual match.
// Handles open play, set pieces, periods and the penalty
// shoot-out, and drives player updates, camera scrolling
// and the HUD.
// ============================================================
public final class MatchScreen extends Screen {

	// -------------------------------------------------------
	// Fonts (miniscule pixel font and score-number font)
	// -------------------------------------------------------
	public static BitmapFont font;

	// -------------------------------------------------------
	// Sine lookup table (450 entries, index + 90 gives the cosine)
	// -------------------------------------------------------
	public static short[] sinTable;
	// -------------------------------------------------------
	// Core game resources
	// -------------------------------------------------------
	public TileMap pitch;
	public SpriteLoader arrowSprites, arrowPaletteSprites, ballSprites;
	public BitmapFont numberFont;

	// -------------------------------------------------------
	// Control flags
	// -------------------------------------------------------
	// Player input disabled, the ball owner is highlighted instead
	public static boolean autoPlay = false;
	// Keep running in the current direction when no direction key is held
	public static boolean autoRun = true;
	// Whether extra time is played after a drawn second half
	public static boolean extraTimeAllowed = true;
	// The home team currently plays on the other side
	public static boolean teamsSwapped;

	// -------------------------------------------------------
	// Screen dimensions in pixels
	// -------------------------------------------------------
	public static int screenWidth, screenHeight;

	// -------------------------------------------------------
	// Match mode -- set via setState()
	// 1 = open play, 2 = kick-off, 8 = penalty, 9 = goal scored,
	// 100 = full time
	// -------------------------------------------------------
	public static byte state;

	// Sub-state of the current mode: 2 = players walking to their
	// positions, 3 = ready to take the kick, 4 = whistle
	public static byte subState;

	// General countdown timer for state transitions
	public static short stateTimer;

	// -------------------------------------------------------
	// Penalty aiming state
	// -------------------------------------------------------
	// 0=aim X, 1=aim Y, 2=confirmed
	public static byte penaltyStep;
	public static int penaltyAimX, penaltyAimY;
	public static byte aimDelta;

	// -------------------------------------------------------
	// Match state flags
	// -------------------------------------------------------
	public static boolean returningToMenu = false;
	public static boolean waitingForKick;
	public static byte wallPlayersLeft;
	// -------------------------------------------------------
	// Penalty shootout timers and round tracking
	// -------------------------------------------------------
	private static byte penaltiesLeft;
	private static byte suddenDeathTimer; // delay before the next penalty round

	// -------------------------------------------------------
	// Period tracking: 1st half, 2nd half, ET1, ET2, penalties
	// -------------------------------------------------------
	public static byte period;
	private static int matchTicks; // accumulates game ticks for clock advancement

	// -------------------------------------------------------
	// Match configuration
	// -------------------------------------------------------
	public static int matchMinutes = 5; // matchMinutes * 60 * 16 ticks cover 90 match minutes

	public static int minute;
	// Kick elevation angles: low (10), mid (40), high (70)
	public static final byte[] kickZones = { 10, 40, 70 };
	// Currently selected kick zone index
	public byte kickZone;
	// Current shot-charge level (Q8, increases while holding)
	public int chargeLevel;
	// Direction vector for the ball when kicked
	public Vector2 ballVelocity = new Vector2();

	// -------------------------------------------------------
	// Team formation layouts
	// Each entry: [role, posX, posY, shirtNum] -- 11 entries
	// -------------------------------------------------------
	public static short[] homeLayout = new short[44], awayLayout = new short[44];

	// -------------------------------------------------------
	// Object pool: 32 entries (11 home + 11 away + ball +
	// 5 pitch markers + 4 goalposts)
	// -------------------------------------------------------
	public static Player[] players;

	public static String homeName, awayName;

	// Whether we are playing extra time
	public static boolean extraTime = false;

	// Bonus values counted in the extra-time draw check
	public static byte tiebreakHomeBonus, tiebreakAwayBonus;

	// -------------------------------------------------------
	// Score data
	// -------------------------------------------------------
	public static byte homeGoals, awayGoals,
	// Penalty shootout score
	homePenalties, awayPenalties;

	public static Player lastTouch;

	// -------------------------------------------------------
	// Markers / references / ball state
	// -------------------------------------------------------
	public static Player ballOwner;
	public static Player ball;
	public static Player controlledPlayer, activeOpponent;
	// Nearest teammate the controlled player can pass to
	public static Player nearestFreePlayer;

	public static Player kickoffPlayer, passReceiver;
	public static byte shotCooldown;

	// Balls in-flight flag
	public static byte ballKicked;

	public static int cycleCounter = 0;

	// Ball position saved for set pieces
	public static int savedBallX, savedBallY;

	// -------------------------------------------------------
	// Interface / HUD timer / key state
	// -------------------------------------------------------
	// Whistle sound object
	public static Object whistle;

	public static byte iconTimer, iconIndex;

	// Facing angle for each direction-key combination
	public static final short[] aimAngles = { -1, 0, 180, -1, 270, 315, 225, -1, 90, 45, 135 };

	// Arrow frame for each direction-key combination
	public static final byte[] arrowFrames = { -1, 0, 4, -1, 6, 7, 5, -1, 2, 1, 3 };

	// Key press timing (for quick-tap shortcut detection)
	public static long pressStartTime;
	public static boolean quickTap;
	public static boolean shotRequested = false;

	// -------------------------------------------------------
	// HUD text and mutable images
	// -------------------------------------------------------
	public static String scoreText;
	public static String headerText;
	public static String clockText = "min. 0";
	public static Image clockImage, headerImage;

	// Squared distance within which teammates get an off-screen arrow
	public static int viewRangeSq = 10240000;

	// -------------------------------------------------------
	// Show / hide
	// -------------------------------------------------------

	public final void show() {
		System.gc();
		Player.loadResources();
		try {
			// Read the precomputed sine table (450 shorts = 900 bytes)
			sinTable = new short[450];
			InputStream tableStream = getClass().getResourceAsStream("/st");
			for (int i = 0; i < 450; i++)
				sinTable[i] = (short) (((tableStream.read() & 0xff) << 8) | (tableStream.read() & 0xff));
			tableStream.close();

			// Load fonts
			font = new BitmapFont("/fuente_micro.fnt");
			numberFont = new BitmapFont("/num.fnt");

			// Load arrow sprites and a palette-swapped variant
			arrowSprites = new SpriteLoader().load("/flechas.spr");
			arrowPaletteSprites = new SpriteLoader().loadWithPalette("/flechas.spr", "/flechas_a.pal", -1, -1);

			ballSprites = new SpriteLoader().load("/juego.spr");

			// Load whistle MIDI only when sound is enabled
			if (App.soundEnabled)
				whistle = GameCanvas.canvas.createPlayer("/silbato.mid", "audio/midi");

			// Create HUD image buffers sized to fit text
			clockImage = Image.createImage(font.stringWidth("min. 00") + 10, 9);
			headerImage = Image.createImage(font.stringWidth("HHH 00-00 HHH") + 4, 9);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The pitch object survives a pause and is only reloaded, keeping its scroll position.
		if (!returningToMenu)
			pitch = new TileMap();
		pitch.load("/campo.map", "/tiles_campo.png");
		super.show();
	}

	public final void hide() {
		pitch.release();
		if (!returningToMenu)
			pitch = null;
		Player.freeResources();
		sinTable = null;
		numberFont.sheet = null;
		font.sheet = null;
		numberFont = null;
		font = null;
		arrowPaletteSprites.release();
		arrowPaletteSprites = null;
		arrowSprites.release();
		arrowSprites = null;
		ballSprites.release();
		ballSprites = null;
		if (whistle != null) {
			GameCanvas.canvas.closePlayer(whistle);
			whistle = null;
		}
		headerImage = null;
		clockImage = null;
		super.hide();
	}

	// -------------------------------------------------------
	// Sets up the match: players, ball, markers and HUD
	// -------------------------------------------------------
	public final boolean onEnter() {
		screenWidth = GameCanvas.canvas.getWidth();
		screenHeight = GameCanvas.canvas.getHeight();
		GameCanvas.canvas.keys = 0;
		// Resuming a paused match: just refresh HUD
		if (returningToMenu) {
			updateScoreText();
			updateClock();
			return true;
		}
		// Otherwise start a fresh match
		nearestFreePlayer = activeOpponent = controlledPlayer = ball = ballOwner = lastTouch = null;
		ballKicked = 0;
		shotCooldown = 0;
		players = new Player[32];
		int layoutIndex = 0;
		byte[] teams = Tournament.pairBuf;
		byte[] ratings = Tournament.abilities;

		for (int slot = 0; slot < 11; slot++) {
			Player p;
			(p = players[slot] = new Player(1)).role = (byte) homeLayout[layoutIndex];
			// Layout coordinates are in pixels and positions are Q8. The away Y is negated to
			// place that team in the other half.
			p.position.set(homeLayout[layoutIndex + 1] << 8, homeLayout[layoutIndex + 2] << 8, 0);
			// Each team has two rating bytes. Their four nibbles plus 10 give attributes from 10
			// to 25.
			p.setAttributes(10 + (ratings[(teams[0] << 1) + 1] & 15), 10 + ((ratings[teams[0] << 1] & 240) >> 4),
					10 + ((ratings[(teams[0] << 1) + 1] & 240) >> 4), 10 + (ratings[teams[0] << 1] & 15));
			p.shirtNumber = (byte) homeLayout[layoutIndex + 3];
			p.phase = 2;
			p.setAction(1);
			layoutIndex += 4;
		}

		int awayIndex = 0;

		for (int slot = 0; slot < 11; slot++) {
			Player p;
			(p = players[11 + slot] = new Player(2)).role = (byte) awayLayout[awayIndex];
			p.position.set(awayLayout[awayIndex + 1] << 8, -awayLayout[awayIndex + 2] << 8, 0);
			p.setAttributes(10 + (ratings[(teams[1] << 1) + 1] & 15), 10 + ((ratings[teams[1] << 1] & 240) >> 4),
					10 + ((ratings[(teams[1] << 1) + 1] & 240) >> 4), 10 + (ratings[teams[1] << 1] & 15));
			p.shirtNumber = (byte) awayLayout[awayIndex + 3];
			p.phase = 2;
			p.setAction(1);
			awayIndex += 4;
		}

		// Tournament.side selects the user's team. Slots 0..10 are home and 11..21 away, valid
		// only until the first depth sort.
		controlledPlayer = players[Tournament.side * 11];
		activeOpponent = players[11 * (1 - Tournament.side)];
		controlledPlayer.phase = 1;
		players[22] = ball = new Player(10);
		ball.position.set(0, 0, 0);
		players[23] = Player.spawn(13, 0, 76544, 0);
		players[24] = Player.spawn(14, 0, -73728, 0);
		players[25] = Player.spawn(15, 0, -73728, 0);
		players[26] = Player.spawn(16, 0, -73728, 0);
		players[27] = Player.spawn(17, 0, -76544, 0);
		players[28] = Player.spawn(25, -61440, -73728, 0);
		players[29] = Player.spawn(25, 61184, -73728, 0);
		players[30] = Player.spawn(25, -61440, 73472, 0);
		players[31] = Player.spawn(25, 61184, 73472, 0);
		ballOwner = null;
		kickZone = 1;
		chargeLevel = 0;
		nearestFreePlayer = null;
		waitingForKick = false;
		wallPlayersLeft = 0;
		sortPlayersByDepth();
		awayGoals = homeGoals = awayPenalties = homePenalties = 0;
		updateScoreText();
		period = 1;
		teamsSwapped = false;
		savedBallY = savedBallX = 0;
		setState((byte) 2, (byte) 2, 0);
		kickoffPlayer = Player.nearestToPoint(getHomeSide(), 1, 0, 0);
		passReceiver = null;
		pressStartTime = 0L;
		minute = 0;
		matchTicks = 0;
		updateClock();
		iconTimer = 0;
		System.gc();
		return true;
	}

	// Releases the players unless the match is only paused
	public final void onLeave() {
		if (returningToMenu)
			return;
		nearestFreePlayer = null;
		activeOpponent = null;
		controlledPlayer = null;
		ball = null;
		ballOwner = null;
		lastTouch = null;
		ballKicked = 0;
		shotCooldown = 0;
		for (int i = 0; i < players.length; i++) {
			players[i].dispose();
			players[i] = null;
		}
		players = null;
	}

	public final void onKey(int key) {
	}

	public final void onKeyRelease(int key) {
		if ((state == 1 || subState == 3) && (key == GameCanvas.canvas.keyCodes[12] || key == GameCanvas.canvas.keyCodes[4])
				&& pressStartTime == 0L)
			pressStartTime = System.currentTimeMillis();
	}

	public final void setPaused(boolean paused) {
		if (paused) {
			// Clears held keys so nothing stays pressed after resuming.
			GameCanvas.canvas.keys = 0;
			GameCanvas.canvas.running = false;
		}
	}

	// Returns the user's team side (home or away depending on swap)
	public static final int getHomeSide() {
		return teamsSwapped ? 2 : 1;
	}

	// Returns the computer's team side
	public static final int getAwaySide() {
		return teamsSwapped ? 1 : 2;
	}

	// Advances to the next match period (2nd half, ET, penalties, sudden death, end)
	private static void advancePeriod() {

		boolean isDraw = (!extraTime && homeGoals == awayGoals)
				|| (extraTime && homeGoals + (tiebreakHomeBonus << 1) == (awayGoals << 1) + tiebreakAwayBonus);
		// Post-increment: the case tested is the period that just finished, and period already
		// holds the next one. Cases 5 and 6 share the sudden-death handling.
		switch (period++) {
		case 1:
			swapSides();
			return;
		case 2:
			if (extraTimeAllowed && isDraw) {
				minute = 0;
				matchTicks = 0;
				updateClock();
				swapSides();
				return;
			}
			endMatch();
			return;
		case 3:
			swapSides();
			return;
		case 4:
			if (isDraw) {
				playWhistle(3);
				iconTimer = 32;
				iconIndex = 20;
				// Ten penalties, five per team, alternating because nextPenaltyRound swaps sides
				// every round.
				penaltiesLeft = 10;
				minute = 0;
				matchTicks = 0;
				updateClock();
				System.out.println("***************penaltissssss");
				updateScoreText();
				nextPenaltyRound();
				return;
			}
			endMatch();
			return;
		case 5:
			if (homePenalties == awayPenalties)
				System.out.println("********MUERTE S\u00daBITA");
		case 6:
			// Fall-through from case 5 leaves period at 7, so it is clamped back to 6 and every
			// later sudden-death round reuses case 6.
			if (period > 6) {
				period = 6;
			}
			if (homePenalties == awayPenalties) {
				// Two penalties, one per side, since each round swaps sides. The timer at the end
				// of update calls advancePeriod again when both are used.
				penaltiesLeft = 2;
				nextPenaltyRound();
				return;
			}
			endMatch();
			break;
		default:
			break;
		}
	}

	// -------------------------------------------------------
	// Player utility helpers
	// -------------------------------------------------------

	// Counts players on a team that are not flagged 0x40, optionally filtered by role
	public static final int countPlayers(int team, int filterRole) {
		int count = 0;
		for (int i = players.length - 1; i >= 0; i--) {
			Player p;
			if ((p = players[i]).team == team && (filterRole == -1 || p.role == filterRole) && (p.flags & 0x40) == 0)
				count++;
		}
		return count;
	}

	// Fills the role of a player leaving the pitch with a teammate from another line
	// (roles: 1 = forward, 2 = midfielder, 4 = defender)
	public static final void switchPosition(Player p) {
		// 66560 is 260 pixels in Q8, toward the touchline the player is nearer to.
		p.homePoint.x = (p.position.x > 0) ? 66560 : -66560;
		// A role is refilled only when this player was the last one left in it.
		if (countPlayers(p.team, p.role) > 1)
			return;
		int newRole = 0;
		switch (p.role) {
		case 1:
			if (countPlayers(p.team, 2) > 2) {
				System.out.println("MEDIO a DELANTERO");
				newRole = 2;
				break;
			}
			System.out.println("DEFENSA a DELANTERO");
			newRole = 4;
			break;
		case 2:
			if (countPlayers(p.team, 4) > 2) {
				System.out.println("DEFENSA a MEDIO");
				newRole = 4;
				break;
			}
			System.out.println("DELANTERO a MEDIO");
			newRole = 1;
			break;
		case 4:
			if (countPlayers(p.team, 2) > 2) {
				System.out.println("MEDIO a DEFENSA");
				newRole = 2;
				break;
			}
			System.out.println("DELANTERO a DEFENSA");
			newRole = 1;
			break;
		default:
			break;
		}
		Player replacement;
		(replacement = Player.findTeammate(p.team, newRole, null, false)).role = p.role;
		replacement.startX = p.startX;
		replacement.startY = p.startY;
	}

	// Plays a whistle sound effect if audio is enabled
	public static final void playWhistle(int loops) {
		if (App.soundEnabled)
			GameCanvas.canvas.play(whistle, loops);
	}

	// Swaps team sides for the start of the next period
	private static void swapSides() {
		teamsSwapped = !teamsSwapped;
		for (int x = 0; x < players.length; x++) {
			Player p;
			if ((p = players[x]).team <= 2)
				p.startY = -p.startY;
		}
		ballOwner = null;
		kickoffPlayer = Player.findTeammate(getHomeSide(), 1, null, false);
		setState((byte) 2, (byte) 1, 32);
		savedBallX = 0;
		savedBallY = 0;
		playWhistle(3);
		iconTimer = 32;
		iconIndex = 20;
	}

	// Ends the match and transitions to full-time display
	public static final void endMatch() {
		playWhistle(3);
		setState((byte) 100, (byte) 1, 48);
	}

	// Sets up the next penalty shootout round (swaps sides, positions ball)
	private static void nextPenaltyRound() {
		System.out.println("quedan " + penaltiesLeft + " penaltis");
		teamsSwapped = !teamsSwapped;
		for (int x = 0; x < players.length; x++) {
			Player p;
			if ((p = players[x]).team <= 2)
				p.startY = -p.startY;
		}
		ballOwner = null;
		int side = getHomeSide();
		setState((byte) 8, (byte) 1, 16);
		kickoffPlayer = Player.findTeammate(side, 1, null, false);
		savedBallX = 0;
		// The ball is placed on the penalty spot at the kicker's end, with X at the centre.
		savedBallY = kickoffPlayer.mirrorY(54784);
		suddenDeathTimer = 32;
	}

	// Sets the match state and substate, updates the state timer
	public static final void setState(byte state, byte subState, int timer) {
		MatchScreen.state = state;
		MatchScreen.subState = subState;
		stateTimer = (short) timer;
		switch (MatchScreen.subState) {
		case 2:
			// Sub-state 2 blocks the kick until the players have walked to their positions.
			waitingForKick = true;
			return;
		case 3:
			if (state == 8) {
				penaltyStep = 0;
				penaltyAimY = 0;
				penaltyAimX = 0;
				aimDelta = 0;
			}
			break;
		case 4:
			playWhistle(1);
			iconTimer = (byte) stateTimer;
			iconIndex = 19;
			return;
		default:
			break;
		}
	}

	// Applies the charged power, requested angle, and ball velocity to the kick
	private void applyKick(int power) {
		if (controlledPlayer == ballOwner) {
			kickZone = 1;
			if (quickTap) {
				if (power < 1280) {
					// Precedence: this is (1280 + maxSpeed) >> 1. For maxSpeed 1024 that gives
					// 1152, a weak lofted kick.
					power = 1280 + controlledPlayer.maxSpeed >> 1;
					kickZone = 2;
				} else
					kickZone = 0;
				ballOwner.kickTowards(power, kickZones[kickZone]);
			} else if (power < 1280) {
				if (nearestFreePlayer == null) {
					int weakPower = 1280 + controlledPlayer.maxSpeed >> 1;
					ballOwner.kickTowards(weakPower, kickZones[kickZone]);
				} else
					passBall();
			} else if (state == 5) {
				ballOwner.dest.set(ballVelocity);
				ballOwner.dest.scale(power);
				ballOwner.pickAction();
				ballKicked = 1;
				ballOwner.flags |= 0x10;
			} else
				ballOwner.kickTowards(power, kickZones[kickZone]);
		}
		// Consumes the fire bits so the same press cannot trigger a second kick on the next frame.
		GameCanvas.canvas.keys &= ~0x1010;
	}

	// Passes the ball to the nearest free teammate
	private void passBall() {
		if (controlledPlayer == ballOwner && nearestFreePlayer != null) {
			shotCooldown = 0;
			ballOwner.passTo(nearestFreePlayer);
			GameCanvas.canvas.keys &= ~0x1010;
		}
		chargeLevel = 0;
	}

	// -------------------------------------------------------
	// Input handling -- per frame, reads canvas.keys bitmask
	// Branches: penalty aiming, ball steering, normal play
	// -------------------------------------------------------
	private void handleInput() {
		short keys = GameCanvas.canvas.keys;
		// Penalty aiming: the first confirm fixes X, the second fixes Y and shoots. Clearing
		// aimDelta makes the Y oscillation pick a fresh speed.
		if (state == 8 && subState == 3) {
			if ((keys & 0x1010) != 0) {
				if (++penaltyStep == 2) {
					System.out.println("penalti: " + penaltyAimX + "," + penaltyAimY);
					// Target X is the aim in Q8. Y is the goal line on the kicker's side. The Y
					// aim is passed as the shot's elevation.
					Player.tmpPoint.set(penaltyAimX << 8, controlledPlayer.mirrorY(73728));
					shotCooldown = 10;
					controlledPlayer.shootAt(Player.tmpPoint, penaltyAimY);
					setState((byte) 1, (byte) 0, 0);
				} else
					aimDelta = 0;
				GameCanvas.canvas.keys &= ~0x1010;
			}
			return;
		}
		shotRequested = false;
		quickTap = false;
		// pressStartTime is set on fire-key release. A new press while it is pending counts as a
		// quick tap. Otherwise the shot fires 50 ms after the release.
		if (pressStartTime != 0L) {
			if ((keys & 0x1010) != 0) {
				shotRequested = true;
				quickTap = true;
				pressStartTime = 0L;
			} else if (System.currentTimeMillis() - pressStartTime > 50L) {
				shotRequested = true;
				pressStartTime = 0L;
			}
		}
		// During the shoot-out only the penalty-aim branch above accepts input.
		if (period >= 5)
			return;
		if (autoPlay)
			return;
		// The user acts only in open play, or at a ready set piece where the controlled player is
		// the taker.
		if (state != 1 && (subState != 3 || kickoffPlayer != controlledPlayer))
			return;
		// -- Steer the ball in flight after a shot
		if (shotCooldown != 0 && ballOwner == null) {
			int steerX = 0;
			int steerY = 0;
			// Each direction is tested on two key bits. In flight the ball gets a fixed nudge of
			// 102 per frame on each axis.
			if ((keys & 0x101) != 0) {
				steerY = -102;
			} else if ((keys & 0x202) != 0) {
				steerY = 102;
			}
			if ((keys & 0x404) != 0) {
				steerX = -102;
			} else if ((keys & 0x808) != 0) {
				steerX = 102;
			}
			ball.velocity.x += steerX;
			ball.velocity.y += steerY;
			return;
		}
		// -- Normal on-foot controls
		boolean canAct = (controlledPlayer.stepFlags & 4) != 0;
		if (controlledPlayer.position.z == 0) {
			if (canAct && shotCooldown == 0) {
				int direction = 0;
				if (state != 5) {
					if ((keys & 0x101) != 0) {
						direction = 8;
					} else if ((keys & 0x202) != 0) {
						direction = 4;
					}
					if ((keys & 0x404) != 0) {
						direction |= 2;
					} else if ((keys & 0x808) != 0) {
						direction |= 1;
					}
				}
				if (autoRun && direction == 0) {
					// Keep the direction matching the current facing angle
					for (direction = aimAngles.length - 1; aimAngles[direction] != controlledPlayer.angle; direction--)
						;
				}
				if (direction != 0) {
					switch (state) {
					case 1:
						controlledPlayer.kick(aimAngles[direction], controlledPlayer.runSpeed, 11, true);
						break;
					case 3:
						controlledPlayer.kick(aimAngles[direction], 0, 51, true);
						break;
					default:
						controlledPlayer.kick(aimAngles[direction], 0, 1, true);
						break;
					}
				} else {
					if (!autoRun) {
						controlledPlayer.targetAngle = controlledPlayer.angle;
					}
					if (state != 3) {
						controlledPlayer.setAction(1);
					} else {
						controlledPlayer.setAction(51);
					}
					// Stops the horizontal run but keeps vertical speed, so a jump still lands.
					controlledPlayer.velocity.set(0, 0, controlledPlayer.velocity.z);
				}
			}
			if ((shotRequested || (keys & 0x1010) != 0) && canAct) {
				switch (controlledPlayer.action) {
				case 1:
				case 11:
				case 51:
					if (controlledPlayer == ballOwner) {
						if (state == 5) {
							ballVelocity.set(0, controlledPlayer.mirrorY(59904), 0);
							ballVelocity.subtract(ball.position);
							ballVelocity.setLength(256);
							shotCooldown = 20;
						} else {
							shotCooldown = 10;
							// Horizontal direction from the facing angle: cosine for X, minus sine
							// for Y, since screen Y grows downward. The elevation cosine then
							// scales it and the elevation sine becomes Z.
							ballVelocity.set(sinTable[controlledPlayer.angle + 90], -sinTable[controlledPlayer.angle], 0);
						}
						ballVelocity.scale(sinTable[kickZones[kickZone] + 90]);
						ballVelocity.z = sinTable[kickZones[kickZone]];
						// Charging starts at 1024 on the first held frame and adds 128 per frame.
						// With maxSpeed 1536 the kick fires on its own on the fifth frame (1024,
						// 1152, 1280, 1408, 1536). Releasing earlier fires at the level reached.
						if (!shotRequested && (keys & 0x1010) != 0) {
							if (chargeLevel == 0)
								chargeLevel = 1024;
							else
								chargeLevel += 128;
						}
						if (!shotRequested && chargeLevel < controlledPlayer.maxSpeed)
							break;
						applyKick(chargeLevel);
						GameCanvas.canvas.keys &= ~0x1010;
						break;
					}
					if ((keys & 0x1010) != 0) {
						// A ball higher than 3840 is headed, a lower one is chased.
						if (ball.position.z > 3840)
							controlledPlayer.header(0);
						else
							controlledPlayer.chaseBall();
						GameCanvas.canvas.keys &= ~0x1010;
					}
					break;
				default:
					break;
				}
				return;
			}
		} else if ((keys & 0x1010) != 0 && ball.position.z > 2048
				&& (controlledPlayer.position.z > 2560 || controlledPlayer.velocity.z > 0)) {
			switch (controlledPlayer.action) {
			case 91:
			case 101:
			case 111:
				if (controlledPlayer.velocity.x == 0 && controlledPlayer.velocity.y == 0) {
					int direction;
					for (direction = aimAngles.length - 1; aimAngles[direction] != controlledPlayer.angle; direction--)
						;
					// Clears the ball only when a standing player faces its own end, is deeper
					// than 48640 and is within 30720 of the centre line. Otherwise it intercepts.
					if ((controlledPlayer.team == 1 && (direction & 4) != 0 && controlledPlayer.position.y < -48640
							|| controlledPlayer.team == 2 && (direction & 8) != 0 && controlledPlayer.position.y > 48640)
							&& Math.abs(controlledPlayer.position.x) < 30720) {
						controlledPlayer.clearBall();
						return;
					}
					controlledPlayer.interceptBall();
					break;
				}
				controlledPlayer.shootBall();
				return;
			default:
				break;
			}
		}
	}

	// Main per-frame game update: input, AI, physics, transitions
	public final void update() {
		// Pause key: leave to the menu
		if ((GameCanvas.canvas.keys & 0x2000) != 0) {
			// Set before leaving so onLeave keeps the players and hide keeps the pitch object for
			// resuming.
			returningToMenu = true;
			App.setState((byte) 1);
			App.selectionScreen.enterMenu((byte) 12);
			return;
		}

		// Process all player input this frame
		handleInput();

		// Scan all players for: nearest to ball, nearest teammate, nearest opponent, nearest free teammate
		int distBall = Integer.MAX_VALUE;
		Player playerNearBall = null;
		int distTeammate = Integer.MAX_VALUE;
		Player nearestTeammate = null;
		int distOpponent = Integer.MAX_VALUE;
		Player nearestOpponent = null;
		int distFree = Integer.MAX_VALUE;
		nearestFreePlayer = null;
		int length = players.length;
		for (int x = 0; x < length; x++) {
			Player p;
			(p = players[x]).updateAi();
			p.update();
			if (p.team < 3 && (p.flags & 0x40) == 0) {
				int dist;
				if ((dist = p.position.distanceSquared(ball.position)) < distBall && (ballOwner == null || ballOwner != p)) {
					distBall = dist;
					playerNearBall = p;
				}
				if (p.team == controlledPlayer.team && (ballOwner == null || ballOwner.team != controlledPlayer.team)
						&& (passReceiver == null || passReceiver.team != controlledPlayer.team)) {
					if (p.cooldown != 0) {
						// Players on cooldown only win while no candidate lies within 262144 (512
						// squared). A ready player within that range replaces one on cooldown even
						// if it is farther away.
						if (dist < distTeammate && distTeammate > 262144) {
							distTeammate = dist;
							nearestTeammate = p;
						}
					} else if (dist < distTeammate || (dist < 262144 && nearestTeammate.cooldown != 0)) {
						distTeammate = dist;
						nearestTeammate = p;
					}
				}
				if (dist < distOpponent && p.team == activeOpponent.team && (ballOwner == null || ballOwner.team != activeOpponent.team)) {
					distOpponent = dist;
					nearestOpponent = p;
				}
				if (p.team == controlledPlayer.team && dist < distFree && controlledPlayer.canSee(p)) {
					distFree = dist;
					nearestFreePlayer = p;
				}
			}
		}

		// -- Move on once every player has reached its position
		if (subState == 2) {
			boolean allInPlace = true;
			for (int i = players.length - 1; i >= 0; i--) {
				Player p;
				if ((p = players[i]).team <= 3 && (p.phase != 2 || p.angle != p.targetAngle)) {
					allInPlace = false;
					break;
				}
			}
			if (allInPlace)
				switch (state) {
				case 2:
				case 5:
				case 8:
				case 9:
					setState(state, (byte) 4, 16);
					break;
				case 7:
					if (wallPlayersLeft < 3) {
						setState(state, (byte) 3, 0);
						break;
					}
					setState(state, (byte) 4, 16);
					break;
				default:
					setState(state, (byte) 3, 0);
					break;
				}
		}
		if (subState == 2)
			waitingForKick = false;
		if (passReceiver != null && passReceiver.role != 8 && passReceiver.team == controlledPlayer.team)
			nearestTeammate = passReceiver;

		if (cycleCounter != 0)
			cycleCounter--;
		else
			cycleCounter = 8;

		// Ball pickup needs the ball within 1536 of the player on both axes and between 768 below
		// and 4096 above the player's height. Taking it from an owner also requires the challenger
		// to be moving.
		if ((ballOwner == null || playerNearBall.team != ballOwner.team) && playerNearBall.cooldown == 0
				&& ((playerNearBall.flags & 0x10) == 0 && state == 1
						|| subState != 1 && playerNearBall == kickoffPlayer && playerNearBall.phase == 2)
				&& Math.abs(ball.position.x - playerNearBall.position.x) < 1536
				&& Math.abs(ball.position.y - playerNearBall.position.y) < 1536
				&& ball.position.z >= playerNearBall.position.z - 768
				&& ball.position.z <= playerNearBall.position.z + 4096
				&& (ballOwner == null || playerNearBall.velocity.x != 0 || playerNearBall.velocity.y != 0))
			playerNearBall.contestBall();

		// -- Switch the controlled/opponent player if another is closer
		if (state == 1 || subState == 3) {
			if (nearestTeammate != null && nearestTeammate != controlledPlayer
					&& (nearestTeammate == ballOwner || nearestTeammate == passReceiver
							|| nearestTeammate.role != 8 && controlledPlayer.position.distanceSquared(ball.position) > 230400)) {
				controlledPlayer.phase = 2;
				controlledPlayer = nearestTeammate;
				controlledPlayer.phase = 1;
				if ((controlledPlayer.stepFlags & 4) != 0)
					controlledPlayer.setAction(1);
			}
			if (nearestOpponent != null && nearestOpponent != activeOpponent) {
				activeOpponent.phase = 2;
				activeOpponent = nearestOpponent;
				activeOpponent.phase = 2;
				if ((activeOpponent.stepFlags & 4) != 0)
					activeOpponent.setAction(1);
			}
		}
		if (ballOwner != null) {
			ball.position.set(ballOwner.position);
			// The ball is carried with its owner every frame, at a fixed offset.
			ball.position.add(Player.ballOffset);
		}
		// -- Penalty shoot-out: start the next round once the delay has run out
		if (period >= 5 && state != 8 && suddenDeathTimer != 0 && --suddenDeathTimer == 0) {
			// Counts down only after the kick, once state has left 8, for example through
			// scoreGoal. An empty budget hands control back to advancePeriod to decide the result.
			if (--penaltiesLeft != 0)
				nextPenaltyRound();
			else
				advancePeriod();
		}
		// -- State timer: wait for all players to stand still, then advance the sub-state
		if (state != 1 && stateTimer > 0 && --stateTimer == 0) {
			boolean allStill = true;
			for (int i = players.length - 1; i >= 0; i--) {
				Player p;
				if ((p = players[i]).team <= 3 && (p.action != 1 && p.action != 121 && p.action != 51
						|| p.velocity.x != 0 || p.velocity.y != 0 || p.velocity.z != 0)) {
					allStill = false;
					break;
				}
			}
			if (allStill) {
				// With nobody on the ball, it is put back on the saved set-piece spot. Otherwise
				// the owner's position becomes the new spot.
				if (ballOwner == null) {
					ball.position.set(savedBallX, savedBallY, 0);
					ball.velocity.set(0, 0, 0);
				} else {
					savedBallX = ballOwner.position.x;
					savedBallY = ballOwner.position.y;
				}
				int nextSubState = 0;
				// Sub-state 1 leads to 2 (walk to positions) and 4 (whistle) leads to 3 (ready).
				// Every other sub-state drops to 0. At full time, sub-state 1 leaves for the
				// results menu instead.
				switch (subState) {
				case 1:
					if (state != 100) {
						nextSubState = 2;
						break;
					}
					App.setState((byte) 1);
					App.selectionScreen.enterMenu((byte) 11);
					break;
				case 4:
					nextSubState = 3;
					break;
				default:
					break;
				}
				setState(state, (byte) nextSubState, 0);
			} else
				stateTimer++;
		}
		// -- Penalty aiming: oscillate the aim markers
		if (state == 8 && subState == 3) {
			if (penaltyStep == 0) {
				if (aimDelta == 0)
					aimDelta = (byte) (8 + (20 - kickoffPlayer.zoneRow >> 1));
				penaltyAimX += aimDelta;
				if (penaltyAimX > 51) {
					aimDelta = (byte) (-aimDelta);
					penaltyAimX = 51;
				}
				if (penaltyAimX < -51) {
					aimDelta = (byte) (-aimDelta);
					penaltyAimX = -51;
				}
			} else if (penaltyStep == 1) {
				if (aimDelta == 0) {
					aimDelta = (byte) (5 + (20 - kickoffPlayer.zoneRow >> 1));
				}
				penaltyAimY += aimDelta;
				if (penaltyAimY > 50) {
					aimDelta = (byte) (-aimDelta);
					// After the sign flip aimDelta is negative, so the value lands one step inside
					// the 0..50 range rather than on the edge.
					penaltyAimY = 50 + aimDelta;
				}
				if (penaltyAimY < 0) {
					aimDelta = (byte) (-aimDelta);
					penaltyAimY = aimDelta;
				}
			}
		}
		if (ballOwner == null)
			chargeLevel = 0;
		if (shotCooldown != 0)
			shotCooldown--;

		// -- Advance match clock during normal play
		if (state == 1 && period < 5) {
			matchTicks++;
			// The clock scales ticks so that matchMinutes * 960 ticks reach 90 minutes. With
			// matchMinutes = 5 that is 4800 ticks. At 2400 ticks, 86400 * 2400 / 4800 = 43200, and
			// 43200 / 960 gives minute 45.
			int scaledTime = matchTicks != 0 ? 86400 * matchTicks / (matchMinutes * 60 * 16) : 0;
			int newMinute;
			// Period changes fire only on the tick where the minute value changes, so minute 45 or
			// 90 ends a half exactly once.
			if ((newMinute = scaledTime / 960) != minute) {
				minute = newMinute;
				updateClock();
				if (period < 3) {
					if (minute == 45 || minute == 90) {
						advancePeriod();
						return;
					}
				} else if (period < 5 && (minute == 15 || minute == 30))
					advancePeriod();
			}
		}
	}

	// Draws the marker showing where the charged shot will land
	private void drawPowerIndicator(Graphics g) {
		if (chargeLevel > 1280 && ballOwner != null) {
			int dx = ballVelocity.x * chargeLevel >> 8;
			int dy = ballVelocity.y * chargeLevel >> 8;
			int dz = ballVelocity.z * chargeLevel >> 8;
			int range = 856 * dz >> 8;
			dx = dx * range >> 8;
			dy = dy * range >> 8;
			int targetX = ball.position.x + dx >> 8;
			int targetY = ball.position.y + dy >> 8;
			ballSprites.drawFrame(g, 9, pitch.screenX(targetX), pitch.screenY(targetY), 0);
		}
	}

	// Updates visibility flags and draws all visible players, the ball and pitch objects
	private void drawField(Graphics g) {
		// Culling margins in Q8: 5 pixels on each side, 3 above and 20 below, so sprites standing
		// below the view edge stay visible.
		int minX = pitch.scrollOffsetX - 5 << 8;
		int maxX = pitch.scrollMaxX + 5 << 8;
		int minY = pitch.scrollOffsetY - 3 << 8;
		int maxY = pitch.scrollMaxY + 20 << 8;
		int length = players.length;

		g.setClip(0, 0, screenWidth, screenHeight);
		drawPowerIndicator(g);
		for (int x = 0; x < length; x++) {
			Player p = players[x];
			int screenX = pitch.drawX + (p.position.x >> 8);
			int screenY = pitch.drawY + (p.position.y >> 8);
			int height = p.position.z >> 8;
			if (p.team == 10) {
				// The ball is always drawn and always marked visible. Its shadow frame grows with
				// height up to frame 7.
				p.flags |= 8;
				int shadowFrame = Math.min((height >> 3) + 1, 3);
				ballSprites.drawFrame(g, 4 + shadowFrame, screenX, screenY, 0);
				ballSprites.drawFrame(g, 10, screenX, screenY - height, 0);
			} else if (p.team == 20) {
				SpriteData frame = ballSprites.frames[p.spriteFrame];
				int left = (p.position.x >> 8) - frame.anchorX;
				int right = left + frame.width - 1;
				int top = (p.position.y >> 8) - frame.anchorY;
				int bottom = top + frame.height - 1;
				if (left <= pitch.scrollMaxX && right >= pitch.scrollOffsetX
						&& top <= pitch.scrollMaxY && bottom >= pitch.scrollOffsetY) {
					p.flags |= 8;
				} else {
					p.flags &= ~8;
				}
				ballSprites.drawFrame(g, p.spriteFrame, screenX, screenY - height, 0);
			} else if (p.position.x >= minX && p.position.x <= maxX && p.position.y >= minY && p.position.y <= maxY) {
				p.flags |= 8;
				int shadowSize = Math.min(height >> 3, 3);
				ballSprites.drawFrame(g, 4 + shadowSize, screenX, screenY, 0);
				if ((state == 1 || subState == 3) && (!autoPlay && p == controlledPlayer || autoPlay && p == ballOwner)) {
					ballSprites.drawFrame(g, 3, screenX, screenY, 0);
				}
				if (p.role != 8) {
					if (p.team == 1) {
						Player.playerSprite.drawFrame(g, p.spriteFrame, screenX, screenY - height, p.mirror);
					} else {
						Player.playerSpriteAlt.drawFrame(g, p.spriteFrame, screenX, screenY - height, p.mirror);
					}
				} else {
					Player.keeperSprite.drawFrame(g, p.spriteFrame, screenX, screenY - height, p.mirror);
				}
				if ((p.flags & 7) != 0) {
					ballSprites.drawFrame(g, 23, screenX, screenY - height - 18, 0);
					// The low three bits count down the frames that frame 23 stays above the
					// player. Because they are non-zero, the decrement touches only them, for
					// example 0x0B becomes 0x0A.
					p.flags--;
				}
				if (!autoPlay && (state == 1 || subState == 3) && p == nearestFreePlayer && controlledPlayer == ballOwner) {
					ballSprites.drawFrame(g, 9, screenX, screenY, 0);
				}
			} else {
				p.flags &= ~8;
			}
		}
	}

	// Renders a centered text box into an image buffer (border + inner fill + text)
	private static void drawTextBox(String text, Image box) {
		int boxWidth = box.getWidth();
		int boxHeight = box.getHeight();
		Graphics g = box.getGraphics();
		g.setColor(17534);
		g.fillRect(0, 0, boxWidth, 1);
		g.fillRect(0, boxHeight - 1, boxWidth, 1);
		g.setColor(0);
		g.fillRect(0, 1, boxWidth, 1);
		g.fillRect(0, boxHeight - 2, boxWidth, 1);
		g.setColor(1056126);
		g.fillRect(0, 2, boxWidth, boxHeight - 4);
		font.drawString(g, text, box.getWidth() >> 1, 1, 1);
	}

	// Regenerates the clock string ("min. N") and redraws the clock image
	private static void updateClock() {
		clockText = "min. " + minute;
		drawTextBox(clockText, clockImage);
	}

	// Regenerates scoreText and headerText, redraws the header image
	public static void updateScoreText() {
		if (period < 5) {
			scoreText = homeGoals + "-" + awayGoals;
		} else {
			scoreText = homePenalties + "-" + awayPenalties;
		}
		headerText = homeName + ' ' + scoreText + ' ' + awayName;
		drawTextBox(headerText, headerImage);
	}

	// Renders the clock box at the top-left and the score box at the top-right
	private void drawHeader(Graphics g) {
		g.drawImage(clockImage, 0, 5, 0);
		ballSprites.drawFrame(g, 24, clockImage.getWidth(), 5, 0);
		g.drawImage(headerImage, screenWidth - headerImage.getWidth(), 5, 0);
		ballSprites.drawFrame(g, 2, screenWidth - headerImage.getWidth(), 5, 0);
	}

	// Handles a goal being scored: increment score, then kick-off for the other team
	public static void scoreGoal(int scorer) {
		if (period < 5) {
			if (scorer == 1)
				homeGoals++;
			else
				awayGoals++;
		} else if (scorer == 1)
			homePenalties++;
		else
			awayPenalties++;
		updateScoreText();
		if (period < 5) {
			kickoffPlayer = Player.findTeammate(scorer == 1 ? 2 : 1, 1, null, false);
			setState((byte) 9, (byte) 1, 48);
			savedBallX = 0;
			savedBallY = 0;
			ballOwner = null;
			return;
		}
		// In the shoot-out a goal only ends the kick. State 0 lets the round timer in update start
		// the next one.
		setState((byte) 0, (byte) 0, 0);
	}

	// Draws arrows at the screen edge pointing to off-screen teammates
	private void drawOffscreenArrows(Graphics g) {
		if (period >= 5) {
			return;
		}
		if (!autoPlay) {
			for (int x = players.length - 1; x >= 0; x--) {
				Player p;
				if (controlledPlayer.team == (p = players[x]).team
						&& ((p.flags & 8) == 0 || p.position.y > pitch.scrollMaxY << 8)
						&& (p == controlledPlayer || p.position.distanceSquared(ball.position) < viewRangeSq)) {
					SpriteLoader arrows;
					if ((controlledPlayer == ballOwner && p == nearestFreePlayer)
							|| (controlledPlayer != ballOwner && p == controlledPlayer)) {
						arrows = arrowSprites;
					} else
						arrows = arrowPaletteSprites;

					int arrowX = pitch.drawX + (p.position.x >> 8);
					int arrowY = pitch.drawY + (p.position.y >> 8);
					// Same bit layout as the direction keys (1 right, 2 left, 4 down, 8 up), so
					// arrowFrames maps it straight to an arrow frame.
					int direction = 0;
					if (arrowX < 0) {
						arrowX = 0;
						direction = 2;
					} else if (arrowX >= screenWidth) {
						arrowX = screenWidth - 1;
						direction = 1;
					}
					if (arrowY < 0) {
						arrowY = 0;
						direction |= 8;
					} else if (arrowY >= screenHeight) {
						arrowY = screenHeight - 1;
						direction |= 4;
					}
					arrows.drawFrame(g, arrowFrames[direction], arrowX, arrowY, 0);
				}
			}
		}
	}

	// Main paint entry point -- camera scroll, depth-sort, draw field + HUD
	public final void paint(Graphics g) {
		boolean resized = false;
		// A view width of 0 means the map was never sized. The resize happens once, and the flag
		// lets scrollTo jump straight to the target.
		if (pitch.viewWidth == 0) {
			pitch.resize(screenWidth, screenHeight);
			resized = true;
		}
		int cameraSpeed;
		int cameraX;
		int cameraY;
		if (subState != 2 && subState != 3) {
			if (ballOwner == null) {
				cameraX = ball.position.x >> 8;
				cameraY = ball.position.y >> 8;
				cameraSpeed = 7;
			} else {
				cameraX = ballOwner.position.x >> 8;
				cameraY = ballOwner.position.y >> 8;
				cameraSpeed = (ballOwner.runSpeed >> 8) + 1;
			}
		} else {
			cameraX = savedBallX >> 8;
			cameraY = savedBallY >> 8;
			cameraSpeed = 10;
		}
		if (state == 8) {
			// Shifts the camera 3/8 of the screen height toward the kicker's side. For a height of
			// 208 that is 78 pixels.
			cameraY += kickoffPlayer.mirrorY(3 * (screenHeight >> 1 >> 2));
		}

		pitch.scrollTo(App.approach(pitch.camOffsetX, cameraX, cameraSpeed), App.approach(pitch.camOffsetY, cameraY, cameraSpeed), resized);
		pitch.paint(g, 0, 0);
		sortPlayersByDepth();
		drawField(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		drawHeader(g);
		switch (state) {

		case 2:
		case 100:
			if (subState != 3) {
				numberFont.drawString(g, scoreText, screenWidth >> 1, screenHeight >> 2, 17);
			}
			break;
		case 8:
			if (!autoPlay && subState == 3 && kickoffPlayer == controlledPlayer && penaltyStep < 2) {
				int aimX = pitch.screenX(controlledPlayer.position.x >> 8);
				int aimY = pitch.screenY(controlledPlayer.position.y >> 8);
				if (penaltyStep >= 0) {
					ballSprites.drawFrame(g, 11, aimX, aimY + 10, 0);
					// Maps the aim range of -51..51 onto a 16-pixel marker offset.
					int offsetX = 16 * penaltyAimX / 51;
					arrowSprites.drawFrame(g, arrowFrames[8], aimX + offsetX, aimY + 10 + 4, 0);
					if (penaltyStep == 1) {
						ballSprites.drawFrame(g, 12, aimX + 15, aimY, 0);
						int offsetY = 16 * penaltyAimY / 50;
						arrowSprites.drawFrame(g, arrowFrames[2], aimX + 15 + 4, aimY - offsetY, 0);
					}
				}
			}
			break;
		case 9:
			if (subState != 1 && subState != 2) {
				break;
			}
			ballSprites.drawFrame(g, 1, screenWidth >> 1, (screenHeight >> 1) - 5, 0);
			numberFont.drawString(g, scoreText, screenWidth >> 1, (screenHeight >> 1) + 5, 1);
			break;
		default:
			break;
		}

		// Draw the whistle icon if active
		if (iconTimer != 0) {
			ballSprites.drawFrame(g, iconIndex, screenWidth >> 1, 0, 0);
			iconTimer--;
		}
		drawOffscreenArrows(g);
	}

	// -------------------------------------------------------
	// Depth sorting (one bubble pass on Y position for 2D depth illusion)
	// -------------------------------------------------------
	private static void sortPlayersByDepth() {
		// A single bubble pass per paint, not a full sort: each pass moves an entry at most one
		// slot toward the front, so the order settles over a few frames. It reorders the shared
		// players array, so after the first sort no index marks a team, the ball or a marker.
		for (int x = players.length - 1; x != 0; x--) {
			if (players[x].position.y < players[x - 1].position.y) {
				Player swap = players[x];
				players[x] = players[x - 1];
				players[x - 1] = swap;
			}
		}
	}
}
