/*
 * Activity that lists one directory at a time, showing every subdirectory and only those files
 * whose names end in one of the configured CAD extensions. Tapping a directory enters it and
 * appends it to an in-memory history that the forward and back buttons step through; the up button
 * moves to the parent without touching history. Tapping a file posts its absolute path to
 * CADViewerActivity's handler and closes the browser. curdir is static, so a later instance
 * reopens at the last directory shown, and getFiles refills the shared items list in place before
 * notifying the list adapter.
 */
package com.pro.kanda.cadviewer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowser extends Activity
{
	public static String curdir = null;
	
	private List<String> items = null;
	
	private ListView lvBrowser = null;
	
	private Button imgBack;
	private Button imgForward;
	private Button imgUp;
	 
	private List<String> dirHistory = null;
	/**
	 * Position of curdir within dirHistory; back and forward only move it within 0..size-1.
	 */
	private int dirHistoryIndex=0;
	
	private LinearLayout mainLay;

	private List<String> filter = null;
	
	private int nWidth,nHeight;

	private View.OnClickListener onClickUpListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			// go to parent directory
			int i;
			String prv_dir;
			if (curdir!=null)
			{
				if (curdir.length()>0)
				{
					// Example: /sdcard/cad gives /sdcard, and /sdcard gives index 0 and therefore
					// the root.
					i = curdir.lastIndexOf('/'); // find last slash, return -1 if no slash found
					if (i>=0)
					{
						if (i==0)
						{
							prv_dir = "/"; // root
						}
						else
						{
							prv_dir = curdir.substring(0,i);
						}
						curdir = prv_dir;
						FileBrowser.this.setTitle(curdir);
						File file = new File(curdir);
				        getFiles(file.listFiles());
					}
				}
			}
		}

	};

	private View.OnClickListener onClickNextListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			// go to next directory in history
			int i;
			int size;
			String next_dir;
			size = dirHistory.size();
			if (size>0)
			{
				i = dirHistoryIndex;
				i++;
				// Already at the newest entry, the button does nothing.
				if (i<=(size-1) && (i>=0))
				{
					dirHistoryIndex = i;
					next_dir = dirHistory.get(dirHistoryIndex);
					curdir = next_dir;
					FileBrowser.this.setTitle(curdir);
					File file = new File(curdir);
			        getFiles(file.listFiles());							
				}
			}
			
		}

	};

	private View.OnClickListener onClickBackListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{

			// go to previous directory in history
			int i;
			int size;
			String prv_dir;
			size = dirHistory.size();
			if (size>0)
			{
				i = dirHistoryIndex;
				i--;
				// At index 0 the back button does nothing.
				if (i<=(size-1) && (i>=0))
				{
					dirHistoryIndex = i;
					prv_dir = dirHistory.get(dirHistoryIndex);
					curdir = prv_dir;
					FileBrowser.this.setTitle(curdir);
					File file = new File(curdir);
			        getFiles(file.listFiles());							
				}
			}
		}

	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The tapped row's name is resolved against curdir, the directory whose listing
			// currently fills items.
			File file1 = new File(curdir+"/"+items.get(position));
					
			if (file1.isDirectory()) 
			{	
				curdir = file1.getAbsolutePath();
					
				// Appends at the end even after stepping back, so the entries that lay ahead are
				// kept and the new directory becomes the last one.
				dirHistory.add(curdir); // add to history
				dirHistoryIndex = dirHistory.size()-1;
				
			    FileBrowser.this.setTitle(curdir);
			    getFiles(file1.listFiles());
			}
			else
			{
				Log.v("File", file1.getAbsolutePath());
				// MSG_CAD_IMPORT with the absolute path under "CAD_FILE_NAME" is what
				// CADViewerActivity's handler reads to open the file.
				Message msg = new Message();
				msg.what = CADViewerActivity.MSG_CAD_IMPORT; // view new cad file
				Bundle bundle = new Bundle();
				bundle.putCharSequence("CAD_FILE_NAME", file1.getAbsolutePath());
				msg.setData(bundle);
				CADViewerActivity.handler.sendMessage(msg);
				finish(); // kill file browser
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);		
		
        // get screen resolution
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        nHeight = dm.heightPixels;
        nWidth = dm.widthPixels;
	
        mainLay = new LinearLayout(this);
        mainLay.setOrientation(LinearLayout.VERTICAL);
        setContentView(mainLay);
		// Button side is 12% of screen height, rounded: a 1920 px tall screen gives 230.4 + 0.5,
		// truncated to 230.
		int img_sqr = (int) ((nHeight*0.12)+0.5);
        
        LinearLayout controlLay = new LinearLayout(this);
        controlLay.setOrientation(LinearLayout.HORIZONTAL);
        // The row is 2 px taller than the buttons.
        mainLay.addView(controlLay,LinearLayout.LayoutParams.MATCH_PARENT,img_sqr+2);
	        	    
	    imgUp = new Button(this);
	    imgUp.setBackgroundResource(R.drawable.up);
	    controlLay.addView(imgUp,img_sqr,img_sqr);
	    imgUp.setOnClickListener(onClickUpListener);
	    
	    imgForward = new Button(this);
	    imgForward.setBackgroundResource(R.drawable.next);
	    controlLay.addView(imgForward,img_sqr,img_sqr);
	    imgForward.setOnClickListener(onClickNextListener);
	    
	    imgBack = new Button(this);
	    imgBack.setBackgroundResource(R.drawable.back);
	    controlLay.addView(imgBack,img_sqr,img_sqr);
	    imgBack.setOnClickListener(onClickBackListener);
	    
	    lvBrowser = new ListView(this);
	    lvBrowser.setOnItemClickListener(onItemClickListener);
	    mainLay.addView(lvBrowser);
	    
	    initFileFilters();
	    
	    dirHistory = new ArrayList<String>();
	    
	    items = new ArrayList<String>();
	    
	    // The adapter keeps a reference to items, which getFiles clears and refills rather than
	    // replacing.
	    ImageAndTextAdapter imgTextAdapter = new ImageAndTextAdapter(getApplicationContext(), R.layout.template_file_browser_row, items);
        	    
	    lvBrowser.setAdapter(imgTextAdapter);
	    
	    // Nothing is listed when external storage is not mounted.
	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	    {
	    	// curdir is seeded only on the first launch; later instances keep the static value
	    	// while their new dirHistory starts empty.
	    	if (curdir==null)
	    	{
		    	File sd = Environment.getExternalStorageDirectory();
		    	curdir = sd.getAbsolutePath();
		    	dirHistory.add(curdir); // add initial dir to history
		    	dirHistoryIndex = 0;
	    	}
	    	setTitle(curdir);
	    	File f = new File(curdir);
			this.getFiles(f.listFiles());
	    }
	 }
	
	 /**
	  * Matching in getFiles is case-sensitive, so only all-lowercase or all-uppercase extensions
	  * are listed; a name ending in .Stl is hidden.
	  */
	 private void initFileFilters()
	 {
		 if (filter==null)
		 {
			 filter = new ArrayList <String> ();
		 }
		 filter.clear();
		 filter.add(".bdf");
		 filter.add(".BDF");
		 filter.add(".dxf");
		 filter.add(".DXF");
		 filter.add(".obj");
		 filter.add(".OBJ");
		 filter.add(".stl");
		 filter.add(".STL");
	 }

	/**
	 * Rebuilds items from the given listing in the order listFiles returned it, keeping
	 * directories unconditionally and files only when a filter suffix matches.
	 */
	private void getFiles(File[] files)
	{
		Boolean bSkip;
		items.clear();
		// listFiles() returns null for unreadable directories
		if (files != null)
		{
			for (File file : files)
			{
				String filename = file.getName();
				
				if (file.isFile())
				{
					bSkip = true;
					for (String flt : this.filter)
					{
						if (filename.endsWith(flt))
						{
							bSkip = false;
							break;
						}					
					}
					if (bSkip == true) continue;
				}
				
				items.add(filename);
			}
		}

		ListAdapter lAdapter;

		lAdapter = lvBrowser.getAdapter();
		if (lAdapter!=null)
		{
			ArrayAdapter<String> fileList;
			// The cast requires the adapter set in onCreate to be an ArrayAdapter of strings.
			fileList = (ArrayAdapter<String>) lAdapter;
			fileList.notifyDataSetChanged();
		}
	}
}
