// Stand-in for the card reader's SDK: the screen command that sets how text is shown.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtypex.command.DeviceCommand;

public class SetDisplayTypeCmd extends DeviceCommand {
	public SetDisplayTypeCmd(DispType dispType) {
	}
}
