/*
 * Tests the payment callback path end to end: HMAC checks, payin settlement from AUTHORISATION
 * items, and storage of callbacks in the management MongoDB database. pendingOrder stores an order
 * with a given state in the host's ledger. After each post the test reads status and payin from
 * that same Order object, so the webhook must update the instance the ledger holds. One host and
 * one Mongo client are shared by all tests.
 */
package com.dorritro.payments.adyen.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.TestHost;

class PaymentWebhookTest {

	/**
	 * Starts at 100, so the first order gets id 101. Order ids stay unique within a test run.
	 */
	private static final AtomicInteger ORDER_IDS = new AtomicInteger(100);
	private static Host host;
	private static MongoClient mongo;
	private static MongoDatabase management;

	@BeforeAll
	static void start() throws Exception {
		host = TestHost.start();
		// The system property must already hold the database URL when this runs, after
		// TestHost.start.
		mongo = MongoClients.create(System.getProperty("navajo.mongo.url"));
		management = mongo.getDatabase("management");
	}

	@AfterAll
	static void stop() throws Exception {
		mongo.close();
		host.stop();
	}

	/**
	 * All items go into one batch and are checked together.
	 */
	private static int post(String... items) throws Exception {
		return TestHost.post(host.url(Host.CALLBACK_PATH), TestHost.batch(items));
	}

	private static Order pendingOrder(String state) throws Exception {
		Order o = new Order();
		o.id = ORDER_IDS.incrementAndGet();
		o.uuid = UUID.randomUUID().toString();
		o.tenant = "acme";
		o.value = 12.5;
		o.setPayIn(Payin.getPayInFactory("ADYEN").getInstance(o.id, 1));
		// The state given here decides how the webhook may move the order on.
		host.ledger.storeOrderState(o, state);
		return o;
	}

	@Test
	void unsignedOrBadlySignedCallbacksAreRefused() throws Exception {
		String good = TestHost.item("PSP-A", "acme:1", 500, "AUTHORISATION", true, "");
		// Signed for value 500 but sent with 501, so the signature no longer matches.
		String wrong = TestHost.item("PSP-B", "acme:1", 500, "AUTHORISATION", true, "").replace("\"value\":500", "\"value\":501");
		// The signature field is swapped for another field so additionalData stays valid JSON.
		String unsigned = good.replaceFirst("\"hmacSignature\":\"[^\"]*\"", "\"store\":\"ST1\"");
		assertEquals(401, post(wrong));
		assertEquals(401, post(unsigned));
		// One bad item makes the whole batch refused, including the good one.
		assertEquals(401, post(good, wrong));

		// With no secrets the payment servlet answers 401. The configuration servlet answers 500
		// in that case.
		host.callBackServlet.modified(Map.of());
		try {
			assertEquals(401, post(good));
		} finally {
			// storeCallbacks must stay on, because the storage tests read callbacks back from
			// Mongo.
			host.callBackServlet.modified(Map.of("hmac_secrets", TestHost.KEY, "storeCallbacks", "true"));
		}
	}

	@Test
	void successfulAuthorisationConfirmsThePayin() throws Exception {
		Order o = pendingOrder("PENDING_PAYMENT");
		// 1250 matches the order value 12.5 in minor units.
		assertEquals(200, post(TestHost.item("PSP-OK", "payin:acme:" + o.uuid, 1250, "AUTHORISATION", true,
				",\"cardBin\":\"411111\",\"cardSummary\":\"1111\",\"expiryDate\":\"03/2030\"")));

		assertEquals("PAID", o.status);
		Payin payin = o.getPayIn();
		// The transaction id is "ONLINE." plus the PSP reference.
		assertEquals("ONLINE.PSP-OK", payin.externalTransactionId);
		assertEquals("visa", payin.brand);
		// cardBin and cardSummary are joined with "...".
		assertEquals("411111...1111", payin.cardNumber);
		// "03/2030" is split at the slash into month and year.
		assertEquals("03", payin.expiryMonth);
		assertEquals("2030", payin.expireYear);
		assertEquals("acme", management.getCollection("AdyenCallbacks")
				.find(Filters.eq("notificationItems.NotificationRequestItem.pspReference", "PSP-OK")).first().get("tenant"));
	}

	@Test
	void payinSettlementFollowsTheOrderAndTheAmount() throws Exception {
		Order failing = pendingOrder("PENDING_PAYMENT");
		// TestHost.item always sends reason "Refused", which becomes the payin's error message.
		assertEquals(200, post(TestHost.item("PSP-F", "payin:acme:" + failing.uuid, 1250, "AUTHORISATION", false, "")));
		assertEquals("FAILED", failing.status);
		assertEquals("Refused", failing.getPayIn().errorMessage);

		// A FAILED order can still be paid by a later successful authorisation.
		Order retried = pendingOrder("FAILED");
		assertEquals(200, post(TestHost.item("PSP-R", "payin:acme:" + retried.uuid, 1250, "AUTHORISATION", true, "")));
		assertEquals("PAID", retried.status);

		Order tampered = pendingOrder("PENDING_PAYMENT");
		// 1000 does not match 1250, so the order stays pending and no transaction id is set.
		assertEquals(200, post(TestHost.item("PSP-T", "payin:acme:" + tampered.uuid, 1000, "AUTHORISATION", true, "")));
		assertEquals("PENDING_PAYMENT", tampered.status);
		assertNull(tampered.getPayIn().externalTransactionId);

		// An order that is already PAID is left alone by a second authorisation.
		Order paid = pendingOrder("PAID");
		assertEquals(200, post(TestHost.item("PSP-D", "payin:acme:" + paid.uuid, 1250, "AUTHORISATION", true, "")));
		assertNull(paid.getPayIn().externalTransactionId);
	}

	private static Object storedTenant(String psp) {
		Document stored = management.getCollection("AdyenCallbacks")
				.find(Filters.eq("notificationItems.NotificationRequestItem.pspReference", psp)).first();
		// Fails with the PSP reference as message instead of a NullPointerException on a missing
		// document.
		assertTrue(stored != null, psp);
		return stored.get("tenant");
	}

	@Test
	void storedCallbacksAreFiledUnderTheirTenant() throws Exception {
		// Ties stores ST9 and ST10 to tenant beta.
		management.getCollection("AdyenLegalEntity").insertOne(Document.parse(
				"{\"Tenant\":\"beta\",\"Stores\":[{\"Reference\":\"ST9\"},{\"Reference\":\"ST10\"}]}"));
		assertEquals(200, post(TestHost.item("PSP-S1", "acme:123", 100, "AUTHORISATION", true, "")));
		// A reference prefix "acme_offline" still files the callback under acme.
		assertEquals(200, post(TestHost.item("PSP-S2", "acme_offline:1", 100, "AUTHORISATION", true, "")));
		// This reference names no tenant, so store ST10 leads to beta.
		assertEquals(200, post(TestHost.item("PSP-S3", "ORDER-77", 100, "AUTHORISATION", true, ",\"store\":\"ST10\"")));
		// A batch mixing tenants acme and beta is stored without a tenant field.
		assertEquals(200, post(TestHost.item("PSP-S4", "acme:5", 100, "AUTHORISATION", true, ""),
				TestHost.item("PSP-S5", "beta:6", 100, "AUTHORISATION", true, "")));

		assertEquals("acme", storedTenant("PSP-S1"));
		assertEquals("acme", storedTenant("PSP-S2"));
		assertEquals("beta", storedTenant("PSP-S3"));
		assertFalse(management.getCollection("AdyenCallbacks")
				.find(Filters.eq("notificationItems.NotificationRequestItem.pspReference", "PSP-S4")).first().containsKey("tenant"));
	}
}
