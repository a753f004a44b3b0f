/*
 * Holds one instance of each game screen and keeps one of them active. A background thread calls
 * update, onEnter and a repaint on that screen about every 100 ms, and paint draws it. showNotify
 * and hideNotify start and stop this loop, and hideNotify also stops any playing music. If the
 * "mapInfor" store holds no records, the constructor first writes a default set of save records.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements Runnable, MissionData
{
  /**
   * The active screen. paint and run both use it without a null check, so the constructor picks
   * one with switchScreen(0) before the thread starts.
   */
  private Updatable screen;
  private Thread gameThread;
  public MIDlet midlet;
  public GameCanvas2 battleScreen;
  private GameMenuCanvas mainMenu;
  private SplashScreen splashScreen;
  private SettingsScreen soundPrompt;
  private LevelSelectScene levelSelectScreen;
  public Score profileScreen;
  private MovieIntroScreen movieScreen;
  public IntroScene briefingScreen;
  public int pendingKey;
  private boolean paused = false;
  /**
   * Starts true, so the loop only sleeps until the first showNotify call.
   */
  private boolean idle = true;

  public GameCanvas(MIDlet midlet) {
    this.midlet = midlet;
    this.battleScreen = new GameCanvas2(this);
    this.splashScreen = new SplashScreen(this);
    this.mainMenu = new GameMenuCanvas(this);
    this.soundPrompt = new SettingsScreen(this);
    this.levelSelectScreen = new LevelSelectScene(this);
    this.profileScreen = new Score(this);
    this.movieScreen = new MovieIntroScreen(this);

    this.briefingScreen = new IntroScene(this);

    // First launch: create the default save records
    if (helper.getRecordCount("mapInfor") == 0) {
      try {
        GraphicsUtil.log("init rms!");
        // Records are added in a fixed order: map bytes, separator, flags, state, extra, tail. In
        // a new store the record IDs rise with each add, so changing this order changes which ID
        // each block gets.
        byte[] mapData = new byte[81];
        byte[] flagData = { 0, -1, -1, -1, -1, -1, -1, -1, -1 };

        byte[] stateData = {0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] extraData = new byte[26];
        byte[] tailData = new byte[33];
        // Clears any existing store before it is opened again with create set to true.
        helper.resetStore("mapInfor");
        RecordStore store = RecordStore.openRecordStore("mapInfor", true);
        store.addRecord(mapData, 0, mapData.length);
        byte[] separator = "|$|".getBytes();
        store.addRecord(separator, 0, separator.length);
        store.addRecord(flagData, 0, flagData.length);
        store.addRecord(stateData, 0, stateData.length);
        store.addRecord(extraData, 0, extraData.length);
        store.addRecord(tailData, 0, tailData.length);
        store.closeRecordStore();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

    switchScreen(0);
    super.setFullScreenMode(true);
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  protected final void paint(Graphics graphics) {
    graphics.setFont(GraphicsUtil.font);
    this.screen.render(graphics);
  }

  protected final void pointerPressed(int x, int y)
  {
  }

  protected final void keyPressed(int keyCode) {
    this.pendingKey = keyCode;
  }

  protected final void keyReleased(int keyCode)
  {
  }

  public final void run()
  {
    while (true) {
      if (this.idle) {
        sleepFor(100);
      }
      else {
        // Only the difference of two truncated millisecond values is used, so truncating to int
        // does not harm the frame timing.
        int i = (int)System.currentTimeMillis();
        this.screen.update();

        this.screen.onEnter();
        repaint();
        serviceRepaints();
        int j;
        // Pads each frame up to 100 ms. A frame that takes 30 ms sleeps 70 ms, and one that takes
        // 100 ms or more starts the next frame at once.
        if ((j = (int)System.currentTimeMillis() - i) >= 100) continue; sleepFor(100 - j);
      }
    }
  }

  public final void hideNotify() {
    this.idle = true;
    // Music is closed whenever the canvas is hidden, and showNotify does not restart it.
    if (MusicPlayer.getInstance().playing) {
      MusicPlayer.getInstance().playing = false;
      MusicPlayer.getInstance(); MusicPlayer.closePlayer();
    }
  }

  public final void showNotify() {
    if (this.idle)
    {
      this.idle = false;
    }
  }

  /**
   * onExit always runs on the old screen and the loading screen is reset before the new screen is
   * chosen. IDs 4 and 8 and unknown IDs leave the same screen active after its onExit has run.
   */
  public final void switchScreen(int screenId)
  {
    if (this.screen != null) this.screen.onExit();
    LoadingScreen.getInstance().reset();
    switch (screenId) {
    case 2:
      this.screen = this.movieScreen;
      return;
    case 3:
      // Only the move to screen 3 closes the music player.
      MusicPlayer.getInstance();
      MusicPlayer.closePlayer();
      this.screen = this.mainMenu;
      return;
    case 0:
      this.screen = this.splashScreen;
      return;
    case 9:
      this.screen = this.briefingScreen;
      return;
    case 5:
      this.screen = this.levelSelectScreen;
      return;
    case 1:
      this.screen = this.soundPrompt;
      return;
    case 7:
      this.screen = this.battleScreen;
      return;
    case 6:
      this.screen = this.profileScreen;
      return;
    case 4:
      return;
    case 8:
    }
  }

  /**
   * Any interruption is ignored, so the loop just runs its next frame early.
   */
  private static void sleepFor(int millis)
  {
    try {
      Thread.sleep(millis);
    } catch (Exception e) {
    }
  }
}
