/*
 * Entry point that shows a splash canvas on the first start and the main game canvas on each later
 * start. The splash thread calls initialize and then showScreen, so initUi creates the canvas
 * before showMainCanvas makes it current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    private Display display;
    private GameCanvas mainCanvas;
    public static int launchCount = 0;

    public void startApp() {
        if (launchCount == 0) {
            new SplashCanvas(this).start2();
            launchCount++;
        } else {
            showMainCanvas();
        }
    }

    public void pauseApp() {
        mainCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void initUi()
    {
        display = Display.getDisplay(this);
        mainCanvas = new GameCanvas(this);
    }

    public void showMainCanvas() {
        display.setCurrent(mainCanvas);
        mainCanvas.showNotify();
    }

    public void initialize() {
        initUi();
    }

    public void showScreen() {
        showMainCanvas();
    }
}
