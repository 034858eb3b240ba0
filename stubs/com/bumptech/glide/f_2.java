/*
 * Stand-in for the builder of the app's obfuscated copy of Glide, which cannot be had: modules set
 * its fields before Glide is built. Only the decode format field is kept.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
