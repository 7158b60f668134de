/*
 * Parses a DXF text file into the given Model as two-node bar elements: LINE entities (found by
 * their AcDbLine marker), lightweight polylines (AcDbPolyline), ARC and CIRCLE entities, with arcs
 * and circles approximated by straight segments. Before scanning, read creates one body, one face
 * and one edge, registers the face and edge in the body, and adds each new element's id to that
 * edge when it exists. The file is scanned line by line, and each entity branch pulls further
 * code/value line pairs from the same reader, so a branch depends on the group codes following in
 * the order it expects. Progress percentages and a final stop message go to
 * CADViewerActivity.handler.
 */
package com.pro.kanda.cadviewer;

import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

// ************************************************************************************************
// *** CLASS DXFReader                                                                          ***
// ************************************************************************************************
public class DXFReader {

  public Model    model=null;             // current imported model
  public String   fileName=null;          // name of current imported file name

  private FEM.Node   node=null;    // temporary node
  private FEM.Elem   elem=null;    // temporary element
  /**
   * Only slots 0 and 1 are filled before each createElem call; the array is reused across all
   * entities, and the polyline branch clears both slots so a new polyline does not join onto the
   * last point of an earlier entity.
   */
  private FEM.Node[] nodes=new FEM.Node[3];  // temporary array of nodes

  /**
   * Body, face and edge are created once per read, and every element of the file goes into this
   * single edge.
   */
  private Body       body=null;    // current body
  private Face       face=null;    // current face
  private Edge       edge=null;    // current edge

  private long       nTotalLength=0;  // size of file to read
  /**
   * Sums line lengths as returned by readLine, which strips line terminators, so the count stays
   * below the file size and the percentage usually ends short of 100.
   */
  private long       nBytesRead=0;    // bytes already read
  private int        nReadPer=0;      // percent of file already read

  /**
   * Degrees between generated points: a full circle at 5 gets nodes at 0, 5, ..., 355, that is 72
   * nodes and 72 elements including the one that closes the ring.
   */
  private float    fStepAngle=5.0f;  // step angle to render arcs and cicrles

  private Message    msg;             // messages to handler in main activity
  private Bundle     data;            // Bundle for messages


  // default constructor
  // model    IN: actual model
  // fileName IN: name of file
  DXFReader(Model model, String fileName) {
    super();

    this.model=model;
    this.fileName=fileName;
  } // end DXFReader

  // Read DXF
  public int read() throws FileNotFoundException {
    // Never changed, so read returns 0 whenever it reaches its end, even when stopped early or cut
    // short by an IOException; the early negative codes are -1 for a null model or file name, -10
    // for a missing file and -2 for an unreadable one.
    int retVal=0;

    if (model==null || fileName==null)
      return -1;

    File f=new File(fileName);
    if (!f.exists())
      return -10;
    if (!f.canRead())
      return -2;

    nTotalLength=f.length();

    int     nLines=0;
    String  line;
    // These flags gate the LINE, ARC and CIRCLE branches and are never changed here; the polyline
    // branch has no such flag.
    Boolean bLine=true;
    Boolean bArc=true;
    Boolean bCircle=true;
    FileReader  fis;
    try {
      fis = new FileReader(fileName);
      BufferedReader buf=new BufferedReader(fis);
      float[] xyz=new float[3];
      float[] txyz=new float[3];
      String[]   tokens;
      String     tline1;
      int    i;
      String del="\\s+";  // delimiters
      int    pid;

      // Three entity ids are drawn in turn: the body first, then the face and the edge, both
      // recorded in the body; the face receives no elements here.
      pid=model.getNextEntityId();
      body=model.createBody(pid,true);

      pid=model.getNextEntityId();
      face=model.createFace(pid,true);
      if (body!=null)
        body.addFace(pid);

      pid=model.getNextEntityId();
      edge=model.createEdge(pid,true);
      if (body!=null)
        body.addEdge(pid);

      line=null;
      // DXF stores alternating group-code and value lines; this loop reads one line at a time and
      // matches its first word against entity names and subclass markers without tracking whether
      // it is a code or a value.
      do {
        // Checked once per outer line only, so a stop request takes effect after the current
        // entity has been consumed.
        if (!CADReader.bThreadRunning) {
          break;  // stop reading
        }

        nLines++;
        line=buf.readLine();
        if (line==null)
          break;

        nBytesRead+=line.length();  // approximate num of bytes read

        if (line!=null && line.length()>0) {
          String tline=General.trim(line);

          if (tline!=null && tline.length()>0) {
            tokens=tline.split(del);

            if (tokens!=null) {
              // A LINE is recognised by its AcDbLine subclass marker. The next three code/value
              // pairs are taken as start X, Y, Z and the three after as end X, Y, Z; code lines
              // are read and ignored, so the codes must come in that order. An empty value line
              // leaves the previous coordinate in xyz.
              if (tokens[0].compareToIgnoreCase("AcDbLine")==0 && bLine) {      //  ---------- LINE ----------

                for (i=0; i<3; i++) {
                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  tline1=General.trim(line);
                  if (tline1!=null && tline1.length()>0) {
                    tokens=tline1.split(del);
                    String value=tokens[0];
                    if (value!=null)
                      xyz[i]=Float.parseFloat(value);
                    else
                      xyz[i]=0;
                  }
                }

                pid=model.getNextNodeId();
                nodes[0]=model.createNode(pid,xyz);

                for (i=0; i<3; i++) {
                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  tline1=General.trim(line);
                  if (tline1!=null && tline1.length()>0) {
                    tokens=tline1.split(del);
                    String value=tokens[0];
                    if (value!=null)
                      xyz[i]=Float.parseFloat(value);
                    else
                      xyz[i]=0;
                  }
                }

                pid=model.getNextNodeId();
                nodes[1]=model.createNode(pid,xyz);

                pid=model.getNextElemId();
                elem=model.createElem(pid,FEM.ELEM_BAR2,nodes);
                if (edge!=null)
                  edge.addElem(pid);
              }
              else if (tokens[0].compareToIgnoreCase("AcDbPolyline")==0) {  // ---------- POLILINE ----------

                // The branch consumes code/value pairs until a line whose first word is all
                // capital letters, such as the next entity name. Each vertex becomes a node and
                // each node after the first closes a bar with the previous one, so vertices (0,0),
                // (1,0), (1,1) give three nodes and two elements; the last vertex is not joined
                // back to the first.
                nodes[0]=nodes[1]=null;

                do {
                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  if (line==null || line.length()<=0)
                    continue;

                  tline1=General.trim(line);
                  if (tline1==null || tline1.length()<=0)
                    continue;

                  tokens=tline1.split(del);
                  if (tokens==null || tokens[0].matches("[A-Z]+"))  // an entity or section name ends the vertex list
                    break;

                  if (tokens[0].compareToIgnoreCase("10")==0) {  // X
                    nLines++;
                    line=buf.readLine();
                    if (line==null)
                      break;
                    nBytesRead+=line.length();

                    tline1=General.trim(line);
                    if (tline1==null || tline1.length()<=0)
                      continue;

                    tokens=tline1.split(del);
                    String value=tokens[0];
                    if (value!=null)
                      xyz[0]=Float.parseFloat(value);
                    else
                      xyz[0]=0;
                    // Each X starts a new vertex with Y and Z zeroed, so polyline points lie in
                    // the z=0 plane and a vertex is only created when its Y (code 20) arrives.
                    xyz[2]=xyz[1]=0;
                  }
                  else if (tokens[0].compareToIgnoreCase("20")==0) {  // Y
                    nLines++;
                    line=buf.readLine();
                    if (line==null)
                      break;
                    nBytesRead+=line.length();

                    tline1=General.trim(line);
                    if (tline1==null || tline1.length()<=0)
                      continue;

                    tokens=tline1.split(del);
                    String value=tokens[0];
                    if (value!=null)
                      xyz[1]=Float.parseFloat(value);
                    else
                      xyz[1]=0;

                    pid=model.getNextNodeId();
                    node=model.createNode(pid,xyz);

                    if (nodes[0]==null) {
                      nodes[0]=node;
                    }
                    else {
                      nodes[1]=node;

                      pid=model.getNextElemId();
                      elem=model.createElem(pid,FEM.ELEM_BAR2,nodes);
                      if (edge!=null)
                        edge.addElem(pid);

                      nodes[0]=nodes[1];
                    }
                  }
                  else if (tokens[0].compareTo("0")!=0) {  // the value of any other code is skipped, so it is never taken for a code
                    nLines++;
                    line=buf.readLine();
                    if (line==null)
                      break;
                    nBytesRead+=line.length();
                  }

                } while (line!=null);
              }
              // A plain if rather than else-if: when a polyline stops on the entity name ARC,
              // tokens still holds that name and the arc is read at once. The branch skips lines
              // up to the AcDbCircle marker, reads three pairs as centre X, Y, Z and one pair as
              // the radius, skips to AcDbArc, then reads one pair each for start and end angle in
              // degrees.
              if (tokens[0].compareToIgnoreCase("ARC")==0 && bArc) {                         //  ---------- ARC ----------

                do {
                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  if (line==null || line.length()<=0)
                    continue;

                  tline1=General.trim(line);
                  if (tline1==null || tline1.length()<=0)
                    continue;

                  tokens=tline1.split(del);
                  if (tokens==null || tokens[0].compareToIgnoreCase("AcDbCircle")==0)  // if it is circle
                    break;
                } while (line!=null);

                for (i=0; i<3; i++) {
                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  tline1=General.trim(line);
                  if (tline1!=null && tline1.length()>0) {
                    tokens=tline1.split(del);
                    String value=tokens[0];
                    if (value!=null)
                      xyz[i]=Float.parseFloat(value);
                    else
                      xyz[i]=0;
                  }
                }

                // read next:  radius
                nLines++;
                line=buf.readLine();
                // A break here leaves the outer read loop, which only happens at end of file.
                if (line==null)
                  break;
                nBytesRead+=line.length();

                nLines++;
                line=buf.readLine();
                if (line==null)
                  break;
                nBytesRead+=line.length();

                tline1=General.trim(line);
                // continue jumps to the outer loop condition, abandoning this arc without creating
                // anything and skipping the progress message for this line.
                if (tline1==null || tline1.length()<=0)
                  continue;

                tokens=tline1.split(del);
                String value=tokens[0];
                float  r=0.0f;
                if (value!=null)
                  r=Float.parseFloat(value);

                do {
                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  if (line==null || line.length()<=0)
                    continue;

                  tline1=General.trim(line);
                  if (tline1==null || tline1.length()<=0)
                    continue;

                  tokens=tline1.split(del);
                  if (tokens==null || tokens[0].compareToIgnoreCase("AcDbArc")==0)  // if it is arc
                    break;
                } while (line!=null);

                // read next: start angle
                nLines++;
                line=buf.readLine();
                if (line==null)
                  break;
                nBytesRead+=line.length();

                nLines++;
                line=buf.readLine();
                if (line==null)
                  break;
                nBytesRead+=line.length();

                tline1=General.trim(line);
                if (tline1==null || tline1.length()<=0)
                  continue;

                tokens=tline1.split(del);
                value=tokens[0];
                float fStartAngle=0.0f;
                if (value!=null)
                  fStartAngle=Float.parseFloat(value);

                // read next: end angle
                float fEndAngle=0.0f;
                nLines++;
                line=buf.readLine();
                if (line==null)
                  break;
                nBytesRead+=line.length();

                nLines++;
                line=buf.readLine();
                if (line==null)
                  break;
                nBytesRead+=line.length();

                tline1=General.trim(line);
                if (tline1==null || tline1.length()<=0)
                  continue;

                tokens=tline1.split(del);
                value=tokens[0];
                if (value!=null)
                  fEndAngle=Float.parseFloat(value);


                fStartAngle=normalizeAngle(fStartAngle);
                fEndAngle=normalizeAngle(fEndAngle);

                // An end angle of exactly 0 with a larger start is read as 360, so the arc runs up
                // to 360 without being split; start 90, end 0 becomes a 270-degree sweep from 90
                // to 360.
                if ((fEndAngle==0) && (fStartAngle>fEndAngle)) {
                  fEndAngle=360.0f;
                }

                float  fTmpStepAngle=fStepAngle;

                // use a finer step for very short arcs
                double fAngleDiff=(fStartAngle>fEndAngle) ? (360.0f-fStartAngle+fEndAngle) : (fEndAngle-fStartAngle);
                // Sweep in degrees from start to end, counter-clockwise. A sweep below the step,
                // e.g. 2 degrees, gets a step of 0.25 so it still has eight segments; a zero sweep
                // keeps the default step.
                if (fAngleDiff<fTmpStepAngle && fAngleDiff>0.000001f) {
                  fTmpStepAngle=(float)(fAngleDiff/8.0);
                }

                float fStartAngle1;
                float fEndAngle1;
                float fStartAngle2;
                float fEndAngle2;

                // arc crossing 0 degrees is split into two ranges
                if (fStartAngle>fEndAngle) {
                  // Range 1 runs from the start to 360 and range 2 from 0 to the end. When the
                  // smaller part exceeds the step, the step becomes a quarter of it: start 350,
                  // end 10 gives parts of 10 and 10, so the step drops from 5 to 2.5, while start
                  // 300, end 30 gives a step of 7.5.
                  fStartAngle1=fStartAngle;
                  fEndAngle1=360.0f;
                  float fAngleDiff1=360.0f-fStartAngle1;
                  float fAngleDiff2=fEndAngle;
                  if (fAngleDiff1<fAngleDiff2)
                    fAngleDiff2=fAngleDiff1;
                  fStartAngle2=0.0f;
                  fEndAngle2=fEndAngle;
                  if (fAngleDiff2>fTmpStepAngle) {
                    fTmpStepAngle=(float)(fAngleDiff2/4.0);
                  }
                }
                else {
                  fStartAngle1=fStartAngle;
                  fEndAngle1=fEndAngle;
                  fStartAngle2=0.0f;
                  fEndAngle2=0.0f;
                }

                // Start and end nodes are made before any intermediate point; node3 always holds
                // the last node of the chain, so each new segment starts where the previous one
                // ended.
                txyz[0]=(float)(xyz[0]+r*Math.cos((fStartAngle*Math.PI)/180));
                txyz[1]=(float)(xyz[1]+r*Math.sin((fStartAngle*Math.PI)/180));
                txyz[2]=xyz[2]+0.0f;
                pid=model.getNextNodeId();
                FEM.Node node1=model.createNode(pid,txyz);

                FEM.Node node2;

                FEM.Node node3=node1;

                txyz[0]=(float)(xyz[0]+r*Math.cos((fEndAngle*Math.PI)/180));
                txyz[1]=(float)(xyz[1]+r*Math.sin((fEndAngle*Math.PI)/180));
                txyz[2]=xyz[2]+0.0f;
                pid=model.getNextNodeId();
                FEM.Node node4=model.createNode(pid,txyz);

                // Intermediate points lie strictly inside the range: start 0, end 90, step 5 gives
                // points at 5 through 85, 17 nodes and 17 elements here, plus the closing element
                // to the end node for 18 in all.
                float  fAngle=fStartAngle1+fTmpStepAngle;
                while (fAngle<fEndAngle1) {
                  txyz[0]=(float)(xyz[0]+r*Math.cos((fAngle*Math.PI)/180));
                  txyz[1]=(float)(xyz[1]+r*Math.sin((fAngle*Math.PI)/180));
                  txyz[2]=xyz[2]+0.0f;
                  pid=model.getNextNodeId();
                  node2=model.createNode(pid,txyz);
                  nodes[0]=node3;
                  nodes[1]=node2;
                  pid=model.getNextElemId();
                  model.createElem(pid,FEM.ELEM_BAR2,nodes);
                  if (edge!=null)
                    edge.addElem(pid);

                  node3=node2;
                  float fNextAngle=fAngle+fTmpStepAngle;
                  // Stops if adding the step no longer increases the float angle, which would
                  // otherwise loop forever.
                  if (fNextAngle<=fAngle)
                    break;
                  fAngle=fNextAngle;
                }

                // For an unsplit arc fEndAngle2 is 0, so this loop does not run. No node is placed
                // at 0 degrees: for start 350, end 10, step 2.5 the first range ends at 357.5 and
                // the next point is 2.5, so the element crossing 0 spans 5 degrees and the arc has
                // 7 elements.
                fAngle=fStartAngle2+fTmpStepAngle;
                while (fAngle<fEndAngle2) {
                  txyz[0]=(float)(xyz[0]+r*Math.cos((fAngle*Math.PI)/180));
                  txyz[1]=(float)(xyz[1]+r*Math.sin((fAngle*Math.PI)/180));
                  txyz[2]=xyz[2]+0.0f;
                  pid=model.getNextNodeId();
                  node2=model.createNode(pid,txyz);
                  nodes[0]=node3;
                  nodes[1]=node2;
                  pid=model.getNextElemId();
                  model.createElem(pid,FEM.ELEM_BAR2,nodes);
                  if (edge!=null)
                    edge.addElem(pid);

                  node3=node2;
                  float fNextAngle=fAngle+fTmpStepAngle;
                  if (fNextAngle<=fAngle)
                    break;
                  fAngle=fNextAngle;
                }

                // The last element always ends on the end-angle node; with start equal to end the
                // arc is this single zero-length element.
                nodes[0]=node3;
                nodes[1]=node4;
                pid=model.getNextElemId();
                model.createElem(pid,FEM.ELEM_BAR2,nodes);
                if (edge!=null)
                  edge.addElem(pid);
              }

              // Also a plain if, so a polyline ending on the name CIRCLE falls into this branch.
              // It reads centre and radius as the arc does, then builds a closed ring of
              // fStepAngle segments starting at angle 0, all at the centre's Z.
              if (tokens[0].compareToIgnoreCase("CIRCLE")==0 && bCircle) {     //  ---------- CIRCLE ----------

                do {
                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  if (line==null || line.length()<=0)
                    continue;

                  tline1=General.trim(line);
                  if (tline1==null || tline1.length()<=0)
                    continue;

                  tokens=tline1.split(del);
                  if (tokens==null || tokens[0].compareToIgnoreCase("AcDbCircle")==0)  // if it is circle
                    break;
                } while (line!=null);

                for (i=0; i<3; i++) {
                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  nLines++;
                  line=buf.readLine();
                  if (line==null)
                    break;
                  nBytesRead+=line.length();

                  tline1=General.trim(line);
                  if (tline1!=null && tline1.length()>0) {
                    tokens=tline1.split(del);
                    String value=tokens[0];
                    if (value!=null)
                      xyz[i]=Float.parseFloat(value);
                    else
                      xyz[i]=0;
                  }
                }

                // read next:  radius
                nLines++;
                line=buf.readLine();
                if (line==null)
                  break;
                nBytesRead+=line.length();

                nLines++;
                line=buf.readLine();
                if (line==null)
                  break;
                nBytesRead+=line.length();

                tline1=General.trim(line);
                // As for the arc, continue abandons the circle and skips this line's progress
                // message.
                if (tline1==null || tline1.length()<=0)
                  continue;

                tokens=tline1.split(del);
                String value=tokens[0];
                float  r=0.0f;
                if (value!=null)
                  r=Float.parseFloat(value);

                // The first node sits at angle 0, (cx + r, cy), and is kept so the last element
                // can close the ring back onto it.
                txyz[0]=(float)(xyz[0]+r*Math.cos(0));
                txyz[1]=(float)(xyz[1]+r*Math.sin(0));
                txyz[2]=xyz[2]+0.0f;
                pid=model.getNextNodeId();
                FEM.Node node1=model.createNode(pid,txyz);

                FEM.Node node2;

                FEM.Node node3=node1;

                float  fAngle=fStepAngle;
                // Uses the fixed fStepAngle, not an adjusted step, so every circle gets the same
                // number of segments whatever its radius.
                while (fAngle<360.0f) {
                  txyz[0]=(float)(xyz[0]+r*Math.cos((fAngle*Math.PI)/180));
                  txyz[1]=(float)(xyz[1]+r*Math.sin((fAngle*Math.PI)/180));
                  txyz[2]=xyz[2]+0.0f;
                  pid=model.getNextNodeId();
                  node2=model.createNode(pid,txyz);
                  nodes[0]=node3;
                  nodes[1]=node2;
                  pid=model.getNextElemId();
                  model.createElem(pid,FEM.ELEM_BAR2,nodes);
                  if (edge!=null)
                    edge.addElem(pid);

                  node3=node2;
                  fAngle+=fStepAngle;
                }

                nodes[0]=node3;
                nodes[1]=node1;
                pid=model.getNextElemId();
                model.createElem(pid,FEM.ELEM_BAR2,nodes);
                if (edge!=null)
                  edge.addElem(pid);
              }
            }

            // update progess bar
            nReadPer=(int)((float)nBytesRead/(float)nTotalLength*100.0f);

            // Progress goes out after every non-empty line, with the percentage under
            // PROGRESS_VAL; 450 of 900 bytes gives 50.
            msg=new Message();
            msg.what=CADViewerActivity.MSG_CAD_IMPORT_PROGRESS;
            data=new Bundle();
            data.putInt("PROGRESS_VAL",nReadPer);
            msg.setData(data);
            // sendMessage only queues the message, so the activity handles the progress value on
            // the handler's own thread.
            CADViewerActivity.handler.sendMessage(msg);
          }
        }

      } while (line!=null);
      buf.close();

    } catch (IOException e) {
      // The exception is only printed; the stop message below is still sent and read still returns
      // 0.
      e.printStackTrace();
    }

    // The end is posted once reading ends: at end of file, when stopped, or after an IOException.
    msg=new Message();
    msg.what=CADViewerActivity.MSG_CAD_IMPORT_PROGRESS_STOP;
    CADViewerActivity.handler.sendMessage(msg);

    return retVal;
  } // end read

  // bring an angle in degrees into the range 0..360
  private static float normalizeAngle(float fAngle) {
    // Values already in 0..360, both ends included, are returned unchanged; others are reduced
    // modulo 360 and shifted up if negative: -90 gives 270, 450 gives 90 and 720 gives 0.
    if (fAngle<0.0f || fAngle>360.0f) {
      fAngle=fAngle%360.0f;
      if (fAngle<0.0f)
        fAngle+=360.0f;
    }
    return fAngle;
  } // end normalizeAngle


} // end of class DXFReader
