/*
 * Wraps one ToneGenerator on the music stream at maximum volume, built once per player and reused
 * for every tone requested with a duration.
 */
package app.scanner;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class BeepPlayer {
    private ToneGenerator tone;

    BeepPlayer() {
        // Set stream type and volume (0-100)
        tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    }

    public void playTone(int toneType, int duration) {
        tone.startTone(toneType, duration);
    }

}
