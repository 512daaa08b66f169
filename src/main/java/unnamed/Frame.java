package unnamed;

public final class Frame {
    public short id;
    public byte kind;
    public byte[] data;
}
