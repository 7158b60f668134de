/*
 * Turns a pixel rectangle in a texture into normalized UV corners, e.g. x 64 on width 256 gives u1
 * 0.25.
 */
package com.pro.kanda.cadviewer;

class TextureRegion {
    public float u1, v1;
    public float u2, v2;
     
    public TextureRegion (float texWidth, float texHeight, float x, float y, float width, float height) {
            this.u1 = x / texWidth;
            this.v1 = y / texHeight;
            this.u2 = this.u1 + width / texWidth;
            this.v2 = this.v1 + height / texHeight;
    }
}
