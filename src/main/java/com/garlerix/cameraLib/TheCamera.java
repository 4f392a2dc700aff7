/*
 * Runs a full-screen camera screen: a preview is placed in a frame, and a control layer inflated
 * from a second layout is drawn over it. When the preview's listener receives its init event, the
 * activity reads the camera's supported settings and wires buttons that cycle through them. A
 * shutter press disables the controls, autofocuses first when the focus mode is "auto", then
 * captures. The JPEG callback writes the bytes to a path taken from the intent's data URI or to a
 * timestamped name, sets that path as the activity result and finishes. The preview is dropped on
 * pause and rebuilt on resume, the ringer mode read at start-up is restored on pause, and errors
 * go through one alert dialog whose OK button finishes the activity.
 */
package com.garlerix.cameraLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TheCamera extends Activity {

	/**
	 * Key of the intent extra whose string onCreate copies into _mode.
	 */
	static final String CAM_MODE = "cam_mode";

	ImageButton _shutter, _meterButt, _afButt, _wbButt, _flashButt, _qtyButt,
			_zoominButt, _zoomoutButt, _soundButt;
	
	Camera _camera;
	
	LayoutInflater controlInflater = null;
	
	Preview _preview;
	private Preview.ICamPreviewListener _previewListener;
	ImageView _focusFrame, _isoIcon;
	
	public String _resultPath = new String();
	
	/**
	 * Result intent, created by setReturnVal the first time a path is returned and reused after
	 * that.
	 */
	private Intent _retDat = null;	
	/**
	 * Data URI of the launching intent; when present, processCapturedData writes the picture to
	 * its path, or to out.jpg inside it if the path is a directory, instead of a timestamped file.
	 */
	private Uri _inputArg = null;
	
	/**
	 * Indexes into the matching supported-value lists; each click handler advances its index and
	 * wraps to 0 past the end, so the first press selects element 1, not element 0.
	 */
	private int     _meterMode = 0;
	private int     _afMode = 0;	
    private int     _wbMode = 0;
    private int     _flashMode = 0;
    private int     _isoMode = 0;
    private int     _sizeMode = 0;
    String _qualityMode = new String("raw");
    
    private boolean _isFocusing  = false;
    
    /**
     * Ringer mode read in onCreate and again when the controls are built; onPause writes it back,
     * so a change made with the sound button does not outlast the screen.
     */
    private int     _soundMode = 0;
    private AudioManager _soundMgr = null;
    
    /**
     * Supported values read from the camera parameters in initializeControlWidget; these getters
     * can return null, which the setup code treats as a reason to hide the button.
     */
    private List<String> _antibands = null;
    private List<String> _flashs = null;
    private List<String> _focus = null;
    /**
     * The meter, ISO and effect lists have no getters, so they are parsed out of the flattened
     * parameter string and filled only while still null.
     */
    private List<String> _meters = null;
    private List<String> _scene = null;
    private List<String> _wb = null;
    /**
     * setPictureSize and setPreviewSize index these lists directly, so initializeControlWidget
     * must have filled them before either runs.
     */
    private List<Camera.Size> _picSizes = null;
    private List<Camera.Size> _previewSizes = null;
    private List<String> _effects = null;
    private List<String> _isos = null;
    
    private String _mode = new String();
    
    /*Camera control*/
    LinearLayout      _camPreHolder, _controlPanel;
    TextView          _sizeButt, _isoButt;
    
    /*Touch modes*/
    private final int NONE = 0;
    private final int DRAG = 1;
    private final int ZOOM = 2;
    int _touchMode = NONE;
    
    /**
     * Last sizes applied to the camera by setPictureSize and setPreviewSize.
     */
    private Camera.Size _curPrevSize = null;
    private Camera.Size _curPicSize = null;
    
    private int _alphaGhostVal = 255;
    private int _rotateDegree = 0;
    
    /*Dialog Event*/
    public final int DIALOG_CAM_OPEN_ERROR = 2;
    private final int INIT_LISTENER_EVENT = 0;
    private final int SHOW_DIALOG_EVENT = 1;
    /**
     * Message shown by the error dialog; it is set before showDialog because onCreateDialog reads
     * it when it builds the dialog.
     */
    public String _diglogErrMsg = new String();
    private Exception _thrownEx = null;
    
    /*Camera setting strings*/
    private static final String METERING_MODE_KEY = "meter-mode";
    /**
     * Keys into the flattened parameter string; the "-values" suffix names the entry that lists
     * the supported choices for that key.
     */
    private static final String METERING_MODES = METERING_MODE_KEY+"-values";
    
    private static final String ISO_MODE_KEY = "iso";
    private static final String ISO_MODES = ISO_MODE_KEY+"-values";
    
    private static final String EFFECT_MODE_KEY = "effect";
    private static final String EFFECT_MODES = EFFECT_MODE_KEY+"-values";
    
    /**
     * Passed to setReturnVal as the key; there it only has to be non-null.
     */
    private static final String IMG_PATH = "img_path";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, so the no-title request and the
        // full-screen flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.camera);
        
        /*Checking mode flag*/
        Bundle bdn = getIntent().getExtras();
        if(bdn != null)
        {
        	_mode = bdn.getString(CAM_MODE);
        }
        
       // The listener is kept in a field so onResume can give the same one to a rebuilt preview.
       // Event 0 builds the control widgets, event 1 stores the message and shows the error
       // dialog, and other ids are ignored.
       _preview = new Preview(this, _previewListener = new Preview.ICamPreviewListener() {			
			@Override
			public void handleEvent(int eId, String msg) {
				switch(eId)
				{
					case INIT_LISTENER_EVENT:
					{
						initializeControlWidget();
						break;
					}
					case SHOW_DIALOG_EVENT:
					{
						_diglogErrMsg = msg;
						showDialog(DIALOG_CAM_OPEN_ERROR);
						break;
					}
					default:
						break;
				}
			}
		});
       
        ((FrameLayout) findViewById(R.id.cam_preview)).addView(_preview);
        
        /*Makeup user interface*/
        controlInflater = LayoutInflater.from(getBaseContext());
        // Inflated without a parent and added over the preview with addContentView at full size,
        // so the preview keeps drawing underneath the controls.
        View viewControl = controlInflater.inflate(R.layout.cam_control, null);
        ViewGroup.LayoutParams layoutParamsControl
            = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        addContentView(viewControl, layoutParamsControl);
        
        _shutter = (ImageButton) findViewById(R.id.shutter);
        _shutter.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	// Every setting control is disabled before capture so settings cannot change
                	// mid-shot; takepicture re-enables them only when it finds no preview, since a
                	// saved picture ends with finish().
                	_shutter.setEnabled(false);
                	_shutter.setImageResource(R.drawable.shutter_press);
                	_meterButt.setEnabled(false);
                	_afButt.setEnabled(false);
                	_wbButt.setEnabled(false);
                	_flashButt.setEnabled(false);
                	_qtyButt.setEnabled(false);
                	_soundButt.setEnabled(false);
                	_sizeButt.setEnabled(false);
                	_isoButt.setEnabled(false);
                	takepicture();
                }
            });
        
        _controlPanel = (LinearLayout) findViewById(R.id.cam_panel_bar);
        _camPreHolder = (LinearLayout) findViewById(R.id.camPreHolder);
        /*Frame*/
        _focusFrame = (ImageView) findViewById(R.id.focus_frame);
        /*Metering*/
        _meterButt = (ImageButton) findViewById(R.id.meter_butt);
        /*Auto focus*/
        _afButt = (ImageButton) findViewById(R.id.af_butt);
        /*White balance*/
        _wbButt = (ImageButton) findViewById(R.id.wb_butt);
        /*Flash*/
        _flashButt = (ImageButton) findViewById(R.id.flash_butt);
        /*Quality*/
        _qtyButt = (ImageButton) findViewById(R.id.quality_butt);
        /*Picture size*/
        _sizeButt = (TextView) findViewById(R.id.txt_size);
        /*iso*/
        _isoButt = (TextView) findViewById(R.id.iso_text);
        /*iso*/
        _isoIcon = (ImageView) findViewById(R.id.iso_icon);
        /*Zoom in*/
        _zoominButt = (ImageButton) findViewById(R.id.zoomin_butt);
        /*Zoom out*/
        _zoomoutButt = (ImageButton) findViewById(R.id.zoomout_butt);
        /*Sound*/
        _soundButt = (ImageButton) findViewById(R.id.sound_butt);        
        // The ringer mode is read here so onPause can restore it even if the sound button changes
        // it.
        _soundMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        _soundMode = _soundMgr.getRingerMode();
        
        _inputArg = this.getIntent().getData();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Restores the ringer mode, then tears down the preview and nulls the field; onResume
        // tests for that null to know it must build a new preview.
        _soundMgr.setRingerMode(_soundMode);
        
        if (_preview != null)
            _preview.onDestroy();
        
        _preview = null;
        
        System.gc();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        /*onPause released the camera with its preview: a new preview opens it again*/
        if (_preview == null) {
            FrameLayout frame = (FrameLayout) findViewById(R.id.cam_preview);
            // The frame is emptied first so the old preview view is not left attached next to the
            // new one.
            frame.removeAllViews();
            _preview = new Preview(this, _previewListener);
            frame.addView(_preview);
        }
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
       
        // Strips drawable callbacks and children from the control hierarchy, then nulls the fields
        // so the views, camera lists and strings can be collected.
        unbindDrawables(findViewById(R.id.camPreHolder));
        
        _shutter = null;
        _camera = null;        
        _preview = null;
        controlInflater = null;
        
        _controlPanel = null;
        _camPreHolder = null;
        
        _resultPath = null;            
        _retDat = null;          
        _focusFrame = null;      
        _meterButt = null;       
        _afButt = null;          
        _wbButt = null;          
        _flashButt = null;       
        _qtyButt = null;         
        _zoominButt = null;      
        _zoomoutButt = null;     
        _soundButt = null;       
        _sizeButt = null;        
        _isoButt = null;         
        _isoIcon = null;        
        _qualityMode = null;     
        _soundMgr = null;        
        _antibands = null;       
        _flashs = null;          
        _focus = null;           
        _meters = null;          
        _scene = null;           
        _wb = null;              
        _picSizes = null;        
        _previewSizes = null;    
        _effects = null;         
        _isos = null;            
        _mode = null;            
        _curPrevSize = null;     
        _curPicSize = null;      
        _diglogErrMsg = null;    
        _thrownEx = null;
        
        System.gc();
    }
    
    /**
     * Depth-first walk: each view's background callback is cleared, and each ViewGroup's children
     * are visited before removeAllViews, because removing them first would leave getChildCount at
     * 0. AdapterView subclasses throw UnsupportedOperationException from removeAllViews, which is
     * caught so the walk carries on.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
            ((ViewGroup) view).removeAllViews();}
            catch (java.lang.UnsupportedOperationException e) {
            e.getMessage();}
        }
    }
    
    /**
     * Only a null key stops the result; the value is parsed as a URI and becomes the data of the
     * result intent, and RESULT_OK is set on every call, so the caller receives the latest saved
     * path.
     */
    private void setReturnVal(String key, String value)
    {
    	if(key != null)
    	{
    		if(_retDat == null)
    		{
    			_retDat = new Intent();
    		}
    		
    		_retDat.setData(Uri.parse(value));
    		setResult(RESULT_OK, _retDat);
    	}
    }
    
    private void takepicture(){
    	// With no preview, the shutter press is undone by re-enabling every control. Otherwise the
    	// current focus mode decides: "auto" starts autoFocus and _autoFocusCb takes the picture
    	// when focusing ends, while any other mode captures at once.
    	if(_preview == null)
    	{
    		_shutter.setEnabled(true);
        	_shutter.setImageResource(R.drawable.shutter);        
        	_meterButt.setEnabled(true);
        	_afButt.setEnabled(true);
        	_wbButt.setEnabled(true);
        	_flashButt.setEnabled(true); 
        	_qtyButt.setEnabled(true);
        	_soundButt.setEnabled(true);
        	_sizeButt.setEnabled(true); 
        	_isoButt.setEnabled(true);
    	}
    	else if(_preview.camera != null)
    	{
    		/*If the focus mode is auto, focus first and let the
    		 * auto focus callback take the picture; otherwise
    		 * take the picture directly.
    		 */
    		Camera.Parameters prm = _preview.camera.getParameters();
    		// When getFocusMode returns null, control falls to the else branch below and the
    		// picture is taken without focusing.
    		String fmode = prm.getFocusMode();
    		if( (prm != null) && (fmode!=null) )
    		{
    			if(fmode.equals("auto"))
    			{
    				_preview.camera.autoFocus(_autoFocusCb);
    			}
    			else
    			{
    				try
    				{
    					// A RuntimeException from takePicture is shown as a toast instead of
    					// ending the activity.
    					_preview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
    				}
    				catch(RuntimeException rte){
    					Toast.makeText(TheCamera.this, rte.getMessage(), Toast.LENGTH_SHORT).show();
    				}
    			}
    		}
    		else
    		{
    			try
    			{
    				_preview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
    			}
    	    	catch(RuntimeException rte){
    	    		Toast.makeText(TheCamera.this, rte.getMessage(), Toast.LENGTH_SHORT).show();
    	    	}    	    	
		    	catch(Exception e){
		    		Toast.makeText(TheCamera.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		    	}    			        
    		}
    	}
    }
    
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };
    
    /** Handles data for raw picture */
    private Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        // The raw callback ignores its data; only the JPEG callback stores anything.
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };
    
    /** Handles data for jpeg picture */
    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        	// A null buffer resets the focus frame and shutter images and keeps the activity open;
        	// any data goes to processCapturedData, which saves it and finishes.
        	if(data == null)
	    	{
	    		_focusFrame.setImageResource(R.drawable.focus_frame);
	    		_shutter.setImageResource(R.drawable.shutter);
	    	}
	    	else
	    	{
	    		processCapturedData(data, camera);
	    	}
        }
    };
    
    private Camera.AutoFocusCallback _autoFocusCb = new Camera.AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera cam) {
			// Runs when focusing ends; the success flag is not consulted, so the frame shows its
			// "ok" image and the picture is taken whether focus locked or not.
			_focusFrame.setImageResource(R.drawable.focus_frame_ok);
			try
			{
				_preview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
			}
	    	catch(RuntimeException rte){
	    		Toast.makeText(TheCamera.this, rte.getMessage(), Toast.LENGTH_SHORT).show();
	    	}    	    	
	    	catch(Exception e){
	    		Toast.makeText(TheCamera.this, e.getMessage(), Toast.LENGTH_SHORT).show();
	    	}    			        
		}
	};
    
    /*Saves the taken picture to external storage
     and returns its path to the caller*/
    private void processCapturedData(byte[] data, Camera camera){        
    	
    	// The preview holder is emptied and a collection requested before the file write, while
    	// the full JPEG buffer is held.
    	_camPreHolder.removeAllViews(); 
        System.gc();        
        String state = Environment.getExternalStorageState();
        
        // Without mounted external storage nothing is written, no result is set, and the activity
        // finishes.
        if( !Environment.MEDIA_MOUNTED.equals(state) )
        {
        	Toast.makeText(this, "SD-Card is not available!", Toast.LENGTH_LONG).show();
        	finish();
        }
        else
        {
        	try
        	{
        		// Default name, replaced below: with an input URI its path is used as is, or with
        		// "/out.jpg" appended when it is an existing directory; without one, a timestamped
        		// name is built in the external storage root.
        		String sdcard = "/sdcard/out.jpg";
        		if(_inputArg != null)
        		{
        			sdcard = _inputArg.getPath();        			
        			File f = new File(sdcard);
        			if(f.isDirectory())
        			{
        				sdcard = sdcard + "/out.jpg";
        			}
        		}
        		else
        		{
        			Date date = new Date();
        			// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1;
        			// the other fields are zero-padded to two digits, giving names shaped
        			// IMG_yyyyMMdd_HHmmss.jpg.
        			sdcard = String.format("%s/%s%d%02d%02d_%02d%02d%02d.jpg",
        					Environment.getExternalStorageDirectory().getPath(),
        					"IMG_",
        					1900+date.getYear(),
        					1+date.getMonth(),
        					date.getDate(),
        					date.getHours(),
        					date.getMinutes(),
        					date.getSeconds());
        		}
        		
        		File outputFile = new File(sdcard);
        		File parentDir = new File(outputFile.getParent());
        		// Missing parent directories are created so FileOutputStream can open the path.
        		if( !parentDir.exists())
        			parentDir.mkdirs();
        		
        		FileOutputStream fos = new FileOutputStream(sdcard);        		
                
    			// The stream is closed in finally, so a failed write still closes it, and the
    			// exception then reaches the catches below.
    			try {
    				fos.write(data);
    			} finally {
    				fos.close();
    			}
    			
    			// The path becomes the result only after every byte has been written.
    			setReturnVal(IMG_PATH, sdcard);
    			
    			Toast.makeText(this, "Saved at "+sdcard, Toast.LENGTH_SHORT).show();

        	}
        	catch(FileNotFoundException fe)
        	{
        		Toast.makeText(this, "File Not Found Error! "+fe.getMessage(), Toast.LENGTH_LONG).show();
        	}
        	catch(IOException io)
        	{
        		Toast.makeText(this, "IO Error! "+io.getMessage(), Toast.LENGTH_LONG).show();
        	}
        	catch(OutOfMemoryError oom)
        	{
        		Toast.makeText(this, "Insufficient memory error! Please try reduce the photograph size.", Toast.LENGTH_LONG).show();
        	}
        	catch(Exception e)
        	{
        		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        	}
        	finally
        	{        		
        			// Running finish in finally closes the activity after every outcome of the
        			// write; the result is set only when the write succeeded.
        			System.gc();
            		finish();        	
        	}
        }        
    }
    
    /*Controlling widget*/
    private void initializeControlWidget()
    {
    	// Needs a preview with a camera. It reads the supported lists, parses the meter, ISO and
    	// effect lists from the flattened string, and attaches click handlers that cycle each
    	// list. It then pushes the camera's current values through the setters so the icons match,
    	// hides controls with no support, and finally picks a picture size.
    	if(_preview != null)
    	{
    		if( _preview.camera != null)
    		{
		    	Camera.Parameters params = _preview.camera.getParameters();
		    	
		    	_antibands = params.getSupportedAntibanding();
		    	_flashs = params.getSupportedFlashModes();
		    	_focus = params.getSupportedFocusModes();
		    	_scene = params.getSupportedSceneModes();
		    	_wb = params.getSupportedWhiteBalance();
		    	_picSizes = params.getSupportedPictureSizes();
		    	_previewSizes = params.getSupportedPreviewSizes();
		    	
		    	// flatten gives "key=value;key=value" text, the only source here for the meter,
		    	// ISO and effect lists.
		    	String allparam = params.flatten();
		    	
		    	// Filled only while null, so a later call after a rebuilt preview keeps the lists
		    	// parsed the first time.
		    	if(_meters == null)
		    	{
		    		_meters = new ArrayList<String>();
		    		extractStringParam(allparam, METERING_MODES, _meters);		    		
		        }
		    	if(_isos == null)
		    	{
		    		_isos = new ArrayList<String>();
		    		extractStringParam(allparam, ISO_MODES, _isos);
		        }		    	
		    	if(_effects == null)
		    	{
		    		_effects = new ArrayList<String>();
		    		extractStringParam(allparam, EFFECT_MODES, _effects);
		    	}
		    	
		    	/*Meter*/
		    	_meterButt.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						// Example: with three meter modes and _meterMode at 2, a press makes it 3,
						// wraps it to 0 and applies the first mode; an empty list makes the press
						// do nothing.
						if (_meters.size() != 0) {
		                    _meterMode++;
		                    if (_meterMode >= _meters.size())
		                    	_meterMode = 0;
		                    setMeteringMode(_meters.get(_meterMode));
		                }
					}
				});
		    	
		    	/*Flash*/
		    	_flashButt.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						if (_flashs.size() != 0) {
		                    _flashMode++;
		                    if (_flashMode >= _flashs.size())
		                    	_flashMode = 0;
		                    setFlashMode(_flashs.get(_flashMode));
		                }
					}
				});
		    	
		    	/*White balance*/
		    	_wbButt.setOnClickListener(new OnClickListener() {						
					
					public void onClick(View v) {
						if (_wb.size() != 0) {
		                    _wbMode++;
		                    if (_wbMode >= _wb.size())
		                    	_wbMode = 0;
		                    setWBmode(_wb.get(_wbMode));
		                }
					}
				});
		    	/*Auto focus*/
		    	_afButt.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						if (_focus.size() != 0) {
		                    _afMode++;
		                    if (_afMode >= _focus.size())
		                    	_afMode = 0;
		                    setAFmode(_focus.get(_afMode));
		                }
					}
				});
		    	
		    	/*iso*/
		    	_isoButt.setOnClickListener(new OnClickListener() {					
					
					public void onClick(View v) {
						if (_isos.size() != 0) {
		                    _isoMode++;
		                    if (_isoMode >= _isos.size())
		                    	_isoMode = 0;
		                    setISO(_isos.get(_isoMode));
		                }
					}
				});
		    	
		    	/*Quality*/
		    	_qtyButt.setOnClickListener(new OnClickListener() {					
					
					public void onClick(View v) {
					}
				});
		    	
		    	/*Picture size*/
		    	_sizeButt.setOnClickListener(new OnClickListener() {					
					
					public void onClick(View v) {
		                {
		                    // Steps through the sizes from the next index, skipping any above
		                    // 1920000 pixels, and stops after one full pass. tried counts the
		                    // steps, so a list where every size is too big still ends, applying
		                    // the size it lands on. Example: sizes 2048x1536, 1600x1200 and
		                    // 640x480 with _sizeMode 0: the first step reaches 1600x1200, which is
		                    // exactly 1920000 pixels and allowed, and stops.
		                    Camera.Size s = null;
		                    int tried = 0;
		                    do{
		                    	_sizeMode++;
		                    	if(_sizeMode >= _picSizes.size())
		                    		_sizeMode = 0;
		                    	s = _picSizes.get(_sizeMode);
		                    }
		                    while(s.height*s.width > 1920000 && ++tried < _picSizes.size());
		                    setPictureSize(s);
		                }
					}
				});
		    	
		    	/*Update setting values, this should be lastly operating here*/
		    	if (_flashs == null) {
                    _flashButt.setVisibility(View.GONE);
                } else if (_flashs.size() > 0) {
                    // Passing the camera's current flash mode through setFlashMode sets the icon
                    // to match; an empty list hides the button just as a null one does.
                    setFlashMode(params.getFlashMode());
                }
		    	else
        		{
                	_flashButt.setVisibility(View.GONE);
        		}
		    	
		    	if (_wb == null) {
                    _wbButt.setVisibility(View.GONE);
                } else if (_wb.size() > 0) {
                    setWBmode(params.getWhiteBalance());
                }
		    	else
        		{
                	_wbButt.setVisibility(View.GONE);
        		}
		    	
		    	if (_focus == null) {
                    _afButt.setVisibility(View.GONE);
                } 
		    	else if (_focus.size() > 0) {
                    setAFmode(params.getFocusMode());
                }
		    	
		    	else
        		{
                	_afButt.setVisibility(View.GONE);
        		}
		    	
		    	if (_meters == null) {
                    _meterButt.setVisibility(View.GONE);
                } 
		    	else if (_meters.size() > 0) {
                    // The metering mode is read from the raw "meter-mode" key; when it is absent,
                    // get returns null and setMeteringMode hides the button.
                    setMeteringMode(params.get(METERING_MODE_KEY));
                }
		    	
		    	else
        		{
                	_meterButt.setVisibility(View.GONE);
        		}
		    	
		    	if (_isos == null) {
                    _isoButt.setVisibility(View.GONE);
                    _isoIcon.setVisibility(View.GONE);
                } 
		    	else if (_isos.size() > 0) {
                    // The current ISO comes from the raw "iso" key; null there hides both the ISO
                    // label and its icon inside setISO.
                    setISO(params.get(ISO_MODE_KEY));
                }
		    	
		    	else
        		{
                	_isoButt.setVisibility(View.GONE);
                	_isoIcon.setVisibility(View.GONE);
        		}
		    	
		    	/*Pick the largest picture size not above 1920000 pixels*/
		    	int maxAllowSize = 0;  
		    	// Example: sizes 2592x1944 (5038848 pixels), 1600x1200 (1920000) and 1280x960
		    	// (1228800) give index 1. If no size fits, the index stays 0 and the first size is
		    	// used.
		    	int maxAllowSizeIdx = 0;
		    	for(int i=0; i<_picSizes.size(); i++)
		    	{
		    		int pixel = _picSizes.get(i).height*_picSizes.get(i).width;
		    		if(pixel <= 1920000)
		    		{
		    			if(pixel > maxAllowSize)
			    		{
			    			maxAllowSize = pixel;
			    			maxAllowSizeIdx = i;
			    		}
		    		}
		    	}
		    	setPictureSize(_picSizes.get(maxAllowSizeIdx));
		    	
		    	_zoominButt.setOnClickListener(new OnClickListener() {					
					
					public void onClick(View v) {
					}
				});
		    	
		    	_zoomoutButt.setOnClickListener(new OnClickListener() {					
				
					public void onClick(View v) {
					}
				});
		    	
		    	_soundButt.setOnClickListener(new OnClickListener() {						
				
					public void onClick(View v) {
						// Vibrate is treated like silent, so both switch to normal, while normal
						// switches to silent; the mode set here lasts until onPause restores
						// _soundMode.
						switch(_soundMgr.getRingerMode()){
		            	
			            	case AudioManager.RINGER_MODE_SILENT:
			            	case AudioManager.RINGER_MODE_VIBRATE:
			            		_soundMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			            		_soundButt.setImageResource(R.drawable.sound_on);
			            		break;
			            	
			            	case AudioManager.RINGER_MODE_NORMAL:
			            		_soundMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			            		_soundButt.setImageResource(R.drawable.sound_off);
			            		break;
		            	}
					}
				});
		    	
		    	/*Initialize for sound*/
		    	_soundMode = _soundMgr.getRingerMode();
		    	switch(_soundMode){
		    	case AudioManager.RINGER_MODE_SILENT:
		    	case AudioManager.RINGER_MODE_VIBRATE:
		    		_soundButt.setImageResource(R.drawable.sound_off);
		    		break;
		    	
		    	case AudioManager.RINGER_MODE_NORMAL:
		    		_soundButt.setImageResource(R.drawable.sound_on);
		    		break;
		    	}
    		}
    	}
    }
    
    private void setPictureSize(Camera.Size size)
    {
    	// Records and applies the size, shows it as "WxH" on the size label, then chooses a
    	// preview of matching shape. Does nothing when the preview or its camera is gone.
    	if(_preview != null)
    	{
    		if(_preview.camera != null)
    		{
    			_curPicSize = size;
    			Camera.Parameters prms = _preview.camera.getParameters();
		    	int w = size.width;
		    	int h = size.height;
		    	prms.setPictureSize(w, h);
		    	_preview.camera.setParameters(prms);
		    	
		    	StringBuilder bdr = new StringBuilder();
		    	bdr.append(w);
		    	bdr.append("x");
		    	bdr.append(h);
		    	
		    	_sizeButt.setText(bdr.toString());
		    	/*Update preview size*/
		    	setPreviewSize(size);
    		}
    	}
    }
    
    private void setPreviewSize(Camera.Size size)
    {
    	// The preview is stopped around the change and restarted afterwards. The first preview
    	// size whose width/height ratio equals the picture's exactly wins. Example: picture
    	// 1600x1200 (1.333) with previews 800x480 (1.667) and 640x480 (1.333) selects 640x480 in
    	// this loop.
    	_preview.camera.stopPreview();
    	Camera.Parameters prms = _preview.camera.getParameters();
    	int w = size.width;
    	int h = size.height;
    	float pratio = (float)w/(float)h;
    	for(int i=0; i<_previewSizes.size(); i++)
    	{
    		Camera.Size pv = _previewSizes.get(i);
    		float         pvr = (float)pv.width/(float)pv.height;
    		if(pratio == pvr)
    		{
    			_curPrevSize = pv;
    			prms.setPreviewSize(pv.width, pv.height);
    	    	_preview.camera.setParameters(prms);
    	    	_preview.camera.startPreview();
    			return;
    		}
    	}
    	
    	//Calculate and choose the most matched preview size
    	float div = 1;
		// Otherwise the size with the smallest ratio difference wins, but only differences below
		// the starting div of 1 count; when none is that close, index 0 is used.
		float curdiv = 1;
		int clostidx = 0;
    	for(int i=0; i<_previewSizes.size(); i++)
    	{
    		Camera.Size pv = _previewSizes.get(i);
    		float         pvr = (float)pv.width/(float)pv.height;
    		curdiv = Math.abs(pvr - pratio);
    		
    		if(curdiv < div)
    		{
    			div = curdiv;
    			clostidx = i;
    		}
    	}
    	
    	_curPrevSize = _previewSizes.get(clostidx);
    	prms.setPreviewSize(_previewSizes.get(clostidx).width, _previewSizes.get(clostidx).height);
    	_preview.camera.setParameters(prms);
    	_preview.camera.startPreview();
    }
    
    //////////////These part are reconfiguring camera control widget////////////
    /*Camera Controls*/
    private void setMeteringMode(String mode)
    {
    	// Only the three known modes are written to "meter-mode"; any other non-null value leaves
    	// the parameter unchanged but shows the average icon, and a null mode hides the button.
    	if(_preview.camera != null)
    	{
    		Camera.Parameters prms = _preview.camera.getParameters();
    		if(prms != null)
    		{
	    		if(mode == null)
	    		{
	    			_meterButt.setVisibility(View.GONE);
	    		}
	    		else
	    		{    
	    			if(mode.equals("meter-average"))
		    		{    				
		    			prms.set("meter-mode", "meter-average");
		    			_meterButt.setImageResource(R.drawable.meter_avg);
		    		}    			
		    		else if(mode.equals("meter-center"))
		    		{    				
		    			prms.set("meter-mode", "meter-center");
		    			_meterButt.setImageResource(R.drawable.meter_cen);
		    		}
		    		else if(mode.equals("meter-spot"))
		    		{    				
		    			prms.set("meter-mode", "meter-spot");
		    			_meterButt.setImageResource(R.drawable.meter_spot);
		    		}    	            
		            else
		    		{
		    			_meterButt.setImageResource(R.drawable.meter_avg);
		    		}
		    		_preview.camera.setParameters(prms);
	    		}
    		}
    	}
    }
    
    private void setFlashMode(String mode)
    {
    	if(_preview != null)
    	{
    		if(_preview.camera != null)
    		{
    			// Parameters are read fresh and written back whole, so other settings are kept.
    			// Each known flash name is set and gets its own icon; an unknown name changes
    			// nothing on the camera but shows the auto icon.
    			Camera.Parameters prms = _preview.camera.getParameters();
        		if(mode.equals("auto"))
        		{    				
        			prms.setFlashMode("auto");
        			_flashButt.setImageResource(R.drawable.flash_auto);
        		}    			
        		else if(mode.equals("off"))
        		{    				
        			prms.setFlashMode("off");
        			_flashButt.setImageResource(R.drawable.flash_off);
        		}
        		else if(mode.equals("on"))
        		{    				
        			prms.setFlashMode("on");
        			_flashButt.setImageResource(R.drawable.flash_on);
        		}
        		else if(mode.equals("red-eye"))
        		{    				
        			prms.setFlashMode("red-eye");
        			_flashButt.setImageResource(R.drawable.flash_redeye);
        		}
        		else if(mode.equals("torch"))
        		{    				
        			prms.setFlashMode("torch");
        			_flashButt.setImageResource(R.drawable.flash_torch);
        		}
                else
        		{
        			_flashButt.setImageResource(R.drawable.flash_auto);
        		}
        		
        		_preview.camera.setParameters(prms);
    		}
    	}
    }
    
    private void setWBmode(String mode)
    {
    	if(_preview != null)
    	{    		
    		if(_preview.camera != null)
    		{    			
    			// Same pattern as setFlashMode: each known white-balance name is set with its own
    			// icon, and any other name only shows the auto icon.
    			Camera.Parameters prms = _preview.camera.getParameters();
    			if(mode.equals("auto"))
	    		{	    				
	    			prms.setWhiteBalance("auto");
	    			_wbButt.setImageResource(R.drawable.wb_awb);
	    		}    			
	    		else if(mode.equals("cloudy-daylight"))
	    		{    				
	    			prms.setWhiteBalance("cloudy-daylight");
	    			_wbButt.setImageResource(R.drawable.wb_clound);
	    		}
	    		else if(mode.equals("daylight"))
	    		{    				
	    			prms.setWhiteBalance("daylight");
	    			_wbButt.setImageResource(R.drawable.wb_sun);
	    		}
	    		else if(mode.equals("fluorescent"))
	    		{    				
	    			prms.setWhiteBalance("fluorescent");
	    			_wbButt.setImageResource(R.drawable.wb_fluorescent);
	    		}
	    		else if(mode.equals("incandescent"))
	    		{    				
	    			prms.setWhiteBalance("incandescent");
	    			_wbButt.setImageResource(R.drawable.wb_tungstan);
	    		}
	    		else if(mode.equals("shade"))
	    		{    				
	    			prms.setWhiteBalance("shade");
	    			_wbButt.setImageResource(R.drawable.wb_shade);
	    		}
	    		else if(mode.equals("twilight"))
	    		{    				
	    			prms.setWhiteBalance("twilight");
	    			_wbButt.setImageResource(R.drawable.wb_custom);
	    		}
	    		else if(mode.equals("warm-fluorescent"))
	    		{    				
	    			prms.setWhiteBalance("warm-fluorescent");
	    			_wbButt.setImageResource(R.drawable.wb_warm_fluorescent);
	    		}
	            else
	    		{
	    			_wbButt.setImageResource(R.drawable.wb_awb);
	    		}
	    		
	    		_preview.camera.setParameters(prms);    			
    		}
    	}
    }
    
    private void setAFmode(String mode)
    {    	
    	if(_preview != null)
    	{
    		if(_preview.camera != null)
    		{
    			// Same pattern for focus modes; the mode set here is the one takepicture later
    			// checks for "auto" before capturing.
    			Camera.Parameters prms = _preview.camera.getParameters();
    			if(mode.equals("auto"))
	    		{    				
	    			prms.setFocusMode("auto");
	    			_afButt.setImageResource(R.drawable.af_auto);
	    		}    			
	    		else if(mode.equals("infinity"))
	    		{    				
	    			prms.setFocusMode("infinity");
	    			_afButt.setImageResource(R.drawable.focus_tele);
	    		}
	    		else if(mode.equals("macro"))
	    		{    				
	    			prms.setFocusMode("macro");
	    			_afButt.setImageResource(R.drawable.focus_macro);
	    		}
	    		else if(mode.equals("edof"))
	    		{    				
	    			prms.setFocusMode("edof");
	    			_afButt.setImageResource(R.drawable.af_group);
	    		}
	    		else if(mode.equals("fixed"))
	    		{    				
	    			prms.setFocusMode("fixed");
	    			_afButt.setImageResource(R.drawable.af_single);
	    		}
	            else
	    		{
	    			_afButt.setImageResource(R.drawable.af_auto);
	    		}
	    		
	    		_preview.camera.setParameters(prms);
    		}
    	}
    }
    
    private void setISO(String mode)
    {
    	if(_preview != null)
    	{
    		if(_preview.camera != null)
    		{
    			// Any non-null string is written to the "iso" key and shown as the label text;
    			// null hides both the ISO label and its icon.
    			Camera.Parameters prms = _preview.camera.getParameters();
    			if(prms != null)
    			{
    				if(mode == null)
    				{
    					_isoButt.setVisibility(View.GONE);
    					_isoIcon.setVisibility(View.GONE);
    				}    					
    				else
    				{
    					prms.set("iso", mode);
    					_preview.camera.setParameters(prms);
    					_isoButt.setText(mode);
    				}    				
    			}
    		}
    	}
    }
    /////////////////////////////End//////////////////////////////////////////
    
    //////////////////////////Tools///////////////////////////////////////////
    /*Reads the comma separated values of "key=..." from the flattened parameters*/
    private void extractStringParam(String features, String key, List<String> container) {
    	if(features != null && key != null && container != null)
    	{
	        // The key is found by its first substring match, and the value runs from the first "="
	        // after it to the next ";" or to the end. Example: from
	        // "iso-values=auto,100,200;effect=none" with key "iso-values" it adds auto, 100 and
	        // 200. A value with no commas adds one element, and an absent key adds nothing.
	        final int idx = features.indexOf(key);
	        
	        if (idx != -1) {
	            String substr = features.substring(idx);
	            substr = substr.substring(substr.indexOf("=") + 1);
	            final int endIdx = substr.indexOf(";");
	            
	            if (endIdx != -1) {
	                substr = substr.substring(0, endIdx);
	            }
	            
	            String value;
	            int commaIdx = substr.indexOf(",");
	            
	            while (commaIdx != -1) {
	                value = substr.substring(0, commaIdx);
	                container.add(value);
	                substr = substr.substring(commaIdx + 1);
	                commaIdx = substr.indexOf(",");
	            }
	            container.add(substr);
	        }
    	}
    }
    
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Calculates the midpoint between the two touch points.
     * 
     * @param point
     *            Sets the midpoint PointF Object.
     * @param event
     *            The movement MotionEvent.
     */

    private void midPoint(PointF point, MotionEvent event){
    	try{
	        float x = event.getX(0) + event.getX(1);
	        float y = event.getY(0) + event.getY(1);
	        point.set(x / 2, y / 2);
    	}
    	catch(ArrayIndexOutOfBoundsException obe)
    	{
    	}
    	catch(Exception e)
    	{
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the single error dialog from _diglogErrMsg; its OK button dismisses the dialog
        // and finishes the activity, and any other id returns null.
        Dialog dialog;
        switch(id) {
        case DIALOG_CAM_OPEN_ERROR:
            dialog = new AlertDialog.Builder(TheCamera.this)
                .setIcon(
                        R.drawable.alert_dialog_icon)
                .setTitle(
                        "Error!")
                .setMessage(
                        _diglogErrMsg
                        )
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                dialog.dismiss();
                                finish();
                            }
                        }
                        )
                        .create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
    public void showDialogErrMsg(String msg, Exception e)
    {
    	// Stores the message and, when one is given, the exception, then shows the same error
    	// dialog the preview listener uses.
    	_diglogErrMsg = msg;
    	if(e != null) _thrownEx = e;
    	showDialog(DIALOG_CAM_OPEN_ERROR);
    }
    //////////////End of Tools/////////////////////////////////////////////////
}
