/*
 * Stand-in for the maker's UnsyncStringBuffer, which can't be had here: an unsynchronized
 * string buffer with only the members that the web services call, kept in a StringBuilder.
 */
package com.drabenix.util;

public final class UnsyncStringBuffer
{
	private final StringBuilder m_buffer;

	public UnsyncStringBuffer()
	{
		m_buffer = new StringBuilder();
	}

	public UnsyncStringBuffer(String text)
	{
		m_buffer = new StringBuilder(text);
	}

	public UnsyncStringBuffer append(String text)
	{
		m_buffer.append(text);
		return this;
	}

	public int indexOf(char c, int fromIndex)
	{
		return m_buffer.indexOf(String.valueOf(c), fromIndex);
	}

	public char charAt(int index)
	{
		return m_buffer.charAt(index);
	}

	public UnsyncStringBuffer deleteCharAt(int index)
	{
		m_buffer.deleteCharAt(index);
		return this;
	}

	public String substring(int start)
	{
		return m_buffer.substring(start);
	}

	public String substring(int start, int end)
	{
		return m_buffer.substring(start, end);
	}

	public String toString()
	{
		return m_buffer.toString();
	}
}
