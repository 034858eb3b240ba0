/*
 * Stand-in for the module interface of the app's obfuscated copy of Glide, which cannot be had:
 * Glide calls a(builder) on each module that the manifest registers, before it builds itself.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
