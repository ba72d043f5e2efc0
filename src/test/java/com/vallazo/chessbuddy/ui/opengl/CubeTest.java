/*
 * Checks that Cube.draw makes exactly four GL calls, in order. They hand over 8 vertices of 3
 * coordinates, 4 colour components per vertex, and 36 byte indices drawn as triangles (12
 * triangles of 3 corners). Each index must name one of the 8 vertices.
 */
package com.vallazo.chessbuddy.ui.opengl;

import static org.junit.Assert.*;

import gles.StandInGL;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CubeTest {

	@Test
	public void drawHandsGlTheVertexAndColourArraysAnd36Indices() {
		StandInGL gl = new StandInGL();
		new Cube().draw(gl.gl());
		assertEquals("glFrontFace glVertexPointer glColorPointer glDrawElements",
				String.join(" ", gl.calls.stream().map(StandInGL.Call::name).toList()));
		// The recorded args follow the GL signatures: size comes first and the buffer fourth.
		Object[] vertices = gl.calls.get(1).args();
		assertEquals(3, vertices[0]);
		assertEquals(8 * 3, ((IntBuffer) vertices[3]).remaining());
		Object[] colours = gl.calls.get(2).args();
		assertEquals(4, colours[0]);
		assertEquals(8 * 4, ((IntBuffer) colours[3]).remaining());
		Object[] draw = gl.calls.get(3).args();
		assertEquals(GL10.GL_TRIANGLES, draw[0]);
		assertEquals(36, draw[1]);
		ByteBuffer indices = (ByteBuffer) draw[3];
		assertEquals(36, indices.remaining());
		while (indices.hasRemaining()) {
			assertTrue(indices.get() < 8);
		}
	}
}
