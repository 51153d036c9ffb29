// Stand-in for the card reader's SDK: the security module: device identity, KSNs, device authentication.
package com.newland.mtype.module.common.security;

import com.newland.mtype.Module;

public interface SecurityModule extends Module {
	GetDeviceInfo getDeviceInfo();

	/** @return the reader's answer to the host's random */
	AuthorizeDeviceResponse authorizeDevice(byte[] random);
}
