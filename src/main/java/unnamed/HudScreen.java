/*
 * Paints the screen chrome: a backdrop centred at the top, an optional header image with a
 * message, and a bottom bar with up to four labels chosen by bit flags. draw skips any part whose
 * image or font is null, so nothing shows until load runs. schedule and draw work together to run
 * a deferred action only after its wait message has been shown.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the background, the header message and the bottom bar of the interface.
 */
public final class HudScreen {
    public Image backdrop, header;
	public BitmapFont font;
    public String message;
    public int barY, headerHeight, gap, textY;
    public boolean showMessage;
    /**
     * In barFlags, bits 1 and 4 draw labels[0] and labels[3] at the left, and bits 2 and 8 draw
     * labels[1] and labels[2] at the right.
     */
    public byte backgroundIndex, barFlags, pendingAction, pendingTimer = 0;
    public String[] labels;
    
    public HudScreen() {
        this.backgroundIndex = 0;
        showMessage = false;
    }

    public final void load() {
    	this.backgroundIndex = App.backgroundIndex;
    	labels = App.wrapText("/back.txt", null, 0, null);
    	font = new BitmapFont("/font_head.fnt");
        backdrop = GameCanvas.loadImage("/fond" + backgroundIndex + ".png");
        header = GameCanvas.loadImage("/cabecera.png");
        barY = GameCanvas.canvas.getHeight() - font.lineHeight - 4;
        headerHeight = header.getHeight();
        gap = barY - headerHeight;
        textY = headerHeight + (gap >> 1);
    }

    public final void unload() {
    	backdrop = null;
        header = null;
        if (font != null) font.release();
        font = null;
        if (labels != null) for (int i = 0; i < labels.length; i++) labels[i] = null;
        labels = null;
        System.gc();
    }

    /**
     * Muestra el interface en la parte superior y/o inferior de la pantalla.
     */
    public final void draw(Graphics graphics) {
        if (backdrop != null) graphics.drawImage(backdrop, GameCanvas.canvas.getWidth() >> 1, 0, 17);
    	if (showMessage && header != null && font != null) {
    		graphics.drawImage(header, 0, 0, 0);
    		font.drawString(graphics, message, 5, 12, 16);
    	}
        if (barFlags != 0 && font != null) {
        	int y = barY - 1;
            graphics.setColor(0);
            graphics.drawLine(0, y + 1, GameCanvas.canvas.getWidth(), y + 1);
            graphics.setColor(0xffff00);
            graphics.drawLine(0, y, GameCanvas.canvas.getWidth(), y);
            if ((barFlags & 1) > 0) font.drawString(graphics, labels[0], 2, y + 3, 0);
            if ((barFlags & 2) > 0) font.drawString(graphics, labels[1], GameCanvas.canvas.getWidth() - 2, y + 3, 2);
            if ((barFlags & 8) > 0) font.drawString(graphics, labels[2], GameCanvas.canvas.getWidth() - 2, y + 3, 2);
            if ((barFlags & 4) > 0) font.drawString(graphics, labels[3], 2, y + 3, 0);
        }
        // schedule sets the timer to 1. The next draw paints the message and raises the timer to
        // 2, and the draw after that resets it and runs the action, so the message is on screen
        // once before the work starts. Unknown action codes are dropped.
        if (pendingTimer == 2) {
        	pendingTimer = 0;
            switch (pendingAction) {
            case 0:
                App.mainScreen.showMenu();
                break;
            case 2:
                setMessage(App.selectionScreen.texts[37]);
                setBarFlags(3);
                Tournament.state = 12;
                break;
            case 3:
                App.selectionScreen.enterMenu((byte) 10);
                break;
            case 4:
                System.gc();
                App.setState((byte) 2);
                break;
            }
        }
        if (pendingTimer > 0) {
        	pendingTimer++;
        }
    }

    public final void setBarFlags(int value) {
        barFlags = (byte) value;
    }

    public final void setMessage(String string) {
    	if (font != null) barY = GameCanvas.canvas.getHeight() - font.lineHeight - 4;
    	if (header != null) {
	        headerHeight = header.getHeight();
	        gap = barY - headerHeight;
	        textY = headerHeight + (gap >> 1);
    	}
        if (string == null) {
            showMessage = false;
            message = null;
        } else {
            showMessage = true;
            message = string;
        }
    }

    /**
     * Updates the background image.
     */
    public final void changeBackground(int index) {
        backgroundIndex = (byte) index;
        // The old image is dropped and collected before the new one loads, so both are never held
        // at once; App keeps the index for the next load.
        backdrop = null;
        System.gc();
        backdrop = GameCanvas.loadImage("/fond" + index + ".png");
        App.backgroundIndex = backgroundIndex;
    }

    public final void schedule(byte action) {
        pendingAction = action;
        pendingTimer = 1;
        setMessage(labels[4]);
        setBarFlags(0);
    }
}
