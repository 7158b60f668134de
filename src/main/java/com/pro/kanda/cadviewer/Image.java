/*
 * ImageView that shows a drawable stretched to fill a size computed through ScreenSolver from the
 * percentage per, and sets that size as its LinearLayout parameters.
 */
package com.pro.kanda.cadviewer;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Image extends ImageView 
{
	public int w,h;
	
    public Image(Context context, int imageResourceId,float per) 
    {
        super(context);
        this.setImageResource(imageResourceId);         
        this.setScaleType(ImageView.ScaleType.FIT_XY); 
        int t;
        // In portrait the width is derived from per and the height follows from the 256 by 256
        // aspect; in landscape the height is derived first and the width follows.
        if (ScreenSolver.tar_width<ScreenSolver.tar_height) {
                t = ScreenSolver.scale_x_percentage_val(per);
                this.w = ScreenSolver.aspect_ratio_calc_width(256, 256, t); 
                this.h = ScreenSolver.aspect_ratio_calc_height(256, 256,this.w);
        } else {
                t = ScreenSolver.scale_x_percentage_val(per);
                this.h = ScreenSolver.aspect_ratio_calc_height(256, 256, t); 
                this.w = ScreenSolver.aspect_ratio_calc_width(256, 256, this.h);
        }
        LinearLayout.LayoutParams param
                        = new LinearLayout.LayoutParams(this.w , this.h );
        this.setLayoutParams(param); 
    }         
 }
