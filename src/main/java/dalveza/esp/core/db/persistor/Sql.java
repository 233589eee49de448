package dalveza.esp.core.db.persistor;

import java.util.List;

import org.hibernate.SQLQuery;

/**
 * Runs SQL in the thread's session with values bound as positional parameters, and names the
 * plain tables beside the entity tables.
 */
final class Sql
{
	static final String COUNTER_TABLE = "font__counter";
	static final String CHANGE_TABLE = "font__change";
	static final String ACCESS_CONTROL_TABLE = "font__access_control";
	static final String IDENTITY_SERVICE_TABLE = "font__identity_service";
	static final String IDENTITY_MAPPING_TABLE = "font__identity_mapping";
	static final String IDENTITY_ENTRY_TABLE = "font__identity_mapping_entry";

	private Sql()
	{
	}

	/**
	 * Makes a query with the values bound in order.
	 */
	static SQLQuery query(String sql, Object... values)
	{
		SQLQuery query = PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR).getSessionIF()
				.getCurrentSession().createSQLQuery(sql);
		for (int i = 0; i < values.length; i++)
		{
			Object value = values[i];
			if (value instanceof Long)
			{
				query.setLong(i, (Long) value);
			}
			else if (value instanceof Integer)
			{
				query.setInteger(i, (Integer) value);
			}
			else
			{
				query.setString(i, (String) value);
			}
		}
		return query;
	}

	/**
	 * Returns the rows of a query: Object[] for several columns, the value for one.
	 */
	static List<?> list(String sql, Object... values)
	{
		return query(sql, values).list();
	}

	/**
	 * Runs an insert, update or delete and returns the number of rows.
	 */
	static int update(String sql, Object... values)
	{
		return query(sql, values).executeUpdate();
	}

	/**
	 * Returns the next value of a named counter.
	 */
	static long nextValue(String counter)
	{
		update("UPDATE " + COUNTER_TABLE + " SET counter_value = counter_value + 1 WHERE name = ?", counter);
		return toLong(list("SELECT counter_value FROM " + COUNTER_TABLE + " WHERE name = ?", counter).get(0));
	}

	/**
	 * Returns a numeric column value as a long.
	 */
	static long toLong(Object value)
	{
		return ((Number) value).longValue();
	}

	/**
	 * Returns a column value as a string, null for null.
	 */
	static String toStr(Object value)
	{
		return value == null ? null : value.toString();
	}
}
