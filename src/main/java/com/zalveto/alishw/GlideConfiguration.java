/*
 * Glide module that makes Glide prefer the ARGB_8888 decode format for bitmaps and registers no
 * extra components.
 */
package com.zalveto.alishw;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{

    @Override
    public final void applyOptions( final Context context, final GlideBuilder builder )
    {
        // ARGB_8888 stores four bytes per pixel, with full color and alpha.
        builder.setDecodeFormat( com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888 );
    }

    @Override
    public final void registerComponents( final Context context, final Glide glide )
    {
    }
}
