package dalveza.esp.core.identity.state;

import dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF;
import dalveza.esp.dto.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The work of one directory sync: the data each transaction builder appended, in order, the
 * results of executed transactions, the deferred-work flag and the timer that limits a sync.
 */
public class DirectorySyncTransactionData
{
	// the longest time, in milliseconds, a sync may take before work is deferred
	private static final String OPTION_MAX_DURATION = "esp.sync.maxDuration";

	private final Map<DirectorySyncTransactionType, Object> dataByType = new HashMap<DirectorySyncTransactionType, Object>();
	private final Map<DirectorySyncTransactionType, Object> resultsByType = new HashMap<DirectorySyncTransactionType, Object>();
	private final List<DirectorySyncTransactionType> typeOrder = new ArrayList<DirectorySyncTransactionType>();
	private final Map<DirectorySyncTransactionType, DirectorySyncTransactionBuilderIF> builderByType =
		new HashMap<DirectorySyncTransactionType, DirectorySyncTransactionBuilderIF>();
	private boolean deferredWork = false;
	private boolean checkForGlobalUserDeletions = false;
	private final WorkDeferralTimer workDeferralTimer;

	/**
	 * Creates empty transaction data and starts its timer; the maximum duration comes from the
	 * option esp.sync.maxDuration (milliseconds), no limit without it.
	 */
	public DirectorySyncTransactionData(Attribute[] options)
	{
		long maximumDuration = WorkDeferralTimer.NO_LIMIT;
		if (null != options)
		{
			for (Attribute option : options)
			{
				if (null != option && OPTION_MAX_DURATION.equals(option.getName()) && null != option.getValue())
				{
					maximumDuration = Long.parseLong(option.getValue().trim());
				}
			}
		}
		workDeferralTimer = new WorkDeferralTimer(maximumDuration);
	}

	/**
	 * Stores the data of a transaction and the builder that executes it, at position order of the
	 * execution order (-1 = at the end). Data appended again for the same type replaces the
	 * earlier data and takes the new position.
	 */
	public void appendData(DirectorySyncTransactionType type, Object data, int order, DirectorySyncTransactionBuilderIF builder)
	{
		typeOrder.remove(type);
		if (order < 0 || order > typeOrder.size())
		{
			typeOrder.add(type);
		}
		else
		{
			typeOrder.add(order, type);
		}
		dataByType.put(type, data);
		builderByType.put(type, builder);
	}

	/**
	 * Returns the data appended for the type, null when there is none.
	 */
	public Object getData(DirectorySyncTransactionType type)
	{
		return dataByType.get(type);
	}

	/**
	 * Returns the builders of the appended transactions in execution order.
	 */
	public List<DirectorySyncTransactionBuilderIF> getBuildersInOrder()
	{
		List<DirectorySyncTransactionBuilderIF> builders = new ArrayList<DirectorySyncTransactionBuilderIF>();
		for (DirectorySyncTransactionType type : typeOrder)
		{
			builders.add(builderByType.get(type));
		}
		return builders;
	}

	/**
	 * Returns the results an executed transaction of the type left, null when there are none.
	 */
	public Object getResults(DirectorySyncTransactionType type)
	{
		return resultsByType.get(type);
	}

	/**
	 * Stores the results of an executed transaction for the ones executed after it.
	 */
	public void setResults(DirectorySyncTransactionType type, Object results)
	{
		resultsByType.put(type, results);
	}

	/**
	 * Returns true when some work was left for a later sync.
	 */
	public boolean hasDeferredWork()
	{
		return deferredWork;
	}

	/**
	 * Records that some work was left for a later sync.
	 */
	public void setHasDeferredWork()
	{
		deferredWork = true;
	}

	/**
	 * Returns true when the sync also checks the directory for users of no workgroup.
	 */
	public boolean isCheckForGlobalUserDeletions()
	{
		return checkForGlobalUserDeletions;
	}

	/**
	 * Sets whether the sync also checks the directory for users of no workgroup.
	 */
	public void setCheckForGlobalUserDeletions(boolean checkForGlobalUserDeletions)
	{
		this.checkForGlobalUserDeletions = checkForGlobalUserDeletions;
	}

	/**
	 * Returns the timer started with this data.
	 */
	public WorkDeferralTimer getWorkDeferralTimer()
	{
		return workDeferralTimer;
	}

	/**
	 * Measures the time since a sync started against its maximum duration.
	 */
	public static class WorkDeferralTimer
	{
		// maximum duration meaning no limit
		static final long NO_LIMIT = -1;

		private final long startTime;
		private final long maximumDuration;

		// starts a timer with the maximum duration in milliseconds (NO_LIMIT for none)
		WorkDeferralTimer(long maximumDurationInMillis)
		{
			startTime = System.currentTimeMillis();
			maximumDuration = maximumDurationInMillis;
		}

		/**
		 * Returns the milliseconds since the timer started.
		 */
		public long getCurrentOperationTime()
		{
			return System.currentTimeMillis() - startTime;
		}

		/**
		 * Returns the maximum duration in milliseconds, -1 when there is none.
		 */
		public long getMaximumDurationInMillis()
		{
			return maximumDuration;
		}

		/**
		 * Returns true when there is a limit and more time than it has passed.
		 */
		public boolean isInOvertime()
		{
			return maximumDuration >= 0 && getCurrentOperationTime() > maximumDuration;
		}
	}
}
