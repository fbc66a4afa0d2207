// Stand-in for the senduku cashless platform's Payin: one payment into a wallet for an order,
// made by the factory registered for its payin type.
package com.dorritro.cashless.adapters.sendukupay;

import com.dexels.navajo.document.Message;
import com.dorritro.cashless.api.PayInFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Payin {

	private static final Map<String, PayInFactory> PAYIN_TYPES = new ConcurrentHashMap<>();

	public int order_id;
	public int wallet_id;
	public String type;
	public String tenant;
	public String status;
	public String direct_link;
	public Message extraConfig;
	public String externalTransactionId;
	public String brand;
	public String cardNumber;
	public String country;
	public String fundingSource;
	public String cardHolderName;
	public String terminalId;
	public String store;
	public String expiryMonth;
	public String expireYear;
	public String errorCode;
	public String errorMessage;

	public Payin(int order_id, int wallet_id, String type) {
		this.order_id = order_id;
		this.wallet_id = wallet_id;
		this.type = type;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public static void addPayInType(String type, PayInFactory factory) {
		PAYIN_TYPES.put(type, factory);
	}

	public static PayInFactory getPayInFactory(String type) {
		return PAYIN_TYPES.get(type);
	}

	/** Sets direct_link: where the customer goes to pay this order. */
	public abstract void createDirectLink(Order o);
}
