/*
 * Holds a minimal finite-element mesh: nodes with coordinates, and elements that hold node objects
 * in a type-dependent count. getTotalNodes maps each element type constant to its node count,
 * which sizes arrays and bounds loops in both Elem and Face. Node.res1 is scratch space that Face
 * overwrites with flags and vertex numbers while building display buffers.
 */
package com.pro.kanda.cadviewer;

public class FEM 
{
	public static final int ELEM_BAR2 = 0;
	public static final int ELEM_TRI3 = 1;
	public static final int ELEM_QUAD4 = 2;
	/**
	 * Unknown types return 0, which leaves an element's nodes array null.
	 */
	public static int getTotalNodes(int ElemType)
	{
		int nNode = 0;
		switch (ElemType)
		{
		case ELEM_BAR2: {nNode = 2;break;}
		case ELEM_TRI3: {nNode = 3;break;}
		case ELEM_QUAD4: {nNode = 4;break;}
		}
		return nNode;
	}

	public static class Node
	{
		public int id;
		public short res1;
		public float [] xyz = new float[3];
		public float [] normal = new float[3];
		public Node()
		{
			this.id = 0;
			this.xyz[0] = this.xyz[1] = this.xyz[2] = 0.0f;
			res1 = 0;
		}
		public Node(int id)
		{
			this.id = id;
			this.xyz[0] = this.xyz[1] = this.xyz[2] = 0.0f;
			res1 = 0;
		}
		public Node(int id,float [] coord)
		{
			int j;
			this.id = id;
			for (j=0;j<3;j++)
			{
				this.xyz[j] = coord[j];
			}
			res1 = 0;
		}
	}
	public static class Elem
	{
		public int id;
		public int type;
		public Node [] nodes;
		public float [] normal = new float[3];
		public Elem(int id,int type)
		{
			init(id, type);
		}
		public Elem(int id,int type,Node [] elemNodes)
		{
			int j;
			init(id, type);
			if (elemNodes != null)
			{
				// Skipped when init left nodes null for an unknown type; otherwise elemNodes must
				// hold at least getTotalNodes(type) entries.
				if (nodes != null)
				{
					for (j=0;j<getTotalNodes(type);j++)
					{
						this.nodes[j] = elemNodes[j];
					}
				}
			}
		}
		void init(int id,int type)
		{
			this.id = id;
			this.type = type;
			int n;
			n = getTotalNodes(this.type);
			if (n>0)
			{
				nodes = new Node[n];
			}
		}
		public void calcNormal()
		{
			// Uses only the first three nodes, so each of them must be set first.
			MathLib.Vector.triNormal(this.nodes[0].xyz, this.nodes[1].xyz, this.nodes[2].xyz, this.normal);
		}
	}
}
