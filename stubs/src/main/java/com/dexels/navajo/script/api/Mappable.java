// Stand-in for Navajo's Mappable: an adapter that a Navajo script drives through its setters.
package com.dexels.navajo.script.api;

public interface Mappable {

	void load(Access access) throws MappableException, AccessException;

	void store() throws MappableException, AccessException;

	void kill();
}
