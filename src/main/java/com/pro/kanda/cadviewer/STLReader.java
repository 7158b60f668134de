package com.pro.kanda.cadviewer;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * STL Reader. Supports ASCII only.
 */
public class STLReader{

	public Model model = null;//CAD model
	public String fileName = null;//File to be read

	private FEM.Elem elem = null;//Element obj
	private FEM.Node[] nodes = new FEM.Node[3];//Nodes obj
	private Body body = null;//Three D body
	private Face face = null;//Surface face
	private long nTotalLength =0;//Total file length
	private long nBytesRead = 0;//Bytes read
	private int nReadPer = 0 ;//Read percentage
	private Message msg;//to send msg
	private Bundle data;//Holds Data.

	STLReader(Model m, String fn){
		this.model = m;
		this.fileName = fn;
	}

	/**
	 * Function that initiates the model read operation
	 * Checks for the file existence and sends an error message for non-ASCII files
	 * 
	 */
	public int read() throws  FileNotFoundException {
		// Return codes: 0 on success, -1 if model or fileName is null, -10 if the file is missing,
		// -2 if it cannot be read, -100 if it is not recognised as ASCII.
		int RV = 0;
		if (model==null || fileName==null) {
			RV = -1;
		} else {
			File file = new File (fileName);

			if (!file.exists()) {
				RV = -10;
			} else {
				if (!file.canRead()) {
					RV = -2;
				}
			}

			if (RV == 0) {
				// Set before parsing because readASCIIFile divides nBytesRead by this to report
				// progress.
				nTotalLength = file.length();
				if(IsAsciiFile() == true)
				{
					RV = readASCIIFile ();
				}
				else
				{
					// MSG_CAD_IMPORT_NOT_SUPPORTED tells the activity the file is not ASCII; the binary
					// reader is not tried from here.
					msg = new Message();
					msg.what = CADViewerActivity.MSG_CAD_IMPORT_NOT_SUPPORTED;
					CADViewerActivity.handler.sendMessage(msg);
					RV = -100;
				}

			}
		}
		return RV;
	}

	/**
	 *To check whether the file is in ASCII format or not.
	 *Finds the pattern "vertex" within the first lines. If the pattern is found return true
	 */
	public Boolean IsAsciiFile()
	{
		// False for an empty file, on an IOException, or when no line with "vertex" is found.
		boolean ret = false;
		try {

			FileReader file = new FileReader (fileName);
			BufferedReader buf = new BufferedReader (file);
			String line;
			int nLines = 0;
			do {
				line = buf.readLine ();

				if (line == null) break;
				nLines++;

				// Check to see if the current line contains 'vertex'
				if(line.contains("vertex")) {
					ret = true;
					break;
				}

				// Gives up after the 51st line, so a file whose first "vertex" comes later is
				// treated as non-ASCII.
				if(nLines > 50)
					break;

			} while (line != null);
			buf.close();
		}
		catch (IOException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	public static float float_ltob(float x){
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(x).order(ByteOrder.BIG_ENDIAN).getFloat(0);
	}

	public static int int_ltob(int x){
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(x).order(ByteOrder.BIG_ENDIAN).getInt(0);
	}

	public int getInt(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.allocateDirect(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.put(buffer, 0, 4).getInt(0);
	}

	public float getFloat(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.allocateDirect(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.put(buffer, 0, 4).getFloat(0);
	}

	int little2big_int(byte[] b)
	{
		// Assembles an int with b[0] as the least significant byte, e.g. bytes 01 00 00 00 give 1.
		return (((b[3] & 0xff) << 24) + ((b[2] & 0xff) << 16) + ((b[1] & 0xff) << 8) + (b[0] & 0xff));
	}

	float little2big_float(byte[] b)
	{
		return Float.intBitsToFloat(((b[3] & 0xff) << 24) + ((b[2] & 0xff) << 16) + ((b[1] & 0xff) << 8) + (b[0] & 0xff));
	}

	public int readBinaryFile() throws  FileNotFoundException
	{
		float  xyz[] = new float[3];
		DataInputStream is;	
		try
		{
			FileInputStream fis = new FileInputStream(fileName);
			// Read into memory: a file stream can neither mark nor reset, and this one skips in full.
			byte[] all = new byte[(int) new File(fileName).length()];
			new DataInputStream(fis).readFully(all);
			fis.close();
			is = new DataInputStream(new ByteArrayInputStream(all));
			is.mark(0);

			is.reset();
			// Binary STL layout: an 80-byte header, a 4-byte triangle count, then 50-byte records
			// of a 12-byte normal, three 12-byte vertices and a 2-byte attribute.
			is.skip(80);

			byte[] b = new byte[4];
			is.read(b, 0, 4);

			//nTotalTris
			int nTotalTris = getInt(b);

			Log.v("Total Tris:",String.valueOf(nTotalTris));

			if(nTotalTris > 0)
			{
				//create body
				int bodyid = model.getNextEntityId();
				body = model.createBody(bodyid, true);
				//create face
				int faceid = model.getNextEntityId();
				face = model.createFace (faceid, true);
				if(body != null)
				{
					//add face to body
					body.addFace(faceid);

				}
			}

			for(int i=0;i<nTotalTris;i++)
			{
				// Checked once per triangle so another thread can stop the read by clearing
				// bThreadRunning; the end message is still sent afterwards.
				if(!CADReader.bThreadRunning)
				{
					Log.v("Thread Intruppted","Forcefully Stopped.");
					break;
				}
				//read vertices
				for (int j=1;j<=3;j++) {
					xyz[0] = xyz[1] = xyz[2] = 0;            

					is.reset();
					// Offset 84 + i*50 starts record i, and j*12 steps past the normal, e.g. i=0,
					// j=1 gives 96.
					is.skip(i*50+84+j*12);
					if(is.read(b, 0, 4) < 0)
					{ 
						Log.v("Normal","Error");
						break;
					}
					else
						xyz[0] = getFloat(b);

					is.reset();
					is.skip(i*50+84+j*12 + 4);
					if(is.read(b, 0, 4) < 0)
					{ 
						Log.v("Normal","Error");
						break;
					} else
						xyz[1] = getFloat(b);

					is.reset();
					is.skip(i*50+84+j*12 + 8);
					if(is.read(b, 0, 4) < 0)
					{
						Log.v("Normal","Error");
						break;
					} else
						xyz[2] = getFloat(b);

					//create node
					int nodeid = model.getNextNodeId();
					nodes[j-1] = model.createNode(nodeid, xyz);
				}

				//attribute
				is.reset();
				is.skip(i*50+84+48);

				if(is.read(b, 0, 2) < 0)
				{
					Log.v("Attrib","Error");
					break;
				}
				//create elem
				int elemid = model.getNextElemId();
				elem = model.createElem(elemid, FEM.ELEM_TRI3, nodes);
				if (face != null) {
					//add element to face
					face.addElem (elemid);
				}

				// For example, i=50 of 200 triangles reports 25.
				nReadPer = (int) ((float)i/ (float) nTotalTris*100);
				msg = new Message();
				msg.what = CADViewerActivity.MSG_CAD_IMPORT_PROGRESS;
				data = new Bundle();
				data.putInt("PROGRESS_VAL", nReadPer);
				msg.setData(data);
				CADViewerActivity.handler.sendMessage(msg); //Sending Progress Data.
			}
		}catch(IOException e)
		{
			Log.v("Exception Error",e.getMessage());						
		}

		// The end message is sent whether reading finished, was stopped or failed, and the return value
		// is always 0.
		msg = new Message();
		msg.what = CADViewerActivity.MSG_CAD_IMPORT_PROGRESS_STOP;
		CADViewerActivity.handler.sendMessage(msg);
		return 0;
	}

	/*
	 *Function that reads the contents of the STL ASCII file involving several steps
	 *like reading the vertices, creating nodes, elements,etc
	 */

	public int readASCIIFile() throws FileNotFoundException{

		try {
			FileReader file = new FileReader (fileName);	//Creating a fileReader object 
			BufferedReader buf = new BufferedReader (file);	//Initialising bufferedReader object with contents of file
			String line;
			float  xyz[] = new float[3];
			String del = "\\s+";	//delimiter to separate the string

			do {

				if(!CADReader.bThreadRunning)
				{
					Log.v("Thread Intruppted","Forcefully Stopped.");
					break;
				}

				line = buf.readLine ();

				if (line == null) break;

				// Counts characters without line terminators, so the percentage ends somewhat
				// below 100.
				nBytesRead += line.length ();

				line = General.trim (line);
				if (line == null) line = "";	// a blank line, which trim gives as null

				//split the string into string arrays
				String[] tok = line.split (del);		

				if (tok != null) {			
					// Each "solid" line starts a new body with its own face, and later elements go
					// to this latest face.
					if (tok[0].compareToIgnoreCase ("solid")==0){
						int bodyid = model.getNextEntityId();
						body = model.createBody (bodyid, true);
						int faceid = model.getNextEntityId();
						face = model.createFace (faceid, true);
						if(body != null)
						{
							body.addFace (faceid);
						}
					}
					else if (tok[0].compareToIgnoreCase ("facet")==0){
						line = buf.readLine ();
						if (line == null) break;
						nBytesRead += line.length (); line = General.trim (line); if (line == null) line = "";
						tok = line.split (del);

						// The facet is skipped, and continue also skips the progress message for
						// this line.
						if (tok[0].compareToIgnoreCase ("outer")!=0) {
							Log.v ("Error", "No outer loop");
							continue;
						}

						// Cleared so a line that is not "vertex" leaves null rather than a node
						// from the previous facet.
						this.nodes[0] = this.nodes[1] = this.nodes[2] = null;

						// Read 3 vertices.
						for (int i=0; i<3; i++) {
							//read the data one line at a time.
							line = buf.readLine ();
							if (line == null) break;

							nBytesRead += line.length ();
							line = General.trim (line);
							if (line == null) line = "";
							tok = line.split (del);
							// Coordinates come from tokens 1 to 3, e.g. "vertex 1 2.5 -3" gives
							// (1, 2.5, -3).
							if (tok[0].compareToIgnoreCase ("vertex")==0) {
								String val = tok[1];
								if (val != null) xyz[0] = Float.parseFloat (val);
								else xyz[0] = 0f;

								val = tok[2];
								if (val != null) xyz[1] = Float.parseFloat (val);
								else xyz[1] = 0f;

								val = tok[3];
								if (val != null) xyz[2] = Float.parseFloat (val);
								else xyz[2] = 0f;

								int nodeid = model.getNextNodeId();
								this.nodes[i] = model.createNode (nodeid, xyz);
							}
						}

						//check if the line ends the vertex loop.
						line = buf.readLine ();
						if (line == null) break;
						nBytesRead += line.length ();

						line = General.trim (line);
						if (line == null) line = "";
						//split the string into string arrays
						tok = line.split (del);
						// An element is created only when "endloop" follows the three vertex
						// lines; otherwise the nodes are made but no element.
						if (tok[0].compareToIgnoreCase ("endloop")==0) {
							int elemid = model.getNextElemId();
							elem = model.createElem (elemid, FEM.ELEM_TRI3, this.nodes);
							if (face != null) {
								face.addElem (elemid);
							}
						}
					}

					nReadPer = (int) ((float)nBytesRead/ (float) nTotalLength*100);						
					msg = new Message();
					msg.what = CADViewerActivity.MSG_CAD_IMPORT_PROGRESS;
					data = new Bundle();
					data.putInt("PROGRESS_VAL", nReadPer);
					msg.setData(data);
					CADViewerActivity.handler.sendMessage(msg); //Sending Progress Data.
				}
			} while (line != null);
			buf.close();

		} catch (IOException e) {
			e.printStackTrace ();
		}

		msg = new Message();
		msg.what = CADViewerActivity.MSG_CAD_IMPORT_PROGRESS_STOP;
		CADViewerActivity.handler.sendMessage(msg);
		return 0;
	}
}
