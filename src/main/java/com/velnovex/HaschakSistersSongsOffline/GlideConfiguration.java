/*
 * Glide module that only makes image decoding prefer ARGB_8888 and adds no components of its own.
 */
package com.velnovex.HaschakSistersSongsOffline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder) {
		// Decode images as ARGB_8888.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default components.
	 */
	@Override
	public final void registerComponents(final Context context, final Glide glide) {
	}
}
