import javax.microedition.lcdui.Graphics;

/**
 * Screen 6, shown between a level's briefing and its battle. It keeps the player's profile: the
 * honour points, the three tower upgrades bought with them and the base HP of every battle, all
 * saved in record 4 of "mapInfor" (bytes 0-3 honour, 4-6 the upgrade levels, 7 the base HP).
 * Bytes 20-29 of that record are the tactic unlocks; they become the cards of the next battle.
 * Up and down choose an upgrade, fire buys its next level and the left soft key starts the battle.
 */
public final class Score implements MissionData, Updatable {

	public static int honor;
	public static int powerLevel, rateLevel, rangeLevel;
	public static int maxBaseHp = 15;
	/**
	 * One row per upgrade level: the honour it costs, then the power, rate and range bonus in
	 * percent. The rate row of a tower holds its fire interval, so a faster rate is a negative
	 * percentage.
	 */
	public static int[][] upgradeTable = {
			{ 50, 10, -10, 10 },
			{ 100, 20, -20, 20 },
			{ 200, 30, -30, 30 } };
	private static final String[] UPGRADE_NAMES = { "威力", "射速", "范围" };

	public TacticalSkill[] cardList;
	public int cardCount;
	private GameCanvas host;
	private MenuView cardMenu;
	private int selected;

	public Score(GameCanvas host) {
		this.host = host;
		load();
	}

	/**
	 * Loads the profile of record 4 and returns the record. Before the first-run records exist the
	 * defaults stay.
	 */
	private static byte[] load() {
		byte[] data = RecordStoreUtil.readRecord("mapInfor", 4, 0, 0);
		if (data == null) {
			return data;
		}
		honor = GraphicsUtil.readInt(0, data);
		powerLevel = data[4];
		rateLevel = data[5];
		rangeLevel = data[6];
		maxBaseHp = data[7];
		return data;
	}

	/**
	 * Writes the profile back into record 4, keeping the tactic unlocks in bytes 20-29.
	 */
	public final void saveProfile() {
		byte[] data = RecordStoreUtil.readRecord("mapInfor", 4, 0, 0);
		System.arraycopy(GraphicsUtil.intToBytes(honor), 0, data, 0, 4);
		data[4] = (byte) powerLevel;
		data[5] = (byte) rateLevel;
		data[6] = (byte) rangeLevel;
		data[7] = (byte) maxBaseHp;
		RecordStoreUtil.writeRecord("mapInfor", 4, data);
	}

	/**
	 * Prepares the screen for the coming battle; the side it is fought for changes nothing here.
	 */
	public final void start(int mode) {
		this.selected = 0;
		restartLevel();
	}

	/**
	 * Reloads the profile and hands the battle fresh cards, one for each unlocked tactic, in the
	 * order of PLANE_SKILLS, GAS_SKILLS and BUFF_SKILLS.
	 */
	public final void restartLevel() {
		byte[] data = load();
		ItemList cards = new ItemList();
		for (int i = 0; i < 10; i++) {
			if (data[20 + i] == 1) {
				cards.add(new TacticalSkill(i / 4, i % 4, 0, 0, host.battleScreen));
			}
		}
		cardList = (TacticalSkill[]) cards.toArray(new TacticalSkill[cards.size]);
		cardCount = cardList.length;
		cardMenu = new MenuView(cardList, 20, 200, 200, 90, GraphicsUtil.font);
	}

	/**
	 * The number of cards of the coming battle; the top bar picks its honour icon by it.
	 */
	public final int countCards() {
		return cardCount;
	}

	private static int getLevel(int upgrade) {
		return upgrade == 0 ? powerLevel : upgrade == 1 ? rateLevel : rangeLevel;
	}

	/**
	 * Buys the next level of an upgrade when the honour is enough, and saves the profile.
	 */
	private void buy(int upgrade) {
		int level = getLevel(upgrade);
		if (level >= upgradeTable.length || honor < upgradeTable[level][0]) {
			return;
		}
		honor -= upgradeTable[level][0];
		if (upgrade == 0) {
			powerLevel++;
		} else if (upgrade == 1) {
			rateLevel++;
		} else {
			rangeLevel++;
		}
		saveProfile();
	}

	public final void render(Graphics g) {
		g.setFont(GraphicsUtil.font);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString("战前准备", 120, 10, 17);
		g.drawString("荣誉：" + honor, 20, 40, 20);
		for (int i = 0; i < 3; i++) {
			int level = getLevel(i);
			int y = 70 + i * 30;
			g.setColor(i == selected ? 0xff0000 : 0xffffff);
			g.drawString(UPGRADE_NAMES[i] + " " + level + "级", 20, y, 20);
			g.drawString(level < upgradeTable.length ? "升级：" + upgradeTable[level][0] + "荣誉" : "已满级", 220, y, 24);
		}
		g.setColor(0xffffff);
		g.drawString("可用战术：", 20, 175, 20);
		if (cardMenu != null) {
			for (int i = 0; i < cardMenu.visibleCount; i++) {
				g.drawString(cardMenu.itemTexts[i], cardMenu.x, cardMenu.y + i * (cardMenu.lineHeight + cardMenu.itemSpacing), 20);
			}
		}
		if (cardCount == 0) {
			g.drawString("无", 20, 200, 20);
		}
		g.drawString("开始", 0, 320, 36);
	}

	public final void update() {
	}

	public final void onEnter() {
		int key = host.pendingKey;
		host.pendingKey = 0;
		switch (key) {
			case -1:
				selected = (selected + 2) % 3;
				break;
			case -2:
				selected = (selected + 1) % 3;
				break;
			case -5:
				buy(selected);
				break;
			case -6:
				// The level select music is still playing; the battle loads its own track.
				MusicPlayer.closePlayer();
				host.switchScreen(7);
				break;
		}
	}

	public final void onExit() {
	}
}
