/*
 * Starts a host inside each test and stops it in finally, so a failed assert never leaves one
 * running. One test checks a signed payment runs the authorisation trigger and a changed body is
 * refused; the other checks HMAC secrets never reach the log.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.script.api.Access;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Test;

class HostTest {

	@Test
	void signedPaymentWebhookRunsTheAuthorisationTrigger() throws Exception {
		Host host = TestHost.start();
		try {
			BlockingQueue<Access> runs = TestHost.capture(host.triggers.get("adyen:payment_authorisation"));
			String url = host.url(Host.CALLBACK_PATH);

			assertEquals(200, TestHost.post(url, TestHost.batch(TestHost.item("PSP1", "acme:42", 1000, "AUTHORISATION", true, ""))));
			Access run = runs.poll();
			assertEquals("acme", run.getTenant());
			Navajo doc = run.getInDoc();
			assertEquals("PSP1", doc.getProperty("/PaymentAuthorisation/pspReference").getValue());
			// Property values come back as strings, so the amount reads "1000".
			assertEquals("1000", doc.getProperty("/PaymentAuthorisation/amount/value").getValue());
			assertEquals("acme:42", doc.getProperty("/PaymentAuthorisation/merchantReference").getValue());

			// The value is changed after signing, so the host answers 401 and no trigger runs.
			String forged = TestHost.batch(TestHost.item("PSP2", "acme:42", 1000, "AUTHORISATION", true, ""))
					.replace("\"value\":1000", "\"value\":1");
			assertEquals(401, TestHost.post(url, forged));
			assertTrue(runs.isEmpty());
		} finally {
			host.stop();
		}
	}

	@Test
	void hmacSecretsStayOutOfTheLog() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes each write reach the buffer at once. stderr is restored in finally
		// before the asserts, so their messages go to the real stream.
		System.setErr(new PrintStream(log, true));
		try {
			Host host = TestHost.start();
			host.callBackServlet.modified(Map.of("hmac_secrets", TestHost.KEY));
			host.stop();
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("Configuration modified for AdyenCallBackServlet"));
		// The configuration change is logged, but the key itself never is.
		assertFalse(log.toString().contains(TestHost.KEY));
	}
}
