package com.zalveto.alishw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.pm.PackageManager;
import android.os.Bundle;
import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void glideModuleFromTheManifestPrefersArgb8888() throws Exception {
        Bundle meta = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(
                "com.zalveto.alishw", PackageManager.GET_META_DATA).metaData;
        f_2 builder = new f_2();
        for (String key : meta.keySet()) {
            if ("GlideModule".equals(meta.getString(key))) {
                ((a) Class.forName(key).getDeclaredConstructor().newInstance()).a(builder);
            }
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }

    @Test
    public void trackListDropsItsAdapterWhenTheActivityGoes() {
        ActivityController<Audio465193> controller = Host.launch(Audio465193.class, AudioCacheService.class);
        DetachingRecyclerView list = controller.get().findViewById(R.id.track_list);
        assertNotNull(list.getAdapter());
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
