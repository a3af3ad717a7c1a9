/*
 * Shows a dialog that reads an NFC tag's point identifier, asks the server for that point's
 * sub-points, and opens SubPuntosActivity with them. Its host must be a HomeActivity, which hears
 * onDialogDisplayed on attach and onDialogDismissed on detach. The host must also call
 * onNfcDetected with the tag. The tag is read synchronously, then traerSubPuntos posts the Android
 * ID and point in the background and parses the JSON reply into listaSubpuntos. Back on the UI
 * thread, it either launches the next screen or shows a toast. listaSubpuntos and resultadoGeneral
 * are written in the background and read in onPostExecute, which AsyncTask runs only after
 * doInBackground returns.
 */
package com.pe.jkperu.qrondas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.pe.jkperu.qrondas.entity.SubPunto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFCReadFragment extends DialogFragment {

    /**
     * Shows the raw payload of the last tag read.
     */
    private TextView mTvMessage;
    private Listener mListener;
    public static final String TAG = NFCReadFragment.class.getSimpleName();
    private String URL_Serv = "https://patrol-server.example/apps/patrol_nfc";
    /**
     * Holds the raw reply body after a completed request, or the connection error text after a
     * failed one; shown as a toast when no sub-points were parsed.
     */
    private String resultadoGeneral;
    /**
     * Context saved in onAttach, used for system services, toasts, the progress dialog and the
     * launch intent.
     */
    private Context origin;
    private String punto;
    /**
     * Read from the fragment arguments and forwarded unchanged as the tipoMarcacion extra.
     */
    private int TipoMarcacion;
    ArrayList<SubPunto> listaSubpuntos = new ArrayList<SubPunto>();

    public static NFCReadFragment newInstance() {
        return new NFCReadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments holding an Integer under "tipoMarcacion"; missing arguments or a null
        // value throw NullPointerException during unboxing.
        TipoMarcacion = (int) getArguments().get("tipoMarcacion");
        View view = inflater.inflate(R.layout.fragment_read, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mTvMessage = (TextView) view.findViewById(R.id.tv_message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host activity is a HomeActivity.
        mListener = (HomeActivity) context;
        origin = context;
        mListener.onDialogDisplayed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDialogDismissed();
    }

    /**
     * Runs the tag I/O on the caller's thread; only the server request is moved off it.
     */
    public void onNfcDetected(Ndef ndef) {
        readFromNFC(ndef);
    }

    private void readFromNFC(Ndef ndef) {
        try {
            ndef.connect();
            NdefMessage ndefMessage = ndef.getNdefMessage();
            // A tag with no NDEF message closes the dialog and asks the user to read the point
            // again.
            if (ndefMessage == null) {
                this.dismiss();
                Toast toast = Toast.makeText(origin.getApplicationContext(), "Error con lector NFC: Vuelva a leer el punto", Toast.LENGTH_LONG);
                toast.show();
            } else {
                // The whole payload of the first record becomes the point string, decoded with the
                // platform default charset; no record header byte is stripped.
                String message = new String(ndefMessage.getRecords()[0].getPayload());
                Log.d(TAG, "readFromNFC: " + message);
                mTvMessage.setText(message);
                punto = message;
                validaPunto(message);
            }
        } catch (IOException | FormatException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally releases the tag connection on success, on error, and after a
                // null message.
                ndef.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void validaPunto(String punto) {
        // The Android ID is sent to the server as the "name" field.
        final String myIMEI = Settings.Secure.getString(origin.getContentResolver(), Settings.Secure.ANDROID_ID);
        List<String> item = new ArrayList<String>();
        item.add(myIMEI);
        item.add(punto);
        ConnectivityManager cm = (ConnectivityManager) origin.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The request starts only with a connected active network; otherwise the phone vibrates
        // for one second, a toast explains, and the dialog stays open.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            new traerSubPuntos().execute(item.get(0), item.get(1));
        } else {
            Vibrator v = (Vibrator) origin.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1000);
            Toast toast2 = Toast.makeText(origin.getApplicationContext(), "No se pudo validar punto de control debido a su conexion de internet.", Toast.LENGTH_LONG);
            toast2.show();
        }
    }

    private class traerSubPuntos extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        String name;
        String punto;

        protected void onPostExecute(Bitmap result) {
            Log.e("onPostExecuteSOS", "OK");
        }

        @Override
        protected void onPreExecute() {

            // A non-cancelable dialog on the host context blocks input until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(origin);
            pDialog.setMessage("Obteniendo subpuntos, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Parameter order matches the execute call: Android ID first, then the point.
            name = params[0];
            punto = params[1];
            // "ok" means a reply body was read, whatever its status or content; "err" means the
            // request threw.
            if (consultar_subpuntos(name, punto)) {
                return "ok";
            } else {
                return "err";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=", "" + result);

            if (result.equals("ok")) {
                Log.e("Resultado : ", "" + result);
            } else {
                Log.e("No Resultado : ", "" + result);
                listaSubpuntos.clear();
                resultadoGeneral = "No se pudo validar punto de control debido a su conexion de internet.";
            }
            pDialog.dismiss();
            // A screen recreated meanwhile shows its own dialog, which reads the tag again.
            if (!isAdded()) {
                return;
            }
            // A non-empty list goes to SubPuntosActivity. An empty one, including a reply that did
            // not parse, shows the raw server reply as a toast, and a failed request the connection
            // error.
            if (listaSubpuntos.size() > 0) {
                Toast toast3 = Toast.makeText(origin.getApplicationContext(), "Evaluar subpuntos", Toast.LENGTH_LONG);
                toast3.show();
                Intent intent = new Intent(origin, SubPuntosActivity.class);
                NFCReadFragment.this.dismiss();
                if (isAdded()) {
                    // fragment is currently attached to its activity
                    intent.putExtra("listaSubPuntos", listaSubpuntos);
                    intent.putExtra("punto", punto);
                    intent.putExtra("tipoMarcacion", TipoMarcacion);
                    startActivity(intent);
                }
            } else {
                // Here resultadoGeneral is the raw body. For an empty array reply, it is "[]" plus
                // a newline.
                Toast toast3 = Toast.makeText(origin.getApplicationContext(), resultadoGeneral, Toast.LENGTH_LONG);
                toast3.show();
                NFCReadFragment.this.dismiss();
            }
        }
    }

    /**
     * Performs a blocking POST, so it must run off the UI thread. It returns true once a body has
     * been read, even if that body is not JSON, and false on encoding, protocol or I/O errors.
     */
    private boolean consultar_subpuntos(String xname, String xpunto) {
        HttpParams httpParameters = new BasicHttpParams();
        // 300000 ms is five minutes, used for both the connect timeout and the read timeout.
        int timeoutConnection = 300000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 300000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        String url = URL_Serv + "/get_subpuntos.php";
        HttpPost httppost = new HttpPost(url);
        httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.8)");
        try {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
            Log.e("envia imei:", xname);
            nameValuePairs.add(new BasicNameValuePair("name", xname));
            nameValuePairs.add(new BasicNameValuePair("punto", xpunto));
            // Produces a form body of name=<id>&punto=<point>.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            SchemeRegistry registry = httpclient.getConnectionManager().getSchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            // Registers https on port 443 with the default SSL socket factory in this client's own
            // scheme registry.
            registry.register(new Scheme("https", socketFactory, 443));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            StringBuilder sb = null;
            String result = null;
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "iso-8859-1"), 8);
            sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
            try {
                // Clearing first drops earlier results. A parse error midway keeps the entries
                // already added; with three objects where the second lacks "spto_desc", the list
                // holds only the first and still counts as non-empty.
                listaSubpuntos.clear();
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objetoJson = jsonArray.getJSONObject(i);
                    int sptoId = objetoJson.getInt("spto_id");
                    String spDesc = objetoJson.getString("spto_desc");
                    String ptoNombre = objetoJson.getString("pto_nombre");
                    SubPunto sp = new SubPunto(sptoId, spDesc, ptoNombre, false);
                    listaSubpuntos.add(sp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("getpostresponse", " result= " + sb.toString());
            Log.e("envia data:", "salio a response");
            Log.e("enviado data:", "" + httppost);
            // Stored whether or not the JSON parse succeeded.
            resultadoGeneral = sb.toString();
            return true;
        } catch (UnsupportedEncodingException e) {
            Log.e("Error en Encodign :", "Error en enconding");
            e.printStackTrace();
            return false;
        } catch (ClientProtocolException e) {
            Log.e("envia data:", "No Soporta ClientProtocol");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e("envia data:", "No Soporta IOException");
            e.printStackTrace();
            return false;
        } finally {
            // Shutting down in finally releases the client's connections on every return path.
            httpclient.getConnectionManager().shutdown();
        }
    }

}
