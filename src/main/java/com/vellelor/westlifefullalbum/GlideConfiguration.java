/*
 * A Glide module that tells Glide to decode bitmaps as ARGB_8888, which uses four bytes per pixel
 * and keeps alpha.
 */
package com.vellelor.westlifefullalbum;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule
{

    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Decode images in ARGB_8888
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Adds no components, so Glide's defaults stay in place.
     */
    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
