/*
 * Header of a sale-to-POI request naming the message class, category, device and POI. Unknown JSON
 * properties are ignored.
 */
package com.dorritro.payments.adyen.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MessageHeader {
	public String MessageClass;
	public String MessageCategory;
	public String DeviceID;
	public String POIID;
}
