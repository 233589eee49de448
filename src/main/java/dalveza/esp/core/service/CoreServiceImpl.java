package dalveza.esp.core.service;

import dalveza.esp.constraint.QueryTermValidator;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.ServiceLocator;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * SOAP endpoint for the core service. Each web method wraps its work in a
 * ServiceMethod that delegates to the facades obtained from ServiceLocator.
 *
 * The RPC binding style is set explicitly. The targetNamespace in the
 * @WebService annotation controls the namespace for the service and its
 * elements.
 */
@WebService(targetNamespace = "http://dalveza.com/service/core",
		name = "Core")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class CoreServiceImpl implements CoreServiceIF
{
	/**
	 * This runs once, when the JVM initializes the class, before any instance handles a request.
	 */
	static
	{
		CoreServiceLog.debug("LOADING dalveza.esp.core.service.CoreServiceImpl");
	}

	/**
	 * Returns the domains with the given names.
	 *
	 * @param creds the Credentials
	 * @param names the names of the domains
	 *
	 * @return the matching domains
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public Domain[] getDomains(Credentials creds, String[] names) throws EspException, RemoteException
	{

		ServiceMethod<String[], Collection<Domain>> methodObject = new GetDomainsMethodImpl(creds, names, "getDomains");
		Collection<Domain> results = methodObject.invokeServiceMethod();
		// The array is presized to the collection, so toArray fills it in place and no trailing
		// null slot is left. For example, two domains give a length-2 array. The facade must
		// return a non-null collection, because size() is called on it.
		return results.toArray(new Domain[results.size()]);
	}


	/**
	 * Adds entities to the repository
	 *
	 * @param entities the newly constructed Entities
	 *
	 * @param creds the Credentials
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public Entity[] addEntities(Credentials creds, Entity[] entities) throws EspException, RemoteException
	{

		ServiceMethod<Entity[], Collection<Entity>> methodObject = new AddEntitiesMethodImpl(creds, entities, "addEntities");
		Collection<Entity> results = methodObject.invokeServiceMethod();
		// The array is presized as in getDomains, so the facade must return a non-null collection.
		return results.toArray(new Entity[results.size()]);
	}


	/**
	 * Deletes Entities from the repository
	 *
	 * @param entities the Entities to delete
	 * @param creds the Credentials
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	public void deleteEntities(Credentials creds, Entity[] entities) throws EspException, RemoteException
	{

		ServiceMethod<Entity[], Object> methodObject = new DeleteEntitiesMethodImpl(creds, entities, "deleteEntities");
		methodObject.invokeServiceMethod();
	}


	/**
	 * Deletes Attributes from specific objects in the repository.
	 *
	 * @param entities the Entities having the Attributes to delete
	 */

	@WebMethod
	public void deleteAttributesFromEntities(Credentials creds, Entity[] entities) throws EspException, RemoteException
	{

		// This shares DeleteAttributesFromEntitiesMethodImpl with deleteAttributesFromEntitiesEx.
		// Only the label differs, and the removed attributes are discarded here.
		ServiceMethod<Entity[], Attribute[]> methodObject =
				new DeleteAttributesFromEntitiesMethodImpl(creds, entities, "deleteAttributesFromEntities");
		methodObject.invokeServiceMethod();
	}


	/**
	 * Deletes Attributes from specific objects in the repository and returns
	 * the attributes that were removed.
	 *
	 * @param entities the Entities having the Attributes to delete
	 *
	 * @return An array of ess attributes that were removed
	 */

	@WebMethod
	public Attribute[] deleteAttributesFromEntitiesEx(Credentials creds, Entity[] entities) throws EspException, RemoteException
	{

		// This is the same implementation as deleteAttributesFromEntities, but the facade's result
		// is handed back to the caller.
		ServiceMethod<Entity[], Attribute[]> methodObject =
				new DeleteAttributesFromEntitiesMethodImpl(creds, entities, "deleteAttributesFromEntitiesEx");
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Updates Entities in the repository
	 *
	 * @param entities the newly constructed Entities
	 * @param creds the Credentials
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	public void updateEntities(Credentials creds, Entity[] entities) throws EspException, RemoteException
	{

		// This shares UpdateEntitiesMethodImpl with updateEntitiesEx. Only the label differs, and
		// the returned attributes are discarded here.
		ServiceMethod<Entity[], Attribute[]> methodObject = new UpdateEntitiesMethodImpl(creds, entities, "updateEntities");
		methodObject.invokeServiceMethod();
	}


	/**
	 * Updates Entities in the repository
	 *
	 * @param entities the newly constructed Entities
	 * @param creds the Credentials
	 *
	 * @return An array of ess attributes returned by the update
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	public Attribute[] updateEntitiesEx(Credentials creds, Entity[] entities) throws EspException, RemoteException
	{

		// This is the same implementation as updateEntities, but the facade's attributes are
		// handed back to the caller.
		ServiceMethod<Entity[], Attribute[]> methodObject = new UpdateEntitiesMethodImpl(creds, entities, "updateEntitiesEx");
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Adds new Entities to repository for static assets
	 *
	 * @param entities the newly constructed Entities
	 * @param creds the Credentials
	 *
	 * @return the prepared Entities
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public Entity[] prepareToAddAssets(Credentials creds, Entity[] entities) throws EspException, RemoteException
	{

		ServiceMethod<Entity[], Collection<Entity>> methodObject =
				new PrepareToAddAssetsMethodImpl(creds, entities, "prepareToAddAssets");
		Collection<Entity> results = methodObject.invokeServiceMethod();
		// The array is presized as in getDomains, so the facade must return a non-null collection.
		return results.toArray(new Entity[results.size()]);
	}


	/**
	 * Aborts adding assets to repository
	 *
	 * @param entities the asset Entities
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	public void abortAddAssets(Credentials creds, Entity[] entities) throws EspException, RemoteException
	{

		ServiceMethod<Entity[], Object> methodObject = new AbortAddAssetsMethodImpl(creds, entities, "abortAddAssets");
		methodObject.invokeServiceMethod();
	}


	/**
	 * Logs into the server.
	 *
	 * @param creds the Credentials
	 * @param clientInfo the LoginSession
	 *
	 * @return a guid identifying this login
	 *
	 * @throws EspException if there was some exception
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public String login(Credentials creds, LoginSession clientInfo) throws EspException, RemoteException
	{
		ServiceMethod<LoginSession, String> methodObject = new LoginMethodImpl(creds, clientInfo, "login");
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Logs out the credential.
	 *
	 * @param creds the Credentials
	 *
	 * @throws EspException if there was some exception
	 *
	 */

	@WebMethod
	public void logout(Credentials creds) throws EspException, RemoteException
	{

		ServiceMethod<Object, Object> methodObject = new LogoutMethodImpl(creds, "logout");
		methodObject.invokeServiceMethod();
	}

	/**
	 * Forces log out of the login uuids. 
	 *
	 * @param creds the credentials to check for permissions
	 * @param loginUUIDs array of uuid's for the logged in users
	 *
	 * @throws EspException if there was some exception
	 *
	 */
	
	@WebMethod
	public void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException, RemoteException
	{
		ServiceMethod<String[], Object> methodObject = new ForceLogoutsMethodImpl(creds, loginUUIDs, "forceLogouts");
		methodObject.invokeServiceMethod();
	}
	
	/**
	 * Retrieves logged in user sessions
	 *
	 * @param creds the Credentials
	 * @param matchCriteria an array of attributes to match against
	 * the current sessions
	 *
	 * @return an array of current login sessions
	 *
	 * @throws EspException if there was some exception
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws EspException, RemoteException
	{

		ServiceMethod<Attribute[], LoginSession[]> methodObject =
				new GetLoginSessionsMethodImpl(creds, matchCriteria, "getLoginSessions");
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Returns the cascading permission set with the given defname.
	 *
	 * @param creds the Credentials
	 *
	 * @param permSetDefname the defname of the permission set
	 *
	 * @return the cascading permission Entity
	 *
	 * @throws EspException if there was some exception
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public Entity getCascadedPermissionSet(Credentials creds, String permSetDefname) throws EspException, RemoteException
	{

		ServiceMethod<String, Entity> methodObject =
				new GetCascadedPermissionSetMethodImpl(creds, permSetDefname, "getCascadedPermissionSet");
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Sends the supplied password value, together with the credentials, to the system facade.
	 * Nothing is returned.
	 */
	@WebMethod
	public void changePassword(Credentials creds, String hashedPassword) throws EspException, RemoteException
	{

		ServiceMethod<String, Object> methodObject = new ChangePasswordMethodImpl(creds, hashedPassword, "changePassword");
		methodObject.invokeServiceMethod();
	}


	/**
	 * Retrieves Changes from the server
	 *
	 * @param creds the Credentials
	 *
	 * @param options optional attributes
	 *
	 * @return an array of Changes on the server
	 *
	 * @throws EspException if there was some exception
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public Change[] getChanges(Credentials creds, Attribute[] options) throws EspException, RemoteException
	{
		ServiceMethod<Attribute[], Change[]> methodObject = new GetChangesMethodImpl(creds, options, "getChanges");
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Deletes Changes from the server
	 *
	 * @param options optional attributes
	 *
	 * @param creds the Credentials
	 *
	 * @throws EspException if there was some exception
	 *
	 */

	@WebMethod
	public void deleteChanges(Credentials creds, Attribute[] options) throws EspException, RemoteException
	{

		ServiceMethod<Attribute[], Object> methodObject = new DeleteChangesMethodImpl(creds, options, "deleteChanges");
		methodObject.invokeServiceMethod();
	}


	/**
	 * Cleans the database.
	 *
	 * @param creds the Credentials
	 *
	 * @throws EspException if there was some exception
	 *
	 */

	@WebMethod
	public void cleanDatabase(Credentials creds) throws EspException, RemoteException
	{

		ServiceMethod<Object, Object> methodObject = new CleanDatabaseMethodImpl(creds, "cleanDatabase");
		methodObject.invokeServiceMethod();
	}


	/**
	 * Returns the count of seats in the system
	 *
	 * @param creds the Credentials
	 *
	 * @return an integer count of current seats
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public Integer seatCount(Credentials creds) throws EspException, RemoteException
	{

		ServiceMethod<Object, Integer> methodObject = new SeatCountMethodImpl(creds, "seatCount");
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Returns a set of Attributes providing information about the server.
	 *
	 * @param creds the Credentials
	 *
	 * @return an array of Attributes providing information on the server
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public Attribute[] getServerInfo(Credentials creds) throws EspException, RemoteException
	{

		ServiceMethod<Object, Collection<Attribute>> methodObject = new GetServerInfoMethodImpl(creds, "getServerInfo");
		Collection<Attribute> results = methodObject.invokeServiceMethod();
		// The array is presized as in getDomains, so the facade must return a non-null collection.
		return results.toArray(new Attribute[results.size()]);
	}


	/**
	 * Queries the database for entities that match criteria.
	 *
	 * @param qt the query term
	 * @param returnTemplate an Entity describing the attributes to return
	 * @param options optional attributes
	 *
	 * @param creds the Credentials
	 *
	 * @return an array of matching Entities
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public Entity[] queryForEntities(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options)
		throws EspException, RemoteException
	{
		// The element order must match the indexes QueryForEntitiesMethodImpl reads: query term at
		// 0, return template at 1, options at 2.
		Object[] inputObject = {qt, returnTemplate, options};
		// The label appends the query term's string form to the method name. A null term yields
		// the text "null", because string concatenation does not throw on null.
		ServiceMethod<Object[], Entity[]> methodObject = new QueryForEntitiesMethodImpl(creds, inputObject, "queryForEntities" + qt);
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Queries the database for entities that match criteria and return guids
	 *
	 * @param qt the query term
	 * @param options optional attributes
	 *
	 * @param creds the Credentials
	 *
	 * @return an array of guids corresponding to the entities
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException, RemoteException
	{
		// The element order must match QueryForGuidsMethodImpl: query term at 0, options at 1.
		Object[] inputObject = {qt, options};
		ServiceMethod<Object[], String[]> methodObject = new QueryForGuidsMethodImpl(creds, inputObject, "queryForGuids" + qt);
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Queries the database for entities that match criteria and return a count
	 *
	 * @param creds the Credentials
	 * @param qt the query term
	 * @param options optional attributes

	 * @return the count of all entities matching the criteria
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException, RemoteException
	{
		// The element order must match QueryForCountMethodImpl: query term at 0, options at 1.
		Object[] inputObject = {qt, options};
		ServiceMethod<Object[], Long> methodObject = new QueryForCountMethodImpl(creds, inputObject, "queryForCount" + qt);
		// The Long is unboxed to match the long return type, so the facade has to return a
		// non-null count. Unboxing null throws NullPointerException.
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Queries for entities by using a supplied Entity as a model. (a.k.a.
	 * Query by Example) The attribute values in the matchTemplate may
	 * not exceed 1024 characters in length.
	 *
	 * @param matchTemplate an Entity with the match criteria
	 * @param returnTemplate an Entity describing the attributes to return
	 * @param options optional attributes
	 *
	 * @param creds the Credentials
	 *
	 * @return an Entity array resulting from the search
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options)
			throws EspException, RemoteException
	{

		// The element order must match QueryByExampleMethodImpl: match template at 0, return
		// template at 1, options at 2.
		Object[] input = {matchTemplate, returnTemplate, options};
		ServiceMethod<Object[], Entity[]> methodObject =
				new QueryByExampleMethodImpl(creds, input, "queryByExample" + matchTemplate);
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Adds an access control (permission) to the repository
	 *
	 * @param acs an array of the Access Controls to add
	 * @param creds the Credentials
	 *
	 * @return an array of the Access Controls added
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */
	@Deprecated
	@WebMethod
	@WebResult(name = "return")
	public AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs) throws EspException, RemoteException
	{

		ServiceMethod<AccessControl[], AccessControl[]> methodObject =
				new AddAccessControlsMethodImpl(creds, acs, "addAccessControls");
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Deletes an access control (permission) in the repository
	 *
	 * @param acGUIDs an array of Access Control Guids to delete
	 * @param creds the Credentials
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */
	@Deprecated
	@WebMethod
	public void deleteAccessControls(Credentials creds, String[] acGUIDs) throws EspException, RemoteException
	{

		ServiceMethod<String[], Object> methodObject = new DeleteAccessControlsMethodImpl(creds, acGUIDs, "deleteAccessControls");
		methodObject.invokeServiceMethod();
	}


	/**
	 * Updates an access control (permission) in the repository
	 *
	 * @param acs an array of Access Controls to update
	 * @param creds the Credentials
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@Deprecated
	@WebMethod
	public void updateAccessControls(Credentials creds, AccessControl[] acs) throws EspException, RemoteException
	{

		ServiceMethod<AccessControl[], Object> methodObject = new UpdateAccessControlsMethodImpl(creds, acs, "updateAccessControls");

		methodObject.invokeServiceMethod();
	}


	/**
	 * Gets access controls (permissions) in the repository
	 *
	 * @param creds the credentials to check for permissions
	 * @param conditions optional attributes to match against for the
	 * access control requested
	 *
	 * @return an array of found access controls
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions) throws EspException, RemoteException
	{

		ServiceMethod<Attribute[], AccessControl[]> methodObject = new GetAccessControlsMethodImpl(creds, conditions, "getAccessControls");
		return methodObject.invokeServiceMethod();
	}


	/**
	 * Creates one or more identity mappings.
	 *
	 * @param mappings the supplied identity mappings
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings) throws EspException,
			RemoteException
	{
		CreateIdentityMappingsMethodImpl impl = new CreateIdentityMappingsMethodImpl(creds, mappings, "createIdentityMappings");
		return impl.invokeServiceMethod();
	}

	/**
	 * Every delegate here is a non-static inner class. Each one holds a reference to the enclosing
	 * endpoint instance and can only be created through such an instance.
	 */
	protected class CreateIdentityMappingsMethodImpl extends ServiceMethod<IdentityMapping[], IdentityMapping[]>
	{
		public CreateIdentityMappingsMethodImpl(Credentials creds, IdentityMapping[] mappings, String msg)
		{
			super(creds, mappings, msg);
		}

		@Override
		public IdentityMapping[] doIt() throws Exception
		{
			// The input array is handed to the system facade as is, with no check for null or
			// empty.
			IdentityMapping[] mappings = this.inputObject;
			return ServiceLocator.getSystemFacade().createIdentityMappings(this.creds, mappings);
		}
	}

	/**
	 * Create an identity service from the supplied description.
	 *
	 * @param creds the Credentials
	 * @param service the specific service configuration
	 *
	 * @return the created service description
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service)
			throws EspException, RemoteException
	{
		CreateIdentityServiceMethodImpl impl = new CreateIdentityServiceMethodImpl(creds, service, "createIdentityService");
		return impl.invokeServiceMethod();
	}

	protected class CreateIdentityServiceMethodImpl extends ServiceMethod<IdentityServiceDescription, IdentityServiceDescription>
	{
		public CreateIdentityServiceMethodImpl(Credentials creds, IdentityServiceDescription input, String msg)
		{
			super(creds, input, msg);
		}

		@Override
		public IdentityServiceDescription doIt() throws Exception
		{
			IdentityServiceDescription service = this.inputObject;
			return ServiceLocator.getSystemFacade().createIdentityService(this.creds, service);
		}
	}

	/**
	 * Delete one or more existing identity mappings.
	 *
	 * @param creds the Credentials
	 * @param mappingUuids the uuids of the mappings to be deleted
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	public void deleteIdentityMappings(Credentials creds, String[] mappingUuids) throws EspException, RemoteException
	{
		DeleteIdentityMappingsMethodImpl impl = new DeleteIdentityMappingsMethodImpl(creds, mappingUuids, "deleteIdentityMappings");
		impl.invokeServiceMethod();
	}

	protected class DeleteIdentityMappingsMethodImpl extends ServiceMethod<String[], Object>
	{
		public DeleteIdentityMappingsMethodImpl(Credentials creds, String[] mappingUuids, String msg)
		{
			super(creds, mappingUuids, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			String[] mappingUuids = this.inputObject;
			ServiceLocator.getSystemFacade().deleteIdentityMappings(this.creds, mappingUuids);
			return null;
		}
	}

	/**
	 * Delete the identity service with the supplied uuid.
	 *
	 * @param creds the Credentials
	 * @param serviceUuid the uuid of the service to be deleted
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	public void deleteIdentityService(Credentials creds, String serviceUuid) throws EspException, RemoteException
	{
		DeleteIdentityServiceMethodImpl method = new DeleteIdentityServiceMethodImpl(creds, serviceUuid, "deleteIdentityService");
		method.invokeServiceMethod();
	}

	protected class DeleteIdentityServiceMethodImpl extends ServiceMethod<String, Object>
	{
		public DeleteIdentityServiceMethodImpl(Credentials creds, String serviceUuid, String msg)
		{
			super(creds, serviceUuid, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			String serviceUuid = this.inputObject;
			ServiceLocator.getSystemFacade().deleteIdentityService(this.creds, serviceUuid);
			return null;
		}
	}

	/**
	 * Obtains identity mappings associated with the service with the supplied uuid.
	 *
	 * @param creds the Credentials
	 * @param serviceUuid the uuid of the service
	 *
	 * @return array of IdentityMapping objects associated with the service
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid) throws EspException,
			RemoteException
	{
		GetIdentityMappingsForServiceMethodImpl impl = new GetIdentityMappingsForServiceMethodImpl(creds, serviceUuid, "getIdentityMappingsForService");
		return impl.invokeServiceMethod();
	}

	protected class GetIdentityMappingsForServiceMethodImpl extends ServiceMethod<String, IdentityMapping[]>
	{
		public GetIdentityMappingsForServiceMethodImpl(Credentials creds, String serviceUuid, String msg)
		{
			super(creds, serviceUuid, msg);
		}

		@Override
		public IdentityMapping[] doIt() throws Exception
		{
			String serviceUuid = this.inputObject;
			return ServiceLocator.getSystemFacade().getIdentityMappingsForService(this.creds, serviceUuid);
		}
	}

	/**
	 * Obtains identity service descriptions.
	 *
	 * @param creds the Credentials
	 * @return an array of service descriptions
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	@WebResult(name = "return")
	public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) throws EspException, RemoteException
	{
		GetIdentityServiceDescriptionMethodImpl impl = new GetIdentityServiceDescriptionMethodImpl(creds, "getIdentityServiceDescription");
		return impl.invokeServiceMethod();
	}

	protected class GetIdentityServiceDescriptionMethodImpl extends ServiceMethod<Object, IdentityServiceDescription[]>
	{
		public GetIdentityServiceDescriptionMethodImpl(Credentials creds, String msg)
		{
			// There is no input object, so null is passed to the base class.
			super(creds, null, msg);
		}

		@Override
		public IdentityServiceDescription[] doIt() throws Exception
		{
			return ServiceLocator.getSystemFacade().getIdentityServiceDescription(this.creds);
		}
	}

	/**
	 * Returns the facade's query result for the given identity service, search criteria and
	 * restricted attribute names.
	 */
	@WebMethod
	@WebResult(name = "return")
	public IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service,
			Attribute[] searchCriteria, String[] restrictAttrs) throws EspException,
			RemoteException
	{
		// The element order must match QueryIdentityServiceMethodImpl: service description at 0,
		// search criteria at 1, restricted attribute names at 2.
		Object[] inputs = {service, searchCriteria, restrictAttrs};
		QueryIdentityServiceMethodImpl impl = new QueryIdentityServiceMethodImpl(creds, inputs, "queryIdentityService");
		return impl.invokeServiceMethod();
	}

	protected class QueryIdentityServiceMethodImpl extends ServiceMethod<Object[], IdentityServiceQueryResult>
	{
		public QueryIdentityServiceMethodImpl(Credentials creds, Object[] params, String msg)
		{
			super(creds, params, msg);
		}

		@Override
		public IdentityServiceQueryResult doIt() throws Exception
		{
			// The casts rely on the three-element order built in queryIdentityService. A shorter
			// array throws ArrayIndexOutOfBoundsException here.
			Object[] params = this.inputObject;
			IdentityServiceDescription service = (IdentityServiceDescription) params[0];
			Attribute[] searchCriteria = (Attribute[]) params[1];
			String[] restrictAttrs = (String[]) params[2];

			return ServiceLocator.getSystemFacade().queryIdentityService(this.creds, service, searchCriteria, restrictAttrs);
		}
	}

	/**
	 * Updates an existing identity mapping.
	 *
	 * @param creds the Credentials
	 * @param mapping the mapping to update
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	public void updateIdentityMapping(Credentials creds, IdentityMapping mapping) throws EspException, RemoteException
	{
		UpdateIdentityMappingMethodImpl impl = new UpdateIdentityMappingMethodImpl(creds, mapping, "updateIdentityMapping");
		impl.invokeServiceMethod();
	}

	protected class UpdateIdentityMappingMethodImpl extends ServiceMethod<IdentityMapping, Object>
	{
		public UpdateIdentityMappingMethodImpl(Credentials creds, IdentityMapping input, String msg)
		{
			super(creds, input, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			IdentityMapping mapping = this.inputObject;
			ServiceLocator.getSystemFacade().updateIdentityMapping(this.creds, mapping);
			return null;
		}
	}

	/**
	 * Updates an identity service.
	 *
	 * @param creds the credentials
	 * @param service the service to update
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */

	@WebMethod
	public void updateIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException
	{
		UpdateIdentityServiceMethodImpl impl = new UpdateIdentityServiceMethodImpl(creds, service, "updateIdentityService");
		impl.invokeServiceMethod();
	}


	/**
	 * This is deprecated. It forwards the events and the reference time to the system facade and
	 * returns nothing.
	 */
	@Deprecated
	@WebMethod
	public void addEvents(Credentials creds, Event[] events, Long referenceTime) throws EspException, RemoteException
	{
		// ServiceMethod is used as a raw type here, so invokeServiceMethod yields Object and no
		// generic checks apply. The result is ignored.
		ServiceMethod methodObject = new AddEventsMethodImpl(creds, events, referenceTime, "addEvents");
		methodObject.invokeServiceMethod();
	}


	/**
	 * This is deprecated. It asks the system facade to regenerate the named report and returns
	 * nothing.
	 */
	@Deprecated
	@WebMethod
	public void regenerateReport(Credentials creds, String reportName) throws EspException, RemoteException
	{
		// This uses the raw ServiceMethod type, as addEvents does, and the result is ignored.
		ServiceMethod methodObject = new RegenerateReportMethodImpl(creds, reportName, "regenerateReport");
		methodObject.invokeServiceMethod();
	}


	/**
	 * Returns the Entity that the system facade produces for the supplied report configuration.
	 */
	@WebMethod
	public Entity generateReport(Credentials creds, ReportConfiguration config) throws EspException, RemoteException
	{
		GenerateReportMethodImpl impl = new GenerateReportMethodImpl(creds, config, "generateReport");
		return impl.invokeServiceMethod();
	}

	protected class UpdateIdentityServiceMethodImpl extends ServiceMethod<IdentityServiceDescription, Object>
	{
		public UpdateIdentityServiceMethodImpl(Credentials creds, IdentityServiceDescription service, String msg)
		{
			super(creds, service, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			IdentityServiceDescription service = this.inputObject;
			ServiceLocator.getSystemFacade().updateIdentityService(this.creds, service);
			return null;
		}
	}

	/**
	 * Updates workgroups from the group mappings of the supplied service.
	 *
	 * @param creds the credentials
	 * @param service the supplied service
	 *
	 * @return the affected workgroups
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */
	
	@Deprecated
	@WebMethod
	@WebResult(name = "return")
	public Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException
	{
		UpdateWorkgroupsFromMappingsImpl impl = new UpdateWorkgroupsFromMappingsImpl(creds, service, "updateWorkgroupsFromMappings");
		return impl.invokeServiceMethod();
	}

	protected class UpdateWorkgroupsFromMappingsImpl extends ServiceMethod<IdentityServiceDescription, Entity[]>
	{
		public UpdateWorkgroupsFromMappingsImpl(Credentials creds, IdentityServiceDescription idservice, String msg)
		{
			super(creds, idservice, msg);
		}

		@Override
		public Entity[] doIt() throws Exception
		{
			IdentityServiceDescription service = this.inputObject;
			return ServiceLocator.getSystemFacade().updateWorkgroupsFromMappings(this.creds, service);
		}

	}

	/**
	 * Checks the user name of the supplied credentials.
	 *
	 * @param creds the Credentials
	 *
	 * @return the result of the user name check
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */
	
	@WebMethod
	@WebResult(name = "return")
	public String checkUserName(Credentials creds) throws EspException, RemoteException {
		// No input object is needed; only the credentials reach the facade.
		CheckUserNameImpl impl = new CheckUserNameImpl(creds, null, "checkUserName" );
		return impl.invokeServiceMethod();				
	}
	
	/******************************************************************************
	 * Supplied method implementation delegates
	 *****************************************************************************/

	protected class CheckUserNameImpl extends ServiceMethod<Object, String> {

		public CheckUserNameImpl(Credentials creds, Object inputObj, String msg) {
			super(creds, inputObj, msg);
		}

		@Override
		public String doIt() throws Exception {
			return ServiceLocator.getSystemFacade().checkUserName( creds );
		}

	}

	protected class GetDomainsMethodImpl extends ServiceMethod<String[], Collection<Domain>>
	{
		public GetDomainsMethodImpl(Credentials creds, String[] names, String msg)
		{
			super(creds, names, msg);
		}

		@Override
		public Collection<Domain> doIt() throws Exception
		{
			String[] names = this.inputObject;
			// The names array, even if null, is forwarded unchanged. Note the argument order for
			// the domain facade: names first, then credentials.
			return ServiceLocator.getDomainFacade().getDomains(names, this.creds);
		}
	}


	protected class AddEntitiesMethodImpl extends ServiceMethod<Entity[], Collection<Entity>>
	{
		public AddEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}

		@Override
		public Collection<Entity> doIt() throws Exception
		{
			// Arrays.asList wraps the request array without copying it. The list is fixed-size, so
			// an add or remove by the facade throws UnsupportedOperationException, and an element
			// the facade replaces is written through to the array. A null array throws
			// NullPointerException here, before the facade is called.
			Collection<Entity> ents = Arrays.asList(this.inputObject);
			return ServiceLocator.getEntityFacade().addEntities(ents, this.creds);
		}
	}


	protected class DeleteEntitiesMethodImpl extends ServiceMethod<Entity[], Object>
	{
		public DeleteEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			// The list is a fixed-size view over the request array, with the same rules as in
			// AddEntitiesMethodImpl.
			Collection<Entity> ents = Arrays.asList(this.inputObject);
			ServiceLocator.getEntityFacade().deleteEntities(ents, this.creds);
			return null;
		}
	}


	protected class DeleteAttributesFromEntitiesMethodImpl extends ServiceMethod<Entity[], Attribute[]>
	{
		public DeleteAttributesFromEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}

		@Override
		public Attribute[] doIt() throws Exception
		{
			// The list is a fixed-size view over the request array, with the same rules as in
			// AddEntitiesMethodImpl.
			Collection<Entity> ents = Arrays.asList(this.inputObject);
			return ServiceLocator.getEntityFacade().deleteAttributesFromEntities(ents, this.creds);
		}
	}


	protected class UpdateEntitiesMethodImpl extends ServiceMethod<Entity[], Attribute[]>
	{
		public UpdateEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}

		@Override
		public Attribute[] doIt() throws Exception
		{
			// The list is a fixed-size view over the request array, with the same rules as in
			// AddEntitiesMethodImpl.
			Collection<Entity> ents = Arrays.asList(this.inputObject);
			return ServiceLocator.getEntityFacade().updateEntities(ents, this.creds);
		}
	}


	protected class GetCascadedPermissionSetMethodImpl extends ServiceMethod<String, Entity>
	{
		public GetCascadedPermissionSetMethodImpl(Credentials creds, String permSetDefname, String msg)
		{
			super(creds, permSetDefname, msg);
		}

		@Override
		public Entity doIt() throws Exception
		{
			String permSetDefname = this.inputObject;
			// The entity facade takes the defname before the credentials, which is the reverse of
			// the system facade methods.
			return ServiceLocator.getEntityFacade().getCascadedPermissionSet(permSetDefname, this.creds);
		}
	}

	protected class GetChangesMethodImpl extends ServiceMethod<Attribute[], Change[]>
	{
		public GetChangesMethodImpl(Credentials creds, Attribute[] options, String msg)
		{
			super(creds, options, msg);
		}

		@Override
		public Change[] doIt() throws Exception
		{
			Attribute[] options = this.inputObject;
			// The options come before the credentials here, unlike most system facade calls.
			return ServiceLocator.getSystemFacade().getChanges(options, this.creds);
		}
	}
	
	protected class DeleteChangesMethodImpl extends ServiceMethod<Attribute[], Object>
	{
		public DeleteChangesMethodImpl(Credentials creds, Attribute[] options, String msg)
		{
			super(creds, options, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			Attribute[] options = this.inputObject;
			// The options come before the credentials here, as in getChanges.
			ServiceLocator.getSystemFacade().deleteChanges(options, this.creds);
			return null;
		}
	}
	
	protected class CleanDatabaseMethodImpl extends ServiceMethod<Object, Object>
	{
		public CleanDatabaseMethodImpl(Credentials creds, String msg)
		{
			// There is no input object, so null is passed to the base class.
			super(creds, null, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			ServiceLocator.getSystemFacade().cleanDatabase(this.creds);
			return null;
		}
	}
	
	protected class SeatCountMethodImpl extends ServiceMethod<Object, Integer>
	{
		public SeatCountMethodImpl(Credentials creds, String msg)
		{
			// There is no input object, so null is passed to the base class.
			super(creds, null, msg);
		}

		@Override
		public Integer doIt() throws Exception
		{
			return ServiceLocator.getSystemFacade().seatCount(this.creds);
		}
	}
	
	protected class GetServerInfoMethodImpl extends ServiceMethod<Object, Collection<Attribute>>
	{
		public GetServerInfoMethodImpl(Credentials creds, String msg)
		{
			// There is no input object, so null is passed to the base class.
			super(creds, null, msg);
		}

		@Override
		public Collection<Attribute> doIt() throws Exception
		{
			return ServiceLocator.getSystemFacade().getServerInfo(this.creds);
		}
	}
	
	protected class PrepareToAddAssetsMethodImpl extends ServiceMethod<Entity[], Collection<Entity>>
	{
		public PrepareToAddAssetsMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}

		@Override
		public Collection<Entity> doIt() throws Exception
		{
			// The list is a fixed-size view over the request array, with the same rules as in
			// AddEntitiesMethodImpl.
			Collection<Entity> ents = Arrays.asList(this.inputObject);
			return ServiceLocator.getEntityFacade().prepareToAddAssets(ents, this.creds);
		}
	}
	
	protected class AbortAddAssetsMethodImpl extends ServiceMethod<Entity[], Object>
	{
		public AbortAddAssetsMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			// The list is a fixed-size view over the request array, with the same rules as in
			// AddEntitiesMethodImpl.
			Collection<Entity> input = Arrays.asList(this.inputObject);
			ServiceLocator.getEntityFacade().abortAddAssets(input, this.creds);
			return null;
		}
	}
	
	protected class LoginMethodImpl extends ServiceMethod<LoginSession, String>
	{

		public LoginMethodImpl(Credentials creds, LoginSession clientInfo, String msg)
		{
			super(creds, clientInfo, msg);
		}

		@Override
		public String doIt() throws Exception
		{
			// The string from the facade is returned unchanged as the login guid.
			return ServiceLocator.getSystemFacade().login(this.creds, this.inputObject);
		}

	}
	
	protected class LogoutMethodImpl extends ServiceMethod<Object, Object>
	{
		public LogoutMethodImpl(Credentials creds, String msg)
		{
			// There is no input object, so null is passed to the base class. The facade logs out
			// the session identified by the credentials alone.
			super(creds, null, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			ServiceLocator.getSystemFacade().logout(this.creds);
			return null;
		}
	}
	protected class ForceLogoutsMethodImpl extends ServiceMethod<String[], Object>
	{
		public ForceLogoutsMethodImpl(Credentials creds, String[] loginUUIDs, String msg)
		{
			super(creds, loginUUIDs, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			// The uuid array is passed to the facade uncopied and unchecked.
			ServiceLocator.getSystemFacade().forceLogouts(this.creds, this.inputObject);
			return null;
		}
	}
	
	protected class GetLoginSessionsMethodImpl extends ServiceMethod<Attribute[], LoginSession[]>
	{
		public GetLoginSessionsMethodImpl(Credentials creds, Attribute[] matchCriteria, String msg)
		{
			super(creds, matchCriteria, msg);
		}

		@Override
		public LoginSession[] doIt() throws Exception
		{
			// Null match criteria are forwarded to the facade as is.
			return ServiceLocator.getSystemFacade().getLoginSessions(this.creds, this.inputObject);
		}
	}
	
	protected class QueryForEntitiesMethodImpl extends ServiceMethod<Object[], Entity[]>
	{
		public QueryForEntitiesMethodImpl(Credentials creds, Object[] inputObject, String msg)
		{
			super(creds, inputObject, msg);
		}

		@Override
		public Entity[] doIt() throws Exception
		{
			// The casts rely on the array order built in queryForEntities. Any other element type
			// throws ClassCastException.
			QueryTerm qt = (QueryTerm) this.inputObject[0];
			// Validation runs before the options are read and before the facade call. A term that
			// fails the check therefore never reaches the entity facade.
			QueryTermValidator.check(qt);
			Entity returnTemplate = (Entity) this.inputObject[1];
			Attribute[] options = (Attribute[]) this.inputObject[2];
			return ServiceLocator.getEntityFacade().queryForEntities(this.creds, qt, returnTemplate, options);
		}
	}
	
	protected class QueryForGuidsMethodImpl extends ServiceMethod<Object[], String[]>
	{
		public QueryForGuidsMethodImpl(Credentials creds, Object[] inputObject, String msg)
		{
			super(creds, inputObject, msg);
		}

		@Override
		public String[] doIt() throws Exception
		{
			QueryTerm qt = (QueryTerm) this.inputObject[0];
			// The term is checked before the facade call, exactly as in
			// QueryForEntitiesMethodImpl.
			QueryTermValidator.check(qt);

			Attribute[] options = (Attribute[]) this.inputObject[1];
			return ServiceLocator.getEntityFacade().queryForGuids(this.creds, qt, options);
		}
	}
	
	protected class QueryForCountMethodImpl extends ServiceMethod<Object[], Long>
	{
		public QueryForCountMethodImpl(Credentials creds, Object[] inputObject, String msg)
		{
			super(creds, inputObject, msg);
		}

		@Override
		public Long doIt() throws Exception
		{
			QueryTerm qt = (QueryTerm) this.inputObject[0];
			// The term is checked before the facade call, exactly as in
			// QueryForEntitiesMethodImpl.
			QueryTermValidator.check(qt);
			Attribute[] options = (Attribute[]) this.inputObject[1];
			return ServiceLocator.getEntityFacade().queryForCount(this.creds, qt, options);
		}
	}

	protected class QueryByExampleMethodImpl extends ServiceMethod<Object[], Entity[]>
	{
		public QueryByExampleMethodImpl(Credentials creds, Object[] inputObject, String msg)
		{
			super(creds, inputObject, msg);
		}

		@Override
		public Entity[] doIt() throws Exception
		{
			// The casts rely on the array order built in queryByExample.
			Entity matchTemplate = (Entity) this.inputObject[0];
			Entity returnTemplate = (Entity) this.inputObject[1];

			// quick check to catch problem situation and explain with a reasonable exception message
			Attribute[] attrs = matchTemplate.getAttributes();

			// A match template whose attribute array is null skips the length check entirely and
			// goes to the facade as is.
			if (attrs != null)
			{
				for (int i = 0; i < attrs.length; i++)
				{
					// Values of exactly 1024 characters pass, and 1025 rejects the whole query
					// before the entity facade is reached. length() counts UTF-16 code units, so a
					// value containing supplementary characters hits the limit with fewer visible
					// characters.
					if (attrs[i].getValue() != null && attrs[i].getValue().length() > 1024)
					{
						throw new IllegalQuerySyntaxException(
								"Attribute values in match template cannot exceed 1024 characters.");
					}
				}
			}


			Attribute[] options = (Attribute[]) this.inputObject[2];
			return ServiceLocator.getEntityFacade().queryByExample(this.creds, matchTemplate, returnTemplate, options);
		}
	}

	protected class AddAccessControlsMethodImpl extends ServiceMethod<AccessControl[], AccessControl[]>
	{
		public AddAccessControlsMethodImpl(Credentials creds, AccessControl[] acs, String msg)
		{
			super(creds, acs, msg);
		}

		@Override
		public AccessControl[] doIt() throws Exception
		{
			AccessControl[] acs = this.inputObject;
			// The access-control facade methods take the credentials first, unlike the entity list
			// methods above.
			return ServiceLocator.getEntityFacade().addAccessControls(this.creds, acs);
		}
	}
	
	protected class DeleteAccessControlsMethodImpl extends ServiceMethod<String[], Object>
	{
		public DeleteAccessControlsMethodImpl(Credentials creds, String[] acGUIDs, String msg)
		{
			super(creds, acGUIDs, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			String[] acGUIDs = this.inputObject;
			ServiceLocator.getEntityFacade().deleteAccessControls(this.creds, acGUIDs);
			return null;
		}
	}
	
	protected class UpdateAccessControlsMethodImpl extends ServiceMethod<AccessControl[], Object>
	{
		public UpdateAccessControlsMethodImpl(Credentials creds, AccessControl[] acs, String msg)
		{
			super(creds, acs, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			AccessControl[] acs = this.inputObject;
			ServiceLocator.getEntityFacade().updateAccessControls(this.creds, acs);
			return null;
		}
	}
	
	protected class GetAccessControlsMethodImpl extends ServiceMethod<Attribute[], AccessControl[]>
	{
		public GetAccessControlsMethodImpl(Credentials creds, Attribute[] conditions, String msg)
		{
			super(creds, conditions, msg);
		}

		@Override
		public AccessControl[] doIt() throws Exception
		{
			Attribute[] conditions = this.inputObject;
			return ServiceLocator.getEntityFacade().getAccessControls(this.creds, conditions);
		}
	}
	
	protected class ChangePasswordMethodImpl extends ServiceMethod<String, Object>
	{
		public ChangePasswordMethodImpl(Credentials creds, String hashedPassword, String msg)
		{
			super(creds, hashedPassword, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			// The value is forwarded unchanged. No hashing or checking of the password happens in
			// this layer.
			String hashedPassword = this.inputObject;
			ServiceLocator.getSystemFacade().changePassword(this.creds, hashedPassword);
			return null;
		}
	}
	
	/**
	 * This extends the raw base type. referenceTime is kept in its own field because the base
	 * class carries a single input object, and it is passed to the facade unchanged, even when
	 * null.
	 */
	protected class AddEventsMethodImpl extends ServiceMethod
	{
		private Long referenceTime;

		public AddEventsMethodImpl(Credentials creds, Event[] events, Long referenceTime, String msg)
		{
			super(creds, events, msg);
			this.referenceTime = referenceTime;
		}

		@Override
		public Object doIt() throws Exception
		{
			Event[] events = (Event[]) this.inputObject;
			ServiceLocator.getSystemFacade().addEvents(this.creds, events, this.referenceTime);
			return null;
		}
	}
	
	/**
	 * This extends the raw base type. The report name is the single input object.
	 */
	protected class RegenerateReportMethodImpl extends ServiceMethod
	{
		public RegenerateReportMethodImpl(Credentials creds, String reportName, String msg)
		{
			super(creds, reportName, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			String reportName = (String) this.inputObject;
			ServiceLocator.getSystemFacade().regenerateReport(this.creds, reportName);
			return null;
		}
	}
	
	protected class GenerateReportMethodImpl extends ServiceMethod<ReportConfiguration, Entity>
	{
		public GenerateReportMethodImpl(Credentials creds, ReportConfiguration config, String msg)
		{
			super(creds, config, msg);
		}

		@Override
		public Entity doIt() throws Exception
		{
			ReportConfiguration config = this.inputObject;
			return ServiceLocator.getSystemFacade().generateReport(this.creds, config);
		}
	}

	/**
	 * Indicates that a set of LDAP Objects have changed.
	 *
	 * @param objectsChanged Entities identifying the changed LDAP objects
	 *
	 * @param credentials the credentials
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */
	
	@WebMethod
	@WebResult(name = "return")
	public void handleLDAPObjectChanges( Credentials credentials, Entity[]objectsChanged ) throws RemoteException, EspException {
		// The delegate is built and invoked in one expression. Nothing is returned.
		new HandleLDAPObjectChangesMethodImpl( credentials, objectsChanged, "handleLDAPObjectChanges" ).invokeServiceMethod();
	}
	protected class HandleLDAPObjectChangesMethodImpl extends ServiceMethod<Entity[], Object>
	{
		public HandleLDAPObjectChangesMethodImpl(Credentials creds, Entity[] objectsChanged, String msg)
		{
			super(creds, objectsChanged, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			Entity[] objectsChanged = this.inputObject;
			ServiceLocator.getSystemFacade().handleLDAPObjectChanges( this.creds, objectsChanged );
			return null;
		}
	}
	
	/**
	 * Synchronizes the identity mappings with the supplied uuids.
	 *
	 * @param credentials the Credentials
	 *
	 * @param mappingUuids the uuids of mappings to synchronize
	 *
	 * @param options optional attributes which control behavior during synchronization
	 *
	 * @throws EspException if there is some error during the operation
	 *
	 */
	@WebMethod
	@WebResult(name = "return")
	public void synchronizeIdentityMappings( Credentials credentials, String[] mappingUuids, Attribute[] options ) throws EspException, RemoteException {
		// The order is fixed: doIt reads the mapping uuids from index 0 and the options from index
		// 1.
		Object[] params = new Object[] { mappingUuids, options };
		new SynchronizeIdentityMappingsMethodImpl( credentials, params, "synchronizeIdentityMappings" ).invokeServiceMethod();
	}
	protected class SynchronizeIdentityMappingsMethodImpl extends ServiceMethod<Object[], Object>
	{
		public SynchronizeIdentityMappingsMethodImpl(Credentials creds, Object[] params, String msg)
		{
			super(creds, params, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			// A null params array falls through to the exception below.
			Object[] params = this.inputObject;

			// The public synchronizeIdentityMappings method always builds a two-element array, so
			// this branch only matters for other code that constructs this class directly. Only
			// the array's shape is enforced; either element may be null, as the exception message
			// says.
			if ( params != null && params.length == 2 ) {
				String[] mappingUuids = (String[]) params[0];
				Attribute[] options = (Attribute[]) params[1];
				ServiceLocator.getSystemFacade().synchronizeIdentityMappings( this.creds, mappingUuids, options );
			} else {
				throw new IllegalArgumentException( "Both mappings and options parameters must be supplied, even if they are null.");
			}
			return null;
		}
	}
	
	/**
	 * This method can return null when the facade returns no collection. The other
	 * collection-returning endpoints always call toArray on the result instead.
	 */
	@WebMethod
	@WebResult(name = "return")
	public Entity[] createAssetsWithData( Credentials creds, Entity[] entities ) throws EspException, RemoteException
	{
		CreateAssetsWithDataMethodImpl impl = new CreateAssetsWithDataMethodImpl( creds, entities, "createAssetsWithData" );
		return impl.invokeServiceMethod();
	}

	protected class CreateAssetsWithDataMethodImpl extends ServiceMethod<Entity[], Entity[]>
	{
		public CreateAssetsWithDataMethodImpl( Credentials creds, Entity[] assets, String msg)
		{
			super( creds, assets, msg);
		}

		@Override
		public Entity[] doIt() throws Exception
		{
			// The list is a fixed-size view over the request array, with the same rules as in
			// AddEntitiesMethodImpl.
			Collection<Entity> assetCollection = Arrays.asList(this.inputObject);
			// The facade receives a fixed-size view over the request array and returns a new
			// collection, which may be null.
			Collection<Entity> resultCollection = ServiceLocator.getEntityFacade().createAssetsWithData( assetCollection, this.creds );
			Entity[] results = null;
			
			// A null collection from the facade becomes a null result rather than an empty array.
			// An empty collection becomes a zero-length array.
			if ( resultCollection != null ) {
				// With a zero-length argument, toArray allocates a new Entity array sized to the
				// collection. For example, three results give a length-3 array.
				results = resultCollection.toArray( new Entity[0] );
			}
			return results;
		}
	}
}
