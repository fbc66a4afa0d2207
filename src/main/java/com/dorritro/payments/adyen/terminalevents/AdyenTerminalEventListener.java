/*
 * Callback through which each terminal response is handed to a listener.
 */
package com.dorritro.payments.adyen.terminalevents;

import com.dorritro.payments.adyen.api.AdyenTerminalResponse;

public interface AdyenTerminalEventListener {
	public void onMessage(AdyenTerminalResponse terminalResponse);
}
