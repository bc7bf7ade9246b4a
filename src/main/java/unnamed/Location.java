package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML pull parser of the XMPP reader: a kXML2 parser whose errors are given as PositionedException.
 * Namespace processing stays off, so names keep their prefix ("stream:stream") and xmlns is read as
 * an attribute.
 */
public final class Location
{
	private static final String RELAXED_FEATURE = "http://xmlpull.org/v1/doc/features.html#relaxed";

	private KXmlParser parser = new KXmlParser();

	/**
	 * Applied to the parser when the input is set.
	 */
	public boolean relaxed;

	public Location(boolean processNamespaces, boolean reportPrefix, boolean validate) throws PositionedException
	{
	}

	public final void setFeature(String name, boolean state) throws PositionedException
	{
		try
		{
			parser.setFeature(name, state);
		}
		catch (XmlPullParserException e)
		{
			throw new PositionedException(null, this, e);
		}
	}

	public final void parse(Reader reader) throws PositionedException
	{
		try
		{
			parser.setFeature(RELAXED_FEATURE, relaxed);
			parser.setInput(reader);
		}
		catch (XmlPullParserException e)
		{
			throw new PositionedException(null, this, e);
		}
	}

	public final void parse(InputStream stream, String encoding) throws PositionedException
	{
		try
		{
			parser.setFeature(RELAXED_FEATURE, relaxed);
			parser.setInput(stream, encoding);
		}
		catch (XmlPullParserException e)
		{
			throw new PositionedException(null, this, e);
		}
	}

	public final int next() throws IOException, PositionedException
	{
		try
		{
			return parser.next();
		}
		catch (XmlPullParserException e)
		{
			throw new PositionedException(null, this, e);
		}
	}

	public final int nextTag() throws IOException, PositionedException
	{
		try
		{
			return parser.nextTag();
		}
		catch (XmlPullParserException e)
		{
			throw new PositionedException(null, this, e);
		}
	}

	public final String getName()
	{
		return parser.getName();
	}

	public final String getText()
	{
		return parser.getText();
	}

	public final String getAttributeValue(String namespace, String name)
	{
		return parser.getAttributeValue(namespace, name);
	}

	public final String getPosition()
	{
		return parser.getPositionDescription();
	}
}
