/*
 * Static helpers for the renderer: they allocate direct, native-order NIO buffers of the kind
 * OpenGL ES vertex and index pointers take, cycle through a fixed RGB palette, and strip leading
 * spaces.
 */
package com.pro.kanda.cadviewer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class General 
{
	/**
	 * Allocates len floats, copies array in and rewinds, so the buffer is ready to read; len must
	 * be at least array.length or the put overflows.
	 */
	public static FloatBuffer FloatBufferFromFloatArray(float array[],int len)
	{
		FloatBuffer fb;
		ByteBuffer vbb;

        vbb = ByteBuffer.allocateDirect(len * 4); // a float is 4 bytes 
        vbb.order(ByteOrder.nativeOrder());

        fb = vbb.asFloatBuffer();
        fb.put(array);
        ((Buffer) fb).position(0);

        return fb;		
	}
	/**
	 * Returns a zero-filled buffer at position 0 for the caller to fill with put and then rewind.
	 */
	public static FloatBuffer FloatBufferFromFloatArray(int len)
	{
		FloatBuffer fb;
		ByteBuffer vbb;

        vbb = ByteBuffer.allocateDirect(len * 4); // a float is 4 bytes 
        vbb.order(ByteOrder.nativeOrder());

        fb = vbb.asFloatBuffer();

        return fb;		
	}

	public static ShortBuffer ShortBufferFromShortArray(short array[],int len)
	{
		ShortBuffer fb;
		ByteBuffer ibb;

		ibb = ByteBuffer.allocateDirect(len * 2); // a short is 2 bytes 
        ibb.order(ByteOrder.nativeOrder());

        fb = ibb.asShortBuffer();
        fb.put(array);
        ((Buffer) fb).position(0);

        return fb;		
	}
	public static ShortBuffer ShortBufferFromShortArray(int len)
	{
		ShortBuffer fb;
		ByteBuffer ibb;

		ibb = ByteBuffer.allocateDirect(len * 2); // a short is 2 bytes 
        ibb.order(ByteOrder.nativeOrder());

        fb = ibb.asShortBuffer();

        return fb;		
	}
	static int colorTotalIndex = 8;
	static int colorIndex = 1;
	public static float [][] colors =
	{
		{0.5f,0.0f,0.0f},
		{0.0f,0.75f,0.0f},
		{0.0f,0.0f,0.75f},
		{0.5f,0.5f,0.0f},
		{0.0f,0.5f,0.5f},
		{0.2f,0.2f,0.5f},
		{0.4f,0.0f,0.5f},
		{0.5f,0.2f,0.5f}
	};
	/**
	 * Copies only RGB and leaves color[3] alone. colorIndex starts at 1, so the first call returns
	 * palette entry 1, the eighth entry 0, and the ninth wraps back to entry 1.
	 */
	public static void randomColor(float [] color)
	{
		int idx = colorIndex % colorTotalIndex;
		int i;
		colorIndex++;
		for (i=0;i<3;i++)
		{
			color[i] = colors[idx][i];
		}		
	}
	
	/**
	 * Removes only leading spaces, not tabs or trailing spaces: "  ab " returns "ab ", while null,
	 * empty or all-space input returns null.
	 */
	public static String trim(String s) 
	{
	    int i;

	    // check for empty-ness
	    if ((s == null) || (s.length() <= 0)) 
	    {
	        return null;
	    }
	    
	    // find first non-space
	    for ( i = 0; i < s.length(); i++ ) 
	    {
	        if (s.charAt(i) != ' ') 
	        {
	            break;
	        }
	    }

	    // string consists of spaces only
	    if( i > s.length() - 1) 
	    {
	        return null;
	    } 

	    // strip leading spaces
	    return s.substring(i);
	}
}
