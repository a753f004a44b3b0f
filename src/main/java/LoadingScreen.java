/*
 * Draws a full-screen loading view: a black 240x320 fill, the first frame of a loading animation,
 * a clipped strip of the shared background image, one bar segment per progress step, and a label
 * whose dots follow the progress. The single instance is created on the first getInstance call and
 * keeps the progress that callers set with setProgress and clear with reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements MissionData {
    private static LoadingScreen instance;
    private int progress = 0;
    public static int maxProgress = 20;
    private Image progressImage;
    public static Image backgroundImage;
    private SpriteSheet loadingAnimation;

    private LoadingScreen() {
        try {
            backgroundImage = GraphicsUtil.getCachedImage("/p1.png");
            this.progressImage = GraphicsUtil.getCachedImage("/processyellow.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingAnimation = new SpriteSheet("/", "loading", false);
    }

    public static LoadingScreen getInstance() {
        if (instance == null) {
            instance = new LoadingScreen();
        }
        return instance;
    }

    public final void reset() {
        this.progress = 0;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final void draw(Graphics g) {

        int[] origin = new int[]{7, 170};
        int[] barOrigin = new int[]{37, 247};
        int[] CLIP = new int[]{9, 0, 113, 22};

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.loadingAnimation.drawFrame(g, 0, 0, origin[0], origin[1]);
        // Copies the 113x22 region at (9,0) of the background to just below the animation, at y =
        // 170 + 22 + 5 = 197; anchor 20 is TOP|LEFT.
        GraphicsUtil.drawRegion(g, origin[0], origin[1] + CLIP[3] + 5, backgroundImage, CLIP[0], CLIP[1], CLIP[2], CLIP[3], 20);

        // Segments sit 8 pixels apart (i << 3) and are not capped at maxProgress; progress 3 draws
        // them at x 37, 45 and 53.
        for (int i = 0; i < this.progress; ++i) {
            g.drawImage(this.progressImage, barOrigin[0] + (i << 3), barOrigin[1], 20);
        }
        g.setColor(243, 248, 245);
        // the number of trailing dots cycles with the progress
        if (progress % 4 == 0) {
            g.drawString("载入中", origin[0] + 2, origin[1] + CLIP[3] + 2 + 5, 20);
        } else if (progress % 4 == 1) {
            g.drawString("载入中.", origin[0] + 2, origin[1] + CLIP[3] + 2 + 5, 20);
        } else if (progress % 4 == 2) {
            g.drawString("载入中..", origin[0] + 2, origin[1] + CLIP[3] + 2 + 5, 20);
        } else if (progress % 4 == 3) {
            g.drawString("载入中...", origin[0] + 2, origin[1] + CLIP[3] + 2 + 5, 20);
        }

    }


}
