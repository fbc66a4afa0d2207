// Stand-in for Navajo's document (com.dexels.navajo.document.Navajo): a list of top messages.
package com.dexels.navajo.document;

import java.util.ArrayList;
import java.util.List;

public class Navajo {

	private final List<Message> messages = new ArrayList<>();

	public void addMessage(Message message) {
		messages.add(message);
	}

	public List<Message> getAllMessages() {
		return messages;
	}

	public Message getMessage(String name) {
		for (Message m : messages) {
			if (m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

	/** A property by its path, "/Top/Child/name". */
	public Property getProperty(String path) {
		String[] parts = path.replaceFirst("^/", "").split("/");
		Message current = getMessage(parts[0]);
		for (int i = 1; current != null && i < parts.length - 1; i++) {
			current = current.getMessage(parts[i]);
		}
		return current == null ? null : current.getProperty(parts[parts.length - 1]);
	}
}
