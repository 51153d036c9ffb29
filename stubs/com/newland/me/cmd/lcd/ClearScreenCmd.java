// Stand-in for the card reader's SDK: the screen command that clears the screen.
package com.newland.me.cmd.lcd;

import com.newland.mtypex.command.DeviceCommand;

public class ClearScreenCmd extends DeviceCommand {
}
