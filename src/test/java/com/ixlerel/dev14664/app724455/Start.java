package com.ixlerel.dev14664.app724455;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts one screen the way the launcher does, runs its looper, prints the visible texts of its
 * views and writes a PNG of its window to target/. Not part of the test suite; run it with
 * <pre>mvn -q test -Dtest=Start [-Dscreen=Audioplayer_1588742768_122bb414c8]</pre>
 * The screen is a class name of this package or a full class name; the default is the web screen.
 */
@RunWith(Start.Runner.class)
public class Start {

	/**
	 * Draws with Robolectric's native graphics where its native runtime has a library for this
	 * machine; elsewhere the legacy mode writes the PNG undrawn.
	 */
	public static class Runner extends RobolectricTestRunner {
		static {
			String os = System.getProperty("os.name").toLowerCase();
			os = os.startsWith("mac") ? "mac" : os.startsWith("win") ? "windows" : "linux";
			String arch = System.getProperty("os.arch").replace("amd64", "x86_64").replace("arm64", "aarch64");
			if (System.getProperty("robolectric.graphicsMode") == null
					&& Runner.class.getClassLoader().getResource("native/" + os + "/" + arch + "/") != null) {
				System.setProperty("robolectric.graphicsMode", GraphicsMode.Mode.NATIVE.name());
			}
		}

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Website_1588743008_95a22b0b13");
		if (name.indexOf('.') < 0) {
			name = Start.class.getPackage().getName() + "." + name;
		}
		Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), name);
		// bound services are the app's own, created as the system would
		System.setProperty("robolectric.bindRealServices", "true");
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		runStartedWork();

		View window = activity.getWindow().getDecorView();
		System.out.println(screen.getSimpleName() + " (" + window.getWidth() + "x" + window.getHeight() + ")");
		print(window, "");

		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target", screen.getSimpleName() + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: " + png.getAbsolutePath());
	}

	/**
	 * Runs the looper, and each work service (IntentService) the app starts, as the system would,
	 * until a second passes with nothing new started. The bound services run already.
	 */
	private static void runStartedWork() throws Exception {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 1000; ) {
			ShadowLooper.idleMainLooper();
			Intent started = app.getNextStartedService();
			if (started == null) {
				Thread.sleep(50);
				continue;
			}
			Class<?> type = Class.forName(started.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().startCommand(0, 1);
			}
			quietSince = System.currentTimeMillis();
		}
	}

	/** Visible text views with text, and the page of each web view, indented by depth. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			System.out.println(indent + "[page " + ((WebView) view).getUrl() + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
