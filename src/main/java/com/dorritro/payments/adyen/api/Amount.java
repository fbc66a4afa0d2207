/*
 * Carries a payment amount as an integer value plus a currency code.
 */
package com.dorritro.payments.adyen.api;

public class Amount {
	public int value;
	public String currency;
}
