// Stand-in for Navajo's JSONTMLFactory: hands out the JSON <-> document converter.
package com.dexels.navajo.document.json;

public class JSONTMLFactory {

	public static JSONTML getInstance() {
		return new JSONTML();
	}
}
