package com.norlano.khotab.jomo3a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: opens the app as a device would (Device plays the device's part), prints
 * what the screen shows and writes a screenshot to target/screenshot.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Audio71344 screen = new Device().launch();
		System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); ++i)
			System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
		System.out.println("Track: " + text(screen, R.id.track_title));
		System.out.println("Time: " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
		System.out.println("Shows: " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));

		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static CharSequence text(Audio71344 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}
}
