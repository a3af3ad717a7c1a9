package com.pe.jkperu.qrondas;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends AppTestBase {

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void messagesPageIsTheDevicesMessages() throws Exception {
        MessagesActivity activity = Robolectric.setupActivity(MessagesActivity.class);
        String url = shadowOf((WebView) activity.findViewById(R.id.messagesWb)).getLastLoadedUrl();
        assertEquals("https://patrol-server.example/apps/nfcronda/messages.php?imei=" + DEVICE, url);
        String page = fetch(url);
        assertTrue(page, page.contains("Reportarse con el supervisor al iniciar el turno"));
        assertTrue(page, !page.contains("Mensaje para otro equipo"));
    }
}
