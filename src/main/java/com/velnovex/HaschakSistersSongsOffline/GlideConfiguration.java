package com.velnovex.HaschakSistersSongsOffline;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

	/**
	 * Sets this one builder option and leaves every other setting unchanged.
	 */
	@Override
	public final void a(final f_2 builder) {
		// Decode images as ARGB_8888.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
