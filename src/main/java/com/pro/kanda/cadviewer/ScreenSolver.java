/*
 * Maps pixel sizes from a reference screen (width by height, default 320 by 480) onto tar_width by
 * tar_height; those start at 0, so every scaled result is 0 until they are set.
 */
package com.pro.kanda.cadviewer;

public class ScreenSolver {
	
	public static int width = 320;
	public static int height = 480;
	public static int tar_width;
	public static int tar_height;
	
	public static int scale_x(int val)
	{
		// With tar_width 640, 100 becomes 200; the cast truncates toward zero.
		return (int)((1.0f/width) * tar_width * val);
	}
	
	public static int scale_y(int val)
	{
		return (int)((1.0f/height) * tar_height * val);
	}
	
	public static int scale_x_percentage_val(float percentage)
	{
		return (int)(tar_width * (percentage/100f));
	}
	
	public static int scale_y_percentage_val(float percentage)
	{
		
		return (int)(tar_height * (percentage/100f));
	}
	
	public static int aspect_ratio_calc_width(int ref_width, int ref_height, int height)
	{
		return (int)((float)ref_width/ref_height * height);
	}
	
	public static int aspect_ratio_calc_height(int ref_width, int ref_height, int width)
	{
		return (int)((float)ref_height/ref_width * width);
	}
}
