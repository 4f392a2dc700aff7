/*
 * Settings screen built from the options XML resource; getSavedPath reads the image save folder
 * preference, falling back to a default path, and the main screen's gallery button uses it.
 */
package com.garlerix.HueCameraFX;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Prefs extends PreferenceActivity
{
	private static final String OPT_FILE_PATH = "menuSaveFilePath";
	private static final String OPT_FILE_PATH_DF = "/sdcard/HueCameraFX/Images"; 

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.options);
    }

    public static String getSavedPath(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
			getString(OPT_FILE_PATH, OPT_FILE_PATH_DF);
	}

}
