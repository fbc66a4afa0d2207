// Stand-in for Navajo's RESTMap adapter: sends a message as a JSON body over java.net.http and
// reads the JSON answer into a document under the top message.
package com.dexels.navajo.adapter;

import com.dexels.navajo.document.Message;
import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.Property;
import com.dexels.navajo.document.json.JSONTML;
import com.dexels.navajo.document.json.JSONTMLFactory;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.MappableException;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

public class RESTMap {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private String url;
	private String method = "GET";
	private String topMessage;
	private String headerKey;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private Message inputMessage;
	private Navajo response;

	public void load(Access access) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setHeaderKey(String key) {
		this.headerKey = key;
	}

	/** Completes the header named by the last setHeaderKey. */
	public void setHeaderValue(String value) {
		headers.put(headerKey, value);
	}

	public void setTopMessage(String topMessage) {
		this.topMessage = topMessage;
	}

	public void setInputMessage(Message inputMessage) {
		this.inputMessage = inputMessage;
	}

	public void setDoSend(boolean send) throws MappableException {
		if (!send) {
			return;
		}
		JSONTML json = JSONTMLFactory.getInstance();
		String body = inputMessage == null ? "" : json.toJson(inputMessage).toString();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(body));
		headers.forEach(request::header);
		try {
			HttpResponse<String> answer = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
			if (answer.statusCode() / 100 != 2) {
				throw new MappableException(method + " " + url + " answered " + answer.statusCode() + ": " + answer.body());
			}
			response = json.parse(new StringReader(answer.body()), topMessage);
		} catch (MappableException e) {
			throw e;
		} catch (Exception e) {
			throw new MappableException(method + " " + url + " failed: " + e.getMessage(), e);
		}
	}

	/** The value of the answer's property at a path such as "/Top/name". */
	public Object getProperty(String path) {
		Property property = response == null ? null : response.getProperty(path);
		return property == null ? null : property.getValue();
	}
}
