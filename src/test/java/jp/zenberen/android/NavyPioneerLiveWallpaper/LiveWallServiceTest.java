/*
 * Robolectric tests of the wallpaper engine. Before each test, the service hands out an engine
 * whose ShadowWallpaperEngine surface is a 720x1280 Bitmap that keeps every frame. The tests drive
 * visibility, taps and preference changes, then check sampled pixels or the activity started.
 */
package jp.zenberen.android.NavyPioneerLiveWallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallServiceTest {
	static final int DIAL = 0xFFEEE8D5, HOUR = 0xFFD32F2F, MINUTE = 0xFF2E7D32, SECOND = 0xFF1565C0;
	WallpaperService.Engine engine;
	Bitmap screen;

	/** The engine that the system takes from the service, on a 720x1280 surface. */
	@Before
	public void startEngine() {
		engine = Robolectric.setupService(LiveWallService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		holder.setFixedSize(720, 1280);
		// Read only after setFixedSize, which replaces the shadow's Bitmap; read earlier, it would
		// be the old 480x860 one.
		screen = ((ShadowWallpaperEngine) Shadow.extract(engine)).bitmap;
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
	}

	/**
	 * Compares each 8-bit channel with a slack of 12. For example, 0xFFD32F2F passes against
	 * 0xFFD0302F, whose red differs by 3.
	 */
	static void assertColor(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8) {
			assertEquals(Integer.toHexString(actual), expected >>> shift & 0xFF, actual >>> shift & 0xFF, 12);
		}
	}

	@Test
	public void drawsTheHandsAtTheTimeItReadsWhileVisible() {
		TimeZone zone = TimeZone.getDefault();
		// A zone in which it is 3:00:00 now: the hour hand points right, the others up.
		TimeZone.setDefault(new SimpleTimeZone((int) (3 * 3600000L - System.currentTimeMillis() % 86400000L), "3:00"));
		try {
			engine.onVisibilityChanged(true);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertColor(DIAL, screen.getPixel(400, 800));
		assertColor(Color.BLACK, screen.getPixel(600, 1000));
		assertColor(HOUR, screen.getPixel(233 + 60, 397));
		assertColor(MINUTE, screen.getPixel(233, 396 - 100));
		assertColor(SECOND, screen.getPixel(231, 489 - 60));

		// Red marks the frame as stale. The dial is back after 16 ms, so a visible engine redraws
		// by itself within that time.
		screen.eraseColor(Color.RED);
		ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		assertColor(DIAL, screen.getPixel(400, 800));

		// Once the engine is hidden, 100 ms leaves the red untouched.
		engine.onVisibilityChanged(false);
		screen.eraseColor(Color.RED);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertColor(Color.RED, screen.getPixel(400, 800));
	}

	@Test
	public void tapInTheSquareAroundTheWatchCentreOpensTheWatchScreen() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The square reaches 75 px on each side of (240, 430). A tap 76 px right starts nothing;
		// one 75 right and 75 below opens the watch.
		engine.onCommand(WallpaperManager.COMMAND_TAP, 240 + 76, 430, 0, null, false);
		assertNull(app.getNextStartedActivity());

		engine.onCommand(WallpaperManager.COMMAND_TAP, 240 + 75, 430 + 75, 0, null, false);
		Intent started = app.getNextStartedActivity();
		assertEquals(NavyPioneerLiveWallActivity.class.getName(), started.getComponent().getClassName());
		// A service is not an Activity context, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** Picks an entry of a setting on the settings screen, as its list dialog does. */
	static void choose(PreferenceActivity settings, int key, int entry) {
		((ListPreference) settings.findPreference(settings.getString(key))).setValueIndex(entry);
	}

	@Test
	public void settingsScreenPlacesSizesAndBacksTheRunningWatch() {
		// Each pixel check follows its choice with no looper idling, so the running engine redraws
		// on the preference change itself.
		PreferenceActivity settings = Robolectric.buildActivity(LiveWallSettings.class).setup().get();
		assertColor(Color.BLACK, screen.getPixel(600, 1000));
		// Entry 1 of preference_key4 turns (600, 1000) from black to white.
		choose(settings, R.string.preference_key4, 1);
		assertColor(Color.WHITE, screen.getPixel(600, 1000));

		assertColor(DIAL, screen.getPixel(400, 800));
		// Entry 0 of preference_key3 moves the dial off (400, 800) onto (200, 400), and entry 4 of
		// preference_key then moves it to cover (200, 1200).
		choose(settings, R.string.preference_key3, 0);
		assertColor(Color.WHITE, screen.getPixel(400, 800));
		assertColor(DIAL, screen.getPixel(200, 400));

		choose(settings, R.string.preference_key, 4);
		assertColor(Color.WHITE, screen.getPixel(200, 400));
		assertColor(DIAL, screen.getPixel(200, 1200));
	}
}
