// Stand-in for the card reader's SDK: the reader's answer to a command: a result, or the error it reported.
package com.newland.mtypex.protocol;

public class CommandResponse {
	private final Object result;
	private final RuntimeException error;

	public CommandResponse(Object result, RuntimeException error) {
		this.result = result;
		this.error = error;
	}

	public Object getResult() {
		return result;
	}

	public RuntimeException getError() {
		return error;
	}
}
