// Stand-in for Navajo's JSONTML: JSON to a document (one top message) and a message back to JSON, with Jackson.
package com.dexels.navajo.document.json;

import com.dexels.navajo.document.Message;
import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.document.Property;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONTML {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Scalars become properties, objects child messages, arrays of objects array messages. */
	public Navajo parse(Reader reader, String topMessage) throws IOException {
		Navajo doc = NavajoFactory.getInstance().createNavajo();
		doc.addMessage(toMessage(doc, topMessage, MAPPER.readTree(reader)));
		return doc;
	}

	private Message toMessage(Navajo doc, String name, JsonNode node) {
		NavajoFactory factory = NavajoFactory.getInstance();
		if (node.isArray()) {
			Message array = factory.createArrayMessage(doc, name);
			for (JsonNode element : node) {
				array.addMessage(toMessage(doc, name, element));
			}
			return array;
		}
		Message message = factory.createMessage(doc, name);
		Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			JsonNode value = field.getValue();
			if (value.isObject() || (value.isArray() && value.size() > 0 && value.get(0).isObject())) {
				message.addMessage(toMessage(doc, field.getKey(), value));
			} else {
				message.property(field.getKey(), scalar(value));
			}
		}
		return message;
	}

	private Object scalar(JsonNode value) {
		if (value.isArray()) {
			List<Object> list = new ArrayList<>();
			value.forEach(v -> list.add(scalar(v)));
			return list;
		}
		if (value.isBoolean()) {
			return value.booleanValue();
		}
		if (value.isIntegralNumber()) {
			return value.canConvertToInt() ? (Object) value.intValue() : (Object) value.longValue();
		}
		if (value.isNumber()) {
			return value.doubleValue();
		}
		return value.isNull() ? null : value.asText();
	}

	public JsonNode toJson(Message message) {
		if (message.isArrayMessage()) {
			ArrayNode array = MAPPER.createArrayNode();
			message.getElements().forEach(e -> array.add(toJson(e)));
			return array;
		}
		ObjectNode object = MAPPER.createObjectNode();
		for (Property p : message.getAllProperties()) {
			object.set(p.getName(), MAPPER.valueToTree(p.getTypedValue()));
		}
		for (Message child : message.getAllMessages()) {
			object.set(child.getName(), toJson(child));
		}
		return object;
	}

	/** The document as one JSON object of its top messages. */
	public String format(Navajo doc) {
		ObjectNode object = MAPPER.createObjectNode();
		doc.getAllMessages().forEach(m -> object.set(m.getName(), toJson(m)));
		return object.toString();
	}
}
