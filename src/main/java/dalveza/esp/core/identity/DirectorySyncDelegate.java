/*
 * Synchronizes identity data in ESP with an identity service directory over a connection opened
 * for each call and closed in a finally block. Each public method builds a
 * DirectorySyncMappingState from the directory and ESP. It then hands that state to a fixed set of
 * transaction builders, and each builder records its work in a shared
 * DirectorySyncTransactionData. The builders then execute in the order the data returns, receiving
 * this delegate so they can reach the entity manager, credentials and identity model.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.builder.AddUsersTransactionBuilder;
import dalveza.esp.core.identity.state.builder.CreateMappingsTransactionBuilder;
import dalveza.esp.core.identity.state.builder.DeleteLdapObjectsTransactionBuilder;
import dalveza.esp.core.identity.state.builder.DeleteMappingTransactionBuilder;
import dalveza.esp.core.identity.state.builder.DeleteUsersTransactionBuilder;
import dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF;
import dalveza.esp.core.identity.state.builder.UpdateGroupTransactionBuilder;
import dalveza.esp.core.identity.state.builder.UpdateLdapObjectsTransactionBuilder;
import dalveza.esp.core.identity.state.builder.UpdateMappingTransactionBuilder;
import dalveza.esp.core.identity.state.builder.UpdateRolesTransactionBuilder;
import dalveza.esp.core.identity.state.builder.UpdateUsersTransactionBuilder;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.Collection;

/**
 * Synchronizes identity mappings with their directory: builds the mapping state, lets each
 * transaction builder build its data and then executes the transactions in order.
 */
public class DirectorySyncDelegate
{
	/**
	 * Option that makes the sync also build global user state so that deletions of users beyond
	 * this mapping can be checked.
	 */
	private static final String OPTION_CHECK_GLOBAL_USER_DELETIONS = "esp.sync.checkGlobalUserDeletions";

	private final EntityManager entityMgr;
	private final Credentials creds;
	private final IdentityModel identityModel;

	/**
	 * Creates a delegate that works through the entity manager with the credentials.
	 */
	public DirectorySyncDelegate(EntityManager entityMgr, Credentials creds)
	{
		this.entityMgr = entityMgr;
		this.creds = creds;
		// The model shares the entity manager, so builders using getIdentityModel work on the same
		// store as getEntityMgr.
		this.identityModel = new IdentityModel(entityMgr);
	}

	/**
	 * Returns the entity manager.
	 */
	public EntityManager getEntityMgr()
	{
		return entityMgr;
	}

	/**
	 * Returns the credentials.
	 */
	public Credentials getCreds()
	{
		return creds;
	}

	/**
	 * Returns the identity model.
	 */
	public IdentityModel getIdentityModel()
	{
		return identityModel;
	}

	/**
	 * Synchronizes one mapping with the identity service it names, under the options
	 * (esp.sync.maxDuration, esp.sync.checkGlobalUserDeletions).
	 */
	public void synchronizeMapping(IdentityMapping mapping, IdentityServiceDescription service, Attribute[] options)
			throws EspException
	{
		IdentityServiceConnection connection = connect(service);
		try
		{
			DirectorySyncTransactionData data = new DirectorySyncTransactionData(options);
			DirectorySyncMappingState state = new DirectorySyncMappingState(mapping, entityMgr, creds, connection);
			state.buildStateData();
			// A null options array is treated as empty, so no option is checked.
			for (Attribute option : options == null ? new Attribute[0] : options)
			{
				// Boolean.parseBoolean accepts only "true", ignoring case: "TRUE" enables the
				// check, while "yes" or a null value do not. Every matching option rebuilds the
				// global user state.
				if (OPTION_CHECK_GLOBAL_USER_DELETIONS.equals(option.getName()) && Boolean.parseBoolean(option.getValue()))
				{
					state.buildGlobalUserStateData();
					data.setCheckForGlobalUserDeletions(true);
				}
			}
			// This order fixes only the build phase; execution follows data.getBuildersInOrder().
			run(data, state, new DeleteMappingTransactionBuilder(), new UpdateUsersTransactionBuilder(), new AddUsersTransactionBuilder(),
					new DeleteUsersTransactionBuilder(), new UpdateGroupTransactionBuilder(), new UpdateRolesTransactionBuilder(),
					new CreateMappingsTransactionBuilder(), new UpdateLdapObjectsTransactionBuilder(),
					new DeleteLdapObjectsTransactionBuilder(), new UpdateMappingTransactionBuilder());
		}
		finally
		{
			// Runs even when building or executing throws, so the connection is released on every
			// path after a successful connect.
			disconnect(connection);
		}
	}

	/**
	 * Updates and deletes the stored esp.ldap-objects of one identity service from its directory.
	 */
	public void synchronizeLdapObjects(Collection<Entity> ldapObjects, IdentityServiceDescription service) throws EspException
	{
		IdentityServiceConnection connection = connect(service);
		try
		{
			// No mapping is given because only the state of the passed ldap objects is built.
			DirectorySyncMappingState state = new DirectorySyncMappingState(null, entityMgr, creds, connection);
			state.buildLdapObjectStateData(ldapObjects);
			// Null options, so the global user deletion check stays off for this path.
			run(new DirectorySyncTransactionData(null), state, new UpdateLdapObjectsTransactionBuilder(),
					new DeleteLdapObjectsTransactionBuilder());
		}
		finally
		{
			disconnect(connection);
		}
	}

	private void run(DirectorySyncTransactionData data, DirectorySyncMappingState state, DirectorySyncTransactionBuilderIF... builders)
			throws EspException
	{
		// All builders must finish building before any transaction executes, so every builder
		// reads the same unmodified state.
		for (DirectorySyncTransactionBuilderIF builder : builders)
		{
			builder.buildTransactionData(data, state);
		}
		for (DirectorySyncTransactionBuilderIF builder : data.getBuildersInOrder())
		{
			// Passing this lets the builder use getEntityMgr, getCreds and getIdentityModel.
			builder.executeTransaction(data, this);
		}
	}

	private IdentityServiceConnection connect(IdentityServiceDescription service) throws EspException
	{
		IdentityServiceConnection connection = new IdentityServiceConnection(service);
		try
		{
			connection.connect();
		}
		catch (Exception e)
		{
			// Any failure, checked or unchecked, is wrapped with the service URL so callers handle
			// only EspException.
			throw new EspException("Cannot connect to the identity service " + service.getLdapURL(), e);
		}
		return connection;
	}

	private void disconnect(IdentityServiceConnection connection)
	{
		try
		{
			connection.disconnect();
		}
		catch (Exception e)
		{
			// The failure is logged and swallowed, so it neither fails a finished sync nor
			// replaces an exception already thrown from the try block.
			CoreServiceLog.warn("Could not disconnect from the identity service", e);
		}
	}
}
