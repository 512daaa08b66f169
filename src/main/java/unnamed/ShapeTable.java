/*
 * Loads a binary table of animation frames, each a list of sprite placements, and finds frames by
 * id. load reads the resource with DataInputStream and turns each sprite id into a frame index
 * through the SpriteLoader passed in. findIndex is a binary search, so it relies on the file
 * listing frames in ascending id order. unload drops every frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ShapeTable {
    public Frame[] frames;
    
    public final ShapeTable load(String path, SpriteLoader sprites) throws IOException {
        InputStream is = getClass().getResourceAsStream(path);
        // A missing resource leaves frames untouched and still returns this.
        if (is != null) {
            DataInputStream dis = new DataInputStream(is);
            short numFrames = dis.readShort();
            this.frames = new Frame[numFrames];
            for (int i = 0; i < numFrames; i++) {
                Frame frame = new Frame();
                frame.id = dis.readShort();
                frame.loopStep = dis.readByte();
                short numData;
                if ((numData = dis.readShort()) > 0) {
                    short x = 0, y = 0;
                    // Each entry packs five bytes: the sprite frame index, x and y as offsets from
                    // the previous entry (the first from 0,0), then two raw bytes. For example,
                    // points (10,5) and (14,2) are stored as (10,5) and (4,-3). Values are cast to
                    // byte, so offsets outside -128..127 wrap.
                    frame.data = new byte[numData * 5];
                    for (int d = 0, z = 0; d < numData; d++, z += 5) {
                        short sprite = dis.readShort();
                        frame.data[z] = (byte) sprites.indexOfFrame(sprite);
                        short newX = dis.readShort();
                        short newY = dis.readShort();
                        frame.data[z + 1] = (byte)(newX - x);
                        frame.data[z + 2] = (byte)(newY - y);
                        x = newX;
                        y = newY;
                        frame.data[z + 3] = dis.readByte();
                        frame.data[z + 4] = dis.readByte();
                    }
                }
                this.frames[i] = frame;
            }
            dis.close();
        }
        return this;
    }
    
    public final void unload() {
        if (this.frames != null) {
            int i = this.frames.length - 1;
            if (i >= 0) {
                do {
                    this.frames[i].data = null;
                    this.frames[i] = null;
                    i--;
                } while (i >= 0);
            }
            this.frames = null;
        }
    }

    public final int findIndex(int id) {
        int min = 0, max = this.frames.length - 1;
        while (min <= max) {
            int mid = (min + max) >> 1;
            if (this.frames[mid].id == id) return mid;
            if (id > this.frames[mid].id) min = mid + 1;
            else max = mid - 1;
        }
        return -1;
    }
}
