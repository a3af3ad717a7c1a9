/*
 * Registers a visit at a store point and posts it to a web service. The screen is opened with a
 * list of sub-points, a point and a marking type as intent extras. It takes the point id and QR
 * value from the list's first entry and sends them with a typed observation and an optional photo.
 * The camera button has the photo written to a fixed external-storage file, and the result handler
 * shrinks it, shows it and overwrites that same file, which the upload later reads back and
 * Base64-encodes. The upload runs in an AsyncTask; on success the server's reply is shown, the
 * photo file is deleted and the main screen opens.
 */
package com.pe.jkperu.qrondas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pe.jkperu.qrondas.entity.RequestVisitZonal;
import com.pe.jkperu.qrondas.entity.SubPunto;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class RegisterVisitActivity extends AppCompatActivity {
    Button buttonRegistrarVisita;

    /**
     * Replaced in onCreate by the intent extra. Only element 0 is ever read, so the list passed in
     * must be non-empty.
     */
    List<RequestVisitZonal> listaSubPuntos;
    /**
     * Base address of the service; enviar_visita appends the script name to it.
     */
    private final String URL_Serv = "https://rondas-service.example/apps/patrol_nfc";
    EditText obsRegVis;
    String punto;
    ProgressDialog pDialog;
    Button buttonCamara;
    /**
     * Written by enviar_visita on the background thread with the server's reply body, then shown
     * as the success toast in onPostExecute.
     */
    String messageFinal;
    private BottomSheetBehavior sheetBehavior;
    private LinearLayout bottom_sheet;
    ListView listView;
    ArrayAdapter<String> adapter;
    TextView txtTitle;
    List<SubPunto> notSelected;
    /**
     * Read from the extras and passed on, with notSelected and punto, only to the
     * BottomSheetFragment built in abreModal.
     */
    int tipoMarcacion;
    Button btnInc;


    public RegisterVisitActivity() {
        listaSubPuntos = new ArrayList<RequestVisitZonal>();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Maps each menu id to a screen and opens it through goActivity; the schedule, events,
     * message, patrol and home items each lead to a different activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Created before the switch because goActivity shows and later dismisses this field, so it
        // must be set first.
        pDialog = new ProgressDialog(this);
        switch (id)
        {
            case R.id.action_home:
                goActivity(RegisterVisitActivity.this,MainActivity.class);
                break;
            case R.id.action_patrol:
                goActivity(RegisterVisitActivity.this,HomeActivity.class);
                break;
            case R.id.action_message:
                goActivity(RegisterVisitActivity.this,MessagesActivity.class);
                break;
            case R.id.action_schedule:
                goActivity(RegisterVisitActivity.this,SchedulesActivity.class);
                break;
            case R.id.action_events:
                goActivity(RegisterVisitActivity.this,EventsActivity.class);
                break;
        }
        // Matched and unmatched ids alike still reach the superclass handler.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Shows a non-cancelable "Iniciando" dialog and pauses the calling thread for 200 ms. It then
     * starts the target activity on a new thread and posts the dialog's dismissal back to the UI
     * thread.
     */
    private void goActivity(final Context ctx, final Class c)
    {
        pDialog.setMessage("Iniciando....");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        SystemClock.sleep(200);
        new Thread(new Runnable() {public void run() {
            Intent i = new Intent(ctx,c );
            startActivity(i);
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    pDialog.dismiss();
                }
            });
        }}).start();

    }
    @Override
    protected void onStart() {
        super.onStart();

    }
    /**
     * Returns the row view for an adapter position. With first visible position 5 and 4 children,
     * positions 5 to 8 are on screen, so pos 7 returns child 7 - 5 = 2. Pos 10 falls outside and
     * gets a fresh view from the adapter, built with no view to recycle.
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




    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.view_register_visit);

        buttonRegistrarVisita = (Button)findViewById(R.id.buttonRegistrarVisita) ;

        buttonCamara = (Button)findViewById(R.id.buttonCamara);

        txtTitle=(TextView) findViewById(R.id.editText);

        obsRegVis=(EditText)findViewById(R.id.obsRegVis);








        // All three extras are required. The list must be non-empty for the title and the click
        // handler, "punto" must be non-null for toString, and "tipoMarcacion" must be an Integer
        // to unbox.
        listaSubPuntos = (List<RequestVisitZonal>)getIntent().getSerializableExtra("listaSubPuntos");
        punto = getIntent().getSerializableExtra("punto").toString();
        tipoMarcacion = (Integer) getIntent().getSerializableExtra("tipoMarcacion");

        txtTitle.setText("Registrando visita en la tienda "+listaSubPuntos.get(0).getTien_desc());

        buttonRegistrarVisita.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View view) {
                    String obs = obsRegVis.getText().toString().trim();
                    String ptoId = listaSubPuntos.get(0).getPto_id();
                    String qr = listaSubPuntos.get(0).getPto_qr();

                    // An observation that is empty after trimming blocks the send; the user gets a
                    // one-second vibration and a toast instead.
                    if (!obs.equalsIgnoreCase("")) {
                        enviarRegistroDeRondas(obs, ptoId, qr);
                    } else {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(1000);
                        Toast toast = Toast.makeText(getApplicationContext(), "Debe ingresar una observacion.", Toast.LENGTH_LONG);
                        obsRegVis.setText("");
                        obsRegVis.setFocusable(true);
                        toast.show();
                    }
                }

        });

        buttonCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The capture intent is built and launched on a separate thread after a 20 ms
                // pause on the UI thread.
                SystemClock.sleep(20);
                new Thread(new Runnable() {
                    public void run() {
                        String nom_foto = "FotoSubpunto";
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The photo path Fotografias/FotoSubpunto.jpg is fixed and is rebuilt by
                        // hand in onActivityResult, guardar_imagen, deleteMedia and enviar_visita.
                        // Every copy must change together.
                        File dir =new File(Environment.getExternalStorageDirectory(), "Fotografias");

                        dir.mkdirs();  //crea la carpeta si no esta creada
                        File image = new File(dir, nom_foto + ".jpg");

                        // Turns the file into a content URI through the FileProvider whose
                        // authority is the package name plus ".fileprovider"; a provider with that
                        // authority must be declared for this to succeed.
                        Uri uriSavedImage = FileProvider.getUriForFile(RegisterVisitActivity.this,
                                RegisterVisitActivity.this.getApplicationContext().getPackageName() + ".fileprovider",image);

                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);

                        // Lets the camera app read and write the content URI so it can store the
                        // picture there.
                        cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Request code 1 is the value onActivityResult checks for.
                        startActivityForResult(cameraIntent, 1);


                    }
                }).start();

            }
        });



    }
    /**
     * Handles the camera result by reading the captured file back, resizing it, showing it and
     * saving the resized copy over the original.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        ImageView img = (ImageView)findViewById(R.id.imageViewFotoRegVis);
        // Any other request code, or a cancelled capture, falls to the "Debe tomar una Fotografia"
        // toast.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            Log.d("Entra a requestCode","SI");
            String nom_foto = "FotoSubpunto";

            Bitmap bMap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+ "/Fotografias/"+nom_foto+".jpg");

            // The same source is resized twice: one copy is shown and the other is saved. A
            // 4000x3000 photo becomes exactly 600x350 in each copy.
            Bitmap bMap1 = redimensionarImagenMaximo(bMap, 600, 350);
            bMap = redimensionarImagenMaximo(bMap, 600, 350);

            img.setImageBitmap(bMap);
            img.setVisibility(View.VISIBLE);
            // Overwrites the captured file, so the later upload sends the 600x350 version, not the
            // camera original.
            guardar_imagen(bMap1, nom_foto);

        }else{
            Toast toast = Toast.makeText(getApplicationContext(), "Debe tomar una Fotografia",Toast.LENGTH_SHORT);
            toast.show();
        }


    }
    /**
     * Removes the photo after a successful send; enviar_visita uploads whatever file exists at
     * this path, so a later visit would otherwise send this photo again.
     */
    public void deleteMedia()
    {
        File file = new File(Environment.getExternalStorageDirectory()+ "/Fotografias/FotoSubpunto.jpg");
        boolean deleted = file.delete();
    }
    /**
     * Creates the folder if it is missing, using a single-level mkdir, then writes the bitmap as
     * JPEG at quality 90. File errors are only printed, so a failed save leaves the previous file,
     * if any, in place.
     */
    public void guardar_imagen(Bitmap data, String nom_foto)
    {
        Log.d("Entra a guardar Imagen",nom_foto);

        String path = "/Fotografias";
        try
        {
            File dir = new File(Environment.getExternalStorageDirectory() + path);
            if(!dir.isDirectory())
            {
                String newFolder = path;


                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                File myNewFolder = new File(extStorageDirectory + newFolder);
                myNewFolder.mkdir();
                Log.d("MENSAJE",path+" ha sido creado!");


            }
            else
            {
                Log.d("MENSAJE",path+" estaba creado");
            }
            Log.d("Nom Imagen:",Environment.getExternalStorageDirectory() + path + "/"+ nom_foto +".jpg");

            // The file name stays fixed, so each save replaces FotoSubpunto.jpg.
            FileOutputStream outStream = new FileOutputStream(String.format(Environment.getExternalStorageDirectory()+ path + "/"+nom_foto+".jpg", System.currentTimeMillis()));
            data.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Encodes the bitmap as JPEG at quality 100 and returns the bytes.
     */
    private byte[] getByteArray(Bitmap bm1)
    {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        return byteArray;
    }
    /**
     * Scales each axis on its own, so the result is exactly newWidth by newHeigth whatever the
     * source proportions. For a 3000x1000 source with 600 and 350, the scales are 0.2 and 0.35,
     * and the output is 600x350.
     */
    public Bitmap redimensionarImagenMaximo(Bitmap mBitmap, float newWidth, float newHeigth)
    {
        //Redimensionamos
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeigth / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Bundles the device id, observation, point id and QR value, then starts the upload only when
     * a network is connected; otherwise it vibrates and shows a toast.
     */
    private void enviarRegistroDeRondas(String obs, String ptoId, String qr)
    {
        // The ANDROID_ID secure setting serves as the device identifier sent to the server.
        String myIMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);


        List<String> item = new ArrayList<String>();
        item.add(myIMEI);
        item.add(obs);
        item.add(ptoId);
        item.add(qr);

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        boolean isConnected = networkInfo != null && networkInfo.isConnected();

        if (isConnected) {

            registrarRonda registrandoRonda = new registrarRonda();
            // The argument order must match the indexes read in doInBackground: device id,
            // observation, point id, then QR value.
            registrandoRonda.execute(item.get(0), item.get(1), item.get(2), item.get(3));
        } else {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1000);


            Toast toast = Toast.makeText(getApplicationContext(), "No se pudo obtener los punto de control debido a su conexion de internet.", Toast.LENGTH_LONG);
            toast.show();


        }

    }

    /**
     * Runs the upload off the UI thread and reports "ok" or "err" to onPostExecute.
     */
    private class registrarRonda extends AsyncTask<String, String, String> {
        /**
         * Its own dialog, separate from the activity's pDialog field, shown from onPreExecute
         * until onPostExecute.
         */
        private ProgressDialog pDialog;
        String name, obs, ptoId, qr;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(RegisterVisitActivity.this);
            pDialog.setMessage("Registrando ronda, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            name = params[0];
            obs=params[1];
            ptoId=params[2];
            qr=params[3];


            if (enviar_visita(name,obs, ptoId,qr)) {

                return "ok";
            } else {

                return "err";
            }
        }

        private byte[] buscarFoto(String xnom) {
            Bitmap bm1 = BitmapFactory.decodeFile(xnom);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            return byteArray;
        }

        /**
         * Posts the visit as a URL-encoded form and returns true only when the server answers 200
         * and the body can be read. Every error path returns false.
         */
        private boolean enviar_visita(String xname, String obs, String ptoId, String qr) {
            boolean aux = false;
            HttpParams httpParams = new BasicHttpParams();
            // 5 * 60 * 1000 = 300000 ms, used both as the connect timeout and as the socket read
            // timeout.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 5 * 60 * 1000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost(URL_Serv+"/access_visita_pdo.php");
            httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.8)");


            try {
                String rutaImage = Environment.getExternalStorageDirectory() + "/Fotografias/FotoSubpunto.jpg";
                File vi = new File(rutaImage);
                String linkphoto = "";
                // Without a photo file the "photo" field is sent as an empty string.
                if (vi.exists()) {
                    byte[] xphoto = buscarFoto(rutaImage);
                    linkphoto = Base64.encodeToString(xphoto, Base64.DEFAULT);
                }

                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();


                Log.e("envia imei:", xname);
                Log.e("envia foto:", linkphoto);

                // Joins the QR value and the device id with "|"; for example, QR "Q1" and id "abc"
                // give "Q1|abc".
                nameValuePairs.add(new BasicNameValuePair("name", qr+"|"+xname));
                // The same fixed value is sent for every visit from this screen.
                nameValuePairs.add(new BasicNameValuePair("typePoint", "4"));
                nameValuePairs.add(new BasicNameValuePair("obs", obs));
                nameValuePairs.add(new BasicNameValuePair("ptoId", ptoId));
                nameValuePairs.add(new BasicNameValuePair("photo", linkphoto));


                try {

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // Registers the https scheme on port 443 with the default SSL socket factory
                    // before the request runs.
                    httpclient.getConnectionManager().getSchemeRegistry().register(
                            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                    HttpResponse response = httpclient.execute(httppost);
                    // An error status is a failed send: the photo and the observation stay.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        return aux;
                    }

                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    // Reads the body as ISO-8859-1, line by line, and adds a newline after each
                    // line.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);

                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    String result = sb.toString();
                    Log.e("getpostresponse", " result= " + sb.toString());
                    messageFinal = sb.toString();

                    Log.e("envia data:", "salio a response");
                    Log.e("enviado data:", "" + httppost);
                    // A 200 response that can be read counts as success. The body is then shown
                    // to the user.
                    return true;
                } catch (UnsupportedEncodingException ex) {
                    Log.e("Error en Encodign :", "Error en enconding");
                    ex.printStackTrace();
                    return aux;
                }
            } catch (ClientProtocolException e) {
                Log.e("envia data:", "No Soporta ClientProtocol");
                e.printStackTrace();
                return aux;
            } catch (IOException e) {
                Log.e("envia data:", "No Soporta IOException");
                e.printStackTrace();
                return aux;
            } finally {
                // Runs on every return path, including the early non-200 return, and releases the
                // client's connections.
                httpclient.getConnectionManager().shutdown();
            }


        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=", "" + result);
            // On success: show the server's reply, delete the photo and go to the main screen.
            if (result.equals("ok")) {
                Log.e("Resultado : ", "" + result);
                Toast toast = Toast.makeText(getApplicationContext(), messageFinal, Toast.LENGTH_LONG);
                toast.show();
                deleteMedia();
                Intent i = new Intent(RegisterVisitActivity.this, MainActivity.class);
                startActivity(i);
            } else {
                Log.e("No Resultado : ", "" + result);
                Toast toast = Toast.makeText(getApplicationContext(), "No se pudo obtener los punto de control debido a su conexion de internet.", Toast.LENGTH_LONG);
                toast.show();
            }
            // The dialog is dismissed on both outcomes. On "err" the user stays to press again.
            pDialog.dismiss();
        }
    }
    /**
     * Builds the bottom sheet from notSelected, punto and tipoMarcacion and shows it.
     */
    private void abreModal()
    {
        BottomSheetFragment bottomSheetFragment = new BottomSheetFragment(RegisterVisitActivity.this,notSelected,punto,tipoMarcacion);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

}
