/*
 * Runs the main menu: a loading phase that fetches one batch of images per update tick, a title
 * intro animation, the scrolling menu list, a settings page, and help and about pages whose text
 * scrolls. The field `state` picks the branch that update, render and onEnter take: 0 loading, 1
 * intro, 2 menu, 3 settings, 4 help, 5 about. The host calls update to advance the load and
 * animation counters, render to paint from those counters, and onEnter to consume host.pendingKey.
 * onExit drops every image and returns to state 0, so the next entry reloads from the start. Every
 * method except the constructor returns at once unless its verify flag equals the matching
 * SplashCanvas.keyTable entry.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class passes itself as the listener for the settings reset message, but its onDialogResult
 * takes no action on the result.
 */
public final class GameMenuCanvas implements MissionData, Updatable, 
    DialogListener {

    private GameCanvas host;
    private Graphics graphics;
    /**
     * Copy of host.pendingKey for the current onEnter call; zero means no key.
     */
    private int keyAction;
    /**
     * Load tick counter for state 0. Steps 0 to 7 load images, 8 and 9 load nothing, and 10 starts
     * music and enters state 1. render also uses it to size the progress bar.
     */
    private int loadStep;
    /**
     * Intro frame from 0 to 20. render reads slotPositions at animStep - 1 and buttonPositions at
     * animStep - 7, and update stops advancing it at 20.
     */
    private int animStep;
    /**
     * Brightness of the "press any key" prompt. Starting at 0 it drops by 10 each tick and resets
     * to 255 once it falls below -255, so its absolute value dims, brightens and dims again.
     */
    private int fadeLevel;
    private Image mainBack;
    private Image titleBack;
    private Image titleNum;
    private Image titleNumAlt;
    /**
     * Decoded from the same .jt resource as titleNumAlt, but with a different byte triple passed
     * to readImage.
     */
    private Image titleDigits;
    private Image titleDigits2;
    private Image titleWord;
    /**
     * Each fire image holds two frames side by side. render draws the left half at one tower
     * position and the right half at the other.
     */
    private Image fireFrame1;
    private Image fireFrame2;
    private Image fireFrame3;
    private Image mainFrame;
    private Image wordImage1;
    private Image wordImage2;
    private Image wordBack1;
    private Image wordBack2;

    private int state = 0;
    /**
     * Twenty (x, y) entries, one for each intro step from 1 to 20, giving where titleBack is drawn
     * with anchor 24.
     */
    private final int[][] slotPositions = {{27, 5}, {89, 5}, {181, 5}, {197, 5}, {190, 5}, {190, 5}, {190, 5}, {190, 5}, {190, 5}, {190, 5}, {190, 5}, {190, 5}, {190, 5}, {190, 5}, {190, 12}, {190, 4}, {190, 16}, {190, 11}, {190, 13}, {190, 13}};
    /**
     * Fourteen entries for intro steps 7 to 20, giving where titleWord is drawn with anchor 40.
     */
    private final int[][] buttonPositions = {{184, 16}, {184, 65}, {184, 95}, {184, 111}, {184, 114}, {184, 111}, {184, 114}, {184, 111}, {184, 118}, {184, 110}, {184, 122}, {184, 117}, {184, 119}, {184, 119}};
    private final int[][] cannonPositions = {{160, 10}, {160, 14}};
    private final int[] warningPosition = {161, 12};
    private final int[] hintPosition = {161, 12};
    /**
     * The first pair places the left half of fireFrame1 and the second pair its right half, both
     * at step 15.
     */
    private final int[][] leftTowerPositions = {{55, 21}, {223, 25}};
    /**
     * Positions for the two halves of fireFrame2 at step 16.
     */
    private final int[][] rightTowerPositions = {{33, 20}, {228, 22}};
    /**
     * Positions for the two halves of fireFrame3 at step 17.
     */
    private final int[][] farTowerPositions = {{28, 18}, {236, 17}};
    private final int[] fireBarPosition = {170, 0};
    /**
     * Top-left corner of the menu frame. The dark backing rectangle starts 2 pixels inside it.
     */
    private final int[] menuPosition = {72, 138};
    /**
     * Position of the first item background. Each later item sits 26 pixels lower.
     */
    private final int[] menuItemOrigin = {85, 145};
    /**
     * Position of the first item's label slice, also spaced 26 pixels per item.
     */
    private final int[] menuTextOrigin = {93, 150};
    /**
     * Selected menu row from 0 to 5. It wraps at both ends.
     */
    private int menuIndex = 0;
    /**
     * Selected settings row, 0 or 1. It flips with 1 - settingIndex.
     */
    private int settingIndex = 0;
    /**
     * The shown code reads only the length of this array. It gives the item count, and its order
     * matches the selection switch in onEnter and the six bands of the word images.
     */
    private final String[] menuItems = {"历史再现", "战役下载", "设置", "帮助", "关于", "退出"};
    /**
     * Drawn as text. Row 1 gets an on or off suffix that follows the music state.
     */
    private final String[] settingsItems = {"初始化", "声音:"};
    /**
     * Shared message box. When visible it gets keys first and is painted last.
     */
    private MessageBox messageBox;
    private String[] helpLines;
    private String[] aboutLines;
    /**
     * Text origin (x, y) for the help page. y starts one line above the bottom and drops 2 pixels
     * per frame.
     */
    private int[] helpScroll = {10, 320 - GraphicsUtil.lineHeight};
    /**
     * Same layout as helpScroll, used for the about page.
     */
    private int[] aboutScroll = {10, 320 - GraphicsUtil.lineHeight};

    // Integrity values; each action runs only if its value matches SplashCanvas.keyTable.
    public static int verifyFlag14 = 32459;
    public static int verifyFlag15 = 39408;
    public static int verifyFlag16 = 54453;
    public static int verifyFlag17 = 232;

    /**
     * Only the message box is built here. Images load later, step by step, through update in state
     * 0.
     */
    public GameMenuCanvas(GameCanvas host) {
        this.host = host;
        messageBox = new MessageBox();
    }

    /**
     * Paints the branch for the current state. The message box is drawn after the state content so
     * it overlays every screen.
     */
    public final void render(Graphics g) {
        if (verifyFlag16 != SplashCanvas.keyTable[16]) {
            return;
        }
        graphics = g;
        switch (state) {
            case 0:
                // The division runs first, so the bar moves in steps of maxProgress/10 per load step.
                // For example, maxProgress 20 at step 4 gives 8.
                LoadingScreen.getInstance().setProgress(LoadingScreen.maxProgress / 10 * loadStep);
                LoadingScreen.getInstance().draw(graphics);
                break;

            case 1:
                GameMenuCanvas menu = this;
                // The screen is cleared before the background each frame, so intro pieces from
                // earlier steps do not linger.
                clearScreen();
                graphics.drawImage(menu.mainBack, 0, 0, 0);

                // animStep 0 shows only the background. Steps 1 to 6 slide titleBack, and steps 7
                // to 12 add titleWord. For example, step 9 uses slotPositions[8] and
                // buttonPositions[2].
                switch (menu.animStep) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        menu.graphics.drawImage(menu.titleBack, menu.slotPositions[menu.animStep - 1][0], menu.slotPositions[menu.animStep - 1][1], 24);
                        break;

                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        menu.graphics.drawImage(menu.titleBack, menu.slotPositions[menu.animStep - 1][0], menu.slotPositions[menu.animStep - 1][1], 24);
                        menu.graphics.drawImage(menu.titleWord, menu.buttonPositions[menu.animStep - 7][0], menu.buttonPositions[menu.animStep - 7][1], 40);
                        break;

                    case 13:
                        // Step 13 repeats the step 12 title layout and overlays a white band and
                        // two white triangles as a flash.
                        menu.graphics.drawImage(menu.titleBack, menu.slotPositions[12][0], menu.slotPositions[12][1], 24);
                        menu.graphics.drawImage(menu.titleWord, menu.buttonPositions[6][0], menu.buttonPositions[6][1], 40);
                        menu.graphics.setColor(16777215);
                        menu.graphics.fillRect(0, 214, 240, 76);
                        menu.graphics.fillTriangle(0, 124, 118, 0, 0, 261);
                        menu.graphics.fillTriangle(23, 209, 118, 0, 234, 0);
                        break;

                    case 14:
                        menu.graphics.drawImage(menu.titleBack, menu.slotPositions[13][0], menu.slotPositions[13][1], 24);
                        menu.graphics.drawImage(menu.titleWord, menu.buttonPositions[7][0], menu.buttonPositions[7][1], 40);
                        // From step 14 each step adds its own extra pieces on top of the title:
                        // digits, fire halves, or the number images.
                        menu.graphics.drawImage(menu.titleDigits2, menu.fireBarPosition[0], menu.fireBarPosition[1], 24);
                        break;

                    case 15:
                        menu.graphics.drawImage(menu.titleBack, menu.slotPositions[14][0], menu.slotPositions[14][1], 24);
                        menu.graphics.drawImage(menu.titleWord, menu.buttonPositions[8][0], menu.buttonPositions[8][1], 40);
                        menu.graphics.drawImage(menu.titleDigits, menu.warningPosition[0], menu.warningPosition[1], 24);
                        // Splits fireFrame1 at width >> 1. The region from x 0 goes to the first
                        // position, and the region from x width >> 1 goes to the second.
                        GraphicsUtil.drawRegion(menu.graphics, menu.leftTowerPositions[0][0], menu.leftTowerPositions[0][1], menu.fireFrame1, 0, 0, menu.fireFrame1.getWidth() >> 1, menu.fireFrame1.getHeight(), 24);
                        GraphicsUtil.drawRegion(menu.graphics, menu.leftTowerPositions[1][0], menu.leftTowerPositions[1][1], menu.fireFrame1, menu.fireFrame1.getWidth() >> 1, 0, menu.fireFrame1.getWidth() >> 1, menu.fireFrame1.getHeight(), 24);
                        break;

                    case 16:
                        menu.graphics.drawImage(menu.titleBack, menu.slotPositions[15][0], menu.slotPositions[15][1], 24);
                        // The cannon images appear only at step 16 and step 18, each at its own
                        // entry of cannonPositions.
                        menu.graphics.drawImage(menu.titleNumAlt, menu.cannonPositions[0][0], menu.cannonPositions[0][1], 24);
                        menu.graphics.drawImage(menu.titleWord, menu.buttonPositions[9][0], menu.buttonPositions[9][1], 40);
                        GraphicsUtil.drawRegion(menu.graphics, menu.rightTowerPositions[0][0], menu.rightTowerPositions[0][1], menu.fireFrame2, 0, 0, menu.fireFrame2.getWidth() >> 1, menu.fireFrame2.getHeight(), 24);
                        GraphicsUtil.drawRegion(menu.graphics, menu.rightTowerPositions[1][0], menu.rightTowerPositions[1][1], menu.fireFrame2, menu.fireFrame2.getWidth() >> 1, 0, menu.fireFrame2.getWidth() >> 1, menu.fireFrame2.getHeight(), 24);
                        break;

                    case 17:
                        menu.graphics.drawImage(menu.titleBack, menu.slotPositions[16][0], menu.slotPositions[16][1], 24);
                        menu.graphics.drawImage(menu.titleWord, menu.buttonPositions[10][0], menu.buttonPositions[10][1], 40);
                        GraphicsUtil.drawRegion(menu.graphics, menu.farTowerPositions[0][0], menu.farTowerPositions[0][1], menu.fireFrame3, 0, 0, menu.fireFrame3.getWidth() >> 1, menu.fireFrame3.getHeight(), 24);
                        GraphicsUtil.drawRegion(menu.graphics, menu.farTowerPositions[1][0], menu.farTowerPositions[1][1], menu.fireFrame3, menu.fireFrame3.getWidth() >> 1, 0, menu.fireFrame3.getWidth() >> 1, menu.fireFrame3.getHeight(), 24);
                        break;

                    case 18:
                        menu.graphics.drawImage(menu.titleBack, menu.slotPositions[17][0], menu.slotPositions[17][1], 24);
                        menu.graphics.drawImage(menu.titleNumAlt, menu.cannonPositions[1][0], menu.cannonPositions[1][1], 24);
                        menu.graphics.drawImage(menu.titleWord, menu.buttonPositions[11][0], menu.buttonPositions[11][1], 40);
                        break;

                    case 19:
                        menu.graphics.drawImage(menu.titleBack, menu.slotPositions[18][0], menu.slotPositions[18][1], 24);
                        menu.graphics.drawImage(menu.titleNum, menu.hintPosition[0], menu.hintPosition[1], 24);
                        menu.graphics.drawImage(menu.titleWord, menu.buttonPositions[12][0], menu.buttonPositions[12][1], 40);
                        break;

                    case 20:
                        menu.graphics.drawImage(menu.titleBack, menu.slotPositions[19][0], menu.slotPositions[19][1], 24);
                        menu.graphics.drawImage(menu.titleNum, menu.hintPosition[0], menu.hintPosition[1], 24);
                        menu.graphics.drawImage(menu.titleWord, menu.buttonPositions[13][0], menu.buttonPositions[13][1], 40);
                        // The same absolute fade value fills all three channels, so the prompt
                        // pulses in gray.
                        menu.graphics.setColor(Math.abs(menu.fadeLevel), Math.abs(menu.fadeLevel), Math.abs(menu.fadeLevel));
                        menu.graphics.drawString("按任意键继续", 120, 270, 17);
                        break;

                    default:
                        break;
                }

                break;

            case 2:
                menu = this;
                // Redraws the final intro layout (step 20 entries) under the menu, so the title
                // stays visible behind the list.
                graphics.drawImage(menu.mainBack, 0, 0, 0);
                menu.graphics.drawImage(menu.titleBack, menu.slotPositions[19][0], menu.slotPositions[19][1], 24);
                menu.graphics.drawImage(menu.titleNum, menu.hintPosition[0], menu.hintPosition[1], 24);
                menu.graphics.drawImage(menu.titleWord, menu.buttonPositions[13][0], menu.buttonPositions[13][1], 40);
                menu.graphics.setColor(3355441);
                // Dark backing rectangle drawn before the frame image, 2 pixels inside its corner.
                menu.graphics.fillRect(menu.menuPosition[0] + 2, menu.menuPosition[1] + 2, 92, 162);
                menu.graphics.drawImage(menu.mainFrame, menu.menuPosition[0], menu.menuPosition[1], 20);

                for (int i = 0; i < menu.menuItems.length; ++i) {
                    menu.graphics.drawImage(menu.wordBack2, menu.menuItemOrigin[0], menu.menuItemOrigin[1] + i * 26, 20);
                    // wordImage2 is sliced into six equal horizontal bands, and item i uses band
                    // i. For example, a height of 120 gives 20-pixel bands, and item 3 starts at y
                    // 60.
                    GraphicsUtil.drawRegion(menu.graphics, menu.menuTextOrigin[0], menu.menuTextOrigin[1] + i * 26, menu.wordImage2, 0, menu.wordImage2.getHeight() / 6 * i, menu.wordImage2.getWidth(), menu.wordImage2.getHeight() / 6, 20);
                }

                // Paints the selected row again with the highlight images. The slice size comes
                // from wordImage2, so wordImage1 must share its layout.
                menu.graphics.drawImage(menu.wordBack1, menu.menuItemOrigin[0], menu.menuItemOrigin[1] + 26 * menu.menuIndex, 20);
                GraphicsUtil.drawRegion(menu.graphics, menu.menuTextOrigin[0], menu.menuTextOrigin[1] + menu.menuIndex * 26, menu.wordImage1, 0, menu.wordImage2.getHeight() / 6 * menu.menuIndex, menu.wordImage2.getWidth(), menu.wordImage2.getHeight() / 6, 20);
                break;

            case 3:
                this.drawSettings();
                break;

            case 4:
                menu = this;
                clearScreen();
                // The clip leaves out the bottom line so the scrolling text does not cover the
                // back label. The clip is then restored to the full screen.
                menu.graphics.setClip(0, 0, 240, 320 - GraphicsUtil.lineHeight);
                GraphicsUtil.drawLines(menu.graphics, menu.helpLines, GraphicsUtil.font, 16777215, menu.helpScroll[0], menu.helpScroll[1]);
                menu.graphics.setClip(0, 0, 240, 320);
                menu.helpScroll[1] -= 2;

                // Restarts the scroll once the last line has passed above y 30. For example, a
                // lineHeight of 16 and 10 lines restart when y drops below -130.
                if (menu.helpScroll[1] + menu.helpLines.length * GraphicsUtil.lineHeight < 30) {
                    menu.helpScroll[1] = 320 - GraphicsUtil.lineHeight;
                }

                // Back label anchored at the bottom-right corner of the 240x320 screen.
                menu.graphics.drawString("返回", 240, 320, 40);
                break;

            case 5:
                this.drawAbout();
        }

        if (messageBox != null && messageBox.isVisible()) {
            messageBox.paint(graphics);
        }
    }

    /**
     * Reads the key stored in host.pendingKey and acts on it for the current state. The key is
     * always cleared afterwards, so a single press acts once.
     */
    public final void onEnter() {
        if (verifyFlag17 != SplashCanvas.keyTable[17]) {
            return;
        }
        keyAction = host.pendingKey;
        // When the visible message box consumes the key, the key is cleared and the menu logic is
        // skipped for this press.
        if (messageBox != null && messageBox.isVisible() && messageBox.handleKey(keyAction)) {
            host.pendingKey = 0;
            keyAction = 0;
            return;
        }

        switch (state) {
            case 1:
                // Any nonzero key ends the intro and opens the menu.
                if (keyAction != 0) {
                    animStep = 20;
                    this.setState(2);
                }
                break;

            case 2:
                GameMenuCanvas menu = this;

                switch (keyAction) {
                    // Key -1 moves the selection up, wrapping from 0 to 5. Key -2 moves it down,
                    // wrapping from 5 to 0.
                    case -1:
                        if (menu.menuIndex > 0) {
                            --menu.menuIndex;
                        } else {
                            menu.menuIndex = menu.menuItems.length - 1;
                        }
                        break;

                    case -2:
                        if (menu.menuIndex < menu.menuItems.length - 1) {
                            ++menu.menuIndex;
                        } else {
                            menu.menuIndex = 0;
                        }
                        break;

                    // Key -5 activates the selected row.
                    case -5:
                        GameMenuCanvas current = menu;
                        switch (menu.menuIndex) {
                            case 0:
                                // Item 0 fills the briefing screen with fixed text for id 0, sets
                                // skipProfile and battle map area 0, and then asks the host for
                                // screen 9.
                                current.host.briefingScreen.setContent(0, "1939年9月，德军成功地利用“闪电战”战术一举将战线推到了华沙城下，17日，合围华沙的德军限令华沙当局在12小时内投降，但遭到华沙守军和居民的坚决拒绝。在敌对双方力量极端悬殊的情况下，华沙军民同侵略者展开了一场殊死的搏斗。除守城部队外，英勇的华沙工人也纷纷走上街头，筑街垒，挖坑堑，送弹药，积极投入战斗。在敌人的炮火下，当时的华沙城几乎成了一片废墟。但华沙军民毫不惧怕，直到9月28日，进行了20天的艰苦卓绝的战斗，用自己的鲜血谱写了一曲反法西斯的壮歌。");
                                current.host.briefingScreen.skipProfile = true;
                                current.host.battleScreen.mapArea = 0;
                                current.dispatchState(9);
                                break;

                            case 1:
                                // Item 1 switches the host to screen 2 and then closes the music
                                // player.
                                current.dispatchState(2);
                                MusicPlayer.getInstance();
                                MusicPlayer.closePlayer();
                                break;

                            case 2:
                                current.setState(3);
                                break;

                            case 3:
                                current.setState(4);
                                break;

                            case 4:
                                current.setState(5);
                                break;

                            case 5:
                                // Exit closes the music player before notifying the MIDlet that it
                                // is destroyed.
                                MusicPlayer.getInstance();
                                MusicPlayer.closePlayer();
                                current.host.midlet.notifyDestroyed();
                        }
                }
                break;

            case 3:
                menu = this;

                switch (keyAction) {
                    // Key -7 returns to the menu. The help and about pages handle it the same way.
                    case -7:
                        menu.setState(2);
                        break;

                    case -2:
                    case -1:
                        // 1 - settingIndex flips between 0 and 1, so either direction key toggles
                        // the row.
                        menu.settingIndex = 1 - menu.settingIndex;
                        break;

                    case -5:
                        GameMenuCanvas settingsMenu = menu;
                        switch (menu.settingIndex) {
                            case 0:
                                // Reset writes fixed byte arrays into records of the "mapInfor"
                                // store. Record 4 gets 30 bytes with one nonzero byte, record 3
                                // gets 9 bytes, and record 6 gets 33 zero bytes. A confirmation
                                // message then opens with this object as listener.
                                byte[] data3 = {0, -1, -1, -1, -1, -1, -1, -1, -1};
                                byte[] data4 = {0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                byte[] data5 = new byte[33];
                                RecordStoreUtil.writeRecord("mapInfor", 4, data4);
                                RecordStoreUtil.writeRecord("mapInfor", 3, data3);
                                RecordStoreUtil.writeRecord("mapInfor", 6, data5);
                                settingsMenu.messageBox.showMessage("初始化完成！", 4, settingsMenu);
                                break;

                            case 1:
                                // The sound row toggles on the player's playing flag. drawSettings
                                // reads the same flag for its label.
                                if (MusicPlayer.getInstance().playing) {
                                    MusicPlayer.getInstance().pause();
                                } else {
                                    MusicPlayer.getInstance().resume();
                                }
                        }
                }
                break;

            case 4:
                if (keyAction == -7) {
                    this.setState(2);
                }
                break;

            case 5:
                if (keyAction == -7) {
                    this.setState(2);
                }
        }

        // Clearing both the host key and the local copy makes each press act once, even when no
        // branch matched.
        host.pendingKey = 0;
        keyAction = 0;
    }

    /**
     * Loads one step per call in state 0. In state 1 it advances the intro until step 20, then
     * drives the fade. Other states do nothing here.
     */
    public final void update() {
        if (verifyFlag14 != SplashCanvas.keyTable[14]) {
            return;
        }
        switch (state) {
            case 0:
                this.loadImages();
                break;

            case 1:
                if (animStep < 20) {
                    ++animStep;
                    break;
                } else {
                    fadeLevel -= 10;

                    if (fadeLevel < -255) {
                        fadeLevel = 255;
                    }
                }
        }
    }

    /**
     * Nulls every image and resets the load, intro and fade counters and state, so the next run
     * starts again with loading. settingIndex and the scroll arrays keep their values.
     */
    public final void onExit() {
        if (verifyFlag17 != SplashCanvas.keyTable[17]) {
            return;
        }
        menuIndex = 0;
        mainBack = null;
        titleBack = null;
        titleNum = null;
        titleNumAlt = null;
        titleDigits = null;
        titleDigits2 = null;
        titleWord = null;
        fireFrame1 = null;
        fireFrame2 = null;
        fireFrame3 = null;
        mainFrame = null;
        wordImage1 = null;
        wordImage2 = null;
        wordBack1 = null;
        wordBack2 = null;
        loadStep = 0;
        animStep = 0;
        fadeLevel = 0;
        state = 0;
    }

    /**
     * Forwards a screen code to the host's screen switch.
     */
    private void dispatchState(int code) {
        if (verifyFlag14 != SplashCanvas.keyTable[14]) {
            return;
        }
        host.switchScreen(code);
    }

    /**
     * Entering help or about wraps that page's text to width 220 and moves its scroll back to one
     * line above the bottom, so each visit starts fresh.
     */
    private void setState(int newState) {
        if (verifyFlag14 != SplashCanvas.keyTable[14]) {
            return;
        }
        if (newState == 4) {
            this.helpScroll[1] = 320 - GraphicsUtil.lineHeight;
            this.helpLines = GraphicsUtil.wrapText("简介：$军魂2联合进攻是一款正统的塔防类游戏。 $它以二战为背景，以写实的风格再现真实历史，玩家扮演盟军各个传奇的指挥官，转战每个经典战役的战场，体验二战历史的魅力。还可以通过使用各种“战术”影响战局。$操作方法：$战场中左软键调出功能菜单。$在空地中按5键或确定键来购买防御塔也可以直接按右软键来购买。$按2，4，6，8键上左右下移动地图的光标或在炮塔中选择炮塔。$在建好的防御塔中按5键或确定键来升级防御塔。$按左软键卖掉防御塔，右软键返回。$玩家可按0键使用战术，按*号及#号键切换对应的战术。$游戏规则：$和大部分塔防游戏一样，敌人的目的是穿过地图，到达另一端。而你要通过巧妙的摆放防御塔，然后在路上一点一点地把它们消灭掉。所以防御塔的摆放方式是成功的关键，也是这个游戏吸引人的特色之一。", GraphicsUtil.font, 220);
        } else if (newState == 5) {
            this.aboutScroll[1] = 320 - GraphicsUtil.lineHeight;
            this.aboutLines = GraphicsUtil.wrapText("游戏名称：军魂2联合进攻$公司名称：示例工作室$公司网址：www.studio.example$客服电话：555-0100,555-0101,555-0102$客服E-mail：support@studio.example$版本号:1.0.0", GraphicsUtil.font, 220);
        }
        state = newState;
    }

    /**
     * Fills the whole 240x320 screen with black. The screen size is fixed in this code.
     */
    private void clearScreen() {
        if (verifyFlag17 != SplashCanvas.keyTable[17]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Handles one load step per call. A failing step is logged, and loadStep still advances, so
     * loading never stalls.
     */
    private void loadImages() {
        if (verifyFlag14 != SplashCanvas.keyTable[14]) {
            return;
        }
        try {
            switch (loadStep) {
                case 0:
                    mainBack = GraphicsUtil.loadImage(mainBack, "/main/mainback.png");
                    break;

                case 1:
                    titleBack = GraphicsUtil.loadImage(titleBack, "/main/titleback.png");
                    break;

                case 2:
                    titleNum = GraphicsUtil.loadImage(titleNum, "/main/titlenum.png");
                    // Two images are decoded from the same .jt resource. Each call opens its own
                    // stream, and each passes a different byte triple to readImage.
                    titleNumAlt = GraphicsUtil.readImage(new DataInputStream(this.getClass().getResourceAsStream("/main/titlenum.jt")), (byte) -1, (byte) -1, (byte) -1);
                    titleDigits = GraphicsUtil.readImage(new DataInputStream(this.getClass().getResourceAsStream("/main/titlenum.jt")), (byte) 107, (byte) 115, (byte) 115);
                    break;

                case 3:
                    titleDigits2 = GraphicsUtil.loadImage(titleDigits2, "/main/titlenum2.png");
                    titleWord = GraphicsUtil.loadImage(titleWord, "/main/titleword.png");
                    break;

                case 4:
                    mainFrame = GraphicsUtil.loadImage(mainFrame, "/main/mainframe.png");
                    break;

                case 5:
                    wordImage1 = GraphicsUtil.loadImage(wordImage1, "/main/word1.png");
                    wordImage2 = GraphicsUtil.loadImage(wordImage2, "/main/word2.png");
                    break;

                case 6:
                    wordBack1 = GraphicsUtil.loadImage(wordBack1, "/main/wordback1.png");
                    wordBack2 = GraphicsUtil.loadImage(wordBack2, "/main/wordback2.png");
                    break;

                case 7:
                    fireFrame1 = GraphicsUtil.loadImage(fireFrame1, "/main/fire1.png");
                    fireFrame2 = GraphicsUtil.loadImage(fireFrame2, "/main/fire2.png");
                    fireFrame3 = GraphicsUtil.loadImage(fireFrame3, "/main/fire3.png");
                    break;

                case 10:
                    // Loads the "main" track and starts it only if the player's playing flag is
                    // set.
                    MusicPlayer.getInstance().loadTrack("main", -1);

                    if (MusicPlayer.getInstance().playing) {
                        MusicPlayer.getInstance().startPlayback();
                    }

                    // After the state change loadStep is set to 0 and the increment below makes it
                    // 1. onExit later resets it to 0.
                    this.setState(1);
                    loadStep = 0;
            }
        } catch (Exception ex) {
            GraphicsUtil.log("主菜单图片读取出错" + ex.toString());
        }

        // Steps 8 and 9 match no case, so they pass as idle ticks that still move the progress
        // bar.
        ++loadStep;
    }

    /**
     * Scrolls the about lines with the same clip, 2-pixel step and restart rule as the help page.
     */
    private void drawAbout() {
        if (verifyFlag16 != SplashCanvas.keyTable[16]) {
            return;
        }
        clearScreen();
        graphics.setClip(0, 0, 240, 320 - GraphicsUtil.lineHeight);
        GraphicsUtil.drawLines(graphics, aboutLines, GraphicsUtil.font, 16777215, aboutScroll[0], aboutScroll[1]);
        graphics.setClip(0, 0, 240, 320);
        aboutScroll[1] -= 2;

        if (aboutScroll[1] + aboutLines.length * GraphicsUtil.lineHeight < 30) {
            aboutScroll[1] = 320 - GraphicsUtil.lineHeight;
        }

        graphics.drawString("返回", 240, 320, 40);
    }

    /**
     * Takes no action on the dialog result beyond the flag check.
     */
    public final void onDialogResult(int dialog, int button) {
        if (verifyFlag16 != SplashCanvas.keyTable[16]) {
            return;
        }
    }

    /**
     * Draws a flat panel with dark and light strips near the top and bottom edges, then the back
     * label and the two rows.
     */
    private void drawSettings() {
        if (verifyFlag14 != SplashCanvas.keyTable[14]) {
            return;
        }
        graphics.setColor(3677738);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(24, 23, 23);
        graphics.fillRect(2, 2, 236, 2);
        graphics.setColor(102, 96, 97);
        graphics.fillRect(2, 4, 236, 2);
        graphics.setColor(54, 54, 54);
        graphics.fillRect(2, 8, 236, 304);
        graphics.setColor(24, 23, 23);
        graphics.fillRect(2, 316, 236, 2);
        graphics.setColor(102, 96, 97);
        graphics.fillRect(2, 314, 236, 2);
        graphics.setColor(16776960);
        graphics.drawString("返回", 240, 320, 40);

        for (int i = 0; i < settingsItems.length; ++i) {
            // The selected row is drawn in red and the other row in white.
            if (settingIndex == i) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }

            // The sound row is drawn at a fixed y of 200, which equals 160 + 1 * 40, so it lines
            // up with row 0 at 160.
            if (i == 1) {
                if (MusicPlayer.getInstance().playing) {
                    graphics.drawString(settingsItems[i] + "开", 120, 200, 17);
                } else {
                    graphics.drawString(settingsItems[i] + "关", 120, 200, 17);
                }
            } else {
                graphics.drawString(settingsItems[i], 120, 160 + i * 40, 17);
            }
        }
    }
}
