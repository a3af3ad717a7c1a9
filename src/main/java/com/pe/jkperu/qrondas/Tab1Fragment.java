/*
 * Loads a device's stores and each store's notification addresses from a web service, and sends
 * incident reports with up to three photos, plus a separate SOS call. Each network step is an
 * AsyncTask: onPreExecute shows a blocking dialog, doInBackground calls a synchronous HTTPS POST
 * helper, and onPostExecute updates the UI or shows a toast. The tiendas, correos, selected and
 * MessageFinal fields are shared between those background helpers and the UI code. The store list
 * must be loaded and selected must index into it before addresses are fetched, checkboxes are
 * built or a report is sent, because checkbox ids are derived from the chosen store's id. Photos
 * move from /Fotografias (camera output) to /Fotografias_Srv (resized copy), and only the
 * /Fotografias_Srv copies are uploaded.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pe.jkperu.qrondas.entity.CorreosPorTienda;
import com.pe.jkperu.qrondas.entity.Tienda;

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

public class Tab1Fragment extends Fragment {

    /**
     * Device type sent with the store request as the tipoDispositivo field; it is also kept in the
     * fragment arguments so onAttach can restore it.
     */
    String tipoDispositivo;
    /**
     * Base photo name: onActivityResult reads /Fotografias/<codigo>.jpg and writes the resized
     * copy under the same name in /Fotografias_Srv, which matches the first of the three files
     * enviar_datos uploads.
     */
    private String codigo = "FotoIncidencia";
    /**
     * Request code passed to requestPermissions for the whole PERMISOS array, not only the
     * permission in its name.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0x1;
    public static final int RECORD_AUDIO = 0;
    /**
     * Base address; each server call appends its own PHP endpoint to it.
     */
    private String URL_Serv="https://rondas-server.example/apps/patrol_nfc";

    /**
     * Text for the result toast: the server reply written on a background thread by enviar_sos or
     * enviar_datos, or a fixed connectivity message set in onPostExecute on failure.
     */
    private String MessageFinal = "";
    private String IMEI = "";

    /**
     * Reset to empty after a report is sent successfully.
     */
    private String codigoQR = "";

    /**
     * Sent unchanged as the ActoCondicion and indiceActoCondicion fields of the report.
     */
    private String ActoCondicion = "";
    private int selected2_1 = -1;
    private int selected3_1 = -1;

    private Button bt_hacerfoto;
    private TextView contentTxt;

    private Bitmap bitmapImage;
    /**
     * Index into tiendas, not a store id; index 0 is the "Seleccione" placeholder whose id is 0.
     */
    int selected;//cargar_tienda_persona
    /**
     * selected1 and selected2 go into the report as tipocontrata and tipoincidencia.
     */
    private int selected1, selected2, selected3, selected4;//cargar_tipo_contrata, cargar_tipo_incidencia, cargar_especialidad
    //references to buttons and other controls on the layout
    private Button btnDelAudio, btnTest, scanQR;
    private ImageView img;
    private EditText text;
    private TextView tvContrata;
    /**
     * Its trimmed text is sent as personalContrata.
     */
    private EditText txtContrataPersonal;
    private TextView formatTxt;
    private static final boolean TODO = true;

    ProgressDialog pDialog;
    MediaPlayer reproductor;
    boolean grabo_status, grabando;
    Toast toast;
    private ImageView imgPrev1;
    MediaRecorder grabadora, grabadoraAux;

    /**
     * All four permissions are requested together in permisos().
     */
    private static String[] PERMISOS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    /**
     * Context used for dialogs, toasts and system services; set by the two-argument constructor
     * or, after the framework recreates the fragment, by onAttach.
     */
    Context origin;
    View view, viewPrev;
    /**
     * Holds one row per notification address; it stays hidden until fillListCorreos has at least
     * one address to show.
     */
    TableLayout linearLayout;

    /**
     * Both lists are created in onCreateView, filled on background threads by the obtener*
     * helpers, and read on the UI thread.
     */
    List<Tienda> tiendas;
    List<CorreosPorTienda> correos;

    /**
     * Keeps the context directly and also stores tipoDispositivo in the arguments, because the
     * framework recreates fragments through the no-argument constructor and only the arguments
     * survive.
     */
    public Tab1Fragment(Context cxt, String tipoDispositivo) {
        origin = cxt;
        this.tipoDispositivo=tipoDispositivo;
        Bundle args = new Bundle();
        args.putString("tipoDispositivo", tipoDispositivo);
        setArguments(args);
    }

    /**
     * Used by the framework on recreation; it leaves origin null, which is how onAttach knows to
     * rebuild state.
     */
    public Tab1Fragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Recreated by the framework (rotation, restored process): the host and the arguments
        // give back what the constructor had.
        if (origin == null) {
            // The host context replaces the one the constructor would have supplied.
            origin = context;
            tipoDispositivo = getArguments().getString("tipoDispositivo");
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked; if it is missing and no rationale is pending, all of
     * PERMISOS are requested through the parent fragment's activity. If a rationale is pending,
     * nothing is requested. The fragment must be nested in a parent fragment for
     * getParentFragment() to return one.
     */
    private void permisos() {
        int permissionCheck = ContextCompat.checkSelfPermission(origin, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The request goes to the parent fragment's activity, so its result is delivered there
            // and not to this fragment.
            Activity act = this.getParentFragment().getActivity();
            if (!ActivityCompat.shouldShowRequestPermissionRationale(act, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(act, PERMISOS,
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Two layouts are inflated; viewPrev is not returned or attached here, but it supplies
        // imgPrev1, which deleteMedia clears.
        view = inflater.inflate(R.layout.fragment_one, container, false);
        viewPrev = inflater.inflate(R.layout.image_layout, container, false);
        grabo_status = false;
        grabando = false;
        permisos();
        linearLayout = (TableLayout) view.findViewById(R.id.linearLayoutParentMail);
        linearLayout.setVisibility(View.GONE);
        // imgPrev1 must be assigned before deleteMedia runs a few lines below, because deleteMedia
        // clears it.
        imgPrev1 = (ImageView) viewPrev.findViewById(R.id.imgPreview);

        // The lists must exist before llenarTiendas starts its task, which clears and fills
        // tiendas; when this method returns, tiendas is still empty.
        tiendas = new ArrayList<Tienda>();
        correos = new ArrayList<CorreosPorTienda>();
        llenarTiendas();
        // Clears photos left from a previous report so a new report starts without them.
        deleteMedia();
        return view;
    }

    /**
     * Builds "ids;descriptions" from the checked boxes, for example ids 7 and 9 with descriptions
     * a and b give " 7,9,; a,b,". The leading spaces keep both halves non-empty, so the split on
     * ";" in enviar_datos always yields two parts, and with nothing checked it yields " " and " ".
     * An id or description containing ";" would shift that split.
     */
    private String obtenerCorreosCb() {

        CheckBox cb;
        String result = " ";
        String resultCorreos = " ";

        for (int i = 0; i < correos.size(); i++) {
            // The selected store must be the same one used in fillListCorreos, or the computed ids
            // will not match the boxes.
            int idCorreo = tiendas.get(selected).getTienId() + i;
            // Checkbox ids are tienId + 100 + i; for tienId 5 and i 2 the lookup is id 107.
            cb = (CheckBox) view.findViewById(idCorreo + 100);
            if (cb.isChecked()) {
                result += correos.get(i).getQrMailId() + ",";

                resultCorreos += correos.get(i).getQrMailDesc() + ",";
            }
        }
        return result + ";" + resultCorreos;
    }

    /**
     * Removes the row wrappers with ids tienId + i. The count comes from the current correos, so
     * this must run before correos is replaced by a new fetch.
     */
    private void eliminarCbs(int tienId) {
        View cb;
        for (int i = 0; i < correos.size(); i++) {
            cb = view.findViewById(tienId + i);
            linearLayout.removeView(cb);
        }
    }

    /**
     * Sends the device's ANDROID_ID; the background helper reads the store from selected, and on
     * success fillListCorreos builds the checkboxes. With no connection, it vibrates for one
     * second and shows a toast, and nothing is fetched.
     */
    private void llenarCorreosPorTienda(int tienId) {
        ConnectivityManager connectivityManager = (ConnectivityManager) origin.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        String myIMEI = Settings.Secure.getString(origin.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (networkInfo != null && networkInfo.isConnected()) {
            new traerCorreosPorTiendas().execute(myIMEI);
        } else {
            ((Vibrator) origin.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
            Toast toast = Toast.makeText(origin.getApplicationContext(), "No se pudo obtener los correos por tienda debido a su conexion de internet.", Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Starts the store download for this device id and device type; it runs asynchronously, so
     * tiendas fills after the method returns. With no connection, it vibrates for one second and
     * shows a toast.
     */
    private void llenarTiendas() {

        String myIMEI = Settings.Secure.getString(origin.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        List<String> item = new ArrayList<String>();
        item.add(myIMEI);
        item.add(tipoDispositivo);
        ConnectivityManager connectivityManager = (ConnectivityManager) origin.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            new traerTiendas().execute(item.get(0), item.get(1));
        } else {
            ((Vibrator) origin.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
            Toast toast = Toast.makeText(origin.getApplicationContext(), "No se pudo obtener las tiendas debido a su conexion de internet.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Adds one row wrapper and one checkbox per address without removing rows added earlier;
     * eliminarCbs removes old rows. The same params object is reused for every row and checkbox,
     * so all of them share one fixed height of 100 px.
     */
    private void fillListCorreos() {

        final List<String> arrayList1 = new ArrayList<String>();
        String[] multiChoiceItems;
        multiChoiceItems = new String[correos.size()];
        arrayList1.add("Seleccione");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams paramsCb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        CheckBox cb;
        // An empty address list hides the container, so a store with no addresses shows no
        // section.
        if (correos.size() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        for (int i = 0; i < correos.size(); i++) {
            String nombreCorreo = correos.get(i).getQrMailDesc();
            String nomCorreo = correos.get(i).getQrMailNom();
            cb = new CheckBox(origin);
            params.gravity = Gravity.CENTER;
            params.weight = 1.0f;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = 100;
            paramsCb.weight = 1.0f;
            // The checkbox id is tienId + 100 + i and its wrapper is tienId + i, for example 107
            // and 7 for tienId 5 and i 2; obtenerCorreosCb and eliminarCbs rely on these same
            // formulas.
            cb.setId(tiendas.get(selected).getTienId() + 100 + i);
            cb.setText(nombreCorreo + "(" + nomCorreo + ")");
            cb.setLayoutParams(params);

            LinearLayout ll = new LinearLayout(origin);
            ll.setId(tiendas.get(selected).getTienId() + i);
            ll.setLayoutParams(params);
            ll.addView(cb);

            linearLayout.addView(ll); // add a view to your linearlayout

            multiChoiceItems[i] = nombreCorreo + " ( " + nomCorreo + " )";

        }
    }

    /**
     * Deletes the three upload names in both photo folders; delete() returns false for files that
     * are absent, and that result is ignored. Called when the view is created and after a
     * successful send.
     */
    public void deleteMedia() {
        //Delete photo
        File imgDel = new File(Environment.getExternalStorageDirectory() + "/Fotografias_Srv/FotoIncidencia.jpg");
        boolean delete = imgDel.delete();
        imgDel = new File(Environment.getExternalStorageDirectory() + "/Fotografias_Srv/FotoIncidencia2.jpg");
        delete = imgDel.delete();
        imgDel = new File(Environment.getExternalStorageDirectory() + "/Fotografias_Srv/FotoIncidencia3.jpg");
        delete = imgDel.delete();
        imgDel = new File(Environment.getExternalStorageDirectory() + "/Fotografias/FotoIncidencia.jpg");
        delete = imgDel.delete();
        imgDel = new File(Environment.getExternalStorageDirectory() + "/Fotografias/FotoIncidencia2.jpg");
        delete = imgDel.delete();
        imgDel = new File(Environment.getExternalStorageDirectory() + "/Fotografias/FotoIncidencia3.jpg");
        delete = imgDel.delete();
        //Clear preview
        imgPrev1.setImageResource(android.R.color.transparent);

    }

    /**
     * Sends the device's ANDROID_ID to the SOS endpoint through GrabarSOS, which shows the reply
     * as a toast; without a connection, it vibrates for one second and shows a toast.
     */
    public void enviaSOS() {
        String myIMEI = Settings.Secure.getString(origin.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        List<String> item = new ArrayList<String>();
        item.add(myIMEI);
        ConnectivityManager connectivityManager = (ConnectivityManager) origin.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            new GrabarSOS().execute(item.get(0));
        } else {
            ((Vibrator) origin.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
            Toast toast = Toast.makeText(origin.getApplicationContext(), "No se pudo enviar el SST debido a un problema de conectividad. Vuelva a intentarlo.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Request code 1 is the camera capture: the photo must already exist at
     * /Fotografias/<codigo>.jpg and decode, because the decoded bitmap is resized directly. It is
     * scaled to 1024x720 and saved to /Fotografias_Srv.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("Entra a requestCode", "SI");
                Bitmap bMap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Fotografias/" + codigo + ".jpg");
                Bitmap bMap1 = redimensionarImagenMaximo(bMap, 1024, 720);
                guardar_imagen(bMap1, codigo);
            }
        }

    }

    /**
     * The codigo argument reaches enviar_datos only as a logged name; the device id that is sent
     * is read again from Settings there.
     */
    private void enviaCaptura(String codigo) {
        List<String> item = new ArrayList<String>();
        item.add(codigo);
        ConnectivityManager connectivityManager = (ConnectivityManager) origin.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            new GrabarImagen().execute(item.get(0));
        } else {
            ((Vibrator) origin.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
            Toast toast = Toast.makeText(origin.getApplicationContext(), "No se pudo enviar la marcacion debido a un problema de conectividad. Vuelva a intentarlo.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Scales each axis independently, so the output is always about newWidth x newHeigth and the
     * aspect ratio is not kept. For example, 2048x1440 scales by 0.5 and 0.5, while 1440x2048
     * scales by about 0.711 and 0.352, both giving 1024x720. The bitmap must not be null.
     */
    public Bitmap redimensionarImagenMaximo(Bitmap mBitmap, float newWidth, float newHeigth) {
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
     * Decodes the stored JPEG and encodes it again at quality 100, so the bytes sent are not the
     * file's own bytes.
     */
    private byte[] buscarFoto(String xnom) {
        //Buscar foto
        Bitmap bm1 = BitmapFactory.decodeFile(xnom);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm1.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    /**
     * Reads the whole file in a single read into an array sized from the file length. A missing
     * file has length 0, so the open fails and an empty array is returned.
     */
    private byte[] buscarAudio(String xnom) {
        FileInputStream fileInputStream = null;
        byte[] bytesArray = null;
        try {

            File file = new File(xnom);
            // The cast to int limits this to files under 2 GB.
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
     * Creates /Fotografias_Srv with a single-level mkdir if it is missing, then writes the bitmap
     * as JPEG at quality 90, replacing any file with the same name. Failures are only logged.
     */
    public void guardar_imagen(Bitmap data, String nom_foto) {
        Log.d("Entra a guardar Imagen", nom_foto);
        String path = "/Fotografias_Srv";
        try {
            File f = new File(Environment.getExternalStorageDirectory() + path);
            if (!f.isDirectory()) {
                String newFolder = path;
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                File myNewFolder = new File(extStorageDirectory + newFolder);
                myNewFolder.mkdir();
                Log.d("MENSAJE", path + " ha sido creado!");
            } else
                Log.d("MENSAJE", path + " estaba creado");
            FileOutputStream outStream;

            Log.d("Nom Imagen:", Environment.getExternalStorageDirectory() + path + "/" + nom_foto + ".jpg");
            // The path goes through String.format with an unused timestamp argument, so the name
            // stays fixed; a '%' in the path would be read as a format specifier.
            outStream = new FileOutputStream(String.format(Environment.getExternalStorageDirectory() + path + "/" + nom_foto + ".jpg", System.currentTimeMillis()));
            data.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the background thread. Posts the device id and type and expects a JSON array of
     * objects with tien_id and tien_desc, stored after a "Seleccione" placeholder so that index 0
     * is never a real store. A network or encoding failure returns false before the list is
     * touched.
     */
    private boolean obtenerTiendas(String xname) {
        HttpParams httpParams = new BasicHttpParams();
        // 5 * 60 * 1000 ms is five minutes, applied separately to connecting and to each read.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5 * 60 * 1000);
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        String s = URL_Serv + "/obtener_tiendas.php";
        HttpPost httppost = new HttpPost(s);
        httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.6)");
        try {
            // Add your data
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
            Log.e("envia imei:", xname);
            Log.e("envia tipo dispositivo:", tipoDispositivo);
            nameValuePairs.add(new BasicNameValuePair("name", xname));
            nameValuePairs.add(new BasicNameValuePair("tipoDispositivo", tipoDispositivo));
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Registers the default SSL socket factory for https on port 443 with this
                // client's connection manager.
                SchemeRegistry schemeRegistry = httpclient.getConnectionManager().getSchemeRegistry();
                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                schemeRegistry.register(new Scheme("https", socketFactory, 443));
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();

                // The body is decoded as ISO-8859-1, so any other encoding from the server changes
                // non-ASCII characters in descriptions.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                String result = sb.toString();
                try {
                    // The list is cleared before parsing. A body that is not a JSON array leaves
                    // it empty, without the placeholder, and the method returns false.
                    tiendas.clear();
                    JSONArray arrayJson = new JSONArray(result);
                    tiendas.add(new Tienda(0, "Seleccione"));
                    for (int i = 0; i < arrayJson.length(); i++) {
                        //Obtenemos cada objeto del JSONArray
                        JSONObject objetoJson = arrayJson.getJSONObject(i);
                        //Obtenemos los valores del objetoJson y los agregamos a la lista de tiendas
                        tiendas.add(new Tienda(objetoJson.getInt("tien_id"), objetoJson.getString("tien_desc")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                Log.e("enviado data tiendas:", "" + httppost);
                // true means the POST completed and its body was read as the store list.
                return true;
            } catch (UnsupportedEncodingException e) {
                Log.e("Error Encoding tiendas:", "Error en enconding");
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            Log.e("envia data:", "No Soporta ClientProtocol");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("envia data:", "No Soporta IOException");
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns, so each call releases its own
            // client.
            httpclient.getConnectionManager().shutdown();
        }
        return false;
    }


    /**
     * Posts the device id and the selected store's id, then rebuilds correos from a JSON array of
     * objects with qr_mail_id, tien_id, qr_mail_desc and qr_mail_nom. Unlike tiendas, no
     * placeholder is added. With selected at 0, the placeholder store id 0 is sent.
     */
    private boolean obtenerCorreosPorTiendas(String xname) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5 * 60 * 1000);
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        String s = URL_Serv + "/obtener_correos_tiendas.php";
        HttpPost httppost = new HttpPost(s);
        httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.6)");
        try {
            // Add your data
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
            Log.e("envia imei:", xname);
            Log.e("envia tienda:", "" + tiendas.get(selected).getTienId());
            nameValuePairs.add(new BasicNameValuePair("name", xname));
            String emailsPorTienda = "" + tiendas.get(selected).getTienId();
            nameValuePairs.add(new BasicNameValuePair("tienId", emailsPorTienda));
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                SchemeRegistry schemeRegistry = httpclient.getConnectionManager().getSchemeRegistry();
                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                schemeRegistry.register(new Scheme("https", socketFactory, 443));
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                String result = sb.toString();
                try {
                    // Cleared before parsing, so a body that is not a JSON array leaves no
                    // addresses and returns false.
                    correos.clear();
                    JSONArray arrayJson = new JSONArray(result);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        //Obtenemos cada objeto del JSONArray
                        JSONObject objetoJson = arrayJson.getJSONObject(i);
                        //Obtenemos los valores del objetoJson y los agregamos a la lista de correos
                        correos.add(new CorreosPorTienda(objetoJson.getInt("qr_mail_id"), objetoJson.getInt("tien_id"), objetoJson.getString("qr_mail_desc"), objetoJson.getString("qr_mail_nom")));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                Log.e("enviado correos tienda:", "" + httppost);
                return true;
            } catch (UnsupportedEncodingException e) {
                Log.e("Error Encoding tiendas:", "Error en enconding");
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            Log.e("envia data:", "No Soporta ClientProtocol");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("envia data:", "No Soporta IOException");
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * Posts the device id to access_sos.php. The reply becomes MessageFinal, which GrabarSOS shows.
     */
    private boolean enviar_sos(String xname) {
        // The reply body is taken as the message whatever the HTTP status, so a server error page
        // is also shown as the toast text.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5 * 60 * 1000);
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpPost httppost = new HttpPost(URL_Serv + "/access_sos.php");
        httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.6)");
        try {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("name", xname));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            MessageFinal = sb.toString();
            return true;
        } catch (IOException e) {
            Log.e("envia data:", "No Soporta IOException");
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return false;
    }

    //Cargar tiendas desde el servidor
    private class traerTiendas extends AsyncTask<String, String, String> {

        /**
         * Each task has its own dialog, which shadows the fragment's pDialog field.
         */
        private ProgressDialog pDialog;
        String name;

        protected void onPostExecute(Bitmap result) {
            Log.e("onPostExecuteSOS", "OK");
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it,
            // for up to the five-minute timeouts.
            pDialog = new ProgressDialog(origin);
            pDialog.setMessage("Obteniendo tiendas, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Turns the helper's boolean into "ok" or "err" for onPostExecute.
         */
        protected String doInBackground(String... params) {
            name = params[0];
            String result;
            if (obtenerTiendas(name)) {
                result = "ok";
            } else {
                result = "err";
            }
            return result;
        }

        /**
         * Only logs the outcome and dismisses the dialog; a failure shows nothing to the user.
         */
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=", "" + result);
            if (result.equals("ok")) {
                Log.e("Resultado : ", "" + result);
            } else {
                Log.e("No Resultado : ", "" + result);
            }
            pDialog.dismiss();
        }
    }

    //Cargar correos por tienda desde el servidor
    private class traerCorreosPorTiendas extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        String name;

        protected void onPostExecute(Bitmap result) {
            Log.e("onPostExecuteSOS", "OK");
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(origin);
            pDialog.setMessage("Obteniendo correos para notificación, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... params) {
            name = params[0];
            String result;
            if (obtenerCorreosPorTiendas(name)) {
                result = "ok";
            } else {
                result = "err";
            }
            return result;
        }

        /**
         * On "ok", this runs on the UI thread, so fillListCorreos can safely add views here.
         */
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=", "" + result);
            if (result.equals("ok")) {
                Log.e("Resultado : ", "" + result);
                fillListCorreos();
            } else {
                Log.e("No Resultado : ", "" + result);
            }
            pDialog.dismiss();
        }
    }

    private class GrabarSOS extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        String name;

        protected void onPostExecute(Bitmap result) {
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(origin);
            pDialog.setMessage("Enviando SOS, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... params) {
            name = params[0];
            String result;
            if (enviar_sos(name)) {
                result = "ok";
            } else {
                result = "err";
            }
            return result;
        }

        /**
         * On failure, a fixed connectivity message replaces any earlier reply, so the toast never
         * shows a stale server text.
         */
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=", "" + result);
            if (result.equals("ok")) {
                Log.e("Resultado : ", "" + result);
            } else {
                Log.e("No Resultado : ", "" + result);
                MessageFinal = "No se pudo enviar el SST debido a un problema de conectividad. Vuelva a intentarlo.";
            }
            pDialog.dismiss();
            Toast toast = Toast.makeText(origin.getApplicationContext(), MessageFinal, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private class GrabarImagen extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog, pDialogAux;
        String name;

        protected void onPostExecute(Bitmap result) {
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(origin);
            pDialog.setMessage("Guardando, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... params) {
            name = params[0];
            String result;
            if (enviar_datos(name)) {
                result = "ok";
            } else {
                result = "err";
            }
            return result;
        }

        /**
         * Runs on the UI thread after enviar_datos and decides whether the saved photos are kept.
         */
        protected void onPostExecute(String result) {
            Log.e("onPostExecute=", "" + result);
            if (result.equals("ok")) {
                Log.e("Resultado : ", "" + result);
            } else {
                Log.e("No Resultado : ", "" + result);
                MessageFinal = "No se pudo enviar la marcacion debido a un problema de conectividad. Vuelva a intentarlo.";
            }
            // The toast shows the server reply, or after a failure the connection error; a failed
            // send keeps the photos for another try.
            pDialog.dismiss();
            Toast toast = Toast.makeText(origin.getApplicationContext(), MessageFinal, Toast.LENGTH_LONG);
            toast.show();
            if (!result.equals("ok")) {
                return;
            }

            //Delete foto on memory
            deleteMedia();
            codigoQR = "";
            Intent i = new Intent(origin, MainActivity.class);
            startActivity(i);
        }

        /**
         * Reads up to three photos from /Fotografias_Srv; a missing file is sent as an empty
         * string. The rest of the report comes from the selections, the checked addresses and the
         * contractor text. It returns true only when the status is 200 and the body was read, and
         * the body becomes MessageFinal.
         */
        private boolean enviar_datos(String xname) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 5 * 60 * 1000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);

            String rutaImage = Environment.getExternalStorageDirectory() + "/Fotografias_Srv/FotoIncidencia.jpg";
            String rutaImage2 = Environment.getExternalStorageDirectory() + "/Fotografias_Srv/FotoIncidencia2.jpg";
            String rutaImage3 = Environment.getExternalStorageDirectory() + "/Fotografias_Srv/FotoIncidencia3.jpg";
            File vi = new File(rutaImage);
            File vi2 = new File(rutaImage2);
            File vi3 = new File(rutaImage3);

            byte[] xphoto = null;
            byte[] xphoto2 = null;
            byte[] xphoto3 = null;
            String linkphoto = "";
            String linkphoto2 = "";
            String linkphoto3 = "";
            if (vi.exists()) {
                xphoto = buscarFoto(rutaImage);
                // Base64.DEFAULT inserts line breaks into the text; the form encoding escapes them
                // together with the other characters.
                linkphoto = Base64.encodeToString(xphoto, Base64.DEFAULT);
            }
            if (vi2.exists()) {
                xphoto2 = buscarFoto(rutaImage2);
                linkphoto2 = Base64.encodeToString(xphoto2, Base64.DEFAULT);
            }
            if (vi3.exists()) {
                xphoto3 = buscarFoto(rutaImage3);
                linkphoto3 = Base64.encodeToString(xphoto3, Base64.DEFAULT);
            }
            HttpPost httppost = new HttpPost(URL_Serv + "/access_sst.php");
            httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.8)");

            try {
                // Add your data
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
                Log.e("envia name:", xname);

                //IMEI
                String myIMEI = Settings.Secure.getString(origin.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                int cargar_tipo_contrata = selected1;
                int cargar_tipo_incidencia = selected2;
                // Part [0] holds the checked address ids and part [1] their descriptions, sent as
                // destinatarios and destinatariosMails.
                String[] concatenaEmailsResp = obtenerCorreosCb().split(";");
                String info_correos = concatenaEmailsResp[0];
                String nombre_correos = concatenaEmailsResp[1];
                String txtPersonalContrata = txtContrataPersonal.getText().toString().trim();


                // Uses the same selected index as the address checkboxes; the placeholder at index
                // 0 sends tienda 0.
                nameValuePairs.add(new BasicNameValuePair("tienda", "" + tiendas.get(selected).getTienId()));
                nameValuePairs.add(new BasicNameValuePair("name", myIMEI));
                nameValuePairs.add(new BasicNameValuePair("photo", linkphoto));
                nameValuePairs.add(new BasicNameValuePair("photo2", linkphoto2));
                nameValuePairs.add(new BasicNameValuePair("photo3", linkphoto3));
                nameValuePairs.add(new BasicNameValuePair("tipocontrata", "" + selected1));
                nameValuePairs.add(new BasicNameValuePair("tipoincidencia", "" + selected2));
                nameValuePairs.add(new BasicNameValuePair("destinatarios", info_correos));
                nameValuePairs.add(new BasicNameValuePair("destinatariosMails", nombre_correos));


                nameValuePairs.add(new BasicNameValuePair("ActoCondicion", ""+ActoCondicion));
                nameValuePairs.add(new BasicNameValuePair("indiceActoCondicion", ""+selected2_1));
                nameValuePairs.add(new BasicNameValuePair("personalContrata", txtPersonalContrata));

                Log.e("photo data:", linkphoto);

                Log.e("envia data:", "Entro a response");
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    SchemeRegistry schemeRegistry = httpclient.getConnectionManager().getSchemeRegistry();
                    SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                    schemeRegistry.register(new Scheme("https", socketFactory, 443));
                    HttpResponse response = httpclient.execute(httppost);
                    // An error status is a failed send: the photos stay for another try.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        return false;
                    }
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    String result = sb.toString();
                    // Set on the background thread and read in onPostExecute, which AsyncTask runs
                    // after this method returns.
                    MessageFinal = result;
                    Log.e("getpostresponse", " result= " + sb.toString());
                    Log.e("envia data:", "salio a response");
                    Log.e("enviado data:", "" + httppost);
                    return true;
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
                // Runs on every path, including the status-check return, so the client is always
                // shut down.
                httpclient.getConnectionManager().shutdown();
            }
            return false;
        }
    }


}
