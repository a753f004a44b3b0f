/*
 * Models one shot from a Projectile at a PlaneEnemy and draws it in two phases. The constructor
 * places the shot at the projectile's position, picks a lifespan by projectile kind, and loads the
 * images and animation sheets that kind needs into static fields shared by every instance. While
 * exploding is false, draw renders the in-flight sprite for kinds 6, 7 and 8, chosen by heading.
 * Once exploding is set, each draw call advances the hit animation at the target by one frame, and
 * reset marks the effect done when the animation has played once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeaponEffect extends Component {
    public PlaneEnemy target;
    public Projectile tower;
    /**
     * Kept at 3 unless the constructor overrides it: kind 0 gets 10, kinds 2, 3 and 7 get 6, and
     * kind 8 gets 5.
     */
    public int lifespan = 3;
    public int ticks;
    public boolean exploding;
    private int frameIndex;
    public int heading;
    public boolean done;
    public int damage;
    /**
     * Each sheet is created on first need while still null and is shared by all effects.
     */
    private static SpriteSheet explosionAnim;
    private static SpriteSheet planeBombAnim;
    private static SpriteSheet fogBombAnim;
    private static SpriteSheet bloodAnim;
    private static SpriteSheet sparkAnim;
    private static Image rapImage;
    private static Image fogImage;
    private static Image missileImage;
    public int speed = 2;

    public WeaponEffect(Projectile tower, PlaneEnemy target, int damage) {
        this.target = target;
        this.tower = tower;
        this.damage = damage;
        this.setX(this.tower.position.x);
        this.setY(this.tower.position.y);
        switch (tower.kind) {
            case 0:
                this.lifespan = 10;
                break;
            case 2:
            case 7:
                this.lifespan = 6;
                break;
            case 3:
                this.lifespan = 6;
                break;
            case 8:
                this.lifespan = 5;
        }

        try {
            switch (tower.kind) {
                case 6:
                    // The current static image is passed to loadImage with the path and the result
                    // is stored back, so effects of one kind share a single field.
                    fogImage = GraphicsUtil.loadImage(fogImage, "/missile/fog.png");
                    break;
                case 7:
                    rapImage = GraphicsUtil.loadImage(rapImage, "/missile/rap.png");
                    break;
                case 8:
                    missileImage = GraphicsUtil.loadImage(missileImage, "/missile/missile.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            switch (tower.kind) {
                case 0:
                case 1:
                    // For kinds 0 and 1 the sheet depends on the target: unit type 0 loads the
                    // blood sheet and any other type loads the spark sheet, matching the choice
                    // made in draw.
                    if (this.target.unitType == 0) {
                        if (bloodAnim == null) {
                            bloodAnim = new SpriteSheet("/missile", "blood", true);
                        }
                    } else if (sparkAnim == null) {
                        sparkAnim = new SpriteSheet("/missile", "spark", true);
                    }
                    break;
                case 2:
                case 5:
                case 7:
                case 8:
                    if (explosionAnim == null) {
                        explosionAnim = new SpriteSheet("/missile", "baozha", true);
                    }
                    break;
                case 3:
                    // Kind 3 loads its plane-bomb sheet only when the target has unit type 2.
                    if (this.target.unitType == 2) {
                        if (planeBombAnim == null) {
                            planeBombAnim = new SpriteSheet("/missile", "planebomb", true);
                        }
                    }
                    break;
                case 6:
                    if (fogBombAnim == null) {
                        fogBombAnim = new SpriteSheet("/missile", "fogbomb", true);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ends the hit phase: the frame counter returns to zero, exploding is cleared and done is set.
     */
    private void reset() {
        this.frameIndex = 0;
        this.exploding = false;
        this.done = true;
    }

    public final void draw(Graphics g) {
        int x;
        int y;
        if (!this.exploding) {
            // in flight: drawn raised by the tower's height
            switch (this.tower.kind) {
                case 6:
                    // Headings other than 0 and 1 draw nothing for kinds 6 and 7, while kind 8
                    // draws any non-zero heading with the second region.
                    if (this.heading == 0) {
                        GraphicsUtil.drawRegion(g, this.position.x, this.position.y - this.tower.position.height, fogImage, 0, 0, 10, 9, 0);
                    } else if (this.heading == 1) {
                        GraphicsUtil.drawRegion(g, fogImage, 0, 0, 10, 9, 2, this.position.x, this.position.y - this.tower.position.height);
                    }
                    break;
                case 7:
                    if (this.heading == 0) {
                        // Both rap frames are 6 pixels high: heading 0 takes the 4-wide region at
                        // x 6, and heading 1 takes the 5-wide region at x 10.
                        GraphicsUtil.drawRegion(g, this.position.x, this.position.y - this.tower.position.height, rapImage, 6, 0, 4, 6, 0);
                    } else if (this.heading == 1) {
                        GraphicsUtil.drawRegion(g, this.position.x, this.position.y - this.tower.position.height, rapImage, 10, 0, 5, 6, 0);
                    }
                    break;
                case 8:
                    if (this.heading == 0) {
                        GraphicsUtil.drawRegion(g, this.position.x, this.position.y - this.tower.position.height, missileImage, 6, 0, 4, 6, 0);
                    } else {
                        GraphicsUtil.drawRegion(g, this.position.x, this.position.y - this.tower.position.height, missileImage, 10, 0, 5, 6, 0);
                    }
            }

            // The in-flight phase ends here, so the hit animation below runs only while exploding
            // is true.
            return;
        }

        // The hit animation follows the target, not the projectile, with a vertical offset that
        // depends on plane type: +5 for type 0, 0 for type 2 and +10 otherwise.
        if (this.target.unitType == 0) {
            x = this.target.position.x;
            y = this.target.position.y + 5;
        } else if (this.target.unitType == 2) {
            x = this.target.position.x;
            y = this.target.position.y;
        } else {
            x = this.target.position.x;
            y = this.target.position.y + 10;
        }

        switch (this.tower.kind) {
            case 0:
            case 1:
                if (this.target.unitType == 0) {
                    // frameIndex picks the frame modulo the sheet's frame count, and after the
                    // increment the integer division becomes 1 once every frame has been shown;
                    // with 8 frames, the draws show frames 0 to 7 and the eighth draw calls reset.
                    bloodAnim.draw(g, 0, this.frameIndex % bloodAnim.getFrameCount(0), x, y);
                    ++this.frameIndex;
                    if (this.frameIndex / bloodAnim.getFrameCount(0) > 0) {
                        this.reset();
                    }
                } else {
                    sparkAnim.draw(g, 0, this.frameIndex % sparkAnim.getFrameCount(0), x, y);
                    ++this.frameIndex;
                    if (this.frameIndex / sparkAnim.getFrameCount(0) > 0) {
                        this.reset();
                    }
                }
                break;
            case 2:
            case 5:
            case 7:
            case 8:
                explosionAnim.draw(g, 0, this.frameIndex % explosionAnim.getFrameCount(0), x, y);
                ++this.frameIndex;
                if (this.frameIndex / explosionAnim.getFrameCount(0) > 0) {
                    this.reset();
                }
            // Kinds 2, 5, 7 and 8 fall through to this break, while kind 4 and any unlisted kind
            // draw nothing here and never reach reset.
            case 4:
            default:
                break;
            case 3:
                planeBombAnim.draw(g, 0, this.frameIndex % planeBombAnim.getFrameCount(0), x, y);
                ++this.frameIndex;
                if (this.frameIndex / planeBombAnim.getFrameCount(0) > 0) {
                    this.reset();
                }
                break;
            case 6:
                fogBombAnim.draw(g, 0, this.frameIndex % fogBombAnim.getFrameCount(0), x, y);
                ++this.frameIndex;
                if (this.frameIndex / fogBombAnim.getFrameCount(0) > 0) {
                    this.reset();
                }
        }

    }
}
