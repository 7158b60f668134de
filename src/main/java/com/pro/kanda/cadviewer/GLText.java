/*
 * Draws text in OpenGL ES 1.0 from one texture atlas. load measures each printable ASCII character
 * (32 to 126) with a font from the assets, paints them into a grid of equal cells on an alpha-only
 * bitmap and uploads it as one texture, keeping each cell's texture region and advance width.
 * Drawing needs begin, then any number of draw calls, then end: begin binds the texture and
 * enables the two client arrays that draw feeds, and end disables them. draw emits one cell-sized
 * quad per character and moves right by the measured width times the scale.
 */
package com.pro.kanda.cadviewer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws text with a TrueType font from the assets. load renders the printable ASCII characters
 * into one texture, one cell each; draw puts one textured quad per character.
 */
public class GLText {
	private static final int CHAR_START = 32;
	private static final int CHAR_END = 126;
	/**
	 * 126 - 32 + 1 = 95 characters, which fill 6 rows of 16 cells.
	 */
	private static final int CHAR_COUNT = CHAR_END - CHAR_START + 1;
	private static final int COLUMNS = 16;

	private GL10 gl;
	private AssetManager assets;
	private int[] textureIds = new int[1];
	private TextureRegion[] regions = new TextureRegion[CHAR_COUNT];
	private float[] charWidths = new float[CHAR_COUNT];
	/**
	 * Kept so draw can shift each quad left by the padding, putting the glyph ink at the given x.
	 */
	private int padX;
	private int cellWidth, cellHeight;
	private float scale = 1.0f;
	/**
	 * draw writes eight floats into each buffer, four 2D corners, and rewinds them before GL reads
	 * them.
	 */
	private FloatBuffer vertices = General.FloatBufferFromFloatArray(8);
	private FloatBuffer texCoords = General.FloatBufferFromFloatArray(8);

	public GLText(GL10 gl, AssetManager assets) {
		this.gl = gl;
		this.assets = assets;
	}

	/* size is the font size in pixels; padX and padY are kept free around each character */
	public void load(String file, int size, int padX, int padY) {
		this.padX = padX;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setColor(0xffffffff);
		paint.setTypeface(Typeface.createFromAsset(assets, file));
		Paint.FontMetrics fm = paint.getFontMetrics();

		float maxWidth = 0;
		for (int i = 0; i < CHAR_COUNT; i++) {
			charWidths[i] = paint.measureText(String.valueOf((char) (CHAR_START + i)));
			if (charWidths[i] > maxWidth) maxWidth = charWidths[i];
		}
		// The widest glyph sets every cell; e.g. a widest glyph of 12.3 px with padX 2 gives 13 +
		// 4 = 17.
		cellWidth = (int) Math.ceil(maxWidth) + 2 * padX;
		// fm.top is negative (above the baseline), so bottom - top is the full line height.
		cellHeight = (int) Math.ceil(fm.bottom - fm.top) + 2 * padY;

		// OpenGL ES 1.0 takes textures whose sides are powers of two
		int rows = (CHAR_COUNT + COLUMNS - 1) / COLUMNS;
		// e.g. 16 cells of 17 px = 272, which rounds up to 512.
		int texWidth = powerOfTwo(COLUMNS * cellWidth);
		int texHeight = powerOfTwo(rows * cellHeight);
		// Only coverage is stored; the visible colour comes from glColor4f in begin.
		Bitmap bitmap = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < CHAR_COUNT; i++) {
			int x = (i % COLUMNS) * cellWidth;
			int y = (i / COLUMNS) * cellHeight;
			// Subtracting the negative fm.top moves the baseline down, so the font's top lands
			// padY below the cell top.
			canvas.drawText(String.valueOf((char) (CHAR_START + i)), x + padX, y + padY - fm.top, paint);
			regions[i] = new TextureRegion(texWidth, texHeight, x, y, cellWidth, cellHeight);
		}

		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
	}

	/**
	 * Smallest power of two that is at least n; 1 when n <= 1.
	 */
	private static int powerOfTwo(int n) {
		int p = 1;
		while (p < n) p *= 2;
		return p;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/* Text drawn until end() takes this colour */
	public void begin(float red, float green, float blue, float alpha) {
		gl.glColor4f(red, green, blue, alpha);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	/* x, y is the lower left corner of the first character; characters outside ASCII draw as '?' */
	public void draw(String text, float x, float y) {
		// Each quad covers the whole padded cell, while the advance below uses only the glyph
		// width, so neighbouring quads overlap in their padding.
		float w = cellWidth * scale;
		float h = cellHeight * scale;
		float left = x - padX * scale;
		for (int k = 0; k < text.length(); k++) {
			int c = text.charAt(k);
			// Any character outside 32..126 takes the cell of '?', index 31.
			int i = (c < CHAR_START || c > CHAR_END) ? '?' - CHAR_START : c - CHAR_START;
			TextureRegion r = regions[i];
			// Corners in triangle strip order: lower left, lower right, upper left, upper right;
			// the lower corners take r.v2 and the upper ones r.v1.
			vertices.put(new float[] { left, y, left + w, y, left, y + h, left + w, y + h });
			texCoords.put(new float[] { r.u1, r.v2, r.u2, r.v2, r.u1, r.v1, r.u2, r.v1 });
			((Buffer) vertices).position(0);
			((Buffer) texCoords).position(0);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			// Advance by the glyph's measured width, not the cell width, so spacing follows the
			// font.
			left += charWidths[i] * scale;
		}
	}

	public void end() {
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
