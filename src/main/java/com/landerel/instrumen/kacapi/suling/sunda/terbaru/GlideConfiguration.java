/*
 * Configures Glide through a module that only sets a decoding preference and keeps Glide's default
 * components.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefers 4 bytes per pixel with alpha over the 2-byte RGB_565, trading memory for color
        // quality.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // Glide's default components are kept.
    }
}
