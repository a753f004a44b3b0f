/**
 * Holds one length-prefixed record decoded from a BitReader: category, name, description, fixed
 * facing, max level, splash radius, three damage percentages and a rows-by-columns integer table.
 * read consumes fields in a fixed order, discards the ones it does not keep, then jumps to the
 * block's end.
 */
public final class Constants {
	public int[][] table;
	public String description, name;
	public int fixedFacing, splashRadius, category, maxLevel;
	public int[] damagePercent;
	public static int DAMAGE = 0, RANGE = 1, STUN_CHANCE = 10, INTERVAL = 2, COST = 3, TARGET_LIMIT = 4, EFFECT_TIME = 8,
			SLOW_PERCENT = 9;


	public Constants() {
		this.damagePercent  = new int[3];
	}


    public final boolean read(BitReader in) {
        // The length counts from before its own field, so with start 10 and length 50 reading
        // resumes at 60 whatever the fields consumed.
        int start = in.position;
        int length = in.readInt(2);
        this.category = in.readInt(1);
        this.name = in.readString();
        this.description = in.readString();
        in.readString();
        in.readInt(2);
        in.readInt(2);
        in.readInt(1);
        in.readInt(1);
        this.fixedFacing = in.readInt(1);
        in.readInt(1);
        this.maxLevel = in.readInt(1);
        this.splashRadius = in.readInt(2);
        this.damagePercent[0] = in.readInt(1);
        this.damagePercent[1] = in.readInt(1);
        this.damagePercent[2] = in.readInt(1);
        in.readInt(2);
        int rows = in.readInt(2);
        int cols = in.readInt(2);
        // One width, read once, is passed to readInt for every table cell.
        byte cellSize = in.readByte();
        this.table = new int[rows][];
        for (int i = 0; i < rows; i++) {
            this.table[i] = new int[cols];
            for (int j = 0; j < cols; j++) {
                this.table[i][j] = in.readInt(cellSize);
            }
        }
        // skip to the end of this block, clamped to the buffer
        in.position = Math.min(start + length, in.data.length - 1);
        return true;
    }
}
