// Stand-in for Navajo's AccessException.
package com.dexels.navajo.script.api;

public class AccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessException(String message) {
		super(message);
	}
}
