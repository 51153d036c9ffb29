// Stand-in for the card reader's SDK: a module that sends commands to the reader over a channel and reads the answers.
package com.newland.mtypex;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.command.DeviceCommand;
import com.newland.mtypex.protocol.CommandResponse;

import java.util.concurrent.TimeUnit;

public abstract class AbstractModule {
	private static final long DEFAULT_TIMEOUT_SECONDS = 30;
	private final DeviceChannel channel;

	protected AbstractModule(DeviceChannel channel) {
		this.channel = channel;
	}

	/** @return the command's result; a failed command throws */
	public Object execute(DeviceCommand cmd) {
		return execute(cmd, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
	}

	public Object execute(DeviceCommand cmd, long timeout, TimeUnit unit) {
		return checkResponse(channel.transmit(cmd, timeout, unit));
	}

	/** runs cmd on its own thread and hands the event converter makes of the answer to l */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void executeAsync(final DeviceCommand cmd, final long timeout, final TimeUnit unit, final DeviceEventListener l,
			final DeviceSupport.EventConverter converter) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				l.onEvent(converter.toDeviceEvent(channel.transmit(cmd, timeout, unit)), null);
			}
		}).start();
	}

	public Object checkResponse(CommandResponse response) {
		if (response.getError() != null) {
			throw response.getError();
		}
		return response.getResult();
	}
}
