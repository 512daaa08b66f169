/*
 * Builds MIDP images from compact resource files by wrapping pixel data already in PNG IDAT form
 * into a PNG stream assembled in memory: signature, header, palette, optional transparency chunk,
 * data and end chunk, each with its CRC-32. loadImage and loadPaletted make single images from a
 * separate palette file, while load, loadWithPalette and loadFrames read a multi-frame sprite file
 * into frames, optionally keeping only an id range and optionally forcing one external palette.
 * buffer and offset are scratch state shared by createPng and the chunk writers, so calls on one
 * instance must not overlap. drawFrame then draws a frame by index with anchor, mirroring and
 * cropping.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLoader {
    /**
     * Loaded frames; they must be in ascending id order for indexOfFrame, and after an id-range
     * load only the kept frames remain.
     */
    public SpriteData[] frames;

    /**
     * CRC-32 lookup table for the reflected polynomial used by PNG, filled once by the static
     * block.
     */
    private static int[] crcTable = new int[256];

    /**
     * Scratch buffer where the PNG stream is assembled; offset is where the next chunk starts.
     */
    private byte[] buffer;
    private int offset;

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 8; --k >= 0;)
                if ((c & 1) != 0)
                    c = 0xedb88320 ^ (c >>> 1);
                else
                    c = c >>> 1;
            crcTable[i] = c;
        }
    }

    /**
     * Table-driven CRC-32 over count bytes from start; -crc - 1 equals ~crc, the final inversion.
     */
    private final int crc(int start, int count) {
        int crc = -1;
        while (--count >= 0) {
            crc = crcTable[(crc ^ buffer[start++]) & 0xff]
                    ^ (crc >>> 8);
        }
        return -crc - 1;
    }

    /**
     * Big-endian, as PNG requires for lengths, sizes and CRCs.
     */
    private final void writeInt(int pos, int value) {
        buffer[pos++] = (byte) (value >>> 24);
        buffer[pos++] = (byte) (value >>> 16);
        buffer[pos++] = (byte) (value >>> 8);
        buffer[pos++] = (byte) value;
    }

    /**
     * Expects the chunk data already at offset + 8; writes length and type before it and the CRC
     * over type and data after it, then moves offset past the chunk. E.g. IHDR at offset 8 with
     * length 13 gets its CRC at 29, and the next chunk starts at 33.
     */
    private void writeChunk(String type, int length) {
        writeInt(offset, length);
        System.arraycopy(type.getBytes(), 0, buffer, offset + 4, 4);
        writeInt(offset + 8 + length, crc(offset + 4, length + 4));
        offset = offset + length + 12;
    }

    private Image createPng(int width, int height, byte[] palette, int alphaCount, DataInputStream dis, int chunkLength) {
        // With no buffer held, as in single-image loads, one is made here and freed at the end;
        // loadFrames instead keeps one buffer for all its frames.
        boolean local = false;
        if (buffer == null) {
            buffer = new byte[1024 + 9 * 1024];
            offset = 0;
            local = true;
        }

        writeInt(0, 0x89504e47); // signature begin
        writeInt(4, 0x0d0a1a0a); // signature end
        offset = 8;

        // IHDR data starts at offset + 8, after the length and type that writeChunk fills in.
        writeInt(offset + 8, width);

        writeInt(offset + 12, height);

        buffer[offset + 16] = 8;  // bit depth
        buffer[offset + 17] = 3;  // colour type: palette
        buffer[offset + 18] = 0; // compression method
        buffer[offset + 19] = 0; // filter method
        buffer[offset + 20] = 0; // interlace method: none

        writeChunk("IHDR", 13);

        // Palette bytes are RGB triples, so the PLTE length is three times the entry count.
        System.arraycopy(palette, 0, buffer, offset + 8, palette.length);

        writeChunk("PLTE", palette.length);

        // -1 means no transparency; otherwise entries 0 to alphaCount - 1 are opaque and entry
        // alphaCount is fully transparent, and later entries stay opaque by PNG's default.
        if (alphaCount != -1) {
            int i = 0;
            for (i = 0; i < alphaCount; i++)
                buffer[offset + 8 + i] = (byte) 0xff;
            buffer[offset + 8 + i] = 0; // 8 bytes of chunk length and type precede the data

            writeChunk("tRNS", alphaCount + 1);
        }

        // 24 covers the IDAT length, type and CRC (12) plus the empty IEND chunk (12); the buffer
        // grows to fit and keeps the bytes already written.
        if (offset + chunkLength + 24 > buffer.length) {
            byte[] old = buffer;
            buffer = new byte[offset + chunkLength + 24];
            System.arraycopy(old, 0, buffer, 0, offset);
            System.gc();
        }

        try {
            GameCanvas.readFully(dis, buffer, offset + 8, chunkLength); // 8 bytes of chunk length and type precede the data
        } catch (IOException e) {
        }

        writeChunk("IDAT", chunkLength);
        writeChunk("IEND", 0);

        // offset now equals the total length of the stream.
        Image newImage = Image.createImage(buffer, 0, offset);

        if (local) {
            buffer = null;
            System.gc();
        }
        return newImage;
    }

    /**
     * Palette file layout: short alpha count, unsigned byte entry count where 0 means 256, then
     * three bytes per entry. Returns null if the palette resource is missing.
     */
    public final Image loadImage(String path, String palette) throws IOException {
        if (palette.charAt(0) != '/')
            palette = '/' + palette;

        Image img = null;

        InputStream is = getClass().getResourceAsStream(palette);
        if (is != null) {
            DataInputStream dis = new DataInputStream(is);

            int alphaCount = dis.readShort();
            int pc = dis.read();
            if (pc == 0)
                pc = 256;

            byte[] paletteData = new byte[pc * 3];
            GameCanvas.readFully(dis, paletteData, 0, paletteData.length);
            dis.close();

            img = loadPaletted(path, paletteData, alphaCount);
        }
        return img;
    }

    private Image loadPaletted(String path, byte[] palette, int alphaCount) throws IOException {
        Image img = null;
        if (path.charAt(0) != '/')
            path = '/' + path;

        // get image size
        InputStream is = getClass().getResourceAsStream(path);
        if (is != null) {
            DataInputStream dis = new DataInputStream(is);
            // Image file layout: short width, short height, int length of the data that follows
            // it.
            int width = dis.readShort();
            int height = dis.readShort();

            int chunkLength = dis.readInt();

            img = createPng(width, height, palette, alphaCount, dis, chunkLength);

            dis.close();
        }

        return img;
    }

    /**
     * Loads every frame, each using the palette embedded in the file that it selects.
     */
    public final SpriteLoader load(String path) throws IOException {
        return loadWithPalette(path, null, -1, -1);
    }

    /**
     * firstId of -1 keeps all frames; otherwise only ids from firstId to lastId inclusive are
     * decoded.
     */
    public final SpriteLoader loadWithPalette(String path, String palette, int firstId, int lastId) throws IOException {

        byte[] paletteData = null;
        int alphaCount = -1;

        if (palette != null) {
            if (palette.charAt(0) != '/')
                palette = '/' + palette;

            InputStream is = getClass().getResourceAsStream(palette);
            if (is != null) {
                DataInputStream dis = new DataInputStream(is);
                alphaCount = dis.readShort();

                int pc = dis.read();
                if (pc == 0)
                    pc = 256;

                paletteData = new byte[pc * 3];
                GameCanvas.readFully(dis, paletteData, 0, paletteData.length);
                dis.close();
            }
        }

        loadFrames(path, paletteData, alphaCount, firstId, lastId);

        return this;
    }

    public final SpriteLoader loadFrames(String path, byte[] palette, int alphaCount, int firstId, int lastId) throws IOException {

        DataInputStream dis = null;
        offset = 0;
        // One buffer reused by createPng for every frame and released at the end.
        buffer = new byte[1024 + 9 * 1024];

        InputStream is = getClass().getResourceAsStream(path);
        if (is != null) {
            dis = new DataInputStream(is);

            // header length, palette count, frame count, attachment slots
            int length = dis.readByte();
            int pc = dis.readByte();
            int ic = dis.readShort();
            int ac = dis.readByte();

            // The header may be longer than the four fields read; the rest is skipped.
            if (length > 4)
                dis.skipBytes(length - 4);

            frames = new SpriteData[ic];
            short[] sourceIds = new short[ic];
            SpriteData sprite;

            byte[][] palettes = null;
            short[] alphaCounts = null;

            if (palette == null) {
                palettes = new byte[pc][];
                alphaCounts = new short[pc];

                for (int i = 0; i < pc; i++) {
                    // Entry count is stored minus one, so byte 255 means 256 entries and 768
                    // palette bytes.
                    palettes[i] = new byte[((dis.readByte() & 0xff) + 1) * 3];
                    GameCanvas.readFully(dis, palettes[i], 0, palettes[i].length);

                    alphaCounts[i] = dis.readShort();
                }
            } else {
                for (int i = 0; i < pc; i++)
                    dis.skipBytes(((dis.readByte() & 0xff) + 1) * 3 + 2);
                palettes = new byte[1][];
                alphaCounts = new short[1];
                palettes[0] = palette;
                alphaCounts[0] = (short) alphaCount;
            }

            int si = 0;

            for (int i = 0; i < ic; i++) {
                sprite = new SpriteData();

                sprite.id = dis.readShort();
                sprite.anchorX = dis.readShort();
                sprite.anchorY = dis.readShort();
                // Stored at si, the count of kept frames, so a skipped frame's slot is reused and
                // sourceIds stays aligned with frames after trimming.
                sourceIds[si] = dis.readShort();

                int palindex = dis.readByte();
                if (palette != null) {
                    // An external palette overrides each frame's palette choice.
                    palindex = 0;
                }
                boolean decode = firstId == -1 || ((sprite.id >= firstId) && (sprite.id <= lastId));

                // A source id of -1 marks a frame with its own image; any other value is the id of
                // a frame whose image this one crops.
                sprite.cropped = sourceIds[si] != -1;
                // add png
                if (!sprite.cropped) {
                    sprite.offsetY = sprite.offsetX = 0;
                    sprite.width = dis.readShort();
                    sprite.height = dis.readShort();

                    int chunkLength = dis.readInt();

                    if (decode) {
                        sprite.image = createPng(sprite.width, sprite.height, palettes[palindex], alphaCounts[palindex], dis, chunkLength);
                    } else {
                        // Skipped frames are still read past so the stream stays in step.
                        dis.skipBytes(chunkLength);
                    }

                } else {
                    sprite.offsetX = dis.readShort();
                    sprite.offsetY = dis.readShort();
                    sprite.width = dis.readShort();
                    sprite.height = dis.readShort();
                }

                if (decode) {

                    // Each of the ac slots holds a byte count and four shorts per entry; slots
                    // with no entries stay null, and attachments stays null if all are empty.
                    for (int k = 0; k < ac; k++) {
                        int acount = dis.readByte();
                        if (acount > 0) {
                            if (sprite.attachments == null) {
                                sprite.attachments = new short[ac][];
                            }

                            short[] attachs = new short[acount << 2];
                            for (int am = acount, z = 0; am > 0; am--, z += 4) {
                                attachs[z] = dis.readShort();
                                attachs[z + 1] = dis.readShort();
                                attachs[z + 2] = dis.readShort();
                                attachs[z + 3] = dis.readShort();

                            }

                            sprite.attachments[k] = attachs;
                        }
                    }

                } else {
                    for (int k = 0; k < ac; k++) {
                        int acount = dis.readByte();
                        // Each entry is four shorts, so acount << 3 bytes.
                        dis.skipBytes(acount << 3);
                    }
                }

                sprite.format = dis.readByte();
                // Bit 1 of format marks a mirrored copy of the image stored next in the stream.
                if ((sprite.format & 1) != 0) {
                    int chunkLength = dis.readInt();
                    if (decode) {
                        sprite.mirroredImage = createPng(sprite.width, sprite.height, palettes[palindex], alphaCounts[palindex], dis, chunkLength);
                    } else {
                        dis.skipBytes(chunkLength);
                    }
                }

                // skip the frame's trailing block
                dis.skipBytes(dis.readByte());

                if (decode) {
                    frames[si++] = sprite;
                }
            }

            // strip
            if (firstId != -1) {
                // Trims the array to the si frames kept; without a filter every frame is kept and
                // no trim is needed.
                SpriteData[] oldFrames = frames;
                frames = new SpriteData[si];
                System.arraycopy(oldFrames, 0, frames, 0, si);
            }

            // cropped frames share their source frame's images
            for (int i = frames.length - 1; i >= 0; i--) {
                // Frames whose source was not loaded, for example because it fell outside the id
                // range, keep a null image.
                if (frames[i] == null || sourceIds[i] == -1)
                    continue;

                // Found by binary search on id, so frames must be in ascending id order.
                int fi = indexOfFrame(sourceIds[i]);
                if (fi == -1)
                    continue;
                SpriteData src = frames[fi];

                frames[i].image = src.image;
                frames[i].format = src.format;
                frames[i].mirroredImage = src.mirroredImage;
            }
            for (int i = 0; i < palettes.length; i++)
                palettes[i] = null;

            dis.close();
        }
        // Dropping the buffer also makes later single-image loads allocate their own.
        buffer = null;
        System.gc();
        return this;
    }

    /**
     * Clears each frame's images and attachment arrays and then the frames array, so the images
     * can be collected.
     */
    public final void release() {
        int i;
        if (frames != null) {
            for (i = frames.length - 1; i >= 0; i--) {
                frames[i].image = null;
                frames[i].mirroredImage = null;
                if (frames[i].attachments != null) {
                    for (int j = frames[i].attachments.length - 1; j >= 0; j--) {
                        frames[i].attachments[j] = null;
                    }
                    frames[i].attachments = null;
                }
            }
            frames = null;
        }
    }

    /**
     * Binary search over frames by id; returns the array index, or -1 if no frame has that id.
     */
    public final int indexOfFrame(int src) {
        int m = 0;
        int f = 0;
        int l = frames.length - 1;
        while (f <= l) {
            m = (f + l) >> 1;
            if (frames[m].id == src) {
                return m;
            }
            if (src > frames[m].id) {
                f = m + 1;
            } else {
                l = m - 1;
            }
        }
        return -1;
    }

    public final void drawFrame(Graphics g, int i, int x, int y, int transform) {
        // Out-of-range indexes draw nothing.
        if (i < 0 || i >= frames.length) {
            return;
        }

        SpriteData sprite = frames[i];
        // Bit 1 of transform mirrors horizontally, using the mirrored image only when the frame
        // has one.
        Image image = ((transform & 1) != 0 && ((sprite.format & 1) != 0)) ? sprite.mirroredImage : sprite.image;

        // With mirroring the anchor is measured from the opposite edge; e.g. width 20, anchorX 5
        // and x 100 give left 95 normally and 86 mirrored. Bit 2 moves the anchor the same way
        // vertically without flipping the image.
        int a = (transform & 1) == 0 ? (x - sprite.anchorX)
                : (x - ((sprite.width - sprite.anchorX) - 1));
        int b = (transform & 2) == 0 ? (y - sprite.anchorY)
                : (y - ((sprite.height - sprite.anchorY) - 1));

        if (sprite.cropped) {
            // The clip is saved so it can be restored after drawing only the frame's rectangle of
            // the shared image.
            int sx = g.getClipX(), sy = g.getClipY(), sw = g.getClipWidth(), sh = g.getClipHeight();
            g.clipRect(a, b, sprite.width, sprite.height);

            int mirrorOffset = 0;
            if ((transform & 1) != 0 && ((sprite.format & 1) != 0)) {
                // In the mirrored image the crop lies the same distance from the right edge; e.g.
                // image width 64, offsetX 10 and width 20 give 34.
                mirrorOffset = image.getWidth() - (sprite.offsetX + sprite.width);
                g.drawImage(image, (a - mirrorOffset), (b - sprite.offsetY), 0);
            } else {
                g.drawImage(image, (a - sprite.offsetX), (b - sprite.offsetY), 0);
            }


            g.setClip(sx, sy, sw, sh);
        } else {
            g.drawImage(image, a, b, 0);
        }
    }
}
