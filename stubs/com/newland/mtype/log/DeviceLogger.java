// Stand-in for the card reader's SDK: its logger.
package com.newland.mtype.log;

public interface DeviceLogger {
	void debug(String msg);
}
