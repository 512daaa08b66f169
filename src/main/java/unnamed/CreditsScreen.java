package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolls the wrapped end text up beside the logo, then replaces it with a single blinking line
 * that waits for a key.
 */
public final class CreditsScreen extends Screen
{
    public String[] lines;
    public int textX;
    public int scrollY;
    public Image logo;
    public boolean finished;
    public byte blinkTimer;
    public byte blinkPeriod = 24;
    public byte scrollSpeed = 2;
    public int textWidth;

    public final void paint(final Graphics g)
    {
        int y = scrollY;
        int line = 0;
        App.hud.draw(g);
        g.setClip(0, App.hud.headerHeight, GameCanvas.canvas.getWidth(),
                App.hud.gap);
        g.drawImage(logo, 3,
                (GameCanvas.canvas.getHeight() - logo.getHeight()) >> 1,
                0);

        // Al terminar el texto, la dirección web parpadea
        if (!finished || blinkTimer > (blinkPeriod >> 1))
        {
            while (y < GameCanvas.canvas.getHeight() && line < lines.length)
            {
                App.font.drawString(g, lines[line], textX, y, 1);
                y += App.font.lineHeight;
                line++;
            }
            // Once the last line has scrolled above the top, the text is swapped for one line
            // fixed near the hud text position.
            if (line == lines.length && y < 0)
            {
                finished = true;
                for(int i = 0; i < line; i++)
                {
                    lines[i] = null;
                }
                lines = App.wrapText(null, App.font, textWidth,
                        "www.gamestudio.example");
                scrollY = App.hud.textY - (App.font.lineHeight >> 1);
            }
            if (!finished)
            {
                scrollY -= scrollSpeed;
            }
        }
        // blinkTimer runs from 0 to 24 and then wraps. After the scroll ends, the text shows only
        // while the timer is above 12.
        if (++blinkTimer > blinkPeriod)
        {
            blinkTimer = 0;
        }
    }

    public final boolean onEnter()
    {
        App.hud.setBarFlags(1);
        if (finished)
        {
            finished = false;
        }
        return true;
    }

    public final void onKey(final int key)
    {
        // Keys are ignored until the scroll has ended.
        if (finished)
        {
            GameCanvas.canvas.setScreen(App.mainScreen);
            App.hud.showMessage = false;
            App.hud.header = null;
        }
    }

    public final void onLeave()
    {
    }

    public final void update()
    {
    }

    public final void show()
    {
        super.show();
        logo = GameCanvas.loadImage("/copa.png");
        textWidth = GameCanvas.canvas.getWidth() - logo.getWidth();
        // drawString is called with flag 1 (centred), so textX is the centre of the area to the
        // right of the logo.
        textX = GameCanvas.canvas.getWidth() - (textWidth >> 1);
        lines = App.wrapText("/end.txt", App.font, textWidth, null);
        scrollY = GameCanvas.canvas.getHeight();
    }

    public final void hide()
    {
        super.hide();
        logo = null;
        for (int i = 0; i < lines.length; i++)
        {
            lines[i] = null;
        }
        System.gc();
    }
}
