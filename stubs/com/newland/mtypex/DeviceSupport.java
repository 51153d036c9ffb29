// Stand-in for the card reader's SDK: turning a reader's answer into an event.
package com.newland.mtypex;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtypex.protocol.CommandResponse;

public class DeviceSupport {
	public interface EventConverter {
		DeviceEvent toDeviceEvent(CommandResponse response);
	}
}
