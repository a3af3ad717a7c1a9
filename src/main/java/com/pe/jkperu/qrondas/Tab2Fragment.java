/*
 * Lets the user photograph an incident with the camera app, keeps a scaled copy on external
 * storage, and uploads it with the device's ANDROID_ID in an HTTP form POST; a second button posts
 * only the ANDROID_ID as an SOS. The capture button launches the camera into
 * Fotografias/FotoIncidencia.jpg, onActivityResult scales that picture into a 600x350 preview and
 * a 1024x768 copy in Fotografias_Srv, and the send button hands the copy to GrabarImagen. Both
 * uploads check connectivity first and run on an AsyncTask whose background step writes
 * MessageFinal, which the UI-thread step then shows in a toast. origin must be set before any
 * button is used, through the constructor or onAttach.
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
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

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

public class Tab2Fragment extends Fragment {

    View view;

    private Bitmap bitmapImage;
    private ImageView img;
    /**
     * Base name of the photo; both the capture thread and onActivityResult set it to
     * "FotoIncidencia", so the file the camera writes and the file decoded afterwards are the
     * same.
     */
    private String codigo = "fotito";
    /**
     * Base URL; enviar_datos appends "/access_plan_azul.php" and enviar_sos appends
     * "/access_sos.php".
     */
    private String URL_Serv = "https://backend.example/apps/patrol_nfc";
    private Button scanBtn1, scanBtn2, scanBtn, bt_hacerfoto;
    private Button scanQR;
    Context origin;
    ProgressDialog pDialog;
    Spinner lstTipoCategoria, lstTipoContratabcv;
    Toast toast;
    private TextView formatTxt, contentTxt;
    /**
     * Shared by both tasks: the background step stores the server reply here and onPostExecute
     * shows it, or overwrites it with the failure text first.
     */
    private String MessageFinal = "";
    private EditText txtResumen;
    private Button  btnDelAudio, btnSendMMe;
    private String IMEI = "";

    MediaRecorder grabadora;
    MediaRecorder grabadoraAux;
    MediaPlayer reproductor;
    boolean grabo_status;
    boolean grabando;
    /**
     * All four are requested together in one dialog by permisos, although only the storage-write
     * permission is checked there.
     */
    private static String[] PERMISOS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };


    /**
     * Request code given to requestPermissions; because the request goes through the activity, the
     * result is delivered to the activity rather than to this fragment.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    public static  final int RECORD_AUDIO = 0;

    private static final boolean TODO = true;

    private int selected1, selected2;
    private EditText preg1,preg2,preg3,preg4,preg5,preg6,preg7,preg8;
    private String codigoQR = "";
    private EditText text;
    private EditText txtContrata;

    /**
     * The context is used for system services, dialogs, toasts and the FileProvider URI; the empty
     * constructor below lets the framework recreate the page, and onAttach then supplies it.
     */
    public Tab2Fragment(Context origin) {
        this.origin = origin;
    }

    public Tab2Fragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A page recreated by the framework (rotation, restored process) takes its host.
        if (origin == null) {
            origin = context;
        }
    }

    /**
     * Only when storage-write is missing and the system says no rationale is due does it request
     * the whole PERMISOS set; if a rationale is due, nothing is requested here. Runs from
     * onCreateView, after onAttach, so origin is already set.
     */
    private void permisos() {
        int permissionCheck = ContextCompat.checkSelfPermission(this.origin, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The tab is hosted by SstActivity's ViewPager, so the activity it is attached to asks.
            Activity act = getActivity();
            if (!ActivityCompat.shouldShowRequestPermissionRationale(act, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(act, PERMISOS, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_two, container, false);
        // Recording flags start false on each new view.
        grabo_status = false;
        grabando = false;
        permisos();

        scanBtn1 = (Button)view.findViewById(R.id.button_imagen);
        btnSendMMe = (Button)view.findViewById(R.id.buttonSendMme);

        img = (ImageView)view.findViewById(R.id.imageViewFoto);
        view.findViewById(R.id.buttonSOS).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enviaSOS();
            }
        });

        // Connectivity is checked before the file, so without a network the user is told about
        // connectivity even if no photo exists. The "Codigo" value only reaches a log line; the
        // posted name is the ANDROID_ID.
        btnSendMMe.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                List<String> item = new ArrayList<String>();
                item.add("Codigo");

                ConnectivityManager connectivityManager = (ConnectivityManager) origin.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if(networkInfo != null && networkInfo.isConnected()){
                    // This is the scaled copy written by guardar_imagen, not the raw capture, so a
                    // photo taken but not yet processed by onActivityResult cannot be sent.
                    String rutaImage = Environment.getExternalStorageDirectory()+"/Fotografias_Srv/FotoIncidencia.jpg";

                    File im = new File(rutaImage);

                    if(im.exists()) {
                        new GrabarImagen().execute(item.get(0));
                    } else{
                        Toast toast = Toast.makeText(origin.getApplicationContext(), "Debe tomar una foto para enviar",Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    // Nothing is queued for later: the phone vibrates for one second and the user
                    // must press send again.
                    Vibrator v1 = (Vibrator) origin.getSystemService(Context.VIBRATOR_SERVICE);
                    v1.vibrate(1000);
                    Toast toast = Toast.makeText(origin.getApplicationContext(),"No se pudo enviar el SST debido a un problema de conectividad. Vuelva a intentarlo.",Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        scanBtn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // codigo is set before the target path is built so the name matches what
                // onActivityResult decodes, and request code 1 matches the check there.
                final Thread mythrd = new Thread(new Runnable() {
                    public void run() {
                        codigo = "FotoIncidencia";

                        // Este es el action que pide que se utilice una aplicación para capturar imagenes
                        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        // Se especifica en que carpeta se guardara la nueva imagen
                        File imagesFolder = new File(Environment.getExternalStorageDirectory(), "Fotografias"); // Su ruta sera: "Raiz del almacenamiento"/"Fotografias"
                        // mkdirs also creates missing parents and returns false when the folder
                        // already exists, which is ignored.
                        imagesFolder.mkdirs(); // Se crea la carpeta si esta no existia
                        // Se da un nombre a la imagen capturada
                        File image = new File(imagesFolder, codigo+".jpg");

                        // Se crea la ruta de donde se encontrara la imagen que se acaba de tomar
                        Uri uriSavedImage = FileProvider.getUriForFile(origin, origin.getApplicationContext().getPackageName()+".fileprovider", image);
                        // Se agrega la ruta a las extras del action de la camara
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                        // Grants the camera app read and write access to the content URI so it can
                        // write the JPEG into this app's file.
                        cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Se llama al action de captura de imagen
                        startActivityForResult(cameraIntent, 1);

                    }
                });
                mythrd.start();
            }
        });

        return view;
    }



    /**
     * Removes only the Fotografias_Srv copy and clears the preview; the raw capture in Fotografias
     * stays and is the target of the next capture under the same name.
     */
    public void deleteMedia()
    {
        String rutaImageBorrar = Environment.getExternalStorageDirectory()+"/Fotografias_Srv/FotoIncidencia.jpg";
        File imFile = new File(rutaImageBorrar);
        imFile.delete();
        img.setImageResource(android.R.color.transparent);
    }

    public void enviaSOS(){
        // The ANDROID_ID is read here on the UI thread and becomes the single parameter of
        // GrabarSOS, which posts it as the name field.
        String IMEIOp = Settings.Secure.getString(origin.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        List<String> item = new ArrayList<String>();
        item.add(IMEIOp);

        ConnectivityManager connectivityManager = (ConnectivityManager) origin.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.isConnected()) {
            new GrabarSOS().execute(item.get(0));
        } else{
            Vibrator v = (Vibrator) origin.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 1000 milliseconds
            v.vibrate(1000);
            Toast toast = Toast.makeText(origin.getApplicationContext(),"No se pudo enviar el SST debido a un problema de conectividad. Vuelva a intentarlo.",Toast.LENGTH_LONG);
            toast.show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a cancelled capture, leaves the preview and the saved copy
        // untouched.
        if ((requestCode == 1 && resultCode == Activity.RESULT_OK)) {
           Log.d("Entra a requestCode","SI");
           codigo = "FotoIncidencia";
           Bitmap bMap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+"/Fotografias/"+codigo+".jpg");
           // The upload size must be taken from the full decoded picture before the next line
           // replaces bMap with the 600x350 preview; swapping the two lines would save an enlarged
           // preview.
           Bitmap bMap1 = redimensionarImagenMaximo(bMap,1024,768);
           bMap = redimensionarImagenMaximo(bMap,600,350);

           img.setImageBitmap(bMap);
           guardar_imagen(bMap1,codigo);
        }
    }

    /**
     * Same network check and upload as the send button, but without testing that the photo exists,
     * and with its own offline message.
     */
    private void enviaCaptura(String codigo){

        List<String> item = new ArrayList<String>();
        item.add(codigo);

        ConnectivityManager connectivityManager = (ConnectivityManager) origin.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.isConnected()) {
            new GrabarImagen().execute(item.get(0));
        } else{
            Vibrator v = (Vibrator) origin.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 1000 milliseconds
            v.vibrate(1000);
            Toast toast = Toast.makeText(origin.getApplicationContext(),"No se pudo enviar la marcacion debido a un problema de conectividad. Vuelva a intentarlo.",Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Each axis is scaled on its own, so the result is always about newWidth by newHeigth and the
     * aspect ratio is not kept. Example: 4000x3000 to 1024x768 gives 0.256 on both axes, while a
     * 3000x4000 portrait gives 0.341 and 0.192 and comes out stretched. mBitmap must not be null,
     * since getWidth is called on it first.
     */
    public Bitmap redimensionarImagenMaximo(Bitmap mBitmap, float newWidth, float newHeigth){
        //Redimensionamos
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeigth / height;
        // CREAMOS LA MATRIZ PARA LA MANIPULACION
        Matrix matrix = new Matrix();
        // REDIMENSIONAMOS LA MATRIZ
        matrix.postScale(scaleWidth, scaleHeight);

        // RECREAMOS LA NUEVA BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }


    /**
     * The file is decoded and re-encoded at quality 100, so the bytes returned are a new encoding
     * of the image, not the bytes on disk that guardar_imagen wrote at quality 90.
     */
    private byte[] buscarFoto(String xnom) {
        Bitmap bm1 = BitmapFactory.decodeFile(xnom);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    /**
     * The array is sized from the file length; a missing file gives length 0 and a
     * FileNotFoundException, so an empty array is returned rather than null. Other read errors are
     * only logged.
     */
    private byte[] buscarAudio(String xnom){
        File file = null;
        FileInputStream fileInputStream=null;
        byte[] bytesArray = null;
        try {

            file = new File(xnom);
            bytesArray = new byte[(int) file.length()];

            //read file into bytes[]
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(bytesArray);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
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
     * Writes the bitmap as JPEG quality 90 to Fotografias_Srv/<nom_foto>.jpg, replacing any
     * earlier file of that name. Errors are only logged, so callers cannot tell whether the file
     * was written.
     */
    public void guardar_imagen(Bitmap data, String nom_foto) {
        Log.d("Entra a guardar Imagen",nom_foto);
        try {
            String path = "/Fotografias_Srv";

            File f = new File(Environment.getExternalStorageDirectory() + path);
            if(f.isDirectory() == false){
                //Si no existe la carpeta, la creo
                //Creo el directorio
                String newFolder = path;
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                File myNewFolder = new File(extStorageDirectory + newFolder);
                // mkdir creates only this one level, directly under the storage root.
                myNewFolder.mkdir();
                Log.d("MENSAJE",path + " ha sido creado!");
            } else{
                Log.d("MENSAJE",path+" estaba creado");
            }

            Log.d("Nom Imagen:", Environment.getExternalStorageDirectory() + path + "/" + nom_foto + ".jpg");
            // The path holds no format specifier, so the timestamp argument leaves it unchanged.
            String filePath = String.format(Environment.getExternalStorageDirectory() + path + "/" + nom_foto + ".jpg", System.currentTimeMillis());
            FileOutputStream outStream = new FileOutputStream(filePath);
            // Grabo la imagen en el directorio
            data.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one upload: a blocking progress dialog, the POST in the background, then a toast with
     * the server reply, deletion of the photo and a return to MainActivity; after a failure, a
     * toast with the error, and the photo stays.
     */
    private class GrabarImagen extends AsyncTask<String, String, String> {
        /**
         * Holds the task parameter, which enviar_datos only logs.
         */
        String name;
        private ProgressDialog pDialog, pDialogAux;

        protected void onPostExecute(Bitmap result) {

        }


        /**
         * Runs on the UI thread before the upload; the dialog cannot be cancelled and is dismissed
         * in onPostExecute on both outcomes.
         */
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(origin);
            pDialog.setMessage("Guardando, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            name = params[0];

            // The boolean becomes the "ok" or "err" string that onPostExecute compares.
            if (enviar_datos(name)) {
                return "ok";
            } else
                return "err";

        }

        /**
         * Returns true only when a 200 reply was fully read. If the photo file is missing, the
         * photo field is still posted, as an empty string.
         */
        private boolean enviar_datos(String xname) {
            boolean aux = false;
            // Create a new HttpClient and Post Header
            HttpParams httpParams = new BasicHttpParams();

            // Five minutes (300000 ms) for both connecting and waiting for data, so the dialog can
            // stay up that long.
            HttpConnectionParams.setConnectionTimeout(httpParams, 300000);
            HttpConnectionParams.setSoTimeout(httpParams, 300000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);

            String rutaImage = Environment.getExternalStorageDirectory()+"/Fotografias_Srv/FotoIncidencia.jpg";
            File vi = new File(rutaImage);
            String linkphoto = "";

            if(vi.exists ()) {
                // Base64.DEFAULT breaks the text into lines; the form entity then percent-encodes
                // those line breaks along with the rest.
                linkphoto = Base64.encodeToString(buscarFoto(rutaImage), Base64.DEFAULT);
            }

            HttpPost httppost = new HttpPost(URL_Serv + "/access_plan_azul.php");
            httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.8)");

            try {

                // Capacity two for the name and photo fields.
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);

                Log.e("envia name:", xname);
                String myIMEI = Settings.Secure.getString(origin.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // Add your data
                nameValuePairs.add(new BasicNameValuePair("name", myIMEI));
                nameValuePairs.add(new BasicNameValuePair("photo", linkphoto));
                Log.e("photo data:", linkphoto);
                Log.e("envia data:", "Entro a response");

                try {
                    // Execute HTTP Post Request
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // Replaces the https entry on port 443 with the default SSL socket factory; it
                    // has to happen before execute to take effect.
                    httpclient.getConnectionManager().getSchemeRegistry()
                            .register(new Scheme("https", SSLSocketFactory
                                    .getSocketFactory(), 443));

                    HttpResponse response = httpclient.execute(httppost);
                    // An error status is a failed send: the photo stays for another try.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        return aux;
                    }
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();

                    // The reply is decoded as ISO-8859-1 and each line gets "\n", so a body "OK"
                    // becomes "OK\n" in MessageFinal and in the toast.
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is, "iso-8859-1"), 8);

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");

                    }
                    is.close();
                    String result = sb.toString();

                    // MessageFinal takes the reply here; after a failure onPostExecute puts the
                    // error in it.
                    MessageFinal = result;
                    Log.e("getpostresponse",
                            " result= " + sb.toString());

                    Log.e("envia data:", "salio a response");
                    Log.e("enviado data:", "" + httppost);
                    // true means a 200 reply was read; the reply text is not checked.
                    aux = true;

                } catch (UnsupportedEncodingException ex) {
                    Log.e("Error en Encodign :", "Error en enconding");
                    ex.printStackTrace();

                }

            } catch (ClientProtocolException e) {
                Log.e("envia data:", "No Soporta ClientProtocol");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("envia data:", "No Soporta IOException");
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early return for a non-200 status, so the
                // client's connections are released after each attempt.
                httpclient.getConnectionManager().shutdown();
            }

            return aux;
        }

        /**
         * Runs on the UI thread after doInBackground, so the MessageFinal written in the
         * background is visible here.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=", "" + result);

            if (result.equals("ok")) {

                Log.e("Resultado : ", "" + result);
            } else {
                Log.e("No Resultado : ", "" + result);
                MessageFinal = "No se pudo enviar el SST debido a un problema de conectividad. Vuelva a intentarlo.";
            }
            pDialog.dismiss();
            // The toast uses the application context, so it still shows while MainActivity starts.
            final Toast toast = Toast.makeText(origin.getApplicationContext(),MessageFinal,Toast.LENGTH_LONG);
            toast.show();
            // A failed upload keeps the photo for another try.
            if (!result.equals("ok")) {
                return;
            }

            // Elimino el archivo de Fotografia
            deleteMedia();

            // The QR value is cleared along with the photo.
            codigoQR = "";

            // Starts MainActivity after each successful upload.
            Intent i = new Intent(origin, MainActivity.class);
            startActivity(i);

           }
    }


    /**
     * Same dialog, background POST and toast flow as GrabarImagen, but only the ANDROID_ID is
     * sent, and nothing is deleted and no screen is opened afterwards.
     */
    private class GrabarSOS extends AsyncTask<String, String, String> {
        String name;
        private ProgressDialog pDialog;

        protected void onPostExecute(Bitmap result) {

        }


        @Override
        protected void onPreExecute() {
            // Built with origin, which must be a context able to show a dialog.
            pDialog = new ProgressDialog(origin);
            pDialog.setMessage("Enviando Plan Azul, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            name = params[0];

            if (enviar_sos(name)) {
                return "ok";
            } else
                return "err";

        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=", "" + result);

            if (result.equals("ok")) {

                Log.e("Resultado : ", "" + result);
            } else {
                Log.e("No Resultado : ", "" + result);
                MessageFinal = "No se pudo enviar el SST debido a un problema de conectividad. Vuelva a intentarlo.";
            }
            pDialog.dismiss();
            final Toast toast = Toast.makeText(origin.getApplicationContext(),MessageFinal,Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Posts the ANDROID_ID as the single name field to the SOS endpoint. Unlike enviar_datos, the
     * HTTP status is not checked: any reply that can be read returns true and becomes the toast
     * text, while encoding, protocol or I/O errors return false.
     */
    private boolean enviar_sos(String xname) {
        boolean aux = false;
        // Create a new HttpClient and Post Header
        HttpParams httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParams, 300000);
        HttpConnectionParams.setSoTimeout(httpParams, 300000);
        HttpClient httpclient = new DefaultHttpClient(httpParams);

        HttpPost httppost = new HttpPost(URL_Serv + "/access_sos.php");
        httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.6)");

        try {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);

            Log.e("envia imei:", xname);
            // Add your data
            nameValuePairs.add(new BasicNameValuePair("name", xname));

            try {
                // Execute HTTP Post Request
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();

                // Read the same way as the photo reply: ISO-8859-1, with "\n" after each line.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "iso-8859-1"), 8);

                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                String result = sb.toString();

                MessageFinal = result;
                Log.e("getpostresponse", " result= " + sb.toString());

                Log.e("envia data:", "salio a response");
                Log.e("enviado data:", "" + httppost);
                aux = true;

            } catch (UnsupportedEncodingException ex) {
                Log.e("Error en Encodign :", "Error en enconding");
                ex.printStackTrace();

            }

        } catch (ClientProtocolException e) {
            Log.e("envia data:", "No Soporta ClientProtocol");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("envia data:", "No Soporta IOException");
            e.printStackTrace();
        } finally {
            // Releases the connections whether the POST succeeded or threw.
            httpclient.getConnectionManager().shutdown();
        }

        return aux;
    }

}
