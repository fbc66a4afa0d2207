package standin;

import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.script.api.Access;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/** Starts the host from the shipped settings on free ports, and signs and posts webhooks to it. */
public final class TestHost {

	/**
	 * Tests restore hmac_secrets to this hex key after clearing it, so every signature made here
	 * must match what the host checks.
	 */
	public static final String KEY = "44782DEF547AAA06C910C43932B1EB0C71FC68D9D0C057550C48EC2ACF6BA056";
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public static Host start() throws Exception {
		Properties settings = Host.load("host.properties");
		// Port 0 lets the system pick free ports, so several hosts can run without clashing.
		settings.setProperty("http.port", "0");
		settings.setProperty("mongo.port", "0");
		settings.setProperty("adyen.port", "0");
		return Host.start(settings);
	}

	public static String hmac(String hexKey, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		// The key is hex-decoded into its bytes, not used as UTF-8 text.
		mac.init(new SecretKeySpec(Hex.decodeHex(hexKey), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	/** A notification item signed as Adyen signs it; additionalData gets the extra fields given. */
	public static String item(String psp, String reference, int value, String eventCode, boolean success,
			String additionalData) throws Exception {
		// The signed fields are the ones written into the JSON below, so a value changed in only
		// one place breaks the signature.
		String signature = hmac(KEY, psp + "::AcmeECOM:" + reference + ":" + value + ":EUR:" + eventCode + ":" + success);
		// additionalData is inserted as raw JSON and must start with a comma.
		return "{\"NotificationRequestItem\":{\"additionalData\":{\"hmacSignature\":\"" + signature + "\""
				+ additionalData + "},\"amount\":{\"currency\":\"EUR\",\"value\":" + value + "},\"eventCode\":\""
				+ eventCode + "\",\"merchantAccountCode\":\"AcmeECOM\",\"merchantReference\":\"" + reference
				+ "\",\"paymentMethod\":\"visa\",\"pspReference\":\"" + psp + "\",\"reason\":\"Refused\",\"success\":\""
				+ success + "\"}}";
	}

	public static String batch(String... items) {
		return "{\"live\":\"false\",\"notificationItems\":[" + String.join(",", items) + "]}";
	}

	/** Posts the body with the given header name/value pairs; returns the status. */
	public static int post(String url, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json");
		// Headers come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	/** Replaces the trigger's task by one that keeps each access it is run with. */
	public static BlockingQueue<Access> capture(BaseTrigger trigger) {
		BlockingQueue<Access> runs = new LinkedBlockingQueue<>();
		// The trigger's own task no longer runs for the rest of this host's life.
		trigger.setTask(runs::add);
		return runs;
	}
}
