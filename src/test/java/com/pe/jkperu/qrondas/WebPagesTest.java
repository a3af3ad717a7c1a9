/*
 * Opens the messages, schedules and events screens and checks that each WebView loaded its page
 * URL with DEVICE appended. It then fetches that same URL and checks the content. Messages must
 * hold this device's text and not another device's, and schedules must hold a shift. Events must
 * list an SOS that the test sends from MmeActivity just before.
 */
package com.pe.jkperu.qrondas;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends AppTestBase {

    /** The page the screen's WebView loads, as the stand-in serves it. */
    private static String page(Class<? extends Activity> screen, int webViewId, String url) throws Exception {
        Activity activity = Robolectric.setupActivity(screen);
        // Requiring an exact url + DEVICE match ensures the page fetched next is the one the
        // WebView loaded.
        assertEquals(url + DEVICE, shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl());
        try (InputStream in = new URL(url + DEVICE).openStream()) {
            // ISO_8859_1 maps each byte to one char, so decoding never fails whatever the page's
            // encoding. The searched strings are all ASCII.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void messagesSchedulesAndEventsPagesAreTheDevicesOwn() throws Exception {
        String messages = page(MessagesActivity.class, R.id.messagesWb, "https://patrol-server.example/apps/nfcronda/messages.php?imei=");
        assertTrue(messages, messages.contains("Reportarse con el supervisor al iniciar el turno"));
        assertFalse(messages, messages.contains("Mensaje para otro equipo"));

        String schedules = page(SchedulesActivity.class, R.id.schedulesWb, "https://rondas-service.example/apps/nfcronda/schedules.php?imei=");
        assertTrue(schedules, schedules.contains("Sabado 14:00 - 22:00, Puesto Almacen"));

        // An SOS is sent first, and the test waits for its post, so that the events page has an
        // entry for DEVICE when it is fetched.
        int before = posts("access_sos.php");
        Robolectric.setupActivity(MmeActivity.class).findViewById(R.id.buttonSOS).performClick();
        waitFor(() -> posts("access_sos.php") > before);
        String events = page(EventsActivity.class, R.id.eventsWb, "https://patrol-server.example/apps/nfcronda/events.php?imei=");
        assertTrue(events, events.contains("<li>sos: " + DEVICE + "</li>"));
    }
}
