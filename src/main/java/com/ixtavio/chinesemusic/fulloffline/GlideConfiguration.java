package com.ixtavio.chinesemusic.fulloffline;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder) {
		// ARGB_8888 keeps 8 bits per channel, including alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
