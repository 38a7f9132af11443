package com.message.net;

/**
 * Failure of a request to the messaging connection.
 */
public class KMsgException extends Exception {
	private static final long serialVersionUID = 1L;

	public KMsgException() {
		super();
	}

	public KMsgException(String message) {
		super(message);
	}
}
