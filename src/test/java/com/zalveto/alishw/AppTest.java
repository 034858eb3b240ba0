/*
 * Robolectric tests of app wiring: the decode format Glide is set up with, and the track list
 * dropping its adapter when its activity is torn down.
 */
package com.zalveto.alishw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void glideModuleFromTheManifestPrefersArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reads Glide's decodeFormat field by reflection under that exact field name.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void trackListDropsItsAdapterWhenTheActivityGoes() {
        ActivityController<Audio465193> controller = Host.launch(Audio465193.class, AudioCacheService.class);
        DetachingRecyclerView list = controller.get().findViewById(R.id.track_list);
        assertNotNull(list.getAdapter());
        // Runs pause, stop and destroy in lifecycle order; the adapter only has to be gone once
        // destroy has run.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
