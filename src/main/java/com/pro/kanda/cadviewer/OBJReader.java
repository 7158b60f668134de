/*
 * Parses a Wavefront OBJ text file line by line into a Model, creating a body and face for each
 * "g" or "o" line, a node for each "v" line, and one or two triangle elements for each "f" line.
 * Triangles are attached to the face created most recently. After each line a progress percentage
 * is posted to CADViewerActivity.handler, and a stop message is posted once reading ends, even
 * after an I/O error. Reading stops early when CADReader.bThreadRunning turns false.
 */
package com.pro.kanda.cadviewer;

import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class OBJReader {
	public Model model = null;
	public String fileName = null;
	private FEM.Node node = null;
	private FEM.Elem elem = null;
	private FEM.Node nodes[] = new FEM.Node[3];
	private Body body = null;
	private Face face = null;
	private Edge edge = null;
	private Message msg;
	private Bundle data;
	/**
	 * Progress state: file size in bytes, characters consumed so far, and the last percentage
	 * posted.
	 */
	private long nTotalLength = 0;
	private long nBytesRead = 0;
	private int nReadPer = 0;

	OBJReader(Model m, String fn) {
		model = m;
		fileName = fn;
	}

	/**
	 * Returns 0 when reading ran (including after an I/O error), -1 for a missing model or file
	 * name, -10 when the file does not exist and -2 when it cannot be read.
	 */
	public int read() throws FileNotFoundException {
		int status = 0;

		if (this.model == null || this.fileName == null) {
			status = -1;
			return status;
		}
		
		File fl = new File(this.fileName);
		if (!fl.exists()) {
			status = -10;
			return status;
		}
		
		else if (!fl.canRead()) {
			status = -2;
			return status;
		}

		nTotalLength = fl.length();
		FileReader fr;
		try {
			fr = new FileReader(this.fileName);
			BufferedReader buf = new BufferedReader(fr);
			float xyz[] = new float[3];
			float num = 0;
			String line;
			String tokens[], value;
			String del = "\\s+";
			String fdel = "\\/+";
			int n[] = new int[3];

			do {
				// Checked before every line so another thread can cancel a long import.
				if (!CADReader.bThreadRunning) break;
				line = buf.readLine();
				if (line == null) break;
				// Line terminators are not counted, so the percentage can finish a little under
				// 100.
				nBytesRead += line.length();
				tokens = line.split(del);
				if (tokens == null) continue;
				// Each group or object name yields a new body with a new face added to it; both
				// take the next shared entity id, so no existing entity is reused.
				if (tokens[0].compareToIgnoreCase("g")==0 || tokens[0].compareToIgnoreCase("o")==0) {
					if (tokens.length == 1) continue;
					value = tokens[1];
					if (value != null) {
						int id = model.getNextEntityId();
						body = model.createBody(id, true);
						body.name = value;
						id = model.getNextEntityId();
						face = model.createFace(id, true);
						if (body != null) body.addFace(id);
					}
				}

				if (tokens[0].compareToIgnoreCase("v") == 0) {
					value = tokens[1];
					if (value != null) num = Float.parseFloat(value);
					else num = 0;
					xyz[0] = num;

					value = tokens[2];
					if (value != null) num = Float.parseFloat(value);
					else num = 0;
					xyz[1] = num;

					value = tokens[3];
					if (value != null) num = Float.parseFloat(value);
					else num = 0;
					xyz[2] = num;
					
					// Vertices get consecutive node ids, so in an empty model they match OBJ's
					// 1-based vertex indices used by "f" lines.
					int id = model.getNextNodeId();
					node = model.createNode(id, xyz);
				}
				
				if (tokens[0].compareToIgnoreCase("f") == 0) {
					for (int i=1; i<4; i++) {
						// Keeps only the vertex index from forms such as "7/3/5" or "7//5"; an
						// index that names no node makes the whole face line be skipped.
						value = tokens[i].split(fdel)[0];
						if (value != null) n[i-1] = Integer.parseInt(value);
						else n[i-1] = 0;
					}
					
					node = model.getNode(n[0]);
					if (node == null) continue;
					nodes[0] = node;
					
					node = model.getNode(n[1]);
					if (node == null) continue;
					nodes[1] = node;
					
					node = model.getNode(n[2]);
					if (node == null) continue;
					nodes[2] = node;
					
					int id = model.getNextElemId();
					elem = model.createElem(id, FEM.ELEM_TRI3, nodes);
					if (face != null) face.addElem(id);
					
					// a quad face is split into a second triangle
					if (tokens.length == 5) {
						// Swapping n[0] and n[2] and putting the fourth index in n[1] gives the
						// second triangle: "f 1 2 3 4" becomes triangles (1, 2, 3) and (3, 4, 1).
						int t = n[0];
						n[0] = n[2];
						n[2] = t;
						
						value = tokens[4].split(fdel)[0];
						if (value != null) n[1] = Integer.parseInt(value);
						else n[1] = 0;
						
						node = model.getNode(n[0]);
						if (node == null) continue;
						nodes[0] = node;
						
						node = model.getNode(n[1]);
						if (node == null) continue;
						nodes[1] = node;
						
						node = model.getNode(n[2]);
						if (node == null) continue;
						nodes[2] = node;
						
						id = model.getNextElemId();
						elem = model.createElem(id, FEM.ELEM_TRI3, nodes);
						if (face != null) face.addElem(id);
					}
				}
				// Example: 5000 characters read of a 20000-byte file gives 25.
				nReadPer = (int)(((float)nBytesRead/(float)nTotalLength) * 100);
				msg = new Message();
				// progress update
				msg.what = CADViewerActivity.MSG_CAD_IMPORT_PROGRESS;
				data = new Bundle();
				data.putInt("PROGRESS_VAL", nReadPer);
				msg.setData(data);
				CADViewerActivity.handler.sendMessage(msg);
			} while (line != null);
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Sent after the loop whether the file ended, the import was cancelled or an IOException
		// occurred.
		msg = new Message();
		// reading finished
		msg.what = CADViewerActivity.MSG_CAD_IMPORT_PROGRESS_STOP;
		CADViewerActivity.handler.sendMessage(msg);
		return status;
	}

}
