/*
 * Wraps a GL10 so that each call reaches the real GL. For the float matrix calls, the same
 * transform is also applied with android.opengl.Matrix to a float copy of the model view,
 * projection or texture matrix, which getMatrix returns. glMatrixMode chooses which of the three
 * copies later calls change, and push and pop keep a separate stack for each mode. The fixed-point
 * forms (glRotatex, glTranslatex, glScalex, glLoadMatrixx, glMultMatrixx, glOrthox, glFrustumx)
 * only pass through and leave the copies as they were.
 */
package com.pro.kanda.cadviewer;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL wrapper that CADView installs with setGLWrapper. Every call is passed on to the wrapped GL,
 * and the model view, projection and texture matrices and their stacks are also kept here, so
 * that they can be read back with getMatrix where the GL itself gives nothing back.
 */
public class MatrixTrackingGL implements GL10 {
    /**
     * The wrapped context; the constructor casts the given GL to GL10, so any other GL throws
     * ClassCastException there.
     */
    private final GL10 gl;
    /**
     * Starts at GL_MODELVIEW, which is also GL's initial matrix mode.
     */
    private int matrixMode = GL_MODELVIEW;
    /**
     * Slot 0 is model view, 1 projection, 2 texture; each is a column-major 4x4 as
     * android.opengl.Matrix uses, and all start as identity.
     */
    private final float[][] matrices = new float[3][16];
    /**
     * One deque per slot; push adds at the front and poll takes from the front, so each acts as a
     * last-in first-out stack.
     */
    private final ArrayDeque<float[]>[] stacks = new ArrayDeque[3];
    /**
     * Scratch space: floats 0 to 15 receive products, and 16 to 31 hold a rotation, ortho or
     * frustum matrix built before multiplying. Because the two halves never overlap, mult can read
     * from offset 16 and write to offset 0.
     */
    private final float[] temp = new float[32];

    public MatrixTrackingGL(GL gl) {
        this.gl = (GL10) gl;
        for (int i = 0; i < 3; i++) {
            Matrix.setIdentityM(matrices[i], 0);
            stacks[i] = new ArrayDeque<float[]>();
        }
    }

    /* Copies the current matrix of the given mode (GL_MODELVIEW, GL_PROJECTION, GL_TEXTURE) into m */
    public void getMatrix(int mode, float[] m) {
        // A copy, so callers cannot change the tracked state; m needs room for 16 floats.
        System.arraycopy(matrices[index(mode)], 0, m, 0, 16);
    }

    /**
     * Any mode other than projection or texture, including an unknown value, maps to the model
     * view slot.
     */
    private static int index(int mode) {
        return mode == GL_PROJECTION ? 1 : mode == GL_TEXTURE ? 2 : 0;
    }

    private float[] current() {
        return matrices[index(matrixMode)];
    }

    /* current = current * m, as GL multiplies */
    private void mult(float[] m, int offset) {
        // The product goes to temp first, since Matrix.multiplyMM gives undefined results when the
        // result array overlaps an input; it is then copied back into the current slot.
        float[] cur = current();
        // cur * m is the order GL uses, so the newest transform acts on vertices first.
        Matrix.multiplyMM(temp, 0, cur, 0, m, offset);
        System.arraycopy(temp, 0, cur, 0, 16);
    }

    private static float[] read(FloatBuffer m) {
        // Reads 16 floats from the buffer's current position; fewer than 16 remaining throws
        // BufferUnderflowException.
        float[] a = new float[16];
        // duplicate() gives an independent position, so the caller's buffer is not advanced by the
        // read.
        m.duplicate().get(a);
        return a;
    }

    public void glMatrixMode(int mode) {
        gl.glMatrixMode(mode);
        // Every later tracked call changes the copy of the slot that this mode maps to.
        matrixMode = mode;
    }

    public void glLoadIdentity() {
        gl.glLoadIdentity();
        // Resets only the copy for the current mode; the other two copies and all stacks stay
        // unchanged.
        Matrix.setIdentityM(current(), 0);
    }

    public void glLoadMatrixf(float[] m, int offset) {
        gl.glLoadMatrixf(m, offset);
        // The 16 floats from offset replace the current copy outright, as glLoadMatrixf replaces
        // GL's matrix.
        System.arraycopy(m, offset, current(), 0, 16);
    }

    public void glLoadMatrixf(FloatBuffer m) {
        gl.glLoadMatrixf(m);
        System.arraycopy(read(m), 0, current(), 0, 16);
    }

    public void glMultMatrixf(float[] m, int offset) {
        gl.glMultMatrixf(m, offset);
        // Post-multiplies the current copy, e.g. an identity copy simply becomes m.
        mult(m, offset);
    }

    public void glMultMatrixf(FloatBuffer m) {
        gl.glMultMatrixf(m);
        mult(read(m), 0);
    }

    public void glRotatef(float angle, float x, float y, float z) {
        gl.glRotatef(angle, x, y, z);
        // The rotation (degrees about x, y, z) is built in the upper half of temp so that mult can
        // read it without clashing with its own product.
        Matrix.setRotateM(temp, 16, angle, x, y, z);
        mult(temp, 16);
    }

    public void glTranslatef(float x, float y, float z) {
        gl.glTranslatef(x, y, z);
        // Matrix.translateM works in place as current * T; from identity, translating by (1, 2, 3)
        // sets elements 12, 13 and 14 to 1, 2 and 3.
        Matrix.translateM(current(), 0, x, y, z);
    }

    public void glScalef(float x, float y, float z) {
        gl.glScalef(x, y, z);
        // Scales the first three columns in place, equal to current * S.
        Matrix.scaleM(current(), 0, x, y, z);
    }

    /* A box that GL refuses (GL_INVALID_VALUE) leaves the matrix as it is, as in GL. */
    public void glOrthof(float left, float right, float bottom, float top, float near, float far) {
        gl.glOrthof(left, right, bottom, top, near, far);
        try {
            // Matrix.orthoM throws IllegalArgumentException when left == right, bottom == top or
            // near == far, so the multiply is skipped in those cases.
            Matrix.orthoM(temp, 16, left, right, bottom, top, near, far);
            mult(temp, 16);
        } catch (IllegalArgumentException e) {
        }
    }

    public void glFrustumf(float left, float right, float bottom, float top, float near, float far) {
        gl.glFrustumf(left, right, bottom, top, near, far);
        try {
            // Matrix.frustumM throws in the same equal-bound cases and also when near or far is
            // not positive.
            Matrix.frustumM(temp, 16, left, right, bottom, top, near, far);
            mult(temp, 16);
        } catch (IllegalArgumentException e) {
        }
    }

    public void glPushMatrix() {
        gl.glPushMatrix();
        // Pushes a clone, because later calls change the current array in place and would
        // otherwise change the saved entry too.
        stacks[index(matrixMode)].push(current().clone());
    }

    public void glPopMatrix() {
        gl.glPopMatrix();
        // poll returns null on an empty stack, so popping more often than pushing leaves the copy
        // unchanged, as a GL stack underflow leaves GL's matrix.
        float[] m = stacks[index(matrixMode)].poll();
        if (m != null) System.arraycopy(m, 0, current(), 0, 16);
    }

    // Everything else is passed on as it is.
    public void glActiveTexture(int a) { gl.glActiveTexture(a); }
    /**
     * From here on, calls do not touch the matrix copies.
     */
    public void glAlphaFunc(int a, float b) { gl.glAlphaFunc(a, b); }
    public void glAlphaFuncx(int a, int b) { gl.glAlphaFuncx(a, b); }
    public void glBindTexture(int a, int b) { gl.glBindTexture(a, b); }
    public void glBlendFunc(int a, int b) { gl.glBlendFunc(a, b); }
    public void glClear(int a) { gl.glClear(a); }
    public void glClearColor(float a, float b, float c, float d) { gl.glClearColor(a, b, c, d); }
    public void glClearColorx(int a, int b, int c, int d) { gl.glClearColorx(a, b, c, d); }
    public void glClearDepthf(float a) { gl.glClearDepthf(a); }
    public void glClearDepthx(int a) { gl.glClearDepthx(a); }
    public void glClearStencil(int a) { gl.glClearStencil(a); }
    public void glClientActiveTexture(int a) { gl.glClientActiveTexture(a); }
    public void glColor4f(float a, float b, float c, float d) { gl.glColor4f(a, b, c, d); }
    public void glColor4x(int a, int b, int c, int d) { gl.glColor4x(a, b, c, d); }
    public void glColorMask(boolean a, boolean b, boolean c, boolean d) { gl.glColorMask(a, b, c, d); }
    public void glColorPointer(int a, int b, int c, Buffer d) { gl.glColorPointer(a, b, c, d); }
    public void glCompressedTexImage2D(int a, int b, int c, int d, int e, int f, int g, Buffer h) { gl.glCompressedTexImage2D(a, b, c, d, e, f, g, h); }
    public void glCompressedTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { gl.glCompressedTexSubImage2D(a, b, c, d, e, f, g, h, i); }
    public void glCopyTexImage2D(int a, int b, int c, int d, int e, int f, int g, int h) { gl.glCopyTexImage2D(a, b, c, d, e, f, g, h); }
    public void glCopyTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h) { gl.glCopyTexSubImage2D(a, b, c, d, e, f, g, h); }
    public void glCullFace(int a) { gl.glCullFace(a); }
    public void glDeleteTextures(int a, int[] b, int c) { gl.glDeleteTextures(a, b, c); }
    public void glDeleteTextures(int a, IntBuffer b) { gl.glDeleteTextures(a, b); }
    public void glDepthFunc(int a) { gl.glDepthFunc(a); }
    public void glDepthMask(boolean a) { gl.glDepthMask(a); }
    public void glDepthRangef(float a, float b) { gl.glDepthRangef(a, b); }
    public void glDepthRangex(int a, int b) { gl.glDepthRangex(a, b); }
    public void glDisable(int a) { gl.glDisable(a); }
    public void glDisableClientState(int a) { gl.glDisableClientState(a); }
    /**
     * Drawing uses GL's own matrices; the copies are used only when read back.
     */
    public void glDrawArrays(int a, int b, int c) { gl.glDrawArrays(a, b, c); }
    public void glDrawElements(int a, int b, int c, Buffer d) { gl.glDrawElements(a, b, c, d); }
    public void glEnable(int a) { gl.glEnable(a); }
    public void glEnableClientState(int a) { gl.glEnableClientState(a); }
    public void glFinish() { gl.glFinish(); }
    public void glFlush() { gl.glFlush(); }
    public void glFogf(int a, float b) { gl.glFogf(a, b); }
    public void glFogfv(int a, float[] b, int c) { gl.glFogfv(a, b, c); }
    public void glFogfv(int a, FloatBuffer b) { gl.glFogfv(a, b); }
    public void glFogx(int a, int b) { gl.glFogx(a, b); }
    public void glFogxv(int a, int[] b, int c) { gl.glFogxv(a, b, c); }
    public void glFogxv(int a, IntBuffer b) { gl.glFogxv(a, b); }
    public void glFrontFace(int a) { gl.glFrontFace(a); }
    /**
     * The fixed-point frustum reaches GL but not the projection copy.
     */
    public void glFrustumx(int a, int b, int c, int d, int e, int f) { gl.glFrustumx(a, b, c, d, e, f); }
    public void glGenTextures(int a, int[] b, int c) { gl.glGenTextures(a, b, c); }
    public void glGenTextures(int a, IntBuffer b) { gl.glGenTextures(a, b); }
    /**
     * Returns the wrapped GL's error flag, which does not reflect whether a copy above was
     * updated.
     */
    public int glGetError() { return gl.glGetError(); }
    public void glGetIntegerv(int a, int[] b, int c) { gl.glGetIntegerv(a, b, c); }
    public void glGetIntegerv(int a, IntBuffer b) { gl.glGetIntegerv(a, b); }
    public String glGetString(int a) { return gl.glGetString(a); }
    public void glHint(int a, int b) { gl.glHint(a, b); }
    public void glLightModelf(int a, float b) { gl.glLightModelf(a, b); }
    public void glLightModelfv(int a, float[] b, int c) { gl.glLightModelfv(a, b, c); }
    public void glLightModelfv(int a, FloatBuffer b) { gl.glLightModelfv(a, b); }
    public void glLightModelx(int a, int b) { gl.glLightModelx(a, b); }
    public void glLightModelxv(int a, int[] b, int c) { gl.glLightModelxv(a, b, c); }
    public void glLightModelxv(int a, IntBuffer b) { gl.glLightModelxv(a, b); }
    public void glLightf(int a, int b, float c) { gl.glLightf(a, b, c); }
    public void glLightfv(int a, int b, float[] c, int d) { gl.glLightfv(a, b, c, d); }
    public void glLightfv(int a, int b, FloatBuffer c) { gl.glLightfv(a, b, c); }
    public void glLightx(int a, int b, int c) { gl.glLightx(a, b, c); }
    public void glLightxv(int a, int b, int[] c, int d) { gl.glLightxv(a, b, c, d); }
    public void glLightxv(int a, int b, IntBuffer c) { gl.glLightxv(a, b, c); }
    public void glLineWidth(float a) { gl.glLineWidth(a); }
    public void glLineWidthx(int a) { gl.glLineWidthx(a); }
    /**
     * The fixed-point load is not mirrored, so the current copy keeps its old value.
     */
    public void glLoadMatrixx(int[] a, int b) { gl.glLoadMatrixx(a, b); }
    public void glLoadMatrixx(IntBuffer a) { gl.glLoadMatrixx(a); }
    public void glLogicOp(int a) { gl.glLogicOp(a); }
    public void glMaterialf(int a, int b, float c) { gl.glMaterialf(a, b, c); }
    public void glMaterialfv(int a, int b, float[] c, int d) { gl.glMaterialfv(a, b, c, d); }
    public void glMaterialfv(int a, int b, FloatBuffer c) { gl.glMaterialfv(a, b, c); }
    public void glMaterialx(int a, int b, int c) { gl.glMaterialx(a, b, c); }
    public void glMaterialxv(int a, int b, int[] c, int d) { gl.glMaterialxv(a, b, c, d); }
    public void glMaterialxv(int a, int b, IntBuffer c) { gl.glMaterialxv(a, b, c); }
    /**
     * The fixed-point multiply reaches GL without changing any copy.
     */
    public void glMultMatrixx(int[] a, int b) { gl.glMultMatrixx(a, b); }
    public void glMultMatrixx(IntBuffer a) { gl.glMultMatrixx(a); }
    public void glMultiTexCoord4f(int a, float b, float c, float d, float e) { gl.glMultiTexCoord4f(a, b, c, d, e); }
    public void glMultiTexCoord4x(int a, int b, int c, int d, int e) { gl.glMultiTexCoord4x(a, b, c, d, e); }
    public void glNormal3f(float a, float b, float c) { gl.glNormal3f(a, b, c); }
    public void glNormal3x(int a, int b, int c) { gl.glNormal3x(a, b, c); }
    public void glNormalPointer(int a, int b, Buffer c) { gl.glNormalPointer(a, b, c); }
    /**
     * Not mirrored: the current copy keeps its value while GL applies the fixed-point ortho
     * matrix.
     */
    public void glOrthox(int a, int b, int c, int d, int e, int f) { gl.glOrthox(a, b, c, d, e, f); }
    public void glPixelStorei(int a, int b) { gl.glPixelStorei(a, b); }
    public void glPointSize(float a) { gl.glPointSize(a); }
    public void glPointSizex(int a) { gl.glPointSizex(a); }
    public void glPolygonOffset(float a, float b) { gl.glPolygonOffset(a, b); }
    public void glPolygonOffsetx(int a, int b) { gl.glPolygonOffsetx(a, b); }
    public void glReadPixels(int a, int b, int c, int d, int e, int f, Buffer g) { gl.glReadPixels(a, b, c, d, e, f, g); }
    /**
     * Not mirrored, unlike glRotatef above.
     */
    public void glRotatex(int a, int b, int c, int d) { gl.glRotatex(a, b, c, d); }
    public void glSampleCoverage(float a, boolean b) { gl.glSampleCoverage(a, b); }
    public void glSampleCoveragex(int a, boolean b) { gl.glSampleCoveragex(a, b); }
    /**
     * Not mirrored, unlike glScalef above.
     */
    public void glScalex(int a, int b, int c) { gl.glScalex(a, b, c); }
    public void glScissor(int a, int b, int c, int d) { gl.glScissor(a, b, c, d); }
    public void glShadeModel(int a) { gl.glShadeModel(a); }
    public void glStencilFunc(int a, int b, int c) { gl.glStencilFunc(a, b, c); }
    public void glStencilMask(int a) { gl.glStencilMask(a); }
    public void glStencilOp(int a, int b, int c) { gl.glStencilOp(a, b, c); }
    public void glTexCoordPointer(int a, int b, int c, Buffer d) { gl.glTexCoordPointer(a, b, c, d); }
    public void glTexEnvf(int a, int b, float c) { gl.glTexEnvf(a, b, c); }
    public void glTexEnvfv(int a, int b, float[] c, int d) { gl.glTexEnvfv(a, b, c, d); }
    public void glTexEnvfv(int a, int b, FloatBuffer c) { gl.glTexEnvfv(a, b, c); }
    public void glTexEnvx(int a, int b, int c) { gl.glTexEnvx(a, b, c); }
    public void glTexEnvxv(int a, int b, int[] c, int d) { gl.glTexEnvxv(a, b, c, d); }
    public void glTexEnvxv(int a, int b, IntBuffer c) { gl.glTexEnvxv(a, b, c); }
    public void glTexImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { gl.glTexImage2D(a, b, c, d, e, f, g, h, i); }
    public void glTexParameterf(int a, int b, float c) { gl.glTexParameterf(a, b, c); }
    public void glTexParameterx(int a, int b, int c) { gl.glTexParameterx(a, b, c); }
    public void glTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { gl.glTexSubImage2D(a, b, c, d, e, f, g, h, i); }
    /**
     * Not mirrored, unlike glTranslatef above.
     */
    public void glTranslatex(int a, int b, int c) { gl.glTranslatex(a, b, c); }
    public void glVertexPointer(int a, int b, int c, Buffer d) { gl.glVertexPointer(a, b, c, d); }
    /**
     * The viewport is not tracked; getMatrix returns only the three matrices.
     */
    public void glViewport(int a, int b, int c, int d) { gl.glViewport(a, b, c, d); }}
