package dalveza.esp.core.service;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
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

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The web methods of the core service, so that a JAX-WS client can use them as its port type.
 */
@WebService(targetNamespace = "http://dalveza.com/service/core",
		name = "Core")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface CoreServiceIF
{
	/**
	 * The web method getDomains.
	 */
	@WebMethod
	@WebResult(name = "return")
	Domain[] getDomains(Credentials creds, String[] names) throws EspException, RemoteException;

	/**
	 * The web method addEntities.
	 */
	@WebMethod
	@WebResult(name = "return")
	Entity[] addEntities(Credentials creds, Entity[] entities) throws EspException, RemoteException;

	/**
	 * The web method deleteEntities.
	 */
	@WebMethod
	void deleteEntities(Credentials creds, Entity[] entities) throws EspException, RemoteException;

	/**
	 * The web method deleteAttributesFromEntities.
	 */
	@WebMethod
	void deleteAttributesFromEntities(Credentials creds, Entity[] entities) throws EspException, RemoteException;

	/**
	 * The web method deleteAttributesFromEntitiesEx.
	 */
	@WebMethod
	Attribute[] deleteAttributesFromEntitiesEx(Credentials creds, Entity[] entities) throws EspException, RemoteException;

	/**
	 * The web method updateEntities.
	 */
	@WebMethod
	void updateEntities(Credentials creds, Entity[] entities) throws EspException, RemoteException;

	/**
	 * The web method updateEntitiesEx.
	 */
	@WebMethod
	Attribute[] updateEntitiesEx(Credentials creds, Entity[] entities) throws EspException, RemoteException;

	/**
	 * The web method prepareToAddAssets.
	 */
	@WebMethod
	@WebResult(name = "return")
	Entity[] prepareToAddAssets(Credentials creds, Entity[] entities) throws EspException, RemoteException;

	/**
	 * The web method abortAddAssets.
	 */
	@WebMethod
	void abortAddAssets(Credentials creds, Entity[] entities) throws EspException, RemoteException;

	/**
	 * The web method login.
	 */
	@WebMethod
	@WebResult(name = "return")
	String login(Credentials creds, LoginSession clientInfo) throws EspException, RemoteException;

	/**
	 * The web method logout.
	 */
	@WebMethod
	void logout(Credentials creds) throws EspException, RemoteException;

	/**
	 * The web method forceLogouts.
	 */
	@WebMethod
	void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException, RemoteException;

	/**
	 * The web method getLoginSessions.
	 */
	@WebMethod
	@WebResult(name = "return")
	LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws EspException, RemoteException;

	/**
	 * The web method getCascadedPermissionSet.
	 */
	@WebMethod
	@WebResult(name = "return")
	Entity getCascadedPermissionSet(Credentials creds, String permSetDefname) throws EspException, RemoteException;

	/**
	 * The web method changePassword.
	 */
	@WebMethod
	void changePassword(Credentials creds, String hashedPassword) throws EspException, RemoteException;

	/**
	 * The web method getChanges.
	 */
	@WebMethod
	@WebResult(name = "return")
	Change[] getChanges(Credentials creds, Attribute[] options) throws EspException, RemoteException;

	/**
	 * The web method deleteChanges.
	 */
	@WebMethod
	void deleteChanges(Credentials creds, Attribute[] options) throws EspException, RemoteException;

	/**
	 * The web method cleanDatabase.
	 */
	@WebMethod
	void cleanDatabase(Credentials creds) throws EspException, RemoteException;

	/**
	 * The web method seatCount.
	 */
	@WebMethod
	@WebResult(name = "return")
	Integer seatCount(Credentials creds) throws EspException, RemoteException;

	/**
	 * The web method getServerInfo.
	 */
	@WebMethod
	@WebResult(name = "return")
	Attribute[] getServerInfo(Credentials creds) throws EspException, RemoteException;

	/**
	 * The web method queryForEntities.
	 */
	@WebMethod
	@WebResult(name = "return")
	Entity[] queryForEntities(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options) throws EspException, RemoteException;

	/**
	 * The web method queryForGuids.
	 */
	@WebMethod
	@WebResult(name = "return")
	String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException, RemoteException;

	/**
	 * The web method queryForCount.
	 */
	@WebMethod
	@WebResult(name = "return")
	long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException, RemoteException;

	/**
	 * The web method queryByExample.
	 */
	@WebMethod
	@WebResult(name = "return")
	Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options) throws EspException, RemoteException;

	/**
	 * The web method addAccessControls.
	 */
	@WebMethod
	@WebResult(name = "return")
	AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs) throws EspException, RemoteException;

	/**
	 * The web method deleteAccessControls.
	 */
	@WebMethod
	void deleteAccessControls(Credentials creds, String[] acGUIDs) throws EspException, RemoteException;

	/**
	 * The web method updateAccessControls.
	 */
	@WebMethod
	void updateAccessControls(Credentials creds, AccessControl[] acs) throws EspException, RemoteException;

	/**
	 * The web method getAccessControls.
	 */
	@WebMethod
	@WebResult(name = "return")
	AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions) throws EspException, RemoteException;

	/**
	 * The web method createIdentityMappings.
	 */
	@WebMethod
	@WebResult(name = "return")
	IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings) throws EspException, RemoteException;

	/**
	 * The web method createIdentityService.
	 */
	@WebMethod
	@WebResult(name = "return")
	IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException;

	/**
	 * The web method deleteIdentityMappings.
	 */
	@WebMethod
	void deleteIdentityMappings(Credentials creds, String[] mappingUuids) throws EspException, RemoteException;

	/**
	 * The web method deleteIdentityService.
	 */
	@WebMethod
	void deleteIdentityService(Credentials creds, String serviceUuid) throws EspException, RemoteException;

	/**
	 * The web method getIdentityMappingsForService.
	 */
	@WebMethod
	@WebResult(name = "return")
	IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid) throws EspException, RemoteException;

	/**
	 * The web method getIdentityServiceDescription.
	 */
	@WebMethod
	@WebResult(name = "return")
	IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) throws EspException, RemoteException;

	/**
	 * The web method queryIdentityService.
	 */
	@WebMethod
	@WebResult(name = "return")
	IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs) throws EspException, RemoteException;

	/**
	 * The web method updateIdentityMapping.
	 */
	@WebMethod
	void updateIdentityMapping(Credentials creds, IdentityMapping mapping) throws EspException, RemoteException;

	/**
	 * The web method updateIdentityService.
	 */
	@WebMethod
	void updateIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException;

	/**
	 * The web method addEvents.
	 */
	@WebMethod
	void addEvents(Credentials creds, Event[] events, Long referenceTime) throws EspException, RemoteException;

	/**
	 * The web method regenerateReport.
	 */
	@WebMethod
	void regenerateReport(Credentials creds, String reportName) throws EspException, RemoteException;

	/**
	 * The web method generateReport.
	 */
	@WebMethod
	Entity generateReport(Credentials creds, ReportConfiguration config) throws EspException, RemoteException;

	/**
	 * The web method updateWorkgroupsFromMappings.
	 */
	@WebMethod
	@WebResult(name = "return")
	Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException;

	/**
	 * The web method checkUserName.
	 */
	@WebMethod
	@WebResult(name = "return")
	String checkUserName(Credentials creds) throws EspException, RemoteException;

	/**
	 * The web method handleLDAPObjectChanges.
	 */
	@WebMethod
	@WebResult(name = "return")
	void handleLDAPObjectChanges(Credentials credentials, Entity[]objectsChanged) throws RemoteException, EspException;

	/**
	 * The web method synchronizeIdentityMappings.
	 */
	@WebMethod
	@WebResult(name = "return")
	void synchronizeIdentityMappings(Credentials credentials, String[] mappingUuids, Attribute[] options) throws EspException, RemoteException;

	/**
	 * The web method createAssetsWithData.
	 */
	@WebMethod
	@WebResult(name = "return")
	Entity[] createAssetsWithData(Credentials creds, Entity[] entities) throws EspException, RemoteException;
}
