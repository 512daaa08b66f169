package unnamed;

import app.App;

/** Starts the game in MicroEmulator's headless host, in this JVM, and plays it through GameCanvas.canvas. */
final class GameDriver {
    interface Condition {
        boolean holds();
    }

    /**
     * These are indexes into keyCodes, matching the slots GameCanvas.init fills, not key codes.
     */
    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, FIRE = 4, SOFT_LEFT = 13, SOFT_RIGHT = 14;

    /** Starts App headless and waits for the main menu. */
    static void startToMenu() {
        if (GameCanvas.canvas == null) {
            // The canvas is static, so the game starts once per JVM and later test classes reuse
            // the running game.
            new Thread(() -> org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "app.App" })).start();
        }
        waitUntil(() -> App.mainScreen != null && App.mainScreen.bannerImage != null && App.hud.barFlags == 1, 20000);
    }

    static void waitUntil(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the key of keyCodes[index] for some frames; the runtime's event thread delivers it, as on a phone. */
    static void hold(int index, int frames) {
        GameCanvas c = GameCanvas.canvas;
        // Keys go through the emulator's display, so they reach keyPressed on its event thread.
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(c.midlet).getDisplayAccess();
        display.keyPressed(c.keyCodes[index]);
        // Durations count frames: 3 frames at 50 ms hold the key 150 ms.
        sleep(frames * c.frameDelay);
        display.keyReleased(c.keyCodes[index]);
        // The two frames after the release let the loop act on it before the next step.
        sleep(2 * c.frameDelay);
    }

    static void press(int index) {
        hold(index, 3);
    }

    /** From the main menu: Play, New game, then the mode chosen by `rights` presses of RIGHT (0 World Cup, 1 Friendly). */
    static void newGame(int rights) {
        press(FIRE);
        newGameFromSubmenu(rights);
    }

    static void newGameFromSubmenu(int rights) {
        press(FIRE);
        waitUntil(() -> App.selectionScreen != null && Tournament.state == 0, 5000);
        for (int i = 0; i < rights; i++) menuPress(RIGHT);
        menuPress(FIRE);
        // The World Cup opens the competition menu (state 3) and a friendly opens the team grid
        // (state 1).
        waitUntil(() -> Tournament.state == (rights == 0 ? 3 : 1), 5000);
    }

    /** Launches the next match from the competition menu or the team grid and waits for its kick-off. */
    static void launchMatch() {
        if (Tournament.state == 3) {
            while (App.selectionScreen.selectedRow != 5) menuPress(DOWN);
            menuPress(FIRE);
        } else if (Tournament.state == 1) {
            menuPress(FIRE);
        }
        waitUntil(() -> Tournament.state == 2, 5000);
        menuPress(FIRE);
        // subState 3 is taken as the kick-off wait.
        waitUntil(() -> GameCanvas.canvas.screen == App.matchScreen && MatchScreen.subState == 3, 20000);
    }

    /** Presses a key once the selection screen has finished sliding its rows in. */
    static void menuPress(int index) {
        waitForMenu();
        press(index);
    }

    static void waitForMenu() {
        // each paint clears the lock and sets it again while a row still slides in: it must stay clear
        for (int i = 0; i < 3; i++) {
            waitUntil(() -> App.selectionScreen == null || !App.selectionScreen.inputLocked, 10000);
            sleep(GameCanvas.canvas.frameDelay);
        }
    }
}
