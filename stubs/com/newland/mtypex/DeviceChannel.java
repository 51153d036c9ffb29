// Stand-in for the card reader's SDK: the link commands travel over to the reader.
package com.newland.mtypex;

import com.newland.mtypex.command.DeviceCommand;
import com.newland.mtypex.protocol.CommandResponse;

import java.util.concurrent.TimeUnit;

public interface DeviceChannel {
	/** sends cmd and waits up to timeout for the reader's answer */
	CommandResponse transmit(DeviceCommand cmd, long timeout, TimeUnit unit);
}
