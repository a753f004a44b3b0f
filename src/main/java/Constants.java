public final class Constants {
	public int[][] table;
	public String description, name;
	public int flag, splashRadius, category, maxLevel;
	public int[] values;
	public static int KIND_0 = 0, KIND_1 = 1, KIND_10 = 10, KIND_2 = 2, KIND_3 = 3, KIND_4 = 4, KIND_8 = 8,
			KIND_9 = 9;


	public Constants() {
		this.values  = new int[3];
	}


    public final boolean read(BitReader in) {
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
        this.flag = in.readInt(1);
        in.readInt(1);
        this.maxLevel = in.readInt(1);
        this.splashRadius = in.readInt(2);
        this.values[0] = in.readInt(1);
        this.values[1] = in.readInt(1);
        this.values[2] = in.readInt(1);
        in.readInt(2);
        int rows = in.readInt(2);
        int cols = in.readInt(2);
        byte es = in.readByte();
        this.table = new int[rows][];
        for (int i = 0; i < rows; i++) {
            this.table[i] = new int[cols];
            for (int j = 0; j < cols; j++) {
                this.table[i][j] = in.readInt(es);
            }
        }
        // skip to the end of this block, clamped to the buffer
        in.position = Math.min(start + length, in.data.length - 1);
        return true;
    }
}
