/*
 * Checks two small parts directly. A new token given to MyFirebaseInstanceIDService must land in
 * TOKEN_PREF, and a SubPuntoLectura must serialize to the fields the server reads, both with and
 * without photo bytes.
 */
package com.pe.jkperu.qrondas;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.pe.jkperu.qrondas.entity.SubPuntoLectura;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class AppPartsTest extends AppTestBase {

    @Test
    public void newPushTokenIsKeptInThePreferences() {
        MyFirebaseInstanceIDService service = Robolectric.setupService(MyFirebaseInstanceIDService.class);
        service.onNewToken("x");
        assertEquals("x", app.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void subPointReadingGivesWhatTheServerReads() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // Built without photo bytes, so the first JSON carries photo as the empty string.
        SubPuntoLectura reading = new SubPuntoLectura(0, 13, "", null, null);
        reading.setDetail("Foco quemado");
        JSONObject json = reading.getJSONObject();
        assertEquals(13, json.getInt("spto_id"));
        assertEquals("Foco quemado", json.getString("detail"));
        assertEquals("", json.getString("photo"));
        // The bitmap alone does not change the JSON: photo is built only from the bytes set next,
        // and it decodes back to the same seven bytes.
        reading.setImagen(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888));
        reading.setByteArrayImage(jpeg);
        assertArrayEquals(jpeg, Base64.decode(reading.getJSONObject().getString("photo"), Base64.DEFAULT));
    }
}
