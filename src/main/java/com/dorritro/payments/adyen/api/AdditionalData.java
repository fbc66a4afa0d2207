/*
 * Holds extra payment details from a notification item, such as card summary, BIN, expiry and
 * issuer country. Jackson skips unknown JSON properties when reading it.
 */
package com.dorritro.payments.adyen.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AdditionalData {
	public String hmacSignature;
	public String tenderReference;
	public String store;
	public String terminalId;
	public String cvcResult;
	public String cardSummary;
	public String cardHolderName;
	public String cardBin;
	public String expiryDate;
	public String paymentMethod;
	public String fundingSource;
	public String issuerCountry;
	public String avsResult;
}
