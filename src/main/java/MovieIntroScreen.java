/*
 * Plays the intro cutscene in two modes, driven by update and render. Mode 0 loads one asset group
 * per update at stages 0 to 3 while render shows the shared loading bar; stage 4 starts the intro
 * music and switches to mode 1. Mode 1 advances frame and scrollTick on each update, steps
 * textIndex through four wrapped captions and records random crater points. Meanwhile render
 * layers the background, craters, moving sprites and fading text according to textIndex. Key -7,
 * or the end of the sequence, hands over to the host's screen 5, and onExit releases the sprites
 * and restores the counters to their starting values.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MovieIntroScreen implements MissionData, Updatable {
    private int keyCode;
    /**
     * Next load step in mode 0; each update runs one step and then increments it.
     */
    private int stage;
    private int frame;
    /**
     * Ticks within the current caption: +20 per mode-1 update, reset to 0 when the caption
     * advances. drawScrollingText uses it to choose fade-in, hold or fade-out.
     */
    private int scrollTick;
    /**
     * Caption being shown, from 0 to 3; 4 means all captions are done and the screen waits for the
     * music to stop.
     */
    private int textIndex;
    /**
     * 0 while loading, 1 while the cutscene plays.
     */
    private int mode = 0;
    /**
     * Latest random point; it also places the explosion sprites.
     */
    private int targetX = 50;
    private int targetY = 50;
    /**
     * First tank group; it starts left of the screen and moves right.
     */
    private int leftX = -60;
    private int leftY = 50;
    /**
     * Second tank group; it starts at x 300 and moves left. Once it is below 0, the shake and
     * explosions stop.
     */
    private int rightX = 300;
    private int rightY = 55;
    /**
     * Plane pair; it starts below the 320-pixel screen and climbs.
     */
    private int centerX = 70;
    private int centerY = 380;
    /**
     * Top of the background image, used for its placement and its vertical bounds.
     */
    private int baseY = 20;
    private int pointCount;
    /**
     * Frames between random points and between explosion cycles: 25 at first, 10 from caption 2
     * on.
     */
    private int cycleLength = 25;
    private int[] lineDelays;
    /**
     * Up to 100 crater positions stored as {x, y}; the first pointCount entries are in use.
     */
    private int[][] craterPoints = new int[100][2];
    private Graphics graphics;
    private Image backgroundImage;
    private GameCanvas host;
    private SpriteSheet planeSprite;
    private SpriteSheet planeTrail;
    private SpriteSheet tankSprite;
    private SpriteSheet tankLeft;
    private SpriteSheet tankMid;
    private SpriteSheet tankRightSprite;
    private SpriteSheet tankRightTrail;
    private SpriteSheet tankRightMid;
    private SpriteSheet explosionSprite;
    private SpriteSheet explosionTrail;
    private String[][] lines;
    /**
     * One fifth of a tank frame's height, the thickness of the black bands behind the tanks.
     */
    private int stripeHeight = 0;
    private int planeWidth = 0;
    private int planeHeight = 0;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public MovieIntroScreen(GameCanvas host) {
        this.host = host;
    }

    @Override
    public final void render(Graphics graphics) {
        this.graphics = graphics;
        this.graphics.setFont(GraphicsUtil.font);
        switch (mode) {
            case 0:
                // Progress grows with each finished load stage, from 0 up to four fifths of
                // LoadingScreen.maxProgress at stage 4.
                LoadingScreen.getInstance().setProgress(LoadingScreen.maxProgress / 5 * stage);
                LoadingScreen.getInstance().draw(this.graphics);
                return;
            case 1:
                this.graphics.setColor(0);
                // Clears the 240x320 screen to black each frame before drawing the layers for the
                // current caption.
                this.graphics.fillRect(0, 0, 240, 320);
                // Layers build up by caption: 0 is text only, 1 adds the background, craters and
                // explosions, 2 and 3 add the planes and tanks, and 4 drops the text.
                switch (this.textIndex) {
                    case 0:
                        this.drawScrollingText(this.textIndex, 120);
                        break;
                    case 1:
                        this.shakeScreen();
                        // Anchor 17 is HCENTER|TOP, so the background is centred on x 120 with its
                        // top at baseY.
                        this.graphics.drawImage(this.backgroundImage, 120, this.baseY, 17);
                        this.drawScrollingText(this.textIndex, 140);
                        this.drawCraters();
                        this.drawBombers();
                        break;
                    case 2: // fallthrough
                    case 3:
                        this.shakeScreen();
                        this.graphics.drawImage(this.backgroundImage, 120, this.baseY, 17);
                        this.drawCraters();
                        this.drawScene();
                        this.drawBombers();
                        this.drawScrollingText(this.textIndex, 140);
                        break;
                    case 4:
                        this.shakeScreen();
                        this.graphics.drawImage(this.backgroundImage, 120, this.baseY, 17);
                        this.drawCraters();
                        this.drawScene();
                        this.drawBombers();
                        break;
                    default:
                        break;
                }
                this.graphics.setColor(16777215);
                this.graphics.setFont(GraphicsUtil.font);
                // Anchor 40 is BOTTOM|RIGHT, which pins this white label to the bottom-right
                // corner; it is drawn after the scene so it stays on top.
                this.graphics.drawString("\u8df3\u8fc7", 240, 320, 40);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onEnter() {
        this.keyCode = this.host.pendingKey;
        switch (this.mode) {
            case 1:
                // Only in mode 1 does key -7 stop the music and leave; other keys, and any key in
                // mode 0, are ignored.
                if (this.keyCode == -7) {
                    MusicPlayer.getInstance();
                    MusicPlayer.closePlayer();
                    this.goToScreen(5);
                }
                break;
            default:
                break;
        }
        // Clearing the host's pending key stops the same press from being handled twice.
        this.host.pendingKey = 0;
        this.keyCode = 0;
    }

    @Override
    public final void update() {
        switch (this.mode) {
            case 0:
                switch (this.stage) {
                    case 0:
                        try {
                            // A failure is only printed, and the stage still advances.
                            this.backgroundImage = GraphicsUtil.loadImage(this.backgroundImage, "/movie/movieback.png");
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    case 1:
                        try {
                            Image sheet1 = GraphicsUtil.loadImage(null, "/movie/plane.png");
                            // The plain and trail fields share one SpriteSheet per file, so both
                            // draw from the same frames.
                            this.planeTrail = this.planeSprite = new SpriteSheet("/movie", "plane", true, sheet1);
                            Image sheet2 = GraphicsUtil.loadImage(null, "/movie/baozha.png");
                            this.explosionTrail = this.explosionSprite = new SpriteSheet("/movie", "baozha", true, sheet2);
                        } catch (Exception e) {
                            // ignore
                        }
                        // Frame 0 of animation 0 gives the plane size that drawScene uses for the
                        // black fill under the planes.
                        this.planeWidth = this.planeSprite.getFrameSize(0, 0)[0];
                        this.planeHeight = this.planeSprite.getFrameSize(0, 0)[1];
                        break;
                    case 2:
                        try {
                            Image tank1 = GraphicsUtil.loadImage(null, "/movie/tank.png");
                            this.tankLeft = this.tankMid = this.tankSprite = new SpriteSheet("/movie", "tank", true, tank1);
                            Image tank2 = GraphicsUtil.loadImage(null, "/movie/tank1.png");
                            this.tankRightTrail = this.tankRightMid = this.tankRightSprite = new SpriteSheet("/movie", "tank1", true, tank2);
                        } catch (Exception e) {
                            // ignore
                        }
                        // Example: a tank frame 40 pixels high gives bands 8 pixels thick.
                        this.stripeHeight = this.tankSprite.getFrameSize(1, 1)[1] / 5;
                        this.tankRightSprite.getFrameSize(1, 1);
                        break;
                    case 3:
                        this.lines = new String[4][];
                        this.lineDelays = new int[4];
                        this.lines[0] = GraphicsUtil.wrapText(MissionData.introTexts[0], this.font, 220);
                        // Each caption lasts (2n+1)*255 ticks for n lines: n*255 fading in, 255
                        // held and n*255 fading out. Example: 3 lines give 1785 ticks, which at 20
                        // ticks per update is reached on the 90th update.
                        this.lineDelays[0] = (this.lines[0].length * 2 + 1) * 255;
                        this.lines[1] = GraphicsUtil.wrapText(MissionData.introTexts[1], this.font, 220);
                        this.lineDelays[1] = (this.lines[1].length * 2 + 1) * 255;
                        this.lines[2] = GraphicsUtil.wrapText(MissionData.introTexts[2], this.font, 220);
                        this.lineDelays[2] = (this.lines[2].length * 2 + 1) * 255;
                        this.lines[3] = GraphicsUtil.wrapText(MissionData.introTexts[3], this.font, 220);
                        this.lineDelays[3] = (this.lines[3].length * 2 + 1) * 255;
                        break;
                    case 4:
                        // Loading is done. stage is set to 0, but the increment below leaves it at
                        // 1, and mode 1 never reads it.
                        this.mode = 1;
                        this.stage = 0;
                        // The track is started only when the player's playing flag is set.
                        MusicPlayer.getInstance().loadTrack("cg", 1);
                        if (MusicPlayer.getInstance().playing) {
                            MusicPlayer.getInstance().startPlayback();
                        }
                        break;
                    default:
                        break;
                }
                ++this.stage;
                return;
            case 1:
                ++this.frame;
                this.scrollTick += 20;
                // Any state but 400 (STARTED) means the track has finished: a handset goes back
                // to 300, MicroEmulator closes the player (0). With music off it leaves at once.
                if (this.textIndex == 4) {
                    // Returning here also keeps lineDelays, which has four entries, from being
                    // indexed with 4.
                    if (MusicPlayer.getInstance().playing) {
                        if (MusicPlayer.getInstance().getState() != Player.STARTED) {
                            this.goToScreen(5);
                            MusicPlayer.getInstance();
                            MusicPlayer.closePlayer();
                        }
                    } else {
                        this.goToScreen(5);
                    }
                    return;
                }
                // When the caption's time runs out, the next caption starts with its ticks reset.
                // textIndex is at most 3 here, so the inner check holds.
                if (this.scrollTick >= this.lineDelays[this.textIndex]) {
                    if (this.textIndex < this.lines.length) {
                        ++this.textIndex;
                        GraphicsUtil.log("m_nScriptIndex=" + this.textIndex);
                    }
                    this.scrollTick = 0;
                }
                if (this.textIndex > 1) {
                    this.cycleLength = 10;
                }
                // Every cycleLength frames after the first caption, a new random point is chosen.
                // It becomes a crater only if x lies strictly between 20 and 220 and y lies
                // strictly inside the background's height; with baseY 20 and a 100-pixel
                // background, y must be 21 to 119.
                if (this.frame % this.cycleLength == 0 && this.textIndex > 0) {
                    this.targetX = GraphicsUtil.random(20, 200);
                    this.targetY = GraphicsUtil.random(20, 150);
                    if (this.targetX > 20 && this.targetX < 220 && this.targetY > this.baseY && this.targetY < this.baseY + this.backgroundImage.getHeight()) {
                        this.craterPoints[this.pointCount][0] = this.targetX;
                        this.craterPoints[this.pointCount][1] = this.targetY;
                        ++this.pointCount;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onExit() {
        // Releases the sprites and drops the image, then restores positions and counters to their
        // field values, so a later entry starts again from loading stage 0.
        this.backgroundImage = null;
        this.planeSprite.release();
        this.planeTrail.release();
        this.planeTrail = null;
        this.tankSprite.release();
        this.tankLeft.release();
        this.tankMid.release();
        this.tankRightSprite.release();
        this.tankRightTrail.release();
        this.tankRightMid.release();
        this.tankLeft = null;
        this.tankMid = null;
        this.tankRightTrail = null;
        this.tankRightMid = null;
        this.explosionSprite.release();
        this.explosionTrail.release();
        this.explosionTrail = null;
        this.frame = 0;
        this.textIndex = 0;
        this.centerY = 0;
        this.stage = 0;
        this.scrollTick = 0;
        this.frame = 0;
        this.mode = 0;
        this.targetX = 50;
        this.targetY = 50;
        this.leftX = -60;
        this.leftY = 50;
        this.rightX = 300;
        this.rightY = 55;
        this.centerX = 70;
        this.centerY = 380;
        this.baseY = 20;
        // Resetting pointCount discards the old craters without clearing the array.
        this.pointCount = 0;
        this.cycleLength = 25;
    }

    // Fades the lines in, holds them, then fades them out again
    private void drawScrollingText(int index, int y) {
        int lineCount = this.lines[index].length;
        int totalTicks = (lineCount * 2 + 1) * 255;
        if (this.scrollTick > 0 && this.scrollTick < lineCount * 255) {
            int phase = this.scrollTick % (lineCount * 255);
            int pass = this.scrollTick / (lineCount * 255);
            for (int i = 0; i < lineCount; ++i) {
                if (pass < 1) {
                    int level = phase / (i + 1) > 255 ? 255 : phase / (i + 1);
                    this.graphics.setColor(level, level, level);
                }
                // Lines stack 25 pixels apart, centred on x 120.
                this.graphics.drawString(this.lines[index][i], 120, y + 25 * i, 17);
            }
        } else if (this.scrollTick >= lineCount * 255 && this.scrollTick <= lineCount * 255 + 255) {
            this.graphics.setColor(16777215);
            for (int i = 0; i < lineCount; ++i) {
                this.graphics.drawString(this.lines[index][i], 120, y + 25 * i, 17);
            }
        } else if (this.scrollTick > lineCount * 255 + 255 && this.scrollTick < totalTicks) {
            // Fade-out mirrors the fade-in, measured from the end of the hold, and uses 255 minus
            // the level.
            int phase = (this.scrollTick - lineCount * 255 - 255) % (lineCount * 255);
            int pass = (this.scrollTick - lineCount * 255 - 255) / (lineCount * 255);
            for (int i = 0; i < lineCount; ++i) {
                if (pass < 1) {
                    int level = phase / (i + 1) > 255 ? 255 : phase / (i + 1);
                    this.graphics.setColor(255 - level, 255 - level, 255 - level);
                }
                this.graphics.drawString(this.lines[index][i], 120, y + 25 * i, 17);
            }
        }
    }

    private void goToScreen(int screen) {
        // Switches the host to screen 5.
        this.host.switchScreen(5);
    }

    private void drawBombers() {
        // Stops once the right tank group has passed x 0.
        if (this.rightX < 0) {
            return;
        }
        int step;
        // Explosions show only on steps 0 to 8 of each cycle, which step/2 maps to sprite frames 0
        // to 4.
        if ((step = this.frame % this.cycleLength) > 8) {
            return;
        }
        if (this.textIndex > 1) {
            // From caption 2, a second explosion runs three frames ahead, with both of its
            // coordinates taken from targetX*3/2.
            int trailStep = (this.frame + 3) % this.cycleLength;
            this.explosionTrail.draw(this.graphics, 0, trailStep / 2, this.targetX * 3 / 2, this.targetX * 3 / 2);
        }
        this.explosionSprite.draw(this.graphics, 0, step / 2, this.targetX, this.targetY);
    }

    private void drawCraters() {
        this.graphics.setColor(0);
        for (int i = 0; i < this.pointCount; ++i) {
            // Each crater is a filled black circle, 20 pixels across, centred on its point.
            this.graphics.fillArc(this.craterPoints[i][0] - 10, this.craterPoints[i][1] - 10, 20, 20, 0, 360);
        }
    }

    private void drawScene() {
        // While the planes are still above the background's bottom edge, black columns twice the
        // plane width are filled below each plane toward that edge.
        if (this.centerY - this.planeHeight < this.baseY + this.backgroundImage.getHeight()) {
            this.graphics.setColor(0);
            this.graphics.fillRect(this.centerX - this.planeWidth, this.centerY - 20, this.planeWidth << 1, this.baseY + this.backgroundImage.getHeight() - this.centerY + this.planeHeight - 14);
            this.graphics.fillRect(this.centerX + 100 - this.planeWidth, this.centerY + 30 - this.planeHeight + 14, this.planeWidth << 1, this.baseY + this.backgroundImage.getHeight() - this.centerY + this.planeHeight - 14);
        }
        this.drawCraters();
        // The second plane is drawn 100 pixels right and 30 pixels lower, two animation frames
        // behind the first.
        this.planeSprite.draw(this.graphics, 0, (this.frame + 1) % this.planeSprite.getFrameCount(0), this.centerX, this.centerY);
        this.planeTrail.draw(this.graphics, 0, (this.frame - 1) % this.planeTrail.getFrameCount(0), this.centerX + 100, this.centerY + 30);
        // Climbs 6 pixels per call. Starting from 380, it passes below 40 on the 57th call (380 -
        // 57*6 = 38), which starts the left tank group.
        this.centerY -= 6;
        if (this.centerY < 40) {
            int secondX = this.leftX + 60;
            int secondY = this.leftY + 30;
            int thirdX = this.leftX + 30;
            int thirdY = this.leftY + 70;
            this.graphics.setColor(0);
            // Three tanks form a wedge. For each one, black bands stripeHeight thick run from the
            // screen's left edge to the tank's x, at 5, 3 and 1 band heights above its y.
            this.graphics.fillRect(0, this.leftY - this.stripeHeight * 5, this.leftX, this.stripeHeight);
            this.graphics.fillRect(0, this.leftY - this.stripeHeight * 3, this.leftX, this.stripeHeight);
            this.graphics.fillRect(0, this.leftY - this.stripeHeight, this.leftX, this.stripeHeight);
            this.graphics.fillRect(0, secondY - this.stripeHeight * 5, secondX, this.stripeHeight);
            this.graphics.fillRect(0, secondY - this.stripeHeight * 3, secondX, this.stripeHeight);
            this.graphics.fillRect(0, secondY - this.stripeHeight, secondX, this.stripeHeight);
            this.graphics.fillRect(0, thirdY - this.stripeHeight * 5, thirdX, this.stripeHeight);
            this.graphics.fillRect(0, thirdY - this.stripeHeight * 3, thirdX, this.stripeHeight);
            this.graphics.fillRect(0, thirdY - this.stripeHeight, thirdX, this.stripeHeight);
            this.tankSprite.draw(this.graphics, 1, (this.frame + 1) % this.tankSprite.getFrameCount(1), this.leftX, this.leftY);
            this.tankLeft.draw(this.graphics, 1, (this.frame - 1) % this.tankSprite.getFrameCount(1), secondX, secondY);
            this.tankMid.draw(this.graphics, 1, this.frame % this.tankSprite.getFrameCount(1), thirdX, thirdY);
            // Moves 4 pixels per call; from -60 it passes 280 after 86 calls, which starts the
            // right group.
            this.leftX += 4;
        }
        if (this.leftX > 280) {
            int secondX = this.rightX - 60;
            int secondY = this.rightY + 30;
            int thirdX = this.rightX - 30;
            int thirdY = this.rightY + 70;
            this.graphics.setColor(0);
            // Mirrors the left group: here the bands run from each tank's x to 22 pixels past the
            // background's width.
            this.graphics.fillRect(this.rightX, this.rightY - this.stripeHeight * 5, 22 + this.backgroundImage.getWidth() - this.rightX, this.stripeHeight);
            this.graphics.fillRect(this.rightX, this.rightY - this.stripeHeight * 3, 22 + this.backgroundImage.getWidth() - this.rightX, this.stripeHeight);
            this.graphics.fillRect(this.rightX, this.rightY - this.stripeHeight, 22 + this.backgroundImage.getWidth() - this.rightX, this.stripeHeight);
            this.graphics.fillRect(secondX, secondY - this.stripeHeight * 5, 22 + this.backgroundImage.getWidth() - secondX, this.stripeHeight);
            this.graphics.fillRect(secondX, secondY - this.stripeHeight * 3, 22 + this.backgroundImage.getWidth() - secondX, this.stripeHeight);
            this.graphics.fillRect(secondX, secondY - this.stripeHeight, 22 + this.backgroundImage.getWidth() - secondX, this.stripeHeight);
            this.graphics.fillRect(thirdX, thirdY - this.stripeHeight * 5, 22 + this.backgroundImage.getWidth() - thirdX, this.stripeHeight);
            this.graphics.fillRect(thirdX, thirdY - this.stripeHeight * 3, 22 + this.backgroundImage.getWidth() - thirdX, this.stripeHeight);
            this.graphics.fillRect(thirdX, thirdY - this.stripeHeight, 22 + this.backgroundImage.getWidth() - thirdX, this.stripeHeight);
            this.tankRightSprite.draw(this.graphics, 1, (this.frame + 1) % this.tankRightSprite.getFrameCount(1), this.rightX, this.rightY);
            this.tankRightTrail.draw(this.graphics, 1, (this.frame - 1) % this.tankRightSprite.getFrameCount(1), secondX, secondY);
            this.tankRightMid.draw(this.graphics, 1, this.frame % this.tankRightSprite.getFrameCount(1), thirdX, thirdY);
            // From 300 it drops below 0 after 76 calls, which ends the shake and the explosions.
            this.rightX -= 4;
        }
    }

    private void shakeScreen() {
        if (this.rightX < 0) {
            return;
        }
        // For the first four frames of each cycle, the origin moves -2, +1, -1 and 0 pixels in x,
        // giving a short horizontal jolt.
        if (this.frame % this.cycleLength == 0) {
            this.graphics.translate(-2, 0);
        } else if (this.frame % this.cycleLength == 1) {
            this.graphics.translate(1, 0);
        } else if (this.frame % this.cycleLength == 2) {
            this.graphics.translate(-1, 0);
        } else if (this.frame % this.cycleLength == 3) {
            this.graphics.translate(0, 0);
        }
    }
}
