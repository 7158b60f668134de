/*
 * Turns a list of element ids into OpenGL vertex, triangle-index and edge-index buffers and draws
 * them. buildDisplayData looks each id up in parentModel, numbers the distinct nodes through their
 * res1 field, and packs coordinates and indices into direct buffers. draw calls it first, so
 * buffers are rebuilt lazily and only while bReBuildDispData is true. calcTotalNodes and
 * resetFlagNodes must run before the numbering pass, because that pass treats a negative res1 as
 * an unvisited node; res1 on the model's nodes is overwritten on every build.
 */
package com.pro.kanda.cadviewer;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Face 
{
	int id;
	float [] color = {0.0f,1.0f,0.0f,1.0f};
	int nParentBody;
	int nNodes = 0;
	Vector<Integer> elems = new Vector<Integer>();
	Vector <Integer> edges = new Vector<Integer>();
	Boolean bColor;
	Model parentModel;
	FloatBuffer fVertexBuffer;
	FloatBuffer fNodeNormalBuffer;
	ShortBuffer iIndexBuffer; // TRIS assumed
	ShortBuffer iElemEdgeIndexBuffer;
	Boolean bReBuildDispData = true;
	
	public Face(int id,Model m)
	{
		this.id = id;
		this.nParentBody = 0;
		this.bColor = false;
		this.parentModel = m;
	}
	public Face(Model m)
	{
		this.id = 0;
		this.nParentBody = 0;
		this.bColor = false;
		this.parentModel = m;
	}
	void setParentModel(Model m)
	{
		this.parentModel = m;
	}
	public void setParentBody(int i)
	{
		this.nParentBody = i;
	}
	public void addElem(int e)
	{
		elems.add(e);
	}
	public void addEdge(int e)
	{
		edges.add(e);
	}
	/**
	 * Counts distinct nodes: the first pass marks every node -1, and the second counts each one on
	 * its first visit. Two triangles sharing an edge touch six node slots but yield nNodes = 4.
	 */
	public void calcTotalNodes()
	{
		int i,n;
		FEM.Elem elem;
		n = 0;
		for (Integer e : elems)
		{
			elem = parentModel.getElem(e);
			if (elem!=null)
			{
				for (i=0;i<FEM.getTotalNodes(elem.type);i++)
				{
					elem.nodes[i].res1 = -1; // flag as not used yet
				}
			}
		}
		for (Integer e : elems)
		{
			elem = parentModel.getElem(e);
			if (elem != null)
			{
				for (i=0;i<FEM.getTotalNodes(elem.type);i++)
				{
					if (elem.nodes[i].res1<0)
					{
						elem.nodes[i].res1 = 1;
						n++;
					}
				}
			}
		}		
		this.nNodes = n;
	}
	public void resetFlagNodes()
	{
		int i;
		FEM.Elem elem;
		for (Integer e : elems)
		{
			elem = parentModel.getElem(e);
			if (elem!=null)
			{
				for (i=0;i<FEM.getTotalNodes(elem.type);i++)
				{
					elem.nodes[i].res1 = -1; // flag as not used yet
				}
			}
		}
	}
	public void buildDisplayData()
	{
		// After a build the flag is false, so later draws reuse the buffers until it is set back
		// to true.
		if (this.bReBuildDispData == true)
		{
			if (this.parentModel != null)
			{
				int i;
				int j, k;
				FEM.Elem elem;
				// update node list
				this.calcTotalNodes();
				fVertexBuffer = General.FloatBufferFromFloatArray(nNodes * 3);
				// Clears the 1 markers left by calcTotalNodes so the loop below can detect first
				// visits again.
				this.resetFlagNodes();
				k = 0;
				for (Integer e : elems)
				{
					elem = parentModel.getElem(e);
					if (elem!= null)
					{
						for (i=0;i<FEM.getTotalNodes(elem.type);i++)
						{
							if (elem.nodes[i].res1<0)
							{
								// res1 now holds the node's vertex number, assigned in
								// first-encounter order so it matches the node's position in
								// fVertexBuffer; GL reads it as an unsigned short.
								elem.nodes[i].res1 = (short) k++;
								fVertexBuffer.put(elem.nodes[i].xyz, 0, 3);
							}
						}
					}
				}
				((Buffer) fVertexBuffer).position(0);
				
				// update face elem indices
				// currently assume only TRI3
				int nElems = elems.size();
				// Three indices per element, matching the count draw later passes to
				// glDrawElements.
				iIndexBuffer = General.ShortBufferFromShortArray(nElems * 3);
				for (Integer e : elems)
				{
					elem = parentModel.getElem(e);
					if (elem!= null)
					{
						for (i=0;i<FEM.getTotalNodes(elem.type);i++)
						{
							iIndexBuffer.put(elem.nodes[i].res1);
						}
					}
				}
				((Buffer) iIndexBuffer).position(0);
				
				// update elem edge indices
				int nElemEdges;
				nElemEdges = 3 * nElems;
				iElemEdgeIndexBuffer = General.ShortBufferFromShortArray(nElemEdges * 2);
				for (Integer e : elems)
				{
					elem = parentModel.getElem(e);
					if (elem!= null)
					{
						for (i=0;i<FEM.getTotalNodes(elem.type);i++)
						{
							// Pairs each corner with the next one, wrapping: corners 0,1,2 give
							// edges 0-1, 1-2, 2-0, so there are six indices per element and an
							// edge shared by two elements appears twice.
							j = (i+1)%3;
							iElemEdgeIndexBuffer.put(elem.nodes[i].res1);
							iElemEdgeIndexBuffer.put(elem.nodes[j].res1);
						}
					}
				}
				((Buffer) iElemEdgeIndexBuffer).position(0);

				// done
				bReBuildDispData = false;
			}
		}
	}
	public void draw(GL10 gl)
	{
        buildDisplayData();

        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fVertexBuffer);
       
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_COLOR_MATERIAL);
        gl.glEnable(GL10.GL_DEPTH_TEST); 
        gl.glEnable(GL10.GL_LIGHTING);
        
        
        gl.glEnable(GL10.GL_LIGHT0);

        // Without bColor the face is drawn in whatever colour GL already holds.
        if (this.bColor==true)
        {
        	gl.glColor4f(color[0], color[1], color[2], color[3]);
        }
        
        int nElemIndices = this.iIndexBuffer.capacity();
        gl.glDrawElements(GL10.GL_TRIANGLES, nElemIndices, GL10.GL_UNSIGNED_SHORT, this.iIndexBuffer);
        
        // Lighting is switched off before the edge pass so the black lines are drawn unlit.
        gl.glDisable(GL10.GL_LIGHT0); 
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_COLOR_MATERIAL);
        
        if ((parentModel.bDisplayElemEdge==true))
        {
        	// display element edge
        	gl.glDepthFunc(GL10.GL_LEQUAL);
            // The depth test was set to less-or-equal just above so lines lying exactly on the
            // triangles' surface still pass it.
            gl.glEnable(GL10.GL_LINE_SMOOTH);
            gl.glColor4f(0.0f,0.0f,0.0f,1.0f); 
            gl.glLineWidth(1.0f);
            int iElemEdges = iElemEdgeIndexBuffer.capacity();
            gl.glDrawElements(GL10.GL_LINES,iElemEdges, GL10.GL_UNSIGNED_SHORT, this.iElemEdgeIndexBuffer);
            gl.glDisable(GL10.GL_LINE_SMOOTH);
        }
        
    	gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        
	}
}
