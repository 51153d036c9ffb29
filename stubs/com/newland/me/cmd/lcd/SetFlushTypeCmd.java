// Stand-in for the card reader's SDK: the screen command that sets when drawing reaches the screen.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtypex.command.DeviceCommand;

public class SetFlushTypeCmd extends DeviceCommand {
	public SetFlushTypeCmd(FlushType flushType) {
	}
}
