/*
 * Plays MIDI tracks from /mid/<name>.mid through one Player kept in a static field, so every
 * caller shares the same sound. getInstance builds the singleton for the current track name, and
 * loadTrack closes the old player and opens a new one. The other methods rebuild the player from
 * currentName whenever closePlayer has cleared it. The public playing flag gates startPlayback,
 * and resume and pause set it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One shared Player lives in a static field, so loading a new track closes the old player and
 * replaces it for every caller.
 */
public final class MusicPlayer {
	private static Player player = null;
	private int loopCount = 1;
	public boolean playing = false;
	private static MusicPlayer instance = null;
	private static String currentName = "main";

	private MusicPlayer(String musicName) {
		try {
			InputStream in = getClass().getResourceAsStream((new StringBuffer("/mid/")).append(musicName).append(".mid").toString());
			player = Manager.createPlayer(in, "audio/midi");
			// The first track loops endlessly, whatever loopCount holds.
			player.setLoopCount(-1);
		} catch (Exception e) {
			GraphicsUtil.log("\u97f3\u4e50\u8bfb\u53d6\u51fa\u9519" + e.toString());
		}
	}

	public final void loadTrack(String musicName, int loop) {
		closePlayer();
		try {
			currentName = musicName;
			InputStream in = getClass().getResourceAsStream((new StringBuffer("/mid/")).append(currentName).append(".mid").toString());
			player = Manager.createPlayer(in, "audio/midi");
			loopCount = loop;
			// Only -1 sets endless looping; any other value is stored in loopCount but leaves the
			// player's default loop count.
			if (loop == -1) {
				player.setLoopCount(-1);
			}
		} catch (Exception e) {
			GraphicsUtil.log("setPlayer\u97f3\u4e50\u8bfb\u53d6\u51fa\u9519" + e.toString());
		}
	}

	/**
	 * Reuses the shared player if there is one; otherwise it builds one for currentName and makes
	 * it loop endlessly when loopCount is -1.
	 */
	private Player createPlayer() {
		if (player == null) {
			try {
				InputStream in = getClass().getResourceAsStream((new StringBuffer("/mid/")).append(currentName).append(".mid").toString());
				player = Manager.createPlayer(in, "audio/midi");
				if (loopCount == -1) {
					player.setLoopCount(-1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return player;
	}

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer(currentName);
		}
		return instance;
	}

	public final int getState() {
		if (player == null) {
			player = createPlayer();
		}
		return player.getState();
	}

	public final void startPlayback() {
		// Does nothing unless playing is true, which resume or a caller must set first.
		if (!playing) {
			return;
		}

		if (player == null) {
			player = createPlayer();
		}

		try {
			// 确保播放器准备好后再开始
			player.prefetch();
			player.start();
		} catch (Exception e) {
			GraphicsUtil.log("\u97f3\u4e50\u64ad\u653e\u51fa\u9519" + e.toString());
		}
	}

	public static void closePlayer() {
		if (player != null) {
			try {
				player.stop();
				player.close();
				// The player is cleared only after both stop and close return; if either throws,
				// it stays set.
				player = null;
			} catch (Exception e) {
				GraphicsUtil.log("\u97f3\u4e50\u505c\u6b62\u51fa\u9519" + e.toString());
			}
		}
	}

	// 恢复播放
	public final void resume() {
		try {
			if (player != null) {
				player.start();
				playing = true;
			} else {
				player = createPlayer();
				player.start();
				playing = true;
			}
		} catch (Exception e) {

		}
	}

	// 暂停播放
	public final void pause() {
		if (player != null) {
			try {
				player.stop();
				playing = false;
			} catch (Exception e) {}
		}
	}
}
