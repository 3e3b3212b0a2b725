package com.ixlerel.dev14664.app724455;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {

		// ARGB_8888 uses four bytes per pixel, keeping full colour and alpha.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
