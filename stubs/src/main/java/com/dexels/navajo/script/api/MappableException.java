// Stand-in for Navajo's MappableException.
package com.dexels.navajo.script.api;

public class MappableException extends Exception {

	private static final long serialVersionUID = 1L;

	public MappableException(String message) {
		super(message);
	}

	public MappableException(String message, Throwable cause) {
		super(message, cause);
	}
}
