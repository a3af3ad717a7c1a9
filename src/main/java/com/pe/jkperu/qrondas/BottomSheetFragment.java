/*
 * Records a patrol mark at a point from a bottom sheet. For each sub-point not yet read, the user
 * enters a detail and can take one photo. The user also picks an observation type and an hour and
 * minute, and the whole set is posted as a form to a server. Per-sub-point data lives in
 * subPuntosRegistrar, which shares its indexes with notSelected, and `selected` says which entry
 * the detail field and camera result write into. onCreateView needs notSelected already set, by
 * the constructor or by onCreate. The register button checks the details and connectivity, then
 * runs the inner AsyncTask, which posts the data and opens HomeActivity on success.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pe.jkperu.qrondas.entity.SubPunto;
import com.pe.jkperu.qrondas.entity.SubPuntoLectura;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetFragment extends BottomSheetDialogFragment {
    Button button_cam;
    View view;
    Context origin;
    EditText text;
    ImageView img;
    /**
     * Raw body of the last reply that came back with status 200; onPostExecute shows it as a
     * toast.
     */
    String messageFinal;
    Spinner lstObserva;
    Button btnRegistrar;
    Spinner lstHora, lstMinuto;
    EditText txtObservacion;
    /**
     * Sub-points offered in the sub-point spinner; position i here matches entry i of
     * subPuntosRegistrar.
     */
    List<SubPunto> notSelected;
    /**
     * One reading per sub-point, created in onCreateView with an empty detail and no image, then
     * filled by the text watcher and onActivityResult.
     */
    List<SubPuntoLectura> subPuntosRegistrar;
    /**
     * Index of the reading being edited; the sub-point spinner sets it, and guardarDetalle and
     * onActivityResult write into that entry.
     */
    int selected;
    String punto;
    /**
     * 1, 2 or 3 picks the layout and the button label in determinaNombreBoton; it is also sent as
     * typePoint.
     */
    int tipoMarcacion;
    Bitmap bitImagem;
    /**
     * Spinner position of the observation type, sent plus one as tipo_obs; -1 when nothing is
     * selected, so 0 is sent then.
     */
    int selectedTipoObservacion;
    private final String URL_Serv = "https://patrol.example/apps/patrol_nfc";
    /**
     * Positions in listaH and listaM that getHoraMinutos uses directly as array indexes, so they
     * must lie in 0–23 and 0–59 when the form is sent.
     */
    int selectedHour, selectedMin;
    /**
     * Filled in onCreateView with "0" to "23", so a position equals its hour value.
     */
    String[] listaH = new String[24];
    /**
     * Filled in onCreateView with "0" to "59", so a position equals its minute value.
     */
    String[] listaM = new String[60];
    LinearLayout lytSubpuntos, lytSubpuntos1, lytAC, lytAcAux, lytAcRes1, lytAcRes2;
    /**
     * Request code handed to requestPermissions; the same code is used for all four permissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private static String[] PERMISOS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * notSelected is read as a list of SubPunto. The reading at index 0 is the one edited first.
     * The values are kept as arguments too, for the sheet that the framework recreates.
     */
    public BottomSheetFragment( Context orig, List notSelected, String punto, int tipoMarcacion) {
        this.origin = orig;
        this.notSelected = notSelected;
        this.subPuntosRegistrar = new ArrayList<>();
        this.selected = 0;
        this.punto = punto;
        this.tipoMarcacion = tipoMarcacion;
        Bundle args = new Bundle();
        // Stored as an ArrayList copy because the Bundle needs a Serializable object whatever list
        // type the caller passed; onCreate casts it back to List<SubPunto>.
        args.putSerializable("notSelected", new ArrayList<>(notSelected));
        args.putString("punto", punto);
        args.putInt("tipoMarcacion", tipoMarcacion);
        setArguments(args);
    }

    /**
     * Used when the framework recreates the sheet; every field stays unset until onCreate reads
     * the arguments.
     */
    public BottomSheetFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework (rotation, restored process): the values come from the
        // arguments, and the context is the activity that now hosts the sheet.
        if (notSelected == null) {
            this.origin = getActivity();
            this.notSelected = (List<SubPunto>) getArguments().getSerializable("notSelected");
            // A fresh empty list, so details and photos entered before recreation are not carried
            // over; onCreateView fills it again.
            this.subPuntosRegistrar = new ArrayList<>();
            this.punto = getArguments().getString("punto");
            this.tipoMarcacion = getArguments().getInt("tipoMarcacion");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Checks only WRITE_EXTERNAL_STORAGE. If that is not granted and no rationale should be shown,
     * it requests all four PERMISOS at once; when a rationale should be shown, it does nothing.
     */
    private void permisos(){
        int permissionCheck = ContextCompat.checkSelfPermission(origin, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The request goes through the parent fragment's activity, so the sheet must be nested
            // in a parent fragment for this call to work.
            Activity act = this.getParentFragment().getActivity();
            if (ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            } else {

                ActivityCompat.requestPermissions(act, PERMISOS, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.bottom_sheet, container, false);
        Spinner spinner = (Spinner) view.findViewById(R.id.UseItem);
        lstObserva = (Spinner) view.findViewById(R.id.listObserva);
        lstHora = (Spinner) view.findViewById(R.id.listHora);
        lstMinuto = (Spinner) view.findViewById(R.id.listMinuto);
        text = (EditText) view.findViewById(R.id.textDetail);
        button_cam = (Button) view.findViewById(R.id.button_cam);
        img = (ImageView) view.findViewById(R.id.imageViewFoto);
        btnRegistrar = (Button) view.findViewById(R.id.btnRegistrar);
        lytAC = (LinearLayout) view.findViewById(R.id.lytAC);
        lytAcAux = (LinearLayout) view.findViewById(R.id.lytACHoras);
        lytAcRes1 = (LinearLayout) view.findViewById(R.id.lytACRes1);
        lytAcRes2 = (LinearLayout) view.findViewById(R.id.lytACRes2);
        lytSubpuntos = (LinearLayout) view.findViewById(R.id.lytSubpuntos);
        lytSubpuntos1 = (LinearLayout) view.findViewById(R.id.lytSubpuntos1);
        txtObservacion = (EditText) view.findViewById(R.id.textObservacion);

        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registrarRonda();
            }
        });

        //captura el string de la lista para visualizarlo despuesden spinner
        List<String> descripciones = new ArrayList<>();
        // Observation types come from a string array resource; the chosen position plus one
        // becomes tipo_obs.
        String[] listaObsv = getResources().getStringArray(R.array.constructed_subjects);

        // Must run after btnRegistrar and the four layouts are found above, since it changes their
        // visibility and text.
        determinaNombreBoton();

        // Builds the spinner labels and a blank reading per sub-point in the same order. Example:
        // three sub-points give labels 0–2 and readings with indexes 0, 1, 2, their sptoId, detail
        // "" and no image.
        for (int i = 0; i < notSelected.size(); i++) {

            descripciones.add(notSelected.get(i).getSptoDesc());
            // The detail starts as "" so validaDetalle treats it as unfilled until the user types
            // something.
            SubPuntoLectura subPuntoLectura = new SubPuntoLectura(i, notSelected.get(i).getSptoId(), "", null, null);
            subPuntosRegistrar.add(subPuntoLectura);
        }

        // With no sub-points the sub-point section is hidden; subPuntosRegistrar is then empty,
        // validaDetalle passes, and subPuntos is sent as an empty JSON object.
        if (notSelected.size() == 0) {
            lytSubpuntos.setVisibility(View.GONE);
            lytSubpuntos1.setVisibility(View.GONE);
        }

        // Position equals value, e.g. spinner position 7 yields "7", and getHoraMinutos relies on
        // that.
        for (int i = 0; i < 24; i++) {
            listaH[i] = i + "";
        }
        for (int i = 0; i < 60; i++) {
            listaM[i] = i + "";
        }
        //adapta el arreglo al spinner para visualizarlo
        ArrayAdapter<String> adp = new ArrayAdapter<String>(origin, android.R.layout.simple_spinner_dropdown_item, descripciones);
        spinner.setAdapter(adp);
        spinner.setVisibility(View.VISIBLE);


        ArrayAdapter<String> adpObs = new ArrayAdapter<String>(origin, android.R.layout.simple_spinner_dropdown_item, listaObsv);
        lstObserva.setAdapter(adpObs);
        lstObserva.setVisibility(View.VISIBLE);


        ArrayAdapter<String> adpHora = new ArrayAdapter<String>(origin, android.R.layout.simple_spinner_dropdown_item, listaH);
        lstHora.setAdapter(adpHora);
        lstHora.setVisibility(View.VISIBLE);


        ArrayAdapter<String> adpMin = new ArrayAdapter<String>(origin, android.R.layout.simple_spinner_dropdown_item, listaM);
        lstMinuto.setAdapter(adpMin);
        lstMinuto.setVisibility(View.VISIBLE);


        lstObserva.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Only logs and stores the position; the value is read when the form is built in
                // enviar_ronda.
                Log.e("SelectedItem", position + "|" + id);

                selectedTipoObservacion = position;
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                Log.e("NothingSelected", "Nada Seleccionado");
                selectedTipoObservacion = -1;
            }

        });

        lstHora.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.e("SelectedItem", position + "|" + id);
                // Stored as an index into listaH for getHoraMinutos.
                selectedHour = position;
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                Log.e("NothingSelected", "Nada Seleccionado");
                selectedHour = -1;
            }

        });


        lstMinuto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.e("SelectedItem", position + "|" + id);
                // Stored as an index into listaM for getHoraMinutos.
                selectedMin = position;
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                Log.e("NothingSelected", "Nada Seleccionado");
                selectedMin = -1;
            }

        });


        //Guarda las incidencias en un arreglo
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.e("SelectedItem", position + "|" + id);
                // `selected` must change before verInfoEnArreglo runs. Its setText fires
                // afterTextChanged, which then writes the loaded text back into the new entry;
                // updating later would copy the new entry's text over the old one.
                selected = position;
                verInfoEnArreglo(position);
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                Log.e("NothingSelected", "Nada Seleccionado");
            }

        });


        //Cambia en arreglo la descripcion de la incidencia
        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Every edit copies the whole field into the reading at `selected`, so each
                // sub-point's detail is kept as the user moves between them.
                guardarDetalle();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        // Only wires the camera button; the photo itself arrives later in onActivityResult.
        captureImagen();

        return view;
    }

    /**
     * Type 1 (round) hides the four extra layouts, including the hour and minute one; types 2 and
     * 3 show them and differ only in the button label. Any other value leaves the layout defaults
     * and label untouched.
     */
    private void determinaNombreBoton() {
        if (tipoMarcacion == 1) {
            lytAC.setVisibility(View.GONE);
            lytAcRes2.setVisibility(View.GONE);
            lytAcRes1.setVisibility(View.GONE);
            lytAcAux.setVisibility(View.GONE);
            btnRegistrar.setText("REGISTRAR RONDA");
        } else if (tipoMarcacion == 2) {
            lytAC.setVisibility(View.VISIBLE);
            lytAcRes2.setVisibility(View.VISIBLE);
            lytAcRes1.setVisibility(View.VISIBLE);
            lytAcAux.setVisibility(View.VISIBLE);
            btnRegistrar.setText("REGISTRAR APERTURA");
        } else if (tipoMarcacion == 3) {
            lytAC.setVisibility(View.VISIBLE);
            lytAcRes2.setVisibility(View.VISIBLE);
            lytAcRes1.setVisibility(View.VISIBLE);
            lytAcAux.setVisibility(View.VISIBLE);
            btnRegistrar.setText("REGISTRAR CIERRE");
        }

    }

    // .................................METODO PARA CAPTURAR LA IMAGEN.......................................
    private void captureImagen() {
        // Each shot goes to the same file, Fotografias/FotoSubpunto.jpg under external storage,
        // and replaces the last one. onActivityResult reads back that path under request code 1.
        button_cam.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                SystemClock.sleep(20);
                new Thread(new Runnable() {
                    public void run() {
                        final String codigo = "FotoSubpunto";
                        //Intent de camara
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File imagesFolder = new File(Environment.getExternalStorageDirectory(), "Fotografias");
                        imagesFolder.mkdirs();
                        File image = new File(imagesFolder, codigo + ".jpg");
                        // The authority is the package name plus ".fileprovider" and must match a
                        // FileProvider declared by the app, or getUriForFile throws.
                        Uri uriSavedImage = FileProvider.getUriForFile(origin, origin.getApplicationContext().getPackageName() + ".fileprovider", image);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                        // Lets the camera app read and write the content URI it is given as the
                        // output target.
                        cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        //espera el resultado
                        startActivityForResult(cameraIntent, 1);
                    }
                }).start();

            }
        });
    }

    //Captura la imagen al entrar en el intend de la camara
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code, or a cancelled capture, only shows the toast and leaves the
        // current reading's image unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {//Si viene de la camara
            Log.d("Entra a requestCode", "SI");
            final String codigo = "FotoSubpunto";
            // Decodes the full-size file the camera wrote to the path chosen in captureImagen.
            Bitmap bMap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Fotografias/" + codigo + ".jpg");
            // Two separate 600×350 copies are made: one is shown in the view and the other is
            // stored with the reading.
            Bitmap bMapSmall = redimensionarImagenMaximo(bMap, 600, 350);
            bMap = redimensionarImagenMaximo(bMap, 600, 350); //escala la imagen para mostrarla al usuario
            img.setImageBitmap(bMap);
            // The photo attaches to whichever sub-point is selected when the result returns,
            // together with its JPEG bytes.
            subPuntosRegistrar.get(selected).setImagen(bMapSmall);
            subPuntosRegistrar.get(selected).setByteArrayImage(getByteArray(bMapSmall));

            img.setVisibility(View.VISIBLE);

        } else {
            Toast toast = Toast.makeText(origin.getApplicationContext(), "Debe tomar una Fotografia", Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    //convierte la imagen en byteArray
    private byte[] getByteArray(Bitmap bm) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encodes at JPEG quality 100, so the bytes stored with the reading are near-lossless from
        // the scaled bitmap.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }


    /**
     * Scales width and height separately to exactly newWidth × newHeigth without keeping the
     * aspect ratio. Example: 3000×2000 gives scales 0.2 and 0.175, so the result is 600×350.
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
        // recreate the new bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }


    private void guardarDetalle() {
        String detail = text.getText().toString();
        // Writes into the entry at `selected`, which the sub-point spinner keeps in step with the
        // visible sub-point.
        subPuntosRegistrar.get(selected).setDetail(detail);
    }


    /**
     * Looks the views up again into locals that shadow the fields, then shows the stored detail,
     * photo and title for the given position; the image is hidden when none was taken.
     */
    private void verInfoEnArreglo(int position) {
        EditText text = (EditText) view.findViewById(R.id.textDetail);
        ImageView img = (ImageView) view.findViewById(R.id.imageViewFoto);
        TextView titleIncidencia = (TextView) view.findViewById(R.id.titleIncidencia);
        String texto = subPuntosRegistrar.get(position).getDetail();
        text.setText(texto);
        Bitmap imgtmp = subPuntosRegistrar.get(position).getImagen();
        img.setImageBitmap(subPuntosRegistrar.get(position).getImagen());
        titleIncidencia.setText("Registrando incidencia de " + notSelected.get(position).getSptoDesc());

        if (imgtmp == null) {
            img.setVisibility(View.GONE);
        } else {
            img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is sent while any detail is blank; the user gets a vibration and a toast instead.
     */
    private void registrarRonda() {
        if (validaDetalle()) {
            Vibrator vibrator = (Vibrator) origin.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
            Toast toast = Toast.makeText(origin.getApplicationContext(), "Debe llenar una observacion para cada Subpunto", Toast.LENGTH_LONG);
            toast.show();
        } else {


            // ANDROID_ID serves as the device identifier and is sent as the second half of the
            // name field.
            String myIMEI = Settings.Secure.getString(origin.getContentResolver(), Settings.Secure.ANDROID_ID);
            List<String> item = new ArrayList<>();
            item.add(myIMEI);

            ConnectivityManager connectivityManager = (ConnectivityManager) origin.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // The task starts only with a connected active network; otherwise the user gets the
            // same vibration and a connection toast.
            if (networkInfo != null && networkInfo.isConnected()) {

                new registrarRonda().execute(item.get(0));

            } else {

                Vibrator vibrator = (Vibrator) origin.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                Toast toast = Toast.makeText(origin.getApplicationContext(), "No se pudo registrar ronda debido a su conexion de internet.", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Builds the time without zero padding, e.g. hour position 7 and minute position 5 give "7:5".
     */
    public String getHoraMinutos() {
        return listaH[selectedHour] + ":" + listaM[selectedMin];
    }

    /**
     * Returns true when something is missing: at least one detail is empty or whitespace only. An
     * empty list returns false.
     */
    private boolean validaDetalle() {
        for (int i = 0; i < subPuntosRegistrar.size(); i++) {
            if (subPuntosRegistrar.get(i).getDetail().trim().equalsIgnoreCase("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * onPreExecute shows a progress dialog the user cannot cancel, and doInBackground runs
     * enviar_ronda off the UI thread and turns its result into "ok" or "err". onPostExecute then
     * reports the result and closes the dialog.
     */
    private class registrarRonda extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog; //barra de progreso mientras carga la informacion
        String name;

        // Before starting background thread Show Progress Bar Dialog

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(origin);
            pDialog.setMessage("Registrando ronda, espere por favor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            name = params[0];
            boolean flag = enviar_ronda(name);

            if (flag) {
                return "ok";
            } else {
                return "err";
            }


        }


        /**
         * Returns false when encoding, protocol or I/O exceptions are thrown, or when the reply's
         * status is not 200. A 200 reply counts as success whether or not its body parses.
         */
        private boolean enviar_ronda(String name)
        {


            boolean aux = false;
            HttpParams httpParams = new BasicHttpParams();
            // Connect and read timeouts of 300 × 1000 ms, i.e. five minutes each.
            int some_reasonable_timeout = (300 * 1000);
            HttpConnectionParams.setConnectionTimeout(httpParams, some_reasonable_timeout);
            HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);

            HttpClient httpclient = new DefaultHttpClient(httpParams);

            HttpPost httppost = new HttpPost(URL_Serv + "/access_pdo.php");
            httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.8)");

            StringBuilder sb;

            try
            {

                // Readings are keyed "Count:" plus a 1-based index. Example: two readings give
                // {"Count:1":{…},"Count:2":{…}}. A reading whose getJSONObject throws is left out
                // and the rest are still sent.
                JSONObject JSONsubpuntos = new JSONObject();
                for (int i = 0; i < subPuntosRegistrar.size(); i++) {
                    try {
                        JSONsubpuntos.put("Count:" + String.valueOf(i + 1), subPuntosRegistrar.get(i).getJSONObject());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                Log.e("envia imei:", name);
                // Joins point and device id with a pipe, e.g. punto "P1" and id "abc" give
                // "P1|abc".
                nameValuePairs.add(new BasicNameValuePair("name", punto + "|" + name));
                nameValuePairs.add(new BasicNameValuePair("typePoint", tipoMarcacion + ""));
                // The photo field always carries the fixed value "KO".
                nameValuePairs.add(new BasicNameValuePair("photo", "KO"));
                nameValuePairs.add(new BasicNameValuePair("subPuntos", JSONsubpuntos.toString()));
                // Spinner positions are 0-based, so the first observation type is sent as 1.
                nameValuePairs.add(new BasicNameValuePair("tipo_obs", "" + (selectedTipoObservacion + 1)));

                nameValuePairs.add(new BasicNameValuePair("horaminuto", getHoraMinutos()));
                nameValuePairs.add(new BasicNameValuePair("textObs", txtObservacion.getText().toString().trim()));

                try
                {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // Registers the https scheme on port 443 with the default SSL socket factory
                    // before executing the request.
                    httpclient.getConnectionManager().getSchemeRegistry().register(
                            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    HttpResponse response = httpclient.execute(httppost);
                    // An error status leaves the sheet open with its data, as a failed send does.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        return aux;
                    }

                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    // Reads the reply as ISO-8859-1 and appends a newline after each line.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();

                    String result = sb.toString();
                    JSONArray jArray = null;
                    try {
                        // Expects a JSON array and logs each object's "messagge" value; a parse
                        // failure is only printed, and the call still returns true.
                        jArray = new JSONArray(result);


                        for(int i=0;i<jArray.length();i++)
                        {
                            JSONObject objetoJson=jArray.getJSONObject(i);
                            Log.e("RETURN", objetoJson.getString("messagge") );
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }




                } catch (UnsupportedEncodingException e) {

                    Log.e("Error en Encodign :", "Error en enconding");
                    e.printStackTrace();
                    return aux;
                }
            } catch (ClientProtocolException e)
            {
                Log.e("envia data:", "No Soporta ClientProtocol");
                e.printStackTrace();
                return aux;
            } catch (IOException e) {
                Log.e("envia data:", "No Soporta IOException");
                e.printStackTrace();
                return aux;
            } finally {
                // Runs on every path, including the early returns, so the client's connections are
                // released each time.
                httpclient.getConnectionManager().shutdown();
            }
            Log.e("getpostresponse"," result= "+sb.toString());

            // Keeps the raw body for the success toast that onPostExecute shows.
            messageFinal=sb.toString();
            Log.e("envia data:", "salio a response");
            Log.e("enviado data:", "" + httppost);
            return true;
        }

        // After completing background task Dismiss the progress dialog

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground; `result` is only ever "ok" or "err"
            // here.
            Log.e("onPostExecute=", "" + result);

            // Only "ok" opens HomeActivity. On "err" a toast says so and the sheet stays open with
            // its data, so the user can press the button again.
            if (result.equals("ok")) {
                Log.e("Resultado : ", "" + result);

                Toast toast = Toast.makeText(origin.getApplicationContext(), messageFinal, Toast.LENGTH_LONG);
                toast.show();

                Intent i = new Intent(origin,HomeActivity.class);
                // HomeActivity is started from the sheet's own context; the sheet itself is not
                // dismissed in this step.
                startActivity(i);
            } else {
                Log.e("No Resultado : ", "" + result);
                Toast toast = Toast.makeText(origin.getApplicationContext(), "No se pudo registrar ronda debido a su conexion de internet.", Toast.LENGTH_LONG);
                toast.show();
            }
            // dismiss the dialog
            pDialog.dismiss();
        }
    }

}
