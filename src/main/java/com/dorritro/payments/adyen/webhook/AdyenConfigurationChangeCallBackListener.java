package com.dorritro.payments.adyen.webhook;

/**
 * Callback interface for configuration-change webhook notifications from Adyen.
 */
public interface AdyenConfigurationChangeCallBackListener {
  /**
   * Called when a webhook event is received.
   * 
   * @param data the raw JSON webhook event data from Adyen
   */
  void onReceive(String data);
}
