// Stand-in for the card reader's SDK: how to reach a reader (Bluetooth or USB).
package com.newland.mtype;

public interface DeviceConnParams {
}
