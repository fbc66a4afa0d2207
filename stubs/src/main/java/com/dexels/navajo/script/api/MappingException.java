// Stand-in for Navajo's MappingException.
package com.dexels.navajo.script.api;

public class MappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MappingException(String message) {
		super(message);
	}
}
