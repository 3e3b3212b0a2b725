/*
 * Checks that the Glide module declared in the manifest sets the ARGB_8888 decode format, reading
 * Glide's private decodeFormat field by reflection.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void manifestModuleSetsDecodeFormat() throws Exception {
		// Glide.get builds the singleton on first use, which applies the manifest's modules.
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		// Glide's own default is PREFER_RGB_565
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
	}
}
