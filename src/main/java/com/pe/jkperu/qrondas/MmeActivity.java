/*
 * Lets a user build an incident report from an optional audio clip, an optional photo, free text
 * and a code string, and post it to a server; a separate button posts an SOS carrying the device's
 * Android ID. One button toggles recording into a fixed MPEG-4 file. The camera result is decoded,
 * scaled to 600x350 and rewritten as a JPEG in a second folder, and that copy is the one uploaded.
 * Each send runs in an AsyncTask whose doInBackground calls a blocking HTTP helper; the helper
 * stores the server reply in MessageFinal, which onPostExecute then shows in a toast. After a
 * successful report the sent audio and photo are deleted, the form is cleared and MainActivity is
 * started. Files on external storage at fixed paths are the state shared by recording, capture,
 * playback, deletion and upload.
 */
package com.pe.jkperu.qrondas;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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

public class MmeActivity extends Activity implements View.OnClickListener,MediaRecorder.OnInfoListener {
    private static final boolean TODO = true;
    /**
     * Text shown in the toast after each send. The HTTP helpers set it on the background thread
     * from the server's response body; onPostExecute replaces it with a connectivity message when
     * the helper reports failure.
     */
    private String MessageFinal="";
    /**
     * Set to the Android ID when an activity result with a request code other than 1 arrives.
     */
    private String IMEI="";
    /**
     * Request code used when the record button asks for the microphone permission alone.
     */
    public static final int RECORD_AUDIO = 0;
    /**
     * Requested together, in one dialog, by permisos() when the activity starts.
     */
    private static String [] PERMISOS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };
    private Button scanBtn;
    private Button scanBtn1;
    private Button scanBtn2;
    private Button scanQR;
    private Button btnSendMMe;
    private Button btnDelAudio;
    private ImageView img;
    private EditText text;
    /**
     * Base file name of the camera photo. The capture thread and onActivityResult both set it to
     * "FotoIncidencia", so the path the camera writes is the path that is decoded.
     */
    private String codigo="fotito";
    private Bitmap bitmapImage;
    private Button bt_hacerfoto;
    private TextView formatTxt, contentTxt;
    /**
     * Base address; the SOS helper and the report helper each append their own script path to it.
     */
    private String URL_Serv="https://qrondas.example/apps/patrol_nfc";
    MediaRecorder grabadora;
    boolean grabando,grabo_status;
    Toast toast;
    ProgressDialog pDialog;
    MediaRecorder grabadoraAux;
    /**
     * Kept in a field so the previous player can be released before the next clip plays.
     */
    MediaPlayer reproductor;
    /**
     * Request code for the batch permission request. Permission answers go to
     * onRequestPermissionsResult, not onActivityResult, so sharing the number 1 with the camera
     * request does not mix them up.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    /**
     * Sent as the "codqr" form field, and reset to empty after a successful report.
     */
    private String codigoQR="";

    /**
     * Uses the storage write permission as the single check. If it is missing and the system would
     * not show a rationale, all four permissions in PERMISOS are requested at once. If a rationale
     * is due, nothing is requested here.
     */
    private void permisos(){
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // No se concedió el permiso, se solicitan todos los permisos
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        PERMISOS,
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The permission request is issued before the views are bound; the dialog appears while
        // the layout is already set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mme);
        grabo_status=false;
        grabando=false;
        permisos();
        scanBtn = (Button) findViewById(R.id.scan_audiosave);
        scanQR = (Button) findViewById(R.id.button_qr);
        scanBtn2 = (Button) findViewById(R.id.scan_audioplay);
        scanBtn1 = (Button) findViewById(R.id.button_imagen);
        btnSendMMe = (Button) findViewById(R.id.buttonSendMme);
        btnDelAudio = (Button) findViewById(R.id.scan_audiodelete);
        img = (ImageView) findViewById(R.id.imageViewFoto);
        text = (EditText) findViewById(R.id.textMme);
        scanQR.setOnClickListener(this);
        findViewById(R.id.buttonSOS).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enviaSOS();
            }
        });
        // Toggle for recording. The first tap creates fresh recorders, checks the microphone
        // permission and starts a clip of at most 10 s. The next tap, or onInfo when the limit is
        // hit, stops and releases the recorders and enables Play.
        scanBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (grabando){
                    grabando=false;
                    scanBtn.setText("Volver a Grabar");
                    try {
                        grabadora.stop();
                    } catch (RuntimeException e) {
                        // Stopped before any audio arrived: the unfinished file is dropped.
                        new File(Environment.getExternalStorageDirectory() + "/AudioQronda/test.mp4").delete();
                    }
                    // The recorders are released after every stop, so each new recording must
                    // build new MediaRecorder instances, which the else branch does.
                    grabadora.release();
                    grabadoraAux.release();
                    scanBtn2.setEnabled(true);
                }
                else{
                    // Play stays disabled while recording, so the file being written is not opened
                    // by the player.
                    scanBtn2.setEnabled(false);
                    grabadora=new MediaRecorder();
                    grabadoraAux=new MediaRecorder();
                    try {
                        //aqui metere las configuraciones antes de empezar a grabar el sonido
                        grabadora.reset();
                        int permissionCheck = ContextCompat.checkSelfPermission(MmeActivity.this,
                                Manifest.permission.RECORD_AUDIO);
                        // Without the permission, both recorders are released at once and grabando
                        // stays false. The user must tap again after answering the dialog, and
                        // that tap starts from scratch.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {// No se concedió el permiso, se solicita
                                ActivityCompat.requestPermissions(MmeActivity.this,
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        RECORD_AUDIO);
                                grabadora.release();
                                grabadoraAux.release();
                        }
                        else{
                            // The order of these setters is required by MediaRecorder: source
                            // before output format, format before encoder and max duration, and
                            // all of them before setOutputFile and prepare. The 10000 ms limit
                            // makes onInfo fire with MAX_DURATION_REACHED.
                            grabadora.setAudioSource(MediaRecorder.AudioSource.MIC);//configuramos el microfono
                            grabadora.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//El formato de salida que tendra la grabacion
                            grabadora.setMaxDuration(10000);
                            grabadora.setOnInfoListener(MmeActivity.this);
                            grabadora.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//tipo de codificador de audio que se utilizara
                            //carpeta donde se almacena el archivo, se crea si no existe
                            File imagesFolder = new File(Environment.getExternalStorageDirectory(), "AudioQronda");
                            imagesFolder.mkdirs();
                            //posteriormente  necesitamos saber donde lo queremos almacenar
                            grabadora.setOutputFile(imagesFolder + "/test.mp4");
                            grabadora.prepare();
                            grabadora.start();
                            grabando=true;
                            scanBtn.setText("Finalizar");
                        }

                    } catch (IllegalStateException | IOException e) {
                        // If prepare or start fails, both recorders are released, grabando stays
                        // false and the button text is unchanged.
                        e.printStackTrace();
                        grabadora.release();
                        grabadoraAux.release();
                    }
                }
            }
        });
        //boton de play
        scanBtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //aqui mandare a llamar mi metodo para que se ejecute la reproduccion del archivo creado
                reproducirSonido(Environment.getExternalStorageDirectory()+"/AudioQronda/test.mp4");
            }
        });
        // The "Codigo" string passed to GrabarImagen is only logged by enviar_datos; the server
        // receives the Android ID as the name.
        btnSendMMe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                List<String> item=new ArrayList<String>();
                item.add("Codigo");
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // Connectivity is checked first. Without a network the phone vibrates for 1 s and
                // a toast asks the user to retry.
                if (networkInfo != null && networkInfo.isConnected()) {
                    String rutaImage=Environment.getExternalStorageDirectory()+"/Fotografias_Srv/FotoIncidencia.jpg";
                    String rutaAudio=Environment.getExternalStorageDirectory()+"/AudioQronda/test.mp4";
                    Boolean send = false;
                    File im = new File(rutaImage);
                    File au = new File(rutaAudio);
                    // At least one of the scaled photo or the audio clip must exist. Example: text
                    // typed but no photo taken and no clip recorded gives the "Debe grabar..."
                    // toast and nothing is sent.
                    if(im.exists()){
                        send=true;
                    }
                    else{
                        if(au.exists()) {
                            send=true;
                        }
                    }
                    if(send){
                        new GrabarImagen().execute(item.get(0));
                    }
                    else{
                        Toast toast = Toast.makeText(getApplicationContext(), "Debe grabar al menos un audio o una foto para enviar", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                    Toast toast = Toast.makeText(getApplicationContext(),"No se pudo enviar la marcacion debido a un problema de conectividad. Vuelva a intentarlo.", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        btnDelAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String nomA= Environment.getExternalStorageDirectory()+"/AudioQronda/test.mp4";
                // The return value of delete is ignored, so the toast appears even when there was
                // no recording.
                File del = new File(nomA);
                del.delete();
                Toast toast = Toast.makeText(getApplicationContext(),"Se ha eliminado la grabacion de audio.", Toast.LENGTH_LONG);
                toast.show();
            }
        });

        scanBtn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog is shown on the UI thread before the worker thread launches the
                // camera, and it cannot be cancelled by the user.
                pDialog = new ProgressDialog(MmeActivity.this);
                pDialog.setMessage("Cargando Camara....");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
                SystemClock.sleep(20);
                // The intent is built and started on a worker thread. The dismiss is posted back
                // with runOnUiThread because dialogs must be touched from the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        codigo="FotoIncidencia";
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File imagesFolder = new File(Environment.getExternalStorageDirectory(), "Fotografias");
                        imagesFolder.mkdirs();
                        File image= new File(imagesFolder, codigo + ".jpg");
                        // Content URI from FileProvider with the authority
                        // "<package>.fileprovider"; this must match a provider declared in the
                        // manifest, or getUriForFile throws. The camera writes the full-size photo
                        // to Fotografias/FotoIncidencia.jpg.
                        Uri uriSavedImage = FileProvider.getUriForFile(MmeActivity.this, getApplicationContext().getPackageName() + ".fileprovider", image);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage );
                        // These flags let the camera app write the photo through the content URI.
                        cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Request code 1 is the one onActivityResult checks to process the photo.
                        startActivityForResult(cameraIntent, 1);
                        MmeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pDialog.dismiss();
                            }
                        });
                    }
                }).start();
            }
        });

    }//onCreate

    @Override
    public void onClick(View v){
        // Only the QR button uses this listener; the handler just logs the id of the view.
        Log.d("Aqui",v.getId()+"");
        v.getId();
    }
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.e("onInfo what 1",what+"");
        Log.e("onInfo what 2",MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED+"");
        Log.d("onInfo what 3",MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED+"");
            if (what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                Log.v("VIDEOCAPTURE","Maximum Duration Reached");
                scanBtn.performClick();
            }
        Toast toast = Toast.makeText(getApplicationContext(), "Nunca entra aqui: "+ what, Toast.LENGTH_LONG);
        toast.show();
    }
    public void reproducirSonido(String path){
        File af = new File(path);
        // A missing file gives a toast instead of playback.
        if(af.exists()){
            // The previous player is released before a new one plays.
            if (reproductor != null) {
                reproductor.release();
            }
            reproductor = new MediaPlayer();
            try {
                reproductor.setDataSource(path);
                // prepare is synchronous, so the UI thread waits until the local file is ready.
                // Any exception is only logged, and nothing plays.
                reproductor.prepare();
                reproductor.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            Toast toast = Toast.makeText(getApplicationContext(), "Debe Grabar un Audio, antes de reproducirlo", Toast.LENGTH_LONG);
            toast.show();
        }

    }

    public  void enviaSOS(){
        // The Android ID is the value sent as "name"; it goes to GrabarSOS only when a network is
        // connected, and otherwise the user gets the same vibrate-and-toast as for reports.
        String myIMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        List<String> item=new ArrayList<String>();
        item.add(myIMEI);
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            new GrabarSOS().execute(item.get(0));
        } else {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
            Toast toast = Toast.makeText(getApplicationContext(),"No se pudo enviar SOS debido a un problema de conectividad. Vuelva a intentarlo.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Posts the SOS in the background while a dialog the user cannot cancel is shown;
     * doInBackground turns the helper's boolean into "ok" or "err" for onPostExecute.
     */
    private class GrabarSOS extends AsyncTask<String,String,String> {
        private ProgressDialog pDialog;
        String name;
        @Override
        protected void onPreExecute()
        {
            pDialog = new ProgressDialog(MmeActivity.this);
            pDialog.setMessage("Enviando SOS, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params){
            // The Android ID that enviaSOS passed in.
            name=params[0];
            if (enviar_sos(name)) {
                return "ok";
            }
            else {
                return "err";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=",""+result);
            // The user sees the reply in MessageFinal, or on "err" the connection error put there.
            if (result.equals("ok")) {
                Log.e("Resultado : ",""+result);
            }
            else {
                Log.e("No Resultado : ",""+result);
                MessageFinal = "No se pudo enviar SOS debido a un problema de conectividad. Vuelva a intentarlo.";
            }
            pDialog.dismiss();
            Toast toast = Toast.makeText(getApplicationContext(), MessageFinal, Toast.LENGTH_LONG);
            toast.show();
        }

        protected void onPostExecute(Bitmap result) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Camera result for request code 1. A cancelled capture (resultCode not OK) falls through
        // both branches and nothing happens.
        if(requestCode==1 && resultCode==RESULT_OK)
        {
            Log.d("Entra a requestCode","SI");
            codigo="FotoIncidencia";
            // Decodes the full-size file the camera wrote through the FileProvider URI.
            Bitmap bMap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+"/Fotografias/"+codigo+".jpg");
            // Both bitmaps are scaled from the same source to 600x350: bMap1 is saved to disk and
            // bMap is shown in the ImageView.
            Bitmap bMap1 = redimensionarImagenMaximo(bMap,600, 350);
            bMap = redimensionarImagenMaximo(bMap,600, 350);
            img.setImageBitmap(bMap);
            // Writes Fotografias_Srv/FotoIncidencia.jpg, the file that the send button and
            // enviar_datos look for and upload.
            guardar_imagen(bMap1, codigo);
        }
        else if (requestCode != 1) {
            // Any other request code is treated as a completed QR read: the Android ID is stored
            // in IMEI and a toast is shown.
            String myIMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
            Log.d("myIMEI is: ",myIMEI);
            IMEI=myIMEI;
            Toast toast = Toast.makeText(getApplicationContext(), "Se ha leido correctamente el codigo QR", Toast.LENGTH_SHORT);
            toast.show();
            Log.d("codigoenQR", codigoQR);
        }
    }

    /**
     * Posts through GrabarImagen with the given code when connected, or vibrates and shows a toast
     * otherwise. Unlike the send button, it does not check first that a photo or clip exists.
     */
    private  void enviaCaptura(String codigoFoto)
    {
        List<String> item=new ArrayList<String>();
        item.add(codigoFoto);
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            new GrabarImagen().execute(item.get(0));
        } else {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
            Toast toast = Toast.makeText(getApplicationContext(),"No se pudo enviar la marcacion debido a un problema de conectividad. Vuelva a intentarlo.", Toast.LENGTH_LONG);
            toast.show();
        }

    }
    private class GrabarImagen extends AsyncTask<String,String,String> {
        private ProgressDialog pDialog;
        String name;
        ProgressDialog pDialogAux;

        protected void onPreExecute() {
            pDialog = new ProgressDialog(MmeActivity.this);
            pDialog.setMessage("Guardando, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... params) {
            name=params[0];
            if (enviar_datos(name)) {
                return "ok";
            }
            else {
                return "err";
            }
        }

        /**
         * On "ok", MessageFinal holds the body read by enviar_datos; on "err" it is replaced by
         * the connectivity message before the toast.
         */
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=",""+result);

            if (result.equals("ok")) {
                Log.e("Resultado : ",""+result);
            }
            else {
                Log.e("No Resultado : ",""+result);
                MessageFinal = "No se pudo enviar la marcacion debido a un problema de conectividad. Vuelva a intentarlo.";
            }
            pDialog.dismiss();
            Toast toast = Toast.makeText(getApplicationContext(), MessageFinal, Toast.LENGTH_LONG);
            toast.show();
            // A failed send keeps the recording, the photo and the form for another try.
            if (!result.equals("ok")) {
                return;
            }
            // Runs on the UI thread, which deleteMedia needs because it also clears views. This
            // activity is not finished here, so it stays on the back stack below MainActivity.
            deleteMedia();
            codigoQR="";
            Intent i = new Intent(MmeActivity.this, MainActivity.class);
            startActivity(i);
        }

        protected void onPostExecute(Bitmap result) {
        }

    }//clase de grabarimagen
    //Redimensiona la imagen al tamaño indicado
    public Bitmap redimensionarImagenMaximo(Bitmap mBitmap, float newWidth, float newHeigth){
        //Redimensionamos
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        // Each axis is scaled on its own, so the output is exactly newWidth x newHeigth and the
        // aspect ratio is not kept. Example: 4000x3000 gives scales 600/4000 = 0.15 and 350/3000 ≈
        // 0.1167, so the result is 600x350.
        float scalaWidth = newWidth / width;
        float scalaHeight = newHeigth / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scalaWidth, scalaHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
        // With filter set to false in createBitmap, the scaling uses nearest-neighbour sampling.
        return resizedBitmap;
    }

    /**
     * Decodes the saved JPEG and re-encodes it at quality 100, so the uploaded bytes are a fresh
     * encoding, not the file's own bytes.
     */
    private byte[] buscarFoto(String xnom)
    {
        Bitmap bm1;
        byte[] byteArray;

        bm1 = BitmapFactory.decodeFile(xnom);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byteArray = stream.toByteArray();

        return byteArray;
    }
    /**
     * Sizes the buffer from the file length and fills it with a single read call. On an
     * IOException the error is logged and whatever array was allocated is returned.
     */
    private byte[] buscarAudio(String xnom)
    {
        File file;
        byte[] bytesArray = null;
        FileInputStream fileInputStream=null;

        try {
            file = new File(xnom);
            bytesArray = new byte[(int) file.length()];

            //read file into bytes[]
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(bytesArray);

        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // The stream is closed in finally on both the success path and the error path.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytesArray;
    }

    /**
     * Creates Fotografias_Srv with mkdir, one level under the storage root, if it is not already a
     * directory. It then writes the bitmap as a quality-90 JPEG named nom_foto.jpg, overwriting
     * any earlier file. Errors are only logged.
     */
    public void guardar_imagen(Bitmap data,String nom_foto)
    {
        Log.d("Entra a guardar Imagen",nom_foto);
        String path = "/Fotografias_Srv";
        try {
            //Si el directorio no existe crealo
            File f = new File(Environment.getExternalStorageDirectory() + path);
            if (!f.isDirectory()) {
                String newFolder = path;
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                File myNewFolder = new File(extStorageDirectory + newFolder);
                myNewFolder.mkdir();
                Log.d("MENSAJE", path + " ha sido creado!");
            }
            else{
                Log.d("MENSAJE", path + " estaba creado");
            }
            Log.d("Nom Imagen:",Environment.getExternalStorageDirectory()+path+"/"+nom_foto+".jpg");
            // The path is used as a format string; it has no % specifiers, so the timestamp
            // argument has no effect and the name stays nom_foto.jpg.
            FileOutputStream outStream = new FileOutputStream(String.format(Environment.getExternalStorageDirectory()+path+"/"+nom_foto+".jpg", System.currentTimeMillis()));
            data.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Blocking POST with a single "name" field, run from GrabarSOS.doInBackground. Connect and
     * read timeouts are both 300 s. The method returns true whenever a response body is read,
     * whatever the status code.
     */
    private boolean enviar_sos(String xname){
        boolean aux=false;
        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 300*1000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 300*1000;//tiempo de espera 300 segundos
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpPost httppost = new HttpPost(URL_Serv+"/access_sos.php");
        httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.6)");
        try {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
            Log.e("envia imei:",xname);
            nameValuePairs.add(new BasicNameValuePair("name", xname  ));
            // Execute HTTP Post Request
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                // The body is decoded as ISO-8859-1 with an 8-character buffer; each line gets
                // "\n" appended again, so the stored reply ends with a line break.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                String result=sb.toString();
                MessageFinal=result;
                Log.e("getpostresponse", " result= " + sb.toString());
                Log.e("envia data:", "salio a response");
                Log.e("enviado data:", "" + httppost);
                return true;
            } catch (UnsupportedEncodingException ex) {
                Log.e("Error en Encodign :","Error en enconding");
                ex.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            Log.e("envia data:","No Soporta ClientProtocol");
            e.printStackTrace();
        } catch (IOException ex) {
            Log.e("envia data:","No Soporta IOException");
            ex.printStackTrace();
        } finally {
            // In finally, so connections are closed on success and after every caught exception;
            // it runs after the return value is chosen.
            httpclient.getConnectionManager().shutdown();
        }
        // Only reached on an exception; onPostExecute then shows the connection error.
        return aux;
    }


    /**
     * Blocking POST of the report: Android ID, Base64 photo, Base64 audio, typed text and code. It
     * returns true only for a 200 response whose body was read; that body goes into MessageFinal.
     */
    private boolean enviar_datos(String xname) {
        boolean aux=false;
        // Parametros para cliente
        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 300*1000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 300*1000;//tiempo de espera 300 segundos
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        // These paths must match the ones written by guardar_imagen and the recorder.
        String rutaImage=Environment.getExternalStorageDirectory()+"/Fotografias_Srv/FotoIncidencia.jpg";
        String rutaAudio=Environment.getExternalStorageDirectory()+"/AudioQronda/test.mp4";
        File vi = new File(rutaImage);//image
        File va = new File(rutaAudio);//audio
        String linkphoto="";
        if(vi.exists()) {
            // Base64.DEFAULT inserts a line break every 76 characters. The form encoding then
            // escapes those characters too.
            linkphoto = Base64.encodeToString(buscarFoto(rutaImage), Base64.DEFAULT);
        }
        // A missing file leaves its field as an empty string, and the field is still sent.
        String linkaudio="";
        if(va.exists()) {
            linkaudio = Base64.encodeToString(buscarAudio(rutaAudio), Base64.DEFAULT);
        }
        // Post Header
        HttpPost httppost = new HttpPost(URL_Serv+"/access_mme.php");
        httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.8)");
        try {
            // Add data
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
            Log.e("envia name:", xname);
            String myIMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);

            // The server's name field is the Android ID; xname is only logged.
            nameValuePairs.add(new BasicNameValuePair("name", myIMEI));
            nameValuePairs.add(new BasicNameValuePair("photo", linkphoto));
            nameValuePairs.add(new BasicNameValuePair("audio", linkaudio));
            nameValuePairs.add(new BasicNameValuePair("texto",text.getText()+""));
            nameValuePairs.add(new BasicNameValuePair("codqr",codigoQR));
            Log.e("photo data:", linkphoto);
            Log.e("envia data:", "Entro a response");
            // Execute HTTP Post Request
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Registers the https scheme on port 443 with the default SSL socket factory
                // before the request is executed.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                HttpResponse response = httpclient.execute(httppost);
                // An error status is a failed send: the recording, the photo and the text stay.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return aux;
                }
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                // The reply is read the same way as in enviar_sos, and it becomes the text of the
                // success toast.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                String result=sb.toString();
                MessageFinal=result;
                Log.e("getpostresponse", " result= " + sb.toString());
                Log.e("envia data:", "salio a response");
                Log.e("enviado data:", "" + httppost);
                return true;
            } catch (UnsupportedEncodingException ex) {
                Log.e("Error en Encodign :","Error en enconding");
                ex.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            Log.e("envia data:","No Soporta ClientProtocol");
            e.printStackTrace();
        } catch (IOException ex) {
            Log.e("envia data:","No Soporta IOException");
            ex.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return aux;
    }


    /**
     * Deletes the fixed audio clip and the scaled photo, then clears the text box and the preview.
     * The full-size camera photo in Fotografias is left on disk.
     */
    public void deleteMedia(){
        String nomA= Environment.getExternalStorageDirectory()+"/AudioQronda/test.mp4";
        File del = new File(nomA);
        del.delete();
        String nomI= Environment.getExternalStorageDirectory()+"/Fotografias_Srv/FotoIncidencia.jpg";
        File delI = new File(nomI);
        delI.delete();
        text.setText("");
        img.setImageResource(android.R.color.transparent);
    }
}//class MmeActivity
