/*
 * Checks the SOS button on MmeActivity and on the first fragment of SstActivity in three
 * situations. With the backend up, a press posts to access_sos.php with DEVICE as "name" and shows
 * a confirmation toast. With PatrolBackend stopped, each screen shows its own connectivity toast.
 * With no active network, the press vibrates, shows the toast and posts nothing. pressAndExpectSos
 * serves both success tests.
 */
package com.pe.jkperu.qrondas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.View;

import com.pe.jkperu.qrondas.stubs.PatrolBackend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SosTest extends AppTestBase {

    /**
     * Counts posts before the click so the wait is met only by a post made after it. The last
     * entry received is then checked as this press's body.
     */
    private void pressAndExpectSos(View button) throws Exception {
        int before = posts("access_sos.php");
        button.performClick();
        waitFor(() -> posts("access_sos.php") > before);
        List<Map<String, String>> all = backend.received("access_sos.php");
        assertEquals(DEVICE, all.get(all.size() - 1).get("name"));
        // The toast is polled, not read once, since it may appear only after the backend answers
        // the post.
        waitFor(() -> ("SOS recibido de " + DEVICE + ", se notifico a la central.\n").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sosFromMultimediaMessageScreen() throws Exception {
        MmeActivity activity = Robolectric.setupActivity(MmeActivity.class);
        pressAndExpectSos(activity.findViewById(R.id.buttonSOS));
    }

    @Test
    public void planAzulAlertFromItsTab() throws Exception {
        SstActivity activity = Robolectric.setupActivity(SstActivity.class);
        // The SOS button lives in the view of the fragment at index 0, so it is reached only after
        // setupActivity has attached that fragment.
        View tab = activity.getSupportFragmentManager().getFragments().get(0).getView();
        pressAndExpectSos(tab.findViewById(R.id.buttonSOS));
    }

    @Test
    public void sosThatCannotReachTheBackendSaysSo() throws Exception {
        PatrolBackend.stop();
        MmeActivity mme = Robolectric.setupActivity(MmeActivity.class);
        mme.findViewById(R.id.buttonSOS).performClick();
        // No post arrives here to wait on, so the test waits for the progress to end before
        // reading the toast.
        waitForProgressToEnd();
        assertEquals("No se pudo enviar SOS debido a un problema de conectividad. Vuelva a intentarlo.", ShadowToast.getTextOfLatestToast());
        // The SST screen's failure text differs from the SOS one ("el SST"), so each screen is
        // checked against its own message.
        SstActivity sst = Robolectric.setupActivity(SstActivity.class);
        sst.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.buttonSOS).performClick();
        waitForProgressToEnd();
        assertEquals("No se pudo enviar el SST debido a un problema de conectividad. Vuelva a intentarlo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sosWithoutNetworkVibratesAndSendsNothing() {
        // With active network info set to null, the app finds no connection. The assertions follow
        // the click with no wait, so the toast and vibration must happen during the click itself.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int before = posts("access_sos.php");
        MmeActivity activity = Robolectric.setupActivity(MmeActivity.class);
        activity.findViewById(R.id.buttonSOS).performClick();
        assertEquals("No se pudo enviar SOS debido a un problema de conectividad. Vuelva a intentarlo.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(before, posts("access_sos.php"));
    }
}
