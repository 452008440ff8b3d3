package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import com.bumptech.glide.f_2;

/**
 * Sets the decode format Glide uses for images.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 spends more memory per bitmap in exchange for full colour and alpha.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
