package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLoader {
    public SpriteData[] frames;

    private static int[] crcTable = new int[256];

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

    private final int crc(int start, int count) {
        int crc = -1;
        while (--count >= 0) {
            crc = crcTable[(crc ^ buffer[start++]) & 0xff]
                    ^ (crc >>> 8);
        }
        return -crc - 1;
    }

    private final void writeInt(int pos, int value) {
        buffer[pos++] = (byte) (value >>> 24);
        buffer[pos++] = (byte) (value >>> 16);
        buffer[pos++] = (byte) (value >>> 8);
        buffer[pos++] = (byte) value;
    }

    private void writeChunk(String type, int length) {
        writeInt(offset, length);
        System.arraycopy(type.getBytes(), 0, buffer, offset + 4, 4);
        writeInt(offset + 8 + length, crc(offset + 4, length + 4));
        offset = offset + length + 12;
    }

    private Image createPng(int width, int height, byte[] palette, int alphaCount, DataInputStream dis, int chunkLength) {
        boolean local = false;
        if (buffer == null) {
            buffer = new byte[1024 + 9 * 1024];
            offset = 0;
            local = true;
        }

        writeInt(0, 0x89504e47); // signature begin
        writeInt(4, 0x0d0a1a0a); // signature end
        offset = 8;

        writeInt(offset + 8, width);

        writeInt(offset + 12, height);

        buffer[offset + 16] = 8;  // bit depth
        buffer[offset + 17] = 3;  // colour type: palette
        buffer[offset + 18] = 0; // compression method
        buffer[offset + 19] = 0; // filter method
        buffer[offset + 20] = 0; // interlace method: none

        writeChunk("IHDR", 13);

        System.arraycopy(palette, 0, buffer, offset + 8, palette.length);

        writeChunk("PLTE", palette.length);

        if (alphaCount != -1) {
            int i = 0;
            for (i = 0; i < alphaCount; i++)
                buffer[offset + 8 + i] = (byte) 0xff;
            buffer[offset + 8 + i] = 0; // 8 bytes of chunk length and type precede the data

            writeChunk("tRNS", alphaCount + 1);
        }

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

        Image newImage = Image.createImage(buffer, 0, offset);

        if (local) {
            buffer = null;
            System.gc();
        }
        return newImage;
    }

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

            byte[] palette_ = new byte[pc * 3];
            GameCanvas.readFully(dis, palette_, 0, palette_.length);
            dis.close();

            img = loadPaletted(path, palette_, alphaCount);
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
            int width = dis.readShort();
            int height = dis.readShort();

            int chunkLength = dis.readInt();

            img = createPng(width, height, palette, alphaCount, dis, chunkLength);

            dis.close();
        }

        return img;
    }

    public final SpriteLoader load(String path) throws IOException {
        return loadWithPalette(path, null, -1, -1);
    }

    public final SpriteLoader loadWithPalette(String path, String palette, int afterDecode, int beforeDecode) throws IOException {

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

        loadFrames(path, paletteData, alphaCount, afterDecode, beforeDecode);

        return this;
    }

    public final SpriteLoader loadFrames(String path, byte[] palette, int alphaCount, int afterDecode, int beforeDecode) throws IOException {

        DataInputStream dis = null;
        offset = 0;
        buffer = new byte[1024 + 9 * 1024];

        InputStream is = getClass().getResourceAsStream(path);
        if (is != null) {
            dis = new DataInputStream(is);

            // header length, palette count, frame count, attachment slots
            int length = dis.readByte();
            int pc = dis.readByte();
            int ic = dis.readShort();
            int ac = dis.readByte();

            if (length > 4)
                dis.skipBytes(length - 4);

            frames = new SpriteData[ic];
            short[] frameRelated = new short[ic];
            SpriteData sprite;

            byte[][] palettes = null;
            short[] alphaCounts = null;

            if (palette == null) {
                palettes = new byte[pc][];
                alphaCounts = new short[pc];

                for (int i = 0; i < pc; i++) {
                    palettes[i] = new byte[((dis.readByte() & 0xff) + 1) * 3];
                    GameCanvas.readFully(dis, palettes[i], 0, palettes[i].length);

                    alphaCounts[i] = (short) dis.readShort();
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

                sprite.frameX = (short) dis.readShort();
                sprite.frameHeight = (short) dis.readShort();
                sprite.anchor = (short) dis.readShort();
                frameRelated[si] = (short) dis.readShort();

                int palindex = dis.readByte();
                if (palette != null) {
                    palindex = 0;
                }
                boolean decode = afterDecode == -1 || ((sprite.frameX >= afterDecode) && (sprite.frameX <= beforeDecode));

                sprite.flipped = frameRelated[si] != -1;
                // add png
                if (!sprite.flipped) {
                    sprite.offsetY = sprite.offsetX = 0;
                    sprite.frameY = (short) dis.readShort();
                    sprite.frameWidth = (short) dis.readShort();

                    int chunkLength = dis.readInt();

                    if (decode) {
                        sprite.image = createPng(sprite.frameY, sprite.frameWidth, palettes[palindex], alphaCounts[palindex], dis, chunkLength);
                    } else {
                        dis.skipBytes(chunkLength);
                    }

                } else {
                    sprite.offsetX = (short) dis.readShort();
                    sprite.offsetY = (short) dis.readShort();
                    sprite.frameY = (short) dis.readShort();
                    sprite.frameWidth = (short) dis.readShort();
                }

                if (decode) {

                    for (int k = 0; k < ac; k++) {
                        int acount = dis.readByte();
                        if (acount > 0) {
                            if (sprite.indexTable == null) {
                                sprite.indexTable = new short[ac][];
                            }

                            short[] attachs = new short[acount << 2];
                            for (int am = acount, z = 0; am > 0; am--, z += 4) {
                                attachs[z] = (short) (dis.readShort());
                                attachs[z + 1] = (short) (dis.readShort());
                                attachs[z + 2] = (short) (dis.readShort());
                                attachs[z + 3] = (short) (dis.readShort());

                            }

                            sprite.indexTable[k] = attachs;
                        }
                    }

                } else {
                    for (int k = 0; k < ac; k++) {
                        int acount = dis.readByte();
                        dis.skipBytes((int) acount << 3);
                    }
                }

                sprite.format = (byte) dis.readByte();
                if ((sprite.format & 1) != 0) {
                    int chunkLength = dis.readInt();
                    if (decode) {
                        sprite.alphaImage = createPng(sprite.frameY, sprite.frameWidth, palettes[palindex], alphaCounts[palindex], dis, chunkLength);
                    } else {
                        dis.skipBytes(chunkLength);
                    }
                }

                // skip the frame's trailing block
                dis.skipBytes((int) dis.readByte());

                if (decode) {
                    frames[si++] = sprite;
                }
            }

            // strip
            if (afterDecode != -1) {
                SpriteData[] oldFrames = frames;
                frames = new SpriteData[si];
                System.arraycopy(oldFrames, 0, frames, 0, si);
            }

            // organize flipped sprites
            for (int i = frames.length - 1; i >= 0; i--) {
                if (frames[i] == null || frameRelated[i] == -1)
                    continue;

                int fi = (int) indexOfFrame(frameRelated[i]);
                if (fi == -1)
                    continue;
                SpriteData src = frames[fi];

                frames[i].image = src.image;
                frames[i].format = src.format;
                frames[i].alphaImage = src.alphaImage;
            }
            for (int i = 0; i < palettes.length; i++)
                palettes[i] = null;

            dis.close();
        }
        buffer = null;
        System.gc();
        return this;
    }

    public final void release() {
        int i;
        if (frames != null) {
            for (i = frames.length - 1; i >= 0; i--) {
                frames[i].image = null;
                frames[i].alphaImage = null;
                if (frames[i].indexTable != null) {
                    for (int j = frames[i].indexTable.length - 1; j >= 0; j--) {
                        frames[i].indexTable[j] = null;
                    }
                    frames[i].indexTable = null;
                }
            }
            frames = null;
        }
    }

    public final int indexOfFrame(int src) {
        int m = 0;
        int f = 0;
        int l = frames.length - 1;
        while (f <= l) {
            m = (f + l) >> 1;
            if (frames[m].frameX == src) {
                return m;
            }
            if (src > frames[m].frameX) {
                f = m + 1;
            } else {
                l = m - 1;
            }
        }
        return -1;
    }

    public final void drawFrame(Graphics g, int i, int x, int y, int transform) {
        if (i < 0 || i >= frames.length) {
            return;
        }

        SpriteData sprite = frames[i];
        Image image = ((transform & 1) != 0 && ((sprite.format & 1) != 0)) ? sprite.alphaImage : sprite.image;

        int a = (transform & 1) == 0 ? (x - sprite.frameHeight)
                : (x - ((sprite.frameY - sprite.frameHeight) - 1));
        int b = (transform & 2) == 0 ? (y - sprite.anchor)
                : (y - ((sprite.frameWidth - sprite.anchor) - 1));

        if (sprite.flipped) {
            int sx = g.getClipX(), sy = g.getClipY(), sw = g.getClipWidth(), sh = g.getClipHeight();
            g.clipRect(a, b, sprite.frameY, sprite.frameWidth);

            int alpha_png_correction = 0;
            if ((transform & 1) != 0 && ((sprite.format & 1) != 0)) {
                alpha_png_correction = image.getWidth() - (sprite.offsetX + sprite.frameY);
                g.drawImage(image, (a - alpha_png_correction), (b - sprite.offsetY), 0);
            } else {
                g.drawImage(image, (a - sprite.offsetX), (b - sprite.offsetY), 0);
            }


            g.setClip(sx, sy, sw, sh);
        } else {
            g.drawImage(image, a, b, 0);
        }
    }
}
