/*
 * Checks the Adyen checkout session requests built by AdyenAdapter and by the ADYEN Payin. One
 * host is started before all tests and stopped after them. The Adyen endpoint it runs echoes each
 * posted body as Base64, so every test decodes getSessionData, getSdkData or the sessionData part
 * of direct_link back into JSON and asserts on the fields that were sent. Adapter tests set fields
 * and then call the create setter that posts. Payin tests pass an Order whose description carries
 * semicolon-separated key=value pairs to createDirectLink.
 */
package com.dorritro.payments.adyen.payin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dexels.navajo.document.Message;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.document.json.JSONTMLFactory;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.MappingException;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.payments.adyen.adapters.AdyenAdapter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.TestHost;

class CheckoutSessionsTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Shared by every test in the class, so a test that changes host state must restore it.
	 */
	private static Host host;

	@BeforeAll
	static void start() throws Exception {
		host = TestHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	/**
	 * Each test gets a fresh adapter for tenant acme, so fields set in one test never reach
	 * another. "adyen" is the resource name the adapter accepts; adapterRefusesWrongInput shows
	 * "other" is refused.
	 */
	private static AdyenAdapter adapter() throws Exception {
		Access access = new Access();
		access.setTenant("acme");
		AdyenAdapter adapter = new AdyenAdapter();
		adapter.load(access);
		adapter.setResource("adyen");
		return adapter;
	}

	/** What the Adyen stand-in received: it answers with the Base64 of the request body. */
	private static JsonNode sent(String base64) throws Exception {
		return MAPPER.readTree(Base64.getDecoder().decode(base64));
	}

	/** What the Adyen stand-in received for the payin's session, read back from its direct_link. */
	private static JsonNode sentBy(Payin payin) throws Exception {
		// Captures the quoted sessionData value; Base64 has no quote character, so [^"]* stops at
		// its end. If direct_link does not match, replaceFirst returns it unchanged and the Base64
		// decode fails. A null link throws NullPointerException.
		return sent(payin.direct_link.replaceFirst("^\\{ sessionData : \"([^\"]*)\".*$", "$1"));
	}

	private static Message splits(String json) throws Exception {
		// Parses a JSON array into a document whose top message is named "splits". The result is
		// the Message form that setSplitPayment and extraConfig take.
		return JSONTMLFactory.getInstance().parse(new StringReader(json), "splits").getMessage("splits");
	}

	@Test
	void onlineSessionIsPostedFromTheAdapterFields() throws Exception {
		AdyenAdapter adapter = adapter();
		adapter.setAmount(1250);
		adapter.setCurrency("EUR");
		adapter.setReference("acme:42");
		adapter.setCountryCode("NL");
		adapter.setCity("Utrecht");
		adapter.setStreet("Lauwersteeg");
		adapter.setHouseNumberOrName("9");
		adapter.setShopperEmail("a@b.example");
		adapter.setShopperReference("S1");
		adapter.setStorePaymentMethod(true);
		adapter.setStore("ST1");
		adapter.setAttemptAuthentication("always");
		adapter.setSplitPayment(splits("[{\"type\":\"BalanceAccount\",\"account\":\"BA1\",\"amount\":{\"value\":1000}}]"));
		adapter.setChargebackBehavior("deductFromOneBalanceAccount");
		// Every field is set before this setter, which posts the session; the asserts below expect
		// each of them in the body.
		adapter.setCreateOnlineSession(true);

		assertNotNull(adapter.getId());
		JsonNode body = sent(adapter.getSessionData());
		// The test never sets the merchant account, so the adapter supplies it on its own.
		assertEquals("AcmeECOM", body.get("merchantAccount").asText());
		// The value must go out as a JSON integer, not as a double or a string.
		assertTrue(body.get("amount").get("value").isInt());
		assertEquals(1250, body.get("amount").get("value").asInt());
		assertEquals("EUR", body.get("amount").get("currency").asText());
		assertEquals("acme:42", body.get("reference").asText());
		assertEquals("https://www.shop.example", body.get("returnUrl").asText());
		assertEquals("a@b.example", body.get("shopperEmail").asText());
		// The test never sets this model; it is only asserted.
		assertEquals("CardOnFile", body.get("recurringProcessingModel").asText());
		assertTrue(body.get("storePaymentMethod").asBoolean());
		assertEquals("ST1", body.get("store").asText());
		assertEquals(1000, body.get("splits").get(0).get("amount").get("value").asInt());
		assertEquals("deductFromOneBalanceAccount", body.get("platformChargebackLogic").get("behavior").asText());
		assertEquals("always", body.get("authenticationData").get("attemptAuthentication").asText());
		assertEquals("Lauwersteeg", body.get("billingAddress").get("street").asText());
		assertEquals("NL", body.get("billingAddress").get("country").asText());
	}

	@Test
	void posSessionIsPostedWithTheSetupToken() throws Exception {
		AdyenAdapter adapter = adapter();
		adapter.setSetupToken("TOKEN1");
		adapter.setStore("ST1");
		// Setting this flag posts the POS session with the setup token and store set above.
		adapter.setCreatePOSSession(true);

		JsonNode body = sent(adapter.getSdkData());
		assertEquals("TOKEN1", body.get("setupToken").asText());
		assertEquals("ST1", body.get("store").asText());
		assertEquals("AcmeECOM", body.get("merchantAccount").asText());
		assertNotNull(adapter.getInstallationId());
		assertTrue(adapter.getId().startsWith("PS"));
	}

	/**
	 * Amount 12.5 EUR is sent as value 1250, as asserted below.
	 */
	private static Order order(String description) {
		Order o = new Order();
		o.id = 12;
		o.uuid = "11111111-2222-3333-4444-555555555555";
		o.tenant = "acme";
		o.amount = 12.5;
		o.currency = "EUR";
		o.countryCode = "NL";
		o.description = description;
		o.sendukuPayAdapter = "sendukupay";
		return o;
	}

	private static Payin payin(String splits) throws Exception {
		Payin payin = Payin.getPayInFactory("ADYEN").getInstance(12, 3);
		payin.setTenant("acme");
		payin.extraConfig = splits(splits);
		return payin;
	}

	@Test
	void adyenPayinCreatesTheDirectLinkFromTheOrder() throws Exception {
		// The splits add up to the order amount: Commission 50 plus BalanceAccount 1200 gives
		// 1250.
		Payin payin = payin("[{\"type\":\"Commission\",\"amount\":{\"value\":50}},"
				+ "{\"type\":\"BalanceAccount\",\"account\":\"BA7\",\"amount\":{\"value\":1200}}]");
		// addressLine1 "Lauwersteeg 9" comes out split into street "Lauwersteeg" and
		// houseNumberOrName "9".
		payin.createDirectLink(order("shopperReference=S1;shopperEmail=a@b.example;shopperName=Ann;"
				+ "shopperStatement=Order 12;addressLine1=Lauwersteeg 9;addressCity=Utrecht;addressZip=3511;"
				+ "returnUrl=https://shop.example/r"));

		// The link must have exactly this shape and end in tenant acme. Group 1 is the echoed
		// body; group 2 is the session id, which must not be empty.
		Matcher link = Pattern.compile("\\{ sessionData : \"(.*)\", id : \"(.+)\", tenant : \"acme\"}").matcher(payin.direct_link);
		assertTrue(link.matches(), payin.direct_link);
		JsonNode body = sent(link.group(1));
		// The reference is "payin:acme:" followed by the order uuid.
		assertEquals("payin:acme:11111111-2222-3333-4444-555555555555", body.get("reference").asText());
		assertEquals(1250, body.get("amount").get("value").asInt());
		assertEquals("Lauwersteeg", body.get("billingAddress").get("street").asText());
		assertEquals("9", body.get("billingAddress").get("houseNumberOrName").asText());
		assertEquals("3511", body.get("billingAddress").get("postalCode").asText());
		assertEquals("https://shop.example/r", body.get("returnUrl").asText());
		assertEquals("Order 12", body.get("shopperStatement").asText());
		assertEquals(2, body.get("splits").size());
		JsonNode chargeback = body.get("platformChargebackLogic");
		assertEquals("deductFromOneBalanceAccount", chargeback.get("behavior").asText());
		// Both the target and the cost allocation account come from the BalanceAccount split's
		// account.
		assertEquals("BA7", chargeback.get("targetAccount").asText());
		assertEquals("BA7", chargeback.get("costAllocationAccount").asText());
	}

	@Test
	void payinWithoutBalanceAccountSplitLeavesChargebackToThePlatform() throws Exception {
		// With only a Commission split there is no balance account to charge, so the body leaves
		// platformChargebackLogic out.
		Payin payin = payin("[{\"type\":\"Commission\",\"amount\":{\"value\":50}}]");
		// The house number comes first here, yet the street is still found.
		payin.createDirectLink(order("shopperStatement=Order 12;addressLine1=62 Lyonsstreet"));
		JsonNode body = sentBy(payin);
		assertEquals("Lyonsstreet", body.get("billingAddress").get("street").asText());
		assertFalse(body.has("platformChargebackLogic"));
		assertEquals(1, body.get("splits").size());
	}

	@Test
	void payinWithoutShopperStatementGetsADirectLink() throws Exception {
		Payin payin = payin("[]");
		payin.createDirectLink(order("addressLine1=Lauwersteeg 9"));
		assertNotNull(payin.direct_link);
		assertFalse(sentBy(payin).has("shopperStatement"));
	}

	@Test
	void payinWithoutAddressGetsNoDirectLink() throws Exception {
		Payin payin = payin("[]");
		// Without addressLine1 no link is made; addressCity alone is not enough.
		payin.createDirectLink(order("shopperStatement=Order 12;addressCity=Utrecht"));
		assertNull(payin.direct_link);
	}

	@Test
	void adapterRefusesWrongInput() throws Exception {
		AdyenAdapter adapter = adapter();
		assertThrows(IllegalArgumentException.class, () -> adapter.setAmount(-1));
		assertThrows(IllegalArgumentException.class, () -> adapter.setResource("other"));
		Message notAnArray = NavajoFactory.getInstance().createMessage(NavajoFactory.getInstance().createNavajo(), "splits");
		// A plain message that is not an array is refused as splits.
		assertThrows(MappingException.class, () -> adapter.setSplitPayment(notAnArray));
	}
}
