/*
 * Checks that Glide, with the app's configuration, decodes an opaque image as ARGB_8888. An 8x8
 * JPEG is made in memory with ImageIO, loaded as a bitmap into a SimpleTarget, and the main looper
 * is idled until the target receives it.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideDecodesAnOpaqueImageAtFourBytesPerPixel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without the app's module Glide would decode this opaque JPEG as RGB_565.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// A one-element array lets the anonymous target hand the bitmap back to the test.
		final Bitmap[] decoded = new Bitmap[1];

		Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
				decoded[0] = bitmap;
			}
		});
		// Glide decodes off the main thread and delivers on the main looper, so the loop idles it
		// up to 1000 times, 10 ms apart, about ten seconds.
		for (int i = 0; decoded[0] == null && i < 1000; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertNotNull(decoded[0]);
		assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
	}
}
