// Stand-in for the system's wallpaper surface. Robolectric attaches no wallpaper engine to a
// window, so this shadow of WallpaperService.Engine hands the engine a SurfaceHolder whose canvas
// draws into a Bitmap, and answers the desired minimum height from that Bitmap.
package jp.zenberen.android.NavyPioneerLiveWallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
	/** The surface's pixels; SurfaceHolder.setFixedSize gives it another size. */
	public Bitmap bitmap = Bitmap.createBitmap(480, 860, Bitmap.Config.ARGB_8888);

	private final SurfaceHolder holder = new SurfaceHolder() {
		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Canvas lockCanvas() { return new Canvas(bitmap); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public void unlockCanvasAndPost(Canvas canvas) {}
		public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		public Surface getSurface() { return null; }
	};

	@Implementation
	protected SurfaceHolder getSurfaceHolder() {
		return holder;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return bitmap.getHeight();
	}
}
