package com.pe.jkperu.qrondas;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.pe.jkperu.qrondas.stubs.PatrolBackend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The device as the tests set it: its id, the guard's granted permissions, the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String DEVICE = "a1b2c3d4e5f60789";
    PatrolBackend backend;
    Application app;

    @Before
    public void setUpDevice() throws Exception {
        backend = PatrolBackend.start();
        backend.maintenance(false);
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // FileProvider keeps its paths per JVM; Robolectric gives each test another storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** Runs the main looper until the condition holds: background requests answer on their own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** Waits until the request behind the latest progress dialog has answered. */
    static void waitForProgressToEnd() throws InterruptedException {
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The next screen of the app that an activity started, possibly from a worker thread (the camera passed over). */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertNotNull(started[0]);
        return started[0];
    }

    int posts(String endpoint) {
        return backend.received(endpoint).size();
    }

    /** The form that arrives at the endpoint after the first `before` ones. */
    Map<String, String> lastPost(String endpoint, int before) throws Exception {
        waitFor(() -> posts(endpoint) > before);
        List<Map<String, String>> all = backend.received(endpoint);
        return all.get(all.size() - 1);
    }
}
