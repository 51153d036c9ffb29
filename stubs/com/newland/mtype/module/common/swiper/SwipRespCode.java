// Stand-in for the card reader's SDK: the outcome of a swipe.
package com.newland.mtype.module.common.swiper;

public enum SwipRespCode {
	SUCCESS, FAILED
}
