/*
 * Maps an incoming payment notification JSON onto public fields that Jackson fills by name. The
 * main method parses one fixed sample payload and prints the amount value of its first
 * notification item.
 */
package com.dorritro.payments.adyen.api;

import com.fasterxml.jackson.databind.ObjectMapper;

public class AdyenResponse {

	public boolean live;
	public NotificationItem[] notificationItems;
	
	
	public static void main(String [] args) throws Exception {
		String response = "{\"live\":\"false\",\"notificationItems\":[{\"NotificationRequestItem\":{\"additionalData\":{\"expiryDate\":\"02\\/2028\",\"cardSummary\":\"9999\",\"hmacSignature\":\"usELNyjDP7lXgKE47JytEfZYoEX5iZEf4+xQ7GPq\\/+M=\"},\"amount\":{\"currency\":\"EUR\",\"value\":5000},\"eventCode\":\"AUTHORISATION\",\"eventDate\":\"2024-08-22T14:16:51+02:00\",\"merchantAccountCode\":\"ExampleMerchantPOS\",\"merchantReference\":\"AB1D0BB5-4C73-484A-8349-F0E3E18F3B69\",\"operations\":[\"CANCEL\",\"CAPTURE\",\"REFUND\"],\"paymentMethod\":\"mc\",\"pspReference\":\"CWMJX2FTFSKQZ375\",\"reason\":\":9999:02\\/2028\",\"success\":\"true\"}}]}";
		ObjectMapper om = new ObjectMapper();
		// Jackson's default coercion turns the quoted "false" into the boolean live field.
		AdyenResponse ar = om.readValue( response.getBytes(),AdyenResponse.class);
		
		// Reads index 0 directly, so an empty or absent notificationItems array makes this line
		// throw.
		System.err.println("Amount: "+ar.notificationItems[0].NotificationRequestItem.amount.value);
	}
}
