package com.pe.jkperu.qrondas.stubs;

// STAND-IN for the phone's microphone and audio codec. Robolectric's MediaRecorder keeps the
// recorder's state but writes nothing: this one writes a short recording where the recorder was
// told to, when it starts, and lets Robolectric's MediaPlayer play that file.

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    @Override
    @Implementation
    protected void start() {
        super.start();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            // an MPEG-4 file type box, then a second of silence's worth of bytes
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            out.write(new byte[4000]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()),
                new ShadowMediaPlayer.MediaInfo(Math.max(1, Math.min(getMaxDuration(), 1000)), 0));
    }
}
