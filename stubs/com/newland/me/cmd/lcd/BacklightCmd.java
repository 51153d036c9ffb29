// Stand-in for the card reader's SDK: the screen command that turns the backlight on or off.
package com.newland.me.cmd.lcd;

import com.newland.mtypex.command.DeviceCommand;

public class BacklightCmd extends DeviceCommand {
	public BacklightCmd(boolean on) {
	}
}
