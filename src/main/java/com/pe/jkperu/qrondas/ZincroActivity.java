/*
 * Lists the image files in the external-storage folder Fotografias_Srv, shows each one's name up
 * to its first dot, and on a button press uploads every listed file to a fixed HTTPS endpoint.
 * buscaCodigos fills the shared item list during onCreate. The click handler reads that list and
 * starts one GrabarImagen task per entry, and each task calls enviar_datos off the UI thread.
 * enviar_datos gets JPEG bytes from buscarFoto, Base64-encodes them and posts them with the file
 * name as a form. The task turns the boolean into "ok" or "err" and closes its progress dialog.
 */
package com.pe.jkperu.qrondas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ZincroActivity extends Activity {
	private TextView texto;
	private ImageView img;
	private Button save_buttonz;
	/**
	 * Full file names, extension included, in listFiles order; buscaCodigos creates it before its
	 * null check, so it is empty rather than null when the folder is missing.
	 */
	private List<String> item;

	private String URL_Zinc = "https://rondas-sync.example/apps/patrol_nfc/access_pdo.php";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zincro);

		texto = (TextView) findViewById(R.id.txArchivos);
		save_buttonz = (Button) findViewById(R.id.save_buttonz);
		img = (ImageView) findViewById(R.id.imageView2);

		// buscaCodigos also rebuilds item, so this call has to run before any click can read the
		// list.
		texto.setText("CODIGO:" + Html.fromHtml("<br />") + buscaCodigos());

		save_buttonz.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// One task, one progress dialog and one POST per listed file; an empty list sends
				// nothing.
				for (int j = 0; j < item.size(); j++) {
					new GrabarImagen().execute(item.get(j));
				}

			}
		});

	}

	/**
	 * Rebuilds item from scratch and returns one display line per plain file; subfolders are
	 * skipped, and a missing or unreadable folder returns "".
	 */
	private String buscaCodigos() {
		String archivos = "";
		item = new ArrayList<String>();
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/Fotografias_Srv/");
		File[] files = f.listFiles();
		if (files == null) {
			// folder missing or unreadable
			return archivos;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {

			} else {
				// Only the text before the first dot is shown, so "ronda.01.jpg" shows as "ronda";
				// a leading dot is skipped as a delimiter, so ".nomedia" shows as "nomedia".
				StringTokenizer tokens = new StringTokenizer(file.getName(),
						".");
				String first = tokens.nextToken();
				archivos = archivos + first + Html.fromHtml("<br />");
				// The full name is kept because buscarFoto rebuilds the path from the same folder
				// plus this name.
				item.add(file.getName());
			}

		}
		return archivos;
	}

	/**
	 * Decodes the file and re-encodes it as JPEG at quality 100, so the bytes sent are not the
	 * file's own bytes. A PNG also goes out as JPEG. A file that is no image gives null.
	 */
	private byte[] buscarFoto(String xnom) {
		Bitmap bm1 = BitmapFactory.decodeFile(Environment
				.getExternalStorageDirectory() + "/Fotografias_Srv/" + xnom);
		if (bm1 == null) {
			return null;
		}
		ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
		bm1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
		byte[] byteArray;
		byteArray = stream1.toByteArray();

		return byteArray;
	}

	/**
	 * Returns true only once the response body has been read to the end; the HTTP status is not
	 * checked, so any reply counts. A file that doesn't decode, or a protocol or IO error, leaves
	 * it false.
	 */
	private boolean enviar_datos(String xname) {
		boolean aux = false;
		HttpParams httpParams = new BasicHttpParams();
		// 300000 ms is five minutes, both to connect and, below, to wait for data.
		int timeoutConnection = 300000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT) in milliseconds
		// which is the timeout for waiting for data.
		int timeoutSocket = 300000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParams);

		byte[] xphoto = buscarFoto(xname);
		// An undecodable file ends here, before any request is built.
		if (xphoto == null) {
			return aux;
		}

		HttpPost httppost = new HttpPost(URL_Zinc);

		httppost.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.6)");

		try {

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
			Log.e("envia name:", xname);
			nameValuePairs.add(new BasicNameValuePair("name", xname));

			// Base64.DEFAULT adds line breaks to the text, and the form encoding escapes them with
			// the other characters.
			String linkphoto = Base64.encodeToString(xphoto, Base64.DEFAULT);
			nameValuePairs.add(new BasicNameValuePair("photo", linkphoto));
			Log.e("photo data:", linkphoto);

			Log.e("envia data:", "Entro a response");
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();

				Log.e("getpostresponse",
						" result= " + sb.toString());

				Log.e("envia data:", "salio a response");

				Log.e("enviado data:", "" + httppost);
				// Reached only after the whole body has been read, so an exception during the read
				// keeps the result false.
				aux = true;
			} catch (UnsupportedEncodingException e2) {
				Log.e("Error en Encodign :", "Error en enconding");
				e2.printStackTrace();
			}
		} catch (ClientProtocolException e2) {
			Log.e("envia data:", "No Soporta ClientProtocol");
			e2.printStackTrace();
		} catch (IOException e2) {
			Log.e("envia data:", "No Soporta IOException");
			e2.printStackTrace();
		} finally {
			// Runs on success and on every caught error once the request block is entered.
			httpclient.getConnectionManager().shutdown();
		}
		return aux;
	}

	/**
	 * Each instance uploads one file: the dialog is shown on the UI thread, the upload runs in
	 * doInBackground, and the dialog is closed in onPostExecute.
	 */
	private class GrabarImagen extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;
		String name;

		protected void onPreExecute() {
			// Start Progress Dialog (Message)
			pDialog = new ProgressDialog(ZincroActivity.this);
			pDialog.setMessage("Guardando....");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * params[0] is one bare file name taken from item.
		 */
		protected String doInBackground(String... params) {
			name = params[0];
			if (enviar_datos(name)) {
				return ("ok");
			} else {
				return ("err");
			}
		}

		protected void onPostExecute(String result) {

			Log.e("onPostExecute=", "" + result);
			// Both outcomes are only logged; the dialog is dismissed either way.
			if (result.equals("ok")) {
				Log.e("Resultado : ", "" + result);
			} else {
				Log.e("No Resultado : ", "" + result);
			}
			pDialog.dismiss();
		}

		protected void onPostExecute(Bitmap result) {
		}
	}
}
