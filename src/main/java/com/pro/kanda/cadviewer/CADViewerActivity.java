/*
 * Shows a CAD model full screen in an OpenGL view and loads model files on a worker thread. An
 * MSG_CAD_IMPORT message carrying a file name opens a progress dialog and starts a thread that
 * calls readModel. readModel builds a new Model in Store.model, has CADReader fill and update it,
 * then hands it to the view. Later handler messages move the dialog's bar or close it. The static
 * context, handler, view and reader are set in onCreate and shared across threads. In CADView,
 * drags and pinches become renderer rotate, pan or zoom calls, each followed by a redraw request.
 * Back and exit ask for confirmation, and stopping clears CADReader.bThreadRunning and waits for
 * the worker to end.
 */
package com.pro.kanda.cadviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;

import javax.microedition.khronos.opengles.GL;

public class CADViewerActivity extends Activity {
    
	/**
	 * Codes read from msg.what in AppHandler.handleMessage, which acts on MSG_CAD_IMPORT through
	 * MSG_CAD_IMPORT_NOT_SUPPORTED.
	 */
	public static final int MSG_START = 1;
	public static final int MSG_PAUSE = 2;
	public static final int MSG_RESUME = 3;
	public static final int MSG_CAD_IMPORT = 4;
	public static final int MSG_CAD_IMPORT_STOP = 5;
	public static final int MSG_CAD_IMPORT_PROGRESS = 6;
	public static final int MSG_CAD_IMPORT_PROGRESS_STOP = 7;
	public static final int MSG_CAD_IMPORT_NOT_SUPPORTED = 8;
	
	/**
	 * Ids are offsets from Menu.FIRST and must stay distinct, because onOptionsItemSelected
	 * switches on them and onPrepareOptionsMenu looks each added one up with findItem.
	 */
	private static final int IMPORT_ID = Menu.FIRST;
    private static final int EXIT_ID = Menu.FIRST + 1;
    private static final int PAN_ID = Menu.FIRST + 2;
    private static final int ROTATE_ID = Menu.FIRST + 3;
    private static final int ZOOM_IN_ID = Menu.FIRST + 5;
    private static final int ZOOM_OUT_ID = Menu.FIRST + 6;
    private static final int RESET_ID = Menu.FIRST + 7;
    private static final int MODEL_INFO_ID = Menu.FIRST + 8;
    private static final int DISP_ELEM_ID = Menu.FIRST + 9;
    private static final int DISP_ELEM_EDGE_ID = Menu.FIRST + 10;    
    private static final int DISP_EDGE_ID = Menu.FIRST + 11;
    /**
     * Replaced by a new dialog on every MSG_CAD_IMPORT, so progress and stop messages always act
     * on the dialog of the latest import.
     */
    public static ProgressDialog progressDlg;
 
    /**
     * Static so the static readModel can reach the view and reader from the worker thread.
     */
    private static CADView cadView;
    private static CADReader reader;
    /**
     * Worker running readModel; set on import and cleared by the stop messages in AppHandler or by
     * the stop dialogs.
     */
    Thread thread=null;
	private LinearLayout mainLay;

    private TextView tvAd;
    public static Context context;
    public static AppHandler handler;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The handler is created here on the UI thread, so its messages are handled there and may
        // touch the dialog and views.
        handler = new AppHandler();
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        cadView = new CADView(this);
        setContentView(cadView);
        cadView.requestFocus();
        cadView.setFocusableInTouchMode(true);
        // Created after the view; readModel returns without reading while this is still null.
        reader = new CADReader();        
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView needs the activity's pause and resume forwarded to stop and restart its
        // render thread.
        cadView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cadView.onResume();
    }

    /**
     * Id 0 asks before closing the activity, id 1 asks before stopping a running read; any other
     * id yields null.
     */
    protected Dialog onCreateDialog(int id){
    	Dialog dialog = null;
    	switch(id){
	    	case 0:
	    		dialog = new AlertDialog.Builder(CADViewerActivity.this)
	    		.setTitle("Do you want to close?")
	    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				// Clearing the flag tells the reader to stop, then the loop polls once a
	    				// second on the UI thread until the worker has ended, and only after that
	    				// is the activity finished.
	    				CADReader.bThreadRunning = false;
	    		        if(thread!=null){
	    		        	Log.v("Thread Stop", "Stop");
	    		        	while(thread.isAlive()){
	    		        		try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
	    		        	}
	    		        	thread.interrupt();
	    		        	thread=null;
	    		        }
	    		        CADViewerActivity.this.finish();	    				
	    			}
	    		})
	    		.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			}
	    		})
	    		.create();
	    		break;
	    	case 1:
	    		dialog = new AlertDialog.Builder(CADViewerActivity.this)
	    		.setTitle("Do you want to stop the reading?")
	    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				// Same stop sequence as dialog 0, but the activity stays open afterwards.
	    				CADReader.bThreadRunning = false;
	    		        if(thread!=null){
	    		        	Log.v("Thread Stop", "Stop");
	    		        	while(thread.isAlive()){
	    		        		try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
	    		        	}
	    		        	thread.interrupt();
	    		        	thread=null;
	    		        }
	    			}
	    		})
	    		.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			}
	    		})
	    		.create();
	    		break;
    	}
    	
    	return dialog;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The flag picks the dialog: a running read gets the stop question (1), otherwise the
        // close question (0); returning true keeps the default back handling from finishing the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK){
        	if(CADReader.bThreadRunning){
        		showDialog(1);
        	} else {
        		showDialog(0);
        	}
        } else {
            return super.onKeyDown(keyCode, event);
        }	
        return true;
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The order value rises by one per item, so items show as listed: import, reset, pan,
        // rotate, info, zoom in, zoom out, edge display, exit.
        int order = 1;
        menu.add(Menu.NONE, IMPORT_ID, order++, R.string.cadimport)
        .setShortcut('1', 'i');

        menu.add(Menu.NONE, RESET_ID, order++, R.string.reset)
        .setShortcut('5', 'f');

        menu.add(Menu.NONE, PAN_ID, order++, R.string.pan)
        .setShortcut('4', 'p');
        
        menu.add(Menu.NONE, ROTATE_ID, order++, R.string.rotate)
        .setShortcut('6', 'r');
        
        menu.add(Menu.NONE, MODEL_INFO_ID, order++, R.string.model_info);

        menu.add(Menu.NONE, ZOOM_IN_ID, order++, R.string.zoomin)
        .setShortcut('8', 'z');
        
        menu.add(Menu.NONE, ZOOM_OUT_ID, order++, R.string.zoomout)
        .setShortcut('2', 'o');

        menu.add(Menu.NONE, DISP_ELEM_EDGE_ID, order++, R.string.disp_elem_edge);

        menu.add(Menu.NONE, EXIT_ID, order++, R.string.exit)
        .setShortcut('0', 'x');
        
        return true;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // Makes every added item visible each time the menu opens.
        menu.findItem(IMPORT_ID).setVisible(true);
        menu.findItem(RESET_ID).setVisible(true);
        menu.findItem(PAN_ID).setVisible(true);
        menu.findItem(ROTATE_ID).setVisible(true);
        menu.findItem(MODEL_INFO_ID).setVisible(true);
        menu.findItem(ZOOM_IN_ID).setVisible(true);
        menu.findItem(ZOOM_OUT_ID).setVisible(true);
        menu.findItem(DISP_ELEM_EDGE_ID).setVisible(true);
        menu.findItem(EXIT_ID).setVisible(true);
        return true;
    }
	
    // Mouse modes: 0 = pan, 1 = rotate, 3 = zoom in, 4 = zoom out
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The mode numbers passed here are the ones CADView.onTouchEvent branches on.
        switch (item.getItemId()) {
        case IMPORT_ID:
            startActivity(new Intent(this, FileBrowser.class));	
            return true;
        case RESET_ID:
        	cadView.reset();
        	return true;
        case EXIT_ID:
        	showDialog(0);
            return true;
        case MODEL_INFO_ID:
        	showModelInfo();
            return true;
        case ROTATE_ID:
            cadView.setMouseMode(1);
            return true;
        case PAN_ID:
            cadView.setMouseMode(0);
            return true;            
        case ZOOM_OUT_ID:
            cadView.setMouseMode(4);
            return true;            
        case ZOOM_IN_ID:
            cadView.setMouseMode(3);
            return true;            
        case DISP_ELEM_EDGE_ID:
            // Flips edge display on the loaded model; nothing happens when no model is loaded, and
            // no redraw is requested here.
            if( Store.model != null )
            	Store.model.bDisplayElemEdge = !Store.model.bDisplayElemEdge;
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	public void showModelInfo(){
		// Builds one line per count, or "Empty Model !" when no model is loaded.
		String info = "";
		if( Store.model == null ){
			info = "Empty Model !";
		} else {
			info += "Total Nodes : "+ String.valueOf(Store.model.nNodes)  + "\n";
			info += "Total Elems : "+ String.valueOf(Store.model.nElems) + "\n";
			info += "Total Bodies: "+ String.valueOf(Store.model.bodies.size()) + "\n";
			info += "Total Faces : "+ String.valueOf(Store.model.faces.size()) + "\n";
			info += "Total Edges : "+ String.valueOf(Store.model.edges.size()) + "\n";
		}

		AlertDialog ad = new AlertDialog.Builder(CADViewerActivity.this).create();
		ad.setTitle("Model Info");
		// Not cancelable, so only the OK button closes it.
		ad.setCancelable(false);
		ad.setMessage(info);
		ad.setButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface displayed, int which) {
		        displayed.dismiss();
		    }
		});
		ad.show();	
	}
	
	/**
	 * Runs on the worker thread; Store.model is replaced before reading, so on
	 * FileNotFoundException the trace is printed, the view keeps its previous model and
	 * Store.model holds the new unfilled one.
	 */
	public static void readModel( String cadFile ){
		if( reader == null ) return;
		if( cadFile == null ) return;
 		Store.model = new Model();
        reader.setModel( Store.model );
        reader.setFileName( cadFile );
        
        try {
			// The view gets the model only after read and update have finished, so calcViewBox in
			// setModel works on the finished model's bbox.
			reader.read();
		    Log.v("CAD", "Reading is done.");
			Store.model.update();
			cadView.setModel( Store.model );
			Log.v("CAD", "all done.");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
     /**
      * Unlike readModel, this runs on the calling thread, reads the fixed name "cadfile" with
      * readBDF and replaces the shared reader.
      */
     void readModel2(){
    	    	
 		Store.model = new Model();
        reader = new CADReader("cadfile", Store.model);
        try {
			reader.readBDF();
		    Log.v("CAD", "Reading is done.");
			Store.model.update();
			cadView.setModel( Store.model );
			Log.v("CAD", "all done.");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
	}
    
     class AppHandler extends Handler {
    	 
    	@Override
    	public void handleMessage( Message msg ){
    		// Both stop codes close the dialog, drop the thread reference and warn if Model
    		// flagged a size limit.
    		switch(msg.what){
    		case MSG_CAD_IMPORT_STOP:
    		case MSG_CAD_IMPORT_PROGRESS_STOP:
    			progressDlg.dismiss();
    			thread = null;
    			if( Model.bElemMaxLimitReached || Model.bNodeMaxLimitReached || Model.bMaxLimitReached ){
    	            Toast.makeText(CADViewerActivity.this, "Node or Elem Limitation (Max Limit: 32760) is reached !", Toast.LENGTH_LONG).show();
    	         }
    			break;
    		case MSG_CAD_IMPORT_PROGRESS:
    	        // The dialog's max is 100, so the value from key "PROGRESS_VAL" moves the bar as a
    	        // percentage.
    	        int progVal = msg.getData().getInt("PROGRESS_VAL");
    			progressDlg.setProgress(progVal);
    			break;
    		case MSG_CAD_IMPORT_NOT_SUPPORTED:
    			progressDlg.dismiss();
    			thread = null;
    			Toast.makeText(CADViewerActivity.this, "Unsupported file !", Toast.LENGTH_LONG).show();
    			break;
    		case MSG_CAD_IMPORT:
    			// progressDlg is set before the thread starts, so progress messages always find a
    			// dialog.
    			final String fileName = (String) msg.getData().getCharSequence("CAD_FILE_NAME");
    			 progressDlg = new ProgressDialog(CADViewerActivity.this);
    			 progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    			 progressDlg.setMax(100);
    			 progressDlg.setMessage("Loading file...");
    			 progressDlg.show();
    				// Reading runs on a new thread so the UI thread stays free to show the dialog
    				// and handle progress messages.
    				Runnable runnable=new Runnable(){
    					public void run(){
    						readModel(fileName);
    					}
    				};
    		        thread=new Thread(runnable);
    		        thread.start();       		
    			break;
    		}
    	}
    }
    
    public class CADView extends GLSurfaceView {
    	float mPreviousX;
    	float mPreviousY;
    	/**
    	 * Starts in rotate mode (1), matching the mode numbers set from the menu.
    	 */
    	int mouse_op_mode = 1;
    	private float mScaleFactor = 1.f;
    	private float mPrevScaleFactor = 1.f;
    	
    	public CADRenderer mRenderer;
    	private ScaleGestureDetector mScaleDetector;
    	
        public CADView(Context context) {
            super(context);
            // setRenderMode has to follow setRenderer, which creates the render thread it sets;
            // with RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender, so every
            // change below calls it.
            mRenderer = new CADRenderer(this);
            setRenderer(mRenderer);
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            setGLWrapper(new GLWrapper() {
                public GL wrap(GL gl) {
                    return new MatrixTrackingGL(gl);
                }
            });
            
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            
            // Store.model is static, so a model loaded earlier is shown at once when the view is
            // created again.
            if(Store.model!=null) {
            	Log.v("Model", "yes model present");
            }else{
            	Log.v("Model", "No model");
            }
            
            if(Store.model!=null)
            	setModel(Store.model);
        }

        @Override 
        public boolean onTouchEvent(MotionEvent e) {
            // MotionEvent reports input details from the touch screen
            // and other input controls. In this case, you are only
            // interested in events where the touch position changed.

            mScaleDetector.onTouchEvent(e);
            
            // Every event goes to the scale detector first; drags are ignored while a pinch is in
            // progress.
            float x = e.getX();
            float y = e.getY();

            switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
            	if ( !mScaleDetector.isInProgress()) {
            		// The renderer gets half the pixel motion since the last event, e.g. x moving
            		// from 100 to 140 gives dx = 20; since the previous point is saved for every
            		// action, the first move is measured from the touch-down point.
            		mRenderer.dx = (x - mPreviousX) / 2;
            		mRenderer.dy = (y - mPreviousY) / 2;
            		if(mouse_op_mode == 1){
            			mRenderer.rotate();
            		} else if(mouse_op_mode == 0){
            			mRenderer.pan();
            		} else if(mouse_op_mode == 3){
            			// Zoom modes apply one fixed zoom step per move event, whatever the drag
            			// direction.
            			zoom_in();
            		} else if(mouse_op_mode == 4){
            			zoom_out();
            		}
            		requestRender();
            	}
                break;
            }

            mPreviousX = x;
            mPreviousY = y;
            return true;
        }
        
        /**
         * Center is the midpoint of the box (min at 0–2, max at 3–5) and radius is the diagonal
         * over 1.5; e.g. box (0,0,0)–(3,0,4) gives center (1.5,0,2), diagonal 5 and radius 3.33,
         * so the viewing box is ±3.33 across and 6.67 to −6.67 in depth.
         */
        public void calcViewBox(){
	        if(Store.model==null) return;
	        Model model = Store.model;
	        // calculate viewCenter and viewRadius from bbox and center it
			mRenderer.viewCenter[0] = ( model.bbox[0] + model.bbox[3] ) /2.0f;
			mRenderer.viewCenter[1] = ( model.bbox[1] + model.bbox[4] ) /2.0f;
			mRenderer.viewCenter[2] = ( model.bbox[2] + model.bbox[5] ) /2.0f;
			double distSq = ( model.bbox[3] - model.bbox[0] )*( model.bbox[3] - model.bbox[0] )
						 	+ ( model.bbox[4] - model.bbox[1] )*( model.bbox[4] - model.bbox[1] )
						 	+ ( model.bbox[5] - model.bbox[2] )*( model.bbox[5] - model.bbox[2] );
			mRenderer.viewRadius = (float)Math.sqrt( distSq )/1.5f;
	    	mRenderer.viewingBox[0] =  -mRenderer.viewRadius;
	    	mRenderer.viewingBox[2] =  -mRenderer.viewRadius;
	    	mRenderer.viewingBox[1] =  mRenderer.viewRadius;
	    	mRenderer.viewingBox[3] =  mRenderer.viewRadius;
	    	mRenderer.viewingBox[4] =  mRenderer.viewRadius * 2;
	    	mRenderer.viewingBox[5] =  2 * -mRenderer.viewRadius;
	    	
        }

		public void setModel( Model m ){
			// Under the renderer's lock, as the reader's thread calls it while frames are drawn.
			synchronized (mRenderer) {
				mRenderer.model = m;
				calcViewBox();
			}
			requestRender();
		}
		
        public void setMouseMode( int mode ){
        	mouse_op_mode = mode;
        	// The mode is kept here for touch dispatch and passed to the renderer as well.
        	mRenderer.setMouseMode(mode);
        }
    
        public void reset(){
        	// After the renderer resets, the view box is computed again from the model so the
        	// model is centered once more.
        	mRenderer.reset();
        	calcViewBox();
        	requestRender();
        }
        
        public void zoom_in(){
        	mRenderer.zoom_in();
        	requestRender();
        }
      
        public void zoom_out(){
        	mRenderer.zoom_out();
        	requestRender();
        }
      
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    		@Override
    		public boolean onScale(ScaleGestureDetector detector) {
    			// mScaleFactor is the running product of all pinch steps, and delta compares it
    			// with the previous product. Both start at 1.
    			mScaleFactor *= detector.getScaleFactor();

    			// Only the sign is used: fingers closing, e.g. 1.0 to 0.9, give delta −0.1 and
    			// zoom(1.0), while spreading gives zoom(−1.0); the pinch size has no effect on the
    			// step.
    			float delta = mScaleFactor - mPrevScaleFactor;
    			mPrevScaleFactor = mScaleFactor;
    			if(delta<0) mRenderer.zoom(1.0f);
    			else mRenderer.zoom(-1.0f);
    			CADView.this.requestRender();
    			return true;
    		}
    	}
  }    
}
