package com.pe.jkperu.qrondas.stubs;

// STAND-IN for the phone's camera app. It answers the ACTION_IMAGE_CAPTURE that a screen started:
// it writes a JPEG photo through the content URI in EXTRA_OUTPUT (the app's FileProvider) and
// returns RESULT_OK, as the camera app does when the guard takes the picture.

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

public final class CameraApp {

    private CameraApp() {
    }

    /** Waits for the capture request that the screen starts from its worker thread, then answers it. */
    public static Uri takePhoto(Activity activity) throws IOException, InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = null;
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
            if (started != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
                request = shadow.getNextStartedActivityForResult().intent;
            } else {
                Thread.sleep(10);
            }
        }
        if (request == null) {
            throw new IllegalStateException("no ACTION_IMAGE_CAPTURE was started");
        }
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 90, 160));
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return output;
    }
}
