package dalveza.esp.state;

/**
 * The access states of the server.
 */
public enum State
{
	Started, Standby
}
