/*
 * Plays a World Cup through its menus without playing the matches: results are written straight
 * into Tournament.scheduleTable, and nextRound acts as the result screen's select. The tests run
 * in name order on one tournament and each builds on what the one before left: group draw, menu
 * pages, save and load, being knocked out in a group, group standings, knockout pairing and
 * penalties, losing a knockout match, and winning the final. h_ then starts a Friendly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.App;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {
    @BeforeClass
    public static void start() {
        GameDriver.startToMenu();
        // Mode 0 is the World Cup, which opens its competition menu in state 3.
        GameDriver.newGame(0);
    }

    /**
     * Deep copy of the eight group tables and the knockout table, so later changes to
     * scheduleTable leave the copy alone; null rounds stay null.
     */
    private static int[][][] copyTables() {
        int[][][] copy = new int[9][][];
        for (int g = 0; g < 9; g++) {
            copy[g] = new int[Tournament.scheduleTable[g].length][];
            for (int r = 0; r < copy[g].length; r++) if (Tournament.scheduleTable[g][r] != null) copy[g][r] = Tournament.scheduleTable[g][r].clone();
        }
        return copy;
    }

    /** The result screen's select: the next round is reached. */
    private static void nextRound() {
        GameDriver.waitForMenu();
        Tournament.finished = false;
        // Clearing finished and forcing state 11 makes FIRE act as the result screen's select,
        // which moves the tournament on one round.
        Tournament.state = 11;
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void a_worldCupDrawsEightGroupsPlayingRoundRobin() {
        nextRound();
        nextRound();
        // After two advances the third group round, index 2, is current, and the menu shows it as
        // Round 3.
        assertEquals(2, Tournament.maxRound);
        assertEquals(28, Tournament.myTeam);
        // Teams 4g to 4g+3 form group g, so team 28 is in group 7, H.
        assertEquals(7, Tournament.myGroup);
        assertEquals("Round 3", App.selectionScreen.menuItems[0][2]);
        assertEquals("Group H", App.selectionScreen.menuItems[1][App.selectionScreen.menuSelection[1]]);
        for (int g = 0; g < 8; g++) {
            Set<Integer> pairs = new HashSet<>();
            for (int r = 0; r < 3; r++) {
                for (int m = 0; m < 2; m++) {
                    int home = Tournament.scheduleTable[g][r][m] >> 24, away = Tournament.scheduleTable[g][r][m] >> 16 & 255;
                    assertEquals(g, home >> 2);
                    assertEquals(g, away >> 2);
                    // min * 32 + max gives each unordered pair one key, since team ids are below
                    // 32; four teams have 6 pairs and 3 rounds of 2 matches must cover all of
                    // them.
                    pairs.add(Math.min(home, away) * 32 + Math.max(home, away));
                }
            }
            assertEquals("every team of group " + g + " meets every other once", 6, pairs.size());
        }
    }

    @Test
    public void b_fixturesAndStandingsOpenAndGoBack() {
        GameDriver.menuPress(GameDriver.DOWN);
        GameDriver.menuPress(GameDriver.DOWN);
        // Two rows down opens state 4 and three rows down opens state 5, which has an image;
        // soft-right returns to the menu each time.
        GameDriver.menuPress(GameDriver.FIRE);
        assertEquals(4, Tournament.state);
        GameDriver.menuPress(GameDriver.SOFT_RIGHT);
        assertEquals(3, Tournament.state);
        GameDriver.menuPress(GameDriver.DOWN);
        GameDriver.menuPress(GameDriver.DOWN);
        GameDriver.menuPress(GameDriver.DOWN);
        GameDriver.menuPress(GameDriver.FIRE);
        assertEquals(5, Tournament.state);
        assertNotNull(App.selectionScreen.infoImage);
        GameDriver.menuPress(GameDriver.SOFT_RIGHT);
        assertEquals(3, Tournament.state);
    }

    @Test
    public void c_aSavedTournamentLoadsBackTheSame() {
        // Adds a 2-1 result to group H's first match, so the save holds a nonzero score.
        Tournament.scheduleTable[7][0][0] |= 2 << 8 | 1;
        int[][][] tables = copyTables();
        byte[] order = Tournament.order.clone();
        while (App.selectionScreen.selectedRow != 4) GameDriver.menuPress(GameDriver.DOWN);
        // Row 4 opens the save slots, state 8; the second slot writes store slot1 and returns to
        // the menu.
        GameDriver.menuPress(GameDriver.FIRE);
        assertEquals(8, Tournament.state);
        GameDriver.menuPress(GameDriver.DOWN);
        GameDriver.menuPress(GameDriver.FIRE);
        assertEquals(3, Tournament.state);
        assertNotNull(GameCanvas.readRecord("slot1"));

        // The values in memory are overwritten so that only loading can bring them back.
        Tournament.scheduleTable[7][0][0] = 0;
        Tournament.order[0] = 31;
        GameDriver.menuPress(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil(() -> GameCanvas.canvas.screen == App.mainScreen, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("Load game", App.mainScreen.menuItems[App.mainScreen.selectedItem]);
        // Play, then two RIGHT presses, reach Load game, whose slot list is state 9; its second
        // row is loaded below.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil(() -> App.selectionScreen != null && Tournament.state == 9, 5000);
        assertEquals("World Cup 2", App.selectionScreen.menuItems[1][0]);
        GameDriver.menuPress(GameDriver.DOWN);
        GameDriver.menuPress(GameDriver.FIRE);
        assertEquals(3, Tournament.state);
        assertArrayEquals(order, Tournament.order);
        int[][][] loaded = copyTables();
        for (int g = 0; g < 9; g++) for (int r = 0; r < tables[g].length; r++) assertArrayEquals(tables[g][r], loaded[g][r]);
        assertEquals(28, Tournament.myTeam);
    }

    @Test
    public void ca_endingThirdInTheGroupEndsTheTournament() {
        // group H: 28 beats x 20-0, a beats 28, a and b draw, b beats x and, in the last round, 28;
        // the last round's a v x is drawn at random: 28 is third whatever it gives
        int[][] group = Tournament.scheduleTable[7];
        // Index of the last-round match that involves team 28; the other match gives a and x.
        int mine = (group[2][0] >> 24 == 28 || (group[2][0] >> 16 & 255) == 28) ? 0 : 1;
        int a = group[2][1 - mine] >> 24, x = group[2][1 - mine] >> 16 & 255;
        for (int r = 0; r < 3; r++) {
            for (int m = 0; m < 2; m++) {
                int home = group[r][m] >> 24, away = group[r][m] >> 16 & 255;
                // Worked through: 28 beats x 20-0, a beats 28 1-0, b beats 28 1-0, b beats x 1-0,
                // and a v b and a v x are 0-0. That leaves 28 on 3 points, a on 4 or more, and b
                // on 7.
                group[r][m] = home << 24 | away << 16 | groupGoals(home, away, a, x) << 8 | groupGoals(away, home, a, x);
            }
        }
        // Feeds the user's last-round score, the loss to b, into full time.
        MatchScreen.homeGoals = (byte) (group[2][mine] >> 8 & 255);
        MatchScreen.awayGoals = (byte) (group[2][mine] & 255);
        fullTimeThenEnd(); // of the third group match
        // No knockout round is added, so maxRound stays 2.
        assertEquals(2, Tournament.maxRound);
        assertKnockedOut();
    }

    private static int groupGoals(int team, int other, int a, int x) {
        // Team 28 scores 20 only against x; any other team scores 1 against 28, and against x
        // unless it is a.
        if (team == 28) return other == x ? 20 : 0;
        return other == 28 || other == x && team != a ? 1 : 0;
    }

    @Test
    public void d_groupOrderByPointsThenGoalDifferenceMakesTheRoundOf16() {
        // every group: team 0 wins all, team 1 and team 2 draw each other and beat team 3,
        // team 2 by more goals, so team 2 is second on goal difference
        for (int g = 0; g < 8; g++) {
            for (int r = 0; r < 3; r++) {
                for (int m = 0; m < 2; m++) {
                    int home = Tournament.scheduleTable[g][r][m] >> 24, away = Tournament.scheduleTable[g][r][m] >> 16 & 255;
                    // A team's place in its group is its id & 3.
                    int[] goals = { score(home & 3, away & 3), score(away & 3, home & 3) };
                    Tournament.scheduleTable[g][r][m] = home << 24 | away << 16 | goals[0] << 8 | goals[1];
                }
            }
        }
        // In every group team 0 takes 9 points, and teams 1 and 2 take 4 each; goal difference
        // puts team 2 (-2 + 0 + 4 = +2) ahead of team 1 (-2 + 0 + 1 = -1). The round of 16 becomes
        // round 3.
        nextRound();
        assertEquals(3, Tournament.maxRound);
        int[] r16 = Tournament.scheduleTable[8][3];
        for (int g = 0; g < 8; g++) {
            // Group g's winner is home in match g and its runner-up is away in match 7 - g, so
            // team 0 meets team 30 in match 0.
            assertEquals("winner of group " + g, 4 * g, r16[g] >> 24);
            assertEquals("runner-up of group " + g, 4 * g + 2, r16[7 - g] >> 16 & 255);
        }
    }

    private static int score(int team, int other) {
        if (team == 0) return 2;
        if (other == 0) return 0;
        if (team == 3) return 0;
        if (other == 3) return team == 2 ? 4 : 1;
        return 1;
    }

    @Test
    public void e_knockoutWinnersMeetInTheNextRound() {
        int[] r16 = Tournament.scheduleTable[8][3];
        // Keeps the teams and sets every score to a 1-0 home win, except match 0, which becomes
        // 0-0.
        for (int i = 0; i < 8; i++) r16[i] = r16[i] & 0xffff0000 | (i == 0 ? 0 : 1 << 8);
        // advanceFlags keeps two bits per match, the low one for home and the high one for away,
        // so 2 sends match 0's away team through.
        Tournament.advanceFlags[3] = 2; // match 0 was drawn and its away team won the penalties
        nextRound();
        assertEquals(4, Tournament.round);
        int[] quarterFinals = Tournament.scheduleTable[8][4];
        for (int i = 0; i < 4; i++) {
            // Quarter-final i pairs the winners of matches 2i and 2i + 1; match 0's winner is its
            // away team.
            int first = i == 0 ? r16[0] >> 16 & 255 : r16[2 * i] >> 24;
            assertEquals(first, quarterFinals[i] >> 24);
            assertEquals(r16[2 * i + 1] >> 24, quarterFinals[i] >> 16 & 255);
        }
        // Team 28, home winner of match 7, is the away side of the last quarter-final.
        assertEquals(28, quarterFinals[3] >> 16 & 255);
    }

    @Test
    public void ea_aLevelSimulatedKnockoutMatchCanGoEitherWay() {
        byte[] abilities = Tournament.abilities;
        Tournament.abilities = new byte[64];
        // Abilities take two bytes per team; only the first is set, to 1.
        for (int team = 0; team < 32; team++) Tournament.abilities[2 * team] = 1; // every simulated match ends 0-0
        int advancing = 0;
        for (int i = 0; i < 8; i++) {
            GameDriver.waitForMenu();
            // Opening page 11 settles the round's simulated matches again, and the flags from 8
            // runs are ORed.
            App.selectionScreen.enterMenu((byte) 11);
            advancing |= Tournament.advanceFlags[4];
        }
        Tournament.abilities = abilities;
        // 0xaa holds the away bits of the four quarter-finals.
        assertTrue("an away side went through", (advancing & 0xaa) != 0);
    }

    @Test
    public void f_losingAKnockoutMatchEndsTheTournament() {
        // A 1-0 home win with no penalties puts team 28, the away side, out.
        MatchScreen.homeGoals = 1; // the player's team is the away team of the last quarter-final
        MatchScreen.awayGoals = 0;
        MatchScreen.homePenalties = MatchScreen.awayPenalties = 0;
        fullTimeThenEnd();
        assertKnockedOut();
    }

    /** Full time of the user's match, the result screen's select, then "End", the competition menu's last row. */
    private static void fullTimeThenEnd() {
        GameDriver.waitForMenu();
        // Page 11 records MatchScreen's goals as the user's result; FIRE leads on to the
        // competition menu, whose row 5 is End.
        App.selectionScreen.enterMenu((byte) 11);
        GameDriver.menuPress(GameDriver.FIRE);
        assertEquals(3, Tournament.state);
        assertEquals("End", App.selectionScreen.menuItems[5][0]);
        while (App.selectionScreen.selectedRow != 5) GameDriver.menuPress(GameDriver.DOWN);
        GameDriver.menuPress(GameDriver.FIRE);
    }

    private static void assertKnockedOut() {
        // State 14 is the page that says the team is out.
        assertEquals(14, Tournament.state);
        assertTrue(String.join(" ", App.selectionScreen.menuItems[0]).contains("out of the World Cup"));
    }

    @Test
    public void g_winningTheFinalShowsTheCredits() {
        Tournament.round = Tournament.maxRound = 6;
        Tournament.finished = false;
        // The final becomes team 28 at home against team 5, with no goals packed yet; 2 home goals
        // against the 0 away goals left by f_ win it.
        Tournament.scheduleTable[8][6][0] = 28 << 24 | 5 << 16;
        MatchScreen.homeGoals = 2;
        fullTimeThenEnd();
        assertTrue(GameCanvas.canvas.screen instanceof CreditsScreen);
        assertEquals("World champions!", App.hud.message);
        CreditsScreen credits = (CreditsScreen) GameCanvas.canvas.screen;
        // Five-millisecond frames run the credits quickly before the delay goes back to 61 ms.
        GameCanvas.canvas.frameDelay = 5;
        GameDriver.waitUntil(() -> credits.finished, 30000);
        GameCanvas.canvas.frameDelay = 61;
        GameDriver.press(GameDriver.FIRE);
        assertSame(App.mainScreen, GameCanvas.canvas.screen);
    }

    @Test
    public void h_friendlyPicksTheOpponentAndLaunchesTheMatch() {
        GameDriver.newGame(1);
        assertNotNull(App.selectionScreen.previewImages[1]);
        GameDriver.menuPress(GameDriver.RIGHT);
        // RIGHT on the Friendly grid picks team 4 as the opponent in groupSlots[1].
        assertEquals(4, Tournament.groupSlots[1]);
        GameDriver.launchMatch();
        assertEquals(28, Tournament.pairBuf[0]);
        assertEquals(4, Tournament.pairBuf[1]);
        assertEquals("ESP", MatchScreen.homeName);
        assertEquals("ENG", MatchScreen.awayName);
        assertEquals(Tournament.timeLimit, MatchScreen.matchMinutes);
        assertEquals("the first option, 2 min.", 2, MatchScreen.matchMinutes);
        byte[] system = GameCanvas.canvas.loadBytes("/system.sys");
        // Team 28's byte in estra.sys, times 20, is the offset of its 20-byte block in system.sys;
        // layout index 5 comes from byte 10 of that block and index 6 from byte 0.
        int formation = GameCanvas.canvas.loadBytes("/estra.sys")[28] * 20;
        assertEquals(system[formation + 10] * 32, MatchScreen.homeLayout[5]);
        assertEquals(288 - system[formation] * 32, MatchScreen.homeLayout[6]);
        assertEquals(1, MatchScreen.controlledPlayer.team);
    }
}
