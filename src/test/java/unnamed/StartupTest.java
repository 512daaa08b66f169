/*
 * Reaches the main menu from a cold start and checks its first state: Play selected, sound on,
 * Select on the left soft key and bar flags 1; then RIGHT moves the selection to item 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.App;
import org.junit.Test;

public class StartupTest {
    @Test
    public void introRunsIntoTheMainMenu() {
        GameDriver.startToMenu();
        MainScreen menu = App.mainScreen;
        assertEquals(menu, GameCanvas.canvas.screen);
        assertEquals("Play", menu.menuItems[0]);
        assertEquals("Sound: On", menu.menuItems[1]);
        assertEquals(0, menu.selectedItem);
        assertEquals("Select", App.hud.labels[0]);
        assertEquals(1, App.hud.barFlags);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, menu.selectedItem);
    }
}
