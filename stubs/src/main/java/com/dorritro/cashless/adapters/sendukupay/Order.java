// Stand-in for the senduku cashless platform's Order: what a customer pays for, and its payin.
package com.dorritro.cashless.adapters.sendukupay;

public class Order {

	public int id;
	public String uuid;
	public String tenant;
	public String status;
	public String description;
	public double amount;
	public double value;
	public String currency;
	public String countryCode;
	public Object sendukuPayAdapter;
	private Payin payIn;

	public Payin getPayIn() {
		return payIn;
	}

	public void setPayIn(Payin payIn) {
		this.payIn = payIn;
	}

	/** The adapter the order came through. */
	public Object getMySendukuPayAdapter() {
		return sendukuPayAdapter;
	}
}
