/*
 * Runs an incident report screen: on start it loads the incident types from the server into a
 * full-screen multi-choice popup, and the user picks at least one before a report can be sent. The
 * user may also take a photo, which is resized to 600x350 and copied to
 * Fotografias_Srv/FotoIncidencia.jpg, and record up to ten seconds of audio to
 * AudioQronda/test.mp4. GrabarImagen then posts the Base64 photo and audio, the text, the selected
 * type ids and codigoQR to the server. After a successful send it deletes both media files and
 * opens MainActivity. The fixed file paths, codigosInc, listaIncidencias and MessageFinal are the
 * state that links these steps, and CargarIncidencias must fill listaIncidencias before any
 * selection can be turned into ids.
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
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pe.jkperu.qrondas.entity.Incidencia;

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

public class IncidentesActivity extends Activity implements OnClickListener,MediaRecorder.OnInfoListener {
	private final static boolean TODO=false;
	private Button scanBtn;
	private Button scanBtn1;
	private Button scanBtn2;
	private Button btnSendMMe;
	private Button btnScanQr;
	private Button btnDelAudio;
	private ImageView img;
	private EditText text;
	/**
	 * Placeholder name; the camera click and onActivityResult set it to "FotoIncidencia" before it
	 * is used in any path.
	 */
	private String codigo = "fotito";
	/**
	 * Sent as the "codqr" form field, so it is an empty string unless something sets it first;
	 * onActivityResult resets it to "" for any request code other than 1.
	 */
	private String codigoQR = "";
	private TextView formatTxt, contentTxt;
	MediaRecorder grabadora;
	MediaPlayer reproductor;
	private Bitmap bitmapImage;
	private Button bt_hacerfoto;
    ProgressDialog pDialog;
    /**
     * Base prefix for both server endpoints, access_listaincidencias.php and
     * access_incidencia.php.
     */
    private String URL_Serv="https://patrol-server.example/apps/patrol_nfc";
	/**
	 * Text shown in the toast after a send: the server reply on success, or the connectivity
	 * message written by GrabarImagen.onPostExecute on failure.
	 */
	private String MessageFinal="";
	/**
	 * Holds the Settings.Secure.ANDROID_ID value once a non-camera activity result arrives.
	 */
	private String IMEI="";
	boolean grabo_status;
	/**
	 * True only between a successful MediaRecorder.start() and the next stop, and it decides which
	 * branch the record button's click runs.
	 */
	boolean grabando;
    ListView listView;
	PopupWindow popupWindow;
	LinearLayout linearLayout1;
    private Button btnPopUp;
	Button btnMmePop;
	/**
	 * Selected incident ids, each followed by "|", for example "4|9|"; both popup buttons set it
	 * before any send can start.
	 */
	String codigosInc;
	ArrayAdapter<String> adapter;
    Button closePopupBtn;
	/**
	 * Filled by cargar_incidencias on a background thread and read on the UI thread to build the
	 * popup list and to map names back to ids.
	 */
	ArrayList<Incidencia> listaIncidencias = new ArrayList<>();
	/**
	 * Used as the request code for the whole PERMISOS group, not only the read permission.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE=1;
	/**
	 * Requested together in one dialog, so camera, microphone and storage are granted or refused
	 * in a single prompt.
	 */
	private static String[] PERMISOS={
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.CAMERA
	};
	private void permisos() {
		// Only the write-storage state is checked; if it is already granted, the other three
		// permissions are not requested here even when they are missing.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The prompt is skipped when the platform says a rationale should be shown, so a user who
		// refused once is not asked again from this method.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED
				&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this, PERMISOS, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
		}
	}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.incidentes);
			// Permissions are requested before any button can record or start the camera, but the
			// listeners below do not wait for the user's answer.
			permisos();
			grabo_status=false;
			grabando=false;

			scanBtn = (Button) findViewById(R.id.scan_audiosave);
			scanBtn2 = (Button) findViewById(R.id.scan_audioplay);
			scanBtn1 = (Button) findViewById(R.id.button_imagen);
			btnSendMMe=(Button) findViewById(R.id.buttonSendMme);
			btnScanQr=(Button) findViewById(R.id.btnScanQr);
			btnDelAudio=(Button) findViewById(R.id.scan_audiodelete);

			img=(ImageView) findViewById(R.id.imageViewFoto);
			text=(EditText) findViewById(R.id.textMme);
			// Record toggle: the first click starts a new recorder, the next click (or onInfo at
			// the ten-second limit) stops it and turns on playback.
			scanBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (grabando == true){
						grabando = false;
						scanBtn.setText("Volver a Grabar");
						try {
							// stop() throws a RuntimeException when no valid audio has been
							// captured yet, which the catch below handles.
							grabadora.stop();
						} catch (RuntimeException e) {
							// Stopped before any audio arrived: the unfinished file is dropped.
							new File(Environment.getExternalStorageDirectory() + "/AudioQronda/test.mp4").delete();
						}
						// The recorder is released in both cases, so each new recording needs a
						// new MediaRecorder instance from the other branch.
						grabadora.release();
						scanBtn2.setEnabled(true);
					}else{
						 // Playback stays off while recording so the file being written is not
						 // opened by the player.
						 scanBtn2.setEnabled(false);
						grabadora = new MediaRecorder();
						try {
							// The setter order follows MediaRecorder's state machine: source, then
							// output format, then encoder and output file, then prepare() and
							// start(); changing that order makes the calls throw
							// IllegalStateException.
							grabadora.reset();
							grabadora.setAudioSource(MediaRecorder.AudioSource.MIC);
							grabadora.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
							// Limit is in milliseconds, so 10000 stops the recording after ten
							// seconds through onInfo.
							grabadora.setMaxDuration(10000);
							grabadora.setOnInfoListener(IncidentesActivity.this);
							grabadora.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
							//File es donde voy a especificar el contenido que se almacena en mi SD
							File imagesFolder = new File(Environment.getExternalStorageDirectory(), "AudioQronda");
							// mkdirs() creates the folder on the first recording and does nothing
							// when it already exists.
							imagesFolder.mkdirs();
							//Prepare Record
							grabadora.setOutputFile(imagesFolder + "/test.mp4");
							grabadora.prepare();
							grabadora.start();
							grabando = true;
							scanBtn.setText("Finalizar");
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
			});
			scanBtn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Plays the same fixed path that the recorder writes and that enviar_datos
					// reads.
					reproducirSonido(Environment.getExternalStorageDirectory() + "/AudioQronda/test.mp4");
				}
			});

			// This button is hidden in onCreate and shown only after btnMmePop accepts a non-empty
			// selection, so codigosInc is set before it can send.
			btnSendMMe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					List<String> item = new ArrayList<String>();
					item.add("Codigo");
					ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo=cm.getActiveNetworkInfo();
					// A null NetworkInfo means there is no active network, and it is handled the
					// same way as a network that is present but not connected.
					if(netInfo !=null && netInfo.isConnected()){
						// The photo is checked at the resized copy in Fotografias_Srv, not at the
						// camera output in Fotografias.
						String rutaImage=Environment.getExternalStorageDirectory() + "/Fotografias_Srv/FotoIncidencia.jpg";
						String rutaAudio=Environment.getExternalStorageDirectory() + "/AudioQronda/test.mp4";
						Boolean send= false;
						File im=new File(rutaImage);
						File au =new File(rutaAudio);
						// A report needs at least one media file: the photo alone, the audio
						// alone, or both will allow the send.
						if(im.exists()){
							send= true;
						}else {
							if(au.exists()){
								send= true;
							}
						}
						if (send == true){
							// The "Codigo" argument only reaches GrabarImagen.name and the log;
							// the form data is read from the fixed files and the fields.
							new GrabarImagen().execute(item.get(0));
						}else {
							Toast toast = Toast.makeText(getApplicationContext(), "Debe grabar al menos un audio o una foto para enviar", Toast.LENGTH_LONG);
							toast.show();
						}
					}else{
						Vibrator v = (Vibrator) IncidentesActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(1000);
						Toast toast = Toast.makeText(getApplicationContext(), "No se pudo enviar la marcacion debido a un problema de conectividad. Vuelva a intentarlo.", Toast.LENGTH_LONG);
						toast.show();
					}
				}
			});

			btnDelAudio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Deletes only the audio; the photo and the text stay in the form.
					File file = new File(Environment.getExternalStorageDirectory() + "/AudioQronda/test.mp4");
					file.delete();
					Toast toast = Toast.makeText(getApplicationContext(), "Se ha eliminado la grabacion de audio.", Toast.LENGTH_LONG);
					toast.show();
				}
			});

			scanBtn1.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The dialog covers the short gap before the camera app opens; it is not
					// cancelable, so the user cannot interact meanwhile.
					pDialog = new ProgressDialog(IncidentesActivity.this);
					pDialog.setMessage("Cargando Camara....");
					pDialog.setIndeterminate(false);
					pDialog.setCancelable(false);
					// Show progressdialog
					pDialog.show();

					SystemClock.sleep(20);
					// The intent is built on a worker thread, and the dialog is dismissed back on
					// the UI thread through runOnUiThread, because dialogs must be touched from
					// that thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							codigo = "FotoIncidencia";
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							//File es donde voy a especificar el contenido que se almacena en mi SD
							File imagesFolder = new File(Environment.getExternalStorageDirectory(), "Fotografias");
							imagesFolder.mkdirs();
							// The camera app writes the full-size picture to
							// Fotografias/FotoIncidencia.jpg, replacing any earlier photo at that
							// path.
							File image =new File(imagesFolder, codigo + ".jpg");
							//Resolver explusin de archivo
							Uri uriSavedImage = FileProvider.getUriForFile(IncidentesActivity.this, getApplicationContext().getPackageName()+".fileprovider", image);
							// These flags let the camera app write to the content URI without
							// holding storage permission itself.
							cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							//Resolver explusin de archivo
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
							//Get Image in "onActivityResult(" Routine
							startActivityForResult(cameraIntent, 1);
							// Dismiss the progressdialog
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pDialog.dismiss();
								}
							});
						}
					}).start();
				}
			});

			linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);

	        // The send button starts hidden and is revealed by btnMmePop once incident types have
	        // been chosen.
	        btnSendMMe.setVisibility(View.GONE);

			// The incident list is loaded on every onCreate, so the popup appears as soon as the
			// screen opens whenever the network is up.
			viewModal();
		}


	@Override
	public void onClick(View v) {
		// Only logs the clicked view id; CargarIncidencias.onPostExecute attaches this listener to
		// btnScanQr.
		Log.d("Aqui",""+v.getId());
		v.getId();
	}
	public void viewModal(){
		// The empty string is passed to CargarIncidencias; the request it makes carries only the
		// device ANDROID_ID.
		List<String> item = new ArrayList<String>();
		item.add("");
		ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo=cm.getActiveNetworkInfo();
		if(netInfo !=null && netInfo.isConnected()){
			new CargarIncidencias().execute(item.get(0));
		}else{
			// Without a network the popup never appears, so btnSendMMe stays hidden and no report
			// can be sent until the screen is opened again.
			Vibrator v = (Vibrator) IncidentesActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(1000);
            Toast toast = Toast.makeText(getApplicationContext(), "No se pudo configurar lista de incidencias. Vuelva a intentarlo.", Toast.LENGTH_LONG);
            toast.show();
		}
	}
	/* Manejador de notificaciones, eventos MediaRecorder */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
	    Log.e("onInfo what 1",""+what );
	    Log.e("onInfo what 2",""+MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED );
	    Log.d("onInfo what 3",""+MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED);
	    // At the ten-second limit the record button's click is replayed, which runs the stop
	    // branch and resets the button state exactly as a manual stop would.
	    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
	        Log.v("VIDEOCAPTURE","Maximum Duration Reached");
            scanBtn.performClick();
	    }
        Toast toast = Toast.makeText(getApplicationContext(), "Nunca entra aqui: " + what, Toast.LENGTH_LONG);
        toast.show();
	}

    // Reproduce archivos mp4
	public void reproducirSonido(String path) {
		// A missing file only shows a toast, so playing after a deletion does not reach
		// MediaPlayer.
		File af=new File(path);
		if (af.exists()){
			// A new player is created on each call, once the previous one is released.
			if (this.reproductor != null) {
				this.reproductor.release();
			}
			this.reproductor = new MediaPlayer();
			try {
				this.reproductor.setDataSource(path);
				// prepare() is synchronous and blocks the UI thread until the local file is ready;
				// any failure is logged and nothing plays.
				this.reproductor.prepare();
				this.reproductor.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
            Toast toast = Toast.makeText(getApplicationContext(), "Debe Grabar un Audio, antes de reproducirlo", Toast.LENGTH_LONG);
            toast.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A canceled camera result (request code 1 without RESULT_OK) falls through both branches
		// and leaves the previous photo untouched.
		if (requestCode == 1 && resultCode==RESULT_OK ) {
			Log.d("Entra a requestCode","SI");
			codigo = "FotoIncidencia";
			//Resolver explusin de archivo
			Bitmap bMap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Fotografias/"+ codigo + ".jpg");
			// Both bitmaps are scaled from the same full-size bitmap: one is shown in the
			// ImageView and the other is written to disk.
			Bitmap bMap1 = redimensionarImagenMaximo(bMap,600,350);

			bMap = redimensionarImagenMaximo(bMap,600,350);
			img.setImageBitmap(bMap);
			// Writes Fotografias_Srv/FotoIncidencia.jpg, the file that the send button and
			// enviar_datos look for.
			guardar_imagen(bMap1, codigo);
		}else if (requestCode != 1){
			codigoQR="";
			// Non-camera results store the ANDROID_ID in IMEI and clear codigoQR before the toast
			// is shown.
			String myIMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			IMEI=myIMEI;

			Toast t = Toast.makeText(getApplicationContext(), "Se ha leido correctamente el codigo QR", Toast.LENGTH_SHORT);
			t.show();
			Log.d("codigoenQR", codigoQR);//contenido del QR;
		}

	}

	/**
	 * Same network check as the send button, but used from the popup's close button, and it does
	 * not check that a photo or audio exists first.
	 */
	private void enviaCaptura(String codigo) {
		List<String> item = new ArrayList<String>();
		item.add(codigo);
		ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo=cm.getActiveNetworkInfo();
		if(netInfo !=null && netInfo.isConnected()){
			new GrabarImagen().execute(item.get(0));
		}else{
			Vibrator v = (Vibrator) IncidentesActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(1000);
			Toast toast = Toast.makeText(getApplicationContext(), "No se pudo enviar la incidencia debido a un problema de conectividad. Vuelva a intentarlo.", Toast.LENGTH_LONG);
			toast.show();
		}
	}
	/**
	 * Scales each axis on its own to exactly newWidth x newHeigth, so the aspect ratio is not
	 * kept: 4000x3000 gives factors 0.15 and about 0.1167, and the result is 600x350.
	 */
	public Bitmap redimensionarImagenMaximo(Bitmap mBitmap, float newWidth, float newHeigth){
		//Redimensionamos
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		// Float division is used so that sizes smaller than the target are scaled up instead of
		// rounding down to zero.
		float scaleWidth = newWidth / width;
		float scaleHeight = newHeigth / height;
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);
		// recreate the new Bitmap and set it back
		return Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
	}
	/**
	 * Re-encodes the decoded image as JPEG at quality 100, so the bytes sent are a fresh encoding,
	 * not the file's own bytes.
	 */
	private byte[] buscarFoto(String xnom){
		
		//Get photo 
		Bitmap bm1=BitmapFactory.decodeFile(xnom);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bm1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		return byteArray;
	}
/* Busca el audio para guardarlo -> mp4 a tipo byte[] */
	private byte[] buscarAudio(String xnom){
		// Reads the whole file into one array sized from file.length(); errors are logged and not
		// thrown, so the caller always gets the allocated array back.
		File file = new File(xnom);
		byte[] bytesArray = null;

		FileInputStream fis = null;
		try {
			bytesArray = new byte[(int) file.length()];
			//read file into bytes[]
			fis = new FileInputStream(file);
			fis.read(bytesArray);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
					}
				}
			}
		return bytesArray;
	}

	/*Gurda la Imagen   */
	public void guardar_imagen(Bitmap data, String nom_foto){
		// Saves the bitmap as JPEG quality 90 under Fotografias_Srv, replacing any earlier file of
		// the same name.
		Log.d("Entra a guardar Imagen", nom_foto);
		//Save Photo
		String path = "/Fotografias_Srv";
		try {
			// mkdir() creates only the last folder, which is enough here because the external
			// storage root already exists.
			File f = new File(Environment.getExternalStorageDirectory() + path);
			if (f.isDirectory()) {
				Log.d("MENSAJE", path + " estaba creado");
			} else {// caso contrario lo crea.
				String newFolder = path;
				String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
				File myNewFolder = new File(extStorageDirectory + newFolder);
				myNewFolder.mkdir();
				Log.d("MENSAJE", path + " ha sido creado!");
			}
			Log.d("Nom Imagen:", Environment.getExternalStorageDirectory() + path +"/" + nom_foto +".jpg");
			FileOutputStream outStream = new FileOutputStream(
					String.format(Environment.getExternalStorageDirectory() + path +"/" + nom_foto +".jpg",
							System.currentTimeMillis()));
			data.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
			// The stream is closed only when compress returns normally; an IOException skips the
			// close and is only logged.
			outStream.close();
		} catch (FileNotFoundException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }
		//Fin Save
	}
	/**
	 * Fetches the incident type list, keyed by the device ANDROID_ID sent as "name". It returns
	 * true once a response body has been read and parsed as the list.
	 */
	private boolean cargar_incidencias(String xname) {
		InputStream is = null;
		String result = "";
		HttpParams httpParams = new BasicHttpParams();
		// Both timeouts are in milliseconds: 300000 ms is five minutes for the connect and for
		// each socket read.
		int timeoutConnection = 300000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		int timeoutSocket = 300000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		String url = URL_Serv+"/access_listaincidencias.php";
		HttpPost httppost = new HttpPost(url); //direccion hacia donde ser enviado
		httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.8)");
		try {
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
			String myIMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			// The only form field is "name", set to the ANDROID_ID, so the list the server returns
			// depends on the device.
			nameValuePairs.add(new BasicNameValuePair("name", myIMEI));
			try { 
	        	//setEntity:= Establece la entidad de esta solicitud.
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
	            //DefaultHttpClient:= implementación por defecto de una interfaz HttpClient.
	            SchemeRegistry schemeRegistry = httpclient.getConnectionManager().getSchemeRegistry();
	            //conexión Segura
	            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
	            // Registers the platform's default SSL socket factory for https on port 443 in
	            // this client's own scheme registry.
	            schemeRegistry.register(new Scheme("https", socketFactory, 443));
	            HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}catch(UnsupportedEncodingException e) {
				Log.e("Error en Encodign :", "Error en enconding");
				e.printStackTrace();
				return false;
			}
		} catch (ClientProtocolException e) {
			Log.e("envia data:", "No Soporta ClientProtocol");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Log.e("envia data:", "No Soporta IOException");
			e.printStackTrace();
			return false;
		}
		//convert responsetoa string
		try {
			// The body is decoded as ISO-8859-1 and joined line by line with "\n", which keeps the
			// JSON valid for the parser.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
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
			// The connection manager is shut down only after the body has been read, since the
			// stream depends on the open connection.
			httpclient.getConnectionManager().shutdown();
		}
		try {
			// Cleared before parsing so a reload does not duplicate entries; if parsing fails
			// partway, the items added so far remain and false is returned.
			listaIncidencias.clear();
			JSONArray arrayJson = new JSONArray(result);
			//rellenar array
			for (int i = 0; i < arrayJson.length(); i++) {
				JSONObject objetoJson = arrayJson.getJSONObject(i);
				// Each array element must have an int "inc_id" and a string "inc_nombre", or
				// JSONException ends the load with false.
				int incId=objetoJson.getInt("inc_id");
				String incNombre = objetoJson.getString("inc_nombre");
				Incidencia incidencia = new Incidencia(incId,incNombre);
				listaIncidencias.add(incidencia);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			return false;
		}
		Log.e("getpostresponse"," result= "+ result);
		Log.e("envia data:", "salio a response");
		Log.e("enviado data:", httppost + "");
		return true;
	}
	/**
	 * Builds the report from the fixed media files and the form fields, posts it, and stores the
	 * server reply in MessageFinal; true means a 200 status and a body that was read in full.
	 */
	private boolean enviar_datos(String xname) {
		InputStream is=null;
		String result="";
		HttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 300000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		int timeoutSocket = 300000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		
		//Resolver explusin de archivo
		String rutaImage=Environment.getExternalStorageDirectory() +  "/Fotografias_Srv/FotoIncidencia.jpg";
		String rutaAudio=Environment.getExternalStorageDirectory() + "/AudioQronda/test.mp4";
		File vi=new File(rutaImage);
		File va =new File(rutaAudio);
		String linkphoto="";

		// A missing photo or audio file is sent as an empty string rather than leaving the field
		// out, so the server always receives all six fields.
		if(vi.exists()){
			byte[] fotos =buscarFoto(rutaImage);
			// Base64.DEFAULT adds line breaks to the output, and the form encoding then
			// percent-escapes them together with '+', '/' and '='.
			linkphoto = Base64.encodeToString(fotos, Base64.DEFAULT);
		}
		String linkaudio="";
		if(va.exists()){
			byte[] audios =buscarAudio(rutaAudio);
			linkaudio = Base64.encodeToString(audios, Base64.DEFAULT);
		}
		HttpPost httppost = new HttpPost(URL_Serv+"/access_incidencia.php"); //direccion hacia donde ser enviado
		httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.8)");
		try {
			// The capacity of 2 is only an initial size; the list grows to hold all six fields.
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
			Log.e("envia name:",xname);
			String myIMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			nameValuePairs.add(new BasicNameValuePair("name", myIMEI));
			nameValuePairs.add(new BasicNameValuePair("photo", linkphoto));
			nameValuePairs.add(new BasicNameValuePair("audio", linkaudio));
			// Reads the EditText from the background thread where GrabarImagen runs this method.
			nameValuePairs.add(new BasicNameValuePair("texto", text.getText()+""));
			// Carries the "id|id|" string built by the popup buttons, for example "4|9|".
			nameValuePairs.add(new BasicNameValuePair("incs", codigosInc));
			nameValuePairs.add(new BasicNameValuePair("codqr", codigoQR));

			Log.e("photo data:",linkphoto);
			Log.e("envia data:", "Entro a response");
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				SchemeRegistry schemeRegistry = httpclient.getConnectionManager().getSchemeRegistry();
				SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
				schemeRegistry.register(new Scheme("https", socketFactory ,443));
				HttpResponse response = httpclient.execute(httppost);
				// An error status is a failed send: the photo, the audio and the text stay.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					httpclient.getConnectionManager().shutdown();
					return false;
				}
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (UnsupportedEncodingException e) {
				Log.e("Error en Encodign :", "Error en enconding");
				e.printStackTrace();
				return false;
			}
		} catch (ClientProtocolException e) {
			Log.e("envia data:", "No Soporta ClientProtocol");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Log.e("envia data:", "No Soporta IOException");
			e.printStackTrace();
			return false;
		}
		//convert responsetoa string
		try {
			BufferedReader reader=new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
			StringBuilder sb= new StringBuilder();
			String line= null;
			while ((line =reader.readLine())!= null) {
				sb.append(line+"\n");
			}
			is.close();
		result=sb.toString();
		// MessageFinal takes the reply here; after a failure onPostExecute puts the error in it.
		MessageFinal=result;
		Log.e("getpostresponse"," result= " + sb.toString());
			Log.e("envia data:", "salio a response");
			Log.e("enviado data:", httppost + "");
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
			httpclient.getConnectionManager().shutdown();
		}
	}
///// Auxiliar busca foto, audio si existe y eliminarlo  /////
	public void deleteMedia() {
		// Removes the audio and the resized photo that enviar_datos sends; the camera's full-size
		// file in Fotografias is not deleted here.
		File file1 =new File(Environment.getExternalStorageDirectory() + "/AudioQronda/test.mp4") ;
		File file2 =new File(Environment.getExternalStorageDirectory() + "/Fotografias_Srv/FotoIncidencia.jpg") ;
		file1.delete();
        file2.delete();
		text.setText("");
		// Clearing the text and the preview resets the form, so a new report starts empty.
		img.setImageResource(android.R.color.transparent);

	}
    /**
     * Linear case-insensitive search by name; if several entries match, the last one wins, and 0
     * is returned when none match.
     */
    public int buscarIncId(String incNombre){
        int incId=0;
        for(int i = 0; i < listaIncidencias.size();i++){
            if(listaIncidencias.get(i).getIncNombre().equalsIgnoreCase(incNombre)){
                incId=listaIncidencias.get(i).getIncId();
            }
        }
        return incId;
    }
	/**
	 * Loads the incident types off the UI thread, then builds and shows the selection popup and
	 * wires its buttons.
	 */
	private class CargarIncidencias extends AsyncTask<String, String, String> {
		String name;
		 private ProgressDialog pDialog;
		protected void onPostExecute(Bitmap result) {
				}
		@Override
		protected void onPreExecute() {
			// Create a progressdialog
			pDialog = new ProgressDialog(IncidentesActivity.this);
			// Set progressdialog message
			pDialog.setMessage("Cargando Listado de Incidencias, espere por favor...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			// Show progressdialog
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the empty string from viewModal and is only stored.
			name = params[0];
			boolean cargadas = cargar_incidencias(name);
			if (cargadas == true) {
				return "ok";
			} else {
				return "err";
			}
		}
		@Override
		protected void onPostExecute(String result) {
            Log.e("onPostExecute=",""+result);
            if (result.equals("ok")) {
                Log.e("Resultado : ", "" + result);

				LayoutInflater layoutInflater
						= (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				// The popup is inflated without a parent because PopupWindow hosts the view
				// itself.
				View popupView = layoutInflater.inflate(R.layout.popup, null);

				// From here on btnScanQr refers to the button inside the popup, replacing the one
				// found in onCreate.
				btnScanQr = (Button)popupView.findViewById(R.id.btnScanQr);
				closePopupBtn = (Button)popupView.findViewById(R.id.closePopupBtn);
				btnMmePop = (Button)popupView.findViewById(R.id.btnMmePop);
				listView = (ListView)popupView.findViewById(R.id.listPopup);

				// Names are stored at the same index as listaIncidencias, and buscarIncId maps the
				// checked names back to their ids.
				String[] nombres = new String[listaIncidencias.size()];

				for(int i = 0; i< listaIncidencias.size();i++){
					nombres[i] = listaIncidencias.get(i).getIncNombre();
				}

				adapter = new ArrayAdapter<>(IncidentesActivity.this, android.R.layout.simple_list_item_multiple_choice, nombres);

				// Multiple choice mode is what makes getCheckedItemPositions track the checked
				// rows used by both buttons.
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listView.setAdapter(adapter);
				// The popup fills the screen and is not focusable; linearLayout1 only provides the
				// window token for showAtLocation.
				popupWindow = new PopupWindow(popupView,  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
				popupWindow.showAtLocation(linearLayout1, Gravity.CENTER, 0, 0);
				closePopupBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// The sparse array can keep entries for rows that were unchecked, which is
						// why valueAt(i) is tested before a name is added.
						SparseBooleanArray checked = listView.getCheckedItemPositions();
						ArrayList<String> selectedItems = new ArrayList<String>();
						for (int i = 0; i < checked.size(); i++) {
							// Item position in adapter
							int position = checked.keyAt(i);
							// Add the name if it is checked
							if (checked.valueAt(i)) {
								selectedItems.add(adapter.getItem(position));
								Log.d("Seleccionado position: ",""+ position);
							}
						}

						String outputStrArr = "";
                        Boolean determinaApeCie = false;

						for ( int i = 0; i < selectedItems.size(); i++ ) {
                            // Two names that resolve to ids 4 and 9 give "4|9|"; a name with no
                            // match adds "0|".
                            outputStrArr += buscarIncId(selectedItems.get(i)) + "|";
						}

						Log.d("Seleccionados: ",outputStrArr);
						codigosInc=outputStrArr;

						// An empty selection leaves outputStrArr as the "" literal, and that is
						// the case this branch reports.
						if(codigosInc == ""){
							Toast toast = Toast.makeText(getApplicationContext(), "Debe seleccionar al menos un tipo de incidencia", Toast.LENGTH_LONG);
							toast.show();
						}else if(determinaApeCie==true && selectedItems.size()>1){
						    Toast toast = Toast.makeText(getApplicationContext(), "Solo puede seleccionar un tipo de incidencia para apertura o cierre", Toast.LENGTH_LONG);
						    toast.show();
						}else if(determinaApeCie==true && codigoQR == ""){
                            Toast toast = Toast.makeText(getApplicationContext(), "Debe leer un punto de control", Toast.LENGTH_LONG);
                            toast.show();
                        }else{
                            // Sends straight from the popup without hiding it; the "dato" argument
                            // reaches only GrabarImagen.name and the log.
                            enviaCaptura("dato");
                        }
					}
				});

				btnMmePop.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SparseBooleanArray checked = listView.getCheckedItemPositions();
						ArrayList<String> selectedItems = new ArrayList<String>();
						for (int i = 0; i < checked.size(); i++) {
							// Item position in adapter
							int position = checked.keyAt(i);
							// Add the name if it is checked
							if (checked.valueAt(i)) {
								selectedItems.add(adapter.getItem(position));
								Log.d("Seleccionado position: ",""+ position);
							}
						}

						String outputStrArr = "";
						for ( int i = 0; i < selectedItems.size(); i++ ) {
							outputStrArr += buscarIncId(selectedItems.get(i)) + "|";
						}
						Log.d("Seleccionados: ",outputStrArr);
						codigosInc=outputStrArr;
						if(codigosInc == ""){
							Toast toast = Toast.makeText(getApplicationContext(), "Debe seleccionar al menos un tipo de incidencia", Toast.LENGTH_LONG);
							toast.show();
						}else{
						    // Accepting a selection closes the popup and reveals the send button
						    // hidden in onCreate; there is no way to reopen the popup afterwards.
						    popupWindow.dismiss();
							btnSendMMe.setVisibility(View.VISIBLE);
						}
					}
				});

            }else{
                Log.e("No Resultado : ", "" + result);
                Toast toast = Toast.makeText(getApplicationContext(), "No se pudo configurar lista de incidencias. Vuelva a intentarlo.", Toast.LENGTH_LONG);
                toast.show();
            }
			// The dialog is dismissed on both outcomes, after the popup is shown or the error
			// toast is posted.
			pDialog.dismiss();
			// Attaches the activity's logging onClick to whichever btnScanQr is current: the
			// popup's button after a successful load, otherwise the one from onCreate.
			btnScanQr.setOnClickListener(IncidentesActivity.this);
			}
		}

	/**
	 * Sends the report through enviar_datos off the UI thread behind a non-cancelable dialog, then
	 * reports the result and, on success, clears the form.
	 */
	private class GrabarImagen extends AsyncTask<String, String, String> {
		String name;
		private ProgressDialog pDialog;
		
		protected void onPostExecute(Bitmap result) {  }
		private ProgressDialog pDialogAux;
		@Override
		protected void onPreExecute() {
			// Create a progressdialog
			pDialog = new ProgressDialog(IncidentesActivity.this);
			// Set progressdialog message
			pDialog.setMessage("Guardando, espere por favor...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			// Show progressdialog
			pDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			name = params[0];
			// enviar_datos gathers its data from the fixed files and the fields, so only the
			// success flag matters here.
			boolean casoenviado = enviar_datos(name);
			if (casoenviado == true) {
				return "ok";
			} else {
				return "err";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			Log.e("onPostExecute=",""+result);
			if (result.equals("ok")) {
				Log.e("Resultado : ", "" + result);
			}else{
				Log.e("No Resultado : ", "" + result);
				// On failure the server reply is replaced by a fixed connectivity message before
				// it is shown.
				MessageFinal = "No se pudo enviar la incidencia debido a un problema de conectividad. Vuelva a intentarlo.";
			}
			pDialog.dismiss();
			// MessageFinal holds the server reply on success, so on that path the toast shows
			// whatever text the server sent.
			Toast toast = Toast.makeText(getApplicationContext(), MessageFinal, Toast.LENGTH_LONG);
	        toast.show();
			// A failed send keeps the photo, the audio and the text for another try.
			if (!result.equals("ok")) {
				return;
			}
			// Only a successful send deletes the media and leaves for MainActivity; this activity
			// is not finished and stays on the back stack.
			deleteMedia();
	        Intent i=new Intent(IncidentesActivity.this,MainActivity.class);
	        startActivity(i);

		}
	}
}
