// Stand-in for the card reader's SDK: a command sent to the reader.
package com.newland.mtypex.command;

public abstract class DeviceCommand {
}
