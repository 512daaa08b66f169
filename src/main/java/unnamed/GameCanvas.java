/*
 * Runs the game on a single full-screen MIDP canvas. init builds it, maps keys, shows it and
 * starts a thread whose loop calls the current Screen's update and then repaints, once every
 * frameDelay milliseconds. The platform's key events are turned into the `keys` bitmask, indexed
 * like keyCodes, and are also passed on to the screen. setScreen and the loop's update share the
 * canvas lock, so a screen switch never lands in the middle of an update. Helpers load images, raw
 * resources and prefetched sound players, returning null on failure, and read or rewrite
 * RecordStores as arrays of records, with big-endian int packing; the loop ends once quit clears
 * midlet.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: runs the game loop, switches screens, keeps the keys held,
 * and loads resources, sounds and records for the screens.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The single instance, set by init and null before it.
     */
    public static GameCanvas canvas;

    public MIDlet midlet;
    public Screen screen;
    /**
     * Target frame length in milliseconds; run sleeps whatever is left of it after update and
     * paint.
     */
    public int frameDelay = 50;
    /**
     * While false the loop keeps ticking but neither updates nor repaints; showNotify sets it back
     * to true.
     */
    public boolean running = true;
    /**
     * Slot i is bit i of keys: 0–4 are the device codes for the UP, DOWN, LEFT, RIGHT and FIRE
     * game actions, 8–12 the keypad keys 2, 8, 4, 6 and 5, and 13 and 14 the codes -6 and -7;
     * slots 5–7 stay 0 and never match, because keyBits skips key 0.
     */
    public int[] keyCodes = new int[15];
    public short keys;
    /**
     * Code of the last key pressed, overwritten on each press and not cleared here.
     */
    public int pendingInput;

    public static void init(MIDlet midlet) {
        canvas = new GameCanvas();
        canvas.midlet = midlet;
        canvas.setFullScreenMode(true);
        int[] actions = { UP, DOWN, LEFT, RIGHT, FIRE };
        // getKeyCode gives the device key that produces each game action, so slots 0–4 follow the
        // same bit order that keyBits sets from getGameAction.
        for (int i = 0; i < 5; i++) canvas.keyCodes[i] = canvas.getKeyCode(actions[i]);
        canvas.keyCodes[8] = KEY_NUM2;
        canvas.keyCodes[9] = KEY_NUM8;
        canvas.keyCodes[10] = KEY_NUM4;
        canvas.keyCodes[11] = KEY_NUM6;
        canvas.keyCodes[12] = KEY_NUM5;
        canvas.keyCodes[13] = -6;
        canvas.keyCodes[14] = -7;
        Display.getDisplay(midlet).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public void run() {
        while (midlet != null) {
            long start = System.currentTimeMillis();
            if (running && screen != null) {
                // a screen switch from the key thread waits for the update to end
                synchronized (this) {
                    screen.update();
                }
                repaint();
                // serviceRepaints blocks until paint has run, so the next update never overlaps
                // the paint of this frame.
                serviceRepaints();
            }
            // With frameDelay 50, a frame that took 18 ms sleeps 32 ms; one that took 70 ms gives
            // -20 and sleeps 1 ms, so the thread still yields.
            long rest = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (screen != null) screen.paint(g);
    }

    /** The old screen is left (onLeave, hide), the new one shown and set up (show, onEnter). */
    public synchronized void setScreen(Screen s) {
        if (screen != null) {
            screen.onLeave();
            screen.hide();
        }
        s.show();
        s.onEnter();
        // The field changes only after the new screen is set up, and the lock keeps the loop's
        // update off both screens during the switch.
        screen = s;
    }

    /**
     * ORs the bit of every slot holding this code with the bit of its game action, if any. For
     * example, a key that is both keyCodes[8] and mapped to UP gives 0x100 | 1 = 0x101.
     */
    private int keyBits(int key) {
        int bits = 0;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == key && key != 0) bits |= 1 << i;
        }
        int action = 0;
        try {
            // getGameAction throws for an invalid code; the catch leaves action 0, which matches
            // no game action.
            action = getGameAction(key);
        } catch (Exception e) {
        }
        if (action == UP) bits |= 1;
        else if (action == DOWN) bits |= 2;
        else if (action == LEFT) bits |= 4;
        else if (action == RIGHT) bits |= 8;
        else if (action == FIRE) bits |= 16;
        return bits;
    }

    protected void keyPressed(int key) {
        // Press sets the key's bits and release clears the same bits, so if two held keys share a
        // bit, releasing either one clears it.
        keys |= keyBits(key);
        pendingInput = key;
        if (screen != null) screen.onKey(key);
    }

    protected void keyReleased(int key) {
        keys &= ~keyBits(key);
        if (screen != null) screen.onKeyRelease(key);
    }

    /**
     * i is a keyCodes slot index, not a key code.
     */
    public boolean isHeld(int i) {
        return (keys & (1 << i)) != 0;
    }

    protected void hideNotify() {
        // Only the screen is paused; running keeps its value, so the loop goes on calling update.
        if (screen != null) screen.setPaused(true);
    }

    protected void showNotify() {
        running = true;
        if (screen != null) screen.setPaused(false);
    }

    public void quit(boolean unconditional) {
        MIDlet m = midlet;
        // Clearing midlet first stops run at its next check, and a second call finds it null and
        // does nothing.
        midlet = null;
        if (m != null) m.notifyDestroyed();
    }

    public static void readFully(InputStream is, byte[] buf, int off, int len) throws IOException {
        // read may return fewer bytes than asked, so the loop continues until len bytes are in; a
        // stream that ends early throws.
        while (len > 0) {
            int n = is.read(buf, off, len);
            if (n < 0) throw new IOException("end of stream");
            off += n;
            len -= n;
        }
    }

    /** The image, or null when it is missing. */
    public static Image loadImage(String path) {
        try {
            // createImage(String) looks the path up as a resource and throws when it is absent,
            // which becomes null here.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** The whole resource, or null when it is missing. */
    public byte[] loadBytes(String path) {
        try {
            // getResourceAsStream gives null for a missing resource; the read then throws and the
            // catch returns null.
            InputStream is = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = is.read(buf)) > 0;) out.write(buf, 0, n);
            is.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Realizes and prefetches the player so a later start has less to do; it is returned as
     * Object, and play, stopPlayer and closePlayer cast it back.
     */
    public Object createPlayer(String path, String type) {
        try {
            Player p = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            p.realize();
            p.prefetch();
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    public void play(Object p, int loops) {
        if (p == null) return;
        try {
            ((Player) p).stop();
            ((Player) p).setLoopCount(loops);
            ((Player) p).start();
        } catch (Exception e) {
        }
    }

    public void stopPlayer(Object p) {
        if (p == null) return;
        try {
            ((Player) p).stop();
        } catch (Exception e) {
        }
    }

    public void closePlayer(Object p) {
        // Unlike stop, close errors are not caught here.
        if (p != null) ((Player) p).close();
    }

    /** All records of the store in order, or null if the store does not exist. */
    public static byte[][] readRecord(String store) {
        RecordStore rs = null;
        try {
            // With createIfNecessary false, a missing store throws and gives null; an empty store
            // gives a zero-length array.
            rs = RecordStore.openRecordStore(store, false);
            byte[][] records = new byte[rs.getNumRecords()][];
            // Reads ids 1..n, the ids writeRecord produces on a fresh store; a record written with
            // no data comes back null.
            for (int i = 0; i < records.length; i++) records[i] = rs.getRecord(i + 1);
            return records;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Replaces the store's records. */
    public static void writeRecord(String store, byte[][] records) {
        RecordStore rs = null;
        try {
            try {
                // Deleting first drops the old records and restarts ids at 1, so record i+1 holds
                // records[i] as readRecord expects; a missing store throws here and is ignored.
                RecordStore.deleteRecordStore(store);
            } catch (Exception e) {
            }
            rs = RecordStore.openRecordStore(store, true);
            for (int i = 0; i < records.length; i++) {
                // A null entry is stored as an empty record.
                int n = records[i] == null ? 0 : records[i].length;
                rs.addRecord(records[i], 0, n);
            }
        } catch (Exception e) {
            // Failures are printed, not thrown, so the caller cannot tell that the write failed.
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static int readInt(byte[] b, int off) {
        // Big-endian; & 0xff stops each signed byte from spreading its sign bits. Bytes 00 00 01
        // 2C give 300.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    public static void writeInt(int v, byte[] b, int off) {
        // Inverse of readInt: writeInt(300) stores 0, 0, 1, 44, since the byte casts keep only the
        // low 8 bits of each shift.
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
