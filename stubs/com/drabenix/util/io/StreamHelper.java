/*
 * Stand-in for the maker's StreamHelper, which can't be had here: copies streams.
 */
package com.drabenix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelper
{
	private StreamHelper()
	{
	}

	/**
	 * Copies the whole input stream to the output stream, bufferSize bytes at a time. Neither
	 * stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException
	{
		byte[] buffer = new byte[bufferSize];
		for (int read; (read = in.read(buffer)) != -1;)
		{
			out.write(buffer, 0, read);
		}
	}
}
