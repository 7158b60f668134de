package com.pro.kanda.cadviewer;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

// ************************************************************************************************
// *** CLASS EDGE                                                                               ***
// ************************************************************************************************
public class Edge {

  /**
   * An Edge is a list of element ids in its parent model; the OpenGL buffers below are built from
   * them on demand.
   */
  int    id;               // Edges id
  int    nParentBody;      // Id of parent body to which
                           // this Edges lies
  int    nNodes;           // number of Nodes that make Edge
  Vector<Integer> elems;   // ids of elements that make the edge line

  Model  parentModel=null; // reference to model to which this Edges belong

  // ***** only for graphics *****
  FloatBuffer fVertexBuffer;     // fVertexBuffer for OpenGL
  ShortBuffer iIndexBuffer;      // iIndexBuffer   for OpenGL

  /**
   * Starts true so the first draw builds the buffers. buildDisplayData clears it, so elements
   * added later are not drawn until it is set again.
   */
  Boolean bReBuildDispData;      // flag that Editor display data build is need

  // default constructor
  // modelRef  IN: reference to model to which this Edges belong
  Edge(Model modelRef) {
    this.id=0;
    this.nNodes=0;
    this.elems=new Vector<Integer>();
    this.bReBuildDispData=true;

    this.nParentBody=0;

    this.parentModel=modelRef;
  } // end Edge

  // default constructor
  // id       IN: Edges id
  // modelRef IN: reference to model to which this Edges belong
  Edge(int id, Model modelRef) {
    this.id=id;
    this.nNodes=0;
    this.elems=new Vector<Integer>();
    this.bReBuildDispData=true;

    this.nParentBody=0;

    this.parentModel=modelRef;
  } // end Edge

  // set parent  model
  void setParentModel(Model modelRef) {
    this.parentModel=modelRef;
  } // end setParentModel

  // set parent body
  public void setParentBody(int nbody) {
    this.nParentBody=nbody;
  } // end setParenBody

  // add element, that make edges line, to Edges
  // elem IN: eleemnt to add
  public void addElem(int elem) {
    // Only the id is stored; an id with no element in the model is skipped when counting and
    // drawing.
    elems.add(elem);
  } // end addElem

  // calc total number of nodes of Edges
  public void calcTotalNodes() {

    // set all nodes res1 flag to -1
    Iterator e=elems.iterator();
    // res1 is a scratch field on the nodes themselves, so this pass overwrites whatever any other
    // user of the same nodes stored there.
    while (e.hasNext()) {
      int elemId=(Integer)e.next();

      FEM.Elem elem=parentModel.getElem(elemId);
      if (elem!=null) {
        int j;
        for (j=0; j<FEM.getTotalNodes(elem.type); j++) {
          elem.nodes[j].res1=-1;  // for we are count only not used nodes, set res1 flag to -1
        } // loop throung nodes
      } // elemRef!=null
    } // loop throu elements

    // calc total number of nodes
    int nodes=0;
    // Counting only nodes still at -1 counts a node shared by neighbouring elements once: A-B,
    // B-C, C-D give 4 nodes, not 6.
    e=elems.iterator();
    while (e.hasNext()) {
      int elemId=(Integer)e.next();

      FEM.Elem elem=parentModel.getElem(elemId);
      if (elem!=null) {
        int j;
        for (j=0; j<FEM.getTotalNodes(elem.type); j++) {
          if (elem.nodes[j].res1<0) {  // only if node is not yet counted
            elem.nodes[j].res1=1;
            nodes++;
          }
        } // loop throung nodes
      } // elemRef!=null
    } // loop throu elements

    this.nNodes=nodes;
  } // end calcTotalNodes

  // ressets nodes flag
  public void resetFlagNodes() {
    // set all nodes res1 flag to -1
    Iterator e=elems.iterator();
    while (e.hasNext()) {
      int elemId=(Integer)e.next();

      FEM.Elem elem=parentModel.getElem(elemId);
      if (elem!=null) {
        int j;
        for (j=0; j<FEM.getTotalNodes(elem.type); j++) {
          elem.nodes[j].res1=-1;
        }
      } // elemRef!=null
    } // loop throu elements
  } // end resetFlagNodes

  // create or update data for OpenGl (builds vertex and index buffers)
  public void buildDisplayData() {
    int j;

    if (!bReBuildDispData || parentModel==null)
      return;

    // count number of elements and nodes
    calcTotalNodes();

    // create vertex buffer
    fVertexBuffer=General.FloatBufferFromFloatArray(3*nNodes);

    // obtain new index for nodes stored in elements
    resetFlagNodes();

    // Nodes get consecutive indices in first-seen order, and their coordinates are appended in
    // that same order. Index k therefore refers to the k-th xyz triple in the vertex buffer.
    short nodeIx=0;
    Iterator e=elems.iterator();
    while (e.hasNext()) {
      int elemId=(Integer)e.next();

      FEM.Elem elem=parentModel.getElem(elemId);
      if (elem!=null) {
        for (j=0; j<FEM.getTotalNodes(elem.type); j++) {
          if (elem.nodes[j].res1<0) {
            elem.nodes[j].res1=nodeIx++;
            fVertexBuffer.put(elem.nodes[j].xyz,0,3);
          }
        } // loop throung nodes
      } // elemRef!=null
    } // loop throur elements

    ((Buffer)fVertexBuffer).position(0);

    int nElems=elems.size();  // number of elements

    // create index buffer
    iIndexBuffer=General.ShortBufferFromShortArray(2*nElems);

    // Node indices are written element by element in node order, so each two-node element becomes
    // one GL_LINES pair.
    e=elems.iterator();
    while (e.hasNext()) {
      int elemId=(Integer)e.next();

      FEM.Elem elem=parentModel.getElem(elemId);
      if (elem!=null) {
        for (j=0; j<FEM.getTotalNodes(elem.type); j++) {
          iIndexBuffer.put(elem.nodes[j].res1);
        } // loop throung nodes
      } // elemRef!=null
    } // loop throur elements

    ((Buffer)iIndexBuffer).position(0);

    bReBuildDispData=false; // reset data build flag
  } // end buildDisplayData

  // draw edge
  public void draw(GL10 gl)
  {

    buildDisplayData();

    // Lighting is switched off so edges draw in flat white regardless of the scene lights.
    gl.glDisable(gl.GL_LIGHT0);
    gl.glDisable(gl.GL_LIGHTING);
    gl.glDisable(gl.GL_COLOR_MATERIAL);
    gl.glEnable(gl.GL_LINE_SMOOTH);

    gl.glLineWidth(2.5f);
    gl.glColor4f(1f, 1f, 1f, 1f);

    gl.glEnableClientState(gl.GL_VERTEX_ARRAY);

    gl.glVertexPointer(3, gl.GL_FLOAT, 0, fVertexBuffer);
    // The index capacity, two per element, is the number of indices GL draws.
    int nTotalNodes=iIndexBuffer.capacity();
    gl.glDrawElements(gl.GL_LINES, nTotalNodes, gl.GL_UNSIGNED_SHORT, iIndexBuffer);

    // Line smoothing is on only for the duration of this draw.
    gl.glDisable(gl.GL_LINE_SMOOTH);

    gl.glDisableClientState(gl.GL_NORMAL_ARRAY);
    gl.glDisableClientState(gl.GL_VERTEX_ARRAY);

  } // end draw




} // end of class Edge
