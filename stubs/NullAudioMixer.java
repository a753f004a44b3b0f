// Stand-in for a sound output device. It is used only so that the game's MIDI
// player can run on a machine without a sound card (tests, CI). It plays nothing.

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/** A mixer that hands out any number of NullSourceDataLines, for any PCM format. */
public class NullAudioMixer implements Mixer {

    private static final int ANY = AudioSystem.NOT_SPECIFIED;

    static final Mixer.Info INFO = new Mixer.Info("Null audio device", "stand-in",
            "Discards all audio, paced in real time (no sound card needed)", "1.0") { };

    /** Source line info: PCM of any rate, size and channel count, either byte order. */
    static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, true),
            new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, ANY, ANY, ANY, ANY, ANY, false),
            new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, ANY, ANY, ANY, ANY, ANY, true),
    }, ANY, ANY);

    private final List<NullSourceDataLine> openLines = new CopyOnWriteArrayList<>();
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }

    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SOURCE_INFO }; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

    /** True if a SourceDataLine can stand for the requested kind of line and all its formats are PCM. */
    @Override
    public boolean isLineSupported(Line.Info info) {
        if (!info.getLineClass().isAssignableFrom(SourceDataLine.class)) {
            return false;
        }
        if (info instanceof DataLine.Info) {
            for (AudioFormat format : ((DataLine.Info) info).getFormats()) {
                if (!SOURCE_INFO.isFormatSupported(format)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported by " + INFO.getName() + ": " + info);
        }
        AudioFormat format = null;
        if (info instanceof DataLine.Info) {
            for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                if (NullSourceDataLine.isPlayable(f)) {
                    format = f;
                    break;
                }
            }
        }
        return new NullSourceDataLine(this, format);
    }

    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? ANY : 0; }

    @Override public Line[] getSourceLines() { return openLines.toArray(new Line[0]); }
    @Override public Line[] getTargetLines() { return new Line[0]; }

    void lineOpened(NullSourceDataLine line) { openLines.add(line); }
    void lineClosed(NullSourceDataLine line) { openLines.remove(line); }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    /**
     * Opening never fails here, since no device is behind this mixer; the Mixer interface allows
     * open() and getLine() to throw LineUnavailableException when resources are short, but this
     * stub never does, so any number of lines can be opened at once.
     */
    @Override
    public void open() {
        if (!open) {
            open = true;
            fire(LineEvent.Type.OPEN);
        }
    }

    /** Closes the mixer and every line it handed out. */
    @Override
    public void close() {
        for (NullSourceDataLine line : new ArrayList<>(openLines)) {
            line.close();
        }
        if (open) {
            open = false;
            fire(LineEvent.Type.CLOSE);
        }
    }

    @Override public boolean isOpen() { return open; }

    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls: " + control);
    }

    @Override public void addLineListener(LineListener listener) { listeners.add(listener); }
    @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }

    private void fire(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, AudioSystem.NOT_SPECIFIED);
        for (LineListener listener : listeners) {
            listener.update(event);
        }
    }
}
