package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.exception.EspException;

/**
 * One kind of directory sync work: it reads the sync state into transaction data, then carries
 * that data out.
 */
public interface DirectorySyncTransactionBuilderIF
{
	/**
	 * Returns the type under which this builder appends its data.
	 */
	DirectorySyncTransactionType getTransactionType();

	/**
	 * Reads the mapping state and appends this builder's data, if any, to the transaction data.
	 */
	void buildTransactionData(DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException;

	/**
	 * Carries out the data this builder appended.
	 */
	void executeTransaction(DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException;
}
