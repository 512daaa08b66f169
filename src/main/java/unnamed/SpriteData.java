package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteData {
    public short frameX, frameY, frameWidth, frameHeight, anchor, offsetX, offsetY;
    public byte format;
    public Image image, alphaImage;
    public boolean flipped;
    public short[][] indexTable;
}
