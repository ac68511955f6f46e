/*
 * Runs a live wallpaper that draws an analog watch: a dial image with second, hour and minute
 * hands rotated from the current time, over a black, white or picture background. The service
 * creates a LiveEngine, which loads its settings and bitmaps from shared preferences in its
 * constructor and again on every preference change. The engine then redraws through drawFrame
 * about every 16 ms while visible, using the shared Handler. Each frame with a canvas records a
 * tap box around the watch in the service's msx/msy/mex/mey fields, and onCommand reads them to
 * open NavyPioneerLiveWallActivity when a tap lands inside.
 */
package jp.zenberen.android.NavyPioneerLiveWallpaper;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LiveWallService extends WallpaperService {
	/**
	 * Single Handler shared with the engine: drawFrame posts drawRunnable on it and the lifecycle
	 * callbacks remove it.
	 */
	private final Handler mHandler = new Handler();
	public  static final String SHARED_PREFS_NAME="jp.zenberen.android.navypioneerlivewallpaper";
	/**
	 * Tap box corners, written by drawFrame and read by onCommand.
	 */
	private int msx=0,msy=0,mex=0,mey=0,mnowmodel=0;
	private int mydpi=160;
	private float myscale=1;
	@Override
	public Engine onCreateEngine () {
	//画面のdpi取得、拡大率設定	
     DisplayMetrics dispMetrics = getBaseContext().getResources().getDisplayMetrics();
     mydpi = dispMetrics.densityDpi;
     myscale=dispMetrics.density;
     // myscale ends up 1 whatever the density, so each "*myscale" below leaves values unchanged
     // and wsize/myscale equals wsize.
     myscale=1;
     return new LiveEngine(this);
	}
	public void openWatchScreen() {
		// open the watch screen
		Intent towatch=new Intent(getApplicationContext(), NavyPioneerLiveWallActivity.class);
		// NEW_TASK is required because startActivity is called from a service context rather than
		// an activity.
		towatch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(towatch);   
	       
	      }
	 public class LiveEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		 LiveWallService lws;
		private List<Bitmap>iday=new ArrayList<Bitmap>();
		 // 表示画像
		private Bitmap image;
		private Bitmap ih;
		private Bitmap im;
		private Bitmap ix;
		private Bitmap it;
		private Bitmap bgn;
		private int x = 0, y = 0, vx = 10, vy = 10;
		private int wvalign;
		private int walign;
		/**
		 * Scale factor for the dial and hands, parsed from preferences with default 1.
		 */
		private float wsize;
		private int wmodel;
		/**
		 * Background choice: 1 is white, 2 to 6 draw the decoded picture, and any other value is
		 * black.
		 */
		private int wbg;
		private int width, height;
		private int apilevel=0;
		private int asw=0,ash=0;
		private boolean visible;
		//コンストラクタ
		public LiveEngine(LiveWallService ilws){
			super();
			lws=ilws;
			BitmapFactory.Options boptions=new BitmapFactory.Options();
			// ARGB_4444 keeps the second hand's transparency at two bytes per pixel instead of
			// four.
			boptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
			DisplayMetrics dm = getResources().getDisplayMetrics(); 
			boptions.inDensity = dm.densityDpi;
			it = BitmapFactory.decodeResource(getResources(),
		            R.drawable.t,boptions);
			apilevel=Integer.valueOf(Build.VERSION.SDK);
			prefs=getSharedPreferences(SHARED_PREFS_NAME, 0);
			prefs.registerOnSharedPreferenceChangeListener(this);
		    // Loads the initial settings and bitmaps; a null key is harmless because the listener
		    // re-reads every preference whatever the key. prefs must already be assigned, since
		    // the listener reads the field.
		    onSharedPreferenceChanged(prefs,null);
		    }
	        SharedPreferences prefs;
			
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			 // With touch events off, taps arrive through onCommand as COMMAND_TAP instead.
			 setTouchEventsEnabled(false);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(drawRunnable);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			// Becoming visible starts the redraw loop; hiding cancels the pending frame.
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(drawRunnable);
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			super.onSurfaceCreated(surfaceHolder);

		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
			drawFrame();
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing visible stops drawFrame from reposting itself after the surface is gone.
			this.visible = false;
			mHandler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {
			drawFrame();
		}
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			   
	        BitmapFactory.Options boptions=new BitmapFactory.Options();
			boptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
			  DisplayMetrics dm = getResources().getDisplayMetrics(); 
			  boptions.inDensity = dm.densityDpi;
			
		        // Preferences are stored as strings and parsed here, so a non-numeric value throws
		        // NumberFormatException. The defaults are alignment 0 (top and left edge), size 1
		        // and background 0 (black).
		        wvalign = Integer.parseInt(prefs.getString(getResources().getString(R.string.preference_key), "0"));
			    walign = Integer.parseInt(prefs.getString(getResources().getString(R.string.preference_key2), "0"));
			    wsize = Float.parseFloat(prefs.getString(getResources().getString(R.string.preference_key3), "1"));
			   wsize=wsize/myscale;
			   wbg = Integer.parseInt(prefs.getString(getResources().getString(R.string.preference_key4), "0"));
			   Log.v("wrass","key:"+walign+":"+wvalign+":"+wsize);
			   // Picks the background resource: 3 gives bg04, 4 gives bg06, and any other value,
			   // including 2, 5 and 6, gives bg01.
			   int bgna=R.drawable.bg01;
			   if(wbg==2){
				   bgna=R.drawable.bg01;
			   }else if(wbg==3){
				   bgna=R.drawable.bg04;
			   }else if(wbg==4){
				   bgna=R.drawable.bg06;
			   }
			 // The dial and background are drawn opaque with RGB_565; the hour and minute hands
			 // switch back to ARGB_4444 to keep their transparency.
			 boptions.inPreferredConfig = Bitmap.Config.RGB_565;
			 image = BitmapFactory.decodeResource(getResources(),
		                 R.drawable.image,boptions);
			 boptions.inPreferredConfig = Bitmap.Config.ARGB_4444;    
			 ih = BitmapFactory.decodeResource(getResources(),
		                   R.drawable.h,boptions);
			 im = BitmapFactory.decodeResource(getResources(),
		                   R.drawable.m,boptions);
			 boptions.inPreferredConfig = Bitmap.Config.RGB_565;  
			 bgn=BitmapFactory.decodeResource(getResources(),
                     bgna,boptions);
			drawFrame();

		}

		/**
		 * Stretches the background into a centred square whose side is the larger canvas
		 * dimension, so the short side overflows and is cropped equally. A 1080x1920 canvas gives
		 * a 1920 square at left -420, top 0.
		 */
		private void drawBackground(Canvas c,Bitmap bgx){
			//背景の拡張
			  int ch=c.getHeight();
			  int cw=c.getWidth();
			  int nw,nh;
            if(ch>=cw){
        	  nw=ch;
        	  nh=ch;
          }else{
        	  nw=cw;
        	  nh=cw;  
          }
            int vleft2 = (cw - nw) / 2;
            int vtop2 = (ch - nh) / 2;
            Rect bgdst = new Rect(vleft2, vtop2, vleft2 + nw, vtop2 + nh);
            Rect bgsrc = new Rect(0, 0, bgx.getWidth(), bgx.getHeight());
            c.drawBitmap(bgx, bgsrc, bgdst, null);    
		}
		private Runnable drawRunnable = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};

		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder(); 
			Date dates = new Date(); 
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(24);
			paint.setColor(0xffffffff);
			int vleft,vtop;
			Canvas c = null;
			try {
				// lockCanvas returns null when no surface is available; nothing is drawn then, but
				// the reschedule below still runs.
				c = holder.lockCanvas();
				if (c != null) {
	            //背景
					int ch=c.getHeight();
					int cw=c.getWidth();
					int w = image.getWidth();
					int h = image.getHeight();
                   // 表示位置の調整
					
					switch(wvalign){
						case 1:
							if(ch < (int)((h*wsize))){
								vtop = (ch/4) - (int)((h*wsize))/2;
							}else{
								vtop = Math.abs((ch/4) - (int)((h*wsize))/2);
							}
							break;
						case 2: //position midle
							if(ch < (int)((h*wsize))){
								vtop = (ch - (int)((h*wsize))) / 2;
							}else{
								vtop = Math.abs(ch - (int)((h*wsize))) / 2;
							}
							break;
						case 3:
							if(ch < (int)((h*wsize))){
								vtop = (ch/4)*3 - (int)((h*wsize))/2;
							}else{
								vtop = Math.abs((ch/4)*3 - (int)((h*wsize))/2);
							}
							break;
						case 4:
							if(ch < (int)((h*wsize))){
								vtop = (ch  - (int)((h*wsize)));
							}else{
								vtop = Math.abs(ch  - (int)((h*wsize)));
							}
							break;
						default:
							vtop = 0;
							break;
    				}
					// Same placement rules horizontally, using cw and the scaled width.
					switch(walign){
					case 1:
						if(cw < (int)((w*wsize))){
							vleft = cw / 4 - (int)((w*wsize))/2;
						}else{
							vleft =Math.abs(cw / 4 - (int)((w*wsize))/2);
						}
						break;
					case 2: //position midle
						if(cw < (int)((w*wsize))){
							vleft = (cw - (int)((w*wsize))) / 2;
						}else{
							vleft =Math.abs(cw  - (int)((w*wsize))) / 2;
						}
						break;
					case 3:
						if(cw < (int)((w*wsize))){
							vleft = (cw/4)*3 - (int)((w*wsize))/2;
						}else{
							vleft =Math.abs((cw/4)*3 - (int)((w*wsize))/2);
						}
						break;	
					case 4:
						if(cw  < (int)((w*wsize))){
							vleft = cw - (int)((w*wsize));
						}else{
							vleft =Math.abs(cw  - (int)((w*wsize)));
						}
						break;	
					default:
						vleft = 0;
						break;
    				}
					// 背景描画の加工
					if(wbg==1){
						c.drawColor(Color.WHITE);
					}else if(wbg==2){
						drawBackground(c,bgn);
					}else if(wbg==3){
						drawBackground(c,bgn);
					}else if(wbg==4){
						drawBackground(c,bgn);
					}else if(wbg==5){
						drawBackground(c,bgn);
					}else if(wbg==6){
						drawBackground(c,bgn);
					}else{
						c.drawColor(Color.BLACK);
					}
	
					Calendar cal1 = Calendar.getInstance();
					int hour=cal1.get(Calendar.HOUR_OF_DAY);
					int min=	cal1.get(Calendar.MINUTE);
					int sec=cal1.get(Calendar.SECOND);
					int day=cal1.get(Calendar.DAY_OF_MONTH);
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("SSSS");
					// "SSSS" formats the millisecond field zero-padded to four digits, so parseInt
					// yields 0 to 999, which lets the second hand move smoothly.
					long mi=Integer.parseInt(simpleDateFormat.format(dates));
					// 画像本体表示
					Rect dst = new Rect(vleft, vtop,(int)(w*wsize )+ vleft,
							(int)(h*wsize) + vtop);
					//メニューアイコン情報更新
					if(w*wsize <150){
						msx=vleft;
						msy=vtop;
						mex=(int)(w*wsize)+vleft;
						mey=(int)(h*wsize)+vtop;
					}else{	
						msx=(int)(w*wsize) /2 +vleft-75;
						msy=(int)(h*wsize) /2 +vtop-75;
						mex=(int)(w*wsize) /2 +vleft+75;
						mey=(int)(h*wsize) /2 +vtop+75;
					}
				Rect src = new Rect(0, 0, w, h);
	     //時計の針の角度計算
				 float dg=sec*6+(float)(6*mi)/1000;
				 float mdg=min*6+dg/60;
				 float hdg=hour*30+mdg/12;
					
					// The src rects take the top-left 250 px square of the second and hour hand
					// images and the 280 px square of the minute hand image.
					int hw=(int)(250*myscale);
					int hh=(int)(250*myscale);
					int hw2=(int)(280*myscale);
					int hh2=(int)(280*myscale);
				    //針の表示位置の調整
					Rect hdst1;
			
						// Hand offsets such as (108, 272) are in image pixels and scale with
						// wsize, so the hands stay on the dial at any size.
						hdst1=new Rect((int)(93*wsize*myscale)+vleft, (int)(256*wsize*myscale) + vtop,
								(int)(93*wsize*myscale)+vleft+(int)(hw2*wsize), (int)(256*wsize*myscale) + vtop+(int)(hh2*wsize));
						Rect  hdst2=new Rect((int)((int)(106*wsize)*myscale)+vleft, (int)(364*wsize*myscale) + vtop,
										(int)((int)(106*wsize)*myscale)+vleft+(int)(hw*wsize), (int)(364*wsize*myscale) + vtop+(int)(hh*wsize));
						Rect  hdst3=new Rect((int)(108*wsize*myscale)+vleft, (int)(272*wsize*myscale) + vtop,
								(int)(108*wsize*myscale)+vleft+(int)(hw*wsize), (int)(272*wsize*myscale) + vtop+(int)(hh*wsize));
						
						Rect  hsrc = new Rect(0, 0,hw,hh);	
						Rect  hsrc2 = new Rect(0, 0,hw2,hh2);	
						Rect  hsrc3 = new Rect(0, 0,hw,hh);	
						
						Paint pPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
						pPaint.setFilterBitmap(true);
				
						// Draw order sets the layering: dial first, then the second and hour
						// hands, with the minute hand on top.
						c.drawBitmap(image, src, dst,  pPaint);
						c.drawBitmap(this.rotateBitmap(this.it, dg), hsrc, hdst2,pPaint);
						//時針を含む透明の円の表示位置
		
						c.drawBitmap(this.rotateBitmap(this.ih, hdg), hsrc3, hdst3,pPaint);
					//	 分針を含む透明の円の表示位置
						
						c.drawBitmap(this.rotateBitmap(this.im, mdg), hsrc2, hdst1,pPaint);
	                getDesiredMinimumHeight(); 					
				}
				// 画像位置計算
				if (x < 0 || width - image.getWidth() < x) {
					vx = -vx;
				}
				if (y < 0 || height - image.getHeight() < y) {
					vy = -vy;
				}
				x += vx;
				y += vy;
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			// Removing before posting keeps a single pending frame even when preference, offset or
			// surface callbacks also call drawFrame; a 16 ms delay gives about 60 frames per
			// second.
			mHandler.removeCallbacks(drawRunnable);
			if (visible) {
				mHandler.postDelayed(drawRunnable, 16);
			}
		}

		@Override
		public Bundle onCommand (String action, int x, int y, int z, Bundle extras, boolean resultRequested){
			
			// The tap is compared with the box that the last drawn frame recorded.
			if(action.equals(WallpaperManager.COMMAND_TAP)==true){
			// open the watch screen if the tap is inside the square around the watch's centre
			    if((x>=msx && x<=mex) & (y>=msy && y<=mey )){
			   	     lws.openWatchScreen();

			    } 
			}
			return super.onCommand(action,x,y,z,extras,resultRequested);
		}
		@Override
		public void onTouchEvent(MotionEvent event) {
			event.getAction();
			
		}
		/**
		 * Bitmapの回転
		 * 
		 * @param bmp
		 *            回転動作を適用するBitmap
		 * @param degree
		 *            回転角度。水平の場合角度をつけない。角度指定方法は時計回りで0°から360°。例えば右に50°回転する場合は50f
		 * @return degreeの角度だけ回転させたBitmapを返す。
		 */
		public Bitmap rotateBitmap(Bitmap bmp, float degree) {
		    // Allocates a new ARGB_8888 bitmap of the same size on every call and rotates the
		    // canvas about its centre before drawing, so corners rotated outside the bounds are
		    // clipped; drawFrame calls this three times per frame.
		    int rw = bmp.getWidth();
		    int rh = bmp.getHeight();
		    Bitmap result = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(result);
		    PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
            canvas.setDrawFilter(setfil);
		    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    canvas.rotate(degree, rw/2, rh/2);
		    // The offset (rw - rh)/2 on both axes is 0 for a square hand image.
		    canvas.drawBitmap(bmp, (rw - rh) / 2, (rw - rh) / 2, null);
		    return result;
		  }
	}
}
