// Stand-in for the card reader's SDK: which tracks to read.
package com.newland.mtype.module.common.swiper;

public enum SwiperReadModel {
	READ_FIRST_TRACK, READ_SECOND_TRACK, READ_THIRD_TRACK
}
