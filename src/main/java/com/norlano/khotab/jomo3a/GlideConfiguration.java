package com.norlano.khotab.jomo3a;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes bitmaps at four bytes per pixel, trading memory for colour depth.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
