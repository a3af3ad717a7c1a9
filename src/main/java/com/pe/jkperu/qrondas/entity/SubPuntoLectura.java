package com.pe.jkperu.qrondas.entity;

import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the guard reports for one unchecked sub-point in the bottom sheet: its detail and its
 * photo, kept both as a bitmap to show again and as the JPEG bytes that are sent.
 */
public class SubPuntoLectura {

	private int id;
	private int sptoId;
	private String detail;
	private Bitmap imagen;
	private byte[] byteArrayImage;

	public SubPuntoLectura(int id, int sptoId, String detail, Bitmap imagen, byte[] byteArrayImage) {
		this.id = id;
		this.sptoId = sptoId;
		this.detail = detail;
		this.imagen = imagen;
		this.byteArrayImage = byteArrayImage;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public Bitmap getImagen() {
		return imagen;
	}

	public void setImagen(Bitmap imagen) {
		this.imagen = imagen;
	}

	public void setByteArrayImage(byte[] byteArrayImage) {
		this.byteArrayImage = byteArrayImage;
	}

	/**
	 * The entry access_pdo.php reads under subPuntos: the sub-point's id, its detail and its photo
	 * as Base64, empty when no photo was taken.
	 */
	public JSONObject getJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("spto_id", sptoId);
		obj.put("detail", detail);
		obj.put("photo", byteArrayImage == null ? "" : Base64.encodeToString(byteArrayImage, Base64.DEFAULT));
		return obj;
	}
}
