// Stand-in for the card reader's SDK: an event a reader reports.
package com.newland.mtype.event;

public interface DeviceEvent {
}
