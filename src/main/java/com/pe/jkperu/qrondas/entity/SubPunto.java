/*
 * Serializable sub-item with an int id, its own description, a ptoNombre string and a mutable
 * verificado flag. All four are set in the constructor, and each has a getter and setter.
 */
package com.pe.jkperu.qrondas.entity;

import java.io.Serializable;

public class SubPunto implements Serializable {

	private int sptoId;
	private String sptoDesc;
	private String ptoNombre;
	/**
	 * Holds whatever the constructor was given; setVerificado is the only other way it changes.
	 */
	private boolean verificado;

	public boolean isVerificado() {
		return verificado;
	}

	public void setVerificado(boolean verificado) {
		this.verificado = verificado;
	}

	public SubPunto(int sptoId, String sptoDesc, String ptoNombre,
			boolean verificado) {
		this.sptoId = sptoId;
		this.sptoDesc = sptoDesc;
		this.ptoNombre = ptoNombre;
		this.verificado = verificado;
	}

	public int getSptoId() {
		return sptoId;
	}

	public void setSptoId(int sptoId) {
		this.sptoId = sptoId;
	}

	public String getSptoDesc() {
		return sptoDesc;
	}

	public void setSptoDesc(String sptoDesc) {
		this.sptoDesc = sptoDesc;
	}

	public String getPtoNombre() {
		return ptoNombre;
	}

	public void setPtoNombre(String ptoNombre) {
		this.ptoNombre = ptoNombre;
	}
}
