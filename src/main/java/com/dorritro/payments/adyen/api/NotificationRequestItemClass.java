/*
 * Carries one payment notification: event code, amount, merchant and PSP references, reason,
 * success flag and extra card data. The payin listener reads these fields to update ledger payins.
 */
package com.dorritro.payments.adyen.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NotificationRequestItemClass {
	public AdditionalData additionalData;
	public Amount amount;
	public String eventCode;
	public Date eventDate;
	public String merchantAccountCode;
	public String [] operations;
	public String merchantReference;
	public String paymentMethod;
	public String pspReference;
	public String reason;
	public boolean success; 
}
