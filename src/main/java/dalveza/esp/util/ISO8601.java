package dalveza.esp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts dates to and from ISO 8601 text in UTC, e.g. 2024-01-31T12:00:00Z.
 */
public class ISO8601
{
	private static SimpleDateFormat format()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	/**
	 * Parses ISO 8601 text; IllegalArgumentException when it is not of that form.
	 */
	public static Date stringToDate(String text)
	{
		try
		{
			return format().parse(text);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Not an ISO 8601 date: " + text, e);
		}
	}

	/**
	 * Formats a date as ISO 8601 text.
	 */
	public static String dateToString(Date date)
	{
		return format().format(date);
	}
}
