import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * The start for tries and tests, behind the splash check: on its first startApp it shows a
 * SplashCanvas made with the no-argument constructor, which loads no splash image, gives it the
 * frame delay and duration the other constructor sets, and starts its thread. That thread unlocks
 * the code frame by frame and then launches the game as on a phone. Later calls do what
 * MainMidlet does.
 */
public class TryMidlet extends MainMidlet {

    /** The last instance started, for tests that run it in process. */
    public static TryMidlet current;

    public void startApp() {
        if (launchCount != 0) {
            super.startApp();
            return;
        }
        current = this;
        SplashCanvas.midlet = this;
        SplashCanvas splash = new SplashCanvas();
        try {
            setField(splash, "frameDelay", Integer.valueOf(50));
            setField(splash, "totalDuration", Long.valueOf(2000));
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        Display.getDisplay(this).setCurrent(splash);
        // The splash thread polls isShown() without sleeping, so it starts once the canvas shows.
        for (int i = 0; i < 100 && !splash.isShown(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        splash.start2();
        launchCount++;
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = SplashCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
