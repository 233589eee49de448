package dalveza.esp.util;

/**
 * Escapes text written into XML element content or a quoted attribute value.
 */
public class XmlText
{
	/**
	 * Returns the text with &amp;, &lt;, &gt; and both quotes as entity references; null stays
	 * null.
	 */
	public static String escape(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&apos;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
