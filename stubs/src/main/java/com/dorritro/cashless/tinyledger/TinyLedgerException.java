// Stand-in for the senduku TinyLedger's TinyLedgerException.
package com.dorritro.cashless.tinyledger;

public class TinyLedgerException extends Exception {

	private static final long serialVersionUID = 1L;

	public TinyLedgerException(String message) {
		super(message);
	}
}
