/*
 * Runs the start-up sequence, the main menu, scrolling text pages and a closing image, all through
 * one state byte that update advances each tick and paint reads to choose what to draw. After
 * construction the state runs from -1 (first image) to 0 (splash image) to -2 (bouncing-ball logo)
 * to 6, where only the hud is drawn; showMenu later moves it to 1. onKey acts on the menu and text
 * states, showText switches to 3, and showCopyright switches to 7, after which the app quits.
 * update and paint are synchronized on the screen, so a paint never sees a half-made state change.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Screen {
    public BitmapFont font;
    /**
     * Selects the behaviour of update, paint and onKey; the constructor overwrites this initial 1
     * with -1 so the start-up sequence runs first.
     */
    private byte state = 1;
    /**
     * Ticks left for the current start-up image; it is set back to 20 when state -1 hands over to
     * state 0.
     */
    private short timer = 20;
    public Image currentImage;
    /**
     * Length of the bare sound label in menuItems[1], kept so the on/off suffix can be cut off and
     * replaced when sound is toggled.
     */
    public byte labelLength;
    public byte selectedItem = 0;
    /**
     * firstItem and lastItem are the inclusive index range that navigation cycles through: 0 to 4
     * for the main menu, 7 or 8 to 10 for the submenu.
     */
    public byte firstItem = 0;
    public byte lastItem = 4;
    public String[] menuItems;
    /**
     * Extra horizontal distance of the arrows around the selected item, swinging between -2 and 2
     * by bounceStep each tick.
     */
    public byte bounceOffset = 0;
    public byte bounceStep = 1;
    public int centerY;
    public int headerHeight;
    public int availableHeight;
    public CreditsScreen creditsScreen;
    /**
     * Bit n set means item n is skipped while moving the selection; at least one item in the
     * current range must have its bit clear for the skip loops in onKey to stop.
     */
    public int disabledMask;
    public long startTime;
    public String[] wrappedLines;
    /**
     * Lowest value scrollY may reach, set in showText; update keeps scrollY between it and 0.
     */
    public int minScroll;
    public int scrollY;
    public byte scrollSpeed;
    public Image bannerImage;
    public int bannerX;
    public Image logoImage;
    /**
     * Ticks the logo keeps showing once both balls have come to rest; set by loadLogo.
     */
    public int animFrames;
    public Image ballImage;
    /**
     * Position and speed of each ball are measured from the logo's top edge; 13 is the row where a
     * ball lands and finally rests.
     */
    public int firstBallY;
    public int firstBallSpeedY;
    public int secondBallY;
    public int secondBallSpeedY;

    public MainScreen() {
        state = -1;
        // Indices 0 to 4 and 7 to 10 are shown as menu items, while 5 and 6 are the sound on and
        // off suffixes joined to item 1.
        menuItems = App.wrapText("/menu.txt", null, 0, null);
        // Measured before the suffix is appended, so it covers the label alone.
        labelLength = (byte) menuItems[1].length();
        StringBuffer sb = new StringBuffer();
        menuItems[1] = sb.append(menuItems[1]).append(App.soundEnabled ? menuItems[5] : menuItems[6]).toString();
        selectedItem = 0;
    }

    public final void showMenu() {
        state = 1;
    }

    public final boolean onEnter() {
        // Drops any key still pending so it does not act on the menu just entered.
        GameCanvas.canvas.pendingInput = 0;
        firstItem = 0;
        lastItem = 4;
        selectedItem = firstItem;
        // Music starts here only when the menu is already showing; otherwise it begins when state
        // 1 first builds the banner.
        if (state == 1)
            App.playMusic("menu", -1);
        return true;
    }

    public final void show() {
        super.show();
        font = App.getFont();
        GameCanvas.loadImage("/balon_t.png");
    }

    public final void hide() {
        super.hide();
        font = null;
        currentImage = null;
        bannerImage = null;
        // Font and images are dropped so they can be reclaimed; show reloads the font and state 1
        // reloads the banner on its next tick.
        System.gc();
    }

    public final void onLeave() {

    }

    public final void onKey(int type) {
        try {
            // Any of these three keys activates the selected item, but only while the menu is
            // showing.
            if (type == GameCanvas.canvas.keyCodes[12] || type == GameCanvas.canvas.keyCodes[13] || type == GameCanvas.canvas.keyCodes[4]) {
                switch (state) {
                    case 1:
                        switch (selectedItem) {
                            case 0:
                                // Opens the submenu: item 7 is offered only while a tournament is
                                // playing, otherwise the range starts at 8.
                                firstItem = 7;
                                if (!Tournament.playing)
                                    firstItem++;
                                lastItem = 10;
                                selectedItem = firstItem;
                                break;
                            case 1:
                                App.soundEnabled = !App.soundEnabled;
                                // The old suffix is cut back to the bare label with labelLength
                                // before the new one is appended, so repeated toggles never stack
                                // suffixes.
                                menuItems[1] = new StringBuffer().append(menuItems[1].substring(0, labelLength)).
                                        append(App.soundEnabled ? menuItems[5] : menuItems[6]).toString();

                                if (App.soundEnabled)
                                    App.playMusic("menu", -1);
                                else
                                    App.stopMusic();
                                break;
                            case 2:
                                showText("/help.txt", menuItems[2]);
                                break;
                            case 3:
                                showText("/about.txt", menuItems[3]);
                                break;
                            case 4:
                                showCopyright();
                                break;
                            // Returns from the submenu to the main range 0 to 4.
                            case 10:
                                firstItem = 0;
                                lastItem = 4;
                                selectedItem = firstItem;
                                break;
                            // Each start item picks a hud background, switches the app state to 1
                            // and opens the selection screen with its own entry code.
                            case 8:
                                App.hud.changeBackground(1);
                                App.setState((byte) 1);
                                App.selectionScreen.enterMenu((byte) 0);
                                break;
                            case 9:
                                App.hud.changeBackground(2);
                                App.setState((byte) 1);
                                App.selectionScreen.enterMenu((byte) 9);
                                break;
                            case 7:
                                App.hud.changeBackground(3);
                                App.setState((byte) 1);

                                if (Tournament.state == 12)
                                    App.selectionScreen.enterMenu((byte) 12);
                                else
                                    App.selectionScreen.enterMenu((byte) 3);
                                break;
                        }
                        break;
                }
            }

            // This key leaves a text page for the menu and restores the hud bar flags and message
            // that showText changed.
            if (type == GameCanvas.canvas.keyCodes[14]) {
                switch (state) {
                    case 3:
                        state = 1;
                        App.hud.setMessage(null);
                        App.hud.setBarFlags(1);
                        break;
                }
            }

            if ((type == GameCanvas.canvas.keyCodes[3]) || (type == GameCanvas.canvas.keyCodes[11])) {
                switch (state) {
                    case 1:
                        // Moves forward with wrap-around, skipping disabled items; e.g. with range
                        // 0 to 4 and item 4 selected it reaches 5, which wraps to 0.
                        do
                            if (++selectedItem > lastItem)
                                selectedItem = firstItem;
                        while ((disabledMask & (1 << selectedItem)) != 0);
                        break;
                }
            } else if ((type == GameCanvas.canvas.keyCodes[2]) || (type == GameCanvas.canvas.keyCodes[10])) {
                switch (state) {
                    case 1:
                        // Same as above in the other direction: going below firstItem wraps to
                        // lastItem.
                        do
                            if (--selectedItem < firstItem)
                                selectedItem = lastItem;
                        while ((disabledMask & (1 << selectedItem)) != 0);
                        break;
                }
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Saves the configuration before showing the final image; update quits two seconds later, and
     * a missing image quits at once.
     */
    public final void showCopyright() {
        App.stopMusic();
        App.saveConfig();
        currentImage = GameCanvas.loadImage("/copy.png");
        startTime = System.currentTimeMillis();
        state = 7;
        if (currentImage == null)
            GameCanvas.canvas.quit(true);
    }

    private void showText(String fileName, String title) {
        // Wraps to the screen width minus 16, matching the 8-pixel left margin used when painting
        // each line.
        wrappedLines = App.wrapText(fileName, App.font, GameCanvas.canvas.getWidth() - 16, null);
        state = 3;
        scrollSpeed = 0;
        // Negative scroll limit that lets the last line reach the bottom of the gap-high text
        // area; e.g. 30 lines of 10 pixels with gap 200 give -100.
        minScroll = -(wrappedLines.length * App.font.lineHeight - App.hud.gap);
        App.hud.setBarFlags(2);
        App.hud.setMessage(title);
        scrollY = 0;
    }

    public final synchronized void update() {
        switch (state) {
            case -2:

                // When animateLogo signals the end, the logo images are released and the hud is
                // scheduled before moving to state 6.
                if (animateLogo()) {
                    currentImage = null;
                    releaseLogo();
                    App.hud.schedule((byte) 0);
                    state = 6;
                }
                break;

            case -1:

                // The image is loaded on the first tick of this state; if it cannot be loaded,
                // timer is zeroed so the state ends in this same tick.
                if (currentImage == null) {
                    try {
                        currentImage = GameCanvas.loadImage("/operador.png");
                    } catch (Exception ex) {
                    }

                    if (currentImage == null)
                        timer = 0;
                }

                // The test is made before the decrement, so starting from 20 the image stays up
                // for 21 ticks (timer values 20 down to 0).
                if (timer-- <= 0) {
                    currentImage = null;
                    state = 0;
                    timer = 20;
                }
                break;

            case 0:

                if (currentImage == null) {
                    currentImage = GameCanvas.loadImage("/splash.png");

                    if (currentImage == null)
                        timer = 0;
                }

                // An exact zero test is enough because timer was just set to 20 or forced to 0, so
                // it always passes through 0.
                if (timer-- == 0) {
                    currentImage = null;
                    loadLogo();
                    state = -2;
                }
                break;

            case 1:

                // bannerImage is null on first entry and after hide, so banner, music and hud are
                // set up again each time the menu comes back.
                if (bannerImage == null) {
                    initBanner();
                    App.playMusic("menu", -1);
                    App.hud.setBarFlags(1);
                    App.hud.setMessage(null);
                }

                // Reversing at the ends makes bounceOffset run 0, 1, 2, 1, 0, -1, -2, -1, 0 and
                // repeat.
                if (bounceOffset == 2 || bounceOffset == -2) {
                    bounceStep = (byte) -bounceStep;
                }

                bounceOffset = (byte) (bounceOffset + bounceStep);
                break;

            case 3:
            case 5:

                // Holding either key of a pair accelerates by one per tick up to 10 pixels per
                // tick; with neither pair held the speed decays toward 0 by one per tick.
                if (GameCanvas.canvas.isHeld(9) || GameCanvas.canvas.isHeld(1)) {
                    if (--scrollSpeed < -10)
                        scrollSpeed = -10;
                } else if (GameCanvas.canvas.isHeld(8) || GameCanvas.canvas.isHeld(0)) {
                    if (++scrollSpeed > 10)
                        scrollSpeed = 10;
                } else {
                    if (scrollSpeed > 0)
                        --scrollSpeed;
                    else if (scrollSpeed < 0)
                        ++scrollSpeed;
                }

                scrollY += scrollSpeed;

                // At either limit the position is clamped and the speed zeroed, so leftover speed
                // does not keep pushing against the edge.
                if (scrollY > 0) {
                    scrollY = 0;
                    scrollSpeed = 0;
                }

                if (scrollY < minScroll) {
                    scrollY = minScroll;
                    scrollSpeed = 0;
                }
                break;

            case 7:
                // Quits once two seconds have passed since showCopyright recorded startTime.
                if (System.currentTimeMillis() - startTime > 2000L)
                    GameCanvas.canvas.quit(true);
                break;
        }
    }

    public final synchronized void paint(final Graphics g) {
        // The full clip is set first because the text state narrows it for its lines.
        g.setClip(0, 0, GameCanvas.canvas.getWidth(),
                GameCanvas.canvas.getHeight());

        // Any exception while painting is swallowed, so a missing image or font just leaves that
        // part undrawn for the frame.
        try {
            switch (state) {
                case -2:
                    drawSplash(g);
                    break;

                case -1:
                case 0:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, GameCanvas.canvas.getWidth(),
                            GameCanvas.canvas.getHeight());
                    if (currentImage != null)
                        drawCentered(currentImage, g);
                    break;

                case 1: {
                    App.hud.draw(g);

                    final int centerX = GameCanvas.canvas.getWidth() >> 1;
                    // The arrows sit half the item width plus 5 pixels plus the bounce from the
                    // centre; e.g. a 40-pixel item with offset 2 puts them 27 pixels to each side.
                    final int leftDistance = (font.stringWidth(menuItems[selectedItem]) >> 1) + 5 + bounceOffset;
                    font.drawString(g, menuItems[selectedItem], centerX, centerY, 17);
                    font.drawString(g, "<", centerX - leftDistance, centerY, 18);
                    font.drawString(g, ">", centerX + leftDistance, centerY, 16);
                    drawBanner(g);
                }
                break;

                case 3:

                    App.hud.draw(g);
                    // Text is limited to a band starting 2 pixels above headerHeight and gap
                    // pixels high.
                    g.setClip(0, App.hud.headerHeight - 2, GameCanvas.canvas.getWidth(), App.hud.gap);
                    int yy = App.hud.headerHeight - -scrollY % font.lineHeight;
                    int idx = (-scrollY / App.font.lineHeight);
                    if (idx < 0)
                        idx = 0;

                    // Lines are drawn until they reach the bar or the text runs out.
                    while (yy < App.hud.barY && idx < wrappedLines.length) {
                        font.drawString(g, wrappedLines[idx++], 8, yy, 0);
                        yy += App.font.lineHeight;
                    }
                    break;

                case 6:
                    App.hud.draw(g);
                    break;

                case 7:
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.canvas.getWidth(),
                            GameCanvas.canvas.getHeight());
                    drawCentered(currentImage, g);
                    break;
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Draw and center the image in the screen.
     */
    private static void drawCentered(Image img, Graphics g) {
        // Halving the spare width and height centres the image; anchor 0 places its top-left
        // corner there.
        g.drawImage(img,
                (GameCanvas.canvas.getWidth() - img.getWidth()) >> 1,
                (GameCanvas.canvas.getHeight() - img.getHeight()) >> 1, 0);
    }

    public final void setPaused(boolean paused) {
        GameCanvas.canvas.pendingInput = 0;
        GameCanvas.canvas.running = !paused;
    }

    private void initBanner() {
        if (bannerImage == null) {
            bannerImage = GameCanvas.loadImage("/corona_scr.png");
        }
        bannerX = GameCanvas.canvas.getWidth() >> 1;
        // 5-pixel margins above and below the banner.
        headerHeight = 5 + bannerImage.getHeight() + 5;
        availableHeight = App.hud.barY - 5;
        // + binds tighter than >>, so this is the midpoint of headerHeight and availableHeight;
        // e.g. a 40-pixel banner and barY 200 give (50 + 195) >> 1 = 122.
        centerY = headerHeight + availableHeight >> 1;
    }

    private void drawBanner(Graphics g) {
        if (bannerImage == null)
            return;

        g.setClip(0, 0, GameCanvas.canvas.getWidth(),
                GameCanvas.canvas.getHeight());
        // Anchor 17 is HCENTER | TOP, so the banner is centred on bannerX, 5 pixels from the top.
        g.drawImage(bannerImage, bannerX, 5, 17);
    }

    private void loadLogo() {
        try {
            // Load failures are ignored; drawSplash then throws inside paint's catch and nothing
            // is drawn for the logo.
            logoImage = Image.createImage("/m.png");
            ballImage = Image.createImage("/p.png");
        } catch (Exception ex) {
        }
        // Both balls start above the logo, the second 50 pixels higher so it lands later.
        firstBallY = -100;
        firstBallSpeedY = 0;
        secondBallY = -150;
        secondBallSpeedY = 0;
        // Number of ticks in two seconds; e.g. a frameDelay of 50 ms gives 40.
        animFrames = (int) (2L * (1000L / GameCanvas.canvas.frameDelay));
    }

    private void releaseLogo() {
        ballImage = null;
        logoImage = null;
    }

    private boolean animateLogo() {
        // Speed grows by one per tick, capped at 9.
        if (++firstBallSpeedY > 9)
            firstBallSpeedY = 9;
        if ((firstBallY += firstBallSpeedY) > 13) {
            firstBallY = 13;
            // Past row 13 the ball is put back on it and bounces with three quarters of its speed
            // truncated toward zero: 9 becomes -6, and 1 becomes 0, which is how a ball comes to
            // rest.
            firstBallSpeedY = -firstBallSpeedY * 3 / 4;
        }
        if (++secondBallSpeedY > 9)
            secondBallSpeedY = 9;
        if ((secondBallY += secondBallSpeedY) > 13) {
            secondBallY = 13;
            secondBallSpeedY = -secondBallSpeedY * 3 / 4;
        }
        // animFrames counts down only while both balls rest; any pending input ends the logo
        // early.
        if (firstBallY == 13 && firstBallSpeedY == 0 && secondBallY == 13 && secondBallSpeedY == 0) {
            animFrames--;
        }
        if (animFrames == 0 || GameCanvas.canvas.pendingInput != 0)
            return true;
        return false;
    }

    private void drawSplash(Graphics g) {
        final int screenW = GameCanvas.canvas.getWidth(), screenH = GameCanvas.canvas.getHeight();
        // Subtraction happens before >>, so this is the top-left corner that centres the logo.
        final int centerX = screenW - logoImage.getWidth() >> 1,
                centerY = screenH - logoImage.getHeight() >> 1;
        g.setColor(0xff6600);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(logoImage, centerX, centerY, 0);
        // The balls sit at fixed offsets from the logo's left edge, their height following the
        // bounce.
        g.drawImage(ballImage, centerX + 103, centerY + firstBallY, 0);
        g.drawImage(ballImage, centerX + 137, centerY + secondBallY, 0);
    }
}
