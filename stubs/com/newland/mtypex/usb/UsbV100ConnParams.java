// Stand-in for the card reader's SDK: reaching a reader over USB.
package com.newland.mtypex.usb;

import com.newland.mtype.DeviceConnParams;

public class UsbV100ConnParams implements DeviceConnParams {
}
