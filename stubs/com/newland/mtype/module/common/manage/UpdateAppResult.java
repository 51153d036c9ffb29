// Stand-in for the card reader's SDK: the answer to a firmware update step.
package com.newland.mtype.module.common.manage;

public class UpdateAppResult {
	private final UpdateAppRespCode code;

	public UpdateAppResult(UpdateAppRespCode code) {
		this.code = code;
	}

	public UpdateAppRespCode getCode() {
		return code;
	}
}
