package jp.zenberen.android.NavyPioneerLiveWallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program on Robolectric, its host here, and saves what it shows: the watch screen as
 * the launcher opens it (target/watch.png) and the live wallpaper as the system runs it
 * (target/wallpaper.png). An example, not a test: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class, qualifiers = "w480dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The watch ticks every 15 ms; with the choreographer paused the looper can go idle.
		ShadowChoreographer.setPaused(true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		NavyPioneerLiveWallActivity watch = Robolectric.buildActivity(NavyPioneerLiveWallActivity.class, launch)
				.setup().get();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		View screen = watch.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		save(shot, "target/watch.png");

		// The system binds the service, takes its engine and hands it a surface.
		WallpaperService.Engine engine = Robolectric.setupService(LiveWallService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		holder.setFixedSize(720, 1280);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
		engine.onVisibilityChanged(true);
		save(((ShadowWallpaperEngine) Shadow.extract(engine)).bitmap, "target/wallpaper.png");
		engine.onVisibilityChanged(false);
	}

	private static void save(Bitmap picture, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(new File(path).getAbsolutePath());
	}
}
