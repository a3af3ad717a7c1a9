package com.pe.jkperu.qrondas.stubs;

// STAND-IN for the phone's microphone and audio codec. Robolectric's MediaRecorder keeps the
// recorder's state but writes nothing: this one opens the file where the recorder was told to
// write when it starts, fills it with the audio of the time that passed when it stops, and lets
// Robolectric's MediaPlayer play that file. As a real recorder, stop() throws when no audio has
// arrived yet (no time passed since start), leaving the file unfinished.

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    private long started;

    @Override
    @Implementation
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
        write(new byte[0]);
    }

    @Override
    @Implementation
    protected void stop() {
        long recorded = Math.min(SystemClock.uptimeMillis() - started, getMaxDuration() > 0 ? getMaxDuration() : Long.MAX_VALUE);
        if (recorded <= 0) {
            throw new RuntimeException("stop failed.");
        }
        super.stop();
        // an MPEG-4 file type box, then 4 bytes of silence per millisecond recorded
        byte[] audio = new byte[12 + 4 * (int) recorded];
        System.arraycopy(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, 0, audio, 0, 12);
        write(audio);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo((int) recorded, 0));
    }

    private void write(byte[] audio) {
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(audio);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
