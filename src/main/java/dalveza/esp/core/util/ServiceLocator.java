package dalveza.esp.core.util;

import dalveza.esp.core.facade.DomainFacade;
import dalveza.esp.core.facade.EntityFacade;
import dalveza.esp.core.facade.SystemFacade;

/**
 * Hands out the one instance of each facade.
 */
public class ServiceLocator
{
	private static final SystemFacade systemFacade = new SystemFacade();
	private static final EntityFacade entityFacade = new EntityFacade();
	private static final DomainFacade domainFacade = new DomainFacade();

	/**
	 * Returns the system facade.
	 */
	public static SystemFacade getSystemFacade()
	{
		return systemFacade;
	}

	/**
	 * Returns the entity facade.
	 */
	public static EntityFacade getEntityFacade()
	{
		return entityFacade;
	}

	/**
	 * Returns the domain facade.
	 */
	public static DomainFacade getDomainFacade()
	{
		return domainFacade;
	}
}
