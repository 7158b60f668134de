/*
 * Imports a CAD file into a Model: read picks a reader by file extension, and BDF files are parsed
 * here line by line into nodes, triangle and bar elements, faces, bodies and edges. While parsing,
 * a progress message is posted to CADViewerActivity.handler after each recognised or ignored line,
 * and a stop message at the end. The static bThreadRunning flag is shared across threads, so
 * clearing it from elsewhere ends a BDF import at its next line. fileName and model must be set,
 * through the constructor or the setters, before read is called.
 */
package com.pro.kanda.cadviewer;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class CADReader {

    /**
     * Set by read before parsing and cleared after; readBDF checks it before each line.
     */
    static volatile Boolean bThreadRunning = false;
    public Model model = null;
    public String fileName = null;
    private FEM.Node node = null;
    private FEM.Elem elem = null;
    /**
     * Scratch array reused for every element; each CTRIA3 or CBAR card overwrites its slots before
     * createElem.
     */
    private FEM.Node[] nodes = new FEM.Node[3];
    private Body body = null;
    private Face face = null;
    private Edge edge = null;

    /**
     * File size in bytes; nBytesRead counts characters of lines without their terminators, so the
     * percentage falls short of 100 by about one per line ending.
     */
    private long nTotalLength = 0;
    private long nBytesRead = 0;
    private int nReadPer = 0;
    private Message msg;
    private Bundle data;


    /* Constructor */
    public CADReader(String f, Model m) {
        fileName = f;
        model = m;

    }

    public CADReader() {
    }

    public void setFileName(String f) {
        fileName = f;
    }

    public void setModel(Model m) {
        model = m;
    }

    /* Read input file, choosing the reader by file extension */
    public void read() throws FileNotFoundException {
        // The extension keeps its dot and its case, e.g. "part.STL" gives ".STL", which
        // compareToIgnoreCase matches to ".stl"; the name must contain a dot.
        String fileExt = fileName.substring(fileName.lastIndexOf('.'));

        if (fileExt != null) {
            bThreadRunning = true;
            // Stays 0 for an unknown extension, so nothing is read and no stop message is sent.
            int RV = 0;
            if (fileExt.compareToIgnoreCase(".bdf") == 0) {
                RV = readBDF();
            } else if (fileExt.compareToIgnoreCase(".obj") == 0) {
                RV = readOBJ();
            } else if (fileExt.compareToIgnoreCase(".stl") == 0) {
                RV = readSTL();
            } else if (fileExt.compareToIgnoreCase(".dxf") == 0) {
                RV = readDXF();
            }

            bThreadRunning = false;
            // A missing or unreadable file returns before the reader posts its end message.
            if (RV == -10 || RV == -2) CADViewerActivity.handler.sendEmptyMessage(CADViewerActivity.MSG_CAD_IMPORT_PROGRESS_STOP);
        }

    }

    /* Read DXF Input File */
    public int readDXF() throws FileNotFoundException {

        DXFReader dxf = new DXFReader(model, fileName);
        return dxf.read();
    }

    /* Read STL Input File */
    public int readSTL() throws FileNotFoundException {

        STLReader stl = new STLReader(model, fileName);
        return stl.read();
    }


    /* Read OBJ Input File */
    public int readOBJ() throws FileNotFoundException {

        OBJReader obj = new OBJReader(model, fileName);
        return obj.read();
    }


  /* Read BDF Input File */
    public int readBDF() throws FileNotFoundException {
        FileReader fin = null;
        BufferedReader buf = null;

        String str;
        int id, pid;
        int[] n = new int[3];
        float[] xyz = new float[3];

        File f = new File(fileName);

        // Codes -10 and -2 are the ones read answers with a stop message.
        if (!f.exists()) {
            return -10;
        }

        if (!f.canRead()) {
            return -2;
        }

        nTotalLength = f.length();
        nBytesRead = 0;

        try {
            fin = new FileReader(fileName);
            buf = new BufferedReader(fin);
            String[] s;
            // Fields are split on runs of whitespace; a line with leading whitespace yields an
            // empty first token, which matches no card.
            String del = "\\s+";

            while (true) {
                if (!bThreadRunning) {    //If thread is being intruppted
                    Log.v("Thread Intruppted", "Forcefully Stopped.");
                    break;
                }

                str = buf.readLine();

                if (str == null) break;
                nBytesRead += str.length();

                s = str.split(del);

                if (s == null) continue;

                // Cards are matched with contains on the first token, and the second token is the
                // body id.
                if (s[0].contains("PSOLID")) {
                    str = s[1];
                    if (str != null) id = Integer.parseInt(str);
                    else id = -1;
                    body = model.createBody(id, true);
                } else if (s[0].contains("PSHELL")) {
                    // PSHELL gives a face id in field 1 and its body id in field 2; the face is
                    // created and its id added to the body.
                    str = s[1];
                    if (str != null) id = Integer.parseInt(str);
                    else id = -1;
                    str = s[2];
                    if (str != null) pid = Integer.parseInt(str);
                    else pid = -1;

                    face = model.createFace(id, true);
                    body = model.createBody(pid, true);

                    if (body != null) {
                        body.addFace(id);
                    }
                } else if (s[0].contains("PBAR")) {
                    // PBAR cards are ignored
                } else if (s[0].contains("GRID*")) {
                    // When the node limit is reached the card is skipped without consuming its
                    // continuation line, which the loop then reads as a line of its own; continue
                    // also skips the progress message.
                    if (Model.bNodeMaxLimitReached) continue;

                    str = s[1];
                    if (str != null) id = Integer.parseInt(str);
                    else id = -1;

                    str = s[2];
                    if (str != null) xyz[0] = Float.parseFloat(str);
                    else xyz[0] = 0.0f;

                    str = s[3];
                    if (str != null) xyz[1] = Float.parseFloat(str);
                    else xyz[1] = 0.0f;

                    // A GRID* card spans two lines: x and y come from the first, z from the second
                    // token of the next line.
                    str = buf.readLine();
                    if (str == null) break;

                    nBytesRead += str.length();

                    s = str.split(del);

                    if (s == null) break;

                    str = s[1];
                    if (str != null) xyz[2] = Float.parseFloat(str);
                    else xyz[2] = 0;

                    node = model.createNode(id, xyz);

                    if (node == null) continue;
                } else if (s[0].contains("CTRIA3")) {
                    // Unlike nodes, reaching the element limit stops the whole import.
                    if (Model.bElemMaxLimitReached) break;

                    str = s[1];
                    if (str != null) id = Integer.parseInt(str);
                    else id = -1;

                    str = s[2];
                    if (str != null) pid = Integer.parseInt(str);
                    else pid = -1;

                    str = s[3];
                    if (str != null) n[0] = Integer.parseInt(str);
                    else n[0] = 0;

                    str = s[4];
                    if (str != null) n[1] = Integer.parseInt(str);
                    else n[1] = 0;

                    str = s[5];
                    if (str != null) n[2] = Integer.parseInt(str);
                    else n[2] = 0;

                    // An element that references any unknown node id is dropped without a message.
                    node = model.getNode(n[0]);
                    if (node == null) continue;
                    nodes[0] = node;
                    node = model.getNode(n[1]);
                    if (node == null) continue;
                    nodes[1] = node;
                    node = model.getNode(n[2]);
                    if (node == null) continue;
                    nodes[2] = node;

                    elem = model.createElem(id, FEM.ELEM_TRI3, nodes);

                    if (elem == null || Model.bElemMaxLimitReached) break;

                    // The pid is looked up, not created, so a triangle joins a face only when an
                    // earlier PSHELL card defined that face.
                    face = model.getFace(pid);


                    if (face != null) {
                        face.addElem(id);
                    }
                } else if (s[0].contains("CBAR")) {
                    if (Model.bElemMaxLimitReached) break;

                    str = s[1];
                    if (str != null) id = Integer.parseInt(str);
                    else id = -1;

                    str = s[2];
                    if (str != null) pid = Integer.parseInt(str);
                    else pid = -1;

                    str = s[3];
                    if (str != null) n[0] = Integer.parseInt(str);
                    else n[0] = 0;

                    str = s[4];
                    if (str != null) n[1] = Integer.parseInt(str);
                    else n[1] = 0;

                    // Only the first two slots are refreshed for a bar; nodes[2] keeps whatever an
                    // earlier element left there.
                    node = model.getNode(n[0]);
                    if (node == null) continue;
                    nodes[0] = node;
                    node = model.getNode(n[1]);
                    if (node == null) continue;
                    nodes[1] = node;

                    // The bar's pid names an edge, which is created on demand.
                    elem = model.createElem(id, FEM.ELEM_BAR2, nodes);
                    edge = model.createEdge(pid, true);

                    if (edge != null) {
                        edge.addElem(id);
                    }
                }
                // Integer percent of bytes read, e.g. 250 characters of a 1000-byte file gives 25.
                nReadPer = (int) ((nBytesRead / (float) nTotalLength) * 100);

                msg = new Message();
                msg.what = CADViewerActivity.MSG_CAD_IMPORT_PROGRESS;
                data = new Bundle();
                data.putInt("PROGRESS_VAL", nReadPer);
                msg.setData(data);

                // A progress message is posted for every line read.
                CADViewerActivity.handler.sendMessage(msg);

                if (str == null) break;
            }
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The end of reading is posted even after an IOException.
        msg = new Message();
        msg.what = CADViewerActivity.MSG_CAD_IMPORT_PROGRESS_STOP;
        CADViewerActivity.handler.sendMessage(msg);

        // 0 is returned for both completed and interrupted reads, so read sends no second stop
        // message.
        return 0;
    }
}
