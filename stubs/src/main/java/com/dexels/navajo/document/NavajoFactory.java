// Stand-in for Navajo's NavajoFactory: creates documents and messages.
package com.dexels.navajo.document;

public class NavajoFactory {

	private static final NavajoFactory INSTANCE = new NavajoFactory();

	public static NavajoFactory getInstance() {
		return INSTANCE;
	}

	public Navajo createNavajo() {
		return new Navajo();
	}

	public Message createMessage(Navajo doc, String name) {
		return new Message(doc, name, false);
	}

	public Message createArrayMessage(Navajo doc, String name) {
		return new Message(doc, name, true);
	}
}
