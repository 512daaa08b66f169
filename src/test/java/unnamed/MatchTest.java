/*
 * Plays a Friendly from kick-off to full time, with later tests starting new ones. The tests run
 * in name order on the match that the class setup starts. Physics tests call freeze to stop the
 * loop and then step the ball by hand, and resume restarts the loop after every test. Positions
 * and speeds use 8 fractional bits, so 286 << 8 is 286 units and a velocity of -1024 moves 4 units
 * per update.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.App;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * a_ needs the match still at kick-off, and e_ ends it, so f_ and g_ each start a new one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    @BeforeClass
    public static void start() {
        GameDriver.startToMenu();
        GameDriver.newGame(1);
        GameDriver.launchMatch();
    }

    /** Stops the game loop, so that a test can move the ball and step it alone. */
    private static void freeze() {
        GameCanvas.canvas.running = false;
        // Waiting three frames lets an update that is already running finish before the test
        // changes the match.
        GameDriver.sleep(3 * GameCanvas.canvas.frameDelay);
        // State 1 is the one a_ waits for after the kick-off, so each ruling starts from that
        // state.
        MatchScreen.setState((byte) 1, (byte) 0, 0);
        MatchScreen.ballOwner = null;
        // With the ball loose and last touched by the controlled player, the side that put it out
        // is known.
        MatchScreen.lastTouch = MatchScreen.controlledPlayer;
    }

    /** Restarts the game loop that freeze() stopped, after a failed test too. */
    @After
    public void resume() {
        GameCanvas.canvas.running = true;
    }

    private static void kickBall(int x, int y, int z, int vx, int vy) {
        MatchScreen.ball.position.set(x, y, z);
        MatchScreen.ball.velocity.set(vx, vy, 0);
        // A single update both moves the ball and applies the out-of-play checks that the tests
        // then read.
        MatchScreen.ball.update();
    }

    @Test
    public void a_theKickerTurnsWithTheArrowsAndFireKicksOff() {
        Player kicker = MatchScreen.controlledPlayer;
        assertSame(MatchScreen.kickoffPlayer, kicker);
        GameDriver.hold(GameDriver.LEFT, 6);
        // Six frames of LEFT bring the kicker's target angle to 180.
        assertEquals(180, kicker.targetAngle);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil(() -> MatchScreen.state == 1, 5000);
        GameDriver.waitUntil(() -> MatchScreen.ball.position.x < 0, 5000);
    }

    @Test
    public void b_inMatchMenuResumesAndContinuesFromTheMainMenu() {
        Player[] players = MatchScreen.players;
        GameDriver.hold(GameDriver.SOFT_LEFT, 3);
        GameDriver.waitUntil(() -> Tournament.state == 12, 5000);
        assertEquals("Pause", App.hud.message);
        assertEquals("Tactics", App.selectionScreen.menuItems[1][0]);
        // The first pause row resumes; the same players array shows the match was resumed, not
        // rebuilt.
        GameDriver.menuPress(GameDriver.FIRE);
        GameDriver.waitUntil(() -> GameCanvas.canvas.screen == App.matchScreen, 5000);
        assertSame(players, MatchScreen.players);

        GameDriver.hold(GameDriver.SOFT_LEFT, 3);
        GameDriver.waitUntil(() -> Tournament.state == 12, 5000);
        // Two rows down in the pause menu leads to the main menu, whose Play entry then offers
        // Continue to return to the pause menu.
        GameDriver.menuPress(GameDriver.DOWN);
        GameDriver.menuPress(GameDriver.DOWN);
        GameDriver.menuPress(GameDriver.FIRE);
        assertSame(App.mainScreen, GameCanvas.canvas.screen);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Continue", App.mainScreen.menuItems[App.mainScreen.selectedItem]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil(() -> App.selectionScreen != null && Tournament.state == 12, 5000);
        GameDriver.menuPress(GameDriver.FIRE);
        GameDriver.waitUntil(() -> GameCanvas.canvas.screen == App.matchScreen, 5000);
        assertSame(players, MatchScreen.players);
    }

    @Test
    public void bb_tacticsEditorAppliesTheFormationToTheTeam() {
        GameDriver.hold(GameDriver.SOFT_LEFT, 3);
        GameDriver.waitUntil(() -> Tournament.state == 12, 5000);
        GameDriver.menuPress(GameDriver.DOWN);
        // The second pause row opens the tactics board, state 15.
        GameDriver.menuPress(GameDriver.FIRE);
        assertEquals(15, Tournament.state);
        MenuScreen board = App.selectionScreen.menuPanel;
        assertEquals("Edit", board.labels[board.selected]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        byte[] system = GameCanvas.canvas.loadBytes("/system.sys");
        // The formation value on the board matches byte 10 of the system resource.
        assertEquals(system[10], board.values[1][0]);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(board.editing);
        // RIGHT raises the edited value by one and the two soft-right presses apply it; a value of
        // 5 becomes 6, which lays out as 6 * 32 = 192.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals((system[10] + 1) * 32, MatchScreen.homeLayout[5]);
        // For rows 2 to 10, layout index row * 4 + 2 holds 288 - system[row - 1] * 32; row 2 reads
        // system[1] into index 10.
        for (int row = 2; row < 11; row++) assertEquals(288 - system[row - 1] * 32, MatchScreen.homeLayout[(row << 2) + 2]);
        // Layout values are whole units while startX has 8 fractional bits, hence the << 8.
        assertEquals(MatchScreen.homeLayout[5] << 8, Player.findPlayer(1, 2).startX);
        GameDriver.waitUntil(() -> Tournament.state == 12, 5000);
        GameDriver.menuPress(GameDriver.FIRE);
        GameDriver.waitUntil(() -> GameCanvas.canvas.screen == App.matchScreen, 5000);
    }

    @Test
    public void c_outOfPlayGivesGoalsCornersGoalKicksAndThrowIns() {
        freeze();
        int home = MatchScreen.homeGoals;
        // At x 0 the ball crosses the line between the posts, scores, and moves the match to state
        // 9.
        kickBall(0, -286 << 8, 0, 0, -1024);
        assertEquals("between the posts", home + 1, MatchScreen.homeGoals);
        assertEquals(9, MatchScreen.state);

        freeze();
        // At x -100 the ball passes wide; the controlled player touched it last, so it becomes a
        // goal kick.
        kickBall(-100 << 8, -286 << 8, 0, 0, -1024);
        assertEquals("wide, last touched by the attackers: goal kick", 4, MatchScreen.state);
        freeze();
        MatchScreen.lastTouch = Player.findPlayer(MatchScreen.getAwaySide(), 2);
        kickBall(-100 << 8, -286 << 8, 0, 0, -1024);
        assertEquals("wide, last touched by the defenders: corner", 5, MatchScreen.state);
        // The corner is taken from x -235 units (-235 << 8 = -60160).
        assertEquals(-60160, MatchScreen.savedBallX);

        freeze();
        // Crossing x 238 sideways gives a throw-in from x 240 units (61440), taken by the side
        // opposite the last toucher.
        kickBall(238 << 8, 0, 0, 1024, 0);
        assertEquals("over the touchline: throw-in", 3, MatchScreen.state);
        assertEquals(61440, MatchScreen.savedBallX);
        assertEquals(MatchScreen.getAwaySide(), MatchScreen.kickoffPlayer.team);
    }

    @Test
    public void d_theBallBouncesOffAPost() {
        freeze();
        // At x -47 units (-12032) and 5 units up, the ball meets a post and its y velocity turns
        // positive, with play going on.
        kickBall(-12032, -72000, 1280, 0, -1200);
        assertTrue("the post sends the ball back", MatchScreen.ball.velocity.y > 0);
        assertEquals(1, MatchScreen.state);
        freeze();
        // At x -30 units it passes the post and keeps moving away.
        kickBall(-30 << 8, -72000, 1280, 0, -1200);
        assertTrue("no post in the way", MatchScreen.ball.velocity.y < 0);
        freeze();
        MatchScreen.ball.position.set(0, -75000, 6000);
        MatchScreen.ball.velocity.set(0, -500, 1500);
        // A ball high above the goal line and rising hits the net roof: the trigger returns 0 and
        // turns the z velocity downward.
        assertEquals(0, TileMap.triggers[3].apply(MatchScreen.ball));
        assertTrue("the roof of the net sends a rising ball back down", MatchScreen.ball.velocity.z < 0);
    }

    @Test
    public void da_playersTurnAndKeepersDiveTowardsTheBall() {
        freeze();
        Player player = Player.findPlayer(1, 9);
        MatchScreen.ball.position.set(player.position.x + 4000, player.position.y + 500, 0);
        player.interceptBall();
        // With the ball 4000 along x and 500 along y from player 9, interceptBall sets his angle
        // to aimAngles[1].
        assertEquals("the ball is ahead to the right", MatchScreen.aimAngles[1], player.angle);

        // a high ball that reaches the keeper's line within this frame, to his side
        Player keeper = Player.findPlayer(MatchScreen.getAwaySide(), 1);
        // The sign of the keeper's own end; the ball sits 16 units to his side and 16 up, moving 4
        // units per update along y toward that end.
        int side = -keeper.mirrorY(1);
        keeper.position.set(0, side * 70000, 0);
        MatchScreen.ball.position.set(4096, side * 70000, 4096);
        MatchScreen.ball.velocity.set(0, side * 1024, 0);
        keeper.updateAi();
        assertEquals("he dives", 2, keeper.phase);
        assertTrue("towards the ball", keeper.velocity.x > 0);
    }

    /** Plays the rest of the match with the computer on both sides, fast; returns the periods it went through. */
    private static List<Integer> playToFullTime(boolean keepItDrawn) {
        List<Integer> periods = new ArrayList<>();
        MatchScreen.autoPlay = true;
        // Both sides play themselves and 1 ms frames run the match quickly.
        GameCanvas.canvas.frameDelay = 1;
        while (GameCanvas.canvas.screen == App.matchScreen) {
            // Copying the score before period 5 keeps the match level, so it runs on through extra
            // time and penalties.
            if (keepItDrawn && MatchScreen.period < 5) MatchScreen.homeGoals = MatchScreen.awayGoals;
            // A period is recorded only when it differs from the last one, so each period appears
            // once in the order reached.
            if (periods.isEmpty() || periods.get(periods.size() - 1) != MatchScreen.period) periods.add((int) MatchScreen.period);
            GameDriver.sleep(1);
        }
        // The frame delay is set to 61 ms afterwards, not back to the starting 50.
        GameCanvas.canvas.frameDelay = 61;
        MatchScreen.autoPlay = false;
        return periods;
    }

    @Test
    public void e_aDrawnKnockoutMatchGoesToExtraTimeThenPenalties() {
        MatchScreen.extraTimeAllowed = true;
        List<Integer> periods = playToFullTime(true);
        List<Integer> inOrder = new ArrayList<>(periods);
        java.util.Collections.sort(inOrder);
        // Sorting must leave the list as it was, so the periods only ever went forward.
        assertEquals(inOrder, periods);
        assertTrue(periods.toString(), periods.containsAll(java.util.Arrays.asList(2, 3, 4, 5)));
        // Unequal penalty counts mean the shoot-out produced a winner.
        assertNotEquals(MatchScreen.homePenalties, MatchScreen.awayPenalties);
        GameDriver.waitUntil(() -> Tournament.state == 11, 5000);
        GameDriver.menuPress(GameDriver.FIRE);
        assertSame(App.mainScreen, GameCanvas.canvas.screen);
    }

    @Test
    public void f_aFriendlyHasTwoHalvesAndItsResult() {
        GameDriver.newGame(1);
        GameDriver.launchMatch();
        // FIRE kicks off, as in a_, before the computer takes over.
        GameDriver.press(GameDriver.FIRE);
        List<Integer> periods = playToFullTime(false);
        assertEquals(java.util.Arrays.asList(1, 2, 3), periods);
        GameDriver.waitUntil(() -> Tournament.state == 11, 5000);
        // The first schedule entry holds home goals in bits 8–15 and away goals in bits 0–7; 2-1
        // gives 0x0201 there.
        int score = Tournament.schedule[0][0];
        assertEquals(MatchScreen.homeGoals, score >> 8 & 255);
        assertEquals(MatchScreen.awayGoals, score & 255);
        assertEquals("Result", App.hud.message);
        GameDriver.menuPress(GameDriver.FIRE);
        assertSame(App.mainScreen, GameCanvas.canvas.screen);
    }

    @Test
    public void g_quitFromTheMatchMenuEndsTheMidlet() {
        GameDriver.newGame(1);
        GameDriver.launchMatch();
        GameDriver.hold(GameDriver.SOFT_LEFT, 3);
        GameDriver.waitUntil(() -> Tournament.state == 12, 5000);
        // The fourth pause row quits, which ends the MIDlet.
        for (int i = 0; i < 3; i++) GameDriver.menuPress(GameDriver.DOWN);
        GameDriver.menuPress(GameDriver.FIRE);
        GameDriver.waitUntil(() -> GameCanvas.canvas.midlet == null, 5000);
    }
}
