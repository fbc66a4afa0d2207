// Stand-in for Adyen's Checkout API (a payment service, not rebuilt): answers the session calls
// on 127.0.0.1 with values computed from the request, so a caller can see what was sent.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class AdyenCheckoutServer {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final HttpServer server;

	public AdyenCheckoutServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v71/sessions", exchange -> answer(exchange, false));
		server.createContext("/checkout/possdk/v68/sessions", exchange -> answer(exchange, true));
		server.start();
	}

	/** The base URL, ending in "/", that checkout_url points at. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** id from the body; sessionData (or sdkData) is the Base64 of the body. */
	private void answer(HttpExchange exchange, boolean pos) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status;
		ObjectNode answer = MAPPER.createObjectNode();
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
		} else if (exchange.getRequestHeaders().getFirst("x-api-key") == null) {
			status = 401;
			answer.put("errorCode", "000").put("message", "HTTP Status Response - Unauthorized");
		} else {
			JsonNode request = MAPPER.readTree(body);
			status = 201;
			answer.put("id", (pos ? "PS" : "CS") + UUID.nameUUIDFromBytes(body).toString().replace("-", "").toUpperCase());
			if (pos) {
				answer.put("sdkData", Base64.getEncoder().encodeToString(body));
				answer.put("installationId", "inst-" + request.path("setupToken").asText().hashCode());
			} else {
				// Adyen's sessionData is opaque; this one is the Base64 body.
				answer.put("sessionData", Base64.getEncoder().encodeToString(body));
			}
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}
}
