// Stand-in for the senduku TinyLedger's LedgerStoreException.
package com.dorritro.cashless.tinyledger;

public class LedgerStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public LedgerStoreException(String message) {
		super(message);
	}
}
