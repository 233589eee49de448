/*
 * Checks that every table name from HibernateDatastore.tableColumns() is at most 63 characters
 * long and that no two names differ only by letter case, since lower-casing them into a set must
 * keep the count.
 */
package dalveza.esp.core.db.persistor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class HibernateDatastoreTest
{
	@Test
	public void tableNamesFitPostgreSqlAndMariaDbAndStayDistinct()
	{
		Set<String> names = HibernateDatastore.tableColumns().keySet();
		Set<String> lowerCased = new HashSet<String>();
		for (String name : names)
		{
			assertTrue(name, name.length() <= 63);
			lowerCased.add(name.toLowerCase());
		}
		assertEquals(names.size(), lowerCased.size());
	}
}
