/*
 * Declares a runnable entry point whose main method does nothing and returns immediately.
 */
package com.dorritro.payments.adyen;

public class Test {
	
	public static void main(String[] args) throws Exception {
	}

}
