/*
 * Runs the game-setup and competition screens: a new-game options menu, a team-picking grid, the
 * competition menu (schedule, standings, save, load), the versus row before a match and the result
 * after it. enterMenu is the transition function; it stores the phase in Tournament.state, and
 * paintState and onKey both dispatch on that value, with several cases falling through to share
 * setup. Matches are packed into ints in Tournament.schedule, built by buildSchedule and
 * buildPairings, filled by computeScores or the played result, and read back through unpackMatch
 * by tallyRound, the painters and the save code. show() loads the texts, sprites and button image
 * that most states read.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only screen-local state lives here; the tournament itself is kept in static Tournament fields,
 * so hide() can drop this screen's resources without losing the competition.
 */
public final class SelectionScreen extends Screen {

    /** Country name table loaded from pais.txt. */
    public String[] countries;
    /**
     * Read from the canvas in onEnter; the layout in show() and every painter centre on these
     * values, so they stay zero until onEnter has run.
     */
    public int screenWidth;
    public int screenHeight;
    /** Bit masks of the 32 teams that are already taken (1 bit per team). */
    public int[] usedMasks = new int[2];
    /** Index of the player slot whose team is currently being chosen. */
    public int cursor;
    /**
     * Sprite sheet from /select.s: frame t+1 is the flag of team t, frame 1 also sets the grid
     * cell size, frame 34 is the grid cursor and frames 36 and 37 mark taken teams.
     */
    public SpriteLoader sprites;
    /** X position of the first team preview. */
    public int centerX;
    /** Y position of the team previews above the selection grid. */
    public int infoY;
    /** X origin of the 4×8 team grid. */
    public short boardX;
    /** Width of each cell in the team grid. */
    public short cellWidth;
    /** Height of each cell in the team grid. */
    public short cellHeight;
    /** Y origin of the 4×8 team grid. */
    public short boardY;
    /** Preview images of the currently highlighted teams. */
    public Image[] previewImages;
    /** Per-team sprite indices from select.tip, used to build the /jug file names. */
    public byte[] previewNumbers;
    /**
     * Shared font from App.getFont(), set in show(); used by menus, previews, schedule rows and
     * wrapped messages.
     */
    public BitmapFont font;
    /**
     * whiteFont and yellowFont are created on entering state 5 and released in hide(); the
     * standings image uses yellow for its header and alternates the two fonts by row.
     */
    public BitmapFont whiteFont;
    public BitmapFont yellowFont;
    /**
     * Background for the two ability bars that paintPreview draws under a team name.
     */
    public Image habilityImage;
    /**
     * Standings image built by createSummaryImage on entering state 5; it stays null if building
     * failed, and paintState then draws nothing for that state.
     */
    public Image infoImage;
    /** Last highlighted team index, used when swapping players in 2P mode. */
    public byte lastSelected;
    /** Vertical scroll offset of the schedule panel. */
    public int scrollOffset;
    /** Scroll step per frame; its sign flips at both ends. */
    public int scrollStep;
    /** Scrolling range limit based on total content height. */
    public int scrollLimit;
    /** Vertical spacing between menu rows. */
    public int rowSpacing;
    /** Vertical position of the scrollable panel. */
    public int panelY;
    /** Total height of all paired rows in the current schedule. */
    public int panelHeight;
    /** Menu labels and messages loaded from competition.txt. */
    public String[] texts;
    /**
     * Sub-screen created on entering state 15; while that state is active, paint and key input are
     * forwarded to it.
     */
    public MenuScreen menuPanel;
    /** Y position of the vertical menu list. */
    public short listY;
    /** Animated expansion widths for each menu row (tween state). */
    public short[] rowWidths;
    /** Half-width of the button graphic. */
    public short buttonHalfWidth;
    /** Half-height of the button graphic. */
    public byte buttonHalfHeight;
    /**
     * Holds two button faces stacked vertically, each buttonHalfHeight tall; paintMenuRow shifts
     * the image up by one face for the selected row, and the clip shows only one face.
     */
    public Image buttonsImage;
    /** Option labels for each menu row. */
    public String[][] menuItems;
    /** Alternative option sets for row 1, chosen by the selection in row 0. */
    public String[][] subMenuItems;
    /** Currently selected index for each menu row (cursor value). */
    public byte[] menuSelection;
    /** Number of rows in the current menu. */
    public byte menuCount;
    /** Which menu row has keyboard focus (0..menuCount-1). */
    public byte selectedRow;
    /** Bitmask of menu rows that are disabled/grayed. Bit i = row i is disabled. */
    public byte rowFlags;
    /**
     * Save slot states array (4 slots).
     * States: 0 = empty, otherwise the saved game mode + 1.
     */
    public byte[] slotState;
    /** Intro animation: revealed height per row. */
    public byte[] fadeAmounts;
    /** Whether the intro row-in animation is active. */
    public boolean introPlaying;
    /** First row (0-indexed) of the intro queue currently animating. */
    public byte introFirstRow;
    /** Last row (inclusive) of the intro queue currently animating. */
    public byte introLastRow;
    /** Input is locked during menu slide-in animations. */
    public boolean inputLocked;

    /**
     * The intro animation starts active with no rows revealed, and slot states are read from
     * storage at once so the save and load menus can label their slots.
     */
    public SelectionScreen() {
        introPlaying = true;
        fadeAmounts = new byte[10];
        introFirstRow = 0;
        introLastRow = 0;
        slotState = new byte[4];
        loadSlotStates();
    }

    public final boolean onEnter() {
        screenWidth = GameCanvas.canvas.getWidth();
        screenHeight = GameCanvas.canvas.getHeight();
        rowFlags = 0;
        // Centres the 8-column grid: half the width minus four cell widths, plus one. For width
        // 176 and cellWidth 20 this gives 88 - 80 + 1 = 9.
        boardX = (short) ((screenWidth >> 1) - (cellWidth << 2) + 1);
        return true;
    }

    public final void onLeave() {
    }

    public final void update() {
    }

    /**
     * Initializes for a new game configuration.
     */
    private void startGame(byte gameMode, byte slotCount, byte timeIndex, byte difficulty) {
        // finished is cleared first so a new game never starts in the ended state; slotCount
        // arrives as the second option row and is overwritten below for each mode.
        Tournament.finished = false;
        Tournament.gameMode = gameMode;
        Tournament.slotCount = slotCount;

        // Maps option index 0..3 to match lengths 2, 5, 10 and 15, the same order as the labels
        // built by buildMenu kind 0; any other index leaves timeLimit unchanged.
        switch (timeIndex) {
        case 0: Tournament.timeLimit = 2; break;
        case 1: Tournament.timeLimit = 5; break;
        case 2: Tournament.timeLimit = 10; break;
        case 3: Tournament.timeLimit = 15; break;
        }

        Tournament.difficulty = difficulty;
        // Clears both taken-team masks so every grid cell can be chosen again.
        usedMasks[0] = 0;
        usedMasks[1] = 0;
        cursor = 0;
        // -1 marks that no stage has been loaded yet.
        Tournament.currentStage = -1;
        // One byte per team; loadPreview uses it to choose the /jug file number for a team's
        // preview.
        previewNumbers = GameCanvas.canvas.loadBytes("/select.tip");

        // Team order, shuffled below when required
        Tournament.order = new byte[32];
        // order lists team ids by draw position; loadStage reads consecutive runs of four, so draw
        // positions 4g..4g+3 form group g.
        for (byte i = 0; i < 32; i++) Tournament.order[i] = i;
        Tournament.maxRound = 0;
        Tournament.round = 0;

        switch (Tournament.gameMode) {

        case 0:
            // The second option row is 0 or 1; after the increment, 2 means the teams are
            // shuffled, otherwise they stay in id order and group g holds teams 4g..4g+3.
            Tournament.slotCount++;

            if (Tournament.slotCount == 2) {
                for (byte i = 0; i < 32; i++) {
                    // Each position swaps with a random position at offset 0..31, wrapped into
                    // range; for example i = 20 with a draw of 15 gives 35, which wraps to 3.
                    byte j = (byte) (i + App.randomBelow(32));
                    if (j > 31) j -= 32;
                    byte tmp = Tournament.order[i];
                    Tournament.order[i] = Tournament.order[j];
                    Tournament.order[j] = tmp;
                }
            }

            // Mode 0 shows a single preview, centred on the screen.
            previewImages = new Image[1];
            centerX = screenWidth >> 1;
            // Standings arrays are sized for one group of four and are reused for each group by
            // tallyRound.
            Tournament.points = new byte[4];
            Tournament.wins = new byte[4];
            Tournament.draws = new byte[4];
            Tournament.losses = new byte[4];
            Tournament.goalDiff = new short[4];
            // Four teams per group and seven rounds: three group rounds plus four knockout rounds
            // in scheduleTable[8]. A splitPoint of 7 means buildSchedule never takes its wrapped
            // branch for the group rounds 0..2.
            Tournament.slotCount = 4;
            Tournament.roundCount = 7;
            Tournament.splitPoint = 7;
            break;

        case 1:
            // Mode 1 has two previews, at x = 40 and at screenWidth - 40, set in paintBoard.
            centerX = 40;

            previewImages = new Image[2];
            // Two slots: home team in slot 0, away team in slot 1.
            Tournament.slotCount = 2;
            break;
        }

        // groupSlots doubles as the cursor position of each slot while picking. Team 28 is the
        // first highlighted cell: column 28 >> 2 = 7, row 28 & 3 = 0.
        Tournament.groupSlots = new byte[Tournament.slotCount];
        Tournament.groupSlots[0] = 28;
        loadPreview(0, 28);

        // In mode 1 the second slot starts on team 0 and gets its own preview.
        if (Tournament.gameMode == 1) {
            loadPreview(1, 0);
        }
    }

    /**
     * Computes league standings (points, wins, draws, losses, goal differential)
     * for all teams up to the given round.
     */
    private void tallyRound(int round) {

        // Counters are rebuilt from scratch on every call, so standings are always recomputed from
        // the stored scores.
        for (int i = 0; i < Tournament.slotCount; i++) {
            Tournament.points[i] = 0;
            Tournament.wins[i] = 0;
            Tournament.draws[i] = 0;
            Tournament.losses[i] = 0;
            Tournament.goalDiff[i] = 0;
        }

        // pair receives the group positions (0..3) of the two teams, found by matching their ids
        // against groupSlots.
        byte[] pair = new byte[2];
        // Group tables have only three rounds, so in mode 0 the standings never count past round
        // 2.
        if (Tournament.gameMode == 0 && round > 2) round = 2;

        // Rounds 0..round are included. Score bytes are zero when pairings are built, so callers
        // pass round - 1 when the current round is still unplayed.
        for (byte k = 0; k <= round; k++) {
            for (int j = Tournament.schedule[round].length - 1; j >= 0; j--) {

                // pairBuf becomes {home id, away id, home goals, away goals}.
                unpackMatch(Tournament.pairBuf, k, j);

                for (byte t = (byte) (Tournament.groupSlots.length - 1); t >= 0; t--) {
                    if (Tournament.groupSlots[t] == Tournament.pairBuf[0]) pair[0] = t;
                    if (Tournament.groupSlots[t] == Tournament.pairBuf[1]) pair[1] = t;
                }

                // For example a 3-1 result adds +2 to the home team and -2 to the away team.
                Tournament.goalDiff[pair[0]] += (short) (Tournament.pairBuf[2] - Tournament.pairBuf[3]);
                Tournament.goalDiff[pair[1]] += (short) (Tournament.pairBuf[3] - Tournament.pairBuf[2]);

                // A win is worth 3 points, a draw 1 point to each side, and a loss nothing.
                if (Tournament.pairBuf[2] > Tournament.pairBuf[3]) {
                    Tournament.points[pair[0]] += 3;
                    Tournament.wins[pair[0]]++;
                    Tournament.losses[pair[1]]++;
                } else if (Tournament.pairBuf[3] > Tournament.pairBuf[2]) {
                    Tournament.points[pair[1]] += 3;
                    Tournament.wins[pair[1]]++;
                    Tournament.losses[pair[0]]++;
                } else {
                    Tournament.points[pair[0]]++;
                    Tournament.points[pair[1]]++;
                    Tournament.draws[pair[0]]++;
                    Tournament.draws[pair[1]]++;
                }
            }
        }
    }

    /**
     * Allocates the schedule tables: three rounds of two matches for each of
     * the 8 groups, plus the knockout rounds in the last table.
     */
    private static void initTables() {
        // Indexes 0..7 are the group tables, three rounds of two matches each. Index 8 is the
        // knockout table, indexed by absolute round, so its rounds 0..2 stay null.
        Tournament.scheduleTable = new int[9][][];
        for (int i = 0; i < 8; i++) {
            Tournament.scheduleTable[i] = new int[3][];
            for (int j = 0; j < 3; j++) Tournament.scheduleTable[i][j] = new int[2];
        }

        Tournament.scheduleTable[8] = new int[7][];
        // Round 3 holds 8 matches (the two best of each group), and each later round halves the
        // count: 4, 2, then 1 for round 6.
        Tournament.scheduleTable[8][3] = new int[8];
        for (int i = 4; i < 7; i++) {
            Tournament.scheduleTable[8][i] = new int[Tournament.scheduleTable[8][i - 1].length >> 1];
        }
    }

    /**
     * Allocates the schedule table matching the current game mode and slot count.
     */
    private int[][] selectTable(byte gameMode, byte count) {
        // Outside mode 0 the result is a fresh array of count null rows.
        int[][] table = new int[count][];

        switch (gameMode) {
        case 0:
            initTables();
            // Mode 0 ignores count and returns the player's group table, so myGroup must be set
            // first, as enterMenu state 6 does. Each call reallocates every table, discarding
            // earlier results.
            table = Tournament.scheduleTable[Tournament.myGroup];
            // One word per round, two bits per match: 1 sends the home team through after a draw
            // and 2 the away team. getAdvanceFlag reads them back.
            Tournament.advanceFlags = new int[7];
            break;

        default:
            break;
        }

        return table;
    }

    public final void show() {
        super.show();
        // countries is indexed by team id; texts is indexed by fixed message numbers throughout
        // this class.
        countries = App.wrapText("/pais.txt", null, 0, null);
        texts = App.wrapText("/competition.txt", null, 0, null);
        font = App.getFont();

        try {
            sprites = new SpriteLoader().load("/select.s");
        } catch (IOException e) {
        }

        // The +1 leaves a one-pixel gap between cells; the grid is 8 cells wide and 4 tall.
        cellWidth = (short) (sprites.frames[1].width + 1);
        cellHeight = (short) (sprites.frames[1].height + 1);
        boardX = (short) ((screenWidth >> 1) - (cellWidth << 2) + 1);
        // The grid sits 6 pixels above the HUD bar. Previews stand 18 pixels above the grid, with
        // their bottom edge at infoY.
        boardY = (short) (App.hud.barY - 6 - cellHeight * 4);
        infoY = boardY - 18;
        buttonsImage = GameCanvas.loadImage("/botones.png");
        // Each face of the button image is half the image height; buttonHalfWidth is the offset
        // from a button's left edge to its centre.
        buttonHalfHeight = (byte) (buttonsImage.getHeight() >> 1);
        buttonHalfWidth = (short) (buttonsImage.getWidth() >> 1);
        habilityImage = GameCanvas.loadImage("/hab.png");
        // Two bytes per team, each holding two 4-bit ratings; read by paintPreview and
        // computeScores.
        Tournament.abilities = GameCanvas.canvas.loadBytes("/hability.bin");
    }

    /** Releases all loaded resources and frees memory. */
    public final void hide() {
        super.hide();

        // One try covers every release, so an exception skips the releases after it, while
        // System.gc() below still runs.
        try {
            // Entries are nulled before the array reference, so the strings become unreachable
            // even if another reference to the array is still held.
            if (countries != null) {
                for (int i = 0; i < countries.length; i++) countries[i] = null;
            }
            countries = null;

            if (sprites != null) sprites.release();
            sprites = null;

            releaseImages();
            previewNumbers = null;
            font = null;
            habilityImage = null;

            if (yellowFont != null) yellowFont.release();
            yellowFont = null;

            if (whiteFont != null) whiteFont.release();
            whiteFont = null;

            infoImage = null;

            for (int i = 0; i < texts.length; i++) texts[i] = null;
            texts = null;
            buttonsImage = null;
            clearMenuItems();
        } catch (Exception e) {
        }

        System.gc();
    }

    /** Clears all menu item strings. */
    private void clearMenuItems() {
        // After buildMenu kind 0, menuItems[1] is the same array as a subMenuItems entry, so some
        // strings are reached through both loops. The outer arrays stay allocated with null rows.
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                if (menuItems[i] != null) {
                    for (int j = 0; j < menuItems[i].length; j++) menuItems[i][j] = null;
                }
                menuItems[i] = null;
            }
        }

        if (subMenuItems != null) {
            for (int i = 0; i < subMenuItems.length; i++) {
                if (subMenuItems[i] != null) {
                    for (int j = 0; j < subMenuItems[i].length; j++) subMenuItems[i][j] = null;
                }
                subMenuItems[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Stores a team in the given slot and loads its preview image.
     * In mode 1, picking the other player's team puts the previous team back there.
     */
    private void loadPreview(int slot, int value) {
        try {
            // Slots at or past slotCount are ignored, and a negative slot means the slot under the
            // cursor, as moveCursor passes.
            if (slot >= Tournament.slotCount) return;
            if (slot < 0) slot = cursor;

            // If slot 0 is moved onto the team held by slot 1, slot 1 gets lastSelected (slot 0's
            // previous team), so the two previews never show the same team.
            if (Tournament.gameMode == 1 && slot == 0 && value == Tournament.groupSlots[1]) {
                Tournament.groupSlots[1] = lastSelected;
                previewImages[1] = App.spriteLoader.loadImage("/jug" + previewNumbers[Tournament.groupSlots[1]] + ".dat",
                        "/sel" + Tournament.groupSlots[1] + ".pal");
            }

            Tournament.groupSlots[slot] = (byte) value;
            // Slots 2 and 3 share the second preview image.
            int imageIndex = slot;
            if (slot > 1) imageIndex = 1;
            // For example team 5 with previewNumbers[5] = 2 loads /jug2.dat with palette
            // /sel5.pal. A missing file throws, and the catch leaves the previous image in place.
            previewImages[imageIndex] = App.spriteLoader.loadImage("/jug" + previewNumbers[Tournament.groupSlots[slot]] + ".dat",
                    "/sel" + Tournament.groupSlots[slot] + ".pal");
        } catch (Exception e) {
        }
    }

    /**
     * Selects a team for the current player slot in the grid.
     * Teams already taken are skipped using the used-team bit masks.
     */
    private void selectCell(int cell) {
        // Once every slot is filled, further presses are ignored.
        if (cursor < Tournament.slotCount) {
            // word is cell >> 4, and bit subtracts 16 from cells above 16; for example cell 20
            // uses word 1 and bit 4. paintGrid tests taken cells with the same expression.
            byte bit = (byte) (cell > 16 ? cell - 16 : cell);
            byte word = (byte) (cell >> 4);

            // Pressing on a taken team does nothing.
            if ((usedMasks[word] & 1 << bit) > 0) return;

            // The team is stored in the current slot, and the cursor moves on to the next slot.
            Tournament.groupSlots[cursor++] = (byte) cell;
            usedMasks[word] |= 1 << bit;

            // Outside mode 1 the next slot starts on the team just picked and loads its preview.
            if (Tournament.gameMode != 1) {
                loadPreview(cursor, Tournament.groupSlots[cursor - 1]);
            }

            // Outside mode 0 this returns until all slots are filled; in mode 0 the first pick
            // goes straight on.
            if (cursor < Tournament.slotCount && Tournament.gameMode != 0) return;

            if (Tournament.gameMode == 1) {
                Tournament.myTeam = Tournament.groupSlots[0];
                // A friendly is one round with one match and zero score bytes; for example teams 3
                // and 17 pack as 0x03110000.
                Tournament.schedule = new int[1][1];
                // Home team in the top byte, away team in the next byte
                Tournament.schedule[0][0] = (Tournament.groupSlots[0] & 0xFF) << 24 | (Tournament.groupSlots[1] & 0xFF) << 16;
                // Previews are dropped before leaving the grid; state 2 shows the versus row, and
                // state 6 opens the competition.
                releaseImages();
                enterMenu((byte) 2);
                return;
            }

            releaseImages();
            enterMenu((byte) 6);
        }
    }

    /** Releases all preloaded team images. */
    private void releaseImages() {
        if (previewImages != null) {
            for (int i = 0; i < previewImages.length; i++) {
                previewImages[i] = null;
            }
        }
        previewImages = null;
    }

    /**
     * The main menu state machine. Each case sets up the menu items, layout,
     * and any state-specific data needed for that screen phase.
     */
    public final synchronized void enterMenu(byte state) {
        System.gc();

        switch (state) {

        // State 0 is the three-row new-game menu: mode, the mode-dependent second option and match
        // length.
        case 0:
            selectedRow = 0;
            Tournament.playing = false;
            App.hud.setMessage(texts[6]);
            App.hud.setBarFlags(3);
            buildMenu(3, state);
            break;

        // A game starts from the three option rows, with difficulty fixed at 1.
        case 1:
            App.hud.setMessage(texts[8]);
            startGame(menuSelection[0], menuSelection[1], menuSelection[2], (byte) 1);
            Tournament.groupSlots[0] = 28;

            // Mode 1 stays in state 1, the team grid, with the cursor on slot 1. Mode 0 has no
            // break here, so it falls through into case 6 and starts the competition with slot 0's
            // team.
            if (menuSelection[0] == 1) {
                App.hud.changeBackground(4);
                App.hud.setMessage(texts[8]);
                cursor = 1;
                break;
            }

        // Case 6 is also entered directly from selectCell in mode 0.
        case 6:
            App.hud.changeBackground(4);
            Tournament.playing = true;
            Tournament.myTeam = Tournament.groupSlots[0];

            // myGroup is the team's draw position divided by 4; for example a team at position 13
            // is in group 3.
            for (int i = 0; i < 32; i++) {
                if (Tournament.order[i] == Tournament.myTeam) {
                    Tournament.myGroup = (byte) (i >> 2);
                    break;
                }
            }

            Tournament.round = 0;
            Tournament.maxRound = 0;
            Tournament.schedule = selectTable(Tournament.gameMode, Tournament.roundCount);

            // Mode 0 points schedule at the player's group table, then falls through into case 7
            // to build the pairings of the current round.
            if (Tournament.gameMode == 0) {
                loadStage(Tournament.myGroup);
            }

        // Case 7 is entered after a result once onKey has raised maxRound, so the view jumps to
        // the newest round.
        case 7:
            Tournament.round = Tournament.maxRound;

            // In group rounds, the pairings of all eight groups are built, because computeScores
            // later simulates every group. The player's group is loaded again afterwards.
            if (Tournament.round < 3) {
                tallyRound(Tournament.round);

                for (int i = 0; i < 8; i++) {
                    loadStage(i);
                    buildPairings(Tournament.round);
                }

                loadStage(Tournament.myGroup);
            } else {
                loadStage(8);
                buildPairings(Tournament.round);
            }

            // Falls through into the competition menu and records state 3.
            state = 3;

        case 3:
            selectedRow = 0;
            App.hud.setMessage(texts[Tournament.gameMode]);
            App.hud.setBarFlags(3);
            rowFlags = 0;

            // updateRowFlags below replaces this value from the round state.
            if (Tournament.round < 3) {
                rowFlags = 0;
            } else {
                rowFlags = 10;
            }

            updateRowFlags();
            // Six rows: round, group, schedule (state 4), standings (state 5), save (state 8) and
            // continue, as handled in onKey.
            buildMenu(6, state);
            break;

        // The versus row before a match; confirming goes to state 16.
        case 2:
            App.hud.setMessage(texts[40]);
            App.hud.setBarFlags(1);
            break;

        // Each match takes 42 pixels of panel height; for example 8 knockout matches give 336. A
        // panel taller than the visible gap starts at the header and bounces from offset -24,
        // while a shorter one is centred on textY and stays still.
        case 4:
            App.hud.setBarFlags(2);
            panelHeight = Tournament.schedule[Tournament.round].length * 42;
            panelY = App.hud.textY - (panelHeight >> 1);
            scrollLimit = panelHeight - App.hud.gap;

            if (scrollLimit > 0) {
                panelY = App.hud.headerHeight;
                scrollStep = 1;
                scrollOffset = -24;
            } else {
                scrollStep = 0;
                scrollOffset = 0;
            }
            break;

        // When the newest round is still being played, its matches have no scores yet, so the
        // table stops one round earlier. At round 0 this passes -1, and the table shows all zeros.
        case 5:
            whiteFont = new BitmapFont("/sf_white.fnt");
            yellowFont = new BitmapFont("/sf_yellow.fnt");
            App.hud.setBarFlags(2);

            try {
                if (Tournament.round >= Tournament.maxRound && !Tournament.finished) {
                    tallyRound(Tournament.round - 1);
                } else {
                    tallyRound(Tournament.round);
                }

                // Any exception here leaves infoImage unchanged, and paintState then draws nothing
                // for state 5.
                infoImage = createSummaryImage();
            } catch (Exception e) {
            }
            break;

        // Save screen: four slot rows, each labelled by its stored game mode or as empty.
        case 8:
            App.hud.setMessage(texts[28]);
            App.hud.setBarFlags(3);
            selectedRow = 0;
            rowFlags = 0;
            buildMenu(4, state);
            break;

        // Load screen: the same rows as the save screen, but onKey only loads occupied slots.
        case 9:
            App.hud.setMessage(texts[32]);
            App.hud.setBarFlags(3);
            selectedRow = 0;
            buildMenu(4, state);
            break;

        case 10: // Launch the next match
            try {
                App.stopMusic();
                // a friendly in progress can be continued from the main menu too
                Tournament.playing = true;
                // Extra time is only allowed in knockout rounds, where a draw must still produce a
                // winner.
                MatchScreen.extraTimeAllowed = false;
                MatchScreen.extraTime = false;

                if (Tournament.gameMode == 0) {
                    if (Tournament.round < 3) {
                        loadStage(Tournament.myGroup);
                    } else {
                        MatchScreen.extraTimeAllowed = true;
                        loadStage(8);
                    }
                }

                // Leaves the player's match unpacked in pairBuf for the lines below.
                findMyMatch();
                findMyMatch();

                byte[] vsPal = GameCanvas.canvas.loadBytes("/vs.pal");
                byte first = Tournament.pairBuf[0];
                byte second = Tournament.pairBuf[1];

                // side is 0 when the player's team plays at home and 1 when it plays away.
                if (first == Tournament.myTeam) {
                    Tournament.side = 0;
                } else {
                    Tournament.side = 1;
                }

                // /vs.pal gives each first team 8 bytes of 2-bit entries, four entries per byte.
                // For first = 2 and second = 9 this reads byte 2 * 8 + 2 = 18, shifted right by (9
                // % 4) * 2 = 2, then masked with 3.
                byte bits = (byte) (vsPal[first * 8 + second / 4] >> second % 4 * 2 & 3);
                Tournament.matchup[0] = first;
                Tournament.matchup[1] = second;

                // Bit 0 moves the away id into 32..63 and bit 1 moves the home id into that range.
                if ((bits & 1) > 0) {
                    Tournament.matchup[1] += 32;
                }

                if ((bits & 2) > 0) {
                    Tournament.matchup[0] += 32;
                }

                // Load country names
                String[] names;
                // These match names come from /spais.txt, a separate list from the countries table
                // used on the menus.
                MatchScreen.homeName = (names = App.wrapText("/spais.txt", null, 0, null))[Tournament.pairBuf[0]];
                MatchScreen.awayName = names[Tournament.pairBuf[1]];

                // Load team data from system.sys
                byte[] system = GameCanvas.canvas.loadBytes("/system.sys");
                byte[] estra = GameCanvas.canvas.loadBytes("/estra.sys");

                byte[][] homeRows = new byte[11][2];
                byte[][] awayRows = new byte[11][2];
                // estra.sys maps each team to a 20-byte block of system.sys; for example a value
                // of 3 starts the block at byte 60.
                int homeBase = estra[Tournament.pairBuf[0]] * 20;
                int awayBase = estra[Tournament.pairBuf[1]] * 20;

                // In each block, bytes 10..19 supply the x and bytes 0..9 the y of players 2..11;
                // row 0 stays {0, 0}, the first entry.
                for (int k = 0; k < 10; k++) {
                    homeRows[k + 1][0] = system[homeBase + k + 10];
                    homeRows[k + 1][1] = system[homeBase + k];
                    awayRows[k + 1][0] = system[awayBase + k + 10];
                    awayRows[k + 1][1] = system[awayBase + k];
                }

                // Side 1 is the home team and side 2 the away team; the results go into
                // MatchScreen's layout arrays.
                layoutRows(homeRows, 1, MatchScreen.homeLayout);
                layoutRows(awayRows, 2, MatchScreen.awayLayout);
                MatchScreen.matchMinutes = Tournament.timeLimit;
                for (int k = 0; k < names.length; k++) names[k] = null;
                GameCanvas.canvas.keys = 0;
                System.gc();
                MatchScreen.returningToMenu = false;
                App.setState((byte) 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        case 11:
            App.playMusic("menu", -1);
            App.hud.setMessage(texts[38]);
            App.hud.setBarFlags(1);

            if (Tournament.gameMode == 0 && Tournament.round < 3) {
                for (int i = 0; i < 8; i++) {
                    loadStage(i);
                    computeScores();
                }

                loadStage(Tournament.myGroup);
            } else {
                computeScores();
            }

            byte slot = findMyMatch();
            // The low 16 bits (both score bytes) are cleared, so the played score replaces any
            // simulated one; for example 2-1 stores 0x0201.
            Tournament.schedule[Tournament.round][slot] &= ~65535;
            Tournament.schedule[Tournament.round][slot] |= (MatchScreen.homeGoals & 0xFF) << 8;
            Tournament.schedule[Tournament.round][slot] |= MatchScreen.awayGoals & 0xFF;
            Tournament.canAdvance = true;
            Tournament.finished = false;
            // Each match owns two flag bits; for example match 3 uses bits 6 and 7.
            int shift = slot << 1;
            int mask = ~(3 << shift);

            // A friendly ends after its single match.
            if (Tournament.gameMode == 1) {
                Tournament.finished = true;
                Tournament.playing = false;
                break;
            }

            // Any simulated flag for this match is cleared first; a new one is written only if
            // penalties were taken: 1 for a home shootout win, 2 for an away win.
            if (Tournament.gameMode == 0 && Tournament.round > 2) {
                Tournament.advanceFlags[Tournament.round] &= mask;
                if (MatchScreen.homePenalties != 0 || MatchScreen.awayPenalties != 0) {
                    Tournament.advanceFlags[Tournament.round] |= MatchScreen.homePenalties > MatchScreen.awayPenalties ? 1 << shift : 2 << shift;
                }

                Tournament.canAdvance = false;
                byte winner;
                // A draw in goals is settled by the penalty count.
                if (MatchScreen.homeGoals > MatchScreen.awayGoals) winner = 0;
                else if (MatchScreen.homeGoals < MatchScreen.awayGoals) winner = 1;
                else winner = (byte) (MatchScreen.homePenalties > MatchScreen.awayPenalties ? 0 : 1);

                // The player goes through when it was the home team and winner 0, or the away team
                // and winner 1.
                if ((Tournament.schedule[Tournament.round][slot] & -16777216) >> 24 == Tournament.myTeam && winner == 0
                        || (Tournament.schedule[Tournament.round][slot] & 16711680) >> 16 == Tournament.myTeam && winner == 1) {
                    Tournament.canAdvance = true;
                }

                // Going through with rounds left keeps the competition running. A loss, or a win
                // in round 6 (the last round), ends it.
                if (Tournament.canAdvance && Tournament.round != Tournament.roundCount - 1) break;
                Tournament.finished = true;
            } else if (Tournament.gameMode == 0 && Tournament.round == 2) {
                Tournament.canAdvance = false;
                tallyRound(Tournament.round);
                byte[] pair = sortIndices(Tournament.points, Tournament.goalDiff);

                if (Tournament.groupSlots[pair[0]] != Tournament.myTeam && Tournament.groupSlots[pair[1]] != Tournament.myTeam) {
                    Tournament.finished = true;
                    break;
                }
                Tournament.canAdvance = true;
            }
            break;

        case 12:
            selectedRow = 0;
            buildMenu(4, state);
            App.hud.schedule((byte) 2);
            // State 16 is recorded instead of 12 once the menu and HUD schedule are set up.
            state = 16;
            break;

        case 13:
            Tournament.playing = false;

            // hide() may have released texts, so they are reloaded before a message is picked.
            if (texts == null) {
                texts = App.wrapText("/competition.txt", null, 0, null);
            }

            System.gc();
            App.hud.load();
            App.hud.setMessage(texts[44]);
            App.setState((byte) 3);
            App.hud.setBarFlags(1);
            App.hud.showMessage = true;
            break;

        case 14:
            Tournament.playing = false;
            clearMenuItems();
            menuItems = new String[1][];
            // The message is wrapped to the screen width minus 16, one line per entry, and drawn
            // centred by paintState.
            menuItems[0] = App.wrapText(null, font, screenWidth - 16, texts[41]);
            break;

        case 15:
            App.hud.setMessage(texts[45]);
            App.hud.setBarFlags(9);
            // A fresh sub-screen is created on each entry into state 15.
            menuPanel = new MenuScreen();
            menuPanel.init();
            break;

        case 16:
            App.stopMusic();
            System.gc();
            App.hud.schedule((byte) 3);
            break;
        }

        // Stored last, so cases that rewrite state (7 becomes 3, 12 becomes 16) record the
        // rewritten value.
        Tournament.state = state;
    }

    /**
     * Converts the 11 player positions of a team to pitch coordinates and
     * moves the matching actors there when they already exist.
     */
    public static void layoutRows(byte[][] rows, int side, short[] out) {
        // out holds four shorts per player: size class, x, y and player number 1..11.
        for (int row = 0; row < 11; row++) {
            byte x = rows[row][0];
            byte y = rows[row][1];

            // Size class by depth; the first entry always gets 8
            int size = 1;
            // y of 7 or more gives 1, y of 4..6 gives 2, and y below 4 gives 4; for example y = 5
            // gives 2.
            if (y < 7) {
                size = 2;
                if (y < 4) {
                    size = 4;
                }
            }

            if (row == 0) {
                size = 8;
            }

            out[row << 2] = (short) size;
            // Grid units become 32 pitch units, and y is flipped, so y = 0 maps to 288 and y = 9
            // maps to 0; for example x = 3 gives 96.
            out[(row << 2) + 1] = (short) (x * 32);
            out[(row << 2) + 2] = (short) (288 - y * 32);
            out[(row << 2) + 3] = (short) (row + 1);
            Player actor;

            // Actors that already exist get fixed-point start positions (shifted left by 8), and
            // away-side actors get their y mirrored.
            if (MatchScreen.players != null && (actor = Player.findPlayer(side, row + 1)) != null) {
                actor.startX = out[(row << 2) + 1] << 8;
                actor.startY = out[(row << 2) + 2] << 8;

                if (actor.team == MatchScreen.getAwaySide()) {
                    actor.startY = -actor.startY;
                }
            }
        }
    }

    /**
     * Simulates the scores of every match in the current round
     * from random values based on the teams' ability ratings.
     */
    private void computeScores() {
        for (int col = Tournament.schedule[Tournament.round].length - 1; col >= 0; col--) {
            unpackMatch(Tournament.pairBuf, Tournament.round, col);
            // Random score drawn from the sum of each team's ability ratings
            byte[] ratingSums = new byte[2];
            byte[] goals = new byte[2];

            for (int i = 0; i < 2; i++) {
                // The four nibbles of the team's two ability bytes are summed. For bytes 0x34 and
                // 0x52 the sum is 3 + 4 + 5 + 2 = 14, which bounds the random draw, and the draw
                // is then halved.
                byte v1 = Tournament.abilities[Tournament.pairBuf[i] << 1];
                byte v2 = Tournament.abilities[(Tournament.pairBuf[i] << 1) + 1];
                ratingSums[i] = (byte) ((v1 & 15) + ((v1 & 240) >> 4) + (v2 & 15) + ((v2 & 240) >> 4));
                goals[i] = (byte) (App.randomBelow(ratingSums[i]) >> 1);
            }

            // Shrink both scores; the higher one is divided by the halved lower one
            if (goals[0] > goals[1]) {
                // Worked cases: 6 and 3 give 3 >> 1 = 1, then 6 / 1 = 6, so 6-1. 6 and 4 give 6 /
                // 2 = 3, so 3-2. 5 and 1 give 0, so 5 >> 1 = 2, making 2-0. 4 and 4 give 2-2.
                goals[1] >>= 1;

                if (goals[1] > 0) {
                    goals[0] /= goals[1];
                } else {
                    goals[0] >>= 1;
                }
            } else if (goals[1] > goals[0]) {
                goals[0] >>= 1;

                if (goals[0] > 0) {
                    goals[1] /= goals[0];
                } else {
                    goals[1] >>= 1;
                }
            } else {
                goals[0] >>= 1;
                goals[1] >>= 1;
            }

            // Home score in bits 8-15, away score in bits 0-7
            Tournament.schedule[Tournament.round][col] |= (goals[0] & 0xFF) << 8 | goals[1] & 0xFF;
            // bonus is 1 or 2: the side that goes through after a simulated knockout draw, stored
            // in the same two-bit format as penalties.
            byte bonus = (byte) (1 + App.randomBelow(2));

            if (Tournament.gameMode == 0 && Tournament.round > 2 && goals[0] == goals[1]) {
                Tournament.advanceFlags[Tournament.round] |= (bonus & 3) << col * 2;
            }
        }
    }

    /**
     * Finds the pairing of the current round that involves the player's team,
     * leaving it unpacked in pairBuf. Returns -1 if there is none.
     */
    private byte findMyMatch() {
        // Matches are scanned from last to first, so the highest-index match containing myTeam
        // wins.
        byte col = (byte) (Tournament.schedule[Tournament.round].length - 1);

        while (true) {
            if (col >= 0) {
                unpackMatch(Tournament.pairBuf, Tournament.round, col);
                col--;
                if (Tournament.pairBuf[0] != Tournament.myTeam && Tournament.pairBuf[1] != Tournament.myTeam) {
                    continue;
                }

                // col was already decremented, so col + 1 is the index of the match just unpacked.
                return (byte) (col + 1);
            }

            return -1;
        }
    }

    /**
     * Loads a championship stage group by index (0..8).
     * Selects the team set and matchup tables for that group.
     */
    private static void loadStage(int stage) {
        Tournament.currentStage = (byte) stage;

        // Stages 0..7 copy that group's four teams from order into groupSlots. Stage 8 keeps
        // groupSlots as they are and only switches the schedule table.
        if (stage < 8) {
            for (int k = 0; k < 4; k++) {
                Tournament.groupSlots[k] = Tournament.order[(stage << 2) + k];
            }
        }

        Tournament.schedule = Tournament.scheduleTable[Tournament.currentStage];
    }

    /** Paints the selection screen with optional intro row-in animation. */
    public final synchronized void paint(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Rows 0..9 are revealed one band at a time, and the whole state is repainted once per
        // active row under that row's clip.
        if (introPlaying) {
            for (int row = introFirstRow; row <= introLastRow; row++) {
                // The band ends at y = 24 + 24 * row and grows upward by 4 pixels per frame.
                graphics.setClip(0, 24 + row * 24 - fadeAmounts[row], screenWidth, fadeAmounts[row]);
                fadeAmounts[row] += 4;

                // When a row reaches 12 pixels (its third frame) the next row starts, and
                // introLastRow is capped at 9.
                if (fadeAmounts[row] == 12) {
                    introLastRow++;
                    if (introLastRow == 10) introLastRow = 9;
                }

                // Past 24 pixels a row is complete and leaves the queue; once row 9 completes, the
                // intro stops.
                if (fadeAmounts[row] > 24) {
                    introFirstRow++;

                    if (introFirstRow > 9) {
                        introPlaying = false;
                        introFirstRow = 9;
                    }
                }

                paintState(graphics);
            }
        } else {
            paintState(graphics);
        }
    }

    /** Paints the state-specific content based on the current menu phase. */
    private void paintState(Graphics graphics) {
        // The HUD is drawn first, so every state paints over it.
        App.hud.draw(graphics);

        switch (Tournament.state) {

        case 0:
        case 3:
        case 8:
        case 9:
        case 12:
            paintMenu(graphics);
            break;

        case 1:
            paintBoard(graphics);
            return;

        case 2:
            // Match rows are 150 pixels wide and centred horizontally.
            paintRow(graphics, findMyMatch(), screenWidth - 150 >> 1, App.hud.textY - 9, false, 0);
            return;

        case 4:
            graphics.setClip(0, App.hud.headerHeight - 2, screenWidth, App.hud.gap);
            // Scores are shown for rounds already played, or for every round once the competition
            // has ended.
            paintRows(graphics, panelY, panelHeight, Tournament.round, Tournament.round < Tournament.maxRound || Tournament.finished);
            return;

        case 5:
            if (infoImage != null) {
                // Anchor 17 is HCENTER | TOP. Java precedence makes y equal to (screenHeight -
                // imageHeight) >> 1, which centres the image vertically.
                graphics.drawImage(infoImage, screenWidth >> 1, screenHeight - infoImage.getHeight() >> 1, 17);
                return;
            }
            break;

        case 11:
            byte flags = 0;
            byte slot = findMyMatch();
            if (Tournament.advanceFlags != null) {
                flags = (byte) (Tournament.advanceFlags[Tournament.round] & 3 << (slot << 1));
            }
            paintRow(graphics, slot, screenWidth - 150 >> 1, App.hud.textY - 9, true, flags);
            return;

        case 14:
            // The wrapped lines are centred on textY: half the block height above it.
            int y = App.hud.textY - (font.lineHeight * menuItems[0].length >>> 1);

            for (int i = 0; i < menuItems[0].length; i++) {
                font.drawString(graphics, menuItems[0][i], screenWidth >> 1, y, 1);
                y += font.lineHeight;
            }
            break;

        case 15:
            menuPanel.draw(graphics);
            return;
        }
    }

    /** Draws the team grid and the previews of the chosen teams. */
    private void paintBoard(Graphics graphics) {
        paintGrid(graphics);

        // Mode 1 mirrors the two previews about the screen centre.
        switch (Tournament.gameMode) {

        case 0:
            paintPreview(graphics, 0, centerX, infoY, Tournament.groupSlots[0]);
            return;

        case 1:
            paintPreview(graphics, 0, centerX, infoY, Tournament.groupSlots[0]);
            paintPreview(graphics, 1, screenWidth - centerX, infoY, Tournament.groupSlots[1]);
            break;
        }
    }

    /** Draws a team's preview image, name and ability bars. */
    private void paintPreview(Graphics graphics, int preview, int x, int y, int slot) {
        // With anchor HCENTER | TOP the preview's bottom edge rests on y.
        graphics.drawImage(previewImages[preview], x, y - previewImages[preview].getHeight(), 17);
        y += 2;
        // The name is drawn just above the bars; the bars start 2 pixels below the preview.
        font.drawString(graphics, this.countries[slot], x, y, 33);
        graphics.drawImage(habilityImage, x, y, 17);
        graphics.setColor(13927171);
        // Each ability byte draws two bars out from x: the high nibble times 2 extends to the
        // left, and the low nibble plus 3 (first byte) or plus 2 (second byte), times 2, extends
        // to the right. For 0x35 the first byte draws 6 pixels left and 16 pixels right.
        byte left = (byte) ((Tournament.abilities[slot << 1] & 240) >> 4 << 1);
        graphics.fillRect(x - left, y + 1, left, 3);
        graphics.fillRect(x + 1, y + 1, (byte) ((Tournament.abilities[slot << 1] & 0xF) + 3 << 1), 3);
        byte right = (byte) ((Tournament.abilities[(slot << 1) + 1] & 240) >> 4 << 1);
        graphics.fillRect(x - right, y + 7, right, 3);
        graphics.fillRect(x + 1, y + 7, (byte) ((Tournament.abilities[(slot << 1) + 1] & 0xF) + 2 << 1), 3);
    }

    /** Draws the 4×8 team selection grid with used/unused team indicators. */
    private void paintGrid(Graphics graphics) {
        graphics.setColor(0);
        // A filled backing with a border rectangle one pixel further out, both sized 8 cells wide
        // and 4 cells tall.
        graphics.fillRect(boardX - 2, boardY - 2, (cellWidth << 3) + 4, (cellHeight << 2) + 4);
        graphics.setColor(16776960);
        graphics.drawRect(boardX - 3, boardY - 3, (cellWidth << 3) + 4, (cellHeight << 2) + 4);
        int x = boardX;
        int y = boardY;

        // Cells run column by column: cell i sits in column i >> 2 and row i & 3, so cell 13 is
        // column 3, row 1.
        for (int i = 0; i < 32; i++) {
            // Taken teams show a marker instead of their flag: frame 36 for slot 0's team and
            // frame 37 for any other.
            if ((usedMasks[i >> 4] & 1 << (i > 16 ? i - 16 : i)) > 0) {
                if (i == Tournament.groupSlots[0]) {
                    sprites.drawFrame(graphics, 36, x, y, 0);
                } else {
                    sprites.drawFrame(graphics, 37, x, y, 0);
                }
            } else {
                sprites.drawFrame(graphics, i + 1, x, y, 0);
            }

            y += cellHeight;

            if ((i + 1) % 4 == 0) {
                x += cellWidth;
                y = boardY;
            }
        }

        // The cursor frame is drawn over the team held by the current slot.
        sprites.drawFrame(graphics, 34, boardX + cellWidth * (Tournament.groupSlots[cursor] >> 2), boardY + cellHeight * (Tournament.groupSlots[cursor] & 3), 0);
    }

    /**
     * Unpacks a pairing row from the schedule into a 4-byte buffer:
     * {team_A_id, team_B_id, score_A, score_B}.
     */
    private static void unpackMatch(byte[] out, byte row, int col) {
        // Bits 24-31 hold the home id, bits 16-23 the away id, bits 8-15 the home goals and bits
        // 0-7 the away goals. For example 0x05120301 is team 5 against team 18, 3-1.
        out[0] = (byte) ((Tournament.schedule[row][col] & -16777216) >> 24);
        out[1] = (byte) ((Tournament.schedule[row][col] & 16711680) >> 16);
        out[2] = (byte) ((Tournament.schedule[row][col] & 65280) >> 8);
        out[3] = (byte) (Tournament.schedule[row][col] & 255);
    }

    /**
     * Draws the tournament schedule panel with scrolling animation.
     * Each pairing shows both teams and, when requested, their scores.
     */
    private void paintRows(Graphics graphics, int top, int height, byte rowSel, boolean showScores) {
        byte rowCount = (byte) Tournament.schedule[Tournament.round].length;
        // The scroll offset moves every row up together.
        int y = top - scrollOffset;
        int x = screenWidth - 150 >> 1;
        byte advanceFlag = 0;

        for (int row = 0; row < rowCount; row++) {

            // Flags are only read once advanceFlags exists, which in this class is mode 0 or a
            // loaded save.
            if (Tournament.advanceFlags != null) {
                advanceFlag = getAdvanceFlag(rowSel, row);
            }

            paintRow(graphics, row, x, y, showScores, advanceFlag);
            y += 18;

            // A separator pair of one-pixel lines is drawn between matches, but not after the
            // last.
            if (row < rowCount - 1) {
                y += 12;
                graphics.drawLine(x, y, x + 150, y);
                y--;
                graphics.setColor(16776960);
                graphics.drawLine(x, y, x + 150, y);
                y += 12;
            }
        }

        // Moving the offset inside the painter means the panel scrolls one step per frame while
        // state 4 is shown.
        scrollOffset += scrollStep;

        // The direction flips past scrollLimit going down, and at -12 going up; with scrollStep 0
        // nothing moves.
        if (scrollStep > 0 && scrollOffset > scrollLimit || scrollStep < 0 && scrollOffset <= -12) {
            scrollStep = -scrollStep;
        }
    }

    /**
     * Paints a single two-line pairing row in the schedule panel.
     * Draws both teams, each with its flag.
     * If requested, shows the scores next to each team.
     */
    private void paintRow(Graphics graphics, int row, int x, int y, boolean showScores, int advanceFlag) {
        unpackMatch(Tournament.pairBuf, Tournament.round, row);
        graphics.setColor(0);

        for (int i = 0; i < 2; i++) {
            byte team = Tournament.pairBuf[i];
            // A dark box sits behind each 22-by-16 flag before the flag frame is drawn.
            graphics.fillRect(x - 1, y - 8, 22, 16);
            sprites.drawFrame(graphics, team + 1, x, y - 7, 0);
            font.drawString(graphics, this.countries[team], x + 30, y, 16);

            if (showScores) {
                // Draw the score column
                font.drawString(graphics, new StringBuffer().append(Tournament.pairBuf[i + 2]).append("").toString(), x + 150, y, 18);

                // Mark the team flagged to advance after a draw
                if (advanceFlag == i + 1) {
                    // The mark appears next to the score of the team whose flag value (1 for home,
                    // 2 for away) matches.
                    font.drawString(graphics, " *", x + 150, y, 16);
                }
            }

            // The away team's line is drawn 18 pixels below the home team's line.
            y += 18;
        }
    }

    /**
     * Creates a standings table image showing team rankings.
     * Each row shows: rank, country, points, wins, draws, losses, goal diff.
     * Rows alternate colors and fonts (white/yellow), separated by black lines.
     */
    private Image createSummaryImage() {
        int[][] colors = {
                { 466432, 863234 },
                { 2049552, 3497767 }
        };
        // One 11-pixel band per team plus one for the header; four teams give 55 pixels.
        int height = (Tournament.slotCount + 1) * 11;
        Image image;
        Graphics graphics = (image = Image.createImage(170, height)).getGraphics();
        int y = 0;
        // order holds group positions sorted by rank; groupSlots turns them back into team ids.
        byte[] order = sortIndices(Tournament.points, Tournament.goalDiff);

        // Header row
        BitmapFont yellow = yellowFont;
        graphics.setColor(colors[0][0]);
        graphics.fillRect(0, 0, 15, 10);
        paintLabel(graphics, "", colors[0][0], 0, 0, 15, 10, 0, 0, yellow);
        paintLabel(graphics, texts[22], colors[0][0], 15, 0, 70, 10, 3, 16, yellow);
        paintLabel(graphics, texts[23], colors[0][0], 85, 0, 70, 10, 7, 17, yellow);
        paintLabel(graphics, texts[24], colors[0][0], 100, 0, 70, 10, 7, 17, yellow);
        paintLabel(graphics, texts[25], colors[0][0], 115, 0, 70, 10, 7, 17, yellow);
        paintLabel(graphics, texts[26], colors[0][0], 130, 0, 70, 10, 7, 17, yellow);
        paintLabel(graphics, texts[27], colors[0][0], 145, 0, 70, 10, 12, 17, yellow);
        y += 10;
        int index = 0;

        for (int i = 0; i < Tournament.slotCount; i++) {
            byte colorRow;
            BitmapFont rowFont;
            // Rows alternate font and colour pair by parity, and within a row the columns
            // alternate between the pair's two colours.
            if ((colorRow = (byte) (i & 1)) == 0) {
                rowFont = whiteFont;
            } else {
                rowFont = yellowFont;
            }

            byte team = order[i];
            paintLabel(graphics, new StringBuffer().append(i + 1).append("").toString(), colors[colorRow][0], 0, y, 15, 10, 7, 17, rowFont);
            paintLabel(graphics, countries[Tournament.groupSlots[team]], colors[colorRow][1], 15, y, 70, 10, 3, 16, rowFont);
            paintLabel(graphics, new StringBuffer().append(Tournament.points[team]).append("").toString(), colors[colorRow][0], 85, y, 15, 10, 7, 17, rowFont);
            paintLabel(graphics, new StringBuffer().append(Tournament.wins[team]).append("").toString(), colors[colorRow][1], 100, y, 15, 10, 7, 17, rowFont);
            paintLabel(graphics, new StringBuffer().append(Tournament.draws[team]).append("").toString(), colors[colorRow][0], 115, y, 15, 10, 7, 17, rowFont);
            paintLabel(graphics, new StringBuffer().append(Tournament.losses[team]).append("").toString(), colors[colorRow][1], 130, y, 15, 10, 7, 17, rowFont);
            paintLabel(graphics, new StringBuffer().append(Tournament.goalDiff[team]).append("").toString(), colors[colorRow][0], 145, y, 25, 10, 12, 17, rowFont);
            y += 10;
            graphics.setColor(0);
            graphics.drawLine(0, y, 170, y);
            y++;
        }

        graphics.setColor(0);
        // The outline is drawn last, over the cells.
        graphics.drawRect(0, 0, 169, height - 1);
        return image;
    }

    /**
     * Sorts team indices by points descending, then goal differential descending.
     * Uses a selection sort with a visited bitmask.
     */
    private static byte[] sortIndices(byte[] points, short[] goalDiff) {
        byte count;
        byte[] sorted = new byte[count = (byte) points.length];
        int used = 0;
        int best = 0;

        for (int i = 0; i < count; i++) {
            // top starts at -1, so any team with 0 or more points beats it. Only a strictly better
            // entry replaces the best, so full ties keep the lower index.
            byte top = -1;
            short topSort = -1000;

            for (int j = 0; j < count; j++) {

                if ((used & 1 << j) == 0) {

                    // For example points {3, 7, 3, 4} with differences {2, 0, -1, 5} give the
                    // order 1, 3, 0, 2.
                    if (points[j] > top || points[j] == top && goalDiff[j] > topSort) {
                        top = points[j];
                        topSort = goalDiff[j];
                        best = j;
                    }
                }
            }

            // used is an int bitmask, which limits the sort to 32 entries.
            sorted[i] = (byte) best;
            used |= 1 << best;
        }

        return sorted;
    }

    /** Paints a single cell in the summary table with its text label. */
    private static void paintLabel(Graphics graphics, String text, int color, int x, int y, int width, int height, int textX, int anchor, BitmapFont font) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        // The text is placed at textX from the cell's left edge and at the cell's vertical middle.
        font.drawString(graphics, text, x + textX, y + (height >> 1), anchor);
    }

    /**
     * Generates the round-robin pairings of one round for a group.
     * Home and away are swapped on alternating rounds, and again for rounds past the split point.
     */
    private static byte[] buildSchedule(int round, int count) {
        int wrapped;
        // Rounds at or past splitPoint reuse the first cycle with home and away reversed.
        if ((wrapped = round >= Tournament.splitPoint ? 1 : 0) != 0) {
            round -= Tournament.splitPoint;
        }

        // From here on, round is 1-based, matching the values stored in the table.
        round++;
        byte[] schedule = new byte[count];
        // After the decrement, count is the number of table rows: one row per team except the
        // last.
        count--;

        // Build the round-robin table: the round number of each pairing
        byte[][] table = new byte[count][];
        // table[row][col] is the round in which team row meets team row + col + 1.
        for (int row = 0; row < count; row++) {
            table[row] = new byte[count - row];

            byte value;
            if (row == 0) {
                value = 0;
            } else {
                // Each row starts scanning just after the round that the previous row used for its
                // second entry.
                value = table[row - 1][1];
            }

            for (int col = 0; col < table[row].length; col++) {
                int ok = 0;
                while (ok == 0) {
                    ok = 1;

                    // Round numbers cycle through 1..count.
                    if (++value > count) value = 1;

                    // A round is rejected if team row already plays in it against an earlier team.
                    for (int prev = 0; prev < row; prev++) {
                        if (table[prev][row - 1 - prev] == value) ok = 0;
                    }
                }

                table[row][col] = (byte) value;
            }
        }

        // For 4 teams the table is {1, 2, 3}, {3, 2}, {1}: round 1 pairs 0-1 and 2-3, round 2
        // pairs 0-2 and 1-3, and round 3 pairs 0-3 and 1-2.
        int fill = 0;

        for (byte team = 0; team < count; team++) {
            for (byte col2 = 0; col2 < table[team].length; col2++) {

                // Pairs of the requested round are written in table order as {home, away}.
                if (table[team][col2] == round) {
                    schedule[fill++] = team;
                    schedule[fill++] = (byte) (col2 + team + 1);

                    // Even rounds swap home and away, and wrapped rounds use odd instead. For
                    // example round index 1 (round 2) gives {2, 0, 3, 1}.
                    if (wrapped == 0 && (round & 1) == 0 || wrapped != 0 && (round & 1) != 0) {
                        byte tmp = schedule[fill - 2];
                        schedule[fill - 2] = schedule[fill - 1];
                        schedule[fill - 1] = tmp;
                    }
                }
            }
        }

        return schedule;
    }

    /**
     * Builds the pairings of the given round: round-robin within a group,
     * the two best teams of each group for the first knockout round,
     * and the winners of the previous round afterwards.
     */
    private void buildPairings(int round) {
        try {
            // Group rounds turn the positions from buildSchedule into team ids through groupSlots.
            if (round < 3) {
                // Group rounds: round-robin pairings
                byte[] table = buildSchedule(round, Tournament.slotCount);
                int k = 0;

                for (int col = 0; col < table.length >> 1; col++) {
                    Tournament.schedule[round][col] = Tournament.groupSlots[table[k]] << 24 | Tournament.groupSlots[table[k + 1]] << 16;
                    k += 2;
                }
            } else if (Tournament.gameMode == 0 && round == 3) {
                // Tally round 2 results, then pick the top 2 from each group
                for (int i = 0; i < 8; i++) {
                    // Each group is loaded in turn so that tallyRound ranks that group's four
                    // teams.
                    loadStage(i);
                    tallyRound(2);
                    byte[] sorted = sortIndices(Tournament.points, Tournament.goalDiff);
                    // Group i's winner is home in match i, and its runner-up is away in match 7 -
                    // i; for example match 0 is group A's winner against group H's runner-up. The
                    // ORs rely on the freshly allocated zero entries.
                    Tournament.scheduleTable[8][3][i] |= (Tournament.groupSlots[sorted[0]] & 255) << 24;
                    Tournament.scheduleTable[8][3][7 - i] |= (Tournament.groupSlots[sorted[1]] & 255) << 16;
                }

                // Table 8 is left loaded for the knockout rounds.
                loadStage(8);
            } else if (round == 0) {
                // First tournament round: team i vs team i+1
                for (int i = 0; i < Tournament.schedule[0].length; i++) {
                    Tournament.schedule[0][i] = Tournament.groupSlots[i << 1] << 24 | Tournament.groupSlots[(i << 1) + 1] << 16;
                }
            } else {
                // Later rounds: winner of match 2i faces winner of match 2i+1
                for (int i = 0; i < Tournament.schedule[round].length; i++) {
                    // For example match 1 of round 4 takes the winners of round 3's matches 2 and
                    // 3.
                    unpackMatch(Tournament.pairBuf, (byte) (round - 1), (byte) (i << 1));
                    short firstHome = Tournament.pairBuf[2];
                    short firstAway = Tournament.pairBuf[3];
                    byte firstWinner;

                    if (firstHome > firstAway) {
                        firstWinner = Tournament.pairBuf[0];
                    } else if (firstAway > firstHome) {
                        firstWinner = Tournament.pairBuf[1];
                    } else if (getAdvanceFlag(round - 1, i << 1) == 1) {
                        firstWinner = Tournament.pairBuf[0];
                    } else {
                        firstWinner = Tournament.pairBuf[1];
                    }

                    unpackMatch(Tournament.pairBuf, (byte) (round - 1), (byte) ((i << 1) + 1));
                    short secondHome = Tournament.pairBuf[2];
                    short secondAway = Tournament.pairBuf[3];
                    byte secondWinner;
                    if (secondHome > secondAway) {
                        secondWinner = Tournament.pairBuf[0];
                    } else if (secondAway > secondHome) {
                        secondWinner = Tournament.pairBuf[1];
                    } else if (getAdvanceFlag(round - 1, (i << 1) + 1) == 1) {
                        secondWinner = Tournament.pairBuf[0];
                    } else {
                        secondWinner = Tournament.pairBuf[1];
                    }

                    // Scores start at zero for the new match.
                    Tournament.schedule[round][i] = firstWinner << 24 | secondWinner << 16;
                }
            }
        } catch (Exception e) {
        }
    }

    /** Reads the two-bit advance flag of a match within a given round. */
    private static byte getAdvanceFlag(int round, int col) {
        // For example col 3 reads bits 6 and 7 and returns 0..3.
        int shift = col << 1;
        return (byte) ((Tournament.advanceFlags[round] & 3 << shift) >> shift);
    }

    /** Handles menu input: navigation, selection, and confirmation. */
    public final synchronized void onKey(int key) {
        // Keys are dropped while paintMenu is still sliding rows in.
        if (inputLocked) return;

        try {
            int action = -1;

            // Each action has one or more key codes: 0 and 1 move up and down, 2 and 3 move left
            // and right, 4 confirms and 5 goes back. Any other key leaves the action at -1.
            if (key == GameCanvas.canvas.keyCodes[8] || key == GameCanvas.canvas.keyCodes[0]) {
                action = 0;
            } else if (key == GameCanvas.canvas.keyCodes[9] || key == GameCanvas.canvas.keyCodes[1]) {
                action = 1;
            } else if (key == GameCanvas.canvas.keyCodes[11] || key == GameCanvas.canvas.keyCodes[3]) {
                action = 3;
            } else if (key == GameCanvas.canvas.keyCodes[10] || key == GameCanvas.canvas.keyCodes[2]) {
                action = 2;
            } else if (key == GameCanvas.canvas.keyCodes[14]) {
                action = 5;
            } else if (key == GameCanvas.canvas.keyCodes[12] || key == GameCanvas.canvas.keyCodes[13] || key == GameCanvas.canvas.keyCodes[4]) {
                action = 4;
            }

            switch (Tournament.state) {

            case 1:
                if (action == 5) {
                    enterMenu((byte) 0);
                    return;
                }

                // Confirm picks the team under the cursor; movement keys move within the column
                // (±1) or across columns (±4).
                if (action == 4) {
                    selectCell(Tournament.groupSlots[cursor]);
                }

                int delta = 0;

                if (action == 0) {
                    delta = -1;
                }

                if (action == 1) {
                    delta = 1;
                }

                if (action == 3) {
                    delta = 4;
                }

                if (action == 2) {
                    delta = -4;
                }

                if (delta != 0) {
                    moveCursor(cursor, delta);
                }
                return;

            case 4:
            case 5:
                if (action == 5) {
                    enterMenu((byte) 3);
                }
                return;

            case 11: // Match result
                if (action == 4) {
                    if (Tournament.gameMode == 1) {
                        App.setState((byte) 0);
                        return;
                    }

                    if (Tournament.finished) {
                        enterMenu((byte) 3);
                        return;
                    }

                    // Unfinished competitions move on: maxRound grows, and state 7 builds the new
                    // round's pairings.
                    Tournament.maxRound++;
                    enterMenu((byte) 7);
                }
                return;

            case 14:
                if (action == 4) {
                    GameCanvas.canvas.setScreen(App.mainScreen);
                }
                return;

            case 15:
                menuPanel.onKey(action);
                return;

            case 0:
            case 2:
            case 3:
            case 8:
            case 9:
            case 12:
                // Disabled rows are skipped with wrap-around, so at least one row must stay
                // enabled.
                if (action == 0) {
                    do {
                        if (--selectedRow < 0) {
                            selectedRow = (byte) (menuCount - 1);
                        }
                    } while ((rowFlags & 1 << selectedRow) != 0);
                } else if (action == 1) {
                    do {
                        if (++selectedRow >= menuCount) {
                            selectedRow = 0;
                        }
                    } while ((rowFlags & 1 << selectedRow) != 0);
                } else if (action == 2) {
                    changeMenuValue(selectedRow, -1);
                } else if (action == 3) {
                    changeMenuValue(selectedRow, 1);
                } else if (action == 5) {
                    // Back leaves the save screen for the competition menu, the load screen for
                    // the main screen, and state 12 for state 16. Elsewhere it returns App to
                    // state 0.
                    switch (Tournament.state) {

                    case 8:
                        enterMenu((byte) 3);
                        break;

                    case 9:
                        GameCanvas.canvas.setScreen(App.mainScreen);
                        break;

                    case 12:
                        App.stopMusic();
                        App.hud.schedule((byte) 4);
                        Tournament.state = 16;
                        break;

                    default:
                        App.setState((byte) 0);
                        return;
                    }
                }

                if (action == 4) {
                    switch (Tournament.state) {

                    case 0:
                        enterMenu((byte) 1);
                        return;

                    case 2:
                        enterMenu((byte) 16);
                        return;

                    case 3:
                        switch (selectedRow) {

                        case 2:
                            enterMenu((byte) 4);
                            return;

                        case 3:
                            enterMenu((byte) 5);
                            return;

                        case 4:
                            enterMenu((byte) 8);
                            return;

                        case 5:
                            // Continue plays the next match while the competition runs. Once it
                            // has ended, state 13 is shown if the player went through and state 14
                            // if not.
                            if (!Tournament.finished) {
                                enterMenu((byte) 2);
                                return;
                            }

                            if (Tournament.canAdvance) {
                                enterMenu((byte) 13);
                                return;
                            }

                            enterMenu((byte) 14);
                            return;
                        }
                        return;

                    case 8:
                        saveSlot(selectedRow);
                        enterMenu((byte) 3);
                        return;

                    case 9:
                        // Only slots that are marked occupied are loaded.
                        if (slotState[selectedRow] > 0) {
                            loadSlot(selectedRow);
                            enterMenu((byte) 3);
                        }
                        return;

                    case 12:
                        switch (selectedRow) {

                        case 0:
                            App.stopMusic();
                            App.hud.schedule((byte) 4);
                            Tournament.state = 16;
                            return;

                        case 1:
                            enterMenu((byte) 15);
                            return;

                        case 2:
                            App.hud.setBarFlags(1);
                            GameCanvas.canvas.setScreen(App.mainScreen);
                            return;

                        case 3:
                            App.mainScreen.showCopyright();
                            GameCanvas.canvas.setScreen(App.mainScreen);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the team cursor in the grid by the given delta.
     * Vertical moves wrap within a column of 4; horizontal moves wrap around the grid.
     */
    private void moveCursor(int slot, int delta) {
        if (delta == 0) return;
        // The previous team is kept for the mode-1 swap in loadPreview.
        lastSelected = Tournament.groupSlots[slot];

        // Vertical moves wrap inside a column of four: team 8 moving up goes to 11, and team 11
        // moving down goes to 8.
        if (delta == -1 && Tournament.groupSlots[slot] % 4 == 0) {
            Tournament.groupSlots[slot] += 3;
        } else if (delta == 1 && (Tournament.groupSlots[slot] + 1) % 4 == 0) {
            Tournament.groupSlots[slot] -= 3;
        } else {
            // Horizontal moves wrap around the whole grid: 30 + 4 becomes 2, and 1 - 4 becomes 29.
            Tournament.groupSlots[slot] += delta;
            if (Tournament.groupSlots[slot] < 0) Tournament.groupSlots[slot] += 32;
            if (Tournament.groupSlots[slot] > 31) Tournament.groupSlots[slot] -= 32;
        }

        loadPreview(-1, Tournament.groupSlots[slot]);
    }

    /**
     * Initializes a menu for the given state with an appropriate number of rows.
     */
    private void buildMenu(int count, byte menuKind) {
        try {
            // Input stays locked until paintMenu has finished sliding in every row.
            inputLocked = true;
            clearMenuItems();
            menuCount = (byte) count;
            // All row widths start at zero, so each row slides in from nothing.
            rowWidths = new short[count];
            menuSelection = new byte[count];
            menuItems = new String[count][];
            rowSpacing = 30;

            switch (menuKind) {

            case 0: // New game options
                // Row 0 holds the two mode labels, texts[0] and texts[1], and saved slots reuse
                // them as labels.
                menuItems[0] = new String[2];

                for (int j = 1; j >= 0; j--) {
                    menuItems[0][j] = texts[j];
                }

                menuItems[2] = new String[4];
                menuItems[2][0] = new StringBuffer().append("2 ").append(texts[15]).toString();
                menuItems[2][1] = new StringBuffer().append("5 ").append(texts[15]).toString();
                menuItems[2][2] = new StringBuffer().append("10 ").append(texts[15]).toString();
                menuItems[2][3] = new StringBuffer().append("15 ").append(texts[15]).toString();
                subMenuItems = new String[menuItems[0].length][];
                subMenuItems[0] = new String[2];
                subMenuItems[0][0] = texts[11];
                subMenuItems[0][1] = texts[12];
                subMenuItems[1] = new String[2];
                subMenuItems[1][0] = texts[16];
                subMenuItems[1][1] = texts[17];
                // Row 1 starts with the option set of mode 0; changeMenuValue swaps it when the
                // mode changes.
                menuItems[1] = subMenuItems[0];
                break;

            case 3: // Competition menu
                menuItems = new String[count][];

                // One label per reached round; knockout rounds use texts[46..49], so round 5 uses
                // texts[48].
                menuItems[0] = new String[Tournament.maxRound + 1];

                for (int j = 0; j <= Tournament.maxRound; j++) {

                    if (Tournament.gameMode == 0 && j > 2) {
                        menuItems[0][j] = texts[46 + j - 3];
                    } else {
                        menuItems[0][j] = new StringBuffer().append(texts[18]).append(" ").append(j + 1).toString();
                    }
                }

                menuSelection[0] = Tournament.round;

                menuItems[1] = new String[8];

                for (int j = 0; j < 8; j++) {
                    menuItems[1][j] = new StringBuffer().append(texts[39]).append(" ").append((char) (65 + j)).toString();
                }

                // In knockout rounds currentStage is 8, past the 8 group labels, but row 1 is then
                // disabled and not painted.
                menuSelection[1] = Tournament.currentStage;

                menuItems[2] = new String[1];
                menuItems[2][0] = texts[19];

                menuItems[3] = new String[1];
                menuItems[3][0] = texts[20];

                menuItems[4] = new String[1];
                menuItems[4][0] = texts[31];

                menuItems[5] = new String[1];

                if (!Tournament.finished) {
                    menuItems[5][0] = texts[21];
                } else {
                    menuItems[5][0] = texts[42];
                }

                // Six rows use tighter spacing than the default 30.
                rowSpacing = 24;
                break;

            case 8: // Save game screen
            case 9: // Load game screen
                for (int j = 0; j < 4; j++) {
                    menuItems[j] = new String[1];

                    // Empty slots show texts[30]. Occupied slots show the mode label, since
                    // slotState is mode + 1; for example slotState 2 shows texts[1].
                    if (slotState[j] == 0) {
                        menuItems[j][0] = new StringBuffer().append(texts[30]).append(" ").append(j + 1).toString();
                    } else {
                        menuItems[j][0] = new StringBuffer().append(texts[slotState[j] - 1]).append(" ").append(j + 1).toString();
                    }
                }
                break;

            case 12:
                for (int j = 0; j < 4; j++) {
                    menuItems[j] = new String[1];
                    menuItems[j][0] = texts[33 + j];
                }
                break;
            }

            // The list is centred on textY; for example 6 rows at 24 pixels put the top 72 pixels
            // above it.
            listY = (short) (App.hud.textY - (count * rowSpacing >> 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints all menu rows with slide-in expansion animation.
     * Selected rows show left/right arrow indicators.
     */
    private void paintMenu(Graphics graphics) {
        // Nothing is drawn until the intro has finished. inputLocked is cleared each frame and set
        // again while any row is still growing.
        if (!introPlaying) {
            int y = listY;
            int x = screenWidth >> 1;
            inputLocked = false;

            for (int i = 0; i < menuCount; i++) {
                // Disabled rows take no height. Bit 0 is never set by the callers here, so i - 1
                // is always a valid index.
                if ((rowFlags & 1 << i) != 0) {
                    // Disabled row: propagate the growing effect
                    if (rowWidths[i - 1] > 30) rowWidths[i] += 10;
                } else {
                    // Each row starts once the row above is wider than 30 and then grows 10 pixels
                    // per frame. With buttonHalfWidth 60 it takes 6 frames.
                    if (rowWidths[i] < buttonHalfWidth) {
                        // Animate slide-in from both sides
                        if (rowWidths[i] > 1) {
                            // The button slides in from both sides: its left part is drawn left of
                            // centre, and its right part right of centre, each clipped to the
                            // current width.
                            graphics.setClip(x - rowWidths[i], y, rowWidths[i], buttonHalfHeight);
                            paintMenuRow(graphics, i, x - rowWidths[i], y, selectedRow == i);
                            graphics.setClip(x, y, rowWidths[i], buttonHalfHeight);
                            paintMenuRow(graphics, i, x - (buttonHalfWidth << 1) + rowWidths[i], y, selectedRow == i);
                        }

                        if (i < 1 || rowWidths[i - 1] > 30) rowWidths[i] += 10;
                        inputLocked = true;
                    } else {
                        // Fully grown rows are drawn whole, clipped to one button face.
                        graphics.setClip(x - buttonHalfWidth, y, (buttonHalfWidth << 1) + 1, buttonHalfHeight);
                        paintMenuRow(graphics, i, x - buttonHalfWidth, y, selectedRow == i);
                    }

                    y += rowSpacing;
                }
            }
        }
    }

    /** Draws a single menu row: button background + centered text + optional arrows. */
    private void paintMenuRow(Graphics graphics, int i, int x, int y, boolean selected) {
        // The selected row shows the lower face of the button image.
        graphics.drawImage(buttonsImage, x, y - (byte) (selected ? 1 : 0) * buttonHalfHeight, 0);
        String label = menuItems[i][menuSelection[i]];
        // The label is centred vertically within the face: (face height - line height) / 2.
        font.drawString(graphics, label, x + buttonHalfWidth, y + (buttonHalfHeight - font.lineHeight >> 1), 1);

        if (selected) {
            // The arrows sit 5 pixels beyond each end of the label.
            int half = (font.stringWidth(label) >> 1) + 5;
            font.drawString(graphics, "<", x + buttonHalfWidth - half, y + (buttonHalfHeight - font.lineHeight >> 1), 2);
            font.drawString(graphics, ">", x + buttonHalfWidth + half, y + (buttonHalfHeight - font.lineHeight >> 1), 0);
        }
    }

    /**
     * Changes a menu row's value and updates derived state.
     * Handles special logic for the game mode selection and round navigation.
     */
    private void changeMenuValue(int index, int delta) {

        switch (Tournament.state) {

        case 3:
            // In the competition menu only rows 0 (round) and 1 (group) have values to change.
            if (index > 1) return;
            break;
        }

        if (delta == 0) {
            menuSelection[index] = 0;
        } else {
            menuSelection[index] += delta;
        }

        // Values wrap at both ends of the row's option list.
        if (menuSelection[index] >= menuItems[index].length) {
            menuSelection[index] = 0;
        }

        if (menuSelection[index] < 0) {
            menuSelection[index] = (byte) (menuItems[index].length - 1);
        }

        switch (Tournament.state) {

        case 0:
            // Changing the mode resets row 1 and swaps in that mode's option set.
            if (index == 0) {
                menuSelection[1] = 0;
                menuItems[1] = subMenuItems[menuSelection[0]];

                if (menuSelection[0] == 1) {
                    // A value of 10 sets bits 1 and 3; the new-game menu has only three rows, so
                    // this disables row 1 only.
                    rowFlags = 10;
                } else {
                    rowFlags = 0;
                }
            }
            break;

        case 3:
            // The viewed round follows row 0. Group rounds load the chosen group, and knockout
            // rounds load table 8.
            Tournament.round = menuSelection[0];

            if (Tournament.gameMode == 0) {
                if (Tournament.round < 3) {
                    // Coming back from a knockout view resets the group to the player's own.
                    if (Tournament.currentStage > 7) {
                        menuSelection[1] = Tournament.myGroup;
                    }
                    loadStage(menuSelection[1]);
                } else {
                    menuSelection[1] = Tournament.myGroup;
                    loadStage(8);
                }
            }

            updateRowFlags();
            break;
        }
    }

    /** Updates row disable flags based on round completion state. */
    private void updateRowFlags() {
        // Bit i disables row i.
        rowFlags = 0;

        // Bit 5 (continue) is set while viewing an older round, or another group during the group
        // stage.
        if (Tournament.round < Tournament.maxRound || Tournament.gameMode == 0 && Tournament.round < 3 && Tournament.currentStage != Tournament.myGroup) {
            rowFlags = 32;
        }

        // Bit 1 (group row) is set outside the group stage, including every mode-1 game.
        if (Tournament.gameMode != 0 || Tournament.gameMode == 0 && Tournament.round > 2) {
            rowFlags |= 2;
        }

        // Bit 3 (standings) is set in knockout rounds.
        if (Tournament.round > 2) {
            rowFlags |= 8;
        }
    }

    /**
     * Loads save slot metadata from the save records to show
     * which slots are occupied on the save/load screens.
     */
    private void loadSlotStates() {
        for (int i = 0; i < 4; i++) {
            byte[][] saved;
            // Byte 2 of a slot's header record is mode + 1, and zero marks an empty slot.
            if ((saved = GameCanvas.readRecord("slot" + i)) != null) {
                slotState[i] = saved[0][2];

                for (int j = 0; j < saved.length; j++) {
                    saved[j] = null;
                }
            }
        }
    }

    /** Loads a saved game into the active game state. Returns false if slot is empty. */
    private boolean loadSlot(int slot) {
        byte[][] saved;

        // A missing record clears the slot's label and state.
        if ((saved = GameCanvas.readRecord("slot" + slot)) == null) {
            menuItems[slot][0] = texts[30];
            slotState[slot] = 0;
            return false;
        }

        // The header layout matches saveSlot: [1] stage, [2] mode + 1, [3] match length, [4]
        // difficulty, [5] finished, [6] canAdvance, [7] maxRound, [8] myTeam, [9] myGroup.
        Tournament.currentStage = saved[0][1];
        Tournament.gameMode = (byte) (saved[0][2] - 1);
        Tournament.timeLimit = saved[0][3];
        Tournament.difficulty = saved[0][4];

        if (saved[0][5] == 1) {
            Tournament.finished = true;
        } else {
            Tournament.finished = false;
        }

        if (saved[0][6] == 1) {
            Tournament.canAdvance = true;
        } else {
            Tournament.canAdvance = false;
        }

        Tournament.maxRound = saved[0][7];
        Tournament.round = Tournament.maxRound;
        Tournament.myTeam = saved[0][8];
        Tournament.myGroup = saved[0][9];

        // Bytes 10..14 are the lengths of the standings arrays; -1 means none were saved, and the
        // current arrays are kept.
        if (saved[0][10] != -1) {
            Tournament.points = new byte[saved[0][10]];
            Tournament.wins = new byte[saved[0][11]];
            Tournament.draws = new byte[saved[0][12]];
            Tournament.losses = new byte[saved[0][13]];
            Tournament.goalDiff = new short[saved[0][14]];
        }

        // Bytes 15..46 hold the 32-entry draw order.
        Tournament.order = new byte[32];

        for (int i = 0; i < 32; i++) {
            Tournament.order[i] = saved[0][15 + i];
        }

        // Byte 47 is slotCount, followed by that many team ids.
        Tournament.slotCount = saved[0][47];
        Tournament.groupSlots = new byte[Tournament.slotCount];

        for (int i = 0; i < Tournament.slotCount; i++) {
            Tournament.groupSlots[i] = saved[0][48 + i];
        }

        // Mode 0 rebuilds all nine empty tables; other modes get one schedule row per record
        // between the header and the flags.
        if (Tournament.gameMode == 0) {
            initTables();
            Tournament.roundCount = 7;
        } else {
            // For example a friendly saved with a one-round schedule has 3 records, so roundCount
            // becomes 1.
            Tournament.roundCount = (byte) (saved.length - 2);
            Tournament.schedule = new int[Tournament.roundCount][];
        }

        byte col = 0;

        for (int i = 1; i < saved.length - 1; i++) {

            if (Tournament.gameMode == 0) {

                // In mode 0, records 1..24 fill the eight group tables three rounds at a time, and
                // records 25..28 fill knockout rounds 3..6.
                if (i < 24 && (i - 1) % 3 == 0) {
                    Tournament.schedule = Tournament.scheduleTable[(i - 1) / 3];
                    col = 0;
                }

                if (i == 25) {
                    Tournament.schedule = Tournament.scheduleTable[8];
                    col = 3;
                }
            }

            // Each match is one 4-byte int.
            byte size = (byte) (saved[i].length >> 2);
            Tournament.schedule[col] = new int[size];

            for (int j = 0; j < size; j++) {
                Tournament.schedule[col][j] = GameCanvas.readInt(saved[i], j << 2);
            }

            col++;
        }

        if (saved[col] != null) {
            byte last = (byte) (saved.length - 1);
            // The last record holds the advance flags, one 4-byte int per round.
            Tournament.advanceFlags = new int[saved[last].length >> 2];
            byte flagCount = (byte) Tournament.advanceFlags.length;

            for (int i = 0; i < flagCount; i++) {
                Tournament.advanceFlags[i] = GameCanvas.readInt(saved[last], i << 2);
            }
        }

        // The stage that matches the restored round is loaded so the menus and painters see the
        // right table.
        if (Tournament.gameMode == 0) {
            if (Tournament.round < 3) {
                loadStage(Tournament.myGroup);
            } else {
                loadStage(8);
            }
        }

        // The slot label is refreshed from the loaded header.
        slotState[slot] = saved[0][2];
        return true;
    }

    /** Saves the current game state to the given slot. */
    private void saveSlot(int slot) {
        byte[][] data;

        // Mode 0 always writes 30 records: header, 24 group rounds, 4 knockout rounds and flags.
        if (Tournament.gameMode == 0) {
            data = new byte[30][];
        } else {
            data = new byte[Tournament.schedule.length + 2][];
        }

        // The header is 48 bytes plus one byte per slot.
        data[0] = new byte[48 + Tournament.slotCount];
        // Byte 0 is always written as zero; loadSlot does not read it.
        data[0][0] = 0;
        data[0][1] = Tournament.currentStage;
        data[0][2] = (byte) (Tournament.gameMode + 1);
        data[0][3] = Tournament.timeLimit;
        data[0][4] = Tournament.difficulty;

        if (Tournament.finished) {
            data[0][5] = 1;
        } else {
            data[0][5] = 0;
        }

        if (Tournament.canAdvance) {
            data[0][6] = 1;
        } else {
            data[0][6] = 0;
        }

        data[0][7] = Tournament.maxRound;
        data[0][8] = Tournament.myTeam;
        data[0][9] = Tournament.myGroup;

        // The lengths let loadSlot reallocate the standings arrays.
        if (Tournament.points != null) {
            data[0][10] = (byte) Tournament.points.length;
            data[0][11] = (byte) Tournament.wins.length;
            data[0][12] = (byte) Tournament.draws.length;
            data[0][13] = (byte) Tournament.losses.length;
            data[0][14] = (byte) Tournament.goalDiff.length;
        } else {
            // -1 marks that there are no standings arrays, so loadSlot skips recreating them.
            data[0][10] = -1;
        }

        for (byte i = 0; i < 32; i++) {

            // Without an order, the identity order is saved.
            if (Tournament.order == null) {
                data[0][15 + i] = i;
            } else {
                data[0][15 + i] = Tournament.order[i];
            }
        }

        data[0][47] = Tournament.slotCount;

        for (int i = 0; i < Tournament.slotCount; i++) {
            data[0][48 + i] = Tournament.groupSlots[i];
        }

        byte col = 0;

        // The table walk matches loadSlot's, so records line up by index when read back.
        for (int i = 1; i < data.length - 1; i++) {

            if (Tournament.gameMode == 0) {

                if (i < 24 && (i - 1) % 3 == 0) {
                    Tournament.schedule = Tournament.scheduleTable[(i - 1) / 3];
                    col = 0;
                }

                if (i == 25) {
                    Tournament.schedule = Tournament.scheduleTable[8];
                    col = 3;
                }
            }

            // Mode 1 writes schedule rows straight from the current schedule.
            byte size = (byte) Tournament.schedule[col].length;
            data[i] = new byte[size << 2];

            for (int j = 0; j < size; j++) {
                GameCanvas.writeInt(Tournament.schedule[col][j], data[i], j << 2);
            }

            col++;
        }

        // The flags record stays null when there are no flags, which happens in mode 1.
        byte last = (byte) (data.length - 1);

        if (Tournament.advanceFlags != null) {
            data[last] = new byte[Tournament.advanceFlags.length << 2];
            byte flagCount = (byte) Tournament.advanceFlags.length;

            for (int i = 0; i < flagCount; i++) {
                GameCanvas.writeInt(Tournament.advanceFlags[i], data[last], i << 2);
            }
        }

        if (Tournament.gameMode == 0) {
            // The loop above repointed schedule, so the viewed stage's table is loaded again.
            loadStage(Tournament.currentStage);
        }

        GameCanvas.writeRecord("slot" + slot, data);
        // The label update mirrors byte 2 of the header.
        slotState[slot] = (byte) (Tournament.gameMode + 1);
    }

    public final void setPaused(boolean paused) {
        // Only pausing acts: it clears the held keys and the canvas running flag, and resuming
        // does nothing here.
        if (paused) {
            GameCanvas.canvas.keys = 0;
            GameCanvas.canvas.running = false;
        }
    }
}
