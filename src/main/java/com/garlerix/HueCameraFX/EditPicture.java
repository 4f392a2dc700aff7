/*
 * Runs a full-screen picture editor. The picture named by the launching intent's URI is decoded at
 * reduced size, its pixels are kept in _imgPxl and shown through _imgBitmap, and a Gallery lists
 * effect thumbnails rendered from a smaller copy. Picking an effect draws it from _imgPxl into the
 * separate layer _fxBitmap and snapshots that layer into _fxOrgBitmap; the sliders redraw the
 * layer and refresh the snapshot, and touches brush either the picture or the snapshot back into
 * the layer through a circular stamp. Apply draws the layer over _imgBitmap and reloads _imgPxl
 * from it, so effects stack, and save writes _imgBitmap as JPEG.
 */
package com.garlerix.HueCameraFX;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garlerix.GalleryLib.GalleryLibActivity;
import com.garlerix.HueCameraFX.ChangeBrushSizeDialog.ICBSDialogListener;
import com.garlerix.ImageProcessing.ColorEffect;
import com.garlerix.ImageProcessing.ImageEffect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class EditPicture extends Activity {
	private ColorEffect _colorFx = new ColorEffect();
	private SeekBar _seekHueVal = null;
	private SeekBar _seekSatVal = null;
	private Button _fxApplyButt = null;
	private Button _fxRejectButt = null;
	private ImageButton _saveButt = null;
	private ImageButton _delButt = null;
	private Button _brushSizeButt = null;
	private TextView _fxParamName1 = null;
	private TextView _fxParamName2 = null;
	private String _inputFileName = new String();
	/**
	 * _preFxImg holds thumbnail pixels (_fxImgW by _fxImgH) used only for gallery previews.
	 * _imgPxl holds the working picture (_imgW by _imgH) that every full-size effect is computed
	 * from. _imgPxlClrMode caches the hue-range mask of _imgPxl and is set back to null whenever
	 * an effect is applied or rejected.
	 */
	int[]  _preFxImg = null;
	int[]  _imgPxl = null;
	int[]  _imgPxlClrMode = null;	
	int _fxImgW = 0;
	int _fxImgH = 0;
	int _imgW = 0;
	int _imgH = 0;
	float _imgScaleX = 0;
	float _imgScaleY = 0;
	
	/**
	 * _fxBitmap is the effect layer drawn through _fxCanvas; _imgBitmap is the composed picture
	 * drawn through _comboImage, shown in _srcPic and saved. _fxOrgBitmap briefly holds the
	 * decoded picture inside onCreate, and once an effect is chosen it holds an unbrushed copy of
	 * the layer that brush mode 1 paints back from. _markOvalBM is the filled stamp whose alpha
	 * bounds each brush stroke.
	 */
	private Bitmap _fxBitmap = null;
	private Bitmap _imgBitmap = null;
	private Bitmap _fxOrgBitmap = null;
	private Bitmap _markOvalBM = null;
	private Canvas _comboImage = null;
	private Canvas _fxCanvas = null;
	
	/**
	 * _currFXMode is a MODE_ value, the gallery position minus one, set when an effect is picked
	 * and read by both slider listeners. _currBrushSize is the brush radius in picture pixels, so
	 * its size on screen follows the picture's display scale.
	 */
	int _currFXMode = 0;
	int _currBrushSize = 30;
	private LayoutInflater layoutInflater = null; 
	private View _fxMenu = null;
	private ImageView _markCircle = null;
	private Bitmap _markCircleBM = null;
	/**
	 * _start is the previous touch in view coordinates, used to move the marker by the finger's
	 * delta; _lastX and _lastY are the previous touch in picture coordinates. _cclMtx accumulates
	 * the marker's scale and every translation, and _isInitMark makes the marker and stamp be
	 * built on the first touch only.
	 */
	private PointF _start = new PointF(0, 0);
	private float _lastX = 0;
	private float _lastY = 0;
	private Matrix _cclMtx = null;	
	private boolean _isInitMark = false;
	
	/**
	 * Each MODE_ value is one less than its item's position in the effect Gallery, because
	 * position 0 is the "Add effect" header; the hue-range modes 1 to 6 become colour phases 0 to
	 * 5 when passed to CheckColorPhase.
	 */
	private static final int MODE_HUE_MSTR = 0;
	private static final int MODE_HUE_RED = 1;
	private static final int MODE_HUE_YELLOW = 2;
	private static final int MODE_HUE_GREEN = 3;	
	private static final int MODE_HUE_CYAN = 4;
	private static final int MODE_HUE_BLUE= 5;
	private static final int MODE_HUE_MAGEN = 6;
	
	private static final int MODE_MONO = 7;
	private static final int MODE_SATUATE = 8;
	private static final int MODE_BnW= 9;		
	private static final int MODE_CONSTRS = 10;
	private static final int MODE_BRIGHT = 11;
	
	private static final int MODE_SEPIA = 12;
	private static final int MODE_NEG = 13;
	private static final int MODE_POLD = 14;	

	final int PROGESS_DIAG = 0;
	
    /**
     * _adTask is created last in onCreate, so it stays null whenever onCreate finishes early;
     * every lifecycle method checks for that before forwarding.
     */
    private Advertise _adTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.edit_pic);
		// The adapter's getView reads _preFxImg, _fxImgW and _fxImgH, which are filled further
		// down; the Gallery asks for item views only when it is laid out after onCreate returns.
		_fxGal = (Gallery) findViewById(R.id.fxGal);
		_srcPic = (ImageView) findViewById(R.id.imgSrc);
		_fxGal.setAdapter(new ImageAdapter(this));
		
		_saveButt = (ImageButton) findViewById(R.id.saveButt);
		_delButt =  (ImageButton) findViewById(R.id.deleteButt);
		
		layoutInflater = LayoutInflater.from(this);
		// The effect controls come from a second layout stacked over edit_pic with addContentView
		// and start hidden; while an effect is edited they replace the gallery and the save and
		// delete buttons. The views below are looked up after it is added, so ids from either
		// layout resolve.
		_fxMenu = layoutInflater.inflate(R.layout.edit_pic_top, null);
		ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		addContentView(_fxMenu, layoutParamsControl);
		_fxPic = (ImageView) findViewById(R.id.imgFx);
		_seekHueVal = (SeekBar) findViewById(R.id.seekHueVal);
		_seekSatVal = (SeekBar) findViewById(R.id.seekSatVal);
		_fxApplyButt = (Button) findViewById(R.id.applyFxButt);
		_fxRejectButt = (Button) findViewById(R.id.decFxButt);
		_fxMenu.setVisibility(View.GONE);
		_brushSizeButt = (Button) findViewById(R.id.brushSizeButt);
		_fxParamName1 = (TextView) findViewById(R.id.fxParamName1);		
		_fxParamName2 = (TextView) findViewById(R.id.fxParamName2);
		initUIWidget();
		
		// Only a URI in the launching intent selects a picture; without one, or without a path in
		// it, the activity shows an error and finishes.
		Uri dat = getIntent().getData();
		
		if (dat != null) { 
			String path = dat.getPath();
			// A path beginning "/mimetype/" loses those 10 characters; one beginning
			// "/external/images/" (17 characters, compared case-sensitively) is a MediaStore entry
			// and is resolved to a file path through its DATA column. Any other path is used as it
			// is.
			if(path==null) {
				Toast.makeText(this, "Error! No source file selected.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			} else if (path.regionMatches(0, "/mimetype/", 0, 10)) {
				path = path.substring(10);
			} else if (path.regionMatches(false, 0, "/external/images/", 0, 17)) {
				path = getRealPathFromURI(dat);
			}
			
			Log.d("DBG", "loading pic " + path);
			
			if (_fxOrgBitmap != null && !_fxOrgBitmap.isRecycled()) 
				_fxOrgBitmap.recycle();
			// The picture is decoded with a sample size aimed at 640 by 640. A null result, from
			// an empty path or a failed decode, is reported as low memory.
			_fxOrgBitmap = loadImage(path, true, 640, 640);
			if(_fxOrgBitmap == null) {
				Toast.makeText(this, "Error! Insufficient memory! " +
						"Please restart activity and try again.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			_imgW = _fxOrgBitmap.getWidth();
			_imgH = _fxOrgBitmap.getHeight();
			// The decoded pixels are copied into _imgPxl and the bitmap is released at once, so it
			// does not stay alive next to the two full-size ARGB_8888 bitmaps created below.
			_imgPxl = new int[_imgW * _imgH];
			_fxOrgBitmap.getPixels(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH);
			_fxOrgBitmap.recycle();
			_fxOrgBitmap = null;
			
			// createBitmap with a config returns a mutable bitmap, which _comboImage needs to draw
			// applied effects onto it.
			_imgBitmap = Bitmap.createBitmap(_imgW, _imgH, Bitmap.Config.ARGB_8888);
			if(_imgBitmap == null) {
				Toast.makeText(this, "Error! Insufficient memory! " +
						"Please restart activity and try again.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			_imgBitmap.setPixels(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH);
			_comboImage = new Canvas(_imgBitmap);
			_srcPic.setImageBitmap(_imgBitmap);
			
			// _fxBitmap has the picture's size, so effect pixels, brush stamps and the later draw
			// onto _imgBitmap all share one coordinate system.
			_fxBitmap = Bitmap.createBitmap(_imgW, _imgH, Bitmap.Config.ARGB_8888);
			if(_fxBitmap == null) {
				Toast.makeText(this, "Error! Insufficient memory! " +
						"Please restart activity and try again.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			_fxCanvas =  new Canvas(_fxBitmap);
			
		    // A second, much smaller decode of the same file feeds the gallery previews; for a
		    // 2592 by 1944 file the requested sample size is (int)(25.92 + 0.5) = 26.
		    Bitmap bm = loadImage(path, true, 100, 100);
		    _fxImgW = bm.getWidth();
			_fxImgH = bm.getHeight();
			_preFxImg = new int[_fxImgW * _fxImgH];
			bm.getPixels(_preFxImg, 0, _fxImgW, 0, 0, _fxImgW, _fxImgH);
			bm.recycle();
			// _inputFileName keeps the resolved path; the save handler reuses its file name.
			_inputFileName = path;
		} else {
			Toast.makeText(this, "Error! No source file selected.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// The marker overlay is added last so the red brush ring draws above the picture and the
		// effect controls.
		View markOval = layoutInflater.inflate(R.layout.edit_pic_mark, null);
		addContentView(markOval, layoutParamsControl);
		_markCircle = (ImageView) findViewById(R.id.editMarkOval);
		
		// ToggleListener records the chosen brush mode in the static _currBrushMode, which
		// setFxAlpha reads on every stroke.
		RadioGroup blushGrp = (RadioGroup) findViewById(R.id.blushModeGrp);
		blushGrp.setOnCheckedChangeListener(ToggleListener);
		
		_adTask = new Advertise(this, findViewById(R.id.adcontent));
	}
	
	/**
	 * Each bitmap is recycled only if it exists and was not already recycled, then dropped; the
	 * other fields are cleared so views and arrays can be collected, and System.gc only requests a
	 * collection.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (_fxOrgBitmap != null && !_fxOrgBitmap.isRecycled())
			_fxOrgBitmap.recycle();
		_fxOrgBitmap = null;
		if (_markOvalBM != null && !_markOvalBM.isRecycled())
			_markOvalBM.recycle();
		_markOvalBM = null;
		if (_markCircleBM != null && !_markCircleBM.isRecycled())
			_markCircleBM.recycle();
		_markCircleBM = null;
		if (_fxBitmap != null && !_fxBitmap.isRecycled())
			_fxBitmap.recycle();
		_fxBitmap = null;
		if (_imgBitmap != null && !_imgBitmap.isRecycled())
			_imgBitmap.recycle();
		_imgBitmap = null;
		_fx = null;
		_fxGal = null;
		_srcPic = null;
		_fxPic = null;
		_colorFx = null;
		_seekHueVal = null;
		_seekSatVal = null;
		_fxApplyButt = null;
		_fxRejectButt = null;
		_saveButt = null;
		_delButt = null;
		_brushSizeButt = null;
		_fxParamName1 = null;
		_fxParamName2 = null;
		_inputFileName = null;
		_imgPxlClrMode = null;
		_preFxImg = null;
		_imgPxl = null;
		_comboImage = null;
		_fxCanvas = null;
		_markCircle = null;
		_start = null;
		_cclMtx = null;
		if (_adTask != null)
			_adTask.onDestroy();
		_adTask = null;
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (_adTask != null)
			_adTask.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (_adTask != null)
			_adTask.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (_adTask != null)
			_adTask.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (_adTask != null)
			_adTask.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (_adTask != null)
			_adTask.onConfigurationChanged();
	}	
	
	/**
	 * Looks the content URI up in MediaStore and returns the DATA column of the first row, the
	 * file path. managedQuery leaves the cursor's lifetime to the activity, so it is not closed
	 * here.
	 */
	private String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}

	private Gallery _fxGal;
	private ImageView _srcPic;
	private ImageView _fxPic;
	private ImageEffect _fx = new ImageEffect();
	
	/**
	 * Supplies one Gallery item per entry of effectNames: position 0 is a plain icon, and each
	 * later position shows _preFxImg drawn through a ColorMatrix built from ColorEffect with fixed
	 * values, so the previews cost a thumbnail-sized draw each.
	 */
	private class ImageAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private String[] effectNames = {
        	"Add effect", "Hue/Sat Master", "Hue/Sat Reds", "Hue/Sat Yellows",  
        	"Hue/Sat Greens", "Hue/Sat Cyans", "Hue/Sat Blue", "Hue/Sat Magentas", 
        	"Mono", "Satuate", "Black&White", "Contrast", "Brightness", "Sepia", 
        	"Negative", "Polaroid"
        	};
        private Bitmap _bm = null;
        private Canvas _canvas = null;
        
        public ImageAdapter(Context c) {
            // mGalleryItemBackground is read from the HelloGallery styleable; a TypedArray must be
            // recycled after use.
            TypedArray typedArray = obtainStyledAttributes(R.styleable.HelloGallery);
            mGalleryItemBackground = typedArray.getResourceId(0, 0);
            typedArray.recycle();
        }
        @Override
        protected void finalize() throws Throwable {
        	super.finalize();
        	mGalleryItemBackground = 0;
        	_bm.recycle();
        	_bm = null;
        	_canvas = null;
        }
        
        /**
         * Holder caches the two child views of an inflated item so recycled items skip
         * findViewById.
         */
        private class Holder {
        	ImageView fxPic;
        	TextView fxName;
        }
        
        public int getCount() {
            return effectNames.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) { 
    		Holder holder;

    		if(convertView==null) {
    			// The thumbnail bitmap and its canvas are created together with a fresh item view,
    			// at the size of the small decode.
    			_bm = Bitmap.createBitmap(_fxImgW, _fxImgH , Bitmap.Config.ARGB_4444);
    			_canvas = new Canvas(_bm);
    			holder = new Holder();
    			convertView = layoutInflater.inflate(R.layout.pre_effect_pic, null);
    			holder.fxPic = (ImageView)convertView.findViewById(R.id.preFxImgGal);
    			holder.fxName = (TextView)convertView.findViewById(R.id.preFxTxt);
    			convertView.setTag(holder);
    		} else {
    			holder = (Holder)convertView.getTag();		
    		}
    		
            if(position == 0) {
            	holder.fxPic.setImageResource(R.drawable.fx_icon);
            	holder.fxName.setText(effectNames[position]);
            } else {
            // position - 1 turns the gallery position into a MODE_ value, which is why position 0
            // is handled before the switch.
            switch(position - 1) {
            case MODE_HUE_MSTR:
            	{
	        		ColorMatrix cm = new ColorMatrix();        		
	        		Paint p = new Paint();
	        		// The fixed values 180 and 2 are what the hue and saturation sliders give at
	        		// their starting progress of 50: 50 * 360 / 100 = 180 and 4.0 * 50 / 100 =
	        		// 2.0.
	        		_colorFx.concatColorMatrix(0, cm, 180f);
	        		_colorFx.concatColorMatrix(1, cm, 2f);        		        		
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_canvas.drawBitmap(_preFxImg, 0, _fxImgW, 0, 0, _fxImgW, _fxImgH, false, p);
	        		holder.fxPic.setImageBitmap(_bm);
	        		holder.fxName.setText(effectNames[position]);
            	}            	
	        	break;
            case MODE_HUE_RED:            	
            case MODE_HUE_YELLOW:
            case MODE_HUE_GREEN:            	
            case MODE_HUE_CYAN:
            case MODE_HUE_BLUE:
            case MODE_HUE_MAGEN:
            	{
            		// The plain thumbnail is copied in first; the masked copy drawn over it with
            		// hasAlpha true leaves its zeroed, fully transparent pixels showing the
            		// unaltered thumbnail, so only the chosen colour range appears shifted.
            		_bm.setPixels(_preFxImg, 0, _fxImgW, 0, 0, _fxImgW, _fxImgH);            		            			            		
            		int[] selClr = _preFxImg.clone();
            		float hsv[] = new float[3];
            		for(int i = 0; i < _preFxImg.length; i++) {
            			// position - 2 turns gallery positions 2 to 7 into phases 0 to 5, the same
            			// phases processHueColorMode derives from mode - 1.
            			if(!_fx.CheckColorPhase(_preFxImg[i], hsv, position - 2))
            				selClr[i] = 0;            				            			
            		}
            		ColorMatrix cm = new ColorMatrix();        		
	        		Paint p = new Paint();
	        		_colorFx.concatColorMatrix(0, cm, 180f);
	        		_colorFx.concatColorMatrix(1, cm, 2f);	        		
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_canvas.drawBitmap(selClr, 0, _fxImgW, 0, 0, _fxImgW, _fxImgH, true, p);	
	        		holder.fxPic.setImageBitmap(_bm);
	        		holder.fxName.setText(effectNames[position]);
            	}            	
	        	break;
            case MODE_MONO:            	
        		{
            		ColorMatrix cm = new ColorMatrix();        		
	        		Paint p = new Paint();
	        		_colorFx.concatColorMatrix(1, cm, 0f);
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_canvas.drawBitmap(_preFxImg, 0, _fxImgW, 0, 0, _fxImgW, _fxImgH, false, p);
	        		holder.fxPic.setImageBitmap(_bm);
	        		holder.fxName.setText(effectNames[position]);
            	}            	
	        	break;
            case MODE_SATUATE:	            	
        		{
            		ColorMatrix cm = new ColorMatrix();
	        		_colorFx.concatColorMatrix(1, cm);
	        		Paint p = new Paint();	        		
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_canvas.drawBitmap(_preFxImg, 0, _fxImgW, 0, 0, _fxImgW, _fxImgH, false, p);
	        		holder.fxPic.setImageBitmap(_bm);
	        		holder.fxName.setText(effectNames[position]);
            	}            	
	        	break;
            case MODE_BnW:
            case MODE_CONSTRS:
            case MODE_BRIGHT:            	
            case MODE_SEPIA:
            case MODE_NEG:
            case MODE_POLD:
        		{
            		ColorMatrix cm = new ColorMatrix();        		
        			// position - 7 maps positions 10 to 15, Black&White to Polaroid, to
        			// ColorEffect selectors 3 to 8; 3, 4 and 5 are the selectors the B&W, contrast
        			// and brightness slider handlers later feed with a value.
        			_colorFx.concatColorMatrix(position - 7, cm);
	        		Paint p = new Paint();
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_canvas.drawBitmap(_preFxImg, 0, _fxImgW, 0, 0, _fxImgW, _fxImgH, false, p);
	        		holder.fxPic.setImageBitmap(_bm);
	        		holder.fxName.setText(effectNames[position]);
            	}            	
	        	break;
            }
            }            
            return convertView;
        }
    }
	
	/**
	 * The clicked view's parent must be a RadioGroup; checking it there makes the group call
	 * ToggleListener when the checked id changes.
	 */
	public void onToggle(View view) {
        ((RadioGroup) view.getParent()).check(view.getId());
	}
	
	/**
	 * _currBrushMode is static, so it is shared by every instance of the activity and starts at 0,
	 * the mode that brushes the picture back in.
	 */
	static int _currBrushMode = 0;
	/**
	 * Handle clicks on toggle buttons.
	 */
	static final OnCheckedChangeListener ToggleListener = new OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			ToggleButton view;
			// Every child of the group must be a ToggleButton. The checked child gets the selected
			// background and its index becomes _currBrushMode, so brush modes follow child order:
			// index 0 paints the picture back, index 1 the unbrushed effect, and other indexes
			// fall outside setFxAlpha's switch.
			for (int ix = 0; ix < group.getChildCount(); ix++) {
				view = (ToggleButton) group.getChildAt(ix);
				if (view.getId() == checkedId) {
					view.setBackgroundResource(R.drawable.toggle_bg_sel);
					Log.d("DBG", "pick " + ix);
					_currBrushMode = ix;
				} else
					view.setBackgroundResource(R.drawable.toggle_bg);
			}
		}
	};
	
	/**
	 * Wires every control. The expected order is: pick an effect in the gallery, adjust it with
	 * the sliders and brush on the preview, then apply or reject, which returns to the gallery;
	 * the slider and touch handlers rely on _currFXMode, _fxCanvas and _fxOrgBitmap as set by the
	 * gallery click.
	 */
	private void initUIWidget() {
		_fxGal.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {			
				// Position 0 is the "Add effect" header and selects nothing.
				if(position==0) {
					return;
				}
				
				_fxMenu.setVisibility(View.VISIBLE);
				_fxGal.setVisibility(View.INVISIBLE);
				_saveButt.setVisibility(View.INVISIBLE);
				_delButt.setVisibility(View.INVISIBLE);
				_fxParamName1.setVisibility(View.VISIBLE);
				_fxParamName2.setVisibility(View.VISIBLE);
				_fxParamName1.setText("Hue");
				_fxParamName2.setText("Satuate");
				_seekHueVal.setVisibility(View.VISIBLE);
				_seekSatVal.setVisibility(View.VISIBLE);
				// Both sliders restart at 50 for every effect, the value the hue-range modes are
				// first rendered with below.
				_seekHueVal.setProgress(50);
				_seekSatVal.setProgress(50);				
        		// Clearing the layer with SRC mode makes every pixel transparent, so pixels an
        		// effect leaves out, such as those outside a hue range, let the picture show
        		// through when applied.
        		_fxCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC) ;			        		
				switch (position-1) {
	            case MODE_HUE_MSTR:
	            	{
		        		ColorMatrix cm = new ColorMatrix();        		
		        		Paint p = new Paint();
		        		_colorFx.concatColorMatrix(0, cm);
		        		p.setColorFilter(new ColorMatrixColorFilter(cm));
		        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);	            		
		        		_fxPic.setImageBitmap(_fxBitmap);
	            	}            	
		        	break;
	            case MODE_HUE_RED:            	
	            case MODE_HUE_YELLOW:
	            case MODE_HUE_GREEN:            	
	            case MODE_HUE_CYAN:
	            case MODE_HUE_BLUE:
	            case MODE_HUE_MAGEN:
	            	{	            			            		            		
	            		// processHueColorMode builds the hue-range mask on this first call,
	            		// because apply and reject leave _imgPxlClrMode null.
	            		int h = 50;
	    	    	    int s = 50;	            		
	    	    	    processHueColorMode(h, s, position - 1);	            		
		            }            	
		        	break;
	            case MODE_MONO:	                            	
	            	{            		
	            		_seekSatVal.setVisibility(View.GONE);
	            		_fxParamName2.setVisibility(View.GONE);
		            	_fxParamName1.setText("Brightness");		            	
	            		ColorMatrix cm = new ColorMatrix();        		
		        		Paint p = new Paint();
		        		_colorFx.concatColorMatrix(2, cm);
		        		p.setColorFilter(new ColorMatrixColorFilter(cm));
		        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);
		        		_fxPic.setImageBitmap(_fxBitmap);
	            	}            	
	        	break;
	            case MODE_SATUATE:	             
	            	{
	            		_seekHueVal.setVisibility(View.GONE);
	            		_fxParamName1.setVisibility(View.GONE);	            		
	            		ColorMatrix cm = new ColorMatrix();
		        		Paint p = new Paint();
		        		_colorFx.concatColorMatrix(1, cm);
		        		p.setColorFilter(new ColorMatrixColorFilter(cm));
		        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);
		        		_fxPic.setImageBitmap(_fxBitmap);
	            	}            	
		        	break;
	            case MODE_BnW:
	            case MODE_CONSTRS:
	            case MODE_BRIGHT:         	            	
	            	{
	            		_seekSatVal.setVisibility(View.GONE);
	            		_fxParamName2.setVisibility(View.GONE);	            		
		            	_fxParamName1.setText("Volumn");
		            	
	            		ColorMatrix cm = new ColorMatrix();        		
	        			// Here position - 7 gives selectors 3 to 5, the same ones processBWMode,
	        			// processConstrastMode and processBrightnessMode use once the slider is
	        			// released.
	        			_colorFx.concatColorMatrix(position - 7, cm);
		        		Paint p = new Paint();
		        		p.setColorFilter(new ColorMatrixColorFilter(cm));
		        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);	            		
		        		_fxPic.setImageBitmap(_fxBitmap);
	            	}            	
		        	break;
	            case MODE_SEPIA:
	            case MODE_NEG:
	            case MODE_POLD:
	            	{
	            		// These three effects take no parameter, so both sliders and labels are
	            		// hidden, and the hue slider's switch has no case for them.
	            		_seekSatVal.setVisibility(View.INVISIBLE);
	            		_seekHueVal.setVisibility(View.INVISIBLE);
	            		_fxParamName2.setVisibility(View.INVISIBLE);	          
	            		_fxParamName1.setVisibility(View.INVISIBLE);
	            		
	            		ColorMatrix cm = new ColorMatrix();        		
	        			_colorFx.concatColorMatrix(position - 7, cm);
		        		Paint p = new Paint();
		        		p.setColorFilter(new ColorMatrixColorFilter(cm));
		        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);
		        		_fxPic.setImageBitmap(_fxBitmap);
	            	}            	
	        		break;
				}
				// Stored after drawing, as the MODE_ value both slider listeners switch on.
				_currFXMode = position-1;
				_fxPic.setImageBitmap(_fxBitmap);
				
				if (_fxOrgBitmap != null && !_fxOrgBitmap.isRecycled()) 
					_fxOrgBitmap.recycle();
				// The unbrushed result is snapshotted so brush mode 1 can paint it back after mode
				// 0 strokes have replaced parts of the layer; any older snapshot is recycled
				// first.
				_fxOrgBitmap = _fxBitmap.copy(Bitmap.Config.ARGB_8888, true);
				_fxMenu.invalidate();
			}
		});
		
		_fxApplyButt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_markCircle.setVisibility(View.INVISIBLE);
				_fxGal.setVisibility(View.VISIBLE);
				_fxMenu.setVisibility(View.GONE);				
				_saveButt.setVisibility(View.VISIBLE);
				_delButt.setVisibility(View.VISIBLE);
				// Clearing the cached mask makes the next hue-range effect rebuild it from the
				// updated _imgPxl.
				_imgPxlClrMode = null;
				// Drawn with the default SRC_OVER, so transparent effect pixels keep the picture
				// underneath. Effects layer onto _imgBitmap, which is what gets saved, and _imgPxl
				// takes the result, so the next effect works on the picture with this one applied.
				_comboImage.drawBitmap(_fxBitmap, 0, 0, null);				
				_imgBitmap.getPixels(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH);
			}
		});
		
		// Rejecting leaves _imgBitmap and _imgPxl untouched; the layer itself is cleared when the
		// next effect is picked.
		_fxRejectButt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_fxMenu.setVisibility(View.GONE);
				_fxGal.setVisibility(View.VISIBLE);
				_saveButt.setVisibility(View.VISIBLE);
				_delButt.setVisibility(View.VISIBLE);
				_markCircle.setVisibility(View.INVISIBLE);
				_imgPxlClrMode = null;
			}
		});		
		
		_saveButt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// The save folder comes from Prefs and is created, with any missing parents,
					// if it does not exist.
					File save = new File(Prefs.getSavedPath(EditPicture.this),"/");					
					if(!save.exists())
						save.mkdirs();
					
					String fname = new File(_inputFileName).getName();
					
					// A picture named capture.jpg gets a name built from the current time instead:
					// IMG_, the four-digit year, then two-digit month and day, an underscore, and
					// two-digit hour, minute and second. Date counts years from 1900 and months
					// from 0, hence the corrections.
					if(fname.equals("capture.jpg")) {
						Date date = new Date();				
					    fname = String.format("%s%d%02d%02d_%02d%02d%02d.jpg",
					    		"IMG_",					    		
					    		date.getYear() + 1900, 
					    		date.getMonth() + 1,
					    		date.getDate(), date.getHours(),
					    		date.getMinutes(), date.getSeconds());
					}
					
				    File outFile = new File(save, fname);
				    FileOutputStream outStream = new FileOutputStream(outFile);
					// JPEG at quality 80. A false result from compress is turned into an
					// IOException so it reaches the same toast as any other failure, and no
					// gallery is opened.
					boolean written = _imgBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
					outStream.close();				
					if (!written)
						throw new IOException("Error! Can't write " + outFile.getPath());
					Toast.makeText(EditPicture.this, "Picture saved! " + outFile.getPath(), 
							Toast.LENGTH_SHORT).show();
					
					// On success the saved file opens in GalleryLibActivity and this editor
					// finishes.
					Intent i = new Intent(EditPicture.this, GalleryLibActivity.class);
					i.setData(Uri.fromFile(outFile));
					EditPicture.this.startActivity(i);
					_adTask.showCachedIntrAd(true);
					EditPicture.this.finish();
				} catch (Exception e) {
					Toast.makeText(EditPicture.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
		// The delete button discards every edit: nothing is written and the activity finishes.
		_delButt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_adTask.showCachedIntrAd(true);
				EditPicture.this.finish();
			}
		});
		
		// Only onStopTrackingTouch does work, so the full-size effect is redrawn once per released
		// drag, not on every progress step.
		_seekHueVal.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int h = seekBar.getProgress();
				int s = _seekSatVal.getProgress();
				
				// The hue slider is the single parameter of Mono, Black&White, Contrast and
				// Brightness; saturation, Sepia, Negative and Polaroid have no case here, and
				// their hue slider is hidden.
				switch(_currFXMode) {
				case MODE_HUE_MSTR:
					processHueMasterMode(h, s);
					break;
				case MODE_HUE_RED:			
	        	case MODE_HUE_YELLOW:
	        	case MODE_HUE_GREEN:
	        	case MODE_HUE_CYAN:
	        	case MODE_HUE_BLUE:
	        	case MODE_HUE_MAGEN:
	        		processHueColorMode(h, s, _currFXMode);
					break;
				case MODE_MONO:
					processMonoMode(h);
					break;
				case MODE_BnW:
					processBWMode(h);
					break;
				case MODE_CONSTRS:
					processConstrastMode(h);
					break;
				case MODE_BRIGHT:	
					processBrightnessMode(h);
					break;
				}
				_fxPic.invalidate();				
				// The snapshot is refreshed after every redraw so brush mode 1 paints back the
				// adjusted effect rather than the earlier one.
				if (_fxOrgBitmap != null && !_fxOrgBitmap.isRecycled()) 
					_fxOrgBitmap.recycle();
				_fxOrgBitmap = _fxBitmap.copy(Bitmap.Config.ARGB_8888, true);			
			}

			public void onStartTrackingTouch(SeekBar seekBar) {				
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		});
		
		_seekSatVal.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int h = _seekHueVal.getProgress();
				int s = _seekSatVal.getProgress();
				
				// After the master check, modes below MODE_MONO are exactly the six hue-range modes.
				if(_currFXMode == MODE_HUE_MSTR) {
					processHueMasterMode(h, s);
				} else if(_currFXMode < MODE_MONO) {
					processHueColorMode(h, s, _currFXMode);
					_fxPic.setImageBitmap(_fxBitmap);
				} else if(_currFXMode == MODE_SATUATE) {
					// Progress 50 gives a factor of 2.0 and progress 100 gives 4.0.
					float sat = 4.0f*s/100.0f;
					ColorMatrix cm = new ColorMatrix();		
	        		Paint p = new Paint();
	        		_colorFx.concatColorMatrix(1, cm, sat);
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);	            		
					_fxPic.setImageBitmap(_fxBitmap);
				}
				
				_fxPic.invalidate();				
				if (_fxOrgBitmap != null && !_fxOrgBitmap.isRecycled()) 
					_fxOrgBitmap.recycle();
				_fxOrgBitmap = _fxBitmap.copy(Bitmap.Config.ARGB_8888, true);			
			}

			public void onStartTrackingTouch(SeekBar seekBar) {				
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {				
			}
		});
		
		_fxPic.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Map the touch point to image coordinates, removing the letterbox margin
				int wv, hv;				
				ImageView iv = (ImageView) v;
				wv = iv.getWidth();
				hv = iv.getHeight();
								
				float scale2ISize;				
				// Pictures wider than the view's shape are fitted to the view width and centred
				// vertically. Others are fitted to the height and centred horizontally.
				boolean fitsWidth = (float) _imgW / wv > (float) _imgH / hv;
				if(fitsWidth) {
					scale2ISize = (float) _imgW / wv;
				} else {					
					scale2ISize = (float) _imgH / hv;
				}
				
				float x, y;							
				if(fitsWidth) {
					x = event.getX() * scale2ISize;
					y = event.getY() * scale2ISize;	
					
					// Example: a 640 by 480 picture in a 480 by 800 view fits the width with scale
					// 640 / 480 = 1.333; it shows 480 / 1.333 = 360 pixels tall, leaving (800 -
					// 360) / 2 = 220 view pixels above it, 293.3 picture pixels, so a touch at the
					// view centre (240, 400) maps to (320, 240), the picture centre.
					float iHS = _imgH / scale2ISize;
					float margin = ((hv - iHS) / 2) * scale2ISize;					
					y -= margin;						
				} else {
					x = event.getX() * scale2ISize;
					y = event.getY() * scale2ISize;						
					
					float iWS = _imgW / scale2ISize;
					float margin = ((wv - iWS) / 2) * scale2ISize;					
					x -= margin;		
				}			
				
				Log.d("DBG", "touched! " + event.getX() + ":" + event.getY()+"=" +x+","+y);
				Log.d("DBG", "view WxH=" + wv + "x" + hv + " IMG WxH=" + _imgW + "x" +
						_imgH + " vImg=" + iv.getDrawable().getIntrinsicWidth() + ":"  
						+ iv.getDrawable().getIntrinsicHeight());
				// The marker and stamp are built on the first touch, before setFxAlpha, which
				// needs _markOvalBM, and before the matrix below is moved.
				if(!_isInitMark)
					initMarkCircle();
				_isInitMark = true;
				
				// Every touch event, down, move and up alike, stamps the brush once at the mapped
				// point.
				setFxAlpha(x, y, 0, _currBrushSize);
				v.invalidate();				
				
				// The marker moves by the finger's view-space delta since the previous event;
				// _start begins at (0, 0), so the first touch carries the marker from the origin
				// straight to the finger.
				_cclMtx.postTranslate(event.getX()-_start.x, event.getY() - _start.y);
				_markCircle.setImageMatrix(_cclMtx);
				// The ring shows while the finger is down and hides on release.
				if(event.getAction() == MotionEvent.ACTION_UP)
					_markCircle.setVisibility(View.INVISIBLE);
	            else
	            	_markCircle.setVisibility(View.VISIBLE);
				_lastX = x;
				_lastY = y;
				_start.set(event.getX(), event.getY());
				
				// Returning true consumes the gesture, so the move and up events keep arriving
				// here.
				return true;
			}
		});
		
		// The dialog reports a new radius; negative values become 0, and the stamp and ring are
		// rebuilt at the new size while the ring keeps its position, since _cclMtx is left
		// unchanged.
		_brushSizeButt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChangeBrushSizeDialog dlg = new ChangeBrushSizeDialog(EditPicture.this, 
						new ICBSDialogListener() {
							public void processEvent(int value) {
								if(value >= 0)
									_currBrushSize = value;
								else
									_currBrushSize = 0;								
								if (_markOvalBM != null && !_markOvalBM.isRecycled())
									_markOvalBM.recycle();
								_markOvalBM = makeOval(_currBrushSize);
								redrawEdgeCircle(_lastX, _lastY, _currBrushSize);
							}
						}
						, _currBrushSize);
				dlg.show();
			}
		});
	}
	
	/**
	 * Builds the on-screen brush ring and the brush stamp. The ring is a 1-pixel red circle of
	 * radius _currBrushSize centred in a 200 by 200 bitmap; the matrix scales it by the picture's
	 * display scale so it matches the stamp's footprint, then shifts the bitmap's centre to the
	 * origin and down by the top of _fxPic's parent, so later translations by the touch position
	 * put the ring's centre under the finger.
	 */
	private void initMarkCircle() {
		Paint oval = new Paint();
		_markCircleBM = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_4444);
		Canvas ovalCV = new Canvas(_markCircleBM);
		oval.setStyle(Paint.Style.STROKE);
		oval.setStrokeWidth(1);
		oval.setColor(Color.RED);
		ovalCV.drawCircle(100, 100, _currBrushSize, oval);
		_markCircle.setImageBitmap(_markCircleBM);		
		
		_cclMtx = new Matrix(_markCircle.getImageMatrix());		
		// sx and sy are the view-to-picture ratios of _srcPic, and the smaller one is the
		// fit-to-view scale. Example: a 640 by 480 picture in a 480 by 800 view gives 0.75 and
		// 1.667, so 0.75 is used and a radius-30 ring shows with a 22.5-pixel radius.
		float sx = (float) _srcPic.getWidth() / (float) _imgW;
		float sy = (float) _srcPic.getHeight() / (float) _imgH;
		if(sx < sy)
			sy = sx;
		else
			sx = sy;
		_cclMtx.postScale(sx, sx);
		int top = ((LinearLayout)_fxPic.getParent()).getTop();
		_cclMtx.postTranslate(-100*sx, top -100*sx);
		_markCircle.setImageMatrix(_cclMtx);
		_markCircle.setVisibility(View.VISIBLE);
		
		if (_markOvalBM != null && !_markOvalBM.isRecycled())
			_markOvalBM.recycle();
		_markOvalBM = makeOval(_currBrushSize);
	}
	
	/**
	 * Rebuilds the ring bitmap at the given radius without touching _cclMtx, so the ring keeps its
	 * current position on screen.
	 */
	private void redrawEdgeCircle(float x, float y, int radius) {
		if (_markCircleBM != null && !_markCircleBM.isRecycled())
			_markCircleBM.recycle();
		_markCircleBM = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_4444);
		Canvas ovalCV = new Canvas(_markCircleBM);
		Paint oval = new Paint();
		oval.setStyle(Paint.Style.STROKE);
		oval.setStrokeWidth(1);
		oval.setColor(Color.RED);		
		ovalCV.drawCircle(100, 100, radius, oval);
		_markCircle.setImageBitmap(_markCircleBM);
		_markCircle.invalidate();
		_markCircle.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns a 2r by 2r bitmap holding an opaque, anti-aliased filled circle of radius r. Only
	 * its alpha matters: setFxAlpha uses it as the destination of a SRC_IN draw, which keeps the
	 * source's colour wherever the circle is opaque, so in brush modes 0 and 1 the fill colour is
	 * replaced.
	 */
	static Bitmap makeOval(int r) {
		Bitmap bm = Bitmap.createBitmap(r * 2, r * 2, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xFFFFCC44);
		c.drawCircle(r, r, r, p);
		return bm;
	}
	
	/**
	 * Brushes a circle of the given radius centred at picture point (x, y) into the effect layer;
	 * negative coordinates are raised to 0. The stamp goes into an offscreen layer first, so
	 * SRC_IN composites the chosen bitmap against the stamp alone rather than the whole layer, and
	 * restoreToCount then draws the resulting disc over _fxCanvas.
	 */
	private void setFxAlpha(float x, float y, int alpha, int radius) {
		if(x<0)x=0;
		if(y<0)y=0;	
		
		Paint p = new Paint();
		int sc = _fxCanvas.saveLayer(0, 0, _imgW, _imgH, null, Canvas.MATRIX_SAVE_FLAG
	            | Canvas.CLIP_SAVE_FLAG
	            | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
	            | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
	            | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		_fxCanvas.drawBitmap(_markOvalBM, x-radius, y-radius, p);
		
		switch (_currBrushMode) {
		// Mode 0 fills the disc from _imgBitmap, the picture without the pending effect, so the
		// stroke erases the effect there.
		case 0:
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			_fxCanvas.drawBitmap(_imgBitmap, 0.0f, 0.0f, p);
			break;
			
		// Mode 1 fills the disc from the unbrushed effect snapshot, restoring the effect. For
		// hue-range effects the snapshot is transparent outside the range, so those pixels change
		// nothing.
		case 1:
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			_fxCanvas.drawBitmap(_fxOrgBitmap, 0.0f, 0.0f, p);
			break;
		}	
		
		p.setXfermode(null);
		_fxCanvas.restoreToCount(sc);
	}
	
	/**
	 * Decodes the file, optionally downsampled toward preferW by preferH, showing a toast with the
	 * path on each call; it returns null for a null or empty path or a negative preferred size.
	 * The first decode reads only the bounds; each dimension's ratio is rounded to the nearest
	 * integer and the larger becomes inSampleSize. Example: 2592 by 1944 toward 640 by 640 gives
	 * round(4.05) = 4 and round(3.04) = 3, so 4 is requested. A picture under about half the
	 * target gives 0, which the decoder treats as 1.
	 */
	private Bitmap loadImage(String path, boolean scalePic, int preferW, int preferH) {
	   if(path == null)
		   return null;
	   if(path.length()==0)
		   return null;
	   Toast.makeText(this, "Load pic from " + path, Toast.LENGTH_SHORT).show();
	   BitmapFactory.Options opt = new BitmapFactory.Options();
	   if(scalePic) {
		   if(preferW < 0 || preferH < 0)
			   return null;
		   opt.inJustDecodeBounds = true;
		   BitmapFactory.decodeFile(path, opt);
		   int lw = opt.outWidth;
		   int lh = opt.outHeight;
	   
		   float sx = (float) ((float)lw/preferW+0.5);
		   float sy = (float) ((float)lh/preferH+0.5);
		   int i;
		   if(sx > sy)
			   i = (int) sx;
		   else
			   i = (int) sy;	 
		   opt.inJustDecodeBounds = false;
		   opt.inSampleSize = i;
	   }
	   return BitmapFactory.decodeFile(path, opt);
	}
	
	/**
	 * Redraws the whole picture into the layer with a hue shift and a saturation factor from
	 * slider progress: h * 360 / 100 in integer arithmetic, so 50 gives 180 and 33 gives 118, and
	 * 4.0 * s / 100, so 50 gives 2.0.
	 */
	private void processHueMasterMode(int h, int s) {	    	    
	    h = h*360/100;
	    float sat = 4.0f*s/100.0f;
	    ColorMatrix cm = new ColorMatrix();		
		Paint p = new Paint();
		_colorFx.concatColorMatrix(0, cm, h);
		_colorFx.concatColorMatrix(1, cm, sat);
		p.setColorFilter(new ColorMatrixColorFilter(cm));
		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);	            		
		_fxPic.setImageBitmap(_fxBitmap);
	}
	
	/**
	 * Applies hue/saturation only to pixels in the selected hue phase;
	 * all other pixels are made transparent.
	 */
	private void processHueColorMode(int h, int s, int mode) {
		// Nothing is drawn when the picture bitmap has no pixels.
		int iw = _imgBitmap.getWidth();
	    int ih = _imgBitmap.getHeight();
	    if (iw < 1 || ih < 1)
	    	return;
	    
        // The mask is built once per effect session and reused on every slider change; pixels
        // outside the phase become 0, fully transparent black. The phase is mode - 1, so
        // MODE_HUE_RED gives 0 and MODE_HUE_MAGEN gives 5.
        if(_imgPxlClrMode==null) {
        	_imgPxlClrMode = _imgPxl.clone();	    	    
    	    float hsv[] = new float[3];	    	    
    	    for(int i = 0; i < _imgPxl.length; i++) {
    	    	if(!_fx.CheckColorPhase(_imgPxlClrMode[i], hsv, mode-1)) 
    	    		_imgPxlClrMode[i] = 0;
    	    }	    	    		
        }	    
	    h = h*360/100;
	    float sat = 4.0f*s/100.0f;
	    ColorMatrix cm = new ColorMatrix();		
		Paint p = new Paint();
		_colorFx.concatColorMatrix(0, cm, h);
		_colorFx.concatColorMatrix(1, cm, sat);
		p.setColorFilter(new ColorMatrixColorFilter(cm));
		// The caller must show _fxBitmap, since this method only draws into it; hasAlpha true
		// keeps masked pixels transparent so they do not cover what the layer already holds there.
		_fxCanvas.drawBitmap(_imgPxlClrMode, 0, _imgW, 0, 0, _imgW, _imgH, true, p);
	}
	
	/**
	 * Mono combines selector 1 at 0, the selector the saturation slider drives, with selector 5,
	 * the offset processBrightnessMode uses. The offset is (b - 50) * 2 * 255 / 100: 50 gives 0,
	 * 100 gives 255, 0 gives -255 and 75 gives 127.5.
	 */
	private void processMonoMode(int b) {
		float br = (b-50)*2*255/100.0f;
	    ColorMatrix cm = new ColorMatrix();		
		Paint p = new Paint();		
		_colorFx.concatColorMatrix(1, cm, 0f);
		_colorFx.concatColorMatrix(5, cm, br);
		p.setColorFilter(new ColorMatrixColorFilter(cm));
		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);
		_fxPic.setImageBitmap(_fxBitmap);
	}
	
	/**
	 * Selector 3 receives b * 10 * 255 / 100, so progress 50 gives 1275 and 100 gives 2550.
	 */
	private void processBWMode(int b) {	
		float br = b*10*255/100.0f;
	    ColorMatrix cm = new ColorMatrix();		
		Paint p = new Paint();		
		_colorFx.concatColorMatrix(3, cm, br);
		p.setColorFilter(new ColorMatrixColorFilter(cm));
		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);
		_fxPic.setImageBitmap(_fxBitmap);
	}
	
	/**
	 * Selector 4 receives c * 5 / 100, a factor of 0 at progress 0, 2.5 at 50 and 5 at 100.
	 */
	private void processConstrastMode(int c) {		
		float br = c*5.0f/100.0f;
	    ColorMatrix cm = new ColorMatrix();		
		Paint p = new Paint();		
		_colorFx.concatColorMatrix(4, cm, br);		
		p.setColorFilter(new ColorMatrixColorFilter(cm));
		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);
		_fxPic.setImageBitmap(_fxBitmap);
	}
	
	/**
	 * Selector 5 receives an offset from -255 at progress 0 through 0 at 50 to 255 at 100, the
	 * same mapping as Mono's brightness.
	 */
	private void processBrightnessMode(int b) {		
		float br = (b-50)*2*255/100.0f;
	    ColorMatrix cm = new ColorMatrix();		
		Paint p = new Paint();		
		_colorFx.concatColorMatrix(5, cm, br);		
		p.setColorFilter(new ColorMatrixColorFilter(cm));
		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);
		_fxPic.setImageBitmap(_fxBitmap);
	}
	
	/**
	 * Renders the first view of an effect for a MODE_ value passed as its only argument, repeating
	 * the gallery click handler's cases with the mode itself instead of a gallery position;
	 * onPostExecute then shows the layer and takes the unbrushed snapshot, as the click handler
	 * does.
	 */
	private class ProcessFXTask extends AsyncTask<Integer, Void, Void> {
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Integer... job) {
			int fxMode = job[0];
			
			switch (fxMode) {
            case MODE_HUE_MSTR:
            	{
	        		ColorMatrix cm = new ColorMatrix();        		
	        		Paint p = new Paint();
	        		_colorFx.concatColorMatrix(0, cm);
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);	            		
            	}            	
	        	break;
            case MODE_HUE_RED:            	
            case MODE_HUE_YELLOW:
            case MODE_HUE_GREEN:            	
            case MODE_HUE_CYAN:
            case MODE_HUE_BLUE:
            case MODE_HUE_MAGEN:
            	{	            			            		            		
            		int h = 50;
    	    	    int s = 50;	            		
    	    	    processHueColorMode(h, s, fxMode);	            		
	            }            	
	        	break;
            case MODE_MONO:	                            	
            	{            		
            		_seekSatVal.setVisibility(View.INVISIBLE);
	            	_fxParamName2.setVisibility(View.INVISIBLE);  
	            	_fxParamName1.setText("Brightness");		            	
            		ColorMatrix cm = new ColorMatrix();        		
	        		Paint p = new Paint();	        		
	        		_colorFx.concatColorMatrix(2, cm);
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);
            	}            	
	        	break;
            case MODE_SATUATE:	   
            	{
            		_seekHueVal.setVisibility(View.INVISIBLE);
            		_fxParamName1.setVisibility(View.INVISIBLE);	
            		ColorMatrix cm = new ColorMatrix();
	        		_colorFx.concatColorMatrix(1, cm);
	        		Paint p = new Paint();
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);            	
            	}            	
	        	break;
            case MODE_BnW:
            case MODE_CONSTRS:
            case MODE_BRIGHT:            	
            	{
            		_seekSatVal.setVisibility(View.INVISIBLE);
            		_fxParamName2.setVisibility(View.INVISIBLE);	            		
	            	_fxParamName1.setText("Volumn");
	            	
            		ColorMatrix cm = new ColorMatrix();        		
        			// fxMode is already a mode rather than a gallery position, so the offset is 6
        			// here, not 7.
        			_colorFx.concatColorMatrix(fxMode - 6, cm);
	        		Paint p = new Paint();
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);	            		
            	}            	
	        	break;
            case MODE_SEPIA:
            case MODE_NEG:
            case MODE_POLD:
            	{
            		_seekSatVal.setVisibility(View.INVISIBLE);
            		_seekHueVal.setVisibility(View.INVISIBLE);
            		_fxParamName2.setVisibility(View.INVISIBLE);	          
            		_fxParamName1.setVisibility(View.INVISIBLE);
            		
            		ColorMatrix cm = new ColorMatrix();        		
        			_colorFx.concatColorMatrix(fxMode - 6, cm);
	        		Paint p = new Paint();
	        		p.setColorFilter(new ColorMatrixColorFilter(cm));
	        		_fxCanvas.drawBitmap(_imgPxl, 0, _imgW, 0, 0, _imgW, _imgH, true, p);
            	}            	
	        	break;
            }
			_currFXMode = fxMode;
			return null;
		}
		
		protected void onProgressUpdate(Void arg) {			
		}
		
		/**
		 * Runs after doInBackground returns, so the snapshot copies the completed layer.
		 */
		protected void onPostExecute(Void arg) {
			_fxPic.setImageBitmap(_fxBitmap);
			if (_fxOrgBitmap != null && !_fxOrgBitmap.isRecycled()) 
				_fxOrgBitmap.recycle();
			_fxOrgBitmap = _fxBitmap.copy(Bitmap.Config.ARGB_8888, true);
			_fxMenu.invalidate();
		}
	}
}
