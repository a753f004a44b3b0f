/*
 * Shows a mission's intro text in two phases driven by the owner's update and render calls. First,
 * a loading phase advances one step per update: it loads a picture, wraps the text given to
 * setContent, and shows progress. Then a display phase draws the text on black: scrolling under
 * the picture in modes 0 and 1, or still in mode 2. The end of the scroll, or key -7 in onEnter,
 * calls finishScene to hand control back to the owner by screen id. onExit resets the phase, so
 * the next showing loads again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene implements MissionData, Updatable {

    private String[] lines;
    private String text;
    private int state;
    private int lastInput;
    private int mode;
    private int step;
    private int tick;
    private int topY = 20;
    private int leftX = 10;
    /**
     * Starts one line above the bottom of the 320-pixel screen so text rises into view; setContent
     * resets it for each showing, onExit does not.
     */
    private int scrollY = 320 - GraphicsUtil.lineHeight;
    private GameCanvas owner;
    private Graphics graphics;
    private Image image;
    public boolean skipProfile;

    public IntroScene(GameCanvas owner) {
        this.owner = owner;
    }

    public final void render(Graphics g) {
        graphics = g;
        graphics.setFont(GraphicsUtil.font);
        switch(state) {
            case 0:
                // Progress grows by a fifth of the maximum per completed step, so it is full at
                // step 5, the update that switches to the display phase.
                LoadingScreen.getInstance().setProgress(LoadingScreen.maxProgress / 5 * step);
                LoadingScreen.getInstance().draw(graphics);
                break;
            case 1:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                switch(mode) {
                    case 0:
                    case 1:
                        graphics.drawImage(image, 120, topY, 17);
                        // The clip keeps scrolling text in a band starting at y 140; with topY 20
                        // and a 100-pixel picture its height is 320 - 20 - 100 - 20 = 180.
                        graphics.setClip(leftX, 140, 220, 320 - topY - image.getHeight() - 20);
                        GraphicsUtil.drawLines(graphics, lines, GraphicsUtil.font, 0xFFFFFF, leftX, scrollY);
                        graphics.setClip(0, 0, 240, 320);
                        // Moves the text up 3 pixels per frame until its bottom passes y 140; 10
                        // lines of 20 pixels starting at 300 end once scrollY drops below -60.
                        scrollY -= 3;
                        if(scrollY + lines.length * GraphicsUtil.lineHeight < 140) {
                            finishScene();
                        }
                        break;
                    case 2:
                        GraphicsUtil.drawLines(graphics, lines, GraphicsUtil.font, 0xFFFFFF, leftX, scrollY);
                        break;
                    default:
                        break;
                }
                graphics.setColor(0xFFFFFF);
                graphics.drawString("", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
    }
    public final void onEnter() {
        lastInput = owner.pendingKey;
        switch(state) {
            case 1:
                switch (lastInput) {
                // Key -7 skips the rest of the intro only in the display phase; keys pressed while
                // loading are cleared unused.
                case -7:
                    finishScene();
                    break;
                default:
                    break;
                }
                break;
        }
        owner.pendingKey = 0;
        lastInput = 0;
    }

    public final void update() {
        switch(state) {
            case 0:
                switch(step) {
                    case 0:
                        loadImage();
                        break;
                    case 1:
                        // Step 1 needs the text already set by setContent; lines wrap to the same
                        // 220-pixel width the render clip uses.
                        lines = GraphicsUtil.wrapText(text, GraphicsUtil.font, 220);
                        break;
                    case 5:
                        state = 1;
                        break;
                    default:
                        break;
                }
                step++;
                break;
            case 1:
                tick++;
                break;
            default: break;
        }
    }

    public final void onExit() {
        image = null;
        state = 0;
        step = 0;
        tick = 0;
    }

    private void notifyOwner(int id) {
        owner.switchScreen(id);
    }

    private void loadImage() {
        try{
            switch(mode){
                case 0:
                    image = GraphicsUtil.loadImage(image, "/intro/mjbattle.png");
                    break;
                case 1:
                    image = GraphicsUtil.loadImage(image, "/intro/sjbattle.png");
                    break;
                default:
                    break;
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public final void setContent(int mode, String text) {
        this.mode = mode;
        this.text = text;
        if(mode == 2)
            scrollY = 20;
        else
            scrollY = 320 - GraphicsUtil.lineHeight;
    }

    /**
     * skipProfile covers one finish only: it is cleared after the jump to screen 7, so the next
     * intro goes through the profile screen, which gets the current mode before the switch to
     * screen 6.
     */
    private void finishScene() {
        if(skipProfile){
            if(MusicPlayer.getInstance().playing) {
                MusicPlayer.getInstance();
                MusicPlayer.closePlayer();
            }
            notifyOwner(7);
            skipProfile = false;
        } else{
            owner.profileScreen.start(mode);
            notifyOwner(6);
        }
    }
}
