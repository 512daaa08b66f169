/*
 * Drives the main menu with key presses through the emulator, checking that the sound switch
 * survives a config save and load, that Help and About scroll and go back, that Play opens its
 * submenu, and that Exit ends the MIDlet. The tests run in name order and each one starts from the
 * menu position the previous one left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order keeps d_, which destroys the MIDlet, last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void start() {
        GameDriver.startToMenu();
    }

    /**
     * RIGHT cycles through the items; the loop does not end if the item never becomes selected.
     */
    private static void selectItem(int item) {
        while (App.mainScreen.selectedItem != item) GameDriver.press(GameDriver.RIGHT);
    }

    @Test
    public void a_soundIsSwitchedAndKeptInTheConfig() {
        selectItem(1);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(App.soundEnabled);
        assertEquals("Sound: Off", App.mainScreen.menuItems[1]);
        // Saving the Off value, overwriting it in memory and reloading shows that the value came
        // back from the stored config.
        App.saveConfig();
        App.soundEnabled = true;
        App.loadConfig();
        assertFalse(App.soundEnabled);
        // Switching sound back on leaves the config as the other tests expect it.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(App.soundEnabled);
        assertEquals("Sound: On", App.mainScreen.menuItems[1]);
    }

    @Test
    public void b_helpAndAboutScrollAndGoBack() {
        selectItem(2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Help", App.hud.message);
        assertTrue(App.mainScreen.wrappedLines[0].startsWith("MENUS:"));
        // Holding DOWN for 8 frames scrolls the text up, which makes scrollY negative.
        GameDriver.hold(GameDriver.DOWN, 8);
        assertTrue(App.mainScreen.scrollY < 0);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertNull(App.hud.message);
        selectItem(3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("About", App.hud.message);
        assertEquals("World Cup Football", App.mainScreen.wrappedLines[0]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, App.hud.barFlags);
        // Draws text containing an en dash, a character outside ASCII, to show that the font
        // handles it without throwing.
        App.font.drawString(Image.createImage(120, 20).getGraphics(), "World Cup \u2013 2006", 0, 0, 0);
    }

    @Test
    public void c_playOpensItsSubmenuAndBackCloses() {
        selectItem(0);
        GameDriver.press(GameDriver.FIRE);
        // The submenu's items start at index 8 and LEFT wraps to its Back item.
        assertEquals(8, App.mainScreen.selectedItem);
        GameDriver.press(GameDriver.LEFT);
        assertEquals("Back", App.mainScreen.menuItems[App.mainScreen.selectedItem]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, App.mainScreen.selectedItem);
        assertEquals(4, App.mainScreen.lastItem);
        // With a tournament in progress the first submenu entry reads Continue; the flag is reset
        // before Back is chosen.
        Tournament.playing = true;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Continue", App.mainScreen.menuItems[App.mainScreen.selectedItem]);
        Tournament.playing = false;
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void d_exitShowsTheExitScreenThenEndsTheMidlet() {
        selectItem(4);
        GameDriver.press(GameDriver.FIRE);
        assertNotNull(App.mainScreen.currentImage);
        assertNotNull(GameCanvas.canvas.midlet);
        GameDriver.waitUntil(() -> GameCanvas.canvas.midlet == null, 5000);
    }
}
