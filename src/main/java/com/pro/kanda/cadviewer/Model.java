/*
 * Holds an in-memory mesh of nodes, elements, bodies, faces and edges, each kept in its own map
 * keyed by integer id, and turns that data into an OpenGL ES 1.x scene. Callers either let the
 * model assign ids or pass explicit ids; the explicit form raises the matching "last id" counter
 * so later assigned ids do not collide. update() recomputes the bounding box and, when enabled,
 * per-node normals from triangle elements. draw() sets up lighting and material state, then hands
 * the GL context to every body and then every edge.
 */
package com.pro.kanda.cadviewer;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class Model {
	/**
	 * 32*1024-8 = 32760; the create methods refuse a new node or element only once the map already
	 * holds more than this, so up to 32761 fit.
	 */
	public static int nMaxNodeLimit = 32*1024-8;
	public static int nMaxElemLimit = 32*1024-8;
	/**
	 * These flags are static, so they are shared by every Model and reset whenever a new Model is
	 * constructed.
	 */
	static Boolean bMaxLimitReached = false;
	static Boolean bNodeMaxLimitReached = false;
	static Boolean bElemMaxLimitReached = false;
	HashMap <Integer, FEM.Node> nodes = new HashMap <Integer, FEM.Node>();
	HashMap <Integer, FEM.Elem> elems = new HashMap <Integer, FEM.Elem>();
	HashMap <Integer, Body> bodies = new HashMap <Integer, Body>();
	HashMap <Integer, Face> faces = new HashMap <Integer, Face>();
	HashMap <Integer, Edge> edges = new HashMap <Integer, Edge>();
	float bbox[] = new float[6];
	public Boolean bReBuildDispData = true;

	Boolean bDisplayElemEdge = true;
	Boolean bDisplayCalcNormal = false;
	float lightPosition[] = { 1f, 1f, 1f, 0f};
	float whiteLight[] = { 1f, 1f, 1f, 1f};
	float ambientLight[] = { 0.1f, 0.1f, 0.1f, 1f};
	float material[] = { 0.5f, 0.1f, 0.3f, 1.0f};
	FloatBuffer fbWhiteLight;
	FloatBuffer fbLightPosition;
	FloatBuffer fbLight;
	FloatBuffer fbMaterial;
	/**
	 * Running counts of created nodes and elements, kept alongside the map sizes.
	 */
	int nElems = 0;
	int nNodes = 0;

	/**
	 * Highest id issued so far per kind; bodies, faces and edges all share nLastEntityId even
	 * though they live in separate maps.
	 */
	int nLastElemId = 0;
	int nLastNodeId = 0;
	int nLastEntityId = 0;
	public Model() {
		bMaxLimitReached = false;
		bNodeMaxLimitReached = false;
		bElemMaxLimitReached = false;
		nElems = 0;
		nNodes = 0;
		nLastElemId = 0;
		nLastNodeId = 0;
		nLastEntityId = 0;

		fbWhiteLight = General.FloatBufferFromFloatArray(whiteLight, 4);
		fbLightPosition = General.FloatBufferFromFloatArray(lightPosition, 4);
		fbLight = General.FloatBufferFromFloatArray(ambientLight, 4);
		fbMaterial = General.FloatBufferFromFloatArray(material, 4);
	}
	
	/**
	 * Only peeks at the next id without reserving it; the counter advances when a create method
	 * stores an entity with that id.
	 */
	public int getNextNodeId() {
		return nLastNodeId+1;
	}
	
	public int getNextElemId() {
		return nLastElemId+1;
	}
	
	public int getNextEntityId() {
		return nLastEntityId+1;
	}
	
	public FEM.Node getNode(int id) {
		return nodes.isEmpty() ? null : nodes.get(id);
	}
	
	public FEM.Node createNode() {
		FEM.Node node = null;
		// Example: with 32761 nodes stored, 32761 > 32760, so the call sets both limit flags and
		// returns null without touching the counters.
		if (nodes.size() > nMaxNodeLimit) {
			bNodeMaxLimitReached = true;
			bMaxLimitReached = true;
			return node;
		}
		
		this.nLastNodeId += 1;
		node = new FEM.Node(this.nLastNodeId);
		nodes.put(this.nLastNodeId, node);
		nNodes += 1;
		return node;
	}

	/**
	 * Ids of zero or below are rejected with null; a duplicate id returns the stored node
	 * unchanged, ignoring the new coordinates.
	 */
	public FEM.Node createNode(int id, float[] xyz) {
		FEM.Node node = null;
		if (id <= 0) {
			return node;
		}

		if (nodes.size() > nMaxNodeLimit) {
			bNodeMaxLimitReached = true;
			bMaxLimitReached = true;
			return node;
		}
		
		node = this.getNode(id);
		if (node != null) return node;
		node = new FEM.Node(id);
		for (int i=0; i<3; i++) node.xyz[i] = xyz[i];
		nodes.put(id, node);
		// Explicit ids can arrive out of order, so the counter only moves up: storing id 10 and
		// then id 4 leaves it at 10.
		if (this.nLastNodeId < id) this.nLastNodeId = id;
		nNodes += 1;
		return node;
	}
	
	public FEM.Elem getElem(int id) {
		return elems.isEmpty() ? null : elems.get(id);
	}
	
	public FEM.Elem createElem(int type) {
		FEM.Elem elem = null;
		if (elems.size() > nMaxElemLimit) {
			bElemMaxLimitReached = true;
			bMaxLimitReached = true;
			return elem;
		}
		
		this.nLastElemId += 1;
		elem = new FEM.Elem(this.nLastElemId, type);
		elems.put(this.nLastElemId, elem);
		nElems += 1;
		return elem;
	}
	
	/**
	 * Like createNode(id, xyz): null for non-positive ids or over the limit, otherwise the
	 * existing element for a known id, else a new one.
	 */
	public FEM.Elem createElem(int id, int type, FEM.Node[] nodes) {
		FEM.Elem elem = null;
		if (id <= 0) {
			return elem;
		}

		if (elems.size() > nMaxElemLimit) {
			bElemMaxLimitReached = true;
			bMaxLimitReached = true;
			return elem;
		}
		
		elem = this.getElem(id);
		if (elem == null) {
			elem = new FEM.Elem(id, type, nodes);
			elems.put(id, elem);
			if (this.nLastElemId < id) this.nLastElemId = id;
			nElems += 1;
		}
		
		return elem;
	}
	
	public Body getBody(int id) {
		return bodies.isEmpty() ? null : bodies.get(id);
	}
	
	/**
	 * With bUseExist true an existing body is reused; with it false a clash is resolved by taking
	 * the next shared entity id, e.g. body 3 exists and nLastEntityId is 5, so the new body gets
	 * id 6.
	 */
	public Body createBody(int id, Boolean bUseExist) {
		Body body = this.getBody(id);
		if (bUseExist && body != null) {
			return body;
		}
		else if (!bUseExist && body != null) {
			id = this.getNextEntityId();
		}

		body = new Body(id, this);
		bodies.put(id, body);
		if (this.nLastEntityId < id) this.nLastEntityId = id;
		return body;
	}
	
	public Face getFace(int id) {
		return faces.isEmpty() ? null : faces.get(id);
	}
	
	public Face createFace(int id, Boolean bUseExist) {
		Face face = this.getFace(id);
		if (bUseExist && face != null) {
			return face;
		}
		else if (!bUseExist && face != null) {
			id = this.getNextEntityId();
		}

		face = new Face(id, this);
		faces.put(id, face);
		if (this.nLastEntityId < id) this.nLastEntityId = id;
		return face;
	}
	
	public Edge getEdge(int id) {
		return edges.isEmpty() ? null : edges.get(id);
	}
	
	public Edge createEdge(int id, Boolean bUseExist) {
		Edge edge = this.getEdge(id);
		if (bUseExist && edge != null) {
			return edge;
		}
		else if (!bUseExist && edge != null) {
			id = this.getNextEntityId();
		}

		edge = new Edge(id, this);
		edges.put(id, edge);
		if (this.nLastEntityId < id) this.nLastEntityId = id;
		return edge;
	}
	
	/**
	 * Bounding box first, then normals only when calculated normals are switched on.
	 */
	public void update() {
		calcBoundingBox();
		if (bDisplayCalcNormal) updateNodeNormals();
	}
	
	/**
	 * Each node normal starts from the first adjacent triangle's normal and is then halved with
	 * each later one, so for three triangles the result is n3/2 + n2/4 + n1/4 rather than an even
	 * mean. Normals are not cleared here, so a second call blends in the previous results.
	 */
	public void updateNodeNormals() {
		float tv[] = new float[3];
		Map.Entry<?, ?> mapElem;
		FEM.Elem elem;
		FEM.Node node;
		Set<?> set = elems.entrySet();
		Iterator<?> itr = set.iterator();
		while (itr.hasNext()) {
			mapElem = (Map.Entry<?, ?>)itr.next();
			elem = (FEM.Elem)mapElem.getValue();
			// only triangle elements contribute to node normals
			if (elem == null || elem.type != FEM.ELEM_TRI3) continue;
			elem.calcNormal();
			for (int i=0; i<3; i++) {
				node = elem.nodes[i];
				if (MathLib.Vector.isNullVector(node.normal)) {
					MathLib.Vector.assign(node.normal, elem.normal);
				}
				else {
					// average the existing node normal with the element normal
					MathLib.Vector.add(node.normal, elem.normal, tv);
					MathLib.Vector.scale(tv, 0.5f);
					MathLib.Vector.assign(node.normal, tv);
				}
			}
		}
	}

	public void draw(GL10 gl) {

		// Culling is off, so back faces are drawn too; the cull and winding settings only matter
		// if culling is enabled later.
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glMaterialf(GL10.GL_FRONT, GL10.GL_SHININESS, 100);
		gl.glMaterialfv(GL10.GL_FRONT, GL10.GL_AMBIENT, fbMaterial);
		// With GL_COLOR_MATERIAL on, the current color set below (yellow) drives the front ambient
		// and diffuse material colors.
		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		// The position's w of 0 makes LIGHT0 a directional light shining from the (1, 1, 1)
		// direction.
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, fbLightPosition);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, fbWhiteLight);
		gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, fbLight);
		gl.glEnable(GL10.GL_DEPTH_TEST);  
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glColor4f(1f, 1f, 0f, 1f);

		Map.Entry<?, ?> mapBody, mapEdge;
		Body b;
		Edge e;
		
		Set<?> set = bodies.entrySet();
		Iterator<?> itr = set.iterator();
		// Bodies are drawn before edges, so edges are drawn with the depth test against the
		// already drawn surfaces.
		while (itr.hasNext()) {
			mapBody = (Map.Entry<?, ?>)itr.next();
			if (mapBody == null) continue;
			b = (Body)mapBody.getValue();
			b.draw(gl);
		}

		itr = edges.entrySet().iterator();
		while (itr.hasNext()) {
			mapEdge = (Map.Entry<?, ?>)itr.next();
			if (mapEdge == null) continue;
			e = (Edge)mapEdge.getValue();
			e.draw(gl);
		}
	}
	
	public void calcBoundingBox() {
		Map.Entry<?, ?> map;
		FEM.Node node;
		int i;
		Set<?> set = nodes.entrySet();
		Iterator<?> itr = set.iterator();

		// bbox holds min x, y, z followed by max x, y, z
		bbox[2] = bbox[1] = bbox[0] = Float.MAX_VALUE;
		bbox[5] = bbox[4] = bbox[3] = -Float.MAX_VALUE;
		// With no nodes the loop never runs and the box stays inverted (min = Float.MAX_VALUE, max
		// = -Float.MAX_VALUE).
		while (itr.hasNext()) {
			map = (Map.Entry<?, ?>)itr.next();
			node = (FEM.Node)map.getValue();
			for (i=0; i<3; ++i) {
				if (node.xyz[i] < bbox[i]) bbox[i] = node.xyz[i];
			}
			for (i=0; i<3; ++i) {
				if (node.xyz[i] > bbox[i+3]) bbox[i+3] = node.xyz[i];
			}
		}
	}

	/**
	 * Builds a single triangle from nodes 1 to 3 lying in the z = 0 plane, using explicit ids.
	 */
	public void testModel() {
		float xyz[] = new float[3];
		FEM.Node eNodes[] = new FEM.Node[3];
		
		xyz[0] = -0.5f; xyz[1] = -0.25f; xyz[2] = 0.0f;
		eNodes[0] = this.createNode(1, xyz);

		xyz[0] = -0.5f; xyz[1] = 0.5f; xyz[2] = 0.0f;
		eNodes[1] = this.createNode(2, xyz);

		xyz[0] = 0.5f; xyz[1] = 0.5f; xyz[2] = 0.0f;
		eNodes[2] = this.createNode(3, xyz);

		this.createElem(1, FEM.ELEM_TRI3, eNodes);
	}
}
