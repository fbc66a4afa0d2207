/*
 * Checks Utils.validateHmacSignature for a fixed hex key and payload. A signature computed outside
 * Java passes, one with its first character changed fails, and a null signature gives false.
 */
package com.dorritro.payments.adyen.webhook;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UtilsTest {

	private static final String KEY = "44782DEF547AAA06C910C43932B1EB0C71FC68D9D0C057550C48EC2ACF6BA056";
	/**
	 * Colon-joined in the order TestHost.item signs: PSP reference, empty field, merchant account,
	 * reference, value, currency, event code, success.
	 */
	private static final byte[] PAYLOAD = "PSP123::AcmeECOM:acme:42:1000:EUR:AUTHORISATION:true"
			.getBytes(StandardCharsets.UTF_8);

	@Test
	void hmacSignatureIsCheckedAgainstKeyAndPayload() throws Exception {
		// computed with: openssl dgst -sha256 -mac HMAC -macopt hexkey:KEY -binary | base64
		assertTrue(Utils.validateHmacSignature(KEY, "yxtGgxuD1VmF8Ry6++9tC+Xw5QUTNvY7kWs4Z9vC+1o=", PAYLOAD));
		assertFalse(Utils.validateHmacSignature(KEY, "zxtGgxuD1VmF8Ry6++9tC+Xw5QUTNvY7kWs4Z9vC+1o=", PAYLOAD));
		assertFalse(Utils.validateHmacSignature(KEY, null, PAYLOAD));
	}
}
