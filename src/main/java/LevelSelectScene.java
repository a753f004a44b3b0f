/*
 * Runs a level select screen: it loads level data and images a step at a time, then draws a map
 * with level dots, two tabs and a paged level list, and acts on keys. While state is 0, update()
 * calls loadStep() once per tick and then advances loadStep. Step 1 reads the saved status bytes,
 * turns locked entries to 0 once the entries they depend on equal 1, parses maplist.txt and calls
 * buildLevelList(). Step 10 starts music and sets state to 1. buildLevelList() fills list,
 * tab0Levels/tab1Levels, dotPos and pendingLevels, which render() and onEnter() read; onExit()
 * drops images and resets to loading, so the next entry reloads everything.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LevelSelectScene implements MissionData, Updatable {

    /**
     * Copy of host.pendingKey taken in onEnter(); both copies are cleared before onEnter()
     * returns.
     */
    private int pendingKey = 0;
    /**
     * Row in list for the active tab; the same index picks the level number from tab0Levels or
     * tab1Levels. Reset to 0 whenever the tab changes.
     */
    private int selectedIndex = 0;
    /**
     * Number of lines read from maplist.txt; sizes the per-level name, briefing, position and
     * tutorial arrays.
     */
    private int levelCount = 0;
    /**
     * Step counter for loading; render() also uses it to scale the progress bar.
     */
    private int loadStep = 0;
    /**
     * Counts ticks while in state 1; its parity and its value mod 4 drive the blinking dot and tab
     * label.
     */
    private int frameCounter;
    /**
     * 0 or 1; toggled with 1 - activeTab, and it chooses which level list, icons and dots are
     * shown.
     */
    private int activeTab = 0;
    // 状态为 0 的关卡个数
    private int pendingCount;
    /**
     * Number of filled rows in dotPos for the active tab; render() draws only that many dots.
     */
    private int dotCount;
    private Graphics g;
    private GameCanvas host;
    private String[] tutorials;
    /**
     * Per level, the x and y map coordinates as strings, parsed with Integer.parseInt every time
     * they are drawn.
     */
    private String[][] levelPositions;
    private String[] levelNames;
    private String[] briefings;
    private String[] list;
    private String[] lines;
    private ItemList tab0Names;
    private ItemList tab1Names;

    /**
     * Top-left corner of the map image, at x 6 and y 26.
     */
    private final int[] mapImagePos = {6, 10 + 16};
    private final int[] levelSheetPos = new int[]{7, 195};
    /**
     * Screen positions of the dots for the active tab, with room for nine levels.
     */
    private int[][] dotPos = new int[9][2];
    /**
     * Maps a row of the tab 0 list to its level number. It has 20 slots and unused ones stay 0;
     * tab1Levels works the same way for tab 1.
     */
    private int[] tab0Levels;
    private int[] tab1Levels;
    /**
     * Level numbers whose status is 0, in level order; buildLevelList() refills it.
     */
    private int[] pendingLevels = new int[]{-1, -1};
    // -1 表示未解锁
    private byte[] status = new byte[9];
    private int state = 0; // 0 加载中, 1 选关
    private SpriteSheet levelSheet;
    private Image tabImage;
    private Image barImage;
    private Image mapImage;
    private Image alliedIcon;
    private Image sovietIcon;
    private Image lockIcon;
    private Image dotImage;
    private Image dotImageAlt;
    private Image selectedMarker;
    private Image titleWords;
    /**
     * The list box starts at x 24, y 206 and is 183 by 65 pixels; with 21-pixel rows that gives 65
     * / 21 = 3 visible rows.
     */
    private final int[] listOrigin = new int[]{24, 206};
    private final int[] listSize = new int[]{183, 65};
    private Image menuWordImage;
    private static final int[] leftTabPos = {8, 176};
    private static final int[] rightTabPos = {87, 176};
    private static final int[] rightIconPos = {88, 179};
    private static final int[] leftIconPos = {10, 179};
    private static final int[] leftLabelPos = {30, 180};
    private static final int[] rightLabelPos = {121, 180};

    /**
     * The host supplies the pending key, the briefing and battle screens, and the screen switch.
     */
    public LevelSelectScene(GameCanvas host) {
        this.host = host;
    }

    /**
     * Clears a fixed 240 by 320 area, the size all drawing coordinates below assume.
     */
    private void cls() {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * In state 0 only the loading screen is drawn; in state 1 the whole selection screen is drawn
     * each frame, from background to list.
     */
    public final void render(Graphics g) {
        this.g = g;
        this.g.setFont(GraphicsUtil.font);

        cls();
        switch (state) {
            case 0:
                // Progress grows with loadStep, as maxProgress/10 per step, and the integer division
                // happens first. For example, with maxProgress 20 and step 4, 2*4 = 8.
                LoadingScreen.getInstance().setProgress((LoadingScreen.maxProgress/10*loadStep));
                LoadingScreen.getInstance().draw(this.g);
                break;
            case 1:
                cls();
                g.setColor(44, 65, 54);
                // Lower panel from y 166 to the bottom edge, 166 + 154 = 320.
                g.fillRect(0, 0 + 166, 0 + 240, 0 + 154);
                // The top bar is a left cap, two copies of the middle piece, and the cap mirrored
                // at x 240 - 23 = 217; the bottom bar at y 295 is built the same way.
                GraphicsUtil.drawRegion(g, 0, 0, barImage, 0, 0, 23, 25, Sprite.TRANS_NONE);
                GraphicsUtil.drawRegion(g, 23, 0, barImage, 24, 0, 97, 25, Sprite.TRANS_NONE);
                GraphicsUtil.drawRegion(g, 120, 0, barImage, 24, 0, 97, 25, Sprite.TRANS_NONE);
                GraphicsUtil.drawRegion(g, barImage, 0, 0, 23, 25, Sprite.TRANS_MIRROR, 240 - 23, 0);
                GraphicsUtil.drawRegion(g, 120, 5, titleWords, 0, 16, 57, 15, 17);

                //底部蒙层
                g.setColor(0xffffff);
                // Two white one-pixel lines at y 292 and y 294.
                g.fillRect(0, 320 - (7 + 20 + 1), 240, 1);
                g.fillRect(0, 320 - (7 + 20 - 1), 240, 1);

                GraphicsUtil.drawRegion(g, 0, 295, barImage, 0, 0, 23, 25, Sprite.TRANS_NONE);
                GraphicsUtil.drawRegion(g, 23, 295, barImage, 24, 0, 97, 25, Sprite.TRANS_NONE);
                GraphicsUtil.drawRegion(g, 120, 295, barImage, 24, 0, 97, 25, Sprite.TRANS_NONE);
                GraphicsUtil.drawRegion(g, barImage, 0, 0, 23, 25, Sprite.TRANS_MIRROR, 240 - 23, 295);

                GraphicsUtil.drawRegion(g, 0, 316, menuWordImage, 0, 105, 30, 15, Graphics.BOTTOM | Graphics.LEFT);
                GraphicsUtil.drawRegion(g, 240, 316, menuWordImage, 0, 30, 30, 15, Graphics.BOTTOM | Graphics.RIGHT);
                GraphicsUtil.drawRegion(g, 240 / 2, 316, menuWordImage, 0, 450, 30, 15, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawImage(mapImage, mapImagePos[0], mapImagePos[1], Graphics.TOP | Graphics.LEFT);

                levelSheet.drawFrame(g, 0, 0, this.levelSheetPos[0], this.levelSheetPos[1]);

                // The active tab gets the larger tab region (10, 0, 114 by 22) and the other tab
                // the smaller one, along with that side's icon.
                if (activeTab == 0) {
                    GraphicsUtil.drawRegion(g, rightTabPos[0], rightTabPos[1], tabImage, 0, 22, 112, 20, Sprite.TRANS_NONE);
                    GraphicsUtil.drawRegion(g, leftTabPos[0], leftTabPos[1], tabImage, 10, 0, 114, 22, Sprite.TRANS_NONE);

                    GraphicsUtil.drawRegion(g, leftIconPos[0], leftIconPos[1], alliedIcon, 0, 0, 20, 20, Sprite.TRANS_NONE);

                    // The inactive tab's label blinks when a status-0 level lies in that tab, or
                    // whenever two are pending. frameCounter % 4 > 1 shows the other label for two
                    // ticks out of four.
                    if (pendingCount != 2 && (pendingCount != 1 || tabOf(pendingLevels[0]) != 1))
                        GraphicsUtil.drawRegion(g, rightLabelPos[0], rightLabelPos[1], titleWords, 0, 117, 55, 13, Graphics.TOP | Graphics.LEFT);
                    else {
                        if ((frameCounter % 4) > 1)
                            GraphicsUtil.drawRegion(g, rightLabelPos[0], rightLabelPos[1], titleWords, 0, 76, 57, 15, Graphics.TOP | Graphics.LEFT);
                        else
                            GraphicsUtil.drawRegion(g, rightLabelPos[0], rightLabelPos[1], titleWords, 0, 117, 55, 13, Graphics.TOP | Graphics.LEFT);
                    }
                    GraphicsUtil.drawRegion(g, leftLabelPos[0], leftLabelPos[1], titleWords, 0, 61, 57, 15, Graphics.TOP | Graphics.LEFT);


                } else {
                    GraphicsUtil.drawRegion(g, leftTabPos[0], leftTabPos[1], tabImage, 0, 22, 112, 20, Sprite.TRANS_NONE);
                    GraphicsUtil.drawRegion(g, rightTabPos[0], rightTabPos[1], tabImage, 10, 0, 114, 22, Sprite.TRANS_NONE);

                    GraphicsUtil.drawRegion(g, rightIconPos[0], rightIconPos[1], sovietIcon, 0, 0, 20, 20, Sprite.TRANS_NONE);

                    if (pendingCount != 2 && (pendingCount != 1 || tabOf(pendingLevels[0]) != 0))
                        GraphicsUtil.drawRegion(g, leftLabelPos[0], leftLabelPos[1], titleWords, 0, 130, 55, 13, Graphics.TOP | Graphics.LEFT);
                    else {
                        if ((frameCounter % 4) > 1)
                            GraphicsUtil.drawRegion(g, leftLabelPos[0], leftLabelPos[1], titleWords, 0, 61, 57, 15, Graphics.TOP | Graphics.LEFT);
                        else
                            GraphicsUtil.drawRegion(g, leftLabelPos[0], leftLabelPos[1], titleWords, 0, 130, 55, 13, Graphics.TOP | Graphics.LEFT);

                    }
                    GraphicsUtil.drawRegion(g, rightLabelPos[0], rightLabelPos[1], titleWords, 0, 76, 57, 15, Graphics.TOP | Graphics.LEFT);

                }

                if (list.length != 0) {
                    if (levelPositions != null) {
                        // Level number of the selected row, used for the selection marker below.
                        int i = activeTab == 0 ? tab0Levels[selectedIndex] : tab1Levels[selectedIndex];

                        // 当前可玩
                        for (int s = 0; s < dotCount; s++) {
                            g.drawImage(dotImage, dotPos[s][0], dotPos[s][1], Graphics.VCENTER | Graphics.HCENTER);
                        }

                        // A pending level's dot swaps between two images on every tick. With one
                        // pending level it shows only when that level is in the active tab.
                        switch (pendingCount) {
                            case 0:
                                break;
                            case 1:
                                if (activeTab == tabOf(pendingLevels[0])) {
                                    int dotX = Integer.parseInt(levelPositions[pendingLevels[0]][0]);
                                    int dotY = Integer.parseInt(levelPositions[pendingLevels[0]][1]);
                                    if (frameCounter % 2 == 0) {
                                        g.drawImage(dotImage, dotX, dotY, Graphics.VCENTER | Graphics.HCENTER);
                                    } else {
                                        g.drawImage(dotImageAlt, dotX, dotY, Graphics.VCENTER | Graphics.HCENTER);
                                    }


                                }
                                break;
                            case 2:
                                // With two pending, pendingLevels[activeTab] is used, so tab 0
                                // shows the first pending level and tab 1 the second.
                                int dotX = Integer.parseInt(levelPositions[pendingLevels[activeTab]][0]);// 绘制光圈
                                int dotY = Integer.parseInt(levelPositions[pendingLevels[activeTab]][1]);
                                if (frameCounter % 2 == 0) {
                                    g.drawImage(dotImage, dotX, dotY, Graphics.VCENTER | Graphics.HCENTER);
                                } else {
                                    g.drawImage(dotImageAlt, dotX, dotY, Graphics.VCENTER | Graphics.HCENTER);
                                }
                                break;
                        }

                        // The selection marker is drawn after the dots so it sits on top of them.
                        g.drawImage(selectedMarker, Integer.parseInt(levelPositions[i][0]), Integer.parseInt(levelPositions[i][1]), Graphics.VCENTER | Graphics.HCENTER);
                    }//done painting dots

                    if (list == null || list.length == 0) {
                        return;
                    }

                    {
                        // 行高与勾选框宽度
                        int rowHeight = 21;
                        int count = list.length;

                        // Visible rows n = min(65 / 21, count). For example, with five names n is
                        // 3.
                        int n = (listSize[1] / rowHeight) > count ? count : (listSize[1] / rowHeight);

                        g.setColor(0x000000);
                        g.drawRect(listOrigin[0], listOrigin[1], listSize[0], rowHeight * n);
                        for (int i = 0; i < n; i++) {
                            g.drawLine(listOrigin[0], listOrigin[1] + i * rowHeight, listOrigin[0] + listSize[0], listOrigin[1] + i * rowHeight);
                        }
                        // Vertical line that splits off the 21-pixel status column at the left of
                        // each row.
                        g.drawLine(listOrigin[0] + rowHeight, listOrigin[1], listOrigin[0] + rowHeight, listOrigin[1] + rowHeight * n);

                        // Paging example: count 5 and n 3 give page 1. With selectedIndex 4, index
                        // is 1 and kk is 1, so num is 5 % 3 = 2 and rows 3 and 4 are shown. kk
                        // only equals page on a partial last page, because selectedIndex is always
                        // below count.
                        int page = count / n;
                        int index = selectedIndex % n;
                        int kk = selectedIndex / n;

                        int num = (kk == page) ? (count % n) : n;
                        // 选中行背景
                        g.setColor(0x000000);
                        // The highlight covers the name column of the selected row, not the status
                        // column.
                        g.fillRect(listOrigin[0] + rowHeight, listOrigin[1] + rowHeight * index, listSize[0] - rowHeight, rowHeight);
                        g.setColor(0xffffff);
                        for (int i = 0; i < num; i++) {
                            String name = list[kk * n + i];
                            g.drawString(name, listOrigin[0] + rowHeight + 1, listOrigin[1] + rowHeight * i, 0);

                            // Same row-to-level lookup as the selection, so the status icon
                            // matches the listed name.
                            int k = activeTab == 0 ? tab0Levels[kk * n + i] : tab1Levels[kk * n + i];

                            // Status 0 rows get the alternate dot image; every other status gets
                            // the normal one.
                            if (status[k] == 0) {
                                g.drawImage(dotImageAlt, listOrigin[0], listOrigin[1] + rowHeight * i, 0);
                            } else
                                g.drawImage(dotImage, listOrigin[0], listOrigin[1] + rowHeight * i, 0);
                        }


                    }
                }

                break;
        }
    }

    /**
     * Any level not found in tab0Levels counts as tab 1. Unused tab0Levels slots are 0, so level 0
     * always counts as tab 0.
     */
    private int tabOf(int num) {
        // Scans all 20 slots, including the unused zero ones.
        for (int f = 0; f < tab0Levels.length; f++)
            if (num == tab0Levels[f])
                return 0;
        return 1;
    }


    /**
     * Runs one loading step per call. Steps 0 and 7 to 9 do nothing, which only moves the progress
     * bar. Any exception is printed and swallowed, so update() still advances loadStep afterwards.
     */
    private void loadStep() {
        try {

            switch (loadStep) {
                case 0:
                    return;
                case 1:
                    // Saved per-level status bytes from record "mapInfor", id 3.
                    status = RecordStoreUtil.readRecord("mapInfor", 3, 0, 8);
                    byte ab[] = status;
                    if (ab == null) {
                        GraphicsUtil.log("ab is null!");
                    } else {
                        // Each rule turns a -1 into 0 only when the entries it depends on equal 1.
                        // For example, entries 2 and 3 both wait on entry 1, 6 and 7 need both 2
                        // and 5, and 8 needs 6 and 7. Values other than -1 stay as they are.
                        if (ab[0] == 1) ab[1] = ab[1] == -1 ? 0 : ab[1];
                        if (ab[1] == 1) ab[2] = ab[2] == -1 ? 0 : ab[2];
                        if (ab[1] == 1) ab[3] = ab[3] == -1 ? 0 : ab[3];
                        if (ab[3] == 1) ab[4] = ab[4] == -1 ? 0 : ab[4];
                        if (ab[4] == 1) ab[5] = ab[5] == -1 ? 0 : ab[5];
                        if ((ab[2] == 1) && (ab[5] == 1)) ab[6] = ab[6] == -1 ? 0 : ab[6];
                        if ((ab[2] == 1) && (ab[5] == 1)) ab[7] = ab[7] == -1 ? 0 : ab[7];
                        if ((ab[6] == 1) && (ab[7] == 1)) ab[8] = ab[8] == -1 ? 0 : ab[8];

                        // Writes the changed bytes back so the changes persist.
                        RecordStoreUtil.writeRecord("mapInfor", 3, ab);
                    }

                    String sAllContent = null;

                    try {
                        // 获取 /map/maplist.txt 资源的输入流
                        InputStream inputStream = getClass().getResourceAsStream("/map/maplist.txt");
                        DataInputStream dis = new DataInputStream(inputStream);
                        // 创建一个足够大的 byte 数组
                        byte[] data = new byte[15000];
                        int len = 0, n;
                        // Reads until the stream ends or the 15000-byte buffer is full; at that
                        // point the requested length is 0, read returns 0 and the loop stops.
                        // Anything beyond the buffer is not read.
                        while ((n = dis.read(data, len, data.length - len)) > 0) {
                            len += n;
                        }
                        dis.close();
                        // Bytes are decoded as UTF-8 so names and briefings keep non-ASCII text.
                        sAllContent = new String(data, 0, len, "UTF-8");
                        GraphicsUtil.log("sAllContent=" + sAllContent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    // Each line of maplist.txt is one level, with the fields
                    // name|briefing|x|y|tutorial. The level index is the line position, so it must
                    // match the order of the status bytes.
                    lines = GraphicsUtil.split(sAllContent, '\n');

                    levelCount = lines.length;

                    levelNames = new String[levelCount];
                    briefings = new String[levelCount];
                    levelPositions = new String[levelCount][2];
                    tutorials = new String[levelCount];

                    int num = 0;
                    for (int i = 0; i < levelCount; i++) {
                        // cells[0] is the name, whose first character picks the tab in
                        // buildLevelList().
                        String[] cells = GraphicsUtil.split(lines[i], '|');
                        levelNames[num] = cells[0];
                        briefings[num] = cells[1];
                        levelPositions[num][0] = cells[2];
                        levelPositions[num][1] = cells[3];
                        tutorials[num] = cells[4];
                        num++;
                    }
                    // This needs levelNames, levelPositions and status all in place. It also needs
                    // status to have at least as many entries as there are levels.
                    buildLevelList();
                    break;
                case 2:
                    // Later steps load one or a few images each, spreading the work over several
                    // ticks.
                    menuWordImage = GraphicsUtil.loadImage(menuWordImage, "/menu_word.png");
                    levelSheet = new SpriteSheet("/", "guanka", false);
                    break;
                case 3:
                    //关卡地图
                    mapImage = GraphicsUtil.loadImage(mapImage, "/map.png");

                    break;
                case 4:
                    // The tab graphics reuse the loading screen's background image.
                    tabImage = LoadingScreen.backgroundImage;

                    barImage = GraphicsUtil.loadImage(barImage, "/p2.png");
                    break;


                case 5:
                    titleWords = GraphicsUtil.loadImage(titleWords, "/titleword.png");
                    break;

                case 6:

                    alliedIcon = GraphicsUtil.loadImage(alliedIcon, "/mjicon.png");
                    sovietIcon = GraphicsUtil.loadImage(sovietIcon, "/sjicon.png");
                    lockIcon = GraphicsUtil.loadImage(lockIcon, "/lockicon.png");
                    dotImage = GraphicsUtil.loadImage(dotImage, "/canbit.png");

                    dotImageAlt = GraphicsUtil.loadImage(dotImageAlt, "/canbit2.png");
                    selectedMarker = GraphicsUtil.loadImage(selectedMarker, "/bited.png");
                    break;


                case 10:
                    // Loads the "cg" track but starts playback only when MusicPlayer's playing
                    // flag is set. Setting state to 1 ends loading, and update() stops calling
                    // loadStep().
                    MusicPlayer.getInstance().loadTrack("cg", -1);
                    if (MusicPlayer.getInstance().playing) {
                        MusicPlayer.getInstance().startPlayback();
                    }
                    state = 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys act only in state 1; during loading a key is still cleared and so has no effect. -3 and
     * -4 toggle the tab, -1 and -2 move the selection within list bounds, -5 and -6 open the
     * selected level, and -7 switches to screen 3.
     */
    public final void onEnter() {
        pendingKey = host.pendingKey;
        switch (state) {
            case 1:
                switch (pendingKey) {
                    case -3:
                    case -4:
                        selectedIndex = 0;
                        activeTab = 1 - activeTab;
                        // The list, dots and pending levels all depend on the tab, so they must be
                        // rebuilt after the toggle.
                        buildLevelList();
                        break;
                    case -1:
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                        break;

                    case -2:
                        if (selectedIndex < (list.length - 1)) {
                            selectedIndex++;
                        }
                        break;
                    case -6:
                    case -5:
                        int mapId = 0;
                        // On an empty tab this reads an unused slot, but the size check below
                        // leaves the switch before the value is used.
                        mapId = activeTab == 0 ? tab0Levels[selectedIndex] : tab1Levels[selectedIndex];
                        if (activeTab == 0) {
                            if (tab0Names.size == 0)
                                break;
                            // The first argument tells the briefing screen which tab the level
                            // came from.
                            host.briefingScreen.setContent(0, briefings[mapId]);
                        } else {
                            if (tab1Names.size == 0)
                                break;
                            host.briefingScreen.setContent(1, briefings[mapId]);
                        }
                        // The battle screen learns the level number before the switch to screen 9.
                        host.battleScreen.mapArea = mapId;
                        changeScene(9);
                        break;
                    case -7:
                        changeScene(3);
                        break;
                }
                break;
        }
        // Clearing the host's key means one press is handled only once.
        host.pendingKey = 0;
        pendingKey = 0;
    }


    /**
     * Loading runs one step per tick until step 10 sets state 1; after that each tick only
     * advances the blink counter.
     */
    public final void update() {
        switch (state) {
            case 0:
                loadStep();
                loadStep++;
                break;
            case 1:
                frameCounter++;
                break;

        }
    }


    /**
     * Frees the sprite sheet and drops the images, then resets to state 0 and step 0, so the next
     * entry reloads them and starts on tab 0 at row 0.
     */
    public final void onExit() {
        levelSheet.release();
        levelSheet = null;
        tabImage = null;
        barImage = null;
        mapImage = null;
        alliedIcon = null;
        sovietIcon = null;
        lockIcon = null;
        dotImage = null;
        dotImageAlt = null;
        selectedMarker = null;
        titleWords = null;
        menuWordImage = null;
        state = 0;
        loadStep = 0;
        frameCounter = 0;
        activeTab = 0;
        selectedIndex = 0;
    }

    private void changeScene(int nextState) {
        host.switchScreen(nextState);
    }

    /**
     * Rebuilds everything that depends on activeTab and status. It needs levelNames,
     * levelPositions and status set, and status must have an entry for each level.
     */
    private void buildLevelList() {

        if (levelNames != null) {
            tab0Levels = new int[20];
            tab0Names = new ItemList();
            tab1Levels = new int[20];
            tab1Names = new ItemList();

            // Reads status again with an end value of status.length - 1, which is 8 for the
            // nine-entry array, the same range as step 1.
            status = RecordStoreUtil.readRecord("mapInfor", 3, 0, status.length - 1);
            int i = 0, k = 0;
            for (int j = 0; j < levelNames.length; j++) {
                // A leading "0" in a name puts it on tab 0 and any other first character on tab 1.
                // The rest of the name is what is listed.
                if (levelNames[j].substring(0, 1).equals("0")) {
                    // Levels with status -1 are left out of the lists.
                    if (status[j] != -1) {
                        tab0Names.add(levelNames[j].substring(1));//第一个不要
                        tab0Levels[i] = j;
                        i++;
                    }
                } else {
                    if (status[j] != -1) {
                        tab1Names.add(levelNames[j].substring(1));//第一个不要
                        tab1Levels[k] = j;
                        k++;
                    }
                }
            }
        }

        pendingLevels = new int[2];
        dotCount = 0;
        pendingCount = 0;
        // One pass over every status entry both collects status-0 levels and places dots for the
        // visible levels of the active tab.
        for (int level = 0; level < status.length; level++) {
            if (status[level] == 0) {
                pendingLevels[pendingCount] = level;
                pendingCount++;
            }
            if (activeTab == tabOf(level) && status[level] != -1) {
                dotPos[dotCount][0] = Integer.parseInt(levelPositions[level][0]);
                dotPos[dotCount][1] = Integer.parseInt(levelPositions[level][1]);
                dotCount++;
            }
        }
        if (activeTab == 0) {
            GraphicsUtil.log("sss");
            // Rows keep file order, so row r of list matches slot r of tab0Levels or tab1Levels.
            list = (String[]) tab0Names.toArray(new String[tab0Names.size]);
        } else {
            list = (String[]) tab1Names.toArray(new String[tab1Names.size]);
        }
    }


}
