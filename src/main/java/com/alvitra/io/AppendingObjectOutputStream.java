/*
 * Lets objects be added to a file that already holds serialized data by writing a reset in place
 * of the stream header.
 */
package com.alvitra.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * An ObjectOutputStream for adding objects to a file that already holds a serialization stream: it
 * writes no second stream header, only a reset marker, so one ObjectInputStream reads the file
 * through. The first objects of a file need a plain ObjectOutputStream.
 */
public class AppendingObjectOutputStream extends ObjectOutputStream {

	/**
	 * The superclass constructor calls writeStreamHeader, so the reset is written as soon as this
	 * stream is created.
	 */
	public AppendingObjectOutputStream(FileOutputStream out) throws IOException {
		super(out);
	}

	@Override
	protected void writeStreamHeader() throws IOException {
		// reset also clears this stream's table of written objects, so nothing written here refers
		// back to objects from the earlier stream.
		reset();
	}
}
