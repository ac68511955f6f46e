/*
 * Settings screen built from the setting XML. The preferences name is set before the XML is added,
 * so each preference reads and writes that file.
 */
package jp.zenberen.android.NavyPioneerLiveWallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class LiveWallSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The engine reads its settings from these SharedPreferences.
		getPreferenceManager().setSharedPreferencesName(LiveWallService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.setting);
	}
}
