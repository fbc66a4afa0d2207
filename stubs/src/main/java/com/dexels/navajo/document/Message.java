// Stand-in for Navajo's Message: named properties and child messages; an array message holds its elements as children.
package com.dexels.navajo.document;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Message {

	private String name;
	private final boolean array;
	private final Navajo rootDoc;
	private final Map<String, Property> properties = new LinkedHashMap<>();
	private final List<Message> messages = new ArrayList<>();

	Message(Navajo rootDoc, String name, boolean array) {
		this.rootDoc = rootDoc;
		this.name = name;
		this.array = array;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isArrayMessage() {
		return array;
	}

	public Navajo getRootDoc() {
		return rootDoc;
	}

	public Message property(String name, Object value) {
		properties.put(name, new Property(name, value));
		return this;
	}

	public Property getProperty(String name) {
		return properties.get(name);
	}

	public List<Property> getAllProperties() {
		return new ArrayList<>(properties.values());
	}

	/** Adds a child message of that name and fills it. */
	public Message message(String name, Consumer<Message> filler) {
		Message child = addMessage(new Message(rootDoc, name, false));
		filler.accept(child);
		return child;
	}

	public Message addMessage(Message message) {
		messages.add(message);
		return message;
	}

	public Message getMessage(String name) {
		for (Message m : messages) {
			if (name.equals(m.getName())) {
				return m;
			}
		}
		return null;
	}

	public List<Message> getAllMessages() {
		return messages;
	}

	public List<Message> getElements() {
		return array ? messages : new ArrayList<>();
	}

	/** A deep copy of this message that belongs to the given document. */
	public Message copy(Navajo target) {
		Message copy = new Message(target, name, array);
		copy.properties.putAll(properties);
		for (Message m : messages) {
			copy.addMessage(m.copy(target));
		}
		return copy;
	}
}
