/*
 * Checks that each webhook posted to the host runs only the Navajo trigger of its kind, with the
 * expected input document. TestHost.capture replaces a trigger's task with a queue. poll is called
 * without waiting and returns null if nothing ran, so the tests expect the trigger to have run
 * before the HTTP answer returns. One host is shared by all tests, so any trigger or secret a test
 * changes is restored in a finally block.
 */
package com.dorritro.payments.adyen.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.script.api.Access;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.TestHost;

class TriggersTest {

	private static final String TERMINAL_EVENT = "{\"SaleToPOIRequest\":{\"MessageHeader\":{\"DeviceID\":\"758294605\","
			+ "\"MessageCategory\":\"Event\",\"MessageClass\":\"Event\",\"POIID\":\"S1F2L-000158225112459\"},"
			+ "\"EventNotification\":{\"EventToNotify\":\"NetworkDisconnected\",\"TimeStamp\":\"2025-11-04T08:25:51.750Z\"}}}";
	/**
	 * Signed as an exact string, so even one appended space invalidates the signature.
	 */
	private static final String CONFIGURATION = "{\"environment\":\"test\",\"type\":\"balancePlatform.accountHolder.updated\","
			+ "\"data\":{\"balancePlatform\":\"AcmePlatform\",\"accountHolder\":{\"id\":\"AH1\"}}}";
	private static Host host;

	@BeforeAll
	static void start() throws Exception {
		host = TestHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	private static int postPayment(String item) throws Exception {
		return TestHost.post(host.url(Host.CALLBACK_PATH), TestHost.batch(item));
	}

	@Test
	void paymentEventsRunOnlyTheTriggerOfTheirKind() throws Exception {
		// All four triggers are captured, so the test can show that only the matching one ran.
		BlockingQueue<Access> authorisations = TestHost.capture(host.triggers.get("adyen:payment_authorisation"));
		BlockingQueue<Access> succeeded = TestHost.capture(host.triggers.get("adyen:payment_succeeded"));
		BlockingQueue<Access> disputes = TestHost.capture(host.triggers.get("adyen:dispute"));
		BlockingQueue<Access> reports = TestHost.capture(host.triggers.get("adyen:report_available"));

		// A payin reference with no known order is answered 200 but runs neither payment trigger.
		assertEquals(200, postPayment(TestHost.item("PSP-P", "payin:acme:unknown", 100, "AUTHORISATION", true, "")));
		assertTrue(authorisations.isEmpty() && succeeded.isEmpty());

		assertEquals(200, postPayment(TestHost.item("PSP-C", "acme:9", 100, "CHARGEBACK", true, "")));
		Navajo dispute = disputes.poll().getInDoc();
		assertEquals("PSP-C", dispute.getProperty("/DisputeEvent/pspReference").getValue());
		assertEquals("true", dispute.getProperty("/DisputeEvent/success").getValue());

		assertEquals(200, postPayment(TestHost.item("PSP-R", "acme:9", 0, "REPORT_AVAILABLE", true, "")));
		assertEquals("PSP-R", reports.poll().getInDoc().getProperty("/ReportAvailable/pspReference").getValue());
		assertTrue(authorisations.isEmpty() && succeeded.isEmpty() && disputes.isEmpty());

		// Disabling the dispute trigger must stop a chargeback from running it. It is reactivated
		// in finally because later tests on the shared host may need it.
		BaseTrigger removed = host.triggers.get("adyen:dispute");
		removed.removeTrigger();
		try {
			assertEquals(200, postPayment(TestHost.item("PSP-C2", "acme:9", 100, "CHARGEBACK", true, "")));
			assertTrue(disputes.isEmpty());
		} finally {
			removed.activateTrigger();
		}
	}

	/**
	 * headers holds name/value pairs in turn.
	 */
	private static int postConfiguration(String body, String... headers) throws Exception {
		return TestHost.post(host.url(Host.CONFIGURATION_PATH), body, headers);
	}

	@Test
	void signedConfigurationWebhookRunsTheConfigurationTrigger() throws Exception {
		BlockingQueue<Access> runs = TestHost.capture(host.triggers.get("adyen_configuration:changed"));
		String signature = TestHost.hmac(TestHost.KEY, CONFIGURATION);
		assertEquals(200, postConfiguration(CONFIGURATION, "hmacsignature", signature, "protocol", "HmacSHA256"));
		Access run = runs.poll();
		assertEquals("acme", run.getTenant());
		assertEquals("AH1", run.getInDoc().getProperty("/AdyenConfiguration/data/accountHolder/id").getValue());
	}

	@Test
	void configurationWebhookErrors() throws Exception {
		BlockingQueue<Access> runs = TestHost.capture(host.triggers.get("adyen_configuration:changed"));
		String signature = TestHost.hmac(TestHost.KEY, CONFIGURATION);
		// A missing signature header gives 401.
		assertEquals(401, postConfiguration(CONFIGURATION, "protocol", "HmacSHA256"));
		// A protocol other than HmacSHA256 gives 400, even though the signature is right.
		assertEquals(400, postConfiguration(CONFIGURATION, "hmacsignature", signature, "protocol", "HmacSHA1"));
		// The changed body no longer matches its signature.
		assertEquals(401, postConfiguration(CONFIGURATION + " ", "hmacsignature", signature, "protocol", "HmacSHA256"));
		// Removing hmac_secrets makes the servlet answer 500; it never treats the request as
		// unsigned. The secret is restored in finally for the other tests.
		host.configurationServlet.modified(Map.of());
		try {
			assertEquals(500, postConfiguration(CONFIGURATION, "hmacsignature", signature, "protocol", "HmacSHA256"));
		} finally {
			host.configurationServlet.modified(Map.of("hmac_secrets", TestHost.KEY));
		}
		assertTrue(runs.isEmpty());
	}

	@Test
	void terminalEventRunsTheTerminalTrigger() throws Exception {
		BlockingQueue<Access> runs = TestHost.capture(host.triggers.get("adyen_terminal:event"));
		assertEquals(200, TestHost.post(host.url(Host.TERMINAL_PATH), TERMINAL_EVENT));
		assertEquals("S1F2L-000158225112459",
				runs.poll().getInDoc().getProperty("/TerminalEvent/SaleToPOIRequest/MessageHeader/POIID").getValue());

		// Replacing the event name with 100001 characters makes the body large enough to be
		// refused with 500, and no trigger runs.
		String oversized = TERMINAL_EVENT.replace("NetworkDisconnected", "x".repeat(100_001));
		assertEquals(500, TestHost.post(host.url(Host.TERMINAL_PATH), oversized));
		assertTrue(runs.isEmpty());
	}
}
