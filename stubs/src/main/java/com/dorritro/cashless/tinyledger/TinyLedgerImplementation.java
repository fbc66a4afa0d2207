// Stand-in for the senduku TinyLedger: orders in memory, payins settled against their order.
package com.dorritro.cashless.tinyledger;

import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TinyLedgerImplementation {

	public static final String PENDING_PAYMENT = "PENDING_PAYMENT";
	public static final String PAID = "PAID";
	public static final String FAILED = "FAILED";

	private final Map<String, Order> orders = new ConcurrentHashMap<>();

	public void storeOrderState(Order o, String state) throws LedgerStoreException {
		if (o.uuid == null) {
			throw new LedgerStoreException("Order " + o.id + " has no uuid");
		}
		o.status = state;
		orders.put(o.uuid, o);
	}

	public Order findOrder(String uuid) {
		return orders.get(uuid);
	}

	public void confirmPayIn(Payin payin) throws TinyLedgerException {
		settle(payin, PAID);
	}

	public void failedPayin(Payin payin) throws TinyLedgerException {
		settle(payin, FAILED);
	}

	private synchronized void settle(Payin payin, String state) throws TinyLedgerException {
		Order order = orders.values().stream().filter(o -> o.id == payin.order_id).findFirst()
				.orElseThrow(() -> new TinyLedgerException("No order " + payin.order_id + " for payin"));
		if (!PENDING_PAYMENT.equals(order.status)) {
			throw new TinyLedgerException("Order " + order.id + " is " + order.status + ", not " + PENDING_PAYMENT);
		}
		payin.status = state;
		order.setPayIn(payin);
		order.status = state;
	}
}
