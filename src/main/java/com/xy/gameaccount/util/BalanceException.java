/*
 * Checked exception that carries an integer code, set once at construction and read back through
 * getCode.
 */
package com.xy.gameaccount.util;

public class BalanceException extends Exception {
	private static final long serialVersionUID = 1L;
	
	protected int code;
	
	public BalanceException(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return this.code;
	}
}
