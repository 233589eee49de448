/*
 * JUnit 3 tests that turn a single permission attribute into access controls through AclProducer.
 * AclProducer is built from the TestPermsToAcls.xml resource that sits beside this class. Each
 * test maps one permission once with value true and once with false. It checks that the grant flag
 * follows the value while scope, action and target stay the same. The permset identifier passed in
 * must come back as the subject of every control.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;

import java.util.Collection;
import java.util.HashSet;

import junit.framework.TestCase;

public class AclProducerTest extends TestCase
{
	/**
	 * Used only as a value to pass in and compare against each control's getSubject.
	 */
	final String MOCK_PERMSET_GUID_FIXTURE	= "E4861B78-14DE-86E8-3946-B3A20E930C5F";
	
	final String TESTPERM_CREATE_TEST_ANYTYPE = 		"test.permissions.canCreateTestAnytype";
	final String TESTPERM_MODIFY_TEST_ANYTYPE_ATTRS = 	"test.permissions.canModifyTestAnytypeAttrs";
	final String TESTPERM_CREATEDELETE_TESTDOMAIN_ENTITY = "test.permissions.canCreateOrDeleteAnyTestDomainEntity";
	
    /**
     * The create permission must map to exactly one control: action add-entity on test.anytype
     * with scope actionWithDef, whose integer form is 2.
     */
    public void testMakeACLsForPermission_singleEntry()
    {
    	AclProducer producer = new AclProducer(AclProducerTest.class.getResourceAsStream("TestPermsToAcls.xml"));
    	
    	Attribute grantPermAttr = new Attribute(TESTPERM_CREATE_TEST_ANYTYPE, "true");
    	Attribute denyPermAttr = new Attribute(TESTPERM_CREATE_TEST_ANYTYPE, "false");
    	
    	Collection<AccessControl> acls = producer.makeACLsForPermission(grantPermAttr, MOCK_PERMSET_GUID_FIXTURE);
    	assertNotNull(acls);
    	assertEquals(1, acls.size());
    	AccessControl ac = acls.iterator().next();
    	assertEquals(MOCK_PERMSET_GUID_FIXTURE, ac.getSubject());
    	assertEquals("actionWithDef", ac.getTargetScope());
    	assertEquals(2, ac.getTargetScopeInt().intValue());
    	assertEquals("add-entity", ac.getAction());
    	assertEquals("test.anytype", ac.getTargetDefName());
    	assertEquals(true, ac.getGrant());
    	
    	acls = producer.makeACLsForPermission(denyPermAttr, MOCK_PERMSET_GUID_FIXTURE);
    	assertNotNull(acls);
    	assertEquals(1, acls.size());
    	ac = acls.iterator().next();
    	assertEquals(MOCK_PERMSET_GUID_FIXTURE, ac.getSubject());
    	assertEquals("actionWithDef", ac.getTargetScope());
    	assertEquals(2, ac.getTargetScopeInt().intValue());
    	assertEquals("add-entity", ac.getAction());
    	assertEquals("test.anytype", ac.getTargetDefName());
    	assertEquals(false, ac.getGrant());
    }
    
    /**
     * The six attribute definition names of test.anytype; every control produced from the
     * modify-attrs permission must target one of these.
     */
    static Collection<String> TEST_ANYTYPE_ATTRDEFNAMES = new HashSet<String>();
    static
    {
    	TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.integer");
    	TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.string");
    	TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.blob");
    	TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.timestamp");
    	TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.float");
    	TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.boolean");
    }

	static Collection<String> TEST_ENTITYDEFNAMES = new HashSet<String>();
    static
    {
    	// The same name is added six times, so the HashSet ends up holding a single element.
    	TEST_ENTITYDEFNAMES.add("test.anytype");
    	TEST_ENTITYDEFNAMES.add("test.anytype");
    	TEST_ENTITYDEFNAMES.add("test.anytype");
    	TEST_ENTITYDEFNAMES.add("test.anytype");
    	TEST_ENTITYDEFNAMES.add("test.anytype");
    	TEST_ENTITYDEFNAMES.add("test.anytype");
    }
	/**
	 * The modify-attrs permission must yield 12 controls, each with scope action and integer scope
	 * 2. Because only six target names are accepted, at least one name must appear on more than
	 * one control.
	 */
	public void testMakeACLsForPermission_multipleAttributeControls()
	{
    	AclProducer producer = new AclProducer(AclProducerTest.class.getResourceAsStream("TestPermsToAcls.xml"));
    	
    	Attribute grantPermAttr = new Attribute(TESTPERM_MODIFY_TEST_ANYTYPE_ATTRS, "true");
    	Attribute denyPermAttr = new Attribute(TESTPERM_MODIFY_TEST_ANYTYPE_ATTRS, "false");
    	
    	// Deny is mapped before grant here, the reverse of the order in the single-entry test.
    	Collection<AccessControl> acls = producer.makeACLsForPermission(denyPermAttr, MOCK_PERMSET_GUID_FIXTURE);
    	assertNotNull(acls);
    	assertEquals(12, acls.size());
    	for(AccessControl ac : acls) 
    	{
    		assertEquals(2, ac.getTargetScopeInt().intValue());
    		assertEquals("action", ac.getTargetScope());
    		assertTrue(TEST_ANYTYPE_ATTRDEFNAMES.contains(ac.getTargetDefName()));
    		assertEquals(false, ac.getGrant());
    	}
    	
    	acls = producer.makeACLsForPermission(grantPermAttr, MOCK_PERMSET_GUID_FIXTURE);
    	assertNotNull(acls);
    	assertEquals(12, acls.size());
    	for(AccessControl ac : acls) 
    	{
    		assertEquals(2, ac.getTargetScopeInt().intValue());
    		assertEquals("action", ac.getTargetScope());
    		assertTrue(TEST_ANYTYPE_ATTRDEFNAMES.contains(ac.getTargetDefName()));
    		assertEquals(true, ac.getGrant());
    	}
	}

	/**
	 * JUnit 3 runs only public methods whose names begin with test, so this empty method is never
	 * run.
	 */
	public void TBD_testMakeACLsForPermission_multipleEntityAddDeleteControls()
	{
	}
}
