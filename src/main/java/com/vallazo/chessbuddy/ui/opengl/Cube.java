package com.vallazo.chessbuddy.ui.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A cube with corners at plus or minus 1 in GL_FIXED format, drawn as 12 indexed triangles.
 */
public class Cube
{
    public Cube()
    {
        // 0x10000 is 1.0 in 16.16 fixed point, the format GL_FIXED expects.
        int one = 0x10000;

        // Eight corners as x, y, z. The first four lie at z = -1 and the last four at z = +1.
        int vertices[] = {
                -one, -one, -one,
                one, -one, -one,
                one, one, -one,
                -one, one, -one,
                -one, -one, one,
                one, -one, one,
                one, one, one,
                -one, one, one,
        };

        // Eight vertices times RGBA gives 32 values. Unset entries stay 0, e.g. vertex 0 is (0, 0,
        // 0, 1), opaque black.
        int colors[] = new int[32];
        colors[3] = one;
        colors[4] = one;
        colors[7] = one;
        colors[8] = one;
        colors[9] = one;
        colors[11] = one;
        colors[13] = one;
        colors[15] = one;
        colors[18] = one;
        colors[19] = one;
        colors[20] = one;
        colors[22] = one;
        colors[23] = one;
        colors[24] = one;
        colors[25] = one;
        colors[26] = one;
        colors[27] = one;
        colors[29] = one;
        colors[30] = one;
        colors[31] = one;

        // 6 faces x 2 triangles x 3 indices = 36. Unset entries stay 0 and refer to vertex 0, e.g.
        // the first triangle is (0, 4, 5).
        byte indices[] = new byte[36];
        indices[1] = 4;
        indices[2] = 5;
        indices[4] = 5;
        indices[5] = 1;
        indices[6] = 1;
        indices[7] = 5;
        indices[8] = 6;
        indices[9] = 1;
        indices[10] = 6;
        indices[11] = 2;
        indices[12] = 2;
        indices[13] = 6;
        indices[14] = 7;
        indices[15] = 2;
        indices[16] = 7;
        indices[17] = 3;
        indices[18] = 3;
        indices[19] = 7;
        indices[20] = 4;
        indices[21] = 3;
        indices[22] = 4;
        indices[24] = 4;
        indices[25] = 7;
        indices[26] = 6;
        indices[27] = 4;
        indices[28] = 6;
        indices[29] = 5;
        indices[30] = 3;
        indices[32] = 1;
        indices[33] = 3;
        indices[34] = 1;
        indices[35] = 2;

        // Buffers to be passed to gl*Pointer() functions
        // must be direct, i.e., they must be placed on the
        // native heap where the garbage collector cannot
        // move them.
        //
        // Buffers with multi-byte datatypes (e.g., short, int, float)
        // must have their byte order set to native order

        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asIntBuffer();
        mVertexBuffer.put(vertices);
        // Rewinds to the start so GL reads from the first element.
        mVertexBuffer.position(0);

        ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length*4);
        cbb.order(ByteOrder.nativeOrder());
        mColorBuffer = cbb.asIntBuffer();
        mColorBuffer.put(colors);
        mColorBuffer.position(0);

        // Single bytes need no byte order.
        mIndexBuffer = ByteBuffer.allocateDirect(indices.length);
        mIndexBuffer.put(indices);
        mIndexBuffer.position(0);
    }

    public void draw(GL10 gl)
    {
        // Front faces are clockwise, so the index winding must match if face culling is turned on.
        gl.glFrontFace(GL10.GL_CW);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
        gl.glColorPointer(4, GL10.GL_FIXED, 0, mColorBuffer);
        // The count 36 must equal the length of the index array.
        gl.glDrawElements(GL10.GL_TRIANGLES, 36, GL10.GL_UNSIGNED_BYTE,
                mIndexBuffer);
    }

    private IntBuffer   mVertexBuffer;
    private IntBuffer   mColorBuffer;
    private ByteBuffer  mIndexBuffer;
}
