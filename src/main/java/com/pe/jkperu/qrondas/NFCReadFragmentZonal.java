/*
 * Reads the first NDEF record from a detected NFC tag, shows its text, and, if the device has a
 * connected network, posts the device's Android ID and that text to a server on a background task.
 * The server's JSON array fills listaSubpuntos, which the background request writes and the
 * UI-thread callback reads. A non-empty list opens RegisterVisitActivity with the list, the point
 * and the marking type. An empty list shows the raw response, or a connection message, in an error
 * snackbar. Calls run onNfcDetected, readFromNFC, validaPunto, traerSubPuntos and then
 * consultar_punto, and the host is told when the dialog attaches and detaches.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.pe.jkperu.qrondas.entity.RequestVisitZonal;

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
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFCReadFragmentZonal extends DialogFragment {
    public static final String TAG = NFCReadFragmentZonal.class.getSimpleName();

    /**
     * The instance has no arguments, and onCreateView unboxes the "tipoMarcacion" entry, so the
     * caller must put an int under that key before the view is created.
     */
    public static NFCReadFragmentZonal newInstance() {
        return new NFCReadFragmentZonal();
    }
    View view;
    private TextView mTvMessage;
    private Context origin;
    private String punto;
    /**
     * Taken from the arguments and forwarded unchanged to RegisterVisitActivity.
     */
    private int TipoMarcacion;
    /**
     * Base address only; consultar_punto appends the script path.
     */
    private String URL_Serv = "https://patrol-server.example/apps/patrol_nfc";
    /**
     * Written by consultar_punto on the background thread and read by onPostExecute afterwards; it
     * is cleared only once a response body has been read, so after a failed request it still holds
     * what the last successful read left.
     */
    ArrayList<RequestVisitZonal> listaSubpuntos=new ArrayList<RequestVisitZonal>();
    /**
     * Raw response body after a read, or the connection message set in onPostExecute when the
     * request failed; shown when the list is empty.
     */
    private String resultadoGeneral;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TipoMarcacion = (int) getArguments().get("tipoMarcacion");
        view = inflater.inflate(R.layout.fragment_read_zonal, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mTvMessage = (TextView) view.findViewById(R.id.tv_messageZonal);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that is not a MainActivity makes this cast throw ClassCastException.
        mListener = (MainActivity) context;
        origin=context;
        // Paired with onDialogDismissed in onDetach, so the host sees every show and hide.
        mListener.onDialogDisplayed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDialogDismissed();
    }
    private Listener mListener;

    public void onNfcDetected(Ndef ndef) {
        readFromNFC(ndef);
    }

    private void readFromNFC(Ndef ndef) {

        try {
            // connect must come before getNdefMessage; the finally block closes the tag whatever
            // happens.
            ndef.connect();
            NdefMessage ndefMessage = ndef.getNdefMessage();

            // A tag with no NDEF message closes the dialog and makes no server call.
            if(ndefMessage==null){
                this.dismiss();
                final Toast toast = Toast.makeText(origin.getApplicationContext(), "Error con lector NFC: Vuelva a leer el punto", Toast.LENGTH_LONG);
                toast.show();
            }else{
                // The whole payload of the first record is used as is, with no header stripped,
                // decoded with the platform default charset.
                String message = new String(ndefMessage.getRecords()[0].getPayload());
                Log.d(TAG, "readFromNFC: "+message);
                mTvMessage.setText(message);
                punto=message;
                validaPunto(message);
            }

        } catch (IOException | FormatException e) {
            // On a read or format error the dialog stays open with its old text, ready for another
            // tag.
            e.printStackTrace();
        } finally {
            try {
                ndef.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    private void validaPunto(String punto){
        // The Android ID is the device identifier sent as the "name" field.
        String myIMEI = android.provider.Settings.Secure.getString(origin.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        List<String> DataStringsNFC = new ArrayList<String>();
        DataStringsNFC.add(myIMEI);
        DataStringsNFC.add(punto);

        ConnectivityManager connec = (ConnectivityManager) origin.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info=connec.getActiveNetworkInfo();
        // With no connected network, the phone vibrates for one second, a toast appears and the
        // dialog stays open.
        if ( info!= null && info.isConnected()) {
            new traerSubPuntos().execute(DataStringsNFC.get(0),DataStringsNFC.get(1)); //Ejecuta el chequeo de punto de control
        } else {
            Vibrator vibrator = (Vibrator) origin.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
            final Toast toast = Toast.makeText(origin.getApplicationContext(), "No se pudo validar punto de control debido a su conexion de internet.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * onPreExecute shows a blocking progress dialog, doInBackground runs the request, and
     * onPostExecute picks navigation or rejection on the UI thread.
     */
    private class traerSubPuntos extends AsyncTask<String, String, String> {
        String name;
        /**
         * Shadows the fragment's punto; onPostExecute puts this copy, the same tag text, into the
         * intent.
         */
        String punto;
        private ProgressDialog pDialog;

        protected void onPostExecute(Bitmap result) {
            Log.e("onPostExecuteSOS", "OK");
        }

        @Override
        protected void onPreExecute() {

            pDialog = new ProgressDialog(origin);
            pDialog.setMessage("Validando informacion, espere por favor...");
            pDialog.setIndeterminate(false);
            // Non-cancelable, so the user cannot leave while the request runs; onPostExecute
            // dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String response="";
            name = params[0];
            punto = params[1];

            // Blocks this worker thread until a response arrives or the timeouts run out.
            boolean consultado = consultar_punto(name,punto);

            // "ok" only means a body was read; it says nothing about whether the list has entries.
            if (consultado) {
                response="ok";
            } else {
                response="err";
            }

            return response;
        }


        @Override
        protected void onPostExecute(String result) {

            Log.e("onPostExecute=","" + result);

            // A failed request shows the connection error in the rejection snackbar. Whether to
            // navigate depends on listaSubpuntos alone.
            if(result.equals("ok")) {
                Log.e("Resultado : ",""+result);
            }else{
                Log.e("No Resultado : ",""+result);
                resultadoGeneral = "No se pudo validar punto de control debido a su conexion de internet.";
            }
            // Dismissed before the isAdded check, so the progress dialog closes even when the
            // fragment is gone.
            pDialog.dismiss();
            // A screen recreated meanwhile shows its own dialog, which reads the tag again.
            if (!isAdded()) {
                return;
            }
            if(listaSubpuntos.size()>0){
                final Toast toast = Toast.makeText(origin.getApplicationContext(), "Verificando lectora", Toast.LENGTH_LONG);
                toast.show();
                Intent intent = new Intent(origin, RegisterVisitActivity.class);
                dismiss();
                // Fragment.startActivity throws if the fragment is not attached to an activity,
                // hence the check.
                if (isAdded()) {
                    intent.putExtra("listaSubPuntos", listaSubpuntos);
                    intent.putExtra("punto", punto);
                    intent.putExtra("tipoMarcacion", TipoMarcacion);
                    startActivity(intent);

                }
            }else{
                // An empty list means rejection. The server's raw body, or the connection error,
                // is shown as the error message.
                View contextView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                // For a server reply of "[]" the list is empty and the snackbar shows "[]"
                // followed by a newline.
                Snackbar snackbar = Snackbar.make(contextView, resultadoGeneral, Snackbar.LENGTH_LONG);
                View snackBarView = snackbar.getView();
                snackBarView.setBackgroundColor(getResources().getColor(R.color.design_default_color_error));
                snackbar.show();

                // Closing after a rejection means a new read needs the dialog to be shown again.
                dismiss();


            }


        }


    }
    /**
     * Returns true once a response body is read in full, even when it is not valid JSON; returns
     * false on encoding, protocol or I/O errors, timeouts included.
     */
    private boolean consultar_punto(String xname, String xpunto) {
        InputStream is = null;
        String result = "";
        boolean aux = false;

        HttpParams httpParameters = new BasicHttpParams();
        // 300000 ms gives five minutes each for connecting and for waiting on data.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
        HttpConnectionParams.setSoTimeout(httpParameters, 300000);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        HttpPost httppost = new HttpPost(URL_Serv + "/register_visita_zonal.php");
        httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.8)");


        // Add your data
        try {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
            Log.e("envia imei:", xname);

            nameValuePairs.add(new BasicNameValuePair("name", xname));
            nameValuePairs.add(new BasicNameValuePair("punto", xpunto));

            // Execute HTTP Post Request
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Registers https on port 443 with the default SSL socket factory before the
                // request runs.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();

                // Each line is re-terminated with "\n", so a non-empty body always ends in a
                // newline.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
                try {
                    // Parsing replaces the old entries; if element two of three lacks "zon_id",
                    // getString throws, the list keeps only element one, and since its size is
                    // above zero the visit screen still opens.
                    listaSubpuntos.clear();
                    JSONArray arrayJson;
                    JSONObject objetoJson;
                    arrayJson= new JSONArray(result);
                    for (int i=0; i< arrayJson.length();i++){
                        objetoJson = arrayJson.getJSONObject(i);
                        RequestVisitZonal sp=new RequestVisitZonal(objetoJson.getString("pto_nombre"),objetoJson.getString("tien_desc"),objetoJson.getString("zon_id"),objetoJson.getString("pto_qr"),objetoJson.getString("tien_id"),objetoJson.getString("pto_id"));

                        listaSubpuntos.add(sp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.e("getpostresponse", " result= " + sb.toString());
                Log.e("envia data:", "salio a response");
                Log.e("enviado data:",""+httppost);
                // The raw body, not the parsed list, is what the rejection snackbar shows.
                resultadoGeneral=sb.toString();
                aux = true;
            } catch (UnsupportedEncodingException e) {
                Log.e("Error en Encodign :", "Error en enconding");

                e.printStackTrace();
            }

        } catch (ClientProtocolException e) {
            Log.e("envia data:", "No Soporta ClientProtocol");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("envia data:", "No Soporta IOException");
            e.printStackTrace();
        } finally {
            // Each call builds its own client, and this shuts it down on every path.
            httpclient.getConnectionManager().shutdown();
        }
        return aux;
    }

}
