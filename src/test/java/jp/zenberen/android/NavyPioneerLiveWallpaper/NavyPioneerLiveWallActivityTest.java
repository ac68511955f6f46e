/*
 * Robolectric tests of the watch activity, launched with the choreographer paused. Each tick runs
 * 30 ms of main-looper updates. Hand angles are read from the ImageViews' image matrices and the
 * bezel angle from its animation. Touches go straight to the crown and bezel views, and menu items
 * and the logo dialog are clicked through shadows.
 */
package jp.zenberen.android.NavyPioneerLiveWallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NavyPioneerLiveWallActivityTest {
	NavyPioneerLiveWallActivity watch;
	View hour, crown, bezel;

	@Before
	public void launch() {
		// The watch ticks every 15 ms; with the choreographer paused the looper can go idle.
		ShadowChoreographer.setPaused(true);
		watch = Robolectric.buildActivity(NavyPioneerLiveWallActivity.class).setup().get();
		tick();
		hour = watch.findViewById(R.id.hour);
		crown = watch.findViewById(R.id.ryuzu);
		bezel = watch.findViewById(R.id.besel);
	}

	static void tick() {
		ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
	}

	static void touch(View view, int action, float x, float y) {
		// The coordinates are in the view's own space, because the event is dispatched to that
		// view directly.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Touches the bezel's ring at an angle, in degrees clockwise from its right. */
	void touchBezel(int action, double degrees) {
		// The radius is 90% of half the width, used for both axes. Since y grows downward, 90
		// degrees is the bottom; with width 200 that touch lands at (100, 190).
		float c = bezel.getWidth() / 2f;
		touch(bezel, action, c + (float) (0.9 * c * Math.cos(Math.toRadians(degrees))),
				c + (float) (0.9 * c * Math.sin(Math.toRadians(degrees))));
	}

	/** Turns the bezel counter-clockwise, 12 degrees at a move. */
	void turnBezel(int moves) {
		// Each call starts a fresh drag at the bottom and steps 12 degrees counter-clockwise per
		// move.
		touchBezel(MotionEvent.ACTION_DOWN, 90);
		for (int move = 1; move <= moves; move++) {
			touchBezel(MotionEvent.ACTION_MOVE, 90 - 12 * move);
		}
		tick();
	}

	static float degrees(Matrix matrix) {
		float[] v = new float[9];
		matrix.getValues(v);
		// MSKEW_Y and MSCALE_X are the sine and cosine of a rotation, so atan2 gives its angle
		// even under uniform scale. Adding 360 and taking % 360 folds the result into [0, 360), so
		// −10 becomes 350.
		return (float) (Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])) + 360) % 360;
	}

	float hand(int id) {
		return degrees(((ImageView) watch.findViewById(id)).getImageMatrix());
	}

	float bezelTurn() {
		Transformation turn = new Transformation();
		bezel.getAnimation().getTransformation(0, turn);
		return degrees(turn.getMatrix());
	}

	/** The minute shown: the minute hand's angle less the second hand's share of it. */
	int shownMinute() {
		// The minute hand also carries 1/60 of the second hand's angle. A minute hand at 93 with a
		// second hand at 180 gives (93 − 3) / 6 = 15.
		return Math.round((hand(R.id.minute) - hand(R.id.second) / 60) / 6);
	}

	void assertHand(float expected, int id, float delta) {
		// Folds the difference into [−180, 180), so expected 1 against actual 359 gives 182 % 360
		// − 180 = 2.
		assertEquals(0, (expected - hand(id) + 540) % 360 - 180, delta);
	}

	void assertShowsNow() {
		// Now is read before the tick, so the second hand gets 3 degrees of slack.
		Calendar now = Calendar.getInstance();
		tick();
		float second = now.get(Calendar.SECOND) * 6 + now.get(Calendar.MILLISECOND) * 0.006f;
		float minute = now.get(Calendar.MINUTE) * 6 + second / 60;
		assertHand(second, R.id.second, 3);
		assertHand(minute, R.id.minute, 0.1f);
		// A HOUR_OF_DAY past 12 folds in assertHand: 14:30 gives 435, the same angle as 75.
		assertHand(now.get(Calendar.HOUR_OF_DAY) * 30 + minute / 12, R.id.hour, 0.1f);
	}

	@Test
	public void handsFollowTheTime() {
		assertShowsNow();
	}

	@Test
	public void crownSetsTheTimeAMinuteAMove() {
		View in = watch.findViewById(R.id.ryuzu1), out = watch.findViewById(R.id.ryuzu2);
		touch(crown, MotionEvent.ACTION_DOWN, 100, 100);
		// Moving 15 px right of touch-down leaves the crown in. At 16 px it pulls out, showing the
		// out view at the crown's left and width.
		touch(crown, MotionEvent.ACTION_MOVE, 115, 100);
		tick();
		assertEquals(0, out.getWidth());

		touch(crown, MotionEvent.ACTION_MOVE, 116, 100);
		tick();
		assertEquals(0, in.getWidth());
		assertEquals(crown.getLeft(), out.getLeft());
		assertEquals(crown.getWidth(), out.getWidth());
		int held = shownMinute();

		// With the crown out, a move down winds one minute forward, wrapping 59 to 0, and a move
		// up winds it back.
		touch(crown, MotionEvent.ACTION_MOVE, 116, 110);
		tick();
		assertEquals((held + 1) % 60, shownMinute());
		touch(crown, MotionEvent.ACTION_MOVE, 116, 90);
		tick();
		assertEquals(held, shownMinute());

		// Pushing in mirrors pulling out: the crown stays out at 15 px left and goes in at 16 px.
		touch(crown, MotionEvent.ACTION_MOVE, 85, 90);
		tick();
		assertEquals(0, in.getWidth());
		touch(crown, MotionEvent.ACTION_MOVE, 84, 90);
		tick();
		assertEquals(crown.getWidth(), in.getWidth());
		assertEquals(0, out.getWidth());
	}

	@Test
	public void bezelTurnsCounterClockwiseInTenDegreeStepsThenTheFaceMoves() {
		int left = hour.getLeft(), top = hour.getTop();
		// A clockwise drag leaves the bezel at 0.
		touchBezel(MotionEvent.ACTION_DOWN, 90);
		touchBezel(MotionEvent.ACTION_MOVE, 110);
		tick();
		assertEquals(0, bezelTurn(), 0.01);

		// Each 12-degree move clicks the bezel 10 degrees. The face first shifts 30 px left and
		// down at 240.
		turnBezel(1);
		assertEquals(350, bezelTurn(), 0.01);
		turnBezel(10);
		assertEquals(250, bezelTurn(), 0.01);
		assertEquals(left, hour.getLeft());
		turnBezel(1);
		assertEquals(240, bezelTurn(), 0.01);
		assertEquals(left - 30, hour.getLeft());
		assertEquals(top + 30, hour.getTop());
	}

	@Test
	public void logoAsksBeforeOpeningTheOfficialSite() {
		// After the negative button nothing starts; the positive button starts ACTION_VIEW on
		// officalsite_url.
		watch.findViewById(R.id.logo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tick();
		assertNull(shadowOf(watch).getNextStartedActivity());

		watch.findViewById(R.id.logo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tick();
		Intent browse = shadowOf(watch).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse(watch.getString(R.string.officalsite_url)), browse.getData());
	}

	@Test
	public void resetClearsTheTimeOffsetAndTheBezel() {
		int left = hour.getLeft();
		touch(crown, MotionEvent.ACTION_DOWN, 100, 100);
		touch(crown, MotionEvent.ACTION_MOVE, 116, 100);
		touch(crown, MotionEvent.ACTION_MOVE, 116, 110);
		touch(crown, MotionEvent.ACTION_MOVE, 84, 110);
		turnBezel(12);
		assertEquals(left - 30, hour.getLeft());

		// Menu item 1 brings back the real time, the face position and a bezel at 0.
		shadowOf(watch).clickMenuItem(1);
		assertShowsNow();
		assertEquals(left, hour.getLeft());
		assertEquals(0, bezelTurn(), 0.01);
	}

	@Test
	public void helpOpensTheHelpText() {
		// Menu item 2 starts HelpActivity, whose WebView then holds text_help.
		shadowOf(watch).clickMenuItem(2);
		Intent help = shadowOf(watch).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		WebView text = screen.findViewById(R.id.webView1);
		assertEquals(screen.getString(R.string.text_help), shadowOf(text).getLastLoadDataWithBaseURL().data);
	}
}
