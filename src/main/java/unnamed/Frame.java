/*
 * One shape-table frame: its id, loop step and packed five-byte draw entries.
 */
package unnamed;

public final class Frame {
    public short id;
    public byte loopStep;
    public byte[] data;
}
