package com.velrerix.server.serviceability.output.internal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * Standard rollover policy implementation.
 * </p>
 * 
 */
class StandardRolloverPolicy implements RolloverPolicy {

	/**
	 * Timestamp format.
	 */
	private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("-yyyy-MM-dd_HH-mm-ss");

	/**
	 * Maximum file size before rollover.
	 */
	private final long maximumFileSize;

	/**
	 * Rollover time interval.
	 */
	private final RolloverTimeInterval rolloverTimeInterval;

	/**
	 * Timestamp for the start of the rollover time interval.
	 */
	private volatile Calendar startTime;

	/**
	 * <p>
	 * Construct a rollover policy with the given maximum file size for
	 * triggering rolls.
	 * </p>
	 * 
	 * 
	 * @param maximumFileSize
	 *            files will be rolled when they reach this maximum file size
	 */
	StandardRolloverPolicy(long maximumFileSize) {
		this(maximumFileSize, RolloverTimeInterval.NEVER);
	}

	/**
	 * <p>
	 * Construct a rollover policy with the given rollover time interval.
	 * </p>
	 * 
	 * @param rolloverTimeInterval
	 *            the rollover time interval which triggers file rollover
	 */
	StandardRolloverPolicy(RolloverTimeInterval rolloverTimeInterval) {
		// -1 switches off size-based rollover, since isRolloverRequired only checks the size when
		// maximumFileSize is above zero.
		this(-1, rolloverTimeInterval);
	}

	/**
	 * <p>
	 * Construct a rollover policy with the given maximum file size and rollover
	 * time interval.
	 * </p>
	 * 
	 * @param maximumFileSize
	 *            files will be rolled when they reach this maximum file size
	 * @param rolloverTimeInterval
	 *            the rollover time interval which triggers file rollover
	 */
	StandardRolloverPolicy(long maximumFileSize, RolloverTimeInterval rolloverTimeInterval) {
		super();

		this.maximumFileSize = maximumFileSize;
		this.rolloverTimeInterval = rolloverTimeInterval;
		this.startTime = Calendar.getInstance();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.velrerix.server.serviceability.output.internal.RolloverPolicy#getRolloverIdentifier()
	 */
	public String getRolloverIdentifier() {
		return DATE_FORMAT.format(new Date());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.velrerix.server.serviceability.output.internal.RolloverPolicy#isRolloverRequired(long)
	 */
	@Override
	public boolean isRolloverRequired(long numberOfCharsOutput) {
		boolean rolloverRequired; 
		
		// The size is checked first. With a maximum of zero or less, only the time interval can
		// trigger a roll.
		if (maximumFileSize > 0 && numberOfCharsOutput >= maximumFileSize) {
			rolloverRequired = true;
		} else {
			rolloverRequired = isTimeBasedRolloverRequired();
		}		
				
		// The interval restarts on every roll, including size-triggered ones, so later time checks
		// compare against the moment of the last roll.
		if (rolloverRequired) {
			startTime = Calendar.getInstance();
		}
			
		return rolloverRequired;
	}

	private boolean isTimeBasedRolloverRequired() {
		Calendar currentTime = Calendar.getInstance();
		long start;
		long current;
		
		// Only the single calendar field for the interval is compared, not the elapsed time. With
		// MINUTES, a start at 10:15:59 and a check at 10:16:00 give 15 and 16, so it rolls after
		// one second. NEVER or any other value falls to the default and never rolls by time.
		switch (rolloverTimeInterval) {
		case SECONDS:
			start = startTime.get(Calendar.SECOND);
			current = currentTime.get(Calendar.SECOND);
			break;
		case MINUTES:
			start = startTime.get(Calendar.MINUTE);
			current = currentTime.get(Calendar.MINUTE);
			break;
		case HOURS:
			start = startTime.get(Calendar.HOUR);
			current = currentTime.get(Calendar.HOUR);
			break;
		case DAYS:
			start = startTime.get(Calendar.DAY_OF_MONTH);
			current = currentTime.get(Calendar.DAY_OF_MONTH);
			break;
		case WEEKS:
			start = startTime.get(Calendar.WEEK_OF_YEAR);
			current = currentTime.get(Calendar.WEEK_OF_YEAR);
			break;
		case MONTHS:
			start = startTime.get(Calendar.MONTH);
			current = currentTime.get(Calendar.MONTH);
			break;
		default:
			return false;
		} 		
		
		if (start != current) {
			return true;
		} else {
			return false;
		}
	}

}
