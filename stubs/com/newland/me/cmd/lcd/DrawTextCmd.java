// Stand-in for the card reader's SDK: the screen command that draws text.
package com.newland.me.cmd.lcd;

import com.newland.mtypex.command.DeviceCommand;

public class DrawTextCmd extends DeviceCommand {
	public final String text;

	public DrawTextCmd(String text) {
		this.text = text;
	}
}
