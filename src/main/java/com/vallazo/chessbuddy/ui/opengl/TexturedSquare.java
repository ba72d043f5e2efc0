package com.vallazo.chessbuddy.ui.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A square with corners at plus or minus 1 in the z = 0 plane, in GL_FIXED format, covered by the
 * whole bound texture and drawn as a triangle strip.
 */
public class TexturedSquare
{
    public TexturedSquare()
    {
        // 0x10000 is 1.0 in 16.16 fixed point, the format GL_FIXED expects.
        int one = 0x10000;

        // Bottom left, bottom right, top left, top right.
        int vertices[] = {
                -one, -one, 0,
                one, -one, 0,
                -one, one, 0,
                one, one, 0,
        };

        // Bitmap rows start at the top, so t = 0 goes with the top corners.
        int texCoords[] = {
                0, one,
                one, one,
                0, 0,
                one, 0,
        };

        mVertexBuffer = toBuffer(vertices);
        mTexCoordBuffer = toBuffer(texCoords);
    }

    private static IntBuffer toBuffer(int[] values)
    {
        // Direct and in native order, as gl*Pointer() requires.
        ByteBuffer bb = ByteBuffer.allocateDirect(values.length*4);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer buffer = bb.asIntBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    public void draw(GL10 gl)
    {
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    private IntBuffer   mVertexBuffer;
    private IntBuffer   mTexCoordBuffer;
}
