/*
 * Lets the user check off the subpoints of one control point and then either register the round on
 * the server or open an incidence, opening or closing sheet. onCreate reads listaSubPuntos, punto
 * and tipoMarcacion from the intent extras and fills a multiple-choice list with the subpoint
 * descriptions. Each tap on a list item runs verifyList, which rebuilds notSelected, relabels
 * btnInc and reveals btnRegister once every subpoint has been tapped. btnInc acts according to its
 * own label: a round goes to the registrarRonda background task, and the other labels open
 * BottomSheetFragment with notSelected. notSelected is filled only by verifyList, so it must run
 * before abreModal.
 */
package com.pe.jkperu.qrondas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pe.jkperu.qrondas.entity.SubPunto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class SubPuntosActivity extends AppCompatActivity {

    ProgressDialog pDialog;
    LinearLayout btnRegister;
    private BottomSheetBehavior sheetBehavior;
    private LinearLayout bottom_sheet;

    private final String URL_Serv = "https://rondas-server.example/apps/patrol_nfc";
    String messageFinal;

    /**
     * Replaced in onCreate by the "listaSubPuntos" extra; its order sets the list positions used
     * everywhere else in this class.
     */
    List<SubPunto> listaSubPuntos = new ArrayList<>();

    String punto;
    /**
     * Values 1, 2 and 3 choose the round, opening or closing label in verifyList.
     */
    int tipoMarcacion;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    TextView txtTitle;
    ListView listView;
    Button btnInc;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Created before the switch because goActivity shows this dialog without creating one.
        pDialog = new ProgressDialog(this);

        switch(id){
            case R.id.action_home:
                goActivity(this,MainActivity.class);
                break;
            case R.id.action_patrol:
                goActivity(this,HomeActivity.class);
                break;
            case R.id.action_message:
                goActivity(this,MessagesActivity.class);
                break;
            case R.id.action_schedule:
                goActivity(this,SchedulesActivity.class);
                break;
            case R.id.action_events:
                goActivity(this,EventsActivity.class);
                break;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows pDialog, blocks the calling thread 200 ms, starts the activity from a worker thread
     * and dismisses the dialog on the UI thread.
     */
    private void goActivity(final Context ctx,final Class c) {


        pDialog.setMessage("Iniciando....");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        SystemClock.sleep(200);

        new Thread(new Runnable() {
            public void run() {
                Intent i = new Intent(ctx, c);
                startActivity(i);

                runOnUiThread(new Runnable() {
                    public void run() {
                        pDialog.dismiss();
                    }
                });
            }
        }).start();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Returns the on-screen row when pos is visible and otherwise asks the adapter for a new,
     * detached view. For example, with first visible position 5 and 4 children the visible range
     * is 5 to 8: pos 6 gives child 1, while pos 10 gives an adapter-built view.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_subpuntos);

        btnRegister = findViewById(R.id.btnRegister);
        listView = findViewById( R.id.listSubPuntos );

        txtTitle = findViewById(R.id.editText);
        // All three extras must be present: a missing "punto" makes toString throw, and a missing
        // "tipoMarcacion" fails when the cast Integer is unboxed.
        listaSubPuntos = (ArrayList)getIntent().getSerializableExtra("listaSubPuntos");
        punto = getIntent().getSerializableExtra("punto").toString();
        tipoMarcacion = (Integer)getIntent().getSerializableExtra("tipoMarcacion");

        String [] descripciones = new String[listaSubPuntos.size()];
        // This local shadows the field punto. It ends up holding the point name of the last
        // subpoint, while the field read from the extra is the value sent to the server and passed
        // to the sheet.
        String punto = "";
        String nombrePunto = "";

        for( int i = 0; i < listaSubPuntos.size();i++ ){
            descripciones[i] = listaSubPuntos.get(i).getSptoDesc();
            punto = listaSubPuntos.get(i).getPtoNombre();
        }

        // the point name may come as "code*name"; show only the name part
        if(!punto.isEmpty()){
            // The split uses "*" as a literal, so "12*Entrada" gives parts ["12", "Entrada"] and
            // shows "Entrada". A name without "*" gives one part and is shown whole; for "a*b*c"
            // only "b" is shown.
            String[] parts = punto.split(Pattern.quote("*"));
            if(parts.length > 1){
                nombrePunto = parts[1];
            }else{
                nombrePunto = parts[0];
            }
        }



        btnInc = findViewById(R.id.buttonInc);

        txtTitle.setText("Verifica Subpuntos de "+ nombrePunto);

        adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_multiple_choice,
                descripciones );

        // Multiple-choice mode makes the ListView keep the per-position check states that
        // verifyList reads. Positions match listaSubPuntos indexes because descripciones was
        // filled in the same order.
        listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
        listView.setAdapter( adapter );

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView item = (CheckedTextView) view;
                // Any tap marks the subpoint as interacted, even one that unchecks it.
                // verifyList counts these to decide whether btnRegister appears.
                listaSubPuntos.get(position).setVerificado(true);
                // The list toggles the row's check state before calling this listener, so
                // isChecked already gives the new state, and the icon is chosen from it.
                if(item.isChecked()){
                    item.setCheckMarkDrawable(R.drawable.new_checked);
                }else{
                    item.setCheckMarkDrawable(R.drawable.new_checkedno);
                }
                verifyList();
            }
        });

        btnInc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatch is by the button's text, so these labels must match the setText strings
                // in verifyList (case is ignored).
                String status = btnInc.getText().toString();

                if(status.equalsIgnoreCase("REGISTRAR RONDA")){
                    enviarRegistroDeRondas();
                }else{
                    if(status.equalsIgnoreCase("REGISTRAR INCIDENCIA")){
                        // Recomputed right before opening the sheet so that notSelected matches
                        // the checks as they are now.
                        verifyList();
                        abreModal();
                    }else{
                        // No recompute here: these labels are set only by verifyList, which fills
                        // notSelected in the same pass.
                        if(status.equalsIgnoreCase("REGISTRAR APERTURA") ||
                                status.equalsIgnoreCase("REGISTRAR CIERRE")){
                            abreModal();
                        }
                    }
                }
            }
        });
        listView.requestFocusFromTouch();
    }

    ArrayAdapter<String> adapter;

    List<SubPunto> notSelected;


    private void enviarRegistroDeRondas() {

        // The Android ID is used as the device identifier sent with the round.
        String myIMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        List<String> PostedItems = new ArrayList<>();
        PostedItems.add(myIMEI);

        ConnectivityManager check = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = check.getActiveNetworkInfo();

        // The task starts only with a connected active network; otherwise the device vibrates for
        // 1000 ms and a toast is shown, and nothing is sent.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            new registrarRonda().execute(PostedItems.get(0));
        } else {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1000);
            Toast toast = Toast.makeText(getApplicationContext(), "No se pudo obtener los punto de control debido a su conexion de internet.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Posts the round to access_pdo.php. It yields "ok" whenever a 200 response body was read,
     * whatever its content, and "err" on an error status or a protocol, I/O or encoding failure.
     */
    private class registrarRonda extends AsyncTask<String, String, String> {

        private String name;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(SubPuntosActivity.this);
            pDialog.setMessage("Registrando ronda, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            name = params[0];
            if (enviar_ronda(name)) {
                return "ok";
            } else {
                return "err";
            }
        }

        /**
         * Builds a client with 300000 ms (5 minute) connect and read timeouts and POSTs three form
         * fields. It returns true only after a 200 response body has been fully read.
         */
        private boolean enviar_ronda(String xname){
            boolean aux = false;

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
            HttpConnectionParams.setSoTimeout(httpParameters, 300000);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost =new HttpPost(URL_Serv+"/access_pdo.php");

            // Depending on your web service configuration, you may need to tweak http headers to suit your needs
            httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.8)");

            try {
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                Log.e("envia imei:",xname);
                // The point and device id are joined with "|": punto "12*Entrada" and id "abc"
                // give "12*Entrada|abc". typePoint is always "1" and photo is always "OK".
                nameValuePairs.add(new BasicNameValuePair("name", punto+"|"+xname));
                nameValuePairs.add(new BasicNameValuePair("typePoint", "1"));
                nameValuePairs.add(new BasicNameValuePair("photo", "OK"));

                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP POST Request
                    httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme(
                            "https", SSLSocketFactory.getSocketFactory(), 443
                    ));

                    // The https scheme, on port 443 with the default SSL socket factory, is
                    // registered on this client just before the call so that the https URL can be
                    // executed.
                    HttpResponse response = httpclient.execute(httppost);
                    // An error status is a failed send: the user stays to press again.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        return aux;
                    }
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    // The body is decoded as ISO-8859-1 with a buffer of 8 chars, and each line is
                    // appended followed by "\n".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    String result = sb.toString();

                    // Parsing only logs each object's "messagge" value. A body that is not a JSON
                    // array is logged and still counts as success, and the raw text becomes
                    // messageFinal for the toast.
                    try {
                        JSONArray jArray = new JSONArray(result);

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonObject = jArray.getJSONObject(i);
                            Log.e("RETURN", jsonObject.getString("messagge"));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    Log.e("getpostresponse", " result= " + sb.toString());

                    //Este messageFinal es el mensaje para el usuario
                    messageFinal = sb.toString();

                    Log.e("envia data:", "salio a response");

                    //Enviado data
                    Log.e("enviado data:", "" + httppost);

                    aux = true;
                } catch (UnsupportedEncodingException e) {
                    Log.e("Error en Encodign :", "Error en enconding");
                    e.printStackTrace();
                    aux = false;
                }

            } catch (ClientProtocolException e) {
                Log.e("envia data:", "No Soporta ClientProtocol");
                e.printStackTrace();
                aux = false;
            } catch (IOException e) {
                Log.e("envia data:", "No Soporta IOException");
                e.printStackTrace();
                aux = false;
            } finally {
                // Runs on every path, including the early return for a non-200 status, so the
                // client's connections are released each time.
                httpclient.getConnectionManager().shutdown();
            }

            return aux;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=", "" + result);
            // On success, the raw response is shown and the app moves to HomeActivity. On failure,
            // a toast says so and the user stays to press again. The dialog is dismissed in both
            // cases.
            if (result.equals("ok")) {
                Log.e("Resultado : ", "" + result);
                Toast toast = Toast.makeText(getApplicationContext(), messageFinal, Toast.LENGTH_LONG);
                toast.show();

                Intent i = new Intent(SubPuntosActivity.this, HomeActivity.class);
                startActivity(i);
            } else {
                Log.e("No Resultado : ", "" + result);
                Toast toast = Toast.makeText(getApplicationContext(), "No se pudo obtener los punto de control debido a su conexion de internet.", Toast.LENGTH_LONG);
                toast.show();
            }
            pDialog.dismiss();
        }

    }

    /**
     * notSelected is null until verifyList has run at least once.
     */
    private void abreModal() {
        BottomSheetFragment bottomSheetFragment = new BottomSheetFragment(this,
                notSelected,punto,tipoMarcacion);
        bottomSheetFragment.show(getSupportFragmentManager(),bottomSheetFragment.getTag());
    }

    /**
     * Rebuilds notSelected from the checked positions and from positions never touched. For
     * example, with 3 subpoints, 0 and 2 checked and 1 tapped twice (so unchecked): the states are
     * {0:true, 1:false, 2:true}, cont is 2 and notSelected is [subpoint 1], so the label becomes
     * incidence. Because all three are marked verificado, btnRegister appears.
     */
    private void verifyList(){
        final SparseBooleanArray checked = listView.getCheckedItemPositions();

        notSelected = new ArrayList<>();
        int cont = 0;
        List<Integer> checkados = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            int position = checked.keyAt(i);
            checkados.add(position);
            if (checked.valueAt(i)){
                cont++;
            }else{
                notSelected.add(listaSubPuntos.get(position));
            }
        }
        // positions never touched are also not selected
        for (int i = 0; i < listaSubPuntos.size(); i++) {
            boolean ver = false;
            for (int j = 0; j < checkados.size(); j++) {
                if(i == checkados.get(j))
                    ver = true;
            }

            if(!ver){
                notSelected.add(listaSubPuntos.get(i));
            }
        }

        // The label changes only when every subpoint is checked. A tipoMarcacion outside 1 to 3
        // leaves the current label in place.
        if(cont == listaSubPuntos.size()){
            if(tipoMarcacion == 1)
                btnInc.setText("REGISTRAR RONDA");
            if(tipoMarcacion == 2)
                btnInc.setText("REGISTRAR APERTURA");
            if(tipoMarcacion == 3)
                btnInc.setText("REGISTRAR CIERRE");

        }else{
            btnInc.setText("REGISTRAR INCIDENCIA");
        }

        int interactuados = 0;
        for (int i = 0; i < listaSubPuntos.size(); i++) {
           if(listaSubPuntos.get(i).isVerificado())
               interactuados++;

        }

        // btnRegister is only ever made visible here; unchecking items later does not hide it
        // again.
        if(interactuados == listaSubPuntos.size()){
            btnRegister.setVisibility(View.VISIBLE);
        }
    }
}
