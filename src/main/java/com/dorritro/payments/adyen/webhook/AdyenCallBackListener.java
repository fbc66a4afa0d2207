package com.dorritro.payments.adyen.webhook;

import com.dorritro.payments.adyen.api.NotificationRequestItemClass;

public interface AdyenCallBackListener {

  /**
   * Called when a payment authorisation notification is received.
   *
   * @param data parsed payment notification
   */
  void onPaymentAuthorisation(NotificationRequestItemClass data);

  void onPaymentSucceeded(NotificationRequestItemClass data);

  void onPaymentFailed(NotificationRequestItemClass data);

  void onCancellation(NotificationRequestItemClass data);

  void onPaymentAuthorisationFailed(NotificationRequestItemClass notificationRequestItemClass);

  void onRefund(NotificationRequestItemClass notificationRequestItemClass);

  /**
   * Called when a dispute notification is received. Default is a no-op;
   * override to handle disputes.
   *
   * @param rawItemJson the dispute notification payload as JSON
   */
  default void onDispute(String rawItemJson) {
    // no-op default
  }

  /**
   * Called when a report-available notification is received. Default is a
   * no-op; override to handle it.
   *
   * @param rawItemJson the report-available payload as JSON
   */
  default void onReportAvailable(String rawItemJson) {
    // no-op default
  }

}
