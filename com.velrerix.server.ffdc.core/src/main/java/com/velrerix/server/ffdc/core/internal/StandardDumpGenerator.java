package com.velrerix.server.ffdc.core.internal;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.serviceability.ffdc.DumpExtension;
import com.velrerix.server.serviceability.ffdc.DumpGenerator;
import com.velrerix.server.serviceability.ffdc.DumpWriter;
import com.velrerix.server.serviceability.ffdc.NonNull;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

/**
 * Writes a dump file for a failure, made of a header, the optional cause and one section per
 * registered extension.
 */
public class StandardDumpGenerator implements DumpGenerator
{
	/** The date format used for the dump file name. */
	private final DateFormat fileNameDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	/** The date format. */
	private final DateFormat dateFormat;

	/** The time format. */
	private final DateFormat timeFormat;

	/** The Constant LOG_SERVICE. */
	private static final LogService LOG_SERVICE = LogServiceFactory.getLogService();

	/** This dumpDir to use. */
	private final String dumpDir;

	/** This is the list of dump extensions. */
	private final Set<DumpExtension> dumpExtensions;

	/**
	 * Constructor.
	 * 
	 * @param bootstrapConfiguration the bootstrap configuration.
	 * @param dumpExtensions      the dump extensions.
	 */
	public StandardDumpGenerator(final BootstrapConfiguration bootstrapConfiguration,
			final Set<DumpExtension> dumpExtensions)
	{
		// The dump directory is resolved, and created if needed, at construction, so a bad
		// configuration fails here rather than at dump time.
		this(dumpExtensions, lookupDumpDir(bootstrapConfiguration));
	}

	/**
	 * Constructor.
	 * 
	 * @param dumpDir the dumpDir to use
	 * @param dumpExtensions the dump extensions to use.
	 */
	public StandardDumpGenerator(final Set<DumpExtension> dumpExtensions, final String dumpDir)
	{
		this.dumpDir = dumpDir;
		this.dateFormat = DateFormat.getDateInstance();
		this.timeFormat = DateFormat.getTimeInstance(DateFormat.LONG);
		this.dumpExtensions = dumpExtensions;
	}

	/**
	 * Look up the dump dir.
	 * 
	 * @param configuration the bootstrap configuration
	 *
	 * @return the dump directory.
	 */
	private static String lookupDumpDir(final BootstrapConfiguration configuration)
	{
		// Lookup the dump dir location.
		if (configuration.getDumpDirectory() == null)
		{
			LOG_SERVICE.log(FFDCLogEvent.FAILED_TO_LOCATE_DUMP_DIRECTORY,
					configuration.getDumpDirectory());

			throw new FatalDumpException("Dump directory is null");
		}

		File result = new File(configuration.getDumpDirectory());
		// The exists check comes first because mkdirs returns false for a directory that is
		// already there.
		if (!result.exists() && !result.mkdirs())
		{
			throw new FatalDumpException("Dump directory [" + result
					+ "] does not exist and could not be created.");
		}
		try
		{
			// A canonical path keeps the stored directory absolute, unaffected by later
			// working-directory changes.
			return result.getCanonicalPath();
		}
		catch (IOException e)
		{
			LOG_SERVICE.log(FFDCLogEvent.FAILED_TO_LOCATE_DUMP_DIRECTORY, e, result);

			throw new FatalDumpException("Failed to get canonical path for dump directory [" + result
					+ "]", e);
		}
	}

	/**
	 * Get the crash date.
	 * 
	 * @return the crash date.
	 */
	protected Date crashDate()
	{
		// Protected so subclasses can supply a fixed date, which fixes the file name and header
		// values.
		return new Date();
	}

	/**
	 * This method writes the exception cause to the writer.
	 * 
	 * @param writer the writer.
	 * @param cause the cause.
	 */
	public void writeCause(final @NonNull DumpWriter writer, final Throwable cause)
	{
		// A null cause writes no Exception section.
		if (cause != null)
		{
			writer.startSection("Exception").scalar("Cause", cause);

			Tracer tracer = TracerFactory.createTracer(getClass());
			tracer.traceError("Exception trace - ", cause);
		}
	}

	/**
	 * This method gets the dump directory.
	 * 
	 * @return the dump directory.
	 */
	private String getDumpDirectory()
	{
		try
		{
			// Look up the dump dir location.
			if (this.dumpDir == null)
			{
				throw new FatalDumpException("Unspecified dump directory - FFDC failed");
			}

			// This avoids a doubled separator when the configured path already ends with one.
			if (this.dumpDir.endsWith(File.separator))
			{
				return this.dumpDir;
			}

			return this.dumpDir + File.separator;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// When the directory is null, the exception above is caught and the dump file lands in the
		// working directory under a bare timestamp name.
		return "";
	}

	/**
	 * @param cause the cause of the dump, may be null
	 */
	public final void createDumpFile(final Throwable cause)
	{
		// Create dump file.
		try
		{
			// Dump header.
			final Date crashDate = crashDate();

			// For a directory "/d/", this gives "/d/" plus the formatted timestamp plus ".dump".
			String dumpFilename = getDumpDirectory() + fileNameDateFormat.format(crashDate) + ".dump";
			Writer writer = createWriter(dumpFilename);

			// Use JSON writer for the storage of the dump file.
			JSONDumpWriter dumpWriter = new JSONDumpWriter();
			// Each writeXXX() method should start with a startSection() call with an appropriate
			// title.
			writeFileHeader(dumpWriter, crashDate);

			// Write the cause if applicable.
			writeCause(dumpWriter, cause);

			// Write all known extensions.
			writeExtensions(dumpWriter);

			// Dump the writer to the external writer.
			dumpWriter.write(writer);

			writer.flush();
			writer.close();
			// Logged only after the file is closed, so the message appears only for a fully
			// written dump.
			LOG_SERVICE.log(FFDCLogEvent.DUMP_FILE_WRITTEN, cause, dumpFilename);

		}
		catch (IOException ioe)
		{
			try
			{
				// If tracing itself fails, the original IOException is printed to stderr instead.
				Tracer tracer = TracerFactory.createTracer(getClass());
				tracer.traceError("Failed to create dump file.", ioe);
			}
			catch (Exception e)
			{
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * @param dumpFilename the name of the dump file
	 * @return a writer for the dump file
	 * @throws IOException if the file cannot be opened
	 */
	protected Writer createWriter(final String dumpFilename) throws IOException
	{
		return new FileWriter(dumpFilename);
	}

	/**
	 * @param dumpWriter the dump writer.
	 * @param crashDate the crashDate.
	 * @throws IOException
	 */
	protected void writeFileHeader(final DumpWriter dumpWriter, final Date crashDate) throws IOException
	{
		dumpWriter.startSection("File Header").scalar("Date", dateFormat.format(crashDate))
				.scalar("Time", timeFormat.format(crashDate.getTime()))
				.scalar("Thread Name", Thread.currentThread().getName())
				.scalar("Server Version", "1.0.0")
				.scalar("No of contributing subsystems", dumpExtensions.size()).end();
	}

	/**
	 * Write the extensions.
	 * 
	 * @param dw the dump writer.
	 */
	protected void writeExtensions(final DumpWriter dw)
	{
		for (DumpExtension ext : dumpExtensions)
		{
			final String subsystemName = ext.getName();
			// The section opens before the extension runs, so whatever it writes lands under its
			// own subsystem title.
			DumpWriter.SectionWriter sw = dw.startSection("Subsystem '" + subsystemName + "'");
			try
			{
				ext.dump(sw);
			}
			catch (Throwable t)
			{
				try
				{
					// an exception occurred while trying to get this extension's info, report it in
					// current section
					String msg = "Exception encountered during dumping of subsystem '" + subsystemName
							+ "'";

					Tracer tracer = TracerFactory.createTracer(getClass());
					tracer.traceError(msg, t);

					dw.startSection(msg)
							.scalar("Exception message", t.getMessage()).scalar("Exception cause", t);
				}
				catch (Exception e)
				{
					// If reporting fails too, the extension's own failure still reaches stderr.
					t.printStackTrace();
				}
			}
		}
	}
}
