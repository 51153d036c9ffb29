// Stand-in for the card reader's SDK: a reader operation that ran out of time.
package com.newland.mtype;

public class ProcessTimeoutException extends RuntimeException {
	public ProcessTimeoutException(String message) {
		super(message);
	}
}
