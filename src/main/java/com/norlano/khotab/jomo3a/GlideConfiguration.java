/*
 * Makes Glide prefer full 32-bit ARGB_8888 bitmaps when decoding images, and adds no components of
 * its own.
 */
package com.norlano.khotab.jomo3a;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // This is a preference, so Glide may still decode to another format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // No components beyond Glide's own.
    }
}
