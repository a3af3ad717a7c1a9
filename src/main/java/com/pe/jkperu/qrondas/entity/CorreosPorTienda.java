/*
 * Serializable holder for two int ids, qrMailId and tienId, and two strings, qrMailDesc and
 * qrMailNom. All four are set through one constructor, and each has a plain getter and setter.
 */
package com.pe.jkperu.qrondas.entity;

import java.io.Serializable;

public class CorreosPorTienda implements Serializable {

	private int qrMailId;
	private int tienId;
	/**
	 * Both strings are stored as given, with no null or empty check.
	 */
	private String qrMailDesc,qrMailNom;
	
	public CorreosPorTienda(int qrMailId, int tienId, String qrMailDesc, String qrMailNom) {
		this.qrMailId = qrMailId;
		this.tienId = tienId;
		this.qrMailDesc = qrMailDesc;
		this.qrMailNom = qrMailNom;
	}

	public String getQrMailNom() {
		return qrMailNom;
	}

	public void setQrMailNom(String qrMailNom) {
		this.qrMailNom = qrMailNom;
	}

	public int getQrMailId() {
		return qrMailId;
	}

	public void setQrMailId(int qrMailId) {
		this.qrMailId = qrMailId;
	}

	public int getTienId() {
		return tienId;
	}

	public void setTienId(int tienId) {
		this.tienId = tienId;
	}

	public String getQrMailDesc() {
		return qrMailDesc;
	}

	public void setQrMailDesc(String qrMailDesc) {
		this.qrMailDesc = qrMailDesc;
	}
	
	
	
}
