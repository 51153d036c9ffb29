// Stand-in for the card reader's SDK: the screen command that sets a colour.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtypex.command.DeviceCommand;

public class SetColorCmd extends DeviceCommand {
	public final Color color;
	/** 0x00 normal words, 0x01 reversed words, 0x02 reversed background */
	public final byte which;

	public SetColorCmd(Color color, byte which) {
		this.color = color;
		this.which = which;
	}
}
