/*
 * Pairs a message header with an event notification in one request body. Unknown JSON properties
 * are ignored.
 */
package com.dorritro.payments.adyen.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SaleToPOIRequest {

	public MessageHeader MessageHeader;
	public EventNotification EventNotification;
}
