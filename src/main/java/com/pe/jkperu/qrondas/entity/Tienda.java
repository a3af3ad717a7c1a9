/*
 * Serializable pair of an int tienId and a tienDesc string, set by the constructor and changed
 * only through its unchecked setters.
 */
package com.pe.jkperu.qrondas.entity;

import java.io.Serializable;

public class Tienda implements Serializable  {
	private int tienId;
	private String tienDesc;

	public Tienda(int tienId, String tienDesc) {
		this.tienId = tienId;
		this.tienDesc = tienDesc;
		
	}

	public int getTienId() {
		return tienId;
	}

	public void setTienId(int tienId) {
		this.tienId = tienId;
	}

	public String getTienDesc() {
		return tienDesc;
	}

	public void setTienDesc(String tienDesc) {
		this.tienDesc = tienDesc;
	}
}
