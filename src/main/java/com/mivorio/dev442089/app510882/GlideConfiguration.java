package com.mivorio.dev442089.app510882;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Decode images in full 32-bit ARGB, trading memory for colour quality.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
