/*
 * Serializable pair of an int id and a name string, set by the constructor and changed only
 * through its setters, which do no checks.
 */
package com.pe.jkperu.qrondas.entity;

import java.io.Serializable;

public class Incidencia implements Serializable{
	private int incId;
	private String incNombre;
	
	public Incidencia(int incId, String incNombre) {
		this.incId = incId;
		this.incNombre = incNombre;
	}

	public int getIncId() {
		return incId;
	}

	public void setIncId(int incId) {
		this.incId = incId;
	}

	public String getIncNombre() {
		return incNombre;
	}

	public void setIncNombre(String incNombre) {
		this.incNombre = incNombre;
	}

}
