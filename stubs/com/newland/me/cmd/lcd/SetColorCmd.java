// Stand-in for the card reader's SDK: the screen command that sets a colour.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtypex.command.DeviceCommand;

public class SetColorCmd extends DeviceCommand {
	/** which: 0x00 normal words, 0x01 reversed words, 0x02 reversed background */
	public SetColorCmd(Color color, byte which) {
	}
}
