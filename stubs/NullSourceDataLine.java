// Stand-in for a sound output device. It is used only so that the game's MIDI
// player can run on a machine without a sound card (tests, CI). It plays nothing.

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * A SourceDataLine that discards what is written to it, but at the pace a real device would:
 * while the line runs, its buffer empties at the format's frame rate, and write() blocks
 * until there is room. The frame position counts the frames that have so been "played".
 */
public class NullSourceDataLine implements SourceDataLine {

    static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);
    static final float DEFAULT_BUFFER_SECONDS = 0.25f;

    private final NullAudioMixer mixer;
    private final AudioFormat defaultFormat;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

    // All guarded by "this".
    private AudioFormat format;
    private int frameSize;        // bytes per frame
    private float frameRate;      // frames per second
    private int bufferFrames;     // capacity of the simulated buffer
    private boolean open;
    private boolean running;
    private long writtenFrames;   // frames accepted by write() since open
    private double playedFrames;  // frames consumed by the simulated clock since open
    private long lastNanos;       // when playedFrames was last brought up to date
    private long flushCount;      // lets a blocked write() notice a flush

    NullSourceDataLine(NullAudioMixer mixer, AudioFormat requestedFormat) {
        this.mixer = mixer;
        this.defaultFormat = requestedFormat != null ? requestedFormat : DEFAULT_FORMAT;
        this.format = defaultFormat;
    }

    /** A format this line can pace: PCM with a known frame size and frame rate. */
    static boolean isPlayable(AudioFormat f) {
        return NullAudioMixer.SOURCE_INFO.isFormatSupported(f) && f.getFrameSize() > 0 && f.getFrameRate() > 0;
    }

    // ---- open / close ----

    @Override public void open() { open(defaultFormat); }

    @Override
    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open(AudioFormat format, int bufferSize) {
        if (!isPlayable(format)) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        synchronized (this) {
            if (open) {
                if (!format.matches(this.format)) {
                    throw new IllegalStateException("Line is already open with format " + this.format);
                }
                return;
            }
            this.format = format;
            frameSize = format.getFrameSize();
            frameRate = format.getFrameRate();
            int frames = bufferSize > 0 ? bufferSize / frameSize : Math.round(frameRate * DEFAULT_BUFFER_SECONDS);
            bufferFrames = Math.max(1, frames);
            writtenFrames = 0;
            playedFrames = 0;
            running = false;
            lastNanos = System.nanoTime();
            open = true;
        }
        mixer.lineOpened(this);
        fire(LineEvent.Type.OPEN);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!open) {
                return;
            }
            open = false;
            running = false;
            notifyAll();
        }
        mixer.lineClosed(this);
        fire(LineEvent.Type.CLOSE);
    }

    @Override public synchronized boolean isOpen() { return open; }

    // ---- start / stop ----

    @Override
    public void start() {
        synchronized (this) {
            if (!open || running) {
                return;
            }
            advance();
            running = true;
            notifyAll();
        }
        fire(LineEvent.Type.START);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            advance();
            running = false;
            notifyAll();
        }
        fire(LineEvent.Type.STOP);
    }

    @Override public synchronized boolean isRunning() { return running; }

    /** Active while running with frames still queued. */
    @Override
    public synchronized boolean isActive() {
        advance();
        return running && queuedFrames() > 0;
    }

    // ---- data ----

    /** Accepts whole frames, blocking while the buffer is full; returns early if stopped, closed or flushed. */
    @Override
    public synchronized int write(byte[] b, int off, int len) {
        int bytesPerFrame = Math.max(1, format.getFrameSize());
        if (len < 0 || len % bytesPerFrame != 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + len + " bytes");
        }
        if (off < 0 || (long) off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("off=" + off + ", len=" + len + ", array=" + b.length);
        }
        long flushesAtStart = flushCount;
        int done = 0;
        while (done < len && open && flushCount == flushesAtStart) {
            advance();
            long frames = Math.min((len - done) / frameSize, bufferFrames - queuedFrames());
            writtenFrames += frames;
            done += (int) frames * frameSize;
            // The buffer is full now: wait until a quarter of it (or the rest of the data) has played.
            if (done < len && (!running || !waitFrames(Math.min((len - done) / frameSize, Math.max(1, bufferFrames / 4))))) {
                break;
            }
        }
        return done;
    }

    @Override
    public synchronized int available() {
        if (!open) {
            return 0;
        }
        advance();
        return (int) (bufferFrames - queuedFrames()) * frameSize;
    }

    /** Blocks until the queued frames have been played; returns at once if the line is not running. */
    @Override
    public synchronized void drain() {
        advance();
        while (open && running && queuedFrames() > 0 && waitFrames(queuedFrames())) {
            advance();
        }
    }

    /** Discards the queued frames. */
    @Override
    public synchronized void flush() {
        advance();
        playedFrames = Math.floor(playedFrames);
        writtenFrames = (long) playedFrames;
        flushCount++;
        notifyAll();
    }

    // ---- position and description ----

    @Override public int getFramePosition() { return (int) getLongFramePosition(); }

    @Override
    public synchronized long getLongFramePosition() {
        advance();
        return (long) playedFrames;
    }

    @Override
    public synchronized long getMicrosecondPosition() {
        advance();
        return frameRate > 0 ? (long) (playedFrames * 1_000_000.0 / frameRate) : 0;
    }

    @Override public synchronized AudioFormat getFormat() { return format; }

    @Override
    public synchronized int getBufferSize() {
        return open ? bufferFrames * frameSize : AudioSystem.NOT_SPECIFIED;
    }

    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

    @Override public Line.Info getLineInfo() { return NullAudioMixer.SOURCE_INFO; }

    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls: " + control);
    }

    @Override public void addLineListener(LineListener listener) { listeners.add(listener); }
    @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }

    // ---- the simulated clock (callers hold the lock) ----

    /** Moves playedFrames on by the time passed while running, never past what was written. */
    private void advance() {
        long now = System.nanoTime();
        if (running) {
            playedFrames = Math.min(writtenFrames, playedFrames + (now - lastNanos) * (double) frameRate / 1e9);
        }
        lastNanos = now;
    }

    private long queuedFrames() {
        return writtenFrames - (long) playedFrames;
    }

    /** Waits about as long as it takes to play the given number of frames (at least 1 ms); false if interrupted. */
    private boolean waitFrames(long frames) {
        long millis = Math.max(1, (long) Math.ceil(frames * 1000.0 / frameRate));
        try {
            wait(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void fire(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener listener : listeners) {
            listener.update(event);
        }
    }
}
