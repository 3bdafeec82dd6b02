package com.lorvivex.murottalalquran30juz;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Prefers ARGB_8888 decoding, which uses 4 bytes per pixel, twice RGB_565.
 */
public class GlideConfiguration implements GlideModule {

	@Override
	public final void a(GlideBuilder builder) {
			builder.g = DecodeFormat.PREFER_ARGB_8888;
	}}
