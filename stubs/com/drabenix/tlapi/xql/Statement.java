/*
 * Stand-in for the XQL client API, which can't be had here: where the XQL server would run a
 * query, this compiles and runs it in this process with Saxon-HE.
 */
package com.drabenix.tlapi.xql;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XmlProcessingError;

public class Statement
{
	static final Processor PROCESSOR = new Processor(false);
	/** The external variable that holds the data documents. */
	private static final QName DATA = new QName("data");

	private final Connection m_connection;
	private final Map<QueryOption, String> m_options = new EnumMap<>(QueryOption.class);
	/** The values bound to each external variable since the previous execute. */
	private final Map<String, List<XdmItem>> m_variables = new LinkedHashMap<>();

	Statement(Connection connection)
	{
		m_connection = connection;
	}

	public void setQueryOption(QueryOption option, String value)
	{
		m_options.put(option, value);
	}

	/**
	 * Binds the external variable to the value, as the atomic type named (xs:int, xs:string...).
	 */
	public void setVariable(String name, String type, Object value) throws XQLException
	{
		m_variables.remove(name);
		addVariable(name, type, value);
	}

	/**
	 * Appends one more value, as the atomic type named, to the external variable's sequence.
	 */
	public void addVariable(String name, String type, Object value) throws XQLException
	{
		// The occurrence indicator of a sequence type such as xs:string* is dropped.
		String typeName = type.replaceFirst("[*+?]$", "");
		try
		{
			XdmAtomicValue atomicValue = new XdmAtomicValue(String.valueOf(value),
					new ItemTypeFactory(PROCESSOR).getAtomicType(new QName(NamespaceConstant.SCHEMA, typeName)));
			m_variables.computeIfAbsent(name, k -> new ArrayList<>()).add(atomicValue);
		}
		catch (SaxonApiException e)
		{
			throw new XQLException(e);
		}
	}

	public ResultSet execute(String xQuery) throws XQLException
	{
		return execute(xQuery, (InputStream[]) null);
	}

	public ResultSet execute(String xQuery, InputStream data) throws XQLException
	{
		return execute(xQuery, new InputStream[] { data });
	}

	/**
	 * Runs the query. The data streams, each an XML document, are in order the value of the
	 * external variable $data.
	 */
	public ResultSet execute(String xQuery, InputStream[] data) throws XQLException
	{
		if (m_connection.m_closed)
		{
			throw new XQLException("The connection is closed.");
		}
		try
		{
			XQueryCompiler compiler = PROCESSOR.newXQueryCompiler();
			String baseURI = m_options.getOrDefault(QueryOption.BASE_URI, m_connection.m_defaultDatabaseURI);
			if (baseURI != null)
			{
				compiler.setBaseURI(new URI(baseURI));
			}
			List<XmlProcessingError> reports = new ArrayList<>();
			compiler.setErrorList(reports);
			XQueryEvaluator evaluator = compiler.compile(xQuery).load();

			if (data != null)
			{
				DocumentBuilder builder = PROCESSOR.newDocumentBuilder();
				List<XdmItem> documents = new ArrayList<>();
				for (InputStream stream : data)
				{
					documents.add(builder.build(new StreamSource(stream)));
				}
				evaluator.setExternalVariable(DATA, new XdmValue(documents));
			}
			for (Map.Entry<String, List<XdmItem>> variable : m_variables.entrySet())
			{
				evaluator.setExternalVariable(new QName(variable.getKey()), new XdmValue(variable.getValue()));
			}

			XdmValue result = evaluator.evaluate();
			if (Boolean.parseBoolean(m_options.get(QueryOption.NO_RESULT)))
			{
				result = XdmEmptySequence.getInstance();
			}

			// Chain the warnings that Saxon reported, in order.
			XQLWarning warnings = null;
			for (int i = reports.size() - 1; i >= 0; i--)
			{
				if (reports.get(i).isWarning())
				{
					warnings = new XQLWarning(reports.get(i).getMessage(), warnings);
				}
			}
			return new ResultSet(result, m_options.getOrDefault(QueryOption.CHARACTER_ENCODING, "UTF-8"), warnings);
		}
		catch (SaxonApiException | URISyntaxException e)
		{
			throw new XQLException(e);
		}
		finally
		{
			m_variables.clear();
		}
	}

	public void close()
	{
		// Nothing is held beyond the statement itself.
	}
}
