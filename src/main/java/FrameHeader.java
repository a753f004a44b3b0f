/**
 * Decodes a header from a BitReader in fixed field order. It keeps the unit type, a stealth flag
 * (byte equal to 1), a count-prefixed list of byte pairs and a byte origin, and discards the other
 * fields.
 */
public final class FrameHeader {
	public int originX;
	public int originY;
	public int unitType;
	public boolean stealth;
	private int[][] pairs;

    public final boolean read(BitReader in) {
        in.readInt(2);
        in.readByte();
        in.readString();
        in.readString();
        in.readString();
        in.readInt(2);
        in.readInt(2);
        in.readByte();
        in.readByte();
        in.readByte();
        in.readByte();
        this.unitType = in.readByte();
        this.stealth = in.readByte() == 1;
        in.readByte();
        in.readInt(2);
        // Pair count; zero gives an empty pairs array, and the origin bytes follow at once.
        int n = in.readInt(2);
        in.readInt(2);
        in.readByte();
        this.pairs = new int[n][];
        for (int i = 0; i < n; i++) {
            this.pairs[i] = new int[2];
            this.pairs[i][0] = in.readByte();
            this.pairs[i][1] = in.readByte();
        }
        this.originX = in.readByte();
        this.originY = in.readByte();
        return true;
    }
}
