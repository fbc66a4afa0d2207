/*
 * Describes one event in a sale-to-POI request: its name, time and details. Unknown JSON
 * properties are ignored.
 */
package com.dorritro.payments.adyen.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EventNotification {

	public String EventToNotify;
	public Date TimeStamp;
	public String EventDetails;

}
