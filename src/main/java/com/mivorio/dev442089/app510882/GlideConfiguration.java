/*
 * Glide module that makes images decode to 32-bit ARGB_8888 bitmaps by preference and registers no
 * extra components.
 */
package com.mivorio.dev442089.app510882;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty: no custom loaders or decoders are added.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
