/*
 * Main menu screen: its buttons open the camera, an image picker, the gallery, settings, an about
 * dialog and a store page, and onActivityResult passes a captured or picked image to EditPicture.
 * Lifecycle and back-button events are forwarded to an Advertise helper while it exists. Once per
 * process it fetches a news entry, records its version in preferences and shows a dialog when the
 * running version code falls in the entry's range. If an ad blocker is detected, a warning dialog
 * is shown and its callback finishes the activity.
 */
package com.garlerix.HueCameraFX;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.AdBlockersDetector.AdBlockersDetector;
import com.AdBlockersDetector.WarningDialog;
import com.garlerix.GalleryLib.GalleryLibActivity;
import com.garlerix.cameraLib.TheCamera;
import com.garlerix.tattoocamNews.NetworkActivity;
import com.garlerix.tattoocamNews.TattooCamNewsParser;
import com.garlerix.tattoocamNews.TattooNewsDialog;
import com.ironsource.mobilcore.MobileCore;

public class HueCameraFXActivity extends Activity
{
	/**
	 * Preference key holding the version string of the last news entry handled, compared in
	 * loadNews so each entry is processed once.
	 */
	private static final String LAST_NEWS_NUMBER = "LastHueCamFxNewsNo";
	/**
	 * Static, so the news check runs once per process and not again when this activity is created
	 * anew in the same process.
	 */
	private static boolean _hasCheckNews = false;
	private static boolean _entryAd = false;
	
	private ImageButton _aboutButt;
	private ImageButton _feedbackButt;
	private ImageButton _camButt;
	private ImageButton _editButt;
	private ImageButton _galButt;
	private ImageButton _optButt;

	/**
	 * Request codes that onActivityResult switches on; they must stay distinct.
	 */
	private final int PICK_FILE_REQ = 0;
	private final int USE_CAMERA_REQ = 1;

	/**
	 * Read from preferences at the start of loadNews and compared later inside the asynchronous
	 * news callback.
	 */
	private String _lastNewsNo = null;
	private Advertise _adTask = null; 
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // init ad mobile core
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.OFFERWALL, MobileCore.AD_UNITS.SLIDER);

        // The slider installs the main layout as the content view, so the findViewById calls below
        // depend on this running first.
        MobileCore.getSlider().
            setContentViewWithSlider(this, R.layout.main); // main layout wrapped with the slider
        
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws.
		registerReceiver(mSliderReceiver, new IntentFilter("com.ironsource.mcslidermenu.MCWidgetCallbackAction"));

		
        // set onclick listener..
        _camButt = (ImageButton)findViewById(R.id.camButt);
        _editButt = (ImageButton)findViewById(R.id.editButt);
        _galButt = (ImageButton)findViewById(R.id.galButt);
        _optButt = (ImageButton)findViewById(R.id.optButt);
        _aboutButt = (ImageButton)findViewById(R.id.aboutButt);
        _feedbackButt = (ImageButton)findViewById(R.id.feedbackButt);
        
        // onclick camera
        _camButt.setOnClickListener( new View.OnClickListener()
        {
			public void onClick(View v)
			{
				Intent i = new Intent(HueCameraFXActivity.this, TheCamera.class);
				// The camera activity is handed a fixed capture file path through the intent data.
				i.setData(Uri.parse("/mnt/sdcard/HueCameraFX/capture.jpg"));
				startActivityForResult(i, USE_CAMERA_REQ);
			}
        });

        // onclick edit
        _editButt.setOnClickListener( new View.OnClickListener()
        {
			public void onClick(View v)
			{
				Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chosen image comes back in onActivityResult under PICK_FILE_REQ.
                startActivityForResult(Intent.createChooser(intent, "Select picture to edit.."), PICK_FILE_REQ);
			}
        });
        
        // onclick gallery
        _galButt.setOnClickListener( new View.OnClickListener()
        {
			public void onClick(View v)
			{
				Intent i = new Intent(HueCameraFXActivity.this, GalleryLibActivity.class);
				// Opens the folder configured in Prefs, or its default when unset.
				i.setData(Uri.parse(Prefs.getSavedPath(HueCameraFXActivity.this)));
				startActivity(i);
			}
        });

        // onclick option
        _optButt.setOnClickListener( new View.OnClickListener()
        {
			public void onClick(View v)
			{
				Intent i = new Intent(HueCameraFXActivity.this, Prefs.class);
				startActivity(i);
			}
        });

        // onclick about
        _aboutButt.setOnClickListener( new View.OnClickListener()
        {
			public void onClick(View v)
			{
				new About(HueCameraFXActivity.this).show();
			}
        });
        
        // onclick feedback
        _feedbackButt.setOnClickListener( new View.OnClickListener()
        {
			public void onClick(View v)
			{
				String urlStr = "https://market.android.com/details?id=com.garlerix.HueCameraFX";
				Uri uri = Uri.parse(urlStr);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
        });
        
        // Built after the layout is in place so it can be given the ad container view; the
        // lifecycle methods below forward to it only while it is non-null.
        _adTask = new Advertise(this, findViewById(R.id.adcontent));
        _adTask.loadAppNextInstWall();
        _adTask.loadAppNextMoreAppButt();
        
      
        // The flag is set as soon as the fetch starts, so a failed fetch is not retried in this
        // process.
        if (_hasCheckNews == false)
        {
        	loadNews();
        	_hasCheckNews = true;
        }
        
        // ad blocked detector
        final AdBlockersDetector.Info adblockinfo = new AdBlockersDetector.Info();
        AdBlockersDetector addtr = new AdBlockersDetector(this);
        // On detection, the dialog callback always finishes this activity; when the user chooses
        // delete it first opens the system uninstall screen for the package named in details1.
        if (addtr.detectAdBlockers(adblockinfo))
        {
        	Log.w("ADBLOCK", "Ads blocked, method=" + adblockinfo.method + " details=" + adblockinfo.details1 + " : " + adblockinfo.details2);
        	new WarningDialog(this, adblockinfo, new WarningDialog.Callback()
        	{
				public void onCallback(boolean del)
				{
					if (del)
					{
						try
						{
							// A failure to start the uninstall screen is swallowed so finish still
							// runs.
							Intent intent = new Intent(Intent.ACTION_DELETE,
									Uri.fromParts("package", adblockinfo.details1, null));
							startActivity(intent);
						}
						catch (Exception e) {}
					}
					finish();
				}
        	}).show();
        }
    }

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Intent i;

		// Both request codes open EditPicture with the returned URI; cancelled results or a null
		// intent do nothing.
		switch (requestCode)
		{
		case PICK_FILE_REQ:
			if (resultCode == RESULT_OK  &&  data != null)
			{
				i = new Intent(this, EditPicture.class);
				i.setData(data.getData());
				startActivity(i);
			}
			break;

		case USE_CAMERA_REQ:
			if (resultCode == RESULT_OK  &&  data != null)
			{
				i = new Intent(this, EditPicture.class);
				i.setData(data.getData());
				startActivity(i);
			}
			break;
		}
	}

	
    /*
     * ---------------------- advertisement ---------------------- 
     */
	BroadcastReceiver mSliderReceiver = new BroadcastReceiver()
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The slider callback id is only logged.
            String cb_id = intent.getStringExtra("callbackId");
            Log.d("ADS", "mobileCore cb_id = " + cb_id);
        }
    };

    @Override
	protected void onPause()
    {
    	super.onPause();
		if (_adTask != null)
			_adTask.onPause();
    }

    @Override
	protected void onResume()
    {
    	super.onResume();
		if (_adTask != null)
			_adTask.onResume();
    }
    
    @Override
	protected void onStart()
    {
    	super.onStart();
		if (_adTask != null) _adTask.onStart();
    }
    
    @Override
	protected void onStop()
    {
    	super.onStop();
		if (_adTask != null)
			_adTask.onStop();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
		if (_adTask != null)
			_adTask.onConfigurationChanged();
    }

    @Override
	protected void onDestroy()
    {
		super.onDestroy();
		// After teardown _adTask is nulled, so onBackPressed falls back to the default behaviour.
		unregisterReceiver(mSliderReceiver);
		if (_adTask != null)
			_adTask.onDestroy();
		_adTask = null;
    }
    
    @Override
	public void onBackPressed()
	{
		// While an ad task exists it fully takes over back handling and super.onBackPressed is not
		// called.
		if (_adTask != null) _adTask.onBackPressed(this);
		else super.onBackPressed();
	}
	
	
	/*
	 * ---------------------- News ---------------------- 
	 */
	void loadNews()
	{
		_lastNewsNo = PreferenceManager.getDefaultSharedPreferences(this).
				getString(LAST_NEWS_NUMBER, null);
		
		new NetworkActivity(this, new NetworkActivity.NetworkActivityCallback()
		{
			public void OnReceivedNews(TattooCamNewsParser.Entry newsEntry)
			{
				if (newsEntry != null)
				{
					// Handled when no version was stored before or the stored one differs.
					if (_lastNewsNo == null  ||
						_lastNewsNo.equals(newsEntry.version) == false)
					{
						// The effect field may carry surrounding newlines; only "ALL" or "FREE"
						// apply to this app, anything else just shows a toast.
						String pkgFx = trimHeadTail(newsEntry.effect, '\n');
						if (pkgFx.equals("ALL") ||
							pkgFx.equals("FREE"))
						{
							PackageManager manager;
							PackageInfo info;
					        int maxV = Integer.MAX_VALUE, minV = 0, curVer = 1; // an empty bound sets no limit
							
							// Any exception leaves the remaining defaults, and later steps in the
							// block are skipped. Example: versionCode 5, maxver "\n7\n", minver ""
							// gives maxV 7, minV 0, and 5 is in range, so the dialog shows.
							try
							{
						        manager = getPackageManager();
						        info = manager.getPackageInfo(getPackageName(), 0);
						        
						        curVer = info.versionCode;
						        
						        if (!"".equals(newsEntry.maxver))
						        	maxV = new Integer(trimHeadTail(newsEntry.maxver, '\n'));
						        if (!"".equals(newsEntry.minver))
						        	minV = new Integer(trimHeadTail(newsEntry.minver, '\n'));
							}
							catch (Exception e) {}

							// remember this news so it is shown only once
					        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HueCameraFXActivity.this);
							SharedPreferences.Editor editor = prefs.edit();
							// Written before the range check, so an entry outside the version
							// range is also marked as handled.
							editor.putString(LAST_NEWS_NUMBER, newsEntry.version); 
							editor.commit();
							
							if (curVer <= maxV  &&  curVer >= minV)
							{
								new TattooNewsDialog(HueCameraFXActivity.this, newsEntry,
										new TattooNewsDialog.TattooNewsDialogCallback()
								{
									public void onClickAction(final String url)
									{
										// The Handler binds to the calling thread's looper, and
										// post defers opening the URL to that thread's queue.
										Handler handler = new Handler();
										handler.post(new Runnable()
										{
											public void run()
											{
												try
												{
													// Bad URLs or a missing viewer activity are
													// swallowed.
													String trimStr = trimHeadTail(url, '\n');
													Uri uri = Uri.parse(trimStr);
													Intent intent = new Intent(Intent.ACTION_VIEW, uri);
													startActivity(intent);
												}
												catch (Exception e) {}
											}
										});
									}
								}).show();
							}
							else Log.d("NEWS", "Not an affected version.");
						}
						else Toast.makeText(HueCameraFXActivity.this, "NONE TARGET PKG NEWS", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, "http://news.example/huecamerafx_announce.xml").loadPage();
	}
	
	/**
	 * Returns org with leading and trailing runs of c removed; null or empty input gives "".
	 * Example: "\nALL\n\n" with '\n' gives headlen 1, taillen 2, substring(1, 4) = "ALL".
	 */
	String trimHeadTail(String org, char c)
	{
		String s;
		if (org == null) return new String();
		if (org.length() == 0) return new String();
		
		s = new String();
		int i;
		int headlen = 0;
		for (i = 0; i < org.length()  &&  org.charAt(i) == c; ++i) ++headlen;
		int taillen = 0;
		for (i = org.length()-1; i >= 0  &&  org.charAt(i) == c; --i) ++taillen;
		// When org is made only of c, both counts equal its length and substring would get end
		// before begin and throw; the guard returns "" instead.
		if (headlen != org.length())
			s = org.substring(headlen, org.length() - taillen);
		
		return s;
	}
}
