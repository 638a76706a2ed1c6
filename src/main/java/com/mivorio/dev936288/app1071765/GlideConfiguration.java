package com.mivorio.dev936288.app1071765;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder glideBuilder) {
        // ARGB_8888 keeps full colour and alpha at four bytes per pixel.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
