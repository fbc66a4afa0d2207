/*
 * Wraps exactly one notification request item as its only field.
 */
package com.dorritro.payments.adyen.api;

public class NotificationItem {
	public NotificationRequestItemClass NotificationRequestItem;
}
