// Stand-in for the card reader's SDK: how track data is padded before encryption.
package com.newland.mtype.module.common.swiper;

public enum TrackSecurityPaddingType {
	NONE
}
