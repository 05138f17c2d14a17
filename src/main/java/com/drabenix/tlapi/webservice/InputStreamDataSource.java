package com.drabenix.tlapi.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over an InputStream with an associated Content-Type.
 */
final class InputStreamDataSource implements DataSource
{
	// /////////////////////////////
	// Constructor
	// /////////////////////////////

	/**
	 * Create an InputStreamDataSource, associating a Content-Type.
	 * 
	 * @param objInputStream
	 * @param strType
	 */
	InputStreamDataSource(InputStream objInputStream, String strType)
	{
		m_inputStream = objInputStream;
		m_contentType = strType;
	}

	// /////////////////////////////
	// Public operations
	// /////////////////////////////

	/**
	 * Returns the MIME type of the data in the InputStream.
	 */
	public final String getContentType()
	{
		return m_contentType;
	}

	/**
	 * Returns the InputStream for this DataSource.
	 * 
	 * @throws IOException
	 */
	public final InputStream getInputStream() throws IOException
	{
		return m_inputStream;
	}

	/**
	 * Returns the name for this DataSource. We return empty string here.
	 */
	public final String getName()
	{
		return ""; //$NON-NLS-1$
	}

	/**
	 * Writing is not supported.
	 * 
	 * @throws IOException
	 */
	public final OutputStream getOutputStream() throws IOException
	{
		throw new IOException("getOutputStream() not supported."); //$NON-NLS-1$
	}

	// /////////////////////////////
	// Private data
	// /////////////////////////////

	/** The MIME type of the data in the stream. */
	private final String m_contentType;

	/** The InputStream for this DataSource. */
	private final InputStream m_inputStream;
}
