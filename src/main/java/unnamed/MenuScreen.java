/*
 * Runs the formation menu: nine buttons beside a pitch diagram, where buttons 0 to 7 load preset
 * formations and button 8 enters free editing of each player's grid cell. init must run before
 * draw or onKey. Action 5 outside editing hands values to SelectionScreen.layoutRows, releases the
 * menu and opens menu 12.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    public int itemCount = 9, selected = 8, cursor = 1, topY, 
    	goalY, listY, menuX, labelX;
    public boolean editing = false;
    public SpriteLoader sprites;
    /**
     * values[i] is {column, row} for player slot i+1, with i from 1 to 10; entry 0 is never filled
     * or drawn. sentOff[i] marks players flagged 0x40, who are hidden and skipped by the cursor.
     */
    public byte[] formations, sentOff;
    public byte[][] values;
    public BitmapFont font;
    public String[] labels;
    
    public MenuScreen() {
    }
    
    public final void init() {
        labels = App.wrapText("/system.txt", null, 0, null);
        try {
            sprites = new SpriteLoader().load("/system.spr");
        } catch (IOException e) {
            e.printStackTrace();
        }
        topY = App.hud.textY;
        goalY = topY + 78;
        listY = topY - 78;
        menuX = GameCanvas.canvas.getWidth() - 50 - 5;
        labelX = menuX + 25;
        font = App.getFont();
        formations = GameCanvas.canvas.loadBytes("/system.sys");
        values = new byte[11][2];
        sentOff = new byte[11];
        loadValues();
    }

    private void loadValues() {
        for (int slot = 2; slot < 12; slot++) {
            Player player = Player.findPlayer(MatchScreen.controlledPlayer.team, slot);
            // Positions carry 8 fractional bits, so >>8 gives pixels and /32 gives grid cells. The
            // away side's y is negated so both teams read alike; for example, y 160 gives row
            // (288-160)/32 = 4.
            values[slot - 1][0] = (byte) ((player.startX >> 8) / 32);
            int y = (player.startY >> 8);
            if (MatchScreen.getAwaySide() == player.team) y = -y;
            if ((player.flags & 0x40) > 0) sentOff[slot - 1] = 1;
            else sentOff[slot - 1] = 0;
            values[slot - 1][1] = (byte) ((288 - y) / 32);
        }
    }

    private void release() {
        for (int i = 0; i < labels.length; i++) labels[i] = null;
        labels = null;
        sprites.release();
        sprites = null;
        formations = null;
        for(int i = 0; i < 11; i++) values[i] = null;
        values = null;
    }

    public final void draw(Graphics graphics) {
        int y = listY;
        for (int i = 0; i < itemCount; i++) {
            graphics.setColor(i == selected ? 0xe60003 : 0x355f27);
            graphics.fillRect(menuX, y, 50, 14);
            graphics.setColor(0);
            graphics.drawRect(menuX, y, 50, 14);
            font.drawString(graphics, labels[i], labelX, y + 7, 17);
            y += 17;
        }
        sprites.drawFrame(graphics, 0, 62, topY, 0);
        sprites.drawFrame(graphics, 0, 62, topY, 1);
        sprites.drawFrame(graphics, 3, 62, goalY, 0);
        for (int i = 10; i > 0; i--) {
            if (sentOff[i] == 0) {
                // Each player is drawn 6 px right per column and 14 px up per row from goalY; for
                // example, column 2, row 4 lands at (74, goalY-56).
                sprites.drawFrame(graphics, 2, 62 + values[i][0] * 6, goalY - values[i][1] * 14, 0);
            }
        }
        if (editing) sprites.drawFrame(graphics, 4, 62 + values[cursor][0] * 6, goalY - values[cursor][1] * 14, 0);
    }
    
    public final void onKey(int action) {
        if (!editing) {
            if (action == 0 || action == 2) if (--selected < 0) selected = 8;
            if (action == 1 || action == 3) if (++selected > 8) selected = 0;
            if (action == 4) {
                if (selected == 8) {
                editing = true;
                // Flags 12 show labels[3] at the left and labels[2] at the right while editing;
                // leaving edit mode sets 9, which shows labels[0] and labels[2].
                App.hud.setBarFlags(12);
                } else loadFormation(selected);
            }
            if (action == 5) {
                int layout = Tournament.side + 1;
                SelectionScreen.layoutRows(values, layout, Tournament.side == 0 ? MatchScreen.homeLayout : MatchScreen.awayLayout);
                release();
                App.selectionScreen.menuPanel = null;
                App.selectionScreen.enterMenu((byte) 12);
                return;
            }
        } else {
            if (action == 0) {
                // Rows stay within 1..9 and columns within -7..7; presses beyond a limit do
                // nothing.
                if (values[cursor][1] < 9) values[cursor][1]++;
            }
            if (action == 1) {
                if (values[cursor][1] > 1) values[cursor][1]--;
            }
            if (action == 2) {
                if (values[cursor][0] > -7) values[cursor][0]--;
            }
            if (action == 3) {
                if (values[cursor][0] < 7) values[cursor][0]++;
            }
            if (action == 4) {
                while(true) {
                    // The cursor cycles from 10 back to 1 and skips sent-off players.
                    if (++cursor > 10) cursor = 1;
                    if (sentOff[cursor] != 1) break;
                }
            }
            if (action == 5) {
                editing = false;
                App.hud.setBarFlags(9);
            }
        }
    }

    // Copies the preset formation of the given slot (system.sys) into the editable values.
    private void loadFormation(int slot) {
        for (int i = 1; i < 11; i++) {
            // Each preset takes 20 bytes: ten rows for slots 1 to 10, then ten columns. For
            // example, preset 2 reads rows from bytes 40 to 49 and columns from bytes 50 to 59.
            values[i][1] = formations[slot * 20 + (i - 1)];
            values[i][0] = formations[slot * 20 + (i + 9)];
        }
    }
}
