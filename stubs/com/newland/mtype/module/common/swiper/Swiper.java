// Stand-in for the card reader's SDK: the magnetic stripe reader.
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.Module;

public interface Swiper extends Module {
	ReadUmsSwiperResult readSwiperTrack(SwiperReadModel[] tracks, TrackSecurityPaddingType padding, int keyIndex, byte[] random,
			byte[] flowbcd, String model, byte[] extra);
}
