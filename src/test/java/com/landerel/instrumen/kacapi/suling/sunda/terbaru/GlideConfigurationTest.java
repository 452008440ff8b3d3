/*
 * Checks that Glide.get on the test application picks up the app's Glide module, which is expected
 * to set ARGB_8888 decoding.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide 3 keeps the format in a private field; without the module it is PREFER_RGB_565.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
