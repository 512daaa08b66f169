package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public boolean active = false;

    public void onEnter() {
    }

    public abstract boolean onBack();

    public void show() {
        active = true;
    }

    public void hide() {
        active = false;
    }

    public void setPaused(boolean hide) {
    }

    public void onKey(int key) {
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public void onKeyRelease(int key) {
    }
}
