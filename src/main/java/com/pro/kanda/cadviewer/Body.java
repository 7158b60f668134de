/*
 * Groups face and edge ids that belong to a parent Model, and renders the body by resolving each
 * face id through parentModel.getFace and drawing that face in the body's color. Both constructors
 * and setParentModel pass color to General.randomColor and then set bColor, so draw applies the
 * color unless bColor is cleared later.
 */
package com.pro.kanda.cadviewer;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Body {

		
		String name = "";	
		/**
		 * Ids rather than objects, so a face id that parentModel does not resolve is skipped by
		 * draw instead of failing.
		 */
		Vector<Integer> faces = new Vector<Integer>();
		Vector<Integer> edges = new Vector<Integer>();
		
		float fMaterialAmbient[] = new float[4];
		float fMaterialDiffuse[] = new float[4];
		float fMaterialSpeculiar[] = new float[4];
			
		Boolean bUseMaterial = false;
		
		float color[] = {0f, 1f, 0f, 1f};
		
		Boolean bColor;               /*If true then color[] is set. Otherwise not. */
		int id;                   
		
		Model parentModel;           /* Each element is connected to its Entity/Model */
		
		
		/* Constructor */
		Body(int n, Model m) {
			
			id = n;
			parentModel=m;
			bColor=false;
			General.randomColor(color);
			bColor=true;
			name = "Body_"+String.valueOf(id);
		}
		
		/* Constructor */
		Body(Model m) {
			
			id = 0;
			parentModel=m;
			bColor=false;
			General.randomColor(color);
			bColor=true;
			name = "Body_0";
		}

		/* Set Parent Model */
		void setParentModel(Model m) {
			
			parentModel=m;
			General.randomColor(color);
			bColor=true;
		}
		
		
		/* Add Face */
		void addFace(int n) {
			
			faces.add(n);
		}
		
		/* Add Edge */
		void addEdge(int n) {
			
			edges.add(n);
		}
		
		/* Render Body */
		void draw(GL10 gl) {
			
			// parentModel must be set before drawing, since every id is looked up again on each
			// frame.
			for(Integer i : faces) {
				Face f=parentModel.getFace(i);
				if(f != null) {
					if(bColor) {
						gl.glColor4f(color[0],color[1],color[2],color[3]);
					}
					f.draw(gl);
				}
			}
		}

}
