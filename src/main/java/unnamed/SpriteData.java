/*
 * Holds one sprite's image, its mirrored copy, size, anchor, offsets and attachments.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteData {
    public short id, width, height, anchorX, anchorY, offsetX, offsetY;
    public byte format;
    public Image image, mirroredImage;
    public boolean cropped;
    public short[][] attachments;
}
