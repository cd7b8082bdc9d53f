package com.calterex.mesh;

class CryptoException extends Exception {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new CryptoException instance with the given message.
	 * 
	 * @param message The description of the error that occurred.
	 */
	public CryptoException(String message) {
		
		super(message);
	}
}
