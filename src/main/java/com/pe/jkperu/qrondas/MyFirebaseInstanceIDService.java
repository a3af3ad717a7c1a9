/*
 * Handles Firebase Cloud Messaging token refreshes. onNewToken passes each new token to
 * storeToken, which saves it through the SharedPrefManager singleton. sendTokenToServer builds a
 * Volley form POST to the register-device URL, carrying the device's Android ID under "email" and
 * the token under "token". When the reply parses as JSON, it writes the ID into textViewToken.
 */
package com.pe.jkperu.qrondas;

import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {
    private static final String URL_REGISTER_DEVICE = "https://patrol-server.example/apps/patrol_nfc/RegisterDevice.php";
    private static final String TAG = "YOUR_FCM_SENDER_ID";
    private TextView textViewToken;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("NEW_TOKEN", "Token recibido");
        // Only local storage happens on a refresh; no request is sent from here.
        storeToken(s);
    }

    private void sendTokenToServer(final String token) {
        getSharedPreferences("TOKEN_PREF", MODE_PRIVATE);
        Log.e("NEW_INACTIVITY_TOKEN", "Token recibido");
        Log.i("sendTokenToServer:", "Enviando token");
        // The Android ID from Settings.Secure is the value sent in the "email" field.
        final String email = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null token only raises a toast; no request is built.
        if (token == null) {
            Toast.makeText(this, "Token no generado", Toast.LENGTH_LONG).show();
        } else {
            Log.d("guardarTokenToken", "Token listo");
            Log.d("guardarTokenEmail", email);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_REGISTER_DEVICE,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // The parsed object is discarded; parsing only decides whether the
                                // text view is updated, and a JSONException just prints a stack
                                // trace.
                                new JSONObject(response);
                                textViewToken.setText("Lector ID:" + email);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("email", email);
                    params.put("token", token);
                    return params;
                }
            };
            // Each call creates its own request queue for this single request.
            Volley.newRequestQueue(this).add(stringRequest);
        }
    }

    private void storeToken(String token) {
        Log.i("storeToken", "Guardando token");
        // The token is stored through the application context.
        SharedPrefManager.getInstance(getApplicationContext()).saveDeviceToken(token);

    }

}
