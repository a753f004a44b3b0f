// Stand-in for a sound output device. It is used only so that the game's MIDI
// player can run on a machine without a sound card (tests, CI). It plays nothing.

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Offers the one "Null audio device" mixer to javax.sound.sampled.AudioSystem. */
public class NullAudioMixerProvider extends MixerProvider {

    private static final NullAudioMixer MIXER = new NullAudioMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    /** Returns the null mixer for its own info, or for null (the default mixer of this provider). */
    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) {
            return MIXER;
        }
        throw new IllegalArgumentException("Not a mixer of this provider: " + info);
    }
}
