package com.renreria.inkcanvas.control;

import com.renreria.ink.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class IntersectionTarget {

	private float width;
	private FloatBuffer points;
	private int position;
	private int size;
	private int stride;

	FloatBuffer getPoints() {
		return points;
	}

	public int getPosition() {
		return position;
	}

	int getSize() {
		return size;
	}

	int getStride() {
		return stride;
	}

	float getWidth() {
		return width;
	}

	/**
	 * Keeps targetSize floats starting at index offset of targetPoints in a new native-order direct
	 * buffer. With a targetSize of 6 this allocates 24 bytes, since Float.SIZE / Byte.SIZE is 4.
	 */
	void copyPoints(FloatBuffer targetPoints, int offset, int targetSize) {
		this.size = targetSize;
		// The source offset is recorded as the position, not an index into the copied buffer,
		// which starts at 0.
		this.position = offset;
		FloatBuffer buffer = ByteBuffer.allocateDirect(targetSize * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
		Utils.copyFloatBuffer(targetPoints, buffer, offset, 0, targetSize);
		this.points = buffer;

	}

	void setStride(int stride) {
		this.stride = stride;
	}

	void setWidth(float width) {
		this.width = width;
	}

}
