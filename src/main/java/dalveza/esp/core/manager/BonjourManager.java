package dalveza.esp.core.manager;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.JBossPortConfigurator;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Advertises the server as a Bonjour (JmDNS) service.
 */
public class BonjourManager 
{
	public static String DEFAULT_SERVER_NAME = "Universal Type Server";
	public static String SERVICE_TYPE = "_esp._tcp.local.";

	// make this a singleton class
	/** The static instance of the singleton */
	private static BonjourManager instance = new BonjourManager();
	
	private ServiceInfo serviceInfo;
	private JmDNS jmdns;

	/**
	 * Return the singleton instance.
	 * @return the BonjourManager
	 */
	public static BonjourManager getInstance()
	{
		return instance;
	}
	   
	/** Creates a new instance of BonjourManager */
	private BonjourManager()
	{
		// set up the service info
		serviceInfo = ServiceInfo.create(SERVICE_TYPE,
				getServiceName(), 
				getPort(), 
				DEFAULT_SERVER_NAME);
	}
	
	/**
	 * Register JmDNS service.
	 */
	public void startUp()
	{
		// hook in the actual advertise preference
		String advertiseValue = new PreferencesManager().getDefaultPreference("server.bonjour.advertise");

		// A missing preference is treated as advertising being off.
		if(advertiseValue == null) {
			CoreServiceLog.info("bonjour service not registered due to preferences");
			return;
		}
		// parseBoolean is true only for "true" in any letter case. Any other value also turns
		// advertising off.
		boolean advertise = Boolean.parseBoolean(advertiseValue);
		if( !advertise) {
			CoreServiceLog.info("bonjour service not registered due to preferences");
			return;
		}

		try 
		{
			// jmdns stays null unless create() succeeds, and shutDown relies on that.
			jmdns = JmDNS.create();
			jmdns.registerService(serviceInfo);
			CoreServiceLog.info("bonjour service registered");
		} 
		catch (IOException ioe) 
		{
			CoreServiceLog.error("bonjour registration failed");
			CoreServiceLog.debug(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Shut down JMDNS service.
	 */
	public void shutDown()
	{
		// nothing was registered if advertising was off or registration failed
		if(jmdns != null) {
			try {
				jmdns.close();
			} catch (IOException ioe) {
				CoreServiceLog.debug(ioe.getMessage(), ioe);
			}
		}
	}

	/**
	 * Get the port.
	 * @return int - port
	 */
	private int getPort() 
	{
		try
		{
			return JBossPortConfigurator.getHttpPort();
		}
		catch(ConfigException e)
		{
			CoreServiceLog.error("BonjourManager error getting port: " + e);
		}
		// When the port cannot be read, -1 is passed on to ServiceInfo.create and the service info
		// is still built.
		return -1;
	}
	
	/**
	 * Get the server name.
	 * @return String - server name
	 */
	private String getServiceName()
	{
		// Falls back to DEFAULT_SERVER_NAME when the name preference is unset.
		String name = new PreferencesManager().getDefaultPreference("server.bonjour.advertise.name");
		if(name == null) {
			name = DEFAULT_SERVER_NAME;
		}
		return name;
	}
}
