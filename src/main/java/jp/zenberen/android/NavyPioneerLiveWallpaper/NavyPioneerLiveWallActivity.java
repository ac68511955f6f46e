/*
 * Runs an analog watch face that redraws itself on a Handler loop about every 15 ms. On each tick,
 * clockupdate fits a 480 by 860 reference layout into the root view, places each image with
 * layout(), and turns the hour, minute and second hands through image matrices. Touches on the
 * crown view go to rslide, which enters a time-setting mode and shifts the shown time in
 * one-minute steps through the shared cdist offset. Touches on the bezel go to bslide, which turns
 * the bezel in 10-degree steps. Both touch handlers only change fields, and the next tick draws
 * the result.
 */
package jp.zenberen.android.NavyPioneerLiveWallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NavyPioneerLiveWallActivity extends Activity implements View.OnClickListener {
	float nowmsec = 0.0f;
	long startmsec = 0;
	long totalmsec = 0;
	int hour, min, sec, day;  
	/**
	 * Offset in milliseconds added to the real clock. rslide changes it one minute at a time and
	 * RESET sets it back to zero.
	 */
	long cdist=0;
	int btdisty=0;
	long pausetime=0;
	int pausesec=0;
	boolean isstart = false;
	/**
	 * Scale from the 480 by 860 reference coordinates to the current view size. It is recomputed
	 * on every tick.
	 */
	float wsize = 1.0f;
	/**
	 * Current bezel angle in degrees. bslide only lowers it and wraps it back into 0..360.
	 */
	float bdg = 0;
	/**
	 * Touch angle in degrees (0..360) that bezel movement is measured from. It is re-anchored
	 * after each applied step.
	 */
	float brad = 0;
	AlertDialog.Builder jump;
	int rx = 0;
	int ry = 0;
	int nowmodel=0;
	/**
	 * While this is 0, bslide accepts bezel drags. Once it is 1, the whole face is drawn 30 px
	 * lower and further left, and bezel touches are ignored until RESET.
	 */
	int watchstatus = 0;
	int scw = 0;
	int sch = 0;
	/**
	 * True while the time is being set: the hours and minutes are frozen at pausetime plus cdist.
	 */
	boolean tmode = false;
	boolean btmode = false;
	boolean stflag = false;
	
	private static final int INVALIDATE = 1;
	private static final int MFPSI = 15; // 1000 / n FPS (33 : 30FPS)
	/**
	 * Uptime scheduled for the next tick. It advances by MFPSI after each send, so the ticks stay
	 * on a fixed grid.
	 */
	private long mNextTime;
	MenuItem item0,item1,item2;
	SubMenu sub;
	private int mydpi = 160;
	private float myscale = 1.0f;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	
		DisplayMetrics metrics = getBaseContext ().getResources().getDisplayMetrics();
		mydpi = metrics.densityDpi;
		myscale = metrics.density;
		
        // 初期配置のUI更新。
        clockupdate();
        
        // Handlerで時計を動かす。
        final Message message = tHandler.obtainMessage(INVALIDATE);
        // The first tick fires at once. From then on, each tick schedules the next one itself.
        mNextTime = SystemClock.uptimeMillis();
        tHandler.sendMessageAtTime(message, mNextTime);
				
		
		Button logo = findViewById(R.id.logo);
		logo.setOnClickListener( this );
		
	
		View c_besel = findViewById(R.id.besel);
		c_besel.setOnTouchListener( new View.OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				bslide( v, event, 3 );
				return true;
			}
			} );
		
		View c_ryuzu = findViewById(R.id.ryuzu);
		c_ryuzu.setOnTouchListener( new View.OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				rslide( v, event, 3 );
				return true;
			}
			} );
    
		
	}
	public void onDestroy(){
		// Only one INVALIDATE message is pending at a time, so removing it ends the
		// self-rescheduling loop.
		tHandler.removeMessages(INVALIDATE);
		super.onDestroy();
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu);
		 menu.add(0, 1, 0, "RESET");
		 
		 menu.add(0, 2, 0, "HELP");
		 return true;
    }

    /**
     * Tracks a drag that starts at the ACTION_DOWN point.
     */
    public void rslide( View v, MotionEvent event, int id ) {
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		rx = (int) event.getX();
    		ry = (int) event.getY();
    	} else if (event.getAction() == MotionEvent.ACTION_MOVE ) {
    		if (tmode == false) {
    			// A move more than 15 px to the right of the start enters time-setting mode. The
    			// current instant is captured there so the hours and minutes freeze.
    			if (rx - (int) event.getX() < -15) {
    				tmode = true;
    				Calendar cal1 = Calendar.getInstance();
    				pausetime = cal1.getTimeInMillis();
    				pausesec = cal1.get(Calendar.SECOND);
    			}
		        
    		} else {
    			int tdistx = rx - (int) event.getX();
    			int tdisty = ry - (int) event.getY();
    			// A move more than 15 px to the left, and at least as far as the upward distance,
    			// leaves time-setting mode.
    			if (tdistx >= tdisty && tdistx > 15) {
    				tmode = false;
    			} else {
    				// Each move event whose vertical distance differs from the previous one shifts
    				// the time by one whole minute, so the step count follows the number of
    				// events, not the number of pixels. A finger below the start point (negative
    				// tdisty) adds a minute; one above it subtracts a minute.
    				if (tdisty != btdisty) {
    					if ( tdisty <0 ){
    						cdist += 60*1000;
    					} else {
    						cdist -= 60 * 1000;
    					}
    				}
    				btdisty = tdisty;
    			}
    		}
    	}
    }
    
    public void bslide( View v, MotionEvent event, int id ) {
    	if (watchstatus == 0) { 
	    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    		ImageView tr = findViewById(R.id.besel);
		    	double rad = Math.atan2(  event.getY() - tr.getHeight() / 2, event.getX() - tr.getWidth()  / 2);
		    	// atan2 gives -180..180 degrees around the bezel center, and adding 180 maps this
		    	// to 0..360.
		    	double rotation = 180 * rad / Math.PI + 180;
		    	brad = (float) rotation;
	    	} else if (event.getAction() == MotionEvent.ACTION_MOVE ) {
	    		FrameLayout tr = findViewById(R.id.f2);
	    		ImageView tb = findViewById(R.id.besel);
		    	double rad = Math.atan2( event.getY() - tb.getHeight() / 2, event.getX() - tb.getWidth()  / 2);
		    	double rotation = 180 * rad / Math.PI + 180;
		    	int distv = (int)rotation - (int) brad;
		    	// Handles a drag across the 0/360 seam. For example, brad 10 and rotation 350 give
		    	// 340, which becomes -20.
		    	if( distv > 300 ) {
		    		distv = (int) rotation - (int) brad -360;
		    	} else if ( distv > 0 ){
		    		brad = (float) rotation;
		    	} 
		    	
		    	if (distv <= -300) {
		    		brad = (float) rotation;
		    	} else {
		    		if (distv <= -10 && distv >= -300) {
			    		// Only whole 10-degree steps count. For example, distv -27 gives 2 steps,
			    		// and bdg drops by 20.
			    		int dist = Math.abs( distv )/10;
			    		bdg -= dist*10;
			    		if (bdg < 0)
			    			bdg+=360;
			    			
			    		brad = (float) rotation;
			    		// Starting from 0, the first step wraps bdg to 350. It first falls below
			    		// 250 after 12 steps, a turn of 120 degrees.
			    		if (bdg < 250) {
			    			watchstatus = 1;
			    		}
		    		}
		
			    	RotateAnimation rotatetr = new RotateAnimation(bdg, bdg, 
			                      Animation.RELATIVE_TO_PARENT, 0.485f,
			                      Animation.RELATIVE_TO_PARENT, 0.539f);
			    rotatetr.setDuration(0);
			    tr.startAnimation(rotatetr);
		    	}

	    	} else if (event.getAction() == MotionEvent.ACTION_UP) {
	    		// Lifting the finger snaps the bezel back to 0, unless watchstatus has already
	    		// switched to 1.
	    		bdg = 0;
	    		brad = 0;
	    	}
    	}
    }
    
    
    
	public void onClick(View v) {
		Log.v("wrass","click!");
		if( v.getId() == R.id.logo ) {
			 {
				jump = new AlertDialog.Builder(this);
				jump.setTitle("Go to Official Site");
				jump.setMessage(R.string.disp_mes_officalsite);
				jump.setPositiveButton(R.string.diag_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Opens the site URL from resources in whatever app handles
								// ACTION_VIEW. The negative button only dismisses the dialog.
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.parse(getString(R.string.officalsite_url)));
								startActivity(i);
							}
						});
				jump.setCancelable(true);

				jump.setNegativeButton(R.string.diag_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				jump.show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		// IDs 1 and 2 match the items added in onCreateOptionsMenu.
		case 1:
			cdist = 0;
			watchstatus = 0;
			bdg = 0;
			brad = 0;
			break;
		case 2: {
			
			Intent tohelp = new Intent(getApplicationContext(), HelpActivity.class);
			startActivity(tohelp);
		} 
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);

	}
	
	private void clockupdate () {
		int ow=480;
		int oh=860;
		
		View ifz = findViewById(R.id.r);
		ImageView im = findViewById(R.id.dial);
		ImageView base = findViewById(R.id.base);
	
		
		int ch = ifz.getHeight();
		int cw = ifz.getWidth();
		int w = im.getWidth();
		int h = im.getHeight();

		// Before the first layout pass the root view reports 0, so the reference size is used
		// instead.
		if (cw == 0)
			cw = ow;
		if (ch == 0)
			ch = oh;
		
		// In portrait, the height is fitted and the width follows the 480:860 ratio. For example,
		// a 1080x1920 root with a taller dial gives h 1920, w 1071, wsize 2.23, vtop 0 and vleft
		// 4.
		if( ch >= cw ) {
			if( h >= ch ) {
				h = ch;
				w = (int) ((float) h / oh * ow);
			} else {
				h = (int) ((float) w / ow * oh);
			}
		} else {
			if( w >= cw ) {
				w = cw;
				h = (int) ((float) w / ow * oh);
			} else {
				w = (int) ((float) h / oh * ow);
			}
		}
		wsize =  1.0f;
		if( ch >= cw )
			wsize = (float) h / oh;
		else
			wsize =  (float) w / ow;
	    Date dates = new Date();
        
        	Calendar cal1 = Calendar.getInstance();
        	cal1.setTimeInMillis(cal1.getTimeInMillis() + cdist);
        	// In time-setting mode, the hour and minute come from the frozen pausetime. The
        	// seconds are then read from a fresh calendar, so the second hand keeps running.
        	if (tmode == true) 
        		cal1.setTimeInMillis(pausetime + cdist);
        	
    		hour = cal1.get(Calendar.HOUR_OF_DAY);
    		min = cal1.get(Calendar.MINUTE);
    		sec = cal1.get(Calendar.SECOND);
    		if (tmode) {
    			Calendar cal2 = Calendar.getInstance();
    			sec = cal2.get(Calendar.SECOND);
    		}
    		day = cal1.get(Calendar.DAY_OF_MONTH);
    		if (isstart == true) {
    			nowmsec = totalmsec + (System.currentTimeMillis() - startmsec);
    		}
        
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("SSSS");
	    // The "SSSS" pattern gives the millisecond part, zero-padded to four digits, which parses
	    // to 0..999.
	    long mi = Integer.parseInt( simpleDateFormat.format(dates) ) ;
		// The angles cascade so each hand moves smoothly. At 14:15:30.500, dg is 183, mdg is 93.05
		// and hdg is 427.75, which is the same as 67.75 degrees.
		float dg = sec * 6.0f + mi * 6.0f / 1000.0f;
		float mdg = min * 6 + dg / 60.0f;
		float hdg = hour * 30 + mdg / 12.0f;
		
		// These offsets center the fitted face inside the root view.
		int vtop = (int) Math.abs (((float) ch - h) /2);
		int vleft = (int) Math.abs (((float) cw - w) /2);
		final int hw = 250;
		final int hh = 250;
		final int mw = 280;
		final int mh = 280;
		
		
		if (watchstatus == 1) {
			vtop += 30;
			vleft -= 30;
		}
		
		base.layout( 
				(int)(19*wsize)+vleft, (int)(253*wsize)+vtop, (int)(19*wsize)+vleft + (int)(423*wsize), (int)(253*wsize)+vtop + (int)(424*wsize) );
		
		ImageView th = findViewById(R.id.hour);
		th.setImageResource(R.drawable.h);
		 
		th.layout( 
				(int)(103*wsize)+vleft, (int)(339*wsize)+vtop, (int)(103*wsize)+vleft + (int)(hw * wsize), (int)(339*wsize)+vtop + (int)(hh*wsize) );

		
		Matrix matrix3 = new Matrix();

		th.setScaleType(ImageView.ScaleType.MATRIX);    //required
		matrix3.setScale(wsize/myscale ,wsize/myscale);
		// The pivot is the center of the scaled square view, so the hand turns about the middle of
		// its laid-out area.
		matrix3.postRotate(hdg, hw * wsize / 2, hw * wsize / 2);
		th.setImageMatrix(matrix3);
		ImageView tm = findViewById(R.id.minute);
		if( stflag == false ) {
			stflag = true;
		} 
		
		tm.setImageResource(R.drawable.m);
		tm.layout( 
				(int)(89*wsize)+vleft, (int)(324*wsize)+vtop, (int)(89*wsize)+vleft + (int)(mw * wsize), (int)(324*wsize)+vtop + (int)(mh*wsize) );
		Matrix matrix = new Matrix();

		tm.setScaleType(ImageView.ScaleType.MATRIX);    //required
		matrix.setScale(wsize/myscale ,wsize/myscale);
		matrix.postRotate(mdg, mw * wsize / 2, mw * wsize / 2);
		tm.setImageMatrix(matrix);
		
		ImageView ts = findViewById(R.id.second);
		ts.layout( 
				(int)(104*wsize)+vleft, (int)(431*wsize)+vtop, (int)(104*wsize)+vleft + (int)(hw * wsize), (int)(431*wsize)+vtop + (int)(hh*wsize) );

      
       
		
		Matrix matrix2 = new Matrix();

		ts.setScaleType(ImageView.ScaleType.MATRIX);    //required
		matrix2.setScale(wsize/myscale ,wsize/myscale);
		matrix2.postRotate(dg, hw* wsize / 2, hw * wsize / 2);
		ts.setImageMatrix(matrix2);
        ImageView tr = findViewById(R.id.besel);
	
		tr.setImageResource(R.drawable.ring2);
		im.setImageResource(R.drawable.image2a);
		tr.layout(
				(int)(30*wsize)+vleft, (int)(247*wsize)+vtop, (int)(30*wsize)+vleft + (int)(400*wsize), (int)(247*wsize)+vtop + (int)(400*wsize) );
		
		// A zero-length animation from bdg to bdg holds the bezel at that angle. It is restarted
		// on every tick.
		RotateAnimation rotatetr = new RotateAnimation(bdg, bdg, 
		                                (cw * wsize) / 2,
		                                (ch * wsize) / 2 );
		rotatetr.setDuration(0);
		tr.startAnimation(rotatetr);
		
		// The int cast applies to wsize alone, so 2.23 becomes 2 before the multiplication.
		scw = (int) wsize * w / 2 + vleft;
		sch = (int) wsize * h / 2 + vtop;
		View ry = findViewById(R.id.ryuzu);
		ry.layout( 
				(int)(438*wsize)+vleft, (int)(406*wsize)+vtop, (int)(438*wsize)+vleft + (int)(64 * wsize), (int)(406*wsize)+vtop + (int)(128*wsize) );
		
		View logo = findViewById(R.id.logo);
		logo.layout( 
				(int)(50*wsize)+vleft, (int)(20*wsize)+vtop, (int)(50*wsize)+vleft + (int)(380 * wsize), (int)(20*wsize)+vtop + (int)(95*wsize) );
		
		
		// Two crown views share one position. The one matching the current mode is laid out there,
		// and the other is collapsed to zero size.
		if( tmode==false ) {
			View ry1 = findViewById(R.id.ryuzu1);
			ry1.layout( 
					(int)(438*wsize)+vleft, (int)(406*wsize)+vtop, (int)(438*wsize)+vleft + (int)(64 * wsize), (int)(406*wsize)+vtop + (int)(128*wsize) );
			View ry2 = findViewById(R.id.ryuzu2);
			ry2.layout( 0,0,0,0 );
		} else {
			View ry2 = findViewById(R.id.ryuzu2);
			ry2.layout( 
					(int)(438*wsize)+vleft, (int)(406*wsize)+vtop, (int)(438*wsize)+vleft + (int)(64 * wsize), (int)(406*wsize)+vtop + (int)(128*wsize) );
			View ry1 = findViewById(R.id.ryuzu1);
			ry1.layout( 0,0,0,0 );
		}
		btmode = tmode;
	}
	
	private Handler tHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// 時計を動かす処理。
			if (msg.what == INVALIDATE) {
				clockupdate ();
				// 次の送信予約。
				final Message message = obtainMessage(INVALIDATE);
				final long currentTime = SystemClock.uptimeMillis();
				// If a tick is late, the schedule restarts from now rather than firing a burst of
				// catch-up ticks.
				if (mNextTime < currentTime) {
					// 大きくずれている場合は送信時刻をリセット
					mNextTime = currentTime + MFPSI;
				}
				sendMessageAtTime(message, mNextTime);
				mNextTime += MFPSI;
			}
		}
	};
}
