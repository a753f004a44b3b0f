import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MessageBox built in the constructor is handed this object as its listener in every setup and
 * showMessage call here, so its answers return through onDialogResult.
 */
public final class GameCanvas2 implements MissionData, Updatable, DialogListener {

    /**
     * Unit type records read by loadMonsterTypes from the file the map names; WaveInfo.monsterType
     * indexes this array, and drawWaveStrip reads unitType from it to pick a soldier, tank or
     * plane icon for the values 0, 1 and 2.
     */
    public FrameHeader[]            monsterTypes;

    /**
     * Tower type records read by loadTowerTypes and indexed by tower kind; the player's upgrade
     * levels from Score are already folded into their tables by the time loading finishes.
     */
    public Constants[]              towerTypes;

    /**
     * One WaveInfo per wave, read by loadMap and indexed by stageIndex; a wave whose count is 3 or
     * less gets the boss icons in the wave strip and is handled apart by tactic 7 and by the
     * noBossEscaped goal.
     */
    private WaveInfo[]              waveTable;

    /**
     * Raised once per tick call; blinking highlights read it modulo 2 and 6, and the map cursor
     * switches frame every 4 counts.
     */
    private int                     frameCounter;

    /**
     * Step 0 to 5 of the loading screen 100; tick performs one step per call and render fills the
     * progress bar one fifth per step.
     */
    private int                     loadStep;

    private int                     setupStep;

    /**
     * Whole 250 ms periods since startTime; PlaneEnemy reads it through PlaneEnemy.game, so stun,
     * smoke and fire end times are phase numbers compared with this value, not milliseconds.
     */
    public int                      animPhase;

    /**
     * The animPhase seen at the end of the previous update, so the per-phase work in update runs
     * once per new phase however often update is called.
     */
    private int                     lastAnimPhase;

    /**
     * Wall-clock time of the first update call; 0 means it has not been taken yet.
     */
    private long                    startTime;

    /**
     * Selects the render, key and tick branch: 1 battle, 2 conversation, 3 buy, 4 options menu, 5
     * placement, 6 upgrade, 9 buy-screen loading, 10 goals, 11 lose, 12 win, 13 tactics, 14
     * credits, 100 map loading. Only setScreen and onExit assign it.
     */
    private int                     screen;

    /**
     * Cursor in the lose and win menus, 0 to 2; setScreen puts it back to 0 whenever screen 11 or
     * 12 opens.
     */
    private int                     menuIndex;

    /**
     * The single MessageBox used for every notice and confirmation; render paints it over every
     * screen and onEnter offers it each key before the screen sees it.
     */
    private MessageBox              dialogBox;

    /**
     * Source of the random turn delays in updateMonsters.
     */
    public Random                   random = new Random();

    /**
     * Holds towerList and then monsterList, so drawBattlefield draws both with one call and
     * scrollMap shifts both with one move; projectileList is kept outside it and handled
     * separately in both places.
     */
    private CompositeComponent      worldLayer;

    /**
     * Live units; every entry is cast to PlaneEnemy wherever it is read here.
     */
    public CompositeComponent       monsterList;

    /**
     * Live shots, each a WeaponEffect; updateProjectiles moves them and removes them once they
     * report done.
     */
    public CompositeComponent       projectileList;

    /**
     * Built towers, each a Projectile; its selected item is the tower under the map cursor.
     */
    public CompositeComponent       towerList;

    public GameCanvas               host;

    /**
     * One short per cell, row by row: the low 4 bits are the tile type (0 and 3 buildable, 1 path,
     * 4 entrance, 5 exit), bits 4 to 9 pick the tile in tileSheetB and bits 10 to 15 the tile in
     * tileSheetA. It is null until loadMap runs, and resetGame and onExit set it back to null so
     * that loading reads the map again.
     */
    private short[]                 terrain;

    /**
     * Horizontal map scroll in pixels, 0 or negative because scrollMap refuses positive values;
     * added to a cell's pixel position to get its screen x. offsetY below does the same
     * vertically.
     */
    public int                      offsetX;

    public int                      offsetY;

    public int                      mapCols;

    public int                      mapRows;

    /**
     * Map cursor position in map pixels, always a multiple of tileSize; its screen position is
     * cameraX plus offsetX, and likewise for cameraY.
     */
    public int                      cameraX;

    public int                      cameraY;

    /**
     * Entrance cells, up to five; loadMap moves each one cell past the map edge it lies on, and an
     * entry at row 0 and column 0 ends the list for the drawing and spawning loops.
     */
    private int[]                   spawnRows     = new int[5];

    private int[]                   spawnCols     = new int[5];

    /**
     * Exit cells, up to five, kept on the map itself; a unit whose current cell equals one of them
     * has reached the base.
     */
    private int[]                   exitRows      = new int[5];

    private int[]                   exitCols      = new int[5];

    /**
     * Step 0 to 15 of the lose or win panel reveal; setScreen zeroes it when either panel opens
     * and tick raises it by one per call up to 15.
     */
    private int                     transitionStep;

    /**
     * Step 0 to 5 of the options menu opening animation; step 5 draws the full menu.
     */
    private int                     menuTransition;

    private Image                   tileSheetA;

    private Image                   tileSheetB;

    /**
     * Digit strip for money and honour, with ten digits stacked, so one digit is a tenth of the
     * image height.
     */
    private Image                   numberFont;

    /**
     * Digit strip for base HP and tower stats, also ten digits stacked.
     */
    private Image                   numberImage;

    private Image                   cursorImage;

    private Image                   arrowImage;

    private Image                   buttonImage;

    private Image                   bannerImage;

    /**
     * Conversation portraits; loadScreenImages loads all five on entering screen 2 and setScreen
     * drops them on leaving it.
     */
    private Image                   portraitMengjun;

    private Image                   portraitSu;

    private Image                   portraitDe;

    private Image                   portraitBo;

    private Image                   portraitMengNu;

    private Image                   upgradeBar;

    private Image                   sellTag;

    private Image                   smallIconMale;

    private Image                   smallIconFemale;

    private Image                   selectCursor;

    private Image                   moneyIcon;

    private Image                   winImage;

    private Image                   loseImage;

    private Image                   victoryImage;

    /**
     * Credit text wrapped to 230 pixels when screen 14 opens; null at other times.
     */
    private String[]                creditLines;

    /**
     * While false, tick runs no unit, tower or shot updates, and update neither ends waves nor
     * spawns units.
     */
    private boolean                 waveRunning;

    /**
     * Set to -1 when a wave advances, then lowered once per phase until it passes -32, when it
     * returns to 0; it is saved and restored with the checkpoint.
     */
    private int                     idleTimer;

    private int                     savedIdleTimer;

    /**
     * Number of the loaded map: it names the stage file "/<mapArea>.stage", the music track, the
     * mission texts and which tower kinds nextTowerIndex offers; maps 0 and 1 run the tutorials
     * and numbers above 20 get no goals panel. resetGame keeps it, so a restart reloads the same
     * map.
     */
    public int                      mapArea       = 0;

    /**
     * Index of the current wave in waveTable.
     */
    public int                      stageIndex;

    /**
     * Units spawned so far in the current wave; spawning stops once it reaches the wave's count.
     */
    private int                     waveTick;

    private int                     savedWaveTick;

    public int                      money;

    private int                     baseHp;

    private int                     baseMaxHp;

    /**
     * False until update first runs its spawn branch with a wave running outside tutorial mode;
     * while false, an empty field on wave 0 does not count as a finished wave.
     */
    private boolean                 waveStarted;

    private Image                   selectorStrip;

    private Image                   addMoneyImage;

    /**
     * One sprite sheet per tower kind, filled only for the kinds nextTowerIndex can reach on this
     * map.
     */
    private SpriteSheet[]           towerSprites;

    /**
     * Per tower kind, entry 0 packs the idle frame size and each later entry the size of one
     * firing frame, as width shifted left 16 plus height; the length minus one is the firing frame
     * count used for frameTick.
     */
    private int[][]                 towerFrameCounts;

    /**
     * Tower kind shown under the carousel cursor and used when placing a tower.
     */
    private int                     selectedTower;

    /**
     * Slot 0 to 4 where the carousel cursor sits; kinds after the selection fill the slots to its
     * right and kinds before it the slots to its left.
     */
    private int                     towerScrollOffset;

    /**
     * Firing frame shown for the selected tower on the buy screen, set from animPhase in update.
     */
    private int                     frameTick;

    /**
     * Result of checkCanBuild for the cursor cell, recomputed on every placement move and read by
     * render and handleBuildInput.
     */
    private boolean                 canBuild;

    /**
     * Tower opened on the upgrade screen 6; onEnter sets it from the tower under the cursor.
     */
    private Projectile              selectedTowerInstance;

    /**
     * Row 0 to 6 of the options menu, wrapping at both ends.
     */
    private int                     menuCursor;

    private Image                   checkboxImage;

    private Image                   backgroundTile;

    private Image                   panelImage;

    private Image                   flyImage;

    private Image                   manImage;

    private Image                   tankImage;

    private Image                   bossTankImage;

    private Image                   bossPlaneImage;

    private Image                   bossSoldierImage;

    /**
     * Tactic cards: none on map 0, one fixed card on map 1 and the profile's card list on other
     * maps, chosen at loading step 4.
     */
    private TacticalSkill[]         cards;

    /**
     * Conversation file number now loaded, or -1; startConversation ignores a request for this
     * same number, so each conversation opens only once per map.
     */
    private int                     loadedConversation = -1;

    /**
     * Line number inside the current conversation, also used throughout as the tutorial step;
     * onEnter raises it after each finished line and several handlers set it directly.
     */
    public int                      currentLevel;

    private int                     cardIndex;

    /**
     * Whole conversation file; lines end in a carriage return and line feed, which is why render
     * steps two characters past each "\r".
     */
    private String                  conversationText;

    /**
     * Text of the current line after its first colon; null makes render fetch line number
     * currentLevel again.
     */
    private String                  currentLine;

    private String                  speakerName;

    /**
     * True when the current line's wrapped text is taller than the two-line box; a key press then
     * scrolls the text instead of moving to the next line.
     */
    private boolean                 lineOverflow;

    /**
     * Stage for which setStageAvailable last opened the goals panel; -1 after a reset.
     */
    private int                     lastMapRequested = -1;

    /**
     * Graphics object last passed to render; drawBattlefield draws card effects through it.
     */
    private Graphics                graphics;

    /**
     * Pending scroll of the goals panel: -1 down, 1 up, 0 idle; drawMissionPanel moves two lines
     * over two frames and then clears it.
     */
    private int                     scrollStep;

    /**
     * Vertical shift of the goals text, 0 at the top and negative when scrolled down.
     */
    private int                     scrollOffset;

    /**
     * X of the scrolling checkpoint message, which moves 7 pixels left per frame starting from
     * 240.
     */
    private int                     messageX      = 240;

    private int                     scrollProgress;

    /**
     * Set by drawMissionPanel when every line fits in the 228-pixel text area; handleMissionInput
     * allows scrolling down only while it is false.
     */
    private boolean                 allLinesShown;

    /**
     * True while the checkpoint message crosses the screen; set when update saves a checkpoint.
     */
    private boolean                 messageShowing;

    /**
     * Goals whose checkbox reveal has finished; a goal can be met without being shown as met yet.
     */
    private boolean[]               unlockedFlags;

    /**
     * Goals met on this map; index 0 is finishing the last wave and later indexes are map-specific
     * goals judged in update.
     */
    public boolean[]                requirementsMet;

    /**
     * Goal whose checkbox reveal is in progress; drawGoalCheckbox searches for the next one and
     * handleMissionInput clears it when the panel closes.
     */
    private int                     nextTriggerIndex;

    /**
     * Frame 0 to 10 of the checkbox reveal now running.
     */
    private int                     triggerFrame;

    /**
     * While true the wave loop neither ends waves nor spawns, holding the battle until the player
     * does what the current tutorial line asks; builds, conversation lines, loading and resets
     * switch it.
     */
    public boolean                  tutorialMode;

    private SpriteSheet             upgradeSprite;

    private SpriteSheet             buySprite;

    private String[]                cardNames;

    /**
     * Win menu labels; their order matches cases 0 to 2 of handleWinMenu.
     */
    private static final String[]   endMenuItems  = {
                                                    "下一战役", "重新开始",
                                                    "返回菜单"
                                                };

    /**
     * Lose menu labels; their order matches cases 0 to 2 of handleLoseMenu.
     */
    private static final String[]   saveMenuItems = {
                                                    "从存储点开始",
                                                    "重新开始", "返回菜单"
                                                };

    /**
     * Options menu labels; their order matches the cases of handleMenuCommand, and entry 3 is
     * drawn as the music on or off state instead of its label.
     */
    private static final String[]   mainMenuItems = {
                                                    "继续游戏", "任务提示",
                                                    "战术介绍", "设置", "帮助",
                                                    "重新开始", "退出游戏"
                                                };

    /**
     * Cleared by update each time it handles a finished wave.
     */
    public static boolean           bountyActive;

    /**
     * Position of the unit picked when a targeted card is played; starts at the screen centre 120,
     * 160.
     */
    public int[]                    lastMapPosition= {
                                                    120, 160
                                                };

    /**
     * Index in monsterList of the unit tactic 7 hits.
     */
    private int                     targetMonsterIndex;

    /**
     * When set, the next upgrade skips the money check, and the flag is cleared by that upgrade.
     */
    public static boolean           freeUpgrade;

    /**
     * Counts updateEntities calls since the last reset.
     */
    private int                     totalTicks;

    /**
     * Goal trackers cleared in updateMonsters when a watched unit reaches an exit: stealth units
     * on map 1, planes on map 5, boss waves on map 6, tanks on map 7 and any unit on map 8.
     * resetGame sets all five true.
     */
    private boolean                 noStealthEscaped;

    private boolean                 noPlaneEscaped;

    private boolean                 noBossEscaped;

    private boolean                 noTankEscaped;

    private boolean                 noneEscaped    = true;

    /**
     * The count of the current wave; update ends a wave only once waveTick has reached it and the
     * field is empty.
     */
    private int                     waveDelay;

    /**
     * Checkpoint copies of each tower's type, level and position relative to the unscrolled map,
     * taken every fourth wave.
     */
    private Constants[]             savedTowers;

    private int[]                   savedTowerLevels;

    private int[][]                 savedTowerPositions;

    /**
     * First wave shown in the wave strip; it lags stageIndex so the strip can slide before it
     * catches up.
     */
    private int                     scrollRow;

    private int                     savedScrollRow;

    /**
     * Screen x and y of the first wave strip icon; x slides from 106 down to 88, one 18-pixel
     * slot, during the catch-up.
     */
    private int[]                   waveStripPos    = new int[] {
                                                    106, 7
                                                  };

    /**
     * Radius of the range ring drawn now; cursor moves set it to 0 so the ring grows again.
     */
    private int                     pulseRadius    = 0;

    /**
     * Set when the lose menu restarts from the checkpoint; loading step 0 then resets the game and
     * step 5 restores the saved state over it.
     */
    private boolean                 pendingReset;

    public boolean                  mustUpgradeMortar = false;

    public boolean                  mustUpgradeAntiAir = false;

    /**
     * Y of the first credit line; it moves up 2 pixels per frame.
     */
    private int                     creditY        = 320 - GraphicsUtil.lineHeight;

    /**
     * Checkpoint copies of the level, money, wave, map and base HP fields, written together in
     * update and read together by restoreSave.
     */
    private int                     savedLevel;

    private int                     savedMoney;

    private int                     savedStage;

    private int                     savedMapArea;

    private int                     savedBaseHp;

    /**
     * Tile columns in tileSheetA and tileSheetB, read from the map file to turn a tile number into
     * a sheet position.
     */
    private static int              tileColsA;

    private static int              tileColsB;

    /**
     * Width and height of one map cell in pixels, from tileSheetA's width divided by its column
     * count.
     */
    public static int               tileSize;

    /**
     * Each method compares one of these eight values with the entry of SplashCanvas.keyTable at
     * the same index before doing anything else.
     */
    public static int               integrityTag0  = 23876;

    public static int               integrityTag1  = 52979;

    public static int               integrityTag2  = 39408;

    public static int               integrityTag3  = 46596;

    public static int               integrityTag4  = 21827;

    public static int               integrityTag5  = 63465;

    public static int               integrityTag6  = 63115;

    public static int               integrityTag7  = 60124;

    public GameCanvas2(GameCanvas host) {
        this.host = host;
        dialogBox = new MessageBox();
        LevelData rect = new LevelData(0, 0, 0, 0);
        worldLayer = new CompositeComponent(2);
        rect.setBounds(0, 0, 240, 320);
        towerList = new CompositeComponent();
        worldLayer.addItem(towerList);
        monsterList = new CompositeComponent();
        worldLayer.addItem(monsterList);
        projectileList = new CompositeComponent();
        // The three lists must exist before resetGame clears them; setScreen(100) then leaves the
        // rest of the setup to the loading steps in tick.
        resetGame();
        setScreen(100);
    }

    public final void render(Graphics g) {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        // Kept in a field so drawBattlefield can draw card effects through the same object.
        graphics = g;
        g.setFont(GraphicsUtil.font);
        switch (screen) {
            // 战斗模式
            case 1:
                drawBattlefield(graphics);
                break;
            // 对白模式
            case 2: {
                drawBattlefield(graphics);
                Graphics gr = graphics;
                int arg0 = loadedConversation;
                int currentStage = this.currentLevel;
                int stage_lbl = arg0;
                GameCanvas2 UI_this = this;
                // Read once after startConversation clears the text; the file number is
                // loadedConversation.
                if (UI_this.conversationText == null) {
                    UI_this.conversationText = UI_this.readTextResource(new StringBuffer().append("/conversation/conversation").append(stage_lbl).append(".txt")
                            .toString());
                }
                if (UI_this.currentLine == null) {
                    int tmpIdx = 0;
                    int lineEnd = 0;
                    int stageCounter = 0;
                    for (; tmpIdx < UI_this.conversationText.length(); tmpIdx = lineEnd + 2)
                    {
                        lineEnd = UI_this.conversationText.indexOf("\r", tmpIdx);
                        if (stageCounter >= currentStage) {
                            break;
                        }
                        stageCounter++;
                    }
                    // Past the last line the loop leaves tmpIdx at or beyond lineEnd, which ends
                    // the conversation: on wave 0 it opens the goals panel, when goal 0 is met it
                    // opens the win screen, and otherwise it returns to battle.
                    if (tmpIdx >= lineEnd) {
                        if (UI_this.stageIndex == 0) {
                            UI_this.setStageAvailable(UI_this.stageIndex);
                            break;
                        }
                        if (UI_this.requirementsMet[0]) {
                            UI_this.setScreen(12);
                            break;
                        }
                        UI_this.setScreen(1);
                        break;
                    }
                    // The speaker is the text before the first colon and the shown line is
                    // everything after it.
                    UI_this.currentLine = UI_this.conversationText.substring(tmpIdx, lineEnd);
                    UI_this.speakerName = UI_this.currentLine.substring(0, UI_this.currentLine.indexOf(":"));
                    UI_this.currentLine = UI_this.currentLine.substring(UI_this.currentLine.indexOf(":") + 1);
                }
                // 绘制对话框
                gr.setColor(5526612);
                gr.fillRect(0, 240, 240, 50);
                gr.setColor(30, 28, 33);
                gr.drawRect(0, 240, 240, 50);
                gr.setColor(102, 98, 98);
                gr.drawRect(1, 241, 238, 48);
                // Two text lines sit above the box's bottom edge at 290, with 3 pixels to spare.
                int textLabelX = 290 - (GraphicsUtil.lineHeight << 1) - 3;
                // Text starts at x 40 to leave the left side for the portrait; the German
                // commander's portrait is drawn at x 200 instead, so his text starts at x 4.
                int avatarOffset = 40;
                if (UI_this.speakerName.endsWith("德军指挥官")) {
                    avatarOffset = 4;
                }
                Image img;
                String speaker = UI_this.speakerName;
                int avatarOffsetLocal = 232;
                int m = 4;
                Graphics g2 = gr;
                GameCanvas2 outer = UI_this;
                int defaultHx = 4;
                // Speakers are matched by the end of their name, so any prefix before the title is
                // allowed; an unmatched speaker gets portraitBo.
                img = outer.portraitBo;
                if (speaker.endsWith("苏军指挥官")) {
                    img = outer.portraitSu;
                } else if (speaker.endsWith("德军指挥官")) {
                    img = outer.portraitDe;
                    defaultHx = 200;
                } else if (speaker.endsWith("盟军指挥官")) {
                    img = outer.portraitMengjun;
                } else if (speaker.endsWith("波军指挥官")) {
                    img = outer.portraitBo;
                } else if (speaker.endsWith("盟军女指挥官")) {
                    img = outer.portraitMengNu;
                }
                if (img != null) {
                    g2.drawImage(img, defaultHx, avatarOffsetLocal, 20);
                }
                gr.setColor(16777215);
                // The shift binds after the addition, so the test is drawn height plus wrapOffsetY
                // greater than twice (lineHeight + 1); with lineHeight 14 anything over 30 pixels
                // counts as overflow.
                UI_this.lineOverflow = GraphicsUtil.drawWrappedText(gr, avatarOffset, textLabelX, 196, GraphicsUtil.lineHeight << 1, UI_this.currentLine)
                        + GraphicsUtil.wrapOffsetY > GraphicsUtil.lineHeight + 1 << 1;
                if (UI_this.mapArea == 0 && UI_this.currentLevel < 6 && UI_this.currentLevel > 1) {
                    UI_this.drawBottomBar(gr, 30, 30, 11);
                }
                if (UI_this.mapArea == 0 && UI_this.currentLevel == 6) {
                    if (UI_this.frameCounter % 2 == 0) {
                        gr.setColor(5548660);
                    } else {
                        gr.setColor(16777215);
                    }
                    int[] nextStageBox = {
                                            0, 295, 240, 25
                                        };
                    gr.drawRect(nextStageBox[0], nextStageBox[1], nextStageBox[2], nextStageBox[3]);
                }
                break;
            }
            // 购买防御塔
            case 3: {
                drawBattlefield(graphics);
                Graphics g3 = graphics;
                GameCanvas2 outer = this;
                int buy_x = 5;
                int buy_y = 31;
                int panelX = 8;
                int panelY = 59;
                int panelWidth = 223;
                int panelHeight = 45;
                // The buy screen shows the carousel and then the tower under the cursor: cost,
                // damage, interval, range and splash, and its description fitted into a 187 by 75
                // box.
                outer.buySprite.drawFrame(g3, 0, 0, buy_x, buy_y);
                g3.setColor(24, 50, 36);
                g3.fillRect(panelX, panelY, panelWidth, panelHeight);
                g3.setColor(0);
                g3.drawRect(panelX, panelY, panelWidth, panelHeight);
                outer.drawTowerCarousel(g3, panelY);
                g3.setColor(16777215);
                g3.setFont(GraphicsUtil.font);
                // Anchor 17 is top plus horizontal centre in MIDP Graphics, so the name is centred
                // on x 120.
                g3.drawString(outer.towerTypes[outer.selectedTower].name, 120, 37, 17);
                int select_index = outer.selectedTower;
                int cost_count = -1;
                int f = select_index;
                Graphics areas = g3;
                GameCanvas2 outer2 = outer;
                int cost_x = 95;
                int cost_y = 108;
                int dmg_x = 33;
                int dmg_y = 135;
                int rateX = 131;
                int rateY = 135;
                int rangeX = 33;
                int rangeY = 158;
                int splash_x = 131;
                int splash_y = 158;
                int desc_x = 26;
                int desc_y = 187;
                int desc_w = 187;
                int desc_h = 75;
                areas.drawImage(outer2.moneyIcon, cost_x, cost_y, 20);
                areas.setFont(GraphicsUtil.font);
                // Stats come from column 0 of each table row, the values of a newly built tower.
                areas.drawString(new StringBuffer().append("").append(outer2.towerTypes[f].table[Constants.COST][0]).toString(), cost_x
                        + outer2.moneyIcon.getWidth(), cost_y, 20);
                areas.drawString(new StringBuffer().append("威力: ").append(outer2.towerTypes[f].table[Constants.DAMAGE][0]).toString(),
                        dmg_x, dmg_y, 20);
                areas.drawString(new StringBuffer().append("射速：").append(outer2.towerTypes[f].table[Constants.INTERVAL][0]).toString(),
                        rateX, rateY, 20);
                areas.drawString(new StringBuffer().append("范围：").append(outer2.towerTypes[f].table[Constants.RANGE][0]).toString(),
                        rangeX, rangeY, 20);
                areas.drawString(new StringBuffer().append("溅射：").append(outer2.towerTypes[f].splashRadius).toString(),
                        splash_x, splash_y, 20);
                GraphicsUtil.drawFittedText(areas, desc_x, desc_y, desc_w, desc_h, outer2.towerTypes[f].description);
                outer.drawBottomBar(g3, 30, 3, 2);
                break;
            }
            // 系统菜单（动画）
            case 4:
                drawBattlefield(graphics);
                drawOptionsMenu(g);
                break;
            // 选择建造地点
            case 5: {
                drawBattlefield(graphics);
                Graphics gi = graphics;
                GameCanvas2 outer3 = this;
                // Screen position of the cursor cell before the vertical shift below.
                int origin_x_B = outer3.cameraX + outer3.offsetX;
                int origin_y_B = outer3.cameraY + outer3.offsetY;
                int split_h = 25;
                int movement;
                // Same shift as drawBattlefield: a map shorter than the 270-pixel field is pushed
                // down by the shortfall. With tileSize 24, 10 rows and offsetY 0 the map is 240
                // tall, so split_h is 30 + 25 = 55.
                if ((movement = 270 - (outer3.offsetY + outer3.mapRows * tileSize)) > 0) {
                    split_h = movement + 25;
                }
                gi.translate(0, split_h);
                // The cell is tinted according to canBuild, and the chosen tower's first frame is
                // drawn at its centre.
                if (outer3.canBuild) {
                    gi.setColor(5548660);
                } else {
                    gi.setColor(16746632);
                }
                gi.fillRect(origin_x_B, origin_y_B, tileSize, tileSize);
                outer3.towerSprites[outer3.selectedTower].draw(gi, 0, 0, origin_x_B + tileSize / 2, origin_y_B + tileSize / 2);
                outer3.drawTargetRing(gi);
                gi.translate(0, -split_h);
                outer3.drawBottomBar(gi, 30, 3, 2);
                // The top bar and wave strip are drawn again after the shift is undone, on top of
                // the cursor cell.
                drawTopBar(graphics);
                drawWaveStrip(graphics);
                break;
            }
            // 升级界面
            case 6:
                drawBattlefield(graphics);
                drawUpgradeInfo(graphics);
                break;
            case 7:
                drawBattlefield(graphics);
                break;
            case 9:
                g.setColor(0);
                // The line grows 20 pixels per setupStep, centred on x 120.
                g.fillRect(120 - setupStep * 10, 160, setupStep * 20, 1);
                break;
            case 10:
                drawBattlefield(graphics);
                drawMissionPanel(g);
                break;
            case 11:
                drawBattlefield(graphics);
                drawResultPanel(g, 0);
                break;
            case 12:
                drawBattlefield(graphics);
                drawResultPanel(g, 1);
                break;
            // 战术介绍
            case 13:
                drawStrategyScreen(graphics);
                break;
            case 14:
                drawScrollingCredits(graphics);
                break;
            case 100: {
                Graphics gl = graphics;
                // The progress bar fills in fifths of LoadingScreen.maxProgress, one fifth per load
                // step.
                LoadingScreen.getInstance().setProgress(LoadingScreen.maxProgress / 5 * loadStep);
                LoadingScreen.getInstance().draw(gl);
                break;
            }
            default:
                // Any screen number without a branch fills the screen with a plain colour and logs
                // it.
                graphics.setColor(6724095);
                graphics.fillRect(0, 0, 240, 320);
                GraphicsUtil.log("draw nothing");
                break;
        }
        // The open MessageBox is painted last so it covers whatever screen is below.
        if (dialogBox != null && dialogBox.isVisible()) {
            dialogBox.paint(graphics);
        }
    }

    /**
     * Applies one tactic card effect to the monsters or the base. Codes 0-7 are fixed: several
     * loops stop at the first hidden monster, code 2 heals 1 HP, code 6 heals 10 HP, and code 7
     * hits the monster chosen when the card was played.
     */
    public final void applyTactic(int effect) {
        if (integrityTag0 != SplashCanvas.keyTable[0]) {
            return;
        }
        switch (effect) {
            case 0: {
                PlaneEnemy monster;
                // The loop stops at the first hidden monster, so only ground monsters ahead of
                // it in the list lose a third of their max health.
                for (int fi = 0; fi < monsterList.items.size && !(monster = (PlaneEnemy) monsterList.getItem(fi)).isHidden; fi++) {
                    monster.onHit(monster.maxHealth / 3, null);
                }
                // Played from the options menu, the card only deals damage; from any other screen
                // it also returns to battle and starts the wave.
                if (screen == 4) {
                    return;
                }
                setScreen(1);
                waveRunning = true;
                return;
            }
            case 1:
                for (int fi = 0; fi < monsterList.items.size; fi++) {
                    PlaneEnemy monster;
                    if ((monster = (PlaneEnemy) monsterList.getItem(fi)).isHidden) {
                        return;
                    }
                    // 100000 is compared against animPhase in updateMonsters, so the freeze lasts
                    // until undoTactic(1) clears isStunned.
                    monster.stunEndPhase = 100000;
                    monster.isStunned = true;
                }
                return;
            case 2:
                // At full HP nothing happens.
                if (baseHp < baseMaxHp) {
                    baseHp++;
                    return;
                }
                break;
            case 3:
                // Reveals every hidden unit in the list, with no early stop.
                for (int fi = 0; fi < monsterList.items.size; fi++) {
                    PlaneEnemy monster;
                    if ((monster = (PlaneEnemy) monsterList.getItem(fi)).isHidden) {
                        monster.isHidden = false;
                    }
                }
                return;
            case 4:
                for (int fi = 0; fi < monsterList.items.size; fi++) {
                    PlaneEnemy monster;
                    if ((monster = (PlaneEnemy) monsterList.getItem(fi)).isHidden) {
                        return;
                    }
                    // fireTime 100000 is compared with animPhase, so the burn lasts until
                    // undoTactic(4); updateEntities deals another twentieth of max health every
                    // fourth phase meanwhile.
                    monster.hasFire = true;
                    monster.fireTime = 100000;
                    monster.onHit(monster.maxHealth / 20, null);
                }
                return;
            case 5:
                GraphicsUtil.log("敌人见素");
                // smokeTime 100000 is compared with animPhase, so the smoke lasts until
                // undoTactic(5).
                for (int fi = 0; fi < monsterList.items.size; fi++) {
                    PlaneEnemy monster;
                    if ((monster = (PlaneEnemy) monsterList.getItem(fi)).isHidden) {
                        return;
                    }
                    monster.hasSmoke = true;
                    monster.smokeTime = 100000;
                    // A slowPercent of 50 makes updateMonsters set duration to totalTime * 100 /
                    // 50, so each step takes twice as long.
                    monster.slowPercent = 50;
                }
                return;
            case 6:
                // Heals 10 capped at the maximum: with 15 of 20 the first test fails and HP
                // becomes 20.
                if (baseHp <= baseMaxHp - 10) {
                    baseHp += 10;
                    return;
                }
                baseHp = baseMaxHp;
                return;
            case 7: {
                // targetMonsterIndex was chosen in onEnter when the card was played; getItem may
                // give null if that unit is gone.
                PlaneEnemy monster = (PlaneEnemy) monsterList.getItem(targetMonsterIndex);
                // On a wave of 3 or fewer units the hit takes a quarter of max health; on larger
                // waves it deals the full max health.
                if (waveTable[stageIndex].count <= 3) {
                    if (monster != null) {
                        monster.onHit(monster.maxHealth * 25 / 100, null);
                        return;
                    }
                    break;
                }
                if (monster != null) {
                    monster.onHit(monster.maxHealth, null);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Undoes the lasting effects of tactic codes 1, 3, 4 and 5 on the monsters. Like applyTactic,
     * most loops stop at the first stealth monster.
     */
    public final void undoTactic(int k) {
        if (integrityTag0 != SplashCanvas.keyTable[0]) {
            return;
        }
        switch (k) {
            case 1:
                for (int fi = 0; fi < monsterList.items.size; fi++) {
                    PlaneEnemy monster;
                    if ((monster = (PlaneEnemy) monsterList.getItem(fi)).isStealth) {
                        return;
                    }
                    // Only the stun flag is cleared; stunEndPhase keeps its value until it is set
                    // again.
                    monster.isStunned = false;
                }
                return;

            case 3:
                for (int fi = 0; fi < monsterList.items.size; fi++) {
                    PlaneEnemy monster;
                    if ((monster = (PlaneEnemy) monsterList.getItem(fi)).isStealth) {
                        // Reverses tactic 3 by hiding every stealth unit again, with no early
                        // stop.
                        monster.isHidden = true;
                    }
                }
                return;

            case 4:
                for (int fi = 0; fi < monsterList.items.size; fi++) {
                    PlaneEnemy monster;
                    if ((monster = (PlaneEnemy) monsterList.getItem(fi)).isStealth) {
                        return;
                    }
                    monster.hasFire = false;
                }
                return;

            case 5:
                for (int fi = 0; fi < monsterList.items.size; fi++) {
                    PlaneEnemy monster;
                    if ((monster = (PlaneEnemy) monsterList.getItem(fi)).isStealth) {
                        return;
                    }
                    // Smoke, slow and step time all return to normal, the same state
                    // updateMonsters restores when smoke ends on its own.
                    monster.hasSmoke = false;
                    monster.smokeTime = 0;
                    monster.slowPercent = 0;
                    monster.duration = monster.totalTime;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the checkbox for mission goal goalIndex. A goal that is met but not yet shown as
     * unlocked plays a 10-frame reveal before unlockedFlags is set.
     */
    private void drawGoalCheckbox(Graphics g_gl, int posX, int posY, int goalIndex, int rightLimit, int bottomLimit) {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        g_gl.setColor(6505482);
        g_gl.drawRect(196, posY, 13, 13);
        g_gl.drawRect(197, posY + 1, 11, 11);
        g_gl.setColor(15642407);
        g_gl.drawRect(196, posY, 12, 12);
        // A goal shows the ticked image only when it is both met and revealed.
        if (requirementsMet[goalIndex] && unlockedFlags[goalIndex]) {
            g_gl.drawImage(checkboxImage, 196, posY, 20);
        }
        // Picks the lowest goal that is met but not yet revealed, so reveals play one goal at a
        // time in index order.
        for (int fi = 0; fi < requirementsMet.length; fi++) {
            if (!unlockedFlags[fi] && requirementsMet[fi]) {
                nextTriggerIndex = fi;
                break;
            }
        }
        if (goalIndex == nextTriggerIndex && requirementsMet[goalIndex] && !unlockedFlags[goalIndex]) {
            // The image holds ten frames side by side; the reveal draws its left part, one frame
            // width wider per call.
            int spriteW = checkboxImage.getWidth() / 10;
            int savedClipX = g_gl.getClipX();
            int savedClipY = g_gl.getClipY();
            int savedClipW = g_gl.getClipWidth();
            int savedClipH = g_gl.getClipHeight();
            // The partial image is drawn only while its row lies inside the visible panel.
            if (posY > 30 && posY < 302) {
                GraphicsUtil.drawRegion(g_gl, 196, posY, checkboxImage, 0, 0, spriteW * triggerFrame, checkboxImage.getHeight(), 20);
            }
            // Puts back the caller's clip, which drawMissionPanel set to the text area.
            g_gl.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            // The goal is marked revealed on the call after triggerFrame reaches 10, and the next
            // met goal then starts from frame 0.
            if (triggerFrame < 10) {
                triggerFrame++;
                return;
            }
            unlockedFlags[goalIndex] = true;
            nextTriggerIndex++;
            triggerFrame = 0;
        }
    }

    private void drawOptionsMenu(Graphics g_gl) {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return;
        }
        // Box width is the widest label plus 2, centred on 240, with 25 pixels of height per item:
        // 175 for seven items.
        int[] optGeom = {
                          240 - GraphicsUtil.font.stringWidth("从存储点开始") - 2 >> 1, 100,
                          GraphicsUtil.font.stringWidth("从存储点开始") + 2, mainMenuItems.length * 25
                        };
        // Step 1 draws a 1-pixel line and steps 2 to 4 a box growing in thirds, 58, 116 and then
        // 175 pixels with seven items, before step 5 draws the menu.
        switch (menuTransition) {
            case 1:
                g_gl.setColor(0);
                g_gl.fillRect(optGeom[0], optGeom[1], optGeom[2], 1);
                break;
            case 2:
            case 3:
            case 4:
                g_gl.setColor(0);
                g_gl.fillRect(optGeom[0], optGeom[1], optGeom[2], optGeom[3] * (menuTransition - 1) / 3);
                break;
            case 5:
                g_gl.setColor(54, 54, 54);
                g_gl.fillRect(optGeom[0], optGeom[1], optGeom[2], optGeom[3]);
                g_gl.setColor(0);
                g_gl.drawRect(optGeom[0], optGeom[1], optGeom[2], optGeom[3]);
                // Rows are 24 pixels apart starting 5 below the top; the cursor row gets the
                // highlight colour.
                for (int fi = 0; fi < mainMenuItems.length; fi++) {
                    if (menuCursor == fi) {
                        g_gl.setColor(16777215);
                    } else {
                        g_gl.setColor(255, 196, 0);
                    }
                    if (fi == 3) {
                        // Row 3 shows the current music state instead of the label "设置".
                        if (MusicPlayer.getInstance().playing) {
                            g_gl.drawString("音乐：开", 120, optGeom[1] + 5 + fi * 24, 17);
                        } else {
                            g_gl.drawString("音乐：关", 120, optGeom[1] + 5 + fi * 24, 17);
                        }
                    } else {
                        g_gl.drawString(mainMenuItems[fi], 120, optGeom[1] + 5 + fi * 24, 17);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawCardBar(Graphics g_gl) {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return;
        }
        if (cards == null || cards.length == 0) {
            return;
        }
        if (mapArea == 1 && currentLevel < 7) {
            return;
        }
        // On other maps it appears only while a wave runs; map 1 shows it between waves too.
        if (!waveRunning && mapArea != 1) {
            return;
        }
        int[] srcLeft = {
                          0, 0, 18, 17
                        };
        int[] posLeft = {
                          45, 298
                        };
        int[] srcRight = {
                           19, 0, 18, 17
                         };
        int[] posRight = {
                           175, 298
                         };
        GraphicsUtil.drawRegion(g_gl, posLeft[0], posLeft[1], panelImage, srcLeft[0], srcLeft[1], srcLeft[2], srcLeft[3], 20);
        GraphicsUtil.drawRegion(g_gl, posRight[0], posRight[1], panelImage, srcRight[0], srcRight[1], srcRight[2], srcRight[3], 20);
        // The current card sits at x 110 with neighbours 21 pixels apart, two before and two
        // after, wrapping around the list. With three cards and cardIndex 0 the row shows cards 1,
        // 2, 0, 1, 2 from left to right.
        cards[cardIndex].drawIconWithCooldown(g_gl, 110, posLeft[1]);
        if (cardIndex - 1 < 0) {
            cards[cards.length - 1].drawIconWithCooldown(g_gl, 89, posLeft[1]);
        } else {
            cards[cardIndex - 1].drawIconWithCooldown(g_gl, 89, posLeft[1]);
        }
        if (cardIndex - 1 < 0) {
            // With a single card every slot shows card 0.
            if (cards.length - 2 >= 0) {
                cards[cards.length - 2].drawIconWithCooldown(g_gl, 68, posLeft[1]);
            } else {
                cards[cards.length - 1].drawIconWithCooldown(g_gl, 68, posLeft[1]);
            }
        } else if (cardIndex - 2 < 0) {
            cards[cards.length - 1].drawIconWithCooldown(g_gl, 68, posLeft[1]);
        } else {
            cards[cardIndex - 2].drawIconWithCooldown(g_gl, 68, posLeft[1]);
        }
        if (cardIndex + 2 > cards.length) {
            cards[0].drawIconWithCooldown(g_gl, 131, posLeft[1]);
        } else {
            cards[cardIndex + 1].drawIconWithCooldown(g_gl, 131, posLeft[1]);
        }
        if (cardIndex + 2 > cards.length) {
            if (cards.length - 2 >= 0) {
                cards[1].drawIconWithCooldown(g_gl, 152, posLeft[1]);
            } else {
                cards[0].drawIconWithCooldown(g_gl, 152, posLeft[1]);
            }
        } else if (cardIndex + 3 > cards.length) {
            cards[0].drawIconWithCooldown(g_gl, 152, posLeft[1]);
        } else {
            cards[cardIndex + 2].drawIconWithCooldown(g_gl, 152, posLeft[1]);
        }
        // State 0 is the only state onEnter lets the player use, and it gets its own frame
        // colours.
        if (cards[cardIndex].getState() == 0) {
            GraphicsUtil.drawStatusBox(110, 299, 20, 20, g_gl, 16777215, 5548660, 65280);
        } else {
            GraphicsUtil.drawStatusBox(110, 299, 20, 20, g_gl, 16777215, 11119017, 8421504);
        }
    }

    /**
     * Mission goals panel (screen 10). It lists missionTexts for the map as paragraphs joined with
     * "$$", each with its checkbox, and scrolls by scrollOffset.
     */
    private void drawMissionPanel(Graphics g_gl) {
        if (integrityTag2 != SplashCanvas.keyTable[2]) {
            return;
        }
        int dlg_x = 10;
        int dlg_y = 30;
        int dlg_w = 220;
        int dlg_h = 260;
        g_gl.setColor(3677738);
        g_gl.fillRect(dlg_x, dlg_y, dlg_w, dlg_h);
        g_gl.setColor(24, 23, 23);
        g_gl.fillRect(dlg_x + 2, dlg_y + 2, dlg_w - 4, 2);
        g_gl.setColor(102, 96, 97);
        g_gl.fillRect(dlg_x + 2, dlg_y + 4, dlg_w - 4, 2);
        g_gl.setColor(54, 54, 54);
        g_gl.fillRect(dlg_x + 2, dlg_y + 8, dlg_w - 4, dlg_h - 16);
        g_gl.setColor(24, 23, 23);
        g_gl.fillRect(dlg_x + 2, dlg_y + dlg_h - 4, dlg_w - 4, 2);
        g_gl.setColor(102, 96, 97);
        g_gl.fillRect(dlg_x + 2, dlg_y + dlg_h - 6, dlg_w - 4, 2);
        String text = "";
        // Paragraphs are joined with "$$", so each one ends in a blank line and the next starts a
        // new goal.
        for (int fi = 0; fi < missionTexts[mapArea].length; fi++) {
            text = new StringBuffer().append(text).append(missionTexts[mapArea][fi]).append("$$").toString();
        }

        // Text is clipped to the 194 by 228 area starting at y 50.
        g_gl.setClip(dlg_x + 20, 50, 194, 228);
        int lineH = GraphicsUtil.lineHeight + 1;
        // A scroll moves one line per frame for two frames. With lineHeight 14 each step is 15
        // pixels, so one key press shifts the text 30 pixels.
        if (scrollStep != 0) {
            scrollOffset += lineH * scrollStep;
            scrollProgress += lineH;
            if (scrollProgress >= lineH * 2) {
                scrollProgress = 0;
                scrollStep = 0;
            }
        }
        g_gl.setFont(GraphicsUtil.font);
        int drawWidth = 0;
        int idx2 = 1;
        int lineStart = 0;
        int lineCount = 0;
        int lastDrawWidth = 0;
        int parY = 0;
        boolean newParagraph = true;
        // Wraps greedily at 180 pixels: idx2 grows one character at a time, and when the width
        // passes 180 it steps back one character and draws the line. A "$" forces a break without
        // being drawn, and a second "$" right after it draws an empty line and flags the next line
        // as a new paragraph.
        for (; idx2 < text.length(); idx2++) {
            if (newParagraph) {
                // Each paragraph's first line gets the checkbox of the next goal index, 3 pixels
                // below the line's top.
                drawGoalCheckbox(g_gl, 196, 50 + lineCount * (GraphicsUtil.lineHeight + 1) + scrollOffset + 3, parY++, 30, 272);
                newParagraph = false;
            }
            boolean isDollar;
            if (isDollar = text.substring(idx2 - 1, idx2).equals("$")) {
                drawWidth = 180;
            } else {
                drawWidth = GraphicsUtil.font.stringWidth(text.substring(lineStart, idx2));
            }
            if (drawWidth > 180) {
                idx2--;
            }
            g_gl.setFont(GraphicsUtil.font);
            if (drawWidth >= 180) {
                g_gl.setColor(16777215);
                g_gl.drawString(text.substring(lineStart, isDollar ? idx2 - 1 : idx2), dlg_x + 20, 50 + lineCount * (GraphicsUtil.lineHeight + 1) + scrollOffset, 20);
                if (idx2 - lineStart == 1) {
                    if (text.substring(lineStart - 1, idx2).equals("$$")) {
                        newParagraph = true;
                    }
                }
                lineStart = idx2;
                lineCount++;
            }
        }
        // Draws the tail left after the last break when it is narrower than 180 pixels.
        if (drawWidth < 180) {
            g_gl.setColor(16777215);
            g_gl.drawString(text.substring(lineStart, idx2), dlg_x + 20, 50 + lineCount * (GraphicsUtil.lineHeight + 1) + scrollOffset, 20);
            lineCount++;
        }
        g_gl.setClip(0, 0, 240, 320);
        // Everything fits when the last line ends within the 228-pixel text height after
        // scrolling.
        allLinesShown = lineCount * (GraphicsUtil.lineHeight + 1) + scrollOffset <= 228;
        int dialogWidth = bannerImage.getWidth() / 2;
        int dialogHeight = bannerImage.getHeight();
        // The first half of bannerImage marks more text below and the second half marks scrolled
        // text; animPhase parity moves each by one pixel so they bob.
        if (!allLinesShown) {
            GraphicsUtil.drawRegion(g_gl, bannerImage, 0, 0, dialogWidth, dialogHeight, 6, 120, (dlg_y + dlg_h - 2 - 10) + animPhase % 2);
        }
        if (scrollOffset < 0) {
            GraphicsUtil.drawRegion(g_gl, bannerImage, dialogWidth, 0, dialogWidth, dialogHeight, 6, 120, 45 + animPhase % 2);
        }
        GraphicsUtil.drawRegion(g_gl, 230, 286, buttonImage, 0, 30, 30, 15, 40);
        drawBottomBar(g_gl, 30, 30, 30);
    }

    private void drawTopBar(Graphics g_gl) {
        if (integrityTag0 != SplashCanvas.keyTable[0]) {
            return;
        }
        int[] frameBarPos = {
                              161, 0
                            };
        int[] frameBar = {
                           128, 0, 79, 26
                         };
        GraphicsUtil.drawRegion(g_gl, frameBarPos[0], frameBarPos[1], panelImage, frameBar[0], frameBar[1], frameBar[2], frameBar[3], 20);
        int[] barPos = {
                         166, 13, 72, 7
                       };
        int[] numberBarPos = {
                               168, 2
                             };
        int[] digitSize = {
                       5, 9
                     };
        g_gl.setColor(16777215);
        g_gl.setFont(GraphicsUtil.font);
        // Base HP, a slash and max HP, with digits 5 pixels wide.
        GraphicsUtil.drawDigits(g_gl, numberImage, new StringBuffer().append("").append(baseHp).toString(), numberBarPos[0], numberBarPos[1] + 2, digitSize[0], digitSize[1]);
        // The slash is clipped to the top 12 rows of the screen.
        g_gl.setClip(0, 0, 240, 12);
        g_gl.drawString("/", numberBarPos[0] + 3 * digitSize[0], numberBarPos[1], 20);
        g_gl.setClip(0, 0, 240, 320);
        GraphicsUtil.drawDigits(g_gl, numberImage, new StringBuffer().append("").append(baseMaxHp).toString(), numberBarPos[0] + 5 * digitSize[0], numberBarPos[1] + 2, digitSize[0], digitSize[1]);
        // Three colour bands split at two thirds and one third of max HP, with both sides scaled
        // by 300. With max 20 the limits are 4000 and 2000: HP 14 gives 4200 and the first band,
        // 10 gives 3000 and the second, 6 gives 1800 and the third.
        if (baseHp * 300 >= (baseMaxHp * 300 << 1) / 3) {
            g_gl.setColor(130, 232, 18);
        } else if (baseHp * 300 < (baseMaxHp * 300 << 1) / 3 && baseHp * 300 > baseMaxHp * 300 / 3) {
            g_gl.setColor(228, 201, 0);
        } else if (baseHp * 300 <= baseMaxHp * 300 / 3) {
            g_gl.setColor(251, 0, 0);
        }
        // The fill is 72 pixels wide at full HP and 72 × HP / max otherwise, 36 for 10 of 20; at 0
        // nothing is filled.
        if (baseHp == baseMaxHp) {
            g_gl.fillRoundRect(barPos[0], barPos[1], barPos[2], barPos[3], 3, 3);
        } else if (baseHp != 0) {
            g_gl.fillRoundRect(barPos[0], barPos[1], barPos[2] * baseHp / baseMaxHp, barPos[3], 3, 3);
        }
        g_gl.setColor(0);
        g_gl.drawRoundRect(barPos[0], barPos[1], barPos[2], barPos[3], 3, 3);
        int digitWidth = numberFont.getWidth();
        int digitHeight = numberFont.getHeight() / 10;
        int[] moneyCountBar = {
                                42, 3
                              };
        int[] playerIconBar = {
                                5, 3
                              };
        int[] uppirButton = {
                              37, 0, 97, 25
                            };
        GraphicsUtil.drawRegion(g_gl, 0, 0, panelImage, uppirButton[0], uppirButton[1], uppirButton[2], uppirButton[3], 20);
        g_gl.drawImage(moneyIcon, moneyCountBar[0], moneyCountBar[1], 20);
        GraphicsUtil.drawDigits(g_gl, numberFont, String.valueOf(money), moneyCountBar[0] + 20, moneyCountBar[1] + 5, digitWidth, digitHeight);
        // The honour icon depends on whether host.profileScreen.countCards() is 0; the honour
        // number is the same either way.
        if (host.profileScreen.countCards() == 0) {
            GraphicsUtil.drawRegion(g_gl, playerIconBar[0], playerIconBar[1], smallIconMale, 0, 0, smallIconMale.getWidth(), smallIconMale.getHeight(), 20);
            GraphicsUtil.drawDigits(g_gl, numberFont, new StringBuffer().append("").append(Score.honor).toString(), playerIconBar[0] + smallIconMale.getWidth() + 2,
                    playerIconBar[1] + 5, digitWidth, digitHeight);
        } else {
            GraphicsUtil.drawRegion(g_gl, playerIconBar[0], playerIconBar[1], smallIconFemale, 0, 0, smallIconFemale.getWidth(), smallIconFemale.getHeight(), 20);
            GraphicsUtil.drawDigits(g_gl, numberFont, new StringBuffer().append("").append(Score.honor).toString(), playerIconBar[0] + smallIconFemale.getWidth() + 2,
                    playerIconBar[1] + 5, digitWidth, digitHeight);
        }
    }

    private void drawWaveStrip(Graphics g_gl) {
        if (integrityTag6 != SplashCanvas.keyTable[6]) {
            return;
        }
        int[] frameTowerBarPos = {
                                   90, 0
                                 };
        int[] frameTowerBar = {
                                208, 0, 69, 35
                              };
        GraphicsUtil.drawRegion(g_gl, frameTowerBarPos[0], frameTowerBarPos[1], panelImage, frameTowerBar[0], frameTowerBar[1], frameTowerBar[2], frameTowerBar[3], 20);
        g_gl.setClip(100, 3, 54, 17);
        // Draws up to four upcoming waves from scrollRow, 18 pixels apart, inside a 54-pixel clip.
        int line = 4;
        // Near the end fewer waves remain: with 10 waves and scrollRow 8 only two icons are drawn.
        if (scrollRow > waveTable.length - 4) {
            line = waveTable.length - scrollRow;
        }
        for (int fi = 0; fi < line; fi++) {
            switch (monsterTypes[waveTable[scrollRow + fi].monsterType].unitType) {
                case 0:
                    // A wave of 3 or fewer units gets the boss icon of its unit type.
                    if (waveTable[scrollRow + fi].count <= 3) {
                        g_gl.drawImage(bossSoldierImage, waveStripPos[0] + fi * 18, waveStripPos[1], 17);
                    } else {
                        g_gl.drawImage(manImage, waveStripPos[0] + fi * 18, waveStripPos[1], 17);
                    }
                    break;
                case 1:
                    if (waveTable[scrollRow + fi].count <= 3) {
                        g_gl.drawImage(bossTankImage, waveStripPos[0] + fi * 18, waveStripPos[1], 17);
                    } else g_gl.drawImage(tankImage, waveStripPos[0] + fi * 18, waveStripPos[1], 17);
                    break;
                case 2:
                    if (waveTable[scrollRow + fi].count <= 3) g_gl.drawImage(bossPlaneImage, waveStripPos[0] + fi * 18, waveStripPos[1], 17); else g_gl.drawImage(flyImage, waveStripPos[0]
                    + fi * 18, waveStripPos[1], 17);
                    break;
                default:
                    break;
            }
        }
        g_gl.setClip(0, 0, 240, 320);
        // Once stageIndex passes scrollRow the icons slide left one pixel per call until x reaches
        // 88, one slot, and then scrollRow jumps to stageIndex and x returns to 106. If several
        // waves passed, the strip slides once and jumps over the rest.
        if (scrollRow < stageIndex) {
            waveStripPos[0]--;
            if (waveStripPos[0] == 88) {
                scrollRow = stageIndex;
                waveStripPos[0] = 106;
            }
        }
    }

    private void drawBottomBar(Graphics g_gl, int leftFrame, int centerFrame, int rightFrame) {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return;
        }
        g_gl.setColor(16777215);
        // Two white rules at y 292 and 294 separate the field from the bar.
        g_gl.fillRect(0, 292, 240, 1);
        g_gl.fillRect(0, 294, 240, 1);
        GraphicsUtil.drawRegion(g_gl, 0, 295, backgroundTile, 0, 0, 23, 25, 0);
        GraphicsUtil.drawRegion(g_gl, 23, 295, backgroundTile, 24, 0, 97, 25, 0);
        GraphicsUtil.drawRegion(g_gl, 120, 295, backgroundTile, 24, 0, 97, 25, 0);
        GraphicsUtil.drawRegion(g_gl, backgroundTile, 0, 0, 23, 25, 2, 217, 295);
        // Each button is a 30 by 15 frame picked by index from buttonImage's column of frames,
        // placed at x 0, 120 and 240 from the three frame arguments.
        GraphicsUtil.drawRegion(g_gl, 0, 316, buttonImage, 0, leftFrame * 15, 30, 15, 36);
        GraphicsUtil.drawRegion(g_gl, 240, 316, buttonImage, 0, rightFrame * 15, 30, 15, 40);
        GraphicsUtil.drawRegion(g_gl, 120, 316, buttonImage, 0, centerFrame * 15, 30, 15, 33);
    }

    private void drawTargetRing(Graphics g_gl) {
        if (integrityTag2 != SplashCanvas.keyTable[2]) {
            return;
        }
        // Centre of the cursor cell on screen.
        int dx0 = cameraX + offsetX + tileSize / 2;
        int dy0 = cameraY + offsetY + tileSize / 2;
        g_gl.setColor(16777215);
        // With no tower selected outside placement, a two-frame cursor is drawn instead, switching
        // frames every 4 frames.
        if (screen != 5 && towerList.getSelected() == null) {
            int cursorN = cursorImage.getWidth() / 2;
            GraphicsUtil.drawRegion(g_gl, dx0 - tileSize / 2, dy0 - tileSize / 2, cursorImage, frameCounter / 4 % 2 * cursorN, 0, cursorN, cursorN, 20);
            return;
        }
        int attackRange;
        // A selected tower shows its own attack radius; during placement the new tower's level-0
        // range is used.
        attackRange = screen != 5 ? ((Projectile) towerList.getSelected()).attackRadius : towerTypes[selectedTower].table[Constants.RANGE][0];
        // Starting from pulseRadius 0 on frames 0, 1 and 2, range 60 gives 20, 40 and 60; a radius
        // already at full stays full in every case. Cursor moves reset pulseRadius to 0 so the
        // pulse plays again.
        switch (frameCounter % 3) {
            case 0:
                g_gl.setColor(65280);
                pulseRadius = pulseRadius == attackRange ? attackRange : attackRange / 3;
                break;
            case 1:
                g_gl.setColor(0);
                pulseRadius = pulseRadius == attackRange ? attackRange : attackRange * 2 / 3;
                break;
            case 2:
                g_gl.setColor(255);
                pulseRadius = attackRange;
                break;
            default:
                break;
        }
        g_gl.drawArc(dx0 - pulseRadius, dy0 - pulseRadius, pulseRadius << 1, pulseRadius << 1, 0, 360);
    }

    private void drawTowerCarousel(Graphics g_gl, int baseY) {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        int halfW = selectorStrip.getWidth() / 2;
        int stripH = selectorStrip.getHeight();
        // The two halves of the strip image frame the row at both ends, centred in the 40-pixel
        // row.
        GraphicsUtil.drawRegion(g_gl, 11, baseY + (40 - stripH) / 2, selectorStrip, 0, 0, halfW, stripH, 20);
        GraphicsUtil.drawRegion(g_gl, 229 - halfW, baseY + (40 - stripH) / 2, selectorStrip, halfW, 0, halfW, stripH, 20);
        int cellW = 38;
        int totalVisible = 4;
        // margin centres whole 38-pixel cells in the 218-pixel row: if halfW is 10, blank is 198,
        // five cells fit in 190 and margin is 14.
        int blank = 218 - halfW * 2;
        int margin = (218 - blank / cellW * cellW) / 2;
        int topIndex = selectedTower;
        // "- -5" adds 5; the cursor sits over slot towerScrollOffset.
        g_gl.drawImage(selectCursor, margin - -5 + towerScrollOffset * cellW, baseY, 20);
        // Kinds after the selection fill the slots right of the cursor, four minus its slot
        // number, each found through nextTowerIndex so locked kinds are skipped.
        for (int fi = 0; fi < totalVisible - towerScrollOffset; fi++) {
            topIndex = nextTowerIndex(topIndex, 1);
            int cx = margin + (towerScrollOffset + fi + 1) * cellW - -5 + 19;
            towerSprites[topIndex].drawFrame(g_gl, 2, 0, cx, baseY + 19 + 5);
        }
        int bottomIndex = selectedTower;
        // Kinds before the selection fill the slots to its left, counting outward from the cursor.
        for (int fi = 0; fi < towerScrollOffset; fi++) {
            bottomIndex = nextTowerIndex(bottomIndex, -1);
            int cx = margin + (towerScrollOffset - 1 - fi) * cellW - -5 + 19;
            towerSprites[bottomIndex].drawFrame(g_gl, 2, 0, cx, baseY + 19 + 5);
        }
        int tick = frameTick + 1;
        int curX = margin + towerScrollOffset * cellW - -5 + 19;
        // The selected tower alternates two frames of action 1 while the others show frame 0 of
        // action 2.
        towerSprites[selectedTower].drawFrame(g_gl, 1, tick % 2, curX, baseY + 19 + 5);
    }

    private void drawUpgradeInfo(Graphics g_gl) {
        if (integrityTag6 != SplashCanvas.keyTable[6]) {
            return;
        }
        int[] upgradeFrame = {
                               57, 46
                             };
        int[] upgradeName = {
                              65, 53
                            };
        int[] levelGreen = {
                             72, 100
                           };
        int[] upgradeAfter = {
                               65, 140
                             };
        int[] upgradeRed = {
                             70, 228
                           };
        int[] upgradeFrame1 = {
                                0, 13, 17, 4
                              };
        int[] upgradeIcon = {
                              0, 0, 17, 12
                            };
        String[] upgradeStr = {
                                "威力:", "射速:", "范围:", "溅射:"
                              };
        String upgradeName_ = towerTypes[selectedTowerInstance.kind].name;
        int levelNow;
        // Levels are shown from 1, so a tower at level 0 shows 1 and 2 and costs the level-1
        // price.
        int levelNext = (levelNow = selectedTowerInstance.level + 1) + 1;
        int upgradeCost = 0;
        // At the top level both sides show maxLevel and the shown cost is 0.
        if (selectedTowerInstance.level >= towerTypes[selectedTowerInstance.kind].maxLevel - 1) {
            levelNow = levelNext = towerTypes[selectedTowerInstance.kind].maxLevel;
        } else {
            upgradeCost = towerTypes[selectedTowerInstance.kind].table[Constants.COST][selectedTowerInstance.level + 1];
        }
        upgradeSprite.drawFrame(g_gl, 0, 0, upgradeFrame[0], upgradeFrame[1]);
        g_gl.drawImage(sellTag, upgradeRed[0], upgradeRed[1], 20);
        g_gl.setColor(255, 197, 0);
        g_gl.setFont(GraphicsUtil.font);
        // A name wider than 120 pixels splits before its first character above 'z', so "M1910重机枪手"
        // becomes "M1910" and "重机枪手"; with no such character, or one at index 0, it splits at half
        // its length.
        if (GraphicsUtil.font.stringWidth(upgradeName_) > 120) {
            int count = 0;
            for (int fi = 0; fi < upgradeName_.length(); fi++) {
                if (upgradeName_.charAt(fi) > 'z') {
                    count = fi;
                    break;
                }
            }
            if (count == 0) {
                g_gl.drawString(upgradeName_.substring(0, upgradeName_.length() >> 1), 120, upgradeName[1], 17);
                g_gl.drawString(upgradeName_.substring(upgradeName_.length() >> 1), 120, upgradeName[1] + 20, 17);
            } else {
                g_gl.drawString(upgradeName_.substring(0, count), 120, upgradeName[1], 17);
                g_gl.drawString(upgradeName_.substring(count), 120, upgradeName[1] + 20, 17);
            }
        } else {
            g_gl.drawString(upgradeName_, 120, upgradeName[1], 17);
        }
        GraphicsUtil.drawRegion(g_gl, levelGreen[0] + 45, levelGreen[1] + (GraphicsUtil.lineHeight >> 1), upgradeBar, upgradeFrame1[0], upgradeFrame1[1], upgradeFrame1[2], upgradeFrame1[3], 33);
        GraphicsUtil.drawRegion(g_gl, levelGreen[0], levelGreen[1], upgradeBar, upgradeIcon[0], upgradeIcon[1], upgradeIcon[2], upgradeIcon[3], 20);
        GraphicsUtil.drawRegion(g_gl, levelGreen[0] + 70, levelGreen[1], upgradeBar, upgradeIcon[0], upgradeIcon[1], upgradeIcon[2], upgradeIcon[3], 20);
        g_gl.drawString(new StringBuffer().append("").append(levelNow).toString(), levelGreen[0] + upgradeIcon[2], levelGreen[1] - 3, 20);
        g_gl.drawString(new StringBuffer().append("").append(levelNext).toString(), levelGreen[0]
                + upgradeIcon[2] + 70, levelGreen[1] - 3, 20);
        g_gl.drawImage(moneyIcon, levelGreen[0], levelGreen[1] + 20, 20);
        g_gl.drawString(new StringBuffer().append("").append(upgradeCost).toString(), upgradeAfter[0] + 40, levelGreen[1] + 20, 20);
        // Stat columns use table indexes, so at the top level both columns repeat the last entry.
        int level_index_a = selectedTowerInstance.level;
        int level_index_b = selectedTowerInstance.level + 1;
        if (selectedTowerInstance.level >= towerTypes[selectedTowerInstance.kind].maxLevel - 1) {
            level_index_a = level_index_b = towerTypes[selectedTowerInstance.kind].maxLevel - 1;
        }
        for (int fi = 0; fi < upgradeStr.length; fi++) {
            int value = 0;
            int value1 = 0;
            switch (fi) {
                case 0:
                    value = towerTypes[selectedTowerInstance.kind].table[Constants.DAMAGE][level_index_a];
                    value1 = towerTypes[selectedTowerInstance.kind].table[Constants.DAMAGE][level_index_b];
                    break;
                case 1:
                    value = towerTypes[selectedTowerInstance.kind].table[Constants.INTERVAL][level_index_a];
                    value1 = towerTypes[selectedTowerInstance.kind].table[Constants.INTERVAL][level_index_b];
                    break;
                case 2:
                    value = towerTypes[selectedTowerInstance.kind].table[Constants.RANGE][level_index_a];
                    value1 = towerTypes[selectedTowerInstance.kind].table[Constants.RANGE][level_index_b];
                    break;
                case 3:
                    // Splash does not change with level, so both columns show the same value.
                    value = value1 = towerTypes[selectedTowerInstance.kind].splashRadius;
                    break;
                default:
                    break;
            }
            g_gl.drawString(upgradeStr[fi], upgradeAfter[0], upgradeAfter[1] + fi * 20, 20);
            GraphicsUtil.drawDigits(g_gl, numberImage, new StringBuffer().append("").append(value).toString(), upgradeAfter[0] + 40, upgradeAfter[1] + fi * 20 + 5,
                    numberImage.getWidth(), numberImage.getHeight() / 10);
            GraphicsUtil.drawRegion(g_gl, upgradeAfter[0] + 50 + 3 * numberImage.getWidth(), upgradeAfter[1] + (GraphicsUtil.lineHeight >> 1) + fi * 20 - 5, upgradeBar,
                    upgradeFrame1[0], upgradeFrame1[1], upgradeFrame1[2], upgradeFrame1[3], 20);
            GraphicsUtil.drawDigits(g_gl, numberImage, new StringBuffer().append("").append(value1).toString(), upgradeAfter[0] + 85, upgradeAfter[1] + fi * 20 + 5, numberImage.getWidth(),
                    numberImage.getHeight() / 10);
        }
    }

    private int nextTowerIndex(int index, int step) {
        if (integrityTag1 != SplashCanvas.keyTable[1]) {
            return 0;
        }
        // Steps at most towerTypes.length times; adding the length keeps the index non-negative
        // when step is -1.
        for (int fi = 0; fi < towerTypes.length; fi++) {
            index = (index + step + towerTypes.length)
                    % towerTypes.length;
            // towers unlock by map area
            if (index == 4 && mapArea < 1) {
                continue;
            }
            if (index == 6 && mapArea < 2) {
                continue;
            }
            if (index == 7 && mapArea < 3) {
                continue;
            }
            if (index == 5 && mapArea < 5) {
                continue;
            }
            if (index == 8 && mapArea < 7) {
                continue;
            }
            // Kind 4 needs map 1 or later, 6 map 2, 7 map 3, 5 map 5 and 8 map 7. With kinds 0 to
            // 8 on map 0, stepping forward from 3 skips 4 to 8 and returns 0.
            return index;
        }
        // If every kind was skipped, the last index tried is returned.
        return index;
    }

    private void drawBattlefield(Graphics g_gl) {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return;
        }
        g_gl.setColor(0);
        g_gl.fillRect(0, 0, 240, 320);
        // The field below the 25-pixel top bar is 270 pixels tall; a shorter map is pushed down by
        // the difference so it ends against the bottom bar at y 295.
        int split_h = 25;
        int movement;
        if ((movement = 270 - (offsetY + mapRows * tileSize)) > 0) {
            split_h = movement + 25;
        }
        g_gl.translate(0, split_h);
        drawTerrain(g_gl, offsetX, offsetY, terrain, mapCols, mapRows);
        // Draws an arrow for each entrance and exit until the first (0, 0) entry.
        for (int fi = 0; fi < spawnRows.length; fi++) {
            if (spawnRows[fi] == 0 && spawnCols[fi] == 0) {
                break;
            }
            drawEntranceArrow(g_gl, -offsetX / tileSize, -offsetY / tileSize, fi);
        }
        for (int fi = 0; fi < exitRows.length; fi++) {
            if (exitRows[fi] == 0 && exitCols[fi] == 0) {
                break;
            }
            drawExitArrow(g_gl, -offsetX / tileSize, -offsetY / tileSize, fi);
        }
        // The tutorial highlight blinks, shown on two of every six frames, over the one cell
        // checkCanBuild allows on that line; the hatch lines are 2 pixels apart.
        if (frameCounter % 6 > 3) {
            g_gl.setColor(125, 199, 53);
            if (currentLevel == 8) {
                if (mapArea == 0) {
                    if (tutorialMode) {
                        int hx = 7 * tileSize + offsetX;
                        int hy = 6 * tileSize + offsetY;
                        for (int fi = 0; fi < tileSize >> 1; fi++) {
                            g_gl.drawLine(hx + fi * 2, hy, hx + fi * 2, hy + tileSize);
                            g_gl.drawLine(hx, hy + fi * 2, hx + tileSize, hy + fi * 2);
                        }
                        g_gl.drawRect(hx, hy, tileSize - 1, tileSize - 1);
                    }
                }
            }
            if (currentLevel == 10) {
                if (mapArea == 0) {
                    if (tutorialMode) {
                        int hx = 8 * tileSize + offsetX;
                        int hy = 3 * tileSize + offsetY;
                        for (int fi = 0; fi < tileSize >> 1; fi++) {
                            g_gl.drawLine(hx + fi * 2, hy, hx + fi * 2, hy + tileSize);
                            g_gl.drawLine(hx, hy + fi * 2, hx + tileSize, hy + fi * 2);
                        }
                        g_gl.drawRect(hx, hy, tileSize, tileSize);
                    }
                }
            }
            if (currentLevel == 12) {
                if (mapArea == 0) {
                    if (tutorialMode) {
                        int hx = 4 * tileSize + offsetX;
                        int hy = 6 * tileSize + offsetY;
                        for (int fi = 0; fi < tileSize >> 1; fi++) {
                            g_gl.drawLine(hx + fi * 2, hy, hx + fi * 2, hy + tileSize);
                            g_gl.drawLine(hx, hy + fi * 2, hx + tileSize, hy + fi * 2);
                        }
                        g_gl.drawRect(hx, hy, tileSize, tileSize);
                    }
                }
            }
            if (currentLevel == 6) {
                if (mapArea == 1) {
                    if (tutorialMode) {
                        int hx = 4 * tileSize + offsetX;
                        int hy = 4 * tileSize + offsetY;
                        for (int fi = 0; fi < tileSize >> 1; fi++) {
                            g_gl.drawLine(hx + fi * 2, hy, hx + fi * 2, hy + tileSize);
                            g_gl.drawLine(hx, hy + fi * 2, hx + tileSize, hy + fi * 2);
                        }
                        g_gl.drawRect(hx, hy, tileSize, tileSize);
                    }
                }
            }
            if (currentLevel == 7) {
                if (mapArea == 1) {
                    if (tutorialMode) {
                        int hx = 3 * tileSize + offsetX;
                        int hy = 4 * tileSize + offsetY;
                        for (int fi = 0; fi < tileSize >> 1; fi++) {
                            g_gl.drawLine(hx + fi * 2, hy, hx + fi * 2, hy + tileSize);
                            g_gl.drawLine(hx, hy + fi * 2, hx + tileSize, hy + fi * 2);
                        }
                        g_gl.drawRect(hx, hy, tileSize, tileSize);
                    }
                }
            }
        }
        // Towers and units, then the range ring, then shots, all in the shifted map space.
        worldLayer.draw(g_gl);
        drawTargetRing(g_gl);
        for (int fi = 0; fi < projectileList.items.size; fi++) {
            Component effect;
            if ((effect = projectileList.getItem(fi)) != null) {
                ((WeaponEffect) effect).draw(g_gl);
            }
        }
        g_gl.translate(0, -split_h);
        drawTopBar(g_gl);
        drawWaveStrip(g_gl);
        if (waveRunning) {
            drawBottomBar(g_gl, 1, 30, 0);
        } else if (currentLevel > 1 && mapArea == 1) {
            drawBottomBar(g_gl, 1, 30, 30);
        } else {
            drawBottomBar(g_gl, 1, 7, 30);
        }
        if (mapArea == 0) {
            // Tutorial frames on map 0 are skipped on the last wave.
            if (stageIndex >= waveTable.length - 1) {
                return;
            }
            if (frameCounter % 2 == 0) {
                g_gl.setColor(5548660);
            } else {
                g_gl.setColor(16777215);
            }
            switch (currentLevel) {
                case 3: {
                    int[] waveBar = {
                                      0, 0, 90, 25
                                    };
                    g_gl.drawRect(waveBar[0], waveBar[1], waveBar[2], waveBar[3]);
                    break;
                }
                case 4: {
                    int[] waveBar = {
                                      160, 0, 80, 25
                                    };
                    g_gl.drawRect(waveBar[0], waveBar[1], waveBar[2], waveBar[3]);
                    break;
                }
                case 5: {
                    int[] waveBar = {
                                      91, 0, 67, 25
                                    };
                    g_gl.drawRect(waveBar[0], waveBar[1], waveBar[2], waveBar[3]);
                    break;
                }
                default:
                    break;
            }
        } else if (mapArea == 1) {
            if (frameCounter % 2 == 0) {
                g_gl.setColor(5548660);
            } else {
                g_gl.setColor(16777215);
            }
            if (currentLevel == 9) {
                int[] endStageTips = {
                                       44, 295, 150, 25
                                     };
                g_gl.drawRect(endStageTips[0], endStageTips[1], endStageTips[2], endStageTips[3]);
            }
        }
        // While the checkpoint message runs the method returns here, so tutorial text, card
        // effects and the card bar are not drawn on those frames.
        if (messageShowing) {
            g_gl.setColor(16711680);
            g_gl.drawString("记录已存储！", messageX, 295 - GraphicsUtil.lineHeight - 4, 20);
            messageX -= 7;
            if (messageX + GraphicsUtil.font.stringWidth("记录已存储！") < 0) {
                messageX = 240;
                messageShowing = false;
            }
            return;
        }
        // Tutorial instructions blink between two colours just above the bottom bar.
        if (mapArea == 0 && tutorialMode) {
            if (frameCounter % 6 > 3) {
                g_gl.setColor(16711680);
            } else {
                g_gl.setColor(16776960);
            }
            int dm = 295 - GraphicsUtil.lineHeight - 4;
            switch (currentLevel) {
                case 8:
                    GraphicsUtil.drawParagraph(g_gl, 0, dm, 240, "建造M1891-30 狙击步枪手,放置在绿色闪烁区域,并且升到二级！");
                    break;
                case 10:
                    GraphicsUtil.drawParagraph(g_gl, 0, dm, 240, "建造M1910重机枪手,放置在绿色闪烁区域！");
                    break;
                case 11:
                    GraphicsUtil.drawParagraph(g_gl, 0, dm, 240, "升级M1910重机枪手！");
                    break;
                case 12:
                    GraphicsUtil.drawParagraph(g_gl, 0, dm, 240, "建造A-19加农炮,放置在绿色闪烁区域,并升到二级！");
                    break;
                case 13:
                    GraphicsUtil.drawParagraph(g_gl, 0, dm, 240, "建造M19防空炮,放置在任何可建造区域！");
                    break;
                default:
                    break;
            }
        } else if (mapArea == 1 && tutorialMode) {
            if (frameCounter % 6 > 3) {
                g_gl.setColor(16711680);
            } else {
                g_gl.setColor(16776960);
            }
            switch (currentLevel) {
                case 6:
                    GraphicsUtil.drawParagraph(g_gl, 0, 295 - GraphicsUtil.lineHeight, 240, "建造雷达,放置在绿色闪烁区域！");
                    break;
                case 7:
                    GraphicsUtil.drawParagraph(g_gl, 0, 295 - GraphicsUtil.lineHeight, 240, "建造M1891-30 狙击步枪手,放置在绿色闪烁区域！");
                    break;
                default:
                    break;
            }
        }
        if (mapArea == 1) {
            if (currentLevel == 10) {
                if (!waveRunning) {
                    if (frameCounter % 6 > 3) {
                        g_gl.setColor(16711680);
                    } else {
                        g_gl.setColor(16776960);
                    }
                    GraphicsUtil.drawParagraph(g_gl, 0, 295 - GraphicsUtil.lineHeight, 240, "请按“0”键使用战术“飞机轰炸”！");
                }
            }
        }
        // Card effects go through the graphics field rather than g_gl; they are the same object
        // when called from render.
        GameCanvas2 outer = this;
        Graphics effectGraphics = this.graphics;
        if (cards != null) {
            for (int fi = 0; fi < outer.cards.length; fi++) {
                outer.cards[fi].drawEffect(effectGraphics);
            }
        }
        drawCardBar(g_gl);
    }

    private void drawTerrain(Graphics g_gl, int ox, int oy, short[] m, int cols, int rows) {
        if (integrityTag1 != SplashCanvas.keyTable[1]) {
            return;
        }
        if (m == null) {
            return;
        }
        g_gl.setColor(16777215);
        // First visible cell and the part of the scroll inside it: offsetX -30 with tileSize 24
        // gives startCol 1 and subtileX 6.
        int startCol = -ox / tileSize;
        int startRow = -oy / tileSize;
        int subtileX = -ox % tileSize;
        int subtileY = -oy % tileSize;
        for (int y = startRow; y < rows; y++) {
            // Draws one cell more than fits in 270 by 240 pixels, so a partly scrolled edge cell
            // is still covered.
            if (y >= 270 / tileSize + startRow + 1) {
                break;
            }
            for (int x = startCol; x < cols; x++) {
                if (x >= 240 / tileSize + startCol + 1) {
                    break;
                }
                // Two layers per cell. A cell value 0x0843 gives tile 2 from sheet A, tile 4 from
                // sheet B and tile type 3; the tile number modulo the sheet's columns gives the
                // source column and the quotient the source row.
                int tileA = m[y * cols + x] >> 10 & 0x3f;
                GraphicsUtil.drawRegion(g_gl, (x - startCol) * tileSize - subtileX, (y - startRow) * tileSize - subtileY, tileSheetA, tileA % tileColsA * tileSize, tileA / tileColsA
                        * tileSize, tileSize, tileSize, 20);

                int tileB = m[y * cols + x] >> 4 & 0x3f;
                GraphicsUtil.drawRegion(g_gl, (x - startCol) * tileSize - subtileX, (y - startRow) * tileSize - subtileY, tileSheetB, tileB % tileColsB * tileSize, tileB / tileColsB
                        * tileSize, tileSize, tileSize, 20);
            }
        }
    }

    private void drawExitArrow(Graphics g_gl, int colOffset, int rowOffset, int i) {
        if (integrityTag5 != SplashCanvas.keyTable[5]) {
            return;
        }
        int col = exitCols[i];
        int row = exitRows[i];
        int dx = 0;
        int dy = 0;
        int frame = 0;
        // Exit arrows point off the map across the edge the exit lies on: down at the bottom row,
        // up at the top, right at the last column, left at the first.
        if (row >= mapRows - 1) {
            dy = 1;
            frame = 0;
        } else if (row <= 0) {
            dy = -1;
            frame = 1;
        } else if (col >= mapCols - 1) {
            dx = 1;
            frame = 6;
        } else if (col <= 0) {
            dx = -1;
            frame = 5;
        }
        // Over five phases the arrow slides a quarter tile per phase: with tileSize 24 it moves 0,
        // 6, 12, 18 and 24 pixels.
        int speed = tileSize / 4;
        int moveX = speed * (animPhase % 5) * dx;
        int moveY = speed * (animPhase % 5) * dy;
        int cx = (col - colOffset) * tileSize + tileSize / 2 + moveX;
        int cy = (row - rowOffset) * tileSize + tileSize / 2 + moveY;

        // A second arrow one tile behind follows it, and the clip set below limits both to the
        // cell, so one arrow enters as the other leaves.
        int cx2 = cx - dx * tileSize;
        int cy2 = cy - dy * tileSize;
        // Arrows whose centre falls off the field are skipped.
        if (cx >= 0 && cx <= 240 + tileSize && cy >= 0 && cy <= 270 + tileSize) {
            g_gl.setClip(cx - moveX - tileSize / 2, cy - moveY - tileSize / 2, tileSize, tileSize);
            GraphicsUtil.drawRegion(g_gl, arrowImage, 13, 0, 13, 15, frame, cx - 6, cy - 7);
            GraphicsUtil.drawRegion(g_gl, arrowImage, 13, 0, 13, 15, frame, cx2 - 6, cy2 - 7);
            g_gl.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Same animation as drawExitArrow, for entrance i, but pointing into the map.
     */
    private void drawEntranceArrow(Graphics g_gl, int colOffset, int rowOffset, int i) {
        if (integrityTag0 != SplashCanvas.keyTable[0]) {
            return;
        }
        int col = spawnCols[i];
        int row = spawnRows[i];
        int dx = 0;
        int dy = 0;
        int frame = 0;
        // loadMap moved entrances one cell past the map edge, so row -1 or mapRows marks a top or
        // bottom entrance, and the arrow points into the map.
        if (row >= mapRows - 1) {
            dy = -1;
            frame = 1;
        } else if (row <= 0) {
            dy = 1;
            frame = 0;
        } else if (col >= mapCols - 1) {
            dx = -1;
            frame = 5;
        } else if (col <= 0) {
            dx = 1;
            frame = 6;
        }
        int speed = tileSize / 4;
        int moveX = speed * (animPhase % 5) * dx;
        int moveY = speed * (animPhase % 5) * dy;
        int cx = (col - colOffset) * tileSize + tileSize / 2 + moveX;
        int cy = (row - rowOffset) * tileSize + tileSize / 2 + moveY;

        int cx2 = cx - dx * tileSize;
        int cy2 = cy - dy * tileSize;
        if (cx >= 0 && cx <= 253 && cy >= 0 && cy <= 270) {
            g_gl.setClip(cx - moveX - tileSize / 2, cy - moveY - tileSize / 2, tileSize, tileSize);
            GraphicsUtil.drawRegion(g_gl, arrowImage, 0, 0, 13, 15, frame, cx - 6, cy - 7);
            GraphicsUtil.drawRegion(g_gl, arrowImage, 0, 0, 13, 15, frame, cx2 - 6, cy2 - 7);
            g_gl.setClip(0, 0, 240, 320);
        }
    }

    public final void onEnter() {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        // The key is cleared at the end of this method, and right away when the MessageBox uses
        // it.
        int k = host.pendingKey;
        if (dialogBox != null && dialogBox.isVisible() && dialogBox.handleKey(k)) {
            host.pendingKey = 0;
            return;
        }
        GameCanvas2 that = this;
        switch (screen) {
            case 1:
                switch (k) {
                    case -7:
                        // 建造
                        if (that.waveRunning) {
                            GraphicsUtil.log("key_soft_right");
                            // On map 0 before wave 9, building is allowed only while tutorial mode
                            // asks for it.
                            if (that.mapArea == 0 && that.stageIndex < 9 && !that.tutorialMode) {
                                that.dialogBox.setup(-1, "您现在可是在教学模式,啥都不能造，就看着吧！", 4, that, 176, 150);
                            } else if (that.mustUpgradeMortar) {
                                that.dialogBox.setup(-1, "您现在只能升级M1891-30狙击步枪手！", 4, that, 176, 150);
                            } else if (that.mustUpgradeAntiAir) {
                                that.dialogBox.setup(-1, "您现在只能升级A-19加农炮！", 4, that, 176, 150);
                            } else if (that.currentLevel == 11 && that.mapArea == 0) {
                                that.dialogBox.setup(-1, "您现在只能升级M1910重机枪手！", 4, that, 176, 150);
                            } else {
                                // Screen 9 loads the buy screen's images over a few ticks and then
                                // opens screen 3.
                                that.setScreen(9);
                            }
                        }
                        break;
                    case -6:
                        that.setScreen(4);
                        break;
                    case -5:
                    case 53:
                        if (!that.waveRunning) {
                            if (that.mapArea == 1) {
                                if (that.currentLevel == 10) {
                                    break;
                                }
                            }
                            that.waveRunning = true;
                        } else if (that.towerList.getSelected() != null) {
                            if (that.mapArea == 0 && that.stageIndex < 9) {
                                if (!that.tutorialMode) {
                                    that.dialogBox.setup(-1, "您现在可是在教学模式,啥都不能造，就看着吧！", 4, that, 176, 150);
                                    break;
                                }
                            }
                            that.selectedTowerInstance = (Projectile) that.towerList.getSelected();
                            if (that.mapArea == 0 && that.currentLevel == 13) {
                                that.dialogBox.setup(-1, "您现在只能造M19防空炮！", 4, that, 176, 150);
                            } else if (that.currentLevel == 12 && that.selectedTowerInstance.kind != 2 && that.mapArea == 0) {
                                that.dialogBox.setup(-1, "您现在只能升级A-19加农炮！", 4, that, 176, 150);
                            } else if (that.mapArea == 1 && that.currentLevel == 7) {
                                that.dialogBox.setup(-1, "您现在只能造M1891-30狙击步枪手！", 4, that, 176, 150);
                            } else {
                                that.setScreen(6);
                            }
                        } else {
                            if (that.mapArea == 0 && that.stageIndex < 9) {
                                if (!that.tutorialMode) {
                                    that.dialogBox.setup(-1, "您现在可是在教学模式,啥都不能造，就看着吧！", 4, that, 176, 150);
                                    break;
                                }
                            }
                            if (that.mustUpgradeMortar) {
                                that.dialogBox.setup(-1, "您现在只能升级M1891-30狙击步枪手！", 4, that, 176, 150);
                                break;
                            }
                            if (that.mustUpgradeAntiAir) {
                                that.dialogBox.setup(-1, "您现在只能升级A-19加农炮！", 4, that, 176, 150);
                                break;
                            }
                            if (that.currentLevel == 11 && that.mapArea == 0) {
                                that.dialogBox.setup(-1, "您现在只能升级M1910重机枪手！", 4, that, 176, 150);
                            } else {
                                that.setScreen(9);
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        that.pulseRadius = 0;
                        // Moving right near the right edge scrolls the map one tile when more map
                        // lies beyond the screen: with tileSize 24 and 15 columns (360 pixels),
                        // cameraX 192 at offsetX 0 meets the 192 limit and 240 is less than 360,
                        // so the offset becomes -24.
                        if (that.cameraX + that.offsetX >= 240 - (tileSize << 1)) {
                            if (240 - that.offsetX < that.mapCols * tileSize) that.scrollMap(that.offsetX - tileSize, that.offsetY);
                        }
                        // The cursor stops at the last column; after each move the tower in the
                        // new cell, if any, becomes the selection.
                        if (that.cameraX < (that.mapCols - 1) * tileSize) {
                            that.cameraX += tileSize;
                            Projectile tower = that.findTowerAt(that.cameraX, that.cameraY);
                            that.towerList.setSelected(tower);
                        }
                        break;
                    case -3:
                    case 52:
                        that.pulseRadius = 0;
                        // Moving left scrolls when the cursor is in the first or second screen
                        // column and the map is scrolled.
                        if (that.cameraX + that.offsetX <= tileSize) {
                            if (that.offsetX < 0) that.scrollMap(that.offsetX + tileSize, that.offsetY);
                        }
                        if (that.cameraX >= tileSize) {
                            that.cameraX -= tileSize;
                            Projectile tower = that.findTowerAt(that.cameraX, that.cameraY);
                            that.towerList.setSelected(tower);
                        }
                        break;
                    case -2:
                    case 56:
                        that.pulseRadius = 0;
                        // Moving down scrolls once the cursor is within three tiles of the field's
                        // 270-pixel bottom and more rows lie below.
                        if (that.cameraY + that.offsetY >= 270 - tileSize * 3) {
                            if (270 - that.offsetY < that.mapRows * tileSize) that.scrollMap(that.offsetX, that.offsetY - tileSize);
                        }
                        if (that.cameraY < (that.mapRows - 1) * tileSize) {
                            that.cameraY += tileSize;
                            Projectile tower = that.findTowerAt(that.cameraX, that.cameraY);
                            that.towerList.setSelected(tower);
                        }
                        break;
                    case -1:
                    case 50:
                        that.pulseRadius = 0;
                        if (that.cameraY + that.offsetY <= tileSize) {
                            if (that.offsetY < 0) that.scrollMap(that.offsetX, that.offsetY + tileSize);
                        }
                        if (that.cameraY >= tileSize) {
                            that.cameraY -= tileSize;
                            Projectile tower = that.findTowerAt(that.cameraX, that.cameraY);
                            that.towerList.setSelected(tower);
                        }
                        break;
                    case 35:// #
                        // Key # steps back through the cards and * steps forward, both wrapping.
                        if (that.cards != null && that.cards.length != 0) {
                            if (that.cardIndex > 0) {
                                that.cardIndex--;
                            } else {
                                that.cardIndex = that.cards.length - 1;
                            }
                        }
                        break;
                    case 42:// *
                        if (that.cards != null && that.cards.length != 0) {
                            if (that.cardIndex < that.cards.length - 1) {
                                that.cardIndex++;
                            } else {
                                that.cardIndex = 0;
                            }
                        }
                        break;
                    case 48:// 0
                        if (that.mapArea == 1 && that.currentLevel < 9
                                || (that.mapArea == 0 && that.cards == null || that.cards.length == 0)
                                || that.cards[that.cardIndex].getState() != 0) {
                            break;
                        }
                        // Card type 1 index 3 needs a target: a random unit, or the first one on
                        // waves of 3 or fewer; its position is stored in lastMapPosition, and the
                        // card is not played if that slot is empty.
                        if (that.cards[that.cardIndex].getType() == 1 && that.cards[that.cardIndex].getIndex() == 3) {
                            that.targetMonsterIndex = GraphicsUtil.random(0, that.monsterList.count());
                            if (that.waveTable[that.stageIndex].count <= 3) {
                                that.targetMonsterIndex = 0;
                            }
                            Component target = (PlaneEnemy) that.monsterList.getItem(that.targetMonsterIndex);
                            if (target == null) {
                                break;
                            }
                            that.lastMapPosition[0] = target.getX();
                            that.lastMapPosition[1] = target.getY();
                        }
                        that.cards[that.cardIndex].activate();
                        break;
                    default:
                        break;
                }
                break;
            // 地图对话
            case 2:
                if (k != 0) {
                    if (that.mapArea == 0 && (k == -7 & that.currentLevel < 6) && that.currentLevel > 1) {
                        that.lineOverflow = false;
                        that.currentLevel = 6;
                    }
                    // A line taller than the box scrolls first; GraphicsUtil.scrollDistance -1
                    // starts that scroll when none is running.
                    if (that.lineOverflow) {
                        if (GraphicsUtil.scrollDistance == 0) {
                            GraphicsUtil.scrollDistance = -1;
                        }
                    } else {
                        that.currentLine = null;
                        GraphicsUtil.wrapOffsetY = 0;
                        that.advanceStage();
                        that.currentLevel++;
                    }
                }
                break;
            case 3:
                handleBuyInput(k);
                break;
            // 游戏内菜单
            case 4:
                switch (k) {
                    case -7:
                        that.setScreen(1);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        that.handleMenuCommand(that.menuCursor);
                        break;
                    case -2:
                    case 56:
                        // Menu rows wrap from last to first and back.
                        that.menuCursor++;
                        if (that.menuCursor > mainMenuItems.length - 1) {
                            that.menuCursor = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        that.menuCursor--;
                        if (that.menuCursor < 0) {
                            that.menuCursor = mainMenuItems.length - 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // 选择建造地点
            case 5:
                handleBuildInput(k);
                break;
            // 升级/出售
            case 6:
                handleUpgradeInput(k);
                break;
            case 10:
                handleMissionInput(k);
                break;
            case 11:
                handleLoseMenu(k);
                break;
            case 12:
                handleWinMenu(k);
                break;
            // 战术
            case 13:
                handleStrategyInput(k);
                break;
            default:
                break;
        }
        host.pendingKey = 0;
    }

    private void loadTowerSprites() {
        if (integrityTag6 != SplashCanvas.keyTable[6]) {
            return;
        }
        towerSprites = new SpriteSheet[towerTypes.length];
        towerFrameCounts = new int[towerTypes.length][];
        int index = 0;
        // Walks only the kinds nextTowerIndex offers on this map, starting at kind 0 and stopping
        // when the walk wraps back to 0, so locked kinds get no sprite.
        do {
            if (towerSprites[index] == null) {
                int idleAction = 2;
                int fireAction = 3;
                // Kinds 4 and 6 take their idle and firing frames from other action numbers than
                // the default 2 and 3.
                if (index == 4) {
                    idleAction = 0;
                    fireAction = 0;
                } else if (index == 6) {
                    idleAction = 0;
                    fireAction = 1;
                }
                towerSprites[index] = new SpriteSheet("/tower", new StringBuffer().append("tower").append(index).toString(), true);
                int frames = towerSprites[index].getFrameCount(fireAction) + 1;
                towerFrameCounts[index] = new int[frames];
                int[] info = towerSprites[index].getFrameSize(idleAction, 0);
                // Frame sizes are packed as width shifted left 16 plus height: a 30 by 40 frame
                // gives 1966120.
                towerFrameCounts[index][0] = (info[0] << 16) + info[1];
                for (int fi = 1; fi < towerFrameCounts[index].length; fi++) {
                    int[] frameInfo = towerSprites[index].getFrameSize(fireAction, fi - 1);
                    towerFrameCounts[index][fi] = (frameInfo[0] << 16) + frameInfo[1];
                }
            }
        } while ((index = nextTowerIndex(index, 1)) != 0);
    }

    private void handleLoseMenu(int k) {
        if (integrityTag5 != SplashCanvas.keyTable[5]) {
            return;
        }
        switch (k) {
            case -5:
                MusicPlayer.getInstance();
                MusicPlayer.closePlayer();
                switch (menuIndex) {
                    case 0:
                        // A checkpoint is saved when waves 4, 8 and so on end, so up to wave 4
                        // there is none and the map restarts from scratch; later the loading
                        // screen restores the save.
                        if (stageIndex <= 4) {
                            resetGame();
                        } else {
                            pendingReset = true;
                        }
                        setScreen(100);
                        return;
                    case 1:
                        resetGame();
                        // Restart also calls the profile's restartLevel before reloading.
                        host.profileScreen.restartLevel();
                        setScreen(100);
                        return;
                    case 2:
                        resetGame();
                        // Host state 3 is also where quitting and the end of the credits lead.
                        switchHostState(3);
                        break;
                    default:
                        break;
                }
                return;
            case -2:
                // Up and down move the cursor without wrapping.
                if (menuIndex < saveMenuItems.length - 1) {
                    menuIndex++;
                }
                break;
            case -1:
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleWinMenu(int k) {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        switch (k) {
            case -5:
                switch (menuIndex) {
                    case 0:
                        MusicPlayer.getInstance();
                        MusicPlayer.closePlayer();
                        resetGame();
                        // The next map continues in host state 5, or state 4 for maps numbered
                        // above 20.
                        if (mapArea > 20) {
                            switchHostState(4);
                            return;
                        }
                        switchHostState(5);
                        return;
                    case 1:
                        MusicPlayer.getInstance();
                        MusicPlayer.closePlayer();
                        resetGame();
                        host.profileScreen.restartLevel();
                        setScreen(100);
                        return;
                    case 2:
                        MusicPlayer.getInstance();
                        MusicPlayer.closePlayer();
                        resetGame();
                        switchHostState(3);
                        break;
                    default:
                        break;
                }
                return;
            case -2:
                if (menuIndex < endMenuItems.length - 1) {
                    menuIndex++;
                }
                break;
            case -1:
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleUpgradeInput(int k) {
        if (integrityTag2 != SplashCanvas.keyTable[2]) {
            return;
        }
        switch (k) {
            case -7:
                setScreen(1);
                return;
            case -6: {
                if (currentLevel < 14 && mapArea == 0) {
                    dialogBox.setup(-1, "教学模式下不能卖塔!", 4, this, 176, 150);
                    return;
                }
                int refund = 0;
                if (selectedTowerInstance != null) {
                    // The refund is half of everything paid: with costs 20, 30 and 50 a level-1
                    // tower refunds (20 + 30) / 2 = 25.
                    for (int fi = 0; fi <= selectedTowerInstance.level; fi++) {
                        refund += towerTypes[selectedTowerInstance.kind].table[Constants.COST][fi];
                    }
                    refund = refund / 2;
                }
                // Dialog 1's answers are handled in onDialogResult, where 8 sells and 16 cancels.
                dialogBox.setup(1, new StringBuffer().append("您将获得金钱：").append(refund)
                        .append("，是否出售").toString(), 24, this, 176, 150);
                // Type 4 sets isHidden on stealth monsters again as soon as the sell dialog
                // opens, before the player confirms.
                if (selectedTowerInstance.kind == 4) {
                    for (int fi = 0; fi < monsterList.items.size; fi++) {
                        PlaneEnemy monster;
                        if ((monster = (PlaneEnemy) monsterList.getItem(fi)).isStealth) {
                            monster.isHidden = true;
                        }
                    }
                    return;
                }
                break;
            }
            case -5:
            case 53: {
                // The top level is maxLevel - 1 in table indexes.
                if (selectedTowerInstance.level == towerTypes[selectedTowerInstance.kind].maxLevel - 1) {
                    dialogBox.setup(-1, "已经升到顶级了！", 4, this, 176, 150);
                    return;
                }
                if (selectedTowerInstance.upgrading) {
                    dialogBox.setup(-1, "上次升级尚未完成。请稍候。", 4, this, 176, 150);
                    return;
                }
                // The price is the next level's cost; no money is taken in this method.
                int cost = towerTypes[selectedTowerInstance.kind].table[Constants.COST][selectedTowerInstance.level + 1];
                // A set freeUpgrade flag skips the money check once and is then cleared.
                if (freeUpgrade) {
                    setScreen(1);
                    selectedTowerInstance.startUpgrade();
                    freeUpgrade = false;
                    return;
                }
                if (money >= cost) {
                    setScreen(1);
                    selectedTowerInstance.startUpgrade();
                    return;
                }
                dialogBox.setup(-1, new StringBuffer().append("升级防御塔需要金钱").append(cost)
                        .append("，你目前拥有金钱").append(money).toString(), 4, this, 176, 150);
                break;
            }
            default:
                break;
        }
    }

    private void handleBuildInput(int k) {
        if (integrityTag6 != SplashCanvas.keyTable[6]) {
            return;
        }
        switch (k) {
            case -7:
                setScreen(1);
                return;
            case -5:
            case 53:
                // canBuild was computed for this cell when the cursor last moved.
                if (canBuild) {
                    int towerIndex = selectedTower;
                    // The tower's box is centred on the cell and sized by the first frame of its
                    // sprite.
                    LevelData rect = new LevelData(cameraX + offsetX + tileSize / 2, cameraY + offsetY + tileSize / 2,
                            towerSprites[towerIndex].computeFrameSize(0, 0)[0], towerSprites[towerIndex].computeFrameSize(0, 0)[1]);
                    Projectile tower = new Projectile(this, rect, towerTypes[towerIndex]);
                    towerList.addItem(tower);
                    towerList.setSelected(tower);
                    int cost = towerTypes[towerIndex].table[Constants.COST][0];
                    // The price was checked in handleBuyInput before placement opened.
                    money -= cost;
                    setScreen(1);
                    // Tutorial builds on the required lines set the upgrade-only flags, end
                    // tutorial mode, or reopen the conversation at the same line.
                    if (mapArea == 0) {
                        if (currentLevel == 8 && tower.kind == 0) {
                            mustUpgradeMortar = true;
                        }
                        if (currentLevel == 12 && tower.kind == 2) {
                            mustUpgradeAntiAir = true;
                        }
                        if (currentLevel == 10 && tower.kind == 1) {
                            setScreen(1);
                            tutorialMode = false;
                        }
                        if (currentLevel == 13 && tower.kind == 3) {
                            setScreen(1);
                            tutorialMode = false;
                        }
                    } else if (mapArea == 1) {
                        if (currentLevel == 6 && tower.kind == 4) {
                            setScreen(2);
                            lineOverflow = false;
                            currentLevel = 6;
                        }
                        if (currentLevel == 7 && tower.kind == 0) {
                            setScreen(2);
                            lineOverflow = false;
                            currentLevel = 7;
                        }
                    }
                    GraphicsUtil.log(new StringBuffer().append("建造塔成功。花钱：").append(cost).toString());
                }
                break;
            case -4:
            case 54:
                // Placement scrolls once the cursor reaches the last whole screen column, one tile
                // later than in battle mode.
                if (cameraX + offsetX >= 240 - tileSize && 240 - offsetX < mapCols * tileSize) {
                    scrollMap(offsetX - tileSize, offsetY);
                }
                if (cameraX < (mapCols - 1) * tileSize) {
                    cameraX += tileSize;
                    canBuild = checkCanBuild();
                    return;
                }
                break;
            case -3:
            case 52:
                if (cameraX + offsetX <= 0 && offsetX < 0) {
                    scrollMap(offsetX + tileSize, offsetY);
                }
                if (cameraX >= tileSize) {
                    cameraX -= tileSize;
                    canBuild = checkCanBuild();
                    return;
                }
                break;
            case -2:
            case 56:
                if (cameraY + offsetY >= 270 - tileSize && 270 - offsetY < mapRows * tileSize) {
                    scrollMap(offsetX, offsetY - tileSize);
                }
                // In placement mode the cursor cannot reach the last map row.
                if (cameraY < (mapRows - 2) * tileSize) {
                    cameraY += tileSize;
                    canBuild = checkCanBuild();
                    return;
                }
                break;
            case -1:
            case 50:
                if (cameraY + offsetY <= 0 && offsetY < 0) {
                    scrollMap(offsetX, offsetY + tileSize);
                }
                if (cameraY >= tileSize) {
                    cameraY -= tileSize;
                    canBuild = checkCanBuild();
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleBuyInput(int k) {
        if (integrityTag2 != SplashCanvas.keyTable[2]) {
            return;
        }
        switch (k) {
            case -7:
                setScreen(1);
                return;
            // Key -6 and key 9 do nothing on this screen.
            case -6:
                return;
            case -5:
            case 53: {
                int cost = towerTypes[selectedTower].table[Constants.COST][0];
                // Money is checked first; tutorial maps then allow only the tower category their
                // current line asks for.
                if (money >= cost) {
                    if (mapArea == 0) {
                        if (stageIndex < 8 && !tutorialMode) {
                            dialogBox.setup(-1, "您现在可是在教学模式,啥都不能造，就看着吧！", 4, this, 176, 150);
                            return;
                        }
                        if ((currentLevel == 8 || currentLevel == 9) && towerTypes[selectedTower].category != 0) {
                            dialogBox.setup(-1, "您现在只能升级M1891-30 狙击步枪手！", 4, this, 176, 150);
                            return;
                        }
                        if ((currentLevel == 10 || currentLevel == 11) && towerTypes[selectedTower].category != 1) {
                            dialogBox.setup(-1, "您现在只能购买M1910重机枪手", 4, this, 176, 150);
                            return;
                        }
                        if (currentLevel == 12 && towerTypes[selectedTower].category != 2) {
                            dialogBox.setup(-1, "您现在只能购买A-19加农炮！", 4, this, 176, 150);
                            return;
                        }
                        if (currentLevel == 13 && towerTypes[selectedTower].category != 3) {
                            dialogBox.setup(-1, "您现在只能购买M19防空炮！", 4, this, 176, 150);
                            return;
                        }
                    } else if (mapArea == 1) {
                        if (currentLevel == 6 && towerTypes[selectedTower].category != 4) {
                            dialogBox.setup(-1, "您现在只能购买SCR-268陆军探测雷达！", 4, this, 176, 150);
                            return;
                        }
                        if (currentLevel == 7 && towerTypes[selectedTower].category != 0) {
                            dialogBox.setup(-1, "您现在只能购买M1891-30狙击步枪手！", 4, this, 176, 150);
                            return;
                        }
                    }
                    // Clears the tower selection so placement starts with nothing selected, then
                    // checks the cursor cell.
                    towerList.selectedIndex = -1;
                    setScreen(5);
                    canBuild = checkCanBuild();
                    return;
                }
                dialogBox.setup(-1, new StringBuffer().append("您的金钱不足。$购买防御塔需要金钱").append(cost)
                        .append("，你目前拥有金钱").append(money).toString(), 4, this, 176, 150);
                break;
            }
            case -4:
            case 54:
                GraphicsUtil.fittedOffsetY = 0;
                frameTick = 0;
                // The cursor moves toward slot 4 and stays there while the selection keeps moving,
                // so the strip then scrolls under a fixed cursor.
                if (towerScrollOffset < 4) {
                    towerScrollOffset++;
                } else {
                    towerScrollOffset = 4;
                }
                selectedTower = nextTowerIndex(selectedTower, 1);
                return;
            case -3:
            case 52:
                GraphicsUtil.fittedOffsetY = 0;
                frameTick = 0;
                if (towerScrollOffset > 0) {
                    towerScrollOffset--;
                } else {
                    towerScrollOffset = 0;
                }
                selectedTower = nextTowerIndex(selectedTower, -1);
                return;
            case 57:
                return;
            default:
                break;
        }
    }

    private void triggerStageDialog(int stage) {
        if (integrityTag0 != SplashCanvas.keyTable[0]) {
            return;
        }
        // Called every battle phase: on wave 0 map n opens conversation 2n, and map 0 also opens
        // conversation 1 on its last wave. startConversation ignores the conversation already
        // loaded, so each one opens once.
        switch (mapArea) {
            case 0:
                if (stage == 0) {
                    startConversation(0);
                    return;
                }
                if (stage >= waveTable.length - 1) {
                    startConversation(1);
                    return;
                }
                break;
            case 1:
                if (stage == 0) {
                    startConversation(2);
                    return;
                }
                if (stage >= waveTable.length - 1) {
                    return;
                }
                break;
            case 2:
                if (stage == 0) {
                    startConversation(4);
                    return;
                }
                if (stage >= waveTable.length - 1) {
                    return;
                }
                break;
            case 3:
                if (stage == 0) {
                    startConversation(6);
                    return;
                }
                if (stage >= waveTable.length - 1) {
                    return;
                }
                break;
            case 4:
                if (stage == 0) {
                    startConversation(8);
                    return;
                }
                if (stage >= waveTable.length - 1) {
                    return;
                }
                break;
            case 5:
                if (stage == 0) {
                    startConversation(10);
                    return;
                }
                if (stage >= waveTable.length - 1) {
                    return;
                }
                break;
            case 6:
                if (stage == 0) {
                    startConversation(12);
                    return;
                }
                if (stage >= waveTable.length - 1) {
                    return;
                }
                break;
            case 7:
                if (stage == 0) {
                    startConversation(14);
                    return;
                }
                if (stage >= waveTable.length - 1) {
                    return;
                }
                break;
            case 8:
                if (stage == 0) {
                    startConversation(16);
                }
                break;
            default:
                break;
        }
    }

    private void handleStrategyInput(int k) {
        if (integrityTag6 != SplashCanvas.keyTable[6]) {
            return;
        }
        switch (k) {
            case -7:
                setScreen(4);
                break;
            case -5:
                return;
            case -2:
                // Up and down browse cards without wrapping; -5 does nothing.
                if (cards != null && cardIndex < cards.length - 1) {
                    cardIndex++;
                    return;
                }
                break;
            case -1:
                if (cardIndex > 0) {
                    cardIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleMissionInput(int k) {
        if (integrityTag6 != SplashCanvas.keyTable[6]) {
            return;
        }
        switch (k) {
            case -7:
                // Resetting nextTriggerIndex makes the next panel visit search for unrevealed
                // goals from index 0.
                nextTriggerIndex = 0;
                setScreen(1);
                break;
            case -4:
            case -2:
            case 56:
                // A scroll starts only when none is running; down needs more text below and up
                // needs the text to be scrolled.
                if (scrollStep == 0 && !allLinesShown) {
                    scrollStep = -1;
                    return;
                }
                break;
            case -3:
            case -1:
            case 50:
                if (scrollStep == 0 && scrollOffset < 0) {
                    scrollStep = 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private String readTextResource(String path) {
        if (integrityTag6 != SplashCanvas.keyTable[6]) {
            return null;
        }
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Reads byte by byte into a 10000-byte buffer and decodes it as UTF-8. A longer file
            // overflows the buffer and a missing one makes read fail on a null stream; either
            // exception is caught and gives an empty string.
            byte[] buffer = new byte[10000];
            int length = 0;
            int read;
            while ((read = stream.read()) != -1) {
                buffer[length] = (byte) read;
                length++;
            }
            String text = new String(buffer, 0, length, "UTF-8");
            stream.close();
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void drawResultPanel(Graphics g_gl, int kind) {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        int[] bannerX = {
                          56, 122, 188, 183, 184, 183
                        };
        int[] menuBox = {
                          60, 137, 120, 100
                        };
        Image image = null;
        if (kind == 0) {
            image = loseImage;
        } else if (kind == 1) {
            image = winImage;
        }
        // Steps 1 to 3 draw a line growing to 80, 160 and 240 pixels, step 4 a 12-pixel band,
        // steps 5 to 10 slide the result image through the bannerX positions until it rests at x
        // 183, steps 11 to 14 grow the menu box in thirds and step 15 draws the menu.
        switch (transitionStep) {
            case 1:
            case 2:
            case 3:
                g_gl.setColor(0);
                g_gl.fillRect(0, 109, 240 * transitionStep / 3, 1);
                return;
            case 4:
                g_gl.setColor(0);
                g_gl.fillRect(0, 109, 240, 12);
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                drawResultBanner(g_gl);
                // Anchor 24 is top plus right in MIDP Graphics, so the image is placed by its
                // top-right corner.
                g_gl.drawImage(image, bannerX[transitionStep - 5], 95, 24);
                return;
            case 11:
                drawResultBanner(g_gl);
                g_gl.drawImage(image, bannerX[5], 95, 24);
                g_gl.setColor(0);
                g_gl.fillRect(menuBox[0], menuBox[1], menuBox[2], 1);
                return;
            case 12:
            case 13:
            case 14:
                drawResultBanner(g_gl);
                g_gl.drawImage(image, bannerX[5], 95, 24);
                g_gl.setColor(0);
                g_gl.fillRect(menuBox[0], menuBox[1], menuBox[2], menuBox[3] * (transitionStep - 11) / 3);
                return;
            case 15:
                drawResultBanner(g_gl);
                g_gl.drawImage(image, bannerX[5], 95, 24);
                g_gl.setColor(54, 54, 54);
                g_gl.fillRect(menuBox[0], menuBox[1], menuBox[2], menuBox[3]);
                g_gl.setColor(0);
                g_gl.drawRect(menuBox[0], menuBox[1], menuBox[2], menuBox[3]);
                for (int fi = 0; fi < saveMenuItems.length; fi++) {
                    if (menuIndex == fi) {
                        g_gl.setColor(16777215);
                    } else {
                        g_gl.setColor(255, 196, 0);
                    }
                    // The lose panel lists saveMenuItems and the win panel endMenuItems, three
                    // rows each.
                    if (kind == 0) {
                        g_gl.drawString(saveMenuItems[fi], 120, menuBox[1] + 5 + fi * 24, 17);
                    } else {
                        g_gl.drawString(endMenuItems[fi], 120, menuBox[1] + 5 + fi * 24, 17);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void drawResultBanner(Graphics g_gl) {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        // A 34-pixel band behind the result image: a dark border, a 32-pixel fill and a 1-pixel
        // top edge.
        g_gl.setColor(0);
        g_gl.fillRect(0, 91, 240, 34);
        g_gl.setColor(54, 54, 54);
        g_gl.fillRect(0, 92, 240, 32);
        g_gl.setColor(92, 88, 87);
        g_gl.fillRect(0, 92, 240, 1);
    }

    private void drawStrategyScreen(Graphics g_gl) {
        if (integrityTag0 != SplashCanvas.keyTable[0]) {
            return;
        }
        g_gl.setColor(3677738);
        g_gl.fillRect(10, 30, 220, 260);
        g_gl.setColor(24, 23, 23);
        g_gl.fillRect(12, 32, 216, 2);
        g_gl.setColor(102, 96, 97);
        g_gl.fillRect(12, 34, 216, 2);
        g_gl.setColor(54, 54, 54);
        g_gl.fillRect(12, 38, 216, 244);
        g_gl.setColor(24, 23, 23);
        g_gl.fillRect(12, 286, 216, 2);
        g_gl.setColor(102, 96, 97);
        g_gl.fillRect(12, 284, 216, 2);
        g_gl.setColor(16776960);
        g_gl.drawString("返回", 228, 282, 40);
        // Shows the current card's icon, name and description; with no cards only a notice is
        // drawn.
        if (cards != null && cards.length != 0) {
            cards[cardIndex].drawIcon(g_gl, 50, 40);
            g_gl.setColor(16777215);
            g_gl.drawString(cards[cardIndex].getName(), 120, 40, 17);
            g_gl.drawLine(10, 51 + GraphicsUtil.lineHeight, 230, 51 + GraphicsUtil.lineHeight);
            cards[cardIndex].drawDescription(g_gl, 12, 70, 216, 220);
            return;
        }
        g_gl.setColor(16777215);
        g_gl.drawString("目前无可用战术", 120, 70, 17);
    }

    private void drawScrollingCredits(Graphics g_gl) {
        if (integrityTag4 != SplashCanvas.keyTable[4]) {
            return;
        }
        if (victoryImage != null && creditLines != null) {
            g_gl.setColor(0);
            g_gl.fillRect(0, 0, 240, 320);
            g_gl.drawImage(victoryImage, 120, 0, 17);
            g_gl.setColor(16777215);
            g_gl.setClip(0, victoryImage.getHeight(), 240, 320 - victoryImage.getHeight());
            for (int fi = 0; fi < creditLines.length; fi++) {
                g_gl.drawString(creditLines[fi], 120, creditY + (GraphicsUtil.lineHeight + 2) * fi, 17);
            }
            g_gl.setClip(0, 0, 240, 320);
            // Lines rise 2 pixels per frame under the fixed image; once the block has passed above
            // the image bottom the game resets and host state 3 opens.
            creditY -= 2;
            if (creditY + creditLines.length * GraphicsUtil.lineHeight <= victoryImage.getHeight()) {
                resetGame();
                switchHostState(3);
            }
        }
    }

    private void startConversation(int conversation) {
        if (integrityTag0 != SplashCanvas.keyTable[0]) {
            return;
        }
        if (loadedConversation == conversation) {
            return;
        }
        conversationText = null;
        loadedConversation = conversation;
        currentLevel = 0;
        setScreen(2);
    }

    public final boolean setStageAvailable(int stage) {
        if (integrityTag4 != SplashCanvas.keyTable[4]) {
            return false;
        }
        // Opens the goals panel once per stage and reports whether it did. On the last wave update
        // calls it every phase: the first call opens the panel and returns true, and after the
        // panel closes the next call returns false and the map is finished.
        if (stage == lastMapRequested) {
            return false;
        }
        lastMapRequested = stage;
        setScreen(10);
        return true;
    }

    private void handleMenuCommand(int action) {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return;
        }
        GameCanvas2 that = this;
        switch (action) {
            case 0:
                that.setScreen(1);
                return;
            case 1:
                // The goals entry shows a notice during the map 0 tutorial and on maps above 20;
                // otherwise it opens the panel scrolled to the top.
                if (that.mapArea == 0 && that.stageIndex < 9) {
                    that.dialogBox.setup(-1, "主线任务:按照教学提示", 4, that, 220, 280);
                    return;
                }
                if (that.mapArea > 20) {
                    that.dialogBox.setup(-1, "下载关卡没有任务", 4, that, 220, 280);
                    return;
                }
                that.scrollOffset = 0;
                that.setScreen(10);
                return;
            case 2:
                that.setScreen(13);
                return;
            case 3:
                // Toggles music through MusicPlayer's playing flag.
                if (MusicPlayer.getInstance().playing) {
                    MusicPlayer.getInstance().pause();
                    return;
                }
                MusicPlayer.getInstance().resume();
                return;
            case 4:
                // MessageBox.textOffset is reset so the help text starts at its top.
                MessageBox.textOffset = 0;
                that.dialogBox.showMessage("简介：$军魂2联合进攻是一款正统的塔防类游戏。" + " $它以二战为背景，以写实的风格再现真实历史，玩家扮演盟军各个传奇的指挥官，转战每个经典战役的战场，" +
                        "体验二战历史的魅力。还可以通过使用各种“战术”影响战局。$操作方法：$" +
                        "战场中左软键调出功能菜单。$" +
                        "在空地中按5键或确定键来购买防御塔也可以直接按右软键来购买。$" +
                        "按2，4，6，8键上左右下移动地图的光标或在炮塔中选择炮塔。$" +
                        "在建好的防御塔中按5键或确定键来升级防御塔。$" +
                        "按左软键卖掉防御塔，右软键返回。$" +
                        "玩家可按0键使用战术，按*号及#号键切换对应的战术。$" +
                        "游戏规则：$" + "和大部分塔防游戏一样，敌人的目的是穿过地图，" +
                        "到达另一端。而你要通过巧妙的摆放防御塔，然后在路上一点一点地把它们消灭掉。所以防御塔的摆放方式是成功的关键，" + "也是这个游戏吸引人的特色之一。", 4, that);
                return;
            case 5:
                // Restart and quit ask for confirmation first; onDialogResult handles dialogs 4
                // and 3.
                that.dialogBox.setup(4, "您确定要重新开始游戏吗？", 24, that, 176, 150);
                return;
            case 6:
                that.dialogBox.setup(3, "您确定要退出当前游戏吗？", 24, that, 176, 150);
                break;
            default:
                break;
        }
    }

    private void restoreSave() {
        if (integrityTag1 != SplashCanvas.keyTable[1]) {
            return;
        }
        currentLevel = savedLevel;
        money = savedMoney;
        stageIndex = savedStage;
        mapArea = savedMapArea;
        baseHp = savedBaseHp;
        // The restored wave counts as running and started, so battle continues from the saved
        // point.
        waveRunning = true;
        waveStarted = true;
        waveTick = savedWaveTick;
        idleTimer = savedIdleTimer;
        scrollRow = savedScrollRow;
        monsterList.clear();
        towerList.clear();
        // waveDelay is taken again from the saved wave's count.
        waveDelay = waveTable[stageIndex].count;
        for (int fi = 0; fi < savedTowers.length; fi++) {
            // Saved positions exclude the scroll, so the current offset is added back; after
            // loading has reset the game it is 0.
            LevelData rect = new LevelData(savedTowerPositions[fi][0] + offsetX, savedTowerPositions[fi][1] + offsetY);
            Projectile tower;
            (tower = new Projectile(this, rect, savedTowers[fi])).level = savedTowerLevels[fi] - 1;
            tower.finishUpgrade();
            // Towers are rebuilt in saved order, so their list indexes match the checkpoint.
            towerList.addItem(tower);
        }
    }

    private void applyMapRewards() {
        if (integrityTag2 != SplashCanvas.keyTable[2]) {
            return;
        }
        // Map 1 goal 1 and map 5 goal 2 set slots 3 and 15 of record 6 in "mapInfor"; loadMap
        // reads those slots for extra starting money and pre-met goals. The other goals add honour
        // points and save the profile.
        if (mapArea == 1) {
            if (requirementsMet[1]) {
                byte[] records;
                (records = RecordStoreUtil.readRecord("mapInfor", 6, 0, 0))[3] = 1;
                RecordStoreUtil.writeRecord("mapInfor", 6, records);
                return;
            }
        } else if (mapArea == 2) {
            if (requirementsMet[1]) {
                Score.honor += 20;
                host.profileScreen.saveProfile();
            }
            if (requirementsMet[2]) {
                Score.honor += 25;
                host.profileScreen.saveProfile();
                return;
            }
        } else if (mapArea == 4) {
            if (requirementsMet[1]) {
                Score.honor += 25;
                host.profileScreen.saveProfile();
                return;
            }
        } else if (mapArea == 5) {
            if (requirementsMet[1]) {
                Score.honor += 60;
                host.profileScreen.saveProfile();
            }
            if (requirementsMet[2]) {
                byte[] records;
                (records = RecordStoreUtil.readRecord("mapInfor", 6, 0, 0))[15] = 1;
                RecordStoreUtil.writeRecord("mapInfor", 6, records);
                return;
            }
        } else if (mapArea == 6) {
            if (requirementsMet[1]) {
                Score.honor += 50;
                host.profileScreen.saveProfile();
            }
            if (requirementsMet[2]) {
                Score.honor += 30;
                host.profileScreen.saveProfile();
                return;
            }
        } else if (mapArea == 7) {
            if (requirementsMet[1]) {
                Score.honor += 90;
                host.profileScreen.saveProfile();
                return;
            }
        } else if (mapArea == 8 && requirementsMet[1]) {
            Score.honor += 100;
            host.profileScreen.saveProfile();
        }
    }

    private void advanceStage() {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return;
        }
        // Runs after each finished conversation line with currentLevel still at that line's
        // number; nothing happens on the last wave.
        if (stageIndex >= waveTable.length - 1) {
            return;
        }
        if (mapArea == 0) {
            switch (currentLevel) {
                case 1:
                    dialogBox.setup(-1, "主线任务:按照教学提示", 4, this, 220, 280);
                    return;
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                    setScreen(1);
                    return;
                case 8:
                case 13:
                    setScreen(1);
                    tutorialMode = false;
                    return;
                case 14:
                    tutorialMode = false;
                    setStageAvailable(stageIndex);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mapArea == 1) {
            switch (currentLevel) {
                case 5:
                case 6:
                    setScreen(1);
                    return;
                case 7:
                    setScreen(1);
                    tutorialMode = false;
                    break;
                case 8:
                    setScreen(1);
                    waveRunning = false;
                    currentLevel = 9;
                    return;
                default:
                    break;
            }
        }
    }

    private void advanceTutorial() {
        if (integrityTag0 != SplashCanvas.keyTable[0]) {
            return;
        }
        if (stageIndex >= waveTable.length - 1) {
            return;
        }
        // Each check pairs a wave on map 0 with the tutorial line expected then. update has just
        // advanced the wave, so stepping stageIndex back and zeroing waveDelay undoes that until
        // tutorial mode ends; the empty field with waveTick 0 then advances the wave again, and by
        // then currentLevel has moved past the line so the same check does not fire twice.
        if (mapArea == 0 && stageIndex == 1 && currentLevel == 9) {
            setScreen(2);
            tutorialMode = true;
            currentLevel = 9;
            stageIndex--;
            waveDelay = 0;
        }
        if (mapArea == 0 && stageIndex == 3 && currentLevel == 10) {
            setScreen(2);
            tutorialMode = true;
            currentLevel = 10;
            lineOverflow = false;
            stageIndex--;
            waveDelay = 0;
        }
        if (mapArea == 0 && stageIndex == 5 && currentLevel == 11) {
            setScreen(2);
            tutorialMode = true;
            currentLevel = 11;
            lineOverflow = false;
            stageIndex--;
            waveDelay = 0;
        }
        if (mapArea == 0 && stageIndex == 7 && currentLevel == 12) {
            setScreen(2);
            tutorialMode = true;
            currentLevel = 12;
            lineOverflow = false;
            stageIndex--;
            waveDelay = 0;
        }
        if (mapArea == 0 && stageIndex == 8 && currentLevel == 13) {
            setScreen(2);
            tutorialMode = true;
            currentLevel = 13;
            lineOverflow = false;
            stageIndex--;
            waveDelay = 0;
        }
        if (mapArea == 0 && stageIndex == 9 && currentLevel == 14) {
            setScreen(2);
            tutorialMode = true;
            currentLevel = 14;
            lineOverflow = false;
            stageIndex--;
            waveDelay = 0;
        }
    }

    private boolean checkCanBuild() {
        if (integrityTag5 != SplashCanvas.keyTable[5]) {
            return false;
        }
        int x = this.cameraX;
        int y = this.cameraY;
        // The cursor's map pixels give the cell index row × mapCols + column.
        short tile = terrain[y / tileSize * mapCols + x / tileSize];
        // tile types 0 and 3 accept towers
        boolean buildableTile = (tile & 0xf) == 0 || (tile & 0xf) == 3;
        // Tutorial lines allow exactly one cell, whatever its tile or occupant.
        if (mapArea == 0 && currentLevel == 8) {
            return cameraX / tileSize == 7 && cameraY / tileSize == 6;
        }
        if (mapArea == 0 && currentLevel == 10) {
            return cameraX / tileSize == 8 && cameraY / tileSize == 3;
        }
        if (mapArea == 0 && currentLevel == 12) {
            return cameraX / tileSize == 4 && cameraY / tileSize == 6;
        }
        if (mapArea == 1 && currentLevel == 6) {
            return cameraX / tileSize == 4 && cameraY / tileSize == 4;
        }
        if (mapArea == 1 && currentLevel == 7) {
            return cameraX / tileSize == 3 && cameraY / tileSize == 4;
        }
        if (!buildableTile) {
            return false;
        }
        // Otherwise the tile must be buildable and hold no tower.
        if (null != findTowerAt(x, y)) {
            return false;
        }
        return true;
    }

    public final Projectile findTowerAt(int x, int y) {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return null;
        }
        // Towers store screen positions at cell centres, so the map point is shifted by the scroll
        // and half a tile before comparing.
        int worldX = x + offsetX;
        int worldY = y + offsetY;
        int fi;
        for (fi = 0; fi < towerList.items.size; fi++) {
            Projectile tower = (Projectile) towerList.getItem(fi);
            if (tower.position.x == worldX + tileSize / 2 && tower.position.y == worldY + tileSize / 2) {
                // A match also becomes the list's selected index; with no match the index is left
                // as it was.
                towerList.selectedIndex = fi;
                break;
            }
        }
        if (fi >= towerList.items.size) {
            return null;
        }
        return (Projectile) towerList.getItem(fi);
    }

    private boolean scrollMap(int newOffsetX, int newOffsetY) {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return false;
        }
        // Offsets are 0 or negative, so the map never scrolls past its top-left corner.
        if (newOffsetX <= 0 && newOffsetY <= 0) {
            // Units, towers and shots keep screen positions, so both lists are shifted by the
            // change of offset.
            worldLayer.move(this.offsetX - newOffsetX, this.offsetY - newOffsetY);
            projectileList.move(this.offsetX - newOffsetX, this.offsetY - newOffsetY);
            this.offsetX = newOffsetX;
            this.offsetY = newOffsetY;
            return true;
        }
        return false;
    }

    public final void update() {
        if (integrityTag4 != SplashCanvas.keyTable[4]) {
            return;
        }
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        GameCanvas2 that = this;
        // The cast applies to the difference before dividing; 1000 ms gives phase 4.
        that.animPhase = (int) (System.currentTimeMillis() - that.startTime) / 250;
        if (that.animPhase != that.lastAnimPhase) {
            switch (that.screen) {
                case 1: {
                    // Every tower gets one attackTick per phase in battle, whether or not a wave
                    // is running.
                    for (int fi = 0; fi < that.towerList.count(); fi++) {
                        ((Projectile) that.towerList.getItem(fi)).attackTick();
                    }
                    waveUpdate: {
                        if (that.waveRunning) {
                            // A wave ends when the field is empty, all its units have spawned and
                            // no tutorial is holding the battle.
                            if (that.monsterList.count() == 0 && !that.tutorialMode && that.waveTick >= that.waveDelay) {
                                that.monsterList.clear();
                                that.projectileList.clear();
                                // The shared unit animation and soldier image live in PlaneEnemy's
                                // static fields and are released between waves.
                                if (PlaneEnemy.animation != null) {
                                    PlaneEnemy.animation.release();
                                    PlaneEnemy.animation = null;
                                    PlaneEnemy.soldierImage = null;
                                }
                                nextWave: {
                                    if (that.stageIndex == 0) {
                                        // On wave 0 the empty field before the first spawn must
                                        // not end the wave, so ending waits until waveStarted.
                                        if (!that.waveStarted) {
                                            break nextWave;
                                        }
                                    } else {
                                        if (that.stageIndex % 4 == 0) {
                                            // checkpoint every fourth wave
                                            GraphicsUtil.log("这里备份以下数据_______________________________________________");
                                            // Saved when waves 4, 8 and so on end, before
                                            // stageIndex moves on; positions are stored without
                                            // the scroll, and messageShowing starts the on-screen
                                            // notice.
                                            that.messageShowing = true;
                                            that.savedLevel = that.currentLevel;
                                            that.savedMoney = that.money;
                                            that.savedStage = that.stageIndex;
                                            that.savedMapArea = that.mapArea;
                                            that.savedBaseHp = that.baseHp;
                                            that.savedWaveTick = that.waveTick;
                                            that.savedIdleTimer = that.idleTimer;
                                            that.savedScrollRow = that.scrollRow;
                                            that.savedTowers = new Constants[that.towerList.count()];
                                            that.savedTowerLevels = new int[that.towerList.count()];
                                            that.savedTowerPositions = new int[that.towerList.count()][2];
                                            for (int fi = 0; fi < that.savedTowers.length; fi++) {
                                                Projectile tower = (Projectile) that.towerList.getItem(fi);
                                                that.savedTowers[fi] = tower.towerData;
                                                that.savedTowerLevels[fi] = tower.level;
                                                that.savedTowerPositions[fi][0] = tower.getX() - that.offsetX;
                                                that.savedTowerPositions[fi][1] = tower.getY() - that.offsetY;
                                            }
                                        }
                                        // The last wave: goal 0 is met, and each map's extra goals
                                        // are judged from the escape flags, money, base HP or
                                        // tower levels.
                                        if (that.stageIndex >= that.waveTable.length - 1) {
                                            that.requirementsMet[0] = true;
                                            if (that.mapArea == 1) {
                                                if (that.noStealthEscaped) {
                                                    that.requirementsMet[1] = true;
                                                }
                                            } else if (that.mapArea == 2) {
                                                // Map 2 goal 1 needs 10 base HP left and goal 2 a
                                                // kind 6 tower at level 2 or higher.
                                                if (that.baseHp >= 10) {
                                                    that.requirementsMet[1] = true;
                                                }
                                                for (int fi = 0; fi < that.towerList.count(); fi++) {
                                                    Projectile tower;
                                                    if ((tower = (Projectile) that.towerList.getItem(fi)).kind == 6 && tower.level >= 2) {
                                                        that.requirementsMet[2] = true;
                                                        break;
                                                    }
                                                }
                                            } else if (that.mapArea == 4) {
                                                if (that.money >= 200) {
                                                    that.requirementsMet[1] = true;
                                                }
                                            } else if (that.mapArea == 5) {
                                                if (that.noPlaneEscaped) {
                                                    that.requirementsMet[2] = true;
                                                }
                                                for (int fi = 0; fi < that.towerList.count(); fi++) {
                                                    Projectile tower;
                                                    if ((tower = (Projectile) that.towerList.getItem(fi)).kind == 7 && tower.level >= 2) {
                                                        that.requirementsMet[1] = true;
                                                        break;
                                                    }
                                                }
                                            } else if (that.mapArea == 6) {
                                                if (that.noBossEscaped) {
                                                    that.requirementsMet[1] = true;
                                                }
                                                for (int fi = 0; fi < that.towerList.count(); fi++) {
                                                    Projectile tower;
                                                    if ((tower = (Projectile) that.towerList.getItem(fi)).kind == 5 && tower.level >= 2) {
                                                        that.requirementsMet[2] = true;
                                                        break;
                                                    }
                                                }
                                            } else if (that.mapArea == 7) {
                                                if (that.noTankEscaped) {
                                                    that.requirementsMet[1] = true;
                                                }
                                            } else if (that.mapArea == 8 && that.noneEscaped) {
                                                that.requirementsMet[1] = true;
                                            }
                                            // The first pass opens the goals panel; once it
                                            // closes, the next pass gets false and finishes the
                                            // map: rewards, this map's cleared flag in record 3,
                                            // an unlock slot in record 4, then the win screen, or
                                            // the credits after map 8.
                                            if (!that.setStageAvailable(that.stageIndex)) {
                                                that.applyMapRewards();
                                                byte[] cleared;
                                                (cleared = RecordStoreUtil.readRecord("mapInfor", 3, 0, 0))[that.mapArea] = 1;
                                                RecordStoreUtil.writeRecord("mapInfor", 3, cleared);
                                                byte[] unlocks = RecordStoreUtil.readRecord("mapInfor", 4, 0, 0);
                                                switch (that.mapArea) {
                                                    case 0:
                                                        // Each map unlocks one slot from 20 to 29 in record
                                                        // 4, and map 4 unlocks two.
                                                        unlocks[20] = 1;
                                                        break;
                                                    case 1:
                                                        unlocks[21] = 1;
                                                        break;
                                                    case 2:
                                                        unlocks[24] = 1;
                                                        break;
                                                    case 3:
                                                        unlocks[25] = 1;
                                                        break;
                                                    case 4:
                                                        unlocks[22] = 1;
                                                        unlocks[26] = 1;
                                                        break;
                                                    case 5:
                                                        unlocks[23] = 1;
                                                        break;
                                                    case 6:
                                                        unlocks[27] = 1;
                                                        break;
                                                    case 7:
                                                        unlocks[29] = 1;
                                                        break;
                                                    case 8:
                                                        unlocks[28] = 1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                for (int fi = 0; fi < 10; fi++) {
                                                    int slot = fi + 20;
                                                    GraphicsUtil.log(new StringBuffer().append("ab_buf[").append(slot)
                                                            .append("]=").append(unlocks[slot]).toString());
                                                }
                                                RecordStoreUtil.writeRecord("mapInfor", 4, unlocks);
                                                if (that.mapArea >= 8) {
                                                    that.setScreen(14);
                                                } else {
                                                    that.setScreen(12);
                                                }
                                            }
                                            // Leaving here skips the wave advance and spawning
                                            // while the map is finishing.
                                            break waveUpdate;
                                        }
                                    }
                                    // Starts the next wave and passes money through
                                    // GraphicsUtil.applyPercent with 5, the helper that also
                                    // applies the upgrade bonuses.
                                    that.idleTimer = -1;
                                    that.stageIndex++;
                                    that.waveDelay = that.waveTable[that.stageIndex].count;
                                    that.waveTick = 0;
                                    that.money = GraphicsUtil.applyPercent(that.money, 5);
                                }
                                bountyActive = false;
                                // May undo the advance to hold a tutorial wave.
                                that.advanceTutorial();
                            }
                            // Runs on every phase with a wave running, not only when a wave
                            // advances.
                            that.triggerStageDialog(that.stageIndex);
                            if (!that.tutorialMode) {
                                that.waveStarted = true;
                                if (that.stageIndex < that.waveTable.length) {
                                    WaveInfo wave = that.waveTable[that.stageIndex];
                                    if (that.waveTick >= wave.count) {
                                        if (that.mapArea == 1 && that.stageIndex == 1 && that.currentLevel == 8) {
                                            that.setScreen(2);
                                            that.currentLevel = 8;
                                            that.lineOverflow = false;
                                            that.waveRunning = false;
                                        }
                                    } else {
                                        int entrance = 0;
                                        // Lane mode 9 alternates entrances 0 and 1 by spawn count;
                                        // any other mode uses entrance 0 only.
                                        if (wave.laneMode == 9) {
                                            entrance = that.waveTick % 2;
                                        }
                                        Component lastMonster;
                                        // From the second unit on, a new unit waits while the last
                                        // spawned one is still within one frame or one tile of the
                                        // entrance on both axes.
                                        if (that.waveTick != 0 && (lastMonster = that.monsterList.getItem(that.monsterList.count() - 1)) != null) {
                                            int spawnX = that.spawnCols[entrance] * tileSize + that.offsetX + tileSize / 2;
                                            int spawnY = that.spawnRows[entrance] * tileSize + that.offsetY + tileSize / 2;
                                            int frameW = PlaneEnemy.animation.computeFrameSize(1, 0)[0];
                                            int frameH = PlaneEnemy.animation.computeFrameSize(0, 0)[1];
                                            boolean overlapping = false;
                                            if ((Math.abs(lastMonster.getX() - spawnX) < frameW || Math.abs(lastMonster.getX() - spawnX) < tileSize)
                                                    && (Math.abs(lastMonster.getY() - spawnY) < frameH || Math.abs(lastMonster.getY() - spawnY) < tileSize)) {
                                                overlapping = true;
                                            }
                                            // wait until the previous unit has left the entrance
                                            if ((wave.formation != 2 || that.waveTick % 3 == 0) && overlapping) {
                                                break waveUpdate;
                                            }
                                        }
                                        that.waveTick++;
                                        LevelData rect;
                                        (rect = new LevelData(0, 0)).setBounds(that.spawnCols[entrance] * tileSize + that.offsetX + tileSize / 2,
                                                that.spawnRows[entrance] * tileSize + that.offsetY + tileSize / 2, 0, 0);
                                        PlaneEnemy monster;
                                        (monster = new PlaneEnemy(that, rect, wave.health, wave.speedDivisor, wave.reward, wave.monsterType)).cellCol = that.spawnCols[entrance];
                                        monster.cellRow = that.spawnRows[entrance];
                                        // A unit entering from the top moves in state 2 and one
                                        // from the left in state 1; every other entrance, bottom
                                        // and right included, starts in state 3. The states match
                                        // the moves in updateMonsters: 0 up, 1 right, 2 down, 3
                                        // left.
                                        if (that.spawnRows[entrance] <= 0) {
                                            monster.setState(2);
                                        } else if (that.spawnCols[entrance] <= 0) {
                                            monster.setState(1);
                                        } else {
                                            monster.setState(3);
                                        }
                                        // Formation 3 offsets alternate units 4 pixels to either
                                        // side across their path; formation 2 offsets the second
                                        // and third of each three the same way.
                                        if (wave.formation == 3) {
                                            int side = that.waveTick % 2 == 0 ? 1 : -1;
                                            if (monster.state != 2 && monster.state != 0) {
                                                monster.setY(monster.getY() + side * 4);
                                            } else {
                                                monster.setX(monster.getX() + side * 4);
                                            }
                                        } else if (wave.formation == 2 && (that.waveTick % 3 == 1 || that.waveTick % 3 == 2)) {
                                            int side = that.waveTick % 3 == 1 ? 1 : -1;
                                            if (monster.state != 2 && monster.state != 0) {
                                                monster.setY(monster.getY() + side * 4);
                                            } else {
                                                monster.setX(monster.getX() + side * 4);
                                            }
                                        }
                                        that.monsterList.addItem(monster);
                                    }
                                }
                            }
                        }
                    }
                    // The negative idle timer counts down once per phase and is reset once it
                    // passes -32.
                    if (that.idleTimer < 0) {
                        that.idleTimer--;
                    }
                    if (that.idleTimer < -32) {
                        that.idleTimer = 0;
                    }
                    break;
                }
                case 3: {
                    // The buy screen cycles the selected tower's firing frames once per phase:
                    // with 4 firing frames frameTick runs 0 to 3.
                    int frameCount = that.towerFrameCounts[that.selectedTower].length;
                    that.frameTick = that.animPhase % (frameCount - 1);
                    break;
                }
                default:
                    break;
            }
            that.lastAnimPhase = that.animPhase;
            // updateEntities runs on every fourth phase, about once a second.
            if (that.animPhase % 4 == 0) {
                that.updateEntities();
            }
        }
        // tick runs on every call, between phases too.
        that.tick();
    }

    public final void onExit() {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        // Drops images, sprites and the map so the next entry loads them again.
        terrain = null;
        tileSheetA = null;
        tileSheetB = null;
        numberFont = null;
        numberImage = null;
        cursorImage = null;
        arrowImage = null;
        buttonImage = null;
        bannerImage = null;
        portraitMengjun = null;
        portraitSu = null;
        portraitDe = null;
        portraitBo = null;
        portraitMengNu = null;
        upgradeBar = null;
        sellTag = null;
        smallIconMale = null;
        smallIconFemale = null;
        selectCursor = null;
        moneyIcon = null;
        winImage = null;
        loseImage = null;
        victoryImage = null;
        selectorStrip = null;
        addMoneyImage = null;
        towerSprites = null;
        checkboxImage = null;
        backgroundTile = null;
        panelImage = null;
        flyImage = null;
        manImage = null;
        tankImage = null;
        bossTankImage = null;
        bossPlaneImage = null;
        bossSoldierImage = null;
        if (upgradeSprite != null) {
            upgradeSprite.release();
            upgradeSprite = null;
        }
        if (buySprite != null) {
            buySprite.release();
            buySprite = null;
        }
        // Screen 100 with both step counters at 0 makes the next update start loading from the
        // first step.
        screen = 100;
        setupStep = 0;
        loadStep = 0;
    }

    private void switchHostState(int state) {
        if (integrityTag5 != SplashCanvas.keyTable[5]) {
            return;
        }
        host.switchScreen(state);
    }

    public final void setScreen(int mode) {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        // Images of the screen being left are dropped: portraits after a conversation, and the buy
        // strip and money image after upgrading, which screen 9 loads again.
        switch (screen) {
            case 2:
                portraitBo = null;
                portraitSu = null;
                portraitDe = null;
                portraitMengjun = null;
                portraitMengNu = null;
                break;
            case 6:
                selectorStrip = null;
                addMoneyImage = null;
                break;
            default:
                break;
        }
        // The screen changes only when the new screen's images load; on failure the old screen
        // stays.
        if (loadScreenImages(mode)) {
            // Opening the menu or a result panel restarts its reveal animation and menu cursor.
            if (mode == 4) {
                menuTransition = 0;
            }
            if (mode == 12 || mode == 11) {
                transitionStep = 0;
                menuIndex = 0;
            }
            screen = mode;
        }
    }

    private void tick() {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return;
        }
        frameCounter++;
        switch (screen) {
            case 1:
                // Units move before towers pick targets and shots fly.
                if (waveRunning) {
                    updateMonsters();
                    updateTowers();
                    updateProjectiles();
                    return;
                }
                return;

            case 4:
                // The menu opens over five frames.
                if (menuTransition < 5) {
                    menuTransition++;
                    return;
                }
                menuTransition = 5;
                return;

            case 9: {
                GameCanvas2 that_2 = this;
                try {
                    switch (that_2.setupStep) {
                        case 2:
                            that_2.selectorStrip = GraphicsUtil.loadImage(that_2.selectorStrip, "/arrow.png");
                            that_2.addMoneyImage = GraphicsUtil.loadImage(that_2.addMoneyImage, "/add_money.png");
                            that_2.selectCursor = GraphicsUtil.loadImage(that_2.selectCursor, "/selecttowercurr.png");
                            that_2.moneyIcon = GraphicsUtil.loadImage(that_2.moneyIcon, "/money.png");
                            if (that_2.buySprite == null) {
                                that_2.buySprite = new SpriteSheet("/", "goumai", false);
                            }
                            break;
                        case 4:
                            // After step 4 writes 0 the shared increment leaves setupStep at 1, so
                            // the next visit to screen 9 starts from 1.
                            that_2.setupStep = 0;
                            that_2.setScreen(3);
                            break;
                        default:
                            break;
                    }
                    that_2.setupStep++;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            case 11:
                break;

            case 12:
                if (transitionStep < 15) {
                    transitionStep++;
                    return;
                }
                transitionStep = 15;
                return;

            // image loading
            case 100: {
                GameCanvas2 that = this;
                switch (that.loadStep) {
                    case 0:
                        // A checkpoint restart resets first; step 5 restores the save over the
                        // fresh state.
                        if (that.pendingReset) {
                            that.resetGame();
                        }
                        // Maps 0 and 1 always start in tutorial mode.
                        if (that.mapArea == 0 || that.mapArea == 1) {
                            that.tutorialMode = true;
                        }
                        try {
                            that.buttonImage = GraphicsUtil.loadImage(that.buttonImage, "/menu_word.png");
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    case 1:
                        // The map is read only when terrain is null, so a load that kept the map
                        // skips the file.
                        if (that.terrain == null) {
                            GraphicsUtil.log(new StringBuffer().append("读取第").append(that.mapArea).append("个地图").toString());
                            byte[] data;
                            if ((data = that.readResourceBytes(new StringBuffer().append("/").append(that.mapArea).append(".stage").toString())) != null) {
                                that.loadMap(data);
                            }
                        }
                        break;

                    case 2:
                        // Maps 0 and 1 play track g1, 2 and 8 g4, 3 to 5 g2, 6 and 7 g3; playback
                        // starts only when music is on.
                        switch (that.mapArea) {
                            case 0:
                            case 1:
                                MusicPlayer.getInstance().loadTrack("g1", -1);
                                if (MusicPlayer.getInstance().playing) {
                                    MusicPlayer.getInstance().startPlayback();
                                }
                                break;
                            case 2:
                            case 8:
                                MusicPlayer.getInstance().loadTrack("g4", -1);
                                if (MusicPlayer.getInstance().playing) {
                                    MusicPlayer.getInstance().startPlayback();
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                                MusicPlayer.getInstance().loadTrack("g2", -1);
                                if (MusicPlayer.getInstance().playing) {
                                    MusicPlayer.getInstance().startPlayback();
                                }
                                break;
                            case 6:
                            case 7:
                                MusicPlayer.getInstance().loadTrack("g3", -1);
                                if (MusicPlayer.getInstance().playing) {
                                    MusicPlayer.getInstance().startPlayback();
                                }
                                break;
                            default:
                                break;
                        }
                        break;

                    case 3:
                        that.loadTowerSprites();
                        break;

                    case 4:
                        try {
                            that.numberFont = GraphicsUtil.loadImage(that.numberFont, "/num_money.png");
                            that.numberImage = GraphicsUtil.loadImage(that.numberImage, "/num_hp.png");
                            that.cursorImage = GraphicsUtil.loadImage(that.cursorImage, "/cursor.png");
                            that.arrowImage = GraphicsUtil.loadImage(that.arrowImage, "/entrance_arrow.png");
                            that.bannerImage = GraphicsUtil.loadImage(that.bannerImage, "/arrow.png");
                            that.backgroundTile = GraphicsUtil.loadImage(that.backgroundTile, "/p2.png");
                            that.panelImage = GraphicsUtil.loadImage(that.panelImage, "/p4.png");
                            that.flyImage = GraphicsUtil.loadImage(that.flyImage, "/fly.png");
                            that.manImage = GraphicsUtil.loadImage(that.manImage, "/man.png");
                            that.tankImage = GraphicsUtil.loadImage(that.tankImage, "/tk.png");
                            that.bossTankImage = GraphicsUtil.loadImage(that.bossTankImage, "/bosstk.png");
                            that.bossPlaneImage = GraphicsUtil.loadImage(that.bossPlaneImage, "/bossplane.png");
                            that.bossSoldierImage = GraphicsUtil.loadImage(that.bossSoldierImage, "/bosssoldier.png");
                            that.smallIconMale = GraphicsUtil.loadImage(that.smallIconMale, "/rongyuiconm.png");
                            that.smallIconFemale = GraphicsUtil.loadImage(that.smallIconFemale, "/rongyuicons.png");
                            that.moneyIcon = GraphicsUtil.loadImage(that.moneyIcon, "/money.png");
                            // Map 1 gets a single card in state 0; maps above 1 keep cards already
                            // set, or take the profile's list.
                            if (that.mapArea == 0) {
                                that.cards = null;
                            } else if (that.mapArea == 1) {
                                if (that.cards == null) {
                                    that.cards = new TacticalSkill[1];
                                    that.cards[0] = new TacticalSkill(0, 0, 0, 0, that);
                                    that.cards[0].setState(0);
                                }
                            } else if (that.cards == null) {
                                that.cards = that.host.profileScreen.cardList;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 5:
                        if (that.pendingReset) {
                            that.restoreSave();
                            that.pendingReset = false;
                        }
                        // Step 5 writes 0 and the increment below leaves loadStep at 1; resetGame
                        // and onExit put it back to 0.
                        that.setScreen(1);
                        that.loadStep = 0;
                        break;

                    default:
                        break;
                }
                that.loadStep++;
                return;
            }

            default:
                return;
        }
        // Reached only from case 11, where the result overlay advances.
        if (transitionStep < 15) {
            transitionStep++;
            return;
        }
        transitionStep = 15;
    }

    private void updateEntities() {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return;
        }
        totalTicks++;
        switch (screen) {
            case 1:
                if (waveRunning) {
                    // Upgrades progress and burning units lose a twentieth of max health on each
                    // call, only while a wave runs.
                    for (int fi = 0; fi < towerList.items.size; fi++) {
                        Projectile tower;
                        if ((tower = (Projectile) towerList.getItem(fi)).upgrading) {
                            tower.tickUpgrade();
                        }
                    }
                    for (int fi = 0; fi < monsterList.items.size; fi++) {
                        PlaneEnemy m;
                        if ((m = (PlaneEnemy) monsterList.getItem(fi)).hasFire) {
                            m.onHit(m.maxHealth / 20, null);
                        }
                    }
                }
                break;
            default:
                break;
        }
        GameCanvas2 that = this;
        // Cards update only in battle with a wave running.
        if (waveRunning && that.cards != null && that.screen == 1) {
            for (int fi = 0; fi < that.cards.length; fi++) {
                if (that.cards[fi] != null) {
                    that.cards[fi].update();
                }
            }
        }
    }

    private void updateMonsters() {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        // Once the base is at 0 nothing moves.
        if (baseHp <= 0) {
            return;
        }
        for (int fi = 0; fi < monsterList.count(); fi++) {
            PlaneEnemy monster;
            if ((monster = (PlaneEnemy) monsterList.getItem(fi)).isDead) {
                // A dead unit stays for 15 more calls before it is removed.
                if (monster.deathFrame < 15) {
                    monster.deathFrame++;
                } else {
                    monsterList.removeItem(monster);
                }
                continue;
            }
            boolean reached;
            moveStep: {
                // A stunned unit stands still until animPhase reaches stunEndPhase.
                if (monster.isStunned) {
                    if (monster.stunEndPhase > PlaneEnemy.game.animPhase) {
                        reached = false;
                        break moveStep;
                    }
                    monster.isStunned = false;
                }
                if (monster.hasSmoke) {
                    // Smoke stretches each step by 100 / (100 - slowPercent). For example, 50
                    // doubles the step time. At 100 it becomes a freeze.
                    if (monster.slowPercent == 100) {
                        monster.duration = monster.totalTime * 100;
                        monster.isStunned = true;
                        monster.stunEndPhase = 10000;
                    } else if (monster.slowPercent == 0) {
                        monster.duration = monster.totalTime;
                    } else {
                        monster.duration = monster.totalTime * 100 / (100 - monster.slowPercent);
                    }
                    // When smokeTime passes, the step time returns to normal.
                    if (monster.smokeTime <= PlaneEnemy.game.animPhase) {
                        monster.hasSmoke = false;
                        monster.duration = monster.totalTime;
                    }
                }
                if (monster.hasFire && monster.fireTime <= PlaneEnemy.game.animPhase) {
                    monster.hasFire = false;
                }
                boolean atExit = false;
                // The exit list ends at the first (0, 0) entry.
                for (int exit = 0; exit < exitCols.length && (exitRows[exit] != 0 || exitCols[exit] != 0); exit++) {
                    if (monster.cellCol == exitCols[exit] && monster.cellRow == exitRows[exit]) {
                        atExit = true;
                        break;
                    }
                }
                if (atExit) {
                    monster.reachedBase = true;
                    reached = true;
                } else {
                    long now;
                    // Moves one pixel per duration milliseconds since the last call, keeping
                    // leftovers: with duration 40, 100 ms gives 2 pixels and 20 over; another 100
                    // ms gives 2 more, the leftover reaches 40 and adds a third pixel.
                    long steps = ((now = System.currentTimeMillis()) - monster.lastMoveTime) / monster.duration;
                    monster.moveRemainder += (now - monster.lastMoveTime) % monster.duration;
                    if (monster.moveRemainder >= monster.duration) {
                        steps += 1L;
                        monster.moveRemainder = 0L;
                    }
                    monster.lastMoveTime = now;
                    int step = (int) steps;
                    // A unit more than a tile outside the map bounds is marked dead.
                    if (monster.position.x >= PlaneEnemy.game.offsetX - tileSize) {
                        if (monster.position.x <= tileSize * (PlaneEnemy.game.mapCols + 1)) {
                            if (monster.position.y >= PlaneEnemy.game.offsetY - tileSize) {
                                if (monster.position.y > tileSize * (PlaneEnemy.game.mapRows + 1)) {
                                    monster.isDead = true;
                                }
                            } else {
                                monster.isDead = true;
                            }
                        } else {
                            monster.isDead = true;
                        }
                    } else {
                        monster.isDead = true;
                    }
                    // A pending turn fires turnDelay milliseconds after turnStart; turnDirection 4
                    // means no turn pending.
                    if (monster.turnDelay > 0 && monster.turnStart + monster.turnDelay <= System.currentTimeMillis()) {
                        monster.setState(monster.turnDirection);
                        monster.turnDelay = 0;
                        monster.turnDirection = 4;
                    }
                    // While a turn is pending the step shrinks to two thirds, and below the unit
                    // moves along both its state and its coming direction.
                    if (monster.turnDirection != 4) {
                        step = (step << 1) / 3;
                    }
                    monster.stepCounter += step;
                    // Each run of 20 pixels is trimmed to end exactly at 20: from 18, a step of 5
                    // becomes 2 and the counter restarts.
                    if (monster.stepCounter >= 20) {
                        step -= monster.stepCounter - 20;
                        monster.stepCounter = 0;
                    }
                    if (PlaneEnemy.animation != null) {
                        // The animation frame advances on every call, and movement needs the
                        // shared animation to be loaded.
                        int frames = PlaneEnemy.animation.getFrameCount(monster.frameIndex);
                        monster.animIndex = (monster.animIndex + 1) % frames;
                        switch (monster.state) {
                            case 0:
                                monster.setY(monster.position.y - step);
                                break;
                            case 1:
                                monster.setX(monster.position.x + step);
                                break;
                            case 2:
                                monster.setY(monster.position.y + step);
                                break;
                            case 3:
                                monster.setX(monster.position.x - step);
                                break;
                            default:
                                break;
                        }
                        switch (monster.turnDirection) {
                            case 0:
                                monster.setY(monster.getY() - step);
                                break;
                            case 1:
                                monster.setX(monster.getX() + step);
                                break;
                            case 2:
                                monster.setY(monster.getY() + step);
                                break;
                            case 3:
                                monster.setX(monster.getX() - step);
                                break;
                            default:
                                break;
                        }
                    }
                    // Cell from the screen position minus the scroll.
                    int col = (monster.getX() - PlaneEnemy.game.offsetX) / tileSize;
                    int row = (monster.getY() - PlaneEnemy.game.offsetY) / tileSize;
                    // The path logic runs only when the unit enters a new cell. cellCol and
                    // cellRow hold its current column and row.
                    if (col != monster.cellCol) {
                        // When the column changes only cellCol is updated; cellRow changes only on
                        // a move within the same column.
                        monster.cellCol = col;
                    } else {
                        if (row == monster.cellRow) {
                            reached = false;
                            break moveStep;
                        }
                        monster.cellRow = row;
                    }
                    // Planes turn only on the centre row or column or when lined up with exit 0:
                    // lined up with the exit column while moving sideways they turn to 2, lined up
                    // with its row while moving vertically they turn to 1, and on a centre line
                    // they may turn a quarter depending on which side the exit lies.
                    if (monster.unitType == 2) {
                        // flying units head for the first exit
                        int dir = monster.state;
                        int exitCol = exitCols[0];
                        int exitRow = exitRows[0];
                        int newDir;
                        if (monster.cellCol == mapCols / 2 || monster.cellRow == mapRows / 2 || exitCol == monster.cellCol || exitRow == monster.cellRow) {
                            if (exitCol == monster.cellCol && (dir == 2 || dir == 0)) {
                                newDir = dir;
                            } else if (exitRow == monster.cellRow && (dir == 3 || dir == 1)) {
                                newDir = dir;
                            } else if (exitCol == monster.cellCol || exitRow == monster.cellRow) {
                                if (dir != 3 && dir != 2) {
                                    newDir = (dir + 1) % 4;
                                } else {
                                    newDir = (dir + 3) % 4;
                                }
                            } else if (exitCol != monster.cellCol && exitRow != monster.cellRow) {
                                if (mapRows / 2 == monster.cellRow && (dir == 3 || dir == 1)) {
                                    newDir = dir;
                                } else if (mapCols / 2 == monster.cellCol && (dir == 0 || dir == 2)) {
                                    newDir = dir;
                                } else if (exitCol == mapCols || exitCol == 0) {
                                    newDir = dir;
                                } else {
                                    if (mapRows / 2 == monster.cellRow) {
                                        if (exitCol > monster.cellCol) {
                                            dir = (dir + 3) % 4;
                                        } else {
                                            dir = (dir + 1) % 4;
                                        }
                                    } else if (mapCols / 2 == monster.cellCol) {
                                        if (exitRow > monster.cellRow) {
                                            dir = (dir + 1) % 4;
                                        } else {
                                            dir = (dir + 3) % 4;
                                        }
                                    }
                                    newDir = dir;
                                }
                            } else {
                                newDir = dir;
                            }
                        } else {
                            newDir = dir;
                        }
                        monster.setState(newDir);
                    } else if (monster.turnDirection == 4) {
                        // ground units follow path tiles (type 1)
                        int dir = monster.state;
                        // Ground units try ahead, then a right turn, then a left turn; after three
                        // failures dir is back where it started, so a unit never reverses. Cells
                        // outside the map count as path, so a unit at the edge walks on until it
                        // is marked dead beyond the map.
                        for (int attempt = 0; attempt < 3; attempt++) {
                            int nextCol = monster.cellCol;
                            int nextRow = monster.cellRow;
                            if (dir == 0) {
                                nextRow--;
                            } else if (dir == 2) {
                                nextRow++;
                            } else if (dir == 3) {
                                nextCol--;
                            } else if (dir == 1) {
                                nextCol++;
                            }
                            short tile;
                            if (nextRow * mapCols + nextCol >= terrain.length) {
                                tile = 1;
                            } else if (nextRow * mapCols + nextCol < mapCols * mapRows && nextRow * mapCols + nextCol >= 0) {
                                tile = terrain[nextRow * mapCols + nextCol];
                            } else {
                                tile = 1;
                            }
                            if ((tile & 0xf) == 1) {
                                break;
                            }
                            if (attempt == 0) {
                                dir = (dir + 1) % 4;
                            } else if (attempt == 1) {
                                dir = (dir + 2) % 4;
                            } else {
                                dir = (dir + 5) % 4;
                            }
                        }
                        if (dir != monster.state) {
                            // The turn waits a random tileSize/2 to tileSize - 1 step times in
                            // milliseconds: with tileSize 24 that is 12 to 23 times duration. A 0
                            // result becomes 1, since 0 means no pending turn.
                            int delay = Math.abs(PlaneEnemy.game.random.nextInt()) % tileSize / 2 + tileSize / 2;
                            monster.turnDelay = monster.duration * delay;
                            if (monster.turnDelay == 0) {
                                monster.turnDelay = 1;
                            }
                            monster.turnStart = System.currentTimeMillis();
                            monster.turnDirection = dir;
                        }
                    }
                    reached = false;
                }
            }
            // An escaping unit clears the map's watched goal flag, costs the wave's baseDamage in
            // base HP, never below 0, and is removed; at 0 the lose screen opens.
            if (reached) {
                switch (mapArea) {
                    case 1:
                        if (monster.isStealth) {
                            noStealthEscaped = false;
                        }
                        break;
                    case 5:
                        if (monster.unitType == 2) {
                            noPlaneEscaped = false;
                        }
                        break;
                    case 6:
                        if (waveTable[stageIndex].count <= 3) {
                            noBossEscaped = false;
                        }
                        break;
                    case 7:
                        if (monster.unitType == 1) {
                            noTankEscaped = false;
                        }
                        break;
                    case 8:
                        noneEscaped = false;
                        break;
                    default:
                        break;
                }
                if (baseHp >= waveTable[stageIndex].baseDamage) {
                    GraphicsUtil.log(new StringBuffer()
                            .append("特定单位对基地的伤害=")
                            .append(waveTable[stageIndex].baseDamage).toString());
                    baseHp -= waveTable[stageIndex].baseDamage;
                } else {
                    baseHp = 0;
                }
                // An escaping unit is removed at once and never goes through the death frames.
                monsterList.removeItem(monster);
                if (baseHp <= 0) {
                    setScreen(11);
                    return;
                }
            }
        }
    }

    private void updateTowers() {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return;
        }
        // Each tower refreshes its targets once per tick while a wave runs.
        for (int fi = 0; fi < towerList.items.size; fi++) {
            ((Projectile) towerList.getItem(fi)).updateTargets();
        }
    }

    private void updateProjectiles() {
        if (integrityTag1 != SplashCanvas.keyTable[1]) {
            return;
        }
        Component item;
        for (int fi = 0; fi < projectileList.count() && (item = projectileList.getItem(fi)) != null; fi++) {
            WeaponEffect effect;
            // Finished shots are removed and exploding ones are skipped.
            if ((effect = (WeaponEffect) item).done) {
                projectileList.removeItem(effect);
                continue;
            }
            if (effect.exploding) {
                continue;
            }
            switch (effect.tower.kind) {
                // Kind 6 shots home in along a straight line: the larger axis moves speed and the
                // other speed × minor / major. With dx 30, dy 10 and speed 6 that is 6 and 2 per
                // call.
                case 6: {
                    boolean mostlyHorizontal = Math.abs(effect.target.getX() - effect.getX()) > Math.abs(effect.target.getY() - effect.getY());
                    int cross = 0;
                    if (mostlyHorizontal) {
                        if (effect.target.getX() != effect.getX()) {
                            cross = effect.speed * Math.abs(effect.target.getY() - effect.getY()) / Math.abs(effect.target.getX() - effect.getX());
                        }
                    } else if (effect.target.getY() != effect.getY()) {
                        cross = effect.speed * Math.abs(effect.target.getX() - effect.getX()) / Math.abs(effect.target.getY() - effect.getY());
                    }
                    // Heading 0 to 7 runs clockwise from left: 0 left, 1 up-left, 2 up, 3
                    // up-right, 4 right, 5 down-right, 6 down, 7 down-left.
                    if (effect.target.getX() > effect.getX()) {
                        if (effect.target.getY() > effect.getY()) {
                            effect.heading = 5;
                        } else if (effect.target.getY() < effect.getY()) {
                            effect.heading = 3;
                        } else {
                            effect.heading = 4;
                        }
                    } else if (effect.target.getX() < effect.getX()) {
                        if (effect.target.getY() > effect.getY()) {
                            effect.heading = 7;
                        } else if (effect.target.getY() < effect.getY()) {
                            effect.heading = 1;
                        } else {
                            effect.heading = 0;
                        }
                    } else if (effect.target.getY() > effect.getY()) {
                        effect.heading = 6;
                    } else {
                        effect.heading = 2;
                    }
                    switch (effect.heading) {
                        case 0:
                            effect.setX(effect.getX() - effect.speed);
                            // Each axis is clamped so the shot never passes its target.
                            if (effect.getX() < effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            break;
                        case 1:
                            effect.setX(effect.getX() - (mostlyHorizontal ? effect.speed : cross));
                            effect.setY(effect.getY() - (mostlyHorizontal ? cross : effect.speed));
                            if (effect.getX() < effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            if (effect.getY() < effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        case 2:
                            effect.setY(effect.getY() - effect.speed);
                            if (effect.getY() < effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        case 3:
                            effect.setX(effect.getX() + (mostlyHorizontal ? effect.speed : cross));
                            effect.setY(effect.getY() - (mostlyHorizontal ? cross : effect.speed));
                            if (effect.getX() > effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            if (effect.getY() < effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        case 4:
                            effect.setX(effect.getX() + effect.speed);
                            if (effect.getX() > effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            break;
                        case 5:
                            effect.setX(effect.getX() + (mostlyHorizontal ? effect.speed : cross));
                            effect.setY(effect.getY() + (mostlyHorizontal ? cross : effect.speed));
                            if (effect.getX() > effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            if (effect.getY() > effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        case 6:
                            effect.setY(effect.getY() + effect.speed);
                            if (effect.getY() > effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        case 7:
                            effect.setX(effect.getX() - (mostlyHorizontal ? effect.speed : cross));
                            effect.setY(effect.getY() + (mostlyHorizontal ? cross : effect.speed));
                            if (effect.getX() < effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            if (effect.getY() > effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 8: {
                    if (effect.target.getX() > effect.getX()) {
                        if (effect.target.getY() > effect.getY()) {
                            effect.heading = 5;
                        } else if (effect.target.getY() < effect.getY()) {
                            effect.heading = 3;
                        } else {
                            effect.heading = 4;
                        }
                    } else if (effect.target.getX() < effect.getX()) {
                        if (effect.target.getY() > effect.getY()) {
                            effect.heading = 7;
                        } else if (effect.target.getY() < effect.getY()) {
                            effect.heading = 1;
                        } else {
                            effect.heading = 0;
                        }
                    } else if (effect.target.getY() > effect.getY()) {
                        effect.heading = 6;
                    } else {
                        effect.heading = 2;
                    }
                    // Kind 8 moves one and a half times its speed on both axes when diagonal, 6
                    // for speed 4, and plain speed along a single axis.
                    int diagonal = effect.speed * 3 / 2;
                    switch (effect.heading) {
                        case 0:
                            effect.setX(effect.getX() - effect.speed);
                            if (effect.getX() < effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            break;
                        case 1:
                            effect.setX(effect.getX() - diagonal);
                            effect.setY(effect.getY() - diagonal);
                            if (effect.getX() < effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            if (effect.getY() < effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        case 2:
                            effect.setY(effect.getY() - effect.speed);
                            if (effect.getY() < effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        case 3:
                            effect.setX(effect.getX() + diagonal);
                            effect.setY(effect.getY() - diagonal);
                            if (effect.getX() > effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            if (effect.getY() < effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        case 4:
                            effect.setX(effect.getX() + effect.speed);
                            if (effect.getX() > effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            break;
                        case 5:
                            effect.setX(effect.getX() + diagonal);
                            effect.setY(effect.getY() + diagonal);
                            if (effect.getX() > effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            if (effect.getY() > effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        case 6:
                            effect.setY(effect.getY() + effect.speed);
                            if (effect.getY() > effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        case 7:
                            effect.setX(effect.getX() - diagonal);
                            effect.setY(effect.getY() + diagonal);
                            if (effect.getX() < effect.target.getX()) {
                                effect.setX(effect.target.getX());
                            }
                            if (effect.getY() > effect.target.getY()) {
                                effect.setY(effect.target.getY());
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    // Other kinds do not move here and explode once their tick count reaches
                    // lifespan.
                    if (effect.ticks >= effect.lifespan) {
                        effect.exploding = true;
                    }
                    break;
            }
            effect.ticks++;
            // Any shot closer than its speed to the target on both axes explodes.
            if (Math.abs(effect.target.getX() - effect.getX()) < effect.speed && Math.abs(effect.target.getY() - effect.getY()) < effect.speed) {
                effect.exploding = true;
            }
            // Damage and splash are dealt in the call where the explosion starts, and only then,
            // because later calls skip exploding shots.
            if (effect.exploding) {
                // The shooting tower is passed to onHit, while tactics pass null.
                effect.target.onHit(effect.damage, effect.tower);
                if (effect.tower.towerData.splashRadius > 0) {
                    effect.tower.damageNearby(effect.target, effect.tower.towerData.splashRadius);
                }
            }
        }
    }

    /**
     * Reads a resource into a 30720-byte buffer, read by read until it ends. A missing file
     * returns null.
     */
    private byte[] readResourceBytes(String path) {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return null;
        }
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            byte[] buffer = new byte[30720];
            int read = 0;
            int n;
            // Reads in blocks into a 30720-byte buffer; once it is full, read asks for 0 bytes,
            // gets 0 and the loop ends, so a longer file is cut at 30720 bytes. The result is
            // copied to an array of the exact length.
            while ((n = stream.read(buffer, read, buffer.length - read)) > 0) {
                read += n;
            }
            stream.close();
            byte[] data = new byte[read];
            System.arraycopy(buffer, 0, data, 0, read);
            return data;
        } catch (Exception e) {
            GraphicsUtil.log(new StringBuffer().append("读取文件错误").append(path).toString());
            return null;
        }
    }

    private void resetGame() {
        if (integrityTag6 != SplashCanvas.keyTable[6]) {
            return;
        }
        // Clears battle progress, lists, flags and the map so the next loading pass rebuilds them;
        // mapArea, money, base HP and the goal arrays are left for loadMap to set again.
        creditLines = null;
        creditY = 320 - GraphicsUtil.lineHeight;
        cardIndex = 0;
        totalTicks = 0;
        offsetX = 0;
        offsetY = 0;
        waveRunning = false;
        waveStarted = false;
        waveTick = 0;
        projectileList.clear();
        stageIndex = 0;
        monsterList.clear();
        towerList.clear();
        selectedTower = 0;
        frameTick = 0;
        towerScrollOffset = 0;
        menuCursor = 0;
        terrain = null;
        loadStep = 0;
        cards = null;
        currentLevel = 0;
        loadedConversation = -1;
        lastMapRequested = -1;
        tutorialMode = false;
        mustUpgradeMortar = false;
        mustUpgradeAntiAir = false;
        scrollRow = 0;
        messageX = 240;
        messageShowing = false;
        noneEscaped = true;
        noTankEscaped = true;
        noBossEscaped = true;
        noPlaneEscaped = true;
        noStealthEscaped = true;
        waveDelay = 0;
    }

    private boolean loadMonsterTypes(String fileName) {
        if (integrityTag3 != SplashCanvas.keyTable[3]) {
            return false;
        }
        byte[] data;
        if ((data = readResourceBytes(new StringBuffer().append("/").append(fileName).toString())) == null) {
            return false;
        }
        BitReader reader = new BitReader(data);
        // Skips a 4-byte value, a byte and a string before the count byte.
        reader.readInt(4);
        reader.readByte();
        reader.readString();
        byte count = reader.readByte();
        monsterTypes = new FrameHeader[count];
        for (int fi = 0; fi < count; fi++) {
            monsterTypes[fi] = new FrameHeader();
            monsterTypes[fi].read(reader);
        }
        return true;
    }

    /**
     * Reads the tower type table and applies the player's power, rate and range upgrades from
     * Score.upgradeTable.
     */
    private boolean loadTowerTypes(String fileName) {
        if (integrityTag7 != SplashCanvas.keyTable[7]) {
            return false;
        }
        byte[] data;
        if ((data = readResourceBytes(new StringBuffer().append("/").append(fileName).toString())) == null) {
            return false;
        }
        BitReader reader;
        (reader = new BitReader(data)).readInt(4);
        reader.readByte();
        byte count = reader.readByte();
        towerTypes = new Constants[count];
        for (int fi = 0; fi < count; fi++) {
            towerTypes[fi] = new Constants();
            towerTypes[fi].read(reader);
            if (Score.powerLevel != 0) {
                // Each Score level above 0 picks a row of Score.upgradeTable, whose columns 1, 2
                // and 3 give the percentage for damage, interval and range; it is applied to every
                // level's value.
                int bonus = Score.upgradeTable[Score.powerLevel - 1][1];
                for (int lv = 0; lv < towerTypes[fi].table[Constants.DAMAGE].length; lv++) {
                    towerTypes[fi].table[Constants.DAMAGE][lv] = GraphicsUtil.applyPercent(towerTypes[fi].table[Constants.DAMAGE][lv], bonus);
                }
            }
            if (Score.rateLevel != 0) {
                int bonus = Score.upgradeTable[Score.rateLevel - 1][2];
                for (int lv = 0; lv < towerTypes[fi].table[Constants.INTERVAL].length; lv++) {
                    towerTypes[fi].table[Constants.INTERVAL][lv] = GraphicsUtil.applyPercent(towerTypes[fi].table[Constants.INTERVAL][lv], bonus);
                }
            }
            if (Score.rangeLevel != 0) {
                int bonus = Score.upgradeTable[Score.rangeLevel - 1][3];
                for (int lv = 0; lv < towerTypes[fi].table[Constants.RANGE].length; lv++) {
                    towerTypes[fi].table[Constants.RANGE][lv] = GraphicsUtil.applyPercent(towerTypes[fi].table[Constants.RANGE][lv], bonus);
                }
            }
        }
        return true;
    }

    private boolean loadMap(byte[] data) {
        if (integrityTag2 != SplashCanvas.keyTable[2]) {
            return false;
        }
        if (data == null) {
            return false;
        }
        BitReader reader = new BitReader(data);
        // The file is read in a fixed order: header values, two skipped strings, starting money
        // and base HP, the tower and unit file names, two tile sheets each with a column count,
        // the map size, one 2-byte value per cell, then the wave records.
        reader.readInt(4);
        reader.readByte();
        reader.readString();
        reader.readString();
        // Starting money and base HP from the file; the record checks below may add to the money.
        money = reader.readInt(2);
        baseMaxHp = baseHp = reader.readInt(2);
        String towerFile = reader.readString();
        GraphicsUtil.log(new StringBuffer().append("塔文件").append(towerFile).toString());
        // The tower and unit tables load from the files the map names, before the tile sheets.
        loadTowerTypes(towerFile);
        String monsterFile = reader.readString();
        GraphicsUtil.log(new StringBuffer().append("兵文件").append(monsterFile).toString());
        loadMonsterTypes(monsterFile);
        reader.readInt(2);
        String tileFileA = reader.readString();
        try {
            tileSheetA = GraphicsUtil.loadImage(tileSheetA, new StringBuffer().append("/").append(tileFileA).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.readByte();
        byte colsA;
        tileColsA = colsA = reader.readByte();
        // tileSize is the sheet width over its columns: 192 pixels in 8 columns gives 24.
        tileSize = tileSheetA.getWidth() / colsA;
        String tileFileB = reader.readString();
        try {
            tileSheetB = GraphicsUtil.loadImage(tileSheetB, new StringBuffer().append("/").append(tileFileB).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.readByte();
        tileColsB = reader.readByte();
        reader.readInt(2);
        mapRows = reader.readInt(2);
        mapCols = reader.readInt(2);
        reader.readByte();
        terrain = new short[mapRows * mapCols];
        int spawnCount = 0;
        int exitCount = 0;
        spawnRows = new int[5];
        spawnCols = new int[5];
        exitRows = new int[5];
        exitCols = new int[5];
        // Scans cells for entrances (type 4) and exits (type 5), at most five of each.
        for (int fi = 0; fi < terrain.length; fi++) {
            terrain[fi] = (short) reader.readInt(2);
            // tile type 4 marks an entrance, 5 an exit
            if ((terrain[fi] & 0xf) == 4) {
                spawnRows[spawnCount] = fi / mapCols;
                spawnCols[spawnCount] = fi % mapCols;
                int row = spawnRows[spawnCount];
                int col = spawnCols[spawnCount];
                // An entrance is pushed one cell off its edge, tested top, left, bottom, right in
                // that order, so a corner takes the first match; an entrance inside the map stays
                // put. Row 0 column 3 becomes row -1.
                switch (row == 0 ? 0 : col == 0 ? 1 : row == mapRows - 1 ? 2 : col == mapCols - 1 ? 3 : 4) {
                    case 0:
                        spawnRows[spawnCount]--;
                        break;
                    case 1:
                        spawnCols[spawnCount]--;
                        break;
                    case 2:
                        spawnRows[spawnCount]++;
                        break;
                    case 3:
                        spawnCols[spawnCount]++;
                        break;
                    default:
                        break;
                }
                spawnCount++;
            }
            if ((terrain[fi] & 0xf) == 5) {
                exitRows[exitCount] = fi / mapCols;
                exitCols[exitCount] = fi % mapCols;
                exitCount++;
            }
        }
        byte waveCount = reader.readByte();
        waveTable = new WaveInfo[waveCount];
        // Each wave record keeps formation, count, health, unit type, speed divisor, reward, lane
        // mode and base damage; the other fields are read and dropped.
        for (int fi = 0; fi < waveCount; fi++) {
            waveTable[fi] = new WaveInfo();
            WaveInfo wave = waveTable[fi];
            reader.readInt(2);
            wave.formation = reader.readByte();
            wave.count = reader.readByte();
            wave.health = reader.readInt(4);
            reader.readInt(2);
            reader.readInt(2);
            reader.readInt(2);
            reader.readByte();
            wave.monsterType = reader.readByte();
            wave.speedDivisor = reader.readInt(1);
            wave.reward = reader.readInt(1);
            wave.laneMode = reader.readByte();
            reader.readByte();
            wave.baseDamage = reader.readByte();
        }
        stageIndex = 0;
        waveTick = 0;
        if (towerList != null) {
            // Reading a map empties the tower and unit lists and starts from wave 0.
            towerList.clear();
        }
        if (monsterList != null) {
            monsterList.clear();
        }
        // The cursor starts near the field centre: with tileSize 24 it is column 5 and row 5, at
        // pixels 120 and 120.
        cameraX = 240 / tileSize / 2 * tileSize;
        cameraY = 270 / tileSize / 2 * tileSize;
        byte[] records;
        // Slots 0, 3 and 15 of record 6 add 5, 5 and 10 to the starting money.
        if ((records = RecordStoreUtil.readRecord("mapInfor", 6, 0, 0))[0] == 1) {
            money += 5;
        }
        if (records[3] == 1) {
            money += 5;
        }
        if (records[15] == 1) {
            money += 10;
        }
        // The file's base HP read above is replaced here by Score.maxBaseHp.
        baseMaxHp = baseHp = Score.maxBaseHp;
        // Goal arrays match the map's mission texts; maps from 20 up get one goal and keep
        // whatever unlockedFlags held before.
        if (mapArea < 20) {
            requirementsMet = new boolean[missionTexts[mapArea].length];
            unlockedFlags = new boolean[missionTexts[mapArea].length];
        } else {
            requirementsMet = new boolean[1];
        }
        // Goals already earned in the saved records start met and revealed.
        if (records[0] == 1 && mapArea == 0) {
            unlockedFlags[1] = true;
            requirementsMet[1] = true;
        }
        if (records[3] == 1 && mapArea == 1) {
            unlockedFlags[1] = true;
            requirementsMet[1] = true;
        }
        if (records[15] == 1 && mapArea == 5) {
            unlockedFlags[2] = true;
            requirementsMet[2] = true;
        }
        return true;
    }

    private synchronized boolean loadScreenImages(int mode) {
        if (integrityTag5 != SplashCanvas.keyTable[5]) {
            return false;
        }
        try {
            // Loads what the new screen draws; setScreen changes screens only on true, and an
            // exception gives false.
            switch (mode) {
                case 2:
                    portraitBo = GraphicsUtil.loadImage(portraitBo, "/conversation/bl.png");
                    portraitSu = GraphicsUtil.loadImage(portraitSu, "/conversation/sj.png");
                    portraitDe = GraphicsUtil.loadImage(portraitDe, "/conversation/dj.png");
                    portraitMengjun = GraphicsUtil.loadImage(portraitMengjun, "/conversation/mj.png");
                    portraitMengNu = GraphicsUtil.loadImage(portraitMengNu, "/conversation/xm.png");
                    break;
                case 6:
                    addMoneyImage = GraphicsUtil.loadImage(addMoneyImage, "/add_money.png");
                    upgradeBar = GraphicsUtil.loadImage(upgradeBar, "/towerlevel.png");
                    sellTag = GraphicsUtil.loadImage(sellTag, "/towersell.png");
                    if (upgradeSprite == null) {
                        upgradeSprite = new SpriteSheet("/", "tshengji", false);
                    }
                    break;
                case 10:
                    checkboxImage = GraphicsUtil.loadImage(checkboxImage, "/checkbox.png");
                    break;
                case 11:
                    loseImage = GraphicsUtil.loadImage(loseImage, "/result/lose.png");
                    break;
                case 12:
                    winImage = GraphicsUtil.loadImage(winImage, "/result/win.png");
                    break;
                case 13:
                    // With no cards screen 13 opens without loading anything; otherwise card names
                    // are gathered into an array sized by the profile's card count.
                    if (cards != null && cards.length != 0) {
                        cardNames = new String[host.profileScreen.cardCount];
                        for (int fi = 0; fi < cards.length; fi++) {
                            cardNames[fi] = cards[fi].getName();
                        }
                        break;
                    }
                    return true;
                case 14:
                    victoryImage = GraphicsUtil.loadImage(victoryImage, "/result/tg.png");
                    creditLines = GraphicsUtil.wrapText(readTextResource("/result/tg.txt"), GraphicsUtil.font, 230);
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void onDialogResult(int dialog, int button) {
        if (integrityTag2 != SplashCanvas.keyTable[2]) {
            return;
        }
        // Dialog 1 is the sell confirmation, 3 quit and 4 restart; answer 8 confirms and 16
        // cancels, and cancelling quit or restart returns to the options menu.
        switch (dialog) {
            case 0:
                return;
            case 1:
                switch (button) {
                    case 8:
                        // The tower is sold only on answer 8, and battle resumes either way.
                        if (selectedTowerInstance != null) {
                            selectedTowerInstance.sell();
                        }
                        setScreen(1);
                        return;
                    case 16:
                        setScreen(1);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                if (button != 8 && button == 16) {
                    return;
                }
                break;
            case 3:
                if (button == 8) {
                    resetGame();
                    MusicPlayer.getInstance();
                    MusicPlayer.closePlayer();
                    switchHostState(3);
                    return;
                }
                if (button == 16) {
                    setScreen(4);
                    return;
                }
                break;
            case 4:
                if (button == 8) {
                    resetGame();
                    MusicPlayer.getInstance();
                    MusicPlayer.closePlayer();
                    host.profileScreen.restartLevel();
                    setScreen(100);
                    return;
                }
                if (button == 16) {
                    setScreen(4);
                }
                break;
            default:
                break;
        }
    }
}
