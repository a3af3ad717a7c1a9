/*
 * Serializable record of six strings: a point's name, QR and id, tien_desc and tien_id, and
 * zon_id. All six are set by one constructor and each has a getter and setter.
 */
package com.pe.jkperu.qrondas.entity;

import java.io.Serializable;

public class RequestVisitZonal implements Serializable {
	
	/**
	 * The ids are kept as strings and are never parsed here.
	 */
	private String pto_nombre,tien_desc, zon_id, pto_qr, tien_id, pto_id;

	/**
	 * All six parameters are Strings in this mixed order, so swapped arguments still compile;
	 * check the order at every call.
	 */
	public RequestVisitZonal(String pto_nombre, String tien_desc,
			String zon_id, String pto_qr,String tien_id,String pto_id) {
		this.pto_nombre = pto_nombre;
		this.tien_desc = tien_desc;
		this.zon_id = zon_id;
		this.pto_qr = pto_qr;
		this.tien_id = tien_id;
		this.pto_id = pto_id;
	}

	

	public String getPto_nombre() {
		return pto_nombre;
	}



	public String getPto_id() {
		return pto_id;
	}



	public void setPto_id(String pto_id) {
		this.pto_id = pto_id;
	}



	public void setPto_nombre(String pto_nombre) {
		this.pto_nombre = pto_nombre;
	}



	public String getTien_desc() {
		return tien_desc;
	}

	public void setTien_desc(String tien_desc) {
		this.tien_desc = tien_desc;
	}

	public String getZon_id() {
		return zon_id;
	}

	public void setZon_id(String zon_id) {
		this.zon_id = zon_id;
	}

	public String getPto_qr() {
		return pto_qr;
	}

	public void setPto_qr(String pto_qr) {
		this.pto_qr = pto_qr;
	}

	public String getTien_id() {
		return tien_id;
	}

	public void setTien_id(String tien_id) {
		this.tien_id = tien_id;
	}

}
