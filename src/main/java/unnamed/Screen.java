/*
 * Base for each screen: show and hide flip the active flag, subclasses must supply onEnter, update
 * and paint, and the other hooks do nothing by default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public boolean active = false;

    public void onLeave() {
    }

    public abstract boolean onEnter();

    public void show() {
        active = true;
    }

    public void hide() {
        active = false;
    }

    public void setPaused(boolean paused) {
    }

    public void onKey(int key) {
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public void onKeyRelease(int key) {
    }
}
