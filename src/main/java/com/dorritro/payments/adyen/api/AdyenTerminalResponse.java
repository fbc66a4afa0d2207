/*
 * Maps a terminal message JSON whose top-level key is SaleToPOIRequest. The main method parses a
 * sample event notification and prints its header's POIID.
 */
package com.dorritro.payments.adyen.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Any top-level keys other than SaleToPOIRequest are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AdyenTerminalResponse {

	
	/**
	 * The field name matches the capitalised JSON key exactly, which is how Jackson binds it
	 * without an annotation.
	 */
	public SaleToPOIRequest SaleToPOIRequest;
	
	
	public static void main(String [] args) throws Exception {
		ObjectMapper om = new ObjectMapper();
		String payload = "{\"SaleToPOIRequest\":{\"MessageHeader\":{\"DeviceID\":\"758294605\",\"MessageCategory\":\"Event\",\"MessageClass\":\"Event\",\"MessageType\":\"Notification\",\"POIID\":\"S1F2L-000158225112459\",\"ProtocolVersion\":\"3.0\",\"SaleID\":\"N\\/A\"},\"EventNotification\":{\"EventToNotify\":\"NetworkDisconnected\",\"TimeStamp\":\"2025-11-04T08:25:51.750Z\",\"EventDetails\":\"message=Terminal S1F2L-000158225112459 disconnected\"}}}\n";
		AdyenTerminalResponse response = om.readValue(payload.getBytes(), AdyenTerminalResponse.class);
		// No toString override is shown here, so this prints the default Object form.
		System.err.println("response: "+response);
		System.err.println("-> "+response.SaleToPOIRequest.MessageHeader.POIID);
	}

}
