// Stand-in for the card reader's SDK: the event of a closed link.
package com.newland.mtype;

import com.newland.mtype.event.DeviceEvent;

public class ConnectionCloseEvent implements DeviceEvent {
}
