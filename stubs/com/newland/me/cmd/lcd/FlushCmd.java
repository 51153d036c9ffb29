// Stand-in for the card reader's SDK: the screen command that shows what was drawn.
package com.newland.me.cmd.lcd;

import com.newland.mtypex.command.DeviceCommand;

public class FlushCmd extends DeviceCommand {
}
