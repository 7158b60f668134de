package com.pro.kanda.cadviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * File browser rows: a folder or file icon and the name. A name is a folder when it is a
 * directory under FileBrowser.curdir.
 */
public class ImageAndTextAdapter extends ArrayAdapter<String>
{
	private int rowLayout;
	private LayoutInflater inflater;

	public ImageAndTextAdapter(Context context, int rowLayout, List<String> items)
	{
		super(context, rowLayout, items);
		this.rowLayout = rowLayout;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
		{
			row = inflater.inflate(rowLayout, parent, false);
		}
		String name = getItem(position);
		((TextView) row.findViewById(R.id.file_text)).setText(name);
		boolean isFolder = new File(FileBrowser.curdir, name).isDirectory();
		((ImageView) row.findViewById(R.id.file_icon)).setImageResource(isFolder ? R.drawable.folder1 : R.drawable.file);
		return row;
	}
}
