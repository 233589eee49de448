package dalveza.esp.dto;

import java.io.Serializable;

/**
 * Base of the objects that travel through the service interface.
 */
public abstract class DTO implements Serializable
{
	private static final long serialVersionUID = 1L;
}
