/*
 * Runs one timed tactical skill through a ready, active and cooling-down cycle. The skill is
 * picked by a type and a row index into three tables that hold name, description, duration and
 * cooldown. update() moves that cycle on once per tick: while active it keeps sending the skill's
 * ongoing effect to the owning GameCanvas2 as applyTactic codes, then undoes it and starts
 * cooldown when the duration runs out. activate() works only from the ready state and also raises
 * an animation flag, and drawEffect() advances a separate frame counter on each draw to play the
 * skill's visual, firing one-shot applyTactic codes on chosen frames. Icons, cooldown shading and
 * wrapped description text are drawn so the skill can be shown as a MenuItem.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TacticalSkill implements MenuItem {
    /**
     * Phase code: 0 is ready, 1 is active and counting its duration, 2 is cooling down. It starts
     * at 2, so a new skill must sit out a full cooldown before activate() can succeed.
     */
    private int state = 2;
    /**
     * Selects the table: 0 reads PLANE_SKILLS, 1 GAS_SKILLS and 2 BUFF_SKILLS, and index is the
     * row within it.
     */
    private int type;
    private int index;
    /**
     * Both are parsed from the table in the constructor. cooldown is also the divisor for the icon
     * shading, so it must be non-zero.
     */
    private int cooldown;
    private int duration;

    /**
     * Animation frame counter, advanced only by drawEffect() and independent of the tick counters
     * below; several effects set it back to 0 to end or to loop.
     */
    private int frame;
    /**
     * Ticks spent in state 1 and state 2 respectively; setState() zeroes the one for the phase
     * being entered.
     */
    private int elapsed;
    private int cooldownElapsed;
    private int[] zeroPos = { 0, 0 };
    /**
     * Centre of the bomber shadow formation. It starts at y 400, below the 320-pixel height used
     * by the clip resets, and climbs 15 pixels per frame. It is restored to these values when the
     * bombing animation ends.
     */
    private int[] bombPosition = new int[] { 100, 400 };
    /**
     * Five fixed screen points where the explosion animation is drawn once the shadows have
     * passed.
     */
    private int[][] targetPositions;
    /**
     * Diagonal spacing of the four outer shadows from the centre one, which gives an X of five.
     */
    private int bombOffset;

    /**
     * Whether drawEffect() has an animation to play. activate() sets it; some animations clear it
     * on their end frame, and update() clears it for type 0 rows 1 and 2 when their duration runs
     * out.
     */
    private boolean active;

    /**
     * Explosion sprite sheet, loaded only for type 0 row 0; animation 0 is the one drawn.
     */
    private SpriteSheet movie;
    private Image lightImage;
    private Image shadowImage;
    private Image iconImage;
    private Image noticeImage;
    private Image snipeImage;

    /**
     * Owning game canvas. It receives the applyTactic and undoTactic codes and supplies
     * lastMapPosition for the snipe trace.
     */
    private GameCanvas2 screen;

    // Columns: name, description, active duration, cooldown (both in update ticks)
    public static String[][] PLANE_SKILLS = {
            { "飞机轰炸", "对全屏幕敌人造成15%伤害", "1", "300" },
            { "爆破音波", "全屏幕敌人停止行动", "7", "360" },
            { "医疗小队", "每秒基地血量回复1", "15", "420" },
            { "照明弹", "全场反隐型", "20", "240" } };

    public static String[][] GAS_SKILLS = {
            { "毒气散播", "对全屏幕的敌人每秒造成5%伤害", "10", "360" },
            { "催泪瓦斯", "全屏幕敌人移动速度降低50%", "10", "300" },
            { "立即输血", "基地血量回复10", "1", "360" },
            { "狙击", "随机秒杀场上一个敌人（对BOSS造成5%伤害）", "1", "360" } };

    public static String[][] BUFF_SKILLS = {
            { "工兵大队", "免费为任意一座塔升一级", "1", "420" },
            { "悬赏布告", "敌人死后的金钱加倍", "1", "600" } };

    /**
     * Reads duration from column 2 and cooldown from column 3 of the chosen row, then loads only
     * the images that skill's effect uses. For example, PLANE_SKILLS row 1 gives duration 7 and
     * cooldown 360. The index must be a valid row for its type or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public TacticalSkill(int type, int index, int x, int y, GameCanvas2 gameScreen) {
        this.targetPositions = new int[][] { { 50, 50 }, { 30, 250 }, { 100, 70 }, { 200, 180 }, { 100, 150 } };
        this.bombOffset = 40;
        this.index = index;
        this.type = type;
        this.zeroPos[0] = 0;
        this.zeroPos[1] = 0;
        this.screen = gameScreen;
        switch (type) {
            case 0:
                this.cooldown = Integer.parseInt(PLANE_SKILLS[this.index][3]);
                this.duration = Integer.parseInt(PLANE_SKILLS[this.index][2]);
                break;
            case 1:
                this.cooldown = Integer.parseInt(GAS_SKILLS[this.index][3]);
                this.duration = Integer.parseInt(GAS_SKILLS[this.index][2]);
                break;
            case 2:
                this.cooldown = Integer.parseInt(BUFF_SKILLS[this.index][3]);
                this.duration = Integer.parseInt(BUFF_SKILLS[this.index][2]);
                break;
        }
        switch (type) {
            case 0:
                loadType0Images();
                break;
            case 1:
                loadType1Images();
                break;
            case 2:
                loadType2Images();
                break;
        }
    }

    public final int getState() {
        return this.state;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * getName and getDescription fall back to BUFF_SKILLS for any type other than 0 or 1.
     */
    public final String getName() {
        if (this.type == 0) {
            return PLANE_SKILLS[this.index][0];
        } else if (this.type == 1) {
            return GAS_SKILLS[this.index][0];
        } else {
            return BUFF_SKILLS[this.index][0];
        }
    }

    public final String getDescription() {
        if (this.type == 0) {
            return PLANE_SKILLS[this.index][1];
        } else if (this.type == 1) {
            return GAS_SKILLS[this.index][1];
        } else {
            return BUFF_SKILLS[this.index][1];
        }
    }

    /**
     * Every plane row loads an icon; bombing also needs the shadow and the explosion sheet, and
     * row 3 needs the light strip. Any exception is printed and stops loading for that row, which
     * leaves the later fields of that case null.
     */
    private void loadType0Images() {
        try {
            switch (this.index) {
                case 0:
                    this.shadowImage = GraphicsUtil.loadImage(this.shadowImage, "/tactical/planeshadow.png");
                    this.iconImage = GraphicsUtil.loadImage(this.iconImage, "/tactical/planebombicon.png");
                    this.movie = new SpriteSheet("/movie", "baozha", true);
                    return;
                case 1:
                    this.iconImage = GraphicsUtil.loadImage(this.iconImage, "/tactical/soundicon.png");
                    return;
                case 2:
                    this.iconImage = GraphicsUtil.loadImage(this.iconImage, "/tactical/medicareicon.png");
                    return;
                case 3:
                    this.iconImage = GraphicsUtil.loadImage(this.iconImage, "/tactical/lighticon.png");
                    this.lightImage = GraphicsUtil.loadImage(this.lightImage, "/tactical/light.png");
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gas-row images; only the snipe row loads a second image, which drawOverlay uses for its
     * trace.
     */
    private void loadType1Images() {
        try {
            switch (this.index) {
                case 0:
                    this.iconImage = GraphicsUtil.loadImage(this.iconImage, "/tactical/poisiongasicon.png");
                    return;
                case 1:
                    this.iconImage = GraphicsUtil.loadImage(this.iconImage, "/tactical/teargasicon.png");
                    return;
                case 2:
                    this.iconImage = GraphicsUtil.loadImage(this.iconImage, "/tactical/inputbloodicon.png");
                    return;
                case 3:
                    this.iconImage = GraphicsUtil.loadImage(this.iconImage, "/tactical/snipeicon.png");
                    this.snipeImage = GraphicsUtil.loadImage(this.snipeImage, "/tactical/snipe.png");
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Buff-row images; the bounty row also loads the notice strip that drawEffect animates.
     */
    private void loadType2Images() {
        try {
            switch (this.index) {
                case 0:
                    this.iconImage = GraphicsUtil.loadImage(this.iconImage, "/tactical/sappericon.png");
                    return;
                case 1:
                    this.iconImage = GraphicsUtil.loadImage(this.iconImage, "/tactical/noticeicon.png");
                    this.noticeImage = GraphicsUtil.loadImage(this.noticeImage, "/tactical/notice.png");
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * State 0 waits for activate(). Example with PLANE_SKILLS row 0 (duration 1, cooldown 300):
     * the first tick after activation reaches elapsed 1 and switches to cooldown, and the 300th
     * cooldown tick makes the skill ready again.
     */
    public final void update() {
        switch (this.state) {
            case 0:
            default:
                return;
            case 1:
                this.elapsed++;
                // Per-tick effects are sent again on each active tick: type 0 rows 2 and 3 send
                // codes 2 and 3, type 1 rows 0 and 1 send 4 and 5, and type 2 row 1 sets
                // bountyActive. Type 0 row 1 is left out because drawEffect sends its code 1 once,
                // on frame 1.
                if (this.type != 0 || this.index != 1) {
                    if (this.type == 0 && this.index == 2) {
                        this.screen.applyTactic(2);
                    } else if (this.type == 0 && this.index == 3) {
                        this.screen.applyTactic(3);
                    } else if (this.type == 1 && this.index == 0) {
                        this.screen.applyTactic(4);
                    } else if (this.type == 1 && this.index == 1) {
                        this.screen.applyTactic(5);
                    } else if (this.type == 2 && this.index == 1) {
                        GameCanvas2.bountyActive = true;
                    }
                }
                // When the duration is reached, the tick count resets, each undoTactic code
                // matches the code the row applied, and the skill enters cooldown. Type 0 rows 1
                // and 2 also stop their looping animations here, since their drawEffect branches
                // never clear active themselves.
                if (this.elapsed >= this.duration) {
                    this.elapsed = 0;
                    if (this.type == 0 && this.index == 1) {
                        this.active = false;
                        this.frame = 0;
                        this.screen.undoTactic(1);
                    } else if (this.type == 0 && this.index == 2) {
                        this.active = false;
                        this.frame = 0;
                    } else if (this.type == 0 && this.index == 3) {
                        this.screen.undoTactic(3);
                    } else if (this.type == 1 && this.index == 0) {
                        this.screen.undoTactic(4);
                    } else if (this.type == 1 && this.index == 1) {
                        this.screen.undoTactic(5);
                    }
                    setState(2);
                }
                return;
            // The log call builds a progress string such as 150/300 on every cooldown tick.
            case 2:
                this.cooldownElapsed++;
                GraphicsUtil.log(new StringBuffer().append("战术冷却:").append(this.cooldownElapsed)
                        .append("/").append(this.cooldown).toString());
                // Once the count reaches cooldown the skill becomes ready, and its counter
                // restarts at 0.
                if (this.cooldownElapsed >= this.cooldown) {
                    this.cooldownElapsed = 0;
                    setState(0);
                    return;
                }
                return;
        }
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the icon's top-left corner.
     */
    public final void drawIcon(Graphics graphics, int x, int y) {
        graphics.drawImage(this.iconImage, x, y, 20);
    }

    /**
     * Draws the icon and, while cooling down, hatches over it to show how much time is left;
     * states 0 and 1 show the plain icon.
     */
    public final void drawIconWithCooldown(Graphics graphics, int x, int y) {
        graphics.drawImage(this.iconImage, x, y, 20);
        switch (this.state) {
            case 0:
                graphics.drawImage(this.iconImage, x, y, 20);
                return;
            case 1:
                graphics.drawImage(this.iconImage, x, y, 20);
                return;
            case 2:
                graphics.drawImage(this.iconImage, x, y, 20);
                // Drawing is confined to a 20x20 box at the icon position, so the grid cannot
                // spill outside it.
                graphics.setClip(x, y, 20, 20);
                graphics.setColor(0);
                // The top of the hatched area moves down as cooldown progresses. With cooldown 300
                // and cooldownElapsed 150, integer division gives barTop = y + 150*20/300 = y +
                // 10, so only the lower half stays hatched.
                int barTop = y + ((this.cooldownElapsed * 20) / this.cooldown);
                for (int i = 0; i < 10; i++) {
                    graphics.drawLine(x + (i * 2), barTop, x + (i * 2), barTop + 20);
                    graphics.drawLine(x, barTop + (i * 2), x + 20, barTop + (i * 2));
                }
                graphics.drawRect(x, y, 20, 20);
                // Restores the clip to the full 240x320 area that the rest of the class draws in.
                graphics.setClip(0, 0, 240, 320);
                return;
            default:
                return;
        }
    }

    /**
     * Picks the description column for this skill's table and wraps it into a fixed box at 12,70
     * of size 216x220.
     */
    public final void drawDescription(Graphics graphics, int x, int y, int width, int height) {
        String description = "";
        switch (type) {
            case 0:
                description = PLANE_SKILLS[index][1];
                break;
            case 1:
                description = GAS_SKILLS[index][1];
                break;
            case 2:
                description = BUFF_SKILLS[index][1];
                break;
        }
        GraphicsUtil.drawWrappedText(graphics, 12, 70, 216, 220, description);
    }

    /**
     * Draws the gas-skill animations (type 1, chosen by row index) and fires their one-shot
     * applyTactic codes. It is called from drawEffect after frame has already been advanced. Row 0
     * has no animation; its effect comes only from update().
     */
    private void drawOverlay(Graphics graphics) {
        switch (this.index) {
            case 0:
            default:
                return;
            // Row 1 sends code 5 when frame is 0 and sets frame back to 0 on frame 1; update()
            // also sends the same code on each active tick.
            case 1:
                switch (this.frame) {
                    case 0:
                        this.screen.applyTactic(5);
                        return;
                    case 1:
                        this.frame = 0;
                        return;
                    default:
                        return;
                }
            // Reveals a green rounded bar in steps, then blinks it on frame 6. On frame 8 (frame/2
            // = 4) it sends code 6 once and ends the animation.
            case 2:
                graphics.setColor(65280);
                int[] bounds = new int[] { 165, 12, 74, 9 };
                switch (this.frame / 2) {
                    case 0:
                        // The clip shows 20, 40 and then 60 of the bar's 74-pixel width for
                        // frame/2 of 0, 1 and 2. Its height is the rect's height plus 1 because
                        // drawRoundRect covers height + 1 rows.
                        graphics.setClip(bounds[0], bounds[1], bounds[2] - 54, bounds[3] + 1);
                        graphics.drawRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 3, 3);
                        graphics.setClip(0, 0, 240, 320);
                        return;
                    case 1:
                        graphics.setClip(bounds[0], bounds[1], bounds[2] - 34, bounds[3] + 1);
                        graphics.drawRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 3, 3);
                        graphics.setClip(0, 0, 240, 320);
                        return;
                    case 2:
                        graphics.setClip(bounds[0], bounds[1], bounds[2] - 14, bounds[3] + 1);
                        graphics.drawRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 3, 3);
                        graphics.setClip(0, 0, 240, 320);
                        return;
                    case 3:
                        if (this.frame % 2 == 0) {
                            graphics.drawRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 3, 3);
                            return;
                        }
                        return;
                    case 4:
                        this.screen.applyTactic(6);
                        this.frame = 0;
                        this.active = false;
                        return;
                    default:
                        return;
                }
            // Draws a shot trace from the top of the screen down to screen.lastMapPosition, with a
            // region of the snipe image centred just below that point.
            case 3:
                // Frames 1 to 3 fall through so the trace builds up before the final frame
                switch (this.frame) {
                    case 1:
                        graphics.setColor(16767831);
                        // Two adjacent one-pixel columns in different colours, each ending at the
                        // target's y.
                        graphics.fillRect(this.screen.lastMapPosition[0] - 1, 0, 1, this.screen.lastMapPosition[1]);
                        graphics.setColor(16775402);
                        graphics.fillRect(this.screen.lastMapPosition[0], 0, 1, this.screen.lastMapPosition[1]);
                        GraphicsUtil.drawRegion(graphics, this.screen.lastMapPosition[0] - (this.snipeImage.getWidth() / 2),
                                this.screen.lastMapPosition[1] + 5, this.snipeImage, 0, 0, 24, 4, 0);
                    case 2:
                        graphics.setColor(16777215);
                        // A four-pixel white beam centred on the target's x.
                        graphics.fillRect(this.screen.lastMapPosition[0] - 2, 0, 4, this.screen.lastMapPosition[1]);
                        GraphicsUtil.drawRegion(graphics, this.screen.lastMapPosition[0] - (this.snipeImage.getWidth() / 2),
                                this.screen.lastMapPosition[1] + 5, this.snipeImage, 0, 6, 24, 7, 0);
                    case 3:
                        graphics.setColor(16777215);
                        graphics.fillRect(this.screen.lastMapPosition[0] - 2, 0, 1, this.screen.lastMapPosition[1]);
                        GraphicsUtil.drawRegion(graphics, this.screen.lastMapPosition[0] - (this.snipeImage.getWidth() / 2),
                                this.screen.lastMapPosition[1] + 5, this.snipeImage, 0, 14, 24, 7, 0);
                    case 4:
                        graphics.setColor(16777215);
                        // The beam is split at half height with a 2-pixel gap, and the lower piece
                        // is a third of the target's y long. Target y 180 fills rows 0 to 89 and
                        // 92 to 151.
                        graphics.fillRect(this.screen.lastMapPosition[0] - 2, 0, 1, this.screen.lastMapPosition[1] / 2);
                        graphics.fillRect(this.screen.lastMapPosition[0] - 2, 2 + (this.screen.lastMapPosition[1] / 2),
                                1, this.screen.lastMapPosition[1] / 3);
                        GraphicsUtil.drawRegion(graphics, this.screen.lastMapPosition[0] - (this.snipeImage.getWidth() / 2),
                                this.screen.lastMapPosition[1] + 5, this.snipeImage, 0, 21, 24, 7, 0);
                        return;
                    // Sends code 7 once, on the frame after the trace finishes.
                    case 5:
                        this.screen.applyTactic(7);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Does nothing while active is false, so the frame counter stays where it was left.
     */
    public final void drawEffect(Graphics g) {
        if (!this.active) {
            return;
        }
        // Because the increment comes before the switch, branches see frames from 1. A branch that
        // sets frame to 0 has its next call draw frame 1 again.
        this.frame++;

        switch (this.type) {
            case 0:
                switch (this.index) {
                    // Bombing run: for frames 1 to 31 the five shadows climb 15 pixels per frame,
                    // from y 385 on frame 1 to -65 on frame 31. From frame 32 the explosion sprite
                    // plays at the five target points.
                    case 0:
                        if (this.frame < 32) {
                            this.bombPosition[1] -= 15;
                            g.drawImage(this.shadowImage, this.bombPosition[0], this.bombPosition[1], 20);
                            g.drawImage(this.shadowImage, this.bombPosition[0] - this.bombOffset,
                                    this.bombPosition[1] - this.bombOffset, 20);
                            g.drawImage(this.shadowImage, this.bombPosition[0] - this.bombOffset,
                                    this.bombPosition[1] + this.bombOffset, 20);
                            g.drawImage(this.shadowImage, this.bombPosition[0] + this.bombOffset,
                                    this.bombPosition[1] + this.bombOffset, 20);
                            g.drawImage(this.shadowImage, this.bombPosition[0] + this.bombOffset,
                                    this.bombPosition[1] - this.bombOffset, 20);
                        } else {
                            // Each target starts i frames further into the explosion loop, so the
                            // five blasts are out of step; the modulo wraps each one through
                            // getFrameCount(0) frames.
                            for (int i = 0; i < 5; i++) {
                                int frameIndex = (this.frame + i - 32) % this.movie.getFrameCount(0);
                                this.movie.draw(g, 0, frameIndex, this.targetPositions[i][0], this.targetPositions[i][1]);
                            }
                        }
                        // The run ends after the explosions have looped about twice: with a
                        // 10-frame movie it stops on frame 53. It then resets the bomber to its
                        // start and sends code 0 once.
                        if (this.frame > 32 + 2 * this.movie.getFrameCount(0)) {
                            this.frame = 0;
                            this.bombPosition[0] = 100;
                            this.bombPosition[1] = 400;
                            this.active = false;
                            this.screen.applyTactic(0);
                            return;
                        }
                        break;
                    // Rings spread out from the top centre of the 240-pixel width. Code 1 is sent
                    // once on frame 1, and update() undoes it when the duration runs out.
                    case 1:
                        if (this.frame == 1) {
                            this.screen.applyTactic(1);
                        }
                        // radius is the arc's width and height. It grows by 60 every two frames
                        // and wraps after nine steps: frame 4 gives step 2 and a size of 180, and
                        // frame 18 wraps back to 60.
                        final int radius = 60 * (this.frame / 2 % 9 + 1);
                        g.setColor(0x00B0FFFD);
                        // Step 0 draws one ring, step 1 adds a second ring 60 wider, and step 2
                        // onward draws three, each 60 wider than the last.
                        switch (this.frame / 2 % 9) {
                            case 0:
                                // Shift binds looser than minus, so (240 - radius) >> 1 centres
                                // the circle on x 120, and 0 - (radius >> 1) puts its centre on y
                                // 0. Start 180 with arc 360 draws a full circle.
                                g.drawArc(240 - radius >> 1, 0 - (radius >> 1), radius, radius, 180, 360);
                                return;
                            case 1:
                                g.drawArc(240 - radius >> 1, 0 - (radius >> 1), radius, radius, 180, 360);
                                g.drawArc(240 - radius - 60 >> 1, 0 - (radius + 60 >> 1), radius + 60, radius + 60, 180, 360);
                                return;
                            case 2:
                                g.drawArc(240 - radius >> 1, 0 - (radius >> 1), radius, radius, 180, 360);
                                g.drawArc(240 - radius - 60 >> 1, 0 - (radius + 60 >> 1), radius + 60, radius + 60, 180, 360);
                                g.drawArc(240 - radius - 120 >> 1, 0 - (radius + 120 >> 1), radius + 120, radius + 120, 180, 360);
                                return;
                            default:
                                g.drawArc(240 - radius >> 1, 0 - (radius >> 1), radius, radius, 180, 360);
                                g.drawArc(240 - radius - 60 >> 1, 0 - (radius + 60 >> 1), radius + 60, radius + 60, 180, 360);
                                g.drawArc(240 - radius - 120 >> 1, 0 - (radius + 120 >> 1), radius + 120, radius + 120, 180, 360);
                                return;
                        }
                    // Blinks the green bar outline on even frames for as long as update() keeps
                    // the row active.
                    case 2:
                        g.setColor(65280);
                        int[] bounds = new int[] { 165, 12, 74, 9 };
                        if (this.frame % 2 == 0) {
                            g.drawRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 3, 3);
                            return;
                        }
                        return;
                    // Flare: the light image drops 5 pixels per frame over frames 2 to 8. A
                    // different region of it is drawn from frame 9, frame 10 flashes the whole
                    // 240x320 area white, and frame 16 ends the animation.
                    case 3:
                        switch (this.frame) {
                            case 0:
                                GraphicsUtil.drawRegion(g, 116, 0, this.lightImage, 0, 16, 11, 36, 0);
                                return;
                            case 1:
                                GraphicsUtil.drawRegion(g, 116, 0, this.lightImage, 0, 16, 11, 36, 0);
                                GraphicsUtil.drawRegion(g, 115, 24, this.lightImage, 0, 0, 17, 16, 0);
                                return;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                // On frame 2 the two regions sit at y 4 and 27; by frame 8 they
                                // reach 34 and 57.
                                GraphicsUtil.drawRegion(g, 116, 4 + 5 * (this.frame - 2), this.lightImage, 0, 16, 11, 36, 0);
                                GraphicsUtil.drawRegion(g, 114, 27 + 5 * (this.frame - 2), this.lightImage, 0, 0, 17, 16, 0);
                                return;
                            case 9:
                                GraphicsUtil.drawRegion(g, 116, 4 + 5 * (this.frame - 2), this.lightImage, 19, 0, 15, 45, 0);
                                g.setColor(16777215);
                                // Frame 9 puts the white line at y 4 + 35 + 38 = 77.
                                g.fillRect(0, 4 + 5 * (this.frame - 2) + 38, 240, 2);
                                return;
                            case 10:
                                g.setColor(16777215);
                                g.fillRect(0, 0, 240, 320);
                                return;
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                GraphicsUtil.drawRegion(g, 116, 4 + 5 * (this.frame - 2), this.lightImage, 19, 0, 15, 45, 0);
                                return;
                            case 16:
                                this.frame = 0;
                                this.active = false;
                                return;
                            default:
                                return;
                        }
                }
                break;
            case 1:
                drawOverlay(g);
                break;
            case 2:
                switch (this.index) {
                    case 0:
                        // The free upgrade fires once, on frame 1: it sets freeUpgrade and sends
                        // code 8. Later frames draw nothing.
                        switch (this.frame) {
                            case 1:
                                GameCanvas2.freeUpgrade = true;
                                this.screen.applyTactic(8);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        // The notice animation plays only while bountyActive is set. It loops every
                        // 14 frames, because frame 14 resets the counter and the next frame drawn
                        // is frame 1.
                        if (GameCanvas2.bountyActive) {
                            // A fixed region of the notice image is drawn on each frame beneath
                            // the per-frame piece. Frames 1 to 3 show three pieces in order,
                            // frames 4 to 9 alternate between two, and frames 10 to 13 replay the
                            // earlier pieces in reverse.
                            GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 79, 0, 19, 16, 17);
                            switch (this.frame) {
                                case 0:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 0, 0, 20, 16, 17);
                                    return;
                                case 1:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 20, 0, 13, 16, 17);
                                    return;
                                case 2:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 33, 0, 3, 16, 17);
                                    return;
                                case 3:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 36, 0, 9, 16, 17);
                                    return;
                                case 4:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 45, 0, 18, 18, 17);
                                    return;
                                case 5:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 63, 0, 16, 16, 17);
                                    return;
                                case 6:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 45, 0, 18, 18, 17);
                                    return;
                                case 7:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 63, 0, 16, 16, 17);
                                    return;
                                case 8:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 45, 0, 18, 18, 17);
                                    return;
                                case 9:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 63, 0, 16, 16, 17);
                                    return;
                                case 10:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 36, 0, 9, 16, 17);
                                    return;
                                case 11:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 33, 0, 3, 16, 17);
                                    return;
                                case 12:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 20, 0, 13, 16, 17);
                                    return;
                                case 13:
                                    GraphicsUtil.drawRegion(g, 51, 3, this.noticeImage, 0, 0, 20, 16, 17);
                                    return;
                                case 14:
                                    this.frame = 0;
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Entering cooldown zeroes cooldownElapsed and entering active zeroes elapsed, so each phase
     * counts from 0; state 0 resets nothing.
     */
    public final void setState(int newState) {
        if (newState == 2) {
            this.cooldownElapsed = 0;
        } else if (newState == 1) {
            this.elapsed = 0;
        }
        this.state = newState;
    }

    /**
     * Has no effect during the active or cooldown phase. Resetting frame makes the next
     * drawEffect() start the animation at frame 1.
     */
    public final void activate() {
        if (this.state == 0) {
            this.frame = 0;
            setState(1);
            this.active = true;
        }
    }
}
