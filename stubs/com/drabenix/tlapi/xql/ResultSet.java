/*
 * Stand-in for the XQL client API, which can't be had here: the items of a query's result,
 * serialized by Saxon.
 */
package com.drabenix.tlapi.xql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

public class ResultSet
{
	private final Iterator<XdmItem> m_items;
	/** The encoding of the bytes handed out. */
	private final String m_encoding;
	private final XQLWarning m_warnings;
	private XdmItem m_item = null;

	ResultSet(XdmValue result, String encoding, XQLWarning warnings)
	{
		m_items = result.iterator();
		m_encoding = encoding;
		m_warnings = warnings;
	}

	/** Moves to the next item; false when there is none. */
	public boolean next()
	{
		m_item = m_items.hasNext() ? m_items.next() : null;
		return m_item != null;
	}

	/** The current item: a node as XML without an XML declaration, an atomic value as its string. */
	public String getString() throws XQLException
	{
		StringWriter writer = new StringWriter();
		Serializer serializer = Statement.PROCESSOR.newSerializer(writer);
		serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
		try
		{
			serializer.serializeXdmValue(m_item);
		}
		catch (SaxonApiException e)
		{
			throw new XQLException(e);
		}
		return writer.toString();
	}

	public InputStream getBinaryStream() throws XQLException
	{
		try
		{
			return new ByteArrayInputStream(getString().getBytes(m_encoding));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new XQLException(e);
		}
	}

	public InputStream getStream() throws XQLException
	{
		return getBinaryStream();
	}

	/** The first warning of the query, chained to the others, or null. */
	public XQLWarning getWarnings()
	{
		return m_warnings;
	}

	public void close()
	{
		// Nothing is held beyond the result itself.
	}
}
