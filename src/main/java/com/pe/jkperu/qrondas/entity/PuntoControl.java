/*
 * Holds a point's int id, name and QR string. Unlike the other entity classes here it is not
 * Serializable.
 */
package com.pe.jkperu.qrondas.entity;

public class PuntoControl {
	/**
	 * The fields have package access, so classes in this package can read them without the
	 * getters.
	 */
	String ptoNombre;
	String ptoQr;
	int ptoId;
	public PuntoControl(int ptoId, String ptoNombre, String ptoQr) {
		this.ptoNombre = ptoNombre;
		this.ptoQr = ptoQr;
		this.ptoId= ptoId;
	}
	public String getPtoNombre() {
		return ptoNombre;
	}
	public void setPtoNombre(String ptoNombre) {
		this.ptoNombre = ptoNombre;
	}
	public String getPtoQr() {
		return ptoQr;
	}
	public void setPtoQr(String ptoQr) {
		this.ptoQr = ptoQr;
	}
	public int getPtoId() {
		return ptoId;
	}
	public void setPtoId(int ptoId) {
		this.ptoId = ptoId;
	}

	
}
