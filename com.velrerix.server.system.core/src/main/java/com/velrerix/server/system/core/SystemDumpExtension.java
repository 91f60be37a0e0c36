/*
 * Collects a diagnostic snapshot of the running server and writes it through the DumpWriter
 * section API. It covers operating system figures, OSGi framework properties with per-bundle
 * package wiring, environment variables, JVM and specification identity, runtime arguments and
 * sorted system properties, class paths, memory pools, garbage collector statistics and the
 * kernel's subsystem registry. dump is the entry point and calls the section methods in a fixed
 * order on the same SectionWriter, so their entries appear in that order. Nested writers are
 * obtained from a parent through map or list and, in most places, closed with end once filled.
 * Data comes from the java.lang.management MXBeans and the framework's PlatformAdmin service.
 */
package com.velrerix.server.system.core;

import com.velrerix.server.kernel.core.BundleDescriptor;
import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.kernel.core.SubsystemRegistry;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.serviceability.ffdc.DumpExtension;
import com.velrerix.server.serviceability.ffdc.DumpWriter;
import com.velrerix.server.serviceability.ffdc.DumpWriter.ListWriter;
import com.velrerix.server.serviceability.ffdc.DumpWriter.MapWriter;
import com.velrerix.server.serviceability.ffdc.DumpWriter.SectionWriter;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Implements DumpExtension through dump and getName; both fields are final and no values are
 * cached, so each dump reads fresh values.
 */
public class SystemDumpExtension implements DumpExtension {

	/**
	 * Supplies the system BundleContext, read only by dumpEquinoxInfo.
	 */
	private final OsgiFramework osgiFramework;
	/**
	 * Source of the subsystems listed by dumpKernelInformation, its only reader.
	 */
	private final SubsystemRegistry subsystemRegistry;

	/**
	 * Both collaborators are stored as given with no null check, so a null one fails only when the
	 * section that uses it is dumped.
	 */
	public SystemDumpExtension(SubsystemRegistry subsystemRegistry, OsgiFramework osgiFramework) {
		this.osgiFramework = osgiFramework;
		this.subsystemRegistry = subsystemRegistry;
	}

	public void dumpOperatingSystemInfo(SectionWriter sectionWriter) {

		java.lang.management.OperatingSystemMXBean operatingSystemMXBean = java.lang.management.ManagementFactory
			.getOperatingSystemMXBean();

		// Runs only on a VM whose platform bean implements
		// com.sun.management.OperatingSystemMXBean; on any other the cast throws
		// ClassCastException and the rest of the dump is not written.
		com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) operatingSystemMXBean;
		// Values are raw numbers from the bean, with memory and swap sizes in bytes and process
		// CPU time in nanoseconds, written as consecutive scalars on the section itself rather
		// than in a submap.
		sectionWriter.scalar("OS Name", operatingSystemMXBean.getName())
					.scalar("Architecture", operatingSystemMXBean.getArch())
					.scalar("Version", operatingSystemMXBean.getVersion()).scalar("Processors",
					operatingSystemMXBean.getAvailableProcessors()).scalar("Committed Virtual Memory Size",
					sunOs.getCommittedVirtualMemorySize()).scalar("Free Physical Memory",
					sunOs.getFreePhysicalMemorySize()).scalar("Free Swap Space", sunOs.getFreeSwapSpaceSize()).scalar(
					"Process CPU Time", sunOs.getProcessCpuTime()).scalar("Total Physical Memory Size",
					sunOs.getTotalPhysicalMemorySize()).scalar("Total Swap Space Size", sunOs.getTotalSwapSpaceSize());
	}

	public void dumpEnvironmentVariables(SectionWriter sectionWriter) {
		MapWriter map = sectionWriter.map("Environment Variables");
		// Entries follow the map order of System.getenv, which is unspecified, unlike the system
		// properties later, which are sorted.
		for (Map.Entry<String, String> environment : System.getenv().entrySet()) {
			map.scalar(environment.getKey(), environment.getValue());
		}
	}

	public void dumpEquinoxInfo(SectionWriter sectionWriter) {
		BundleContext bc = this.osgiFramework.getBundleContext();
		// The PlatformAdmin service supplies the resolver state used for each bundle's exported
		// and visible packages; it is released in the finally block so the service is given back
		// even if writing throws.
		ServiceReference serviceRef = bc.getServiceReference(PlatformAdmin.class.getName());
		final PlatformAdmin platformAdmin = (PlatformAdmin) bc.getService(serviceRef);
		try {
			MapWriter equinoxInformation = sectionWriter.map("Equinox Information");
			// Framework properties are read through the context; a property that is not set comes
			// back as null and is passed to scalar as is.
			equinoxInformation.scalar("Boot delegation", bc.getProperty("org.osgi.framework.bootdelegation")).scalar(
				"Execution Environment", bc.getProperty("org.osgi.framework.executionenvironment")).scalar(
				"System Packages", bc.getProperty("org.osgi.framework.system.packages")).scalar("Language",
				bc.getProperty("org.osgi.framework.language"));

			ListWriter bundlesWriter = equinoxInformation.list("Bundles");
			// Each bundle gets its own map in the Bundles list, opened here and ended right after
			// dumpBundleInformation so the next bundle starts a fresh entry.
			for (Bundle bundle : bc.getBundles()) {
				MapWriter bundleWriter = bundlesWriter.map();
				dumpBundleInformation(bundleWriter, bundle, platformAdmin);
				bundleWriter.end();
			}
			// Vendor and version are written after the Bundles list, so they follow it within the
			// Equinox Information map.
			equinoxInformation.scalar("Vendor", bc.getProperty("org.osgi.framework.vendor")).scalar("Version",
				bc.getProperty("org.osgi.framework.version"));
			equinoxInformation.end();
		}
		finally {
			bc.ungetService(serviceRef);
		}
	}

	/**
	 * The nested generic type records where this writer sits: a map in a list in a map in the
	 * section.
	 */
	private void dumpBundleInformation(MapWriter<ListWriter<MapWriter<SectionWriter>>> bundleWriter, Bundle bundle,
		PlatformAdmin platformAdmin) {
		bundleWriter.scalar("ID", bundle.getBundleId());
		bundleWriter.scalar("Bundle symbolic name", bundle.getSymbolicName());
		bundleWriter.scalar("Bundle Version", bundle.getHeaders().get("Bundle-Version"));
		bundleWriter.scalar("Location", bundle.getLocation());
		bundleWriter.scalar("State", getState(bundle));
		bundleWriter.scalar("Services in use", bundle.getServicesInUse());
		bundleWriter.scalar("Registered services", bundle.getRegisteredServices());

		// Passing false asks PlatformAdmin for the non-mutable resolver state; the description is
		// then looked up by the bundle's id.
		BundleDescription bundleDescription = platformAdmin.getState(false).getBundle(bundle.getBundleId());

		ListWriter exportedPackagesWriter = bundleWriter.list("Exported packages");
		ExportPackageDescription[] exportedPackages = bundleDescription.getExportPackages();
		// A null array still leaves an empty Exported packages list, because the list is opened
		// before the check and ended after it.
		if (exportedPackages != null) {
			for (ExportPackageDescription exportedPackage : exportedPackages) {
				MapWriter exportedPackageWriter = exportedPackagesWriter.map();
				dumpExportedPackage(exportedPackageWriter, exportedPackage);
				exportedPackageWriter.end();
			}
		}
		exportedPackagesWriter.end();

		ListWriter visiblePackagesWriter = bundleWriter.list("Visible packages");
		// The state helper works out which exported packages the bundle can see; each is written
		// with its supplier's id, which matches an ID entry in the Bundles list.
		ExportPackageDescription[] visiblePackages = platformAdmin.getStateHelper().getVisiblePackages(bundleDescription);
		if (visiblePackages != null) {
			for (ExportPackageDescription visiblePackage : visiblePackages) {
				MapWriter visiblePackageWriter = visiblePackagesWriter.map();
				dumpVisiblePackage(visiblePackageWriter, visiblePackage);
				visiblePackageWriter.end();
			}
		}
		visiblePackagesWriter.end();

		// Every manifest header is copied with its key cast to String; Bundle-Version was already
		// written above, so its value appears twice.
		Dictionary headers = bundle.getHeaders();
		MapWriter manifestWriter = bundleWriter.map("Manifest");
		for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			Object value = headers.get(key);
			manifestWriter.scalar((String) key, value);
		}
		manifestWriter.end();
	}

	private void dumpExportedPackage(
		MapWriter<ListWriter<MapWriter<ListWriter<MapWriter<SectionWriter>>>>> exportedPackageWriter,
		ExportPackageDescription exportedPackage) {
		exportedPackageWriter.scalar("Package name", exportedPackage.getName());
		exportedPackageWriter.scalar("Version", exportedPackage.getVersion());
	}

	private void dumpVisiblePackage(
		MapWriter<ListWriter<MapWriter<ListWriter<MapWriter<SectionWriter>>>>> visiblePackageWriter,
		ExportPackageDescription visiblePackage) {
		visiblePackageWriter.scalar("Package name", visiblePackage.getName());
		visiblePackageWriter.scalar("Version", visiblePackage.getVersion());
		// getSupplier is the description of the exporting bundle, so this id points back to that
		// bundle's entry.
		visiblePackageWriter.scalar("Supplier bundle ID", visiblePackage.getSupplier().getBundleId());
	}

	public void dumpJavaVMInfo(DumpWriter.SectionWriter sectionWriter) {
		// Each scalar fetches the RuntimeMXBean again; ManagementFactory returns the platform
		// bean, so all values come from the same source.
		sectionWriter.scalar("VM Name", ManagementFactory.getRuntimeMXBean().getVmName()).scalar("VM Vendor",
			ManagementFactory.getRuntimeMXBean().getVmVendor()).scalar("VM Version",
			ManagementFactory.getRuntimeMXBean().getVmVersion()).scalar("MSpec Version",
			ManagementFactory.getRuntimeMXBean().getManagementSpecVersion());
	}

	/**
	 * Reports the JVM specification name, vendor and version, kept apart from the implementation
	 * values of dumpJavaVMInfo.
	 */
	public void dumpSpecInfo(DumpWriter.SectionWriter sectionWriter) {
		sectionWriter.scalar("Spec Name", ManagementFactory.getRuntimeMXBean().getSpecName()).scalar("Spec Vendor",
			ManagementFactory.getRuntimeMXBean().getSpecVendor()).scalar("Spec Version",
			ManagementFactory.getRuntimeMXBean().getSpecVersion());
	}

	public void dumpGeneralRuntimeInfo(DumpWriter.SectionWriter section) {

		ListWriter sectionList = section.list("General Runtime Information");
		MapWriter map = sectionList.map();
		// Runtime values go into a single map inside a list; Start Time is milliseconds since the
		// epoch and Uptime is milliseconds since the VM started.
		map.scalar("Input Arguments", ManagementFactory.getRuntimeMXBean().getInputArguments());
		map.scalar("Name", ManagementFactory.getRuntimeMXBean().getName());
		map.scalar("Start Time", ManagementFactory.getRuntimeMXBean().getStartTime());
		map.scalar("Uptime", ManagementFactory.getRuntimeMXBean().getUptime());

		// Copying into a TreeMap sorts properties by key, for example file.encoding before
		// java.version before os.name.
		Map<String, String> props = new TreeMap<String, String>(ManagementFactory.getRuntimeMXBean()
			.getSystemProperties());

		// System Properties is opened on the section, not in the list, so it sits beside General
		// Runtime Information rather than inside it.
		MapWriter mapProperties = section.map("System Properties");

		for (Map.Entry<String, String> property : props.entrySet()) {
			mapProperties.scalar(property.getKey(), property.getValue());
		}
	}

	public void dumpClasspathInfo(DumpWriter.SectionWriter sectionWriter) {
		// getBootClassPath throws UnsupportedOperationException when the VM has no boot class
		// path, hence the guard; on such VMs the entry is simply absent.
		if (ManagementFactory.getRuntimeMXBean().isBootClassPathSupported()) {
			sectionWriter.scalar("Boot Classpath", ManagementFactory.getRuntimeMXBean().getBootClassPath());
		}
		// Library Classpath is the native library search path held in java.library.path.
		sectionWriter.scalar(
			"Classpath", ManagementFactory.getRuntimeMXBean().getClassPath()).scalar("Library Classpath",
			ManagementFactory.getRuntimeMXBean().getLibraryPath());
	}

	public void dumpMemoryInfo(DumpWriter.SectionWriter sectionWriter) {
		// Heap and non-heap usage are written as MemoryUsage's toString text, while the pools
		// below are broken into separate numeric fields.
		sectionWriter.scalar("Heap Memory Usage", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().toString())
					.scalar("Non Heap Usage", ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().toString());

		List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
		MapWriter poolsMap = sectionWriter.map("Memory Pools");

		Iterator<MemoryPoolMXBean> memoryPools = pools.iterator();
		while (memoryPools.hasNext()) {
			MemoryPoolMXBean pool = memoryPools.next();
			// Pools report their peak usage since the VM started or the peak was last reset, not
			// current usage; Max is -1 when the pool has no defined limit.
			MemoryUsage peak = pool.getPeakUsage();

			// Each pool becomes a submap keyed by its name and is ended at once, before the next
			// pool is read.
			poolsMap.map(pool.getName()).scalar("Used", peak.getUsed())
										.scalar("Committed", peak.getCommitted())
										.scalar("Init", peak.getInit())
										.scalar("Max", peak.getMax())
										.end();
		}
		poolsMap.end();
	}

	public void dumpGarbageCollectionInfo(DumpWriter.SectionWriter sectionWriter) {
		List<GarbageCollectorMXBean> gmxbeans = ManagementFactory.getGarbageCollectorMXBeans();

		ListWriter list = sectionWriter.list("Garbage Collection Information");
		Iterator<GarbageCollectorMXBean> g = gmxbeans.iterator();

		while (g.hasNext()) {
			GarbageCollectorMXBean mxbean = g.next();

			// Keys carry the collector name, so a collector named Copy yields Copy Collection
			// Count and Copy Collection Time; time is in milliseconds and either value is -1 when
			// the VM does not report it.
			list.map().scalar(mxbean.getName() + " Collection Count", mxbean.getCollectionCount()).scalar(mxbean.getName() + " Collection Time",
				mxbean.getCollectionTime());

			// Details of the last collection are only available through the Sun-specific MXBean
			com.sun.management.GarbageCollectorMXBean sunbean = (com.sun.management.GarbageCollectorMXBean) mxbean;
			// Null until this collector has run at least once; such collectors get only their count
			// and time entries.
			com.sun.management.GcInfo lastGcInfo = sunbean.getLastGcInfo();
			if (lastGcInfo != null) {
				// Last-collection details go in a map inside a nested list under the collector
				// list.
				MapWriter gcMap = list.list().map();

				// Start and end times are milliseconds since the VM started, not wall-clock times.
				gcMap.scalar("Start time", lastGcInfo.getStartTime());
				gcMap.scalar("Duration", lastGcInfo.getDuration());
				gcMap.scalar("End time", lastGcInfo.getEndTime());
				gcMap.scalar("ID", lastGcInfo.getId());
				
				// Pools are looked up by fixed names; a pool this collector does not report makes
				// get return null, and that null is written for the key. Other values are
				// MemoryUsage objects.
				gcMap.list("Memory usage before").map()
							.scalar("Tenured Gen", lastGcInfo.getMemoryUsageBeforeGc().get("Tenured Gen"))
							.scalar("Eden Space", lastGcInfo.getMemoryUsageBeforeGc().get("Eden Space"))
							.scalar("Perm Gen", lastGcInfo.getMemoryUsageBeforeGc().get("Perm Gen"))
							.scalar("Survivor Space", lastGcInfo.getMemoryUsageBeforeGc().get("Survivor Space"))
							.scalar("Code Cache", lastGcInfo.getMemoryUsageBeforeGc().get("Code Cache"))
							.scalar("Perm Gen [shared-ro]", lastGcInfo.getMemoryUsageBeforeGc().get("Perm Gen [shared-ro]"))
							.scalar("Perm Gen [shared-rw]", lastGcInfo.getMemoryUsageBeforeGc().get("Perm Gen [shared-rw]"));
				
				// Uses the same fixed names as the before snapshot, so the two maps line up key by
				// key.
				gcMap.list("Memory usage after").map()
							.scalar("Tenured Gen", lastGcInfo.getMemoryUsageAfterGc().get("Tenured Gen"))
							.scalar("Eden Space", lastGcInfo.getMemoryUsageAfterGc().get("Eden Space"))
							.scalar("Perm Gen", lastGcInfo.getMemoryUsageAfterGc().get("Perm Gen"))
							.scalar("Survivor Space", lastGcInfo.getMemoryUsageAfterGc().get("Survivor Space"))
							.scalar("Code Cache", lastGcInfo.getMemoryUsageAfterGc().get("Code Cache"))
							.scalar("Perm Gen [shared-ro]", lastGcInfo.getMemoryUsageAfterGc().get("Perm Gen [shared-ro]"))
							.scalar("Perm Gen [shared-rw]", lastGcInfo.getMemoryUsageAfterGc().get("Perm Gen [shared-rw]"));
				
				gcMap.end();

			}
		}
		
		// Ends the collector list once every collector has been written.
		list.end();
	}

	public void dumpKernelInformation(SectionWriter sw) {
		ListWriter subsystemList = sw.list("Subsystem registry");
		for (Subsystem subsystem : this.subsystemRegistry.getSubsystems()) {
			MapWriter subsystemMap = subsystemList.map();

			// A subsystem whose bundle descriptors are null gets an empty map: neither its name
			// nor its state is written.
			if (subsystem.getBundleDescriptors() != null) {
				subsystemMap.scalar("name", subsystem.getName()).scalar("state", subsystem.getState());
				ListWriter mapList = subsystemMap.list("subsystem bundles");
				for (BundleDescriptor bundleDescriptor : subsystem.getBundleDescriptors()) {
					// Bundles are listed by symbolic name only, as plain scalars in the list.
					mapList.scalar(bundleDescriptor.getSymbolicName());
				}
			}
		}
	}

	/**
	 * Turns the OSGi state constant into its name for the State entry; any value outside the six
	 * known constants, such as a combined bit mask, gives UNKNOWN.
	 */
	public static String getState(Bundle b) {
		String bundleState;
		switch (b.getState()) {
			case Bundle.UNINSTALLED:
				bundleState = "UNINSTALLED";
				break;
			case Bundle.INSTALLED:
				bundleState = "INSTALLED";
				break;
			case Bundle.RESOLVED:
				bundleState = "RESOLVED";
				break;
			case Bundle.STARTING:
				bundleState = "STARTING";
				break;
			case Bundle.STOPPING:
				bundleState = "STOPPING";
				break;
			case Bundle.ACTIVE:
				bundleState = "ACTIVE";
				break;
			default:
				bundleState = "UNKNOWN";
				break;
		}

		return bundleState;
	}

	/**
	 * Sections run in this order on the same writer, with environment variables after the Equinox
	 * section. Nothing is caught here, so an exception in one section stops every later section.
	 */
	public void dump(DumpWriter.SectionWriter sw) {
		this.dumpOperatingSystemInfo(sw);
		this.dumpEquinoxInfo(sw);
		this.dumpEnvironmentVariables(sw);
		this.dumpJavaVMInfo(sw);
		this.dumpSpecInfo(sw);
		this.dumpGeneralRuntimeInfo(sw);
		this.dumpClasspathInfo(sw);
		this.dumpMemoryInfo(sw);
		this.dumpGarbageCollectionInfo(sw);
		this.dumpKernelInformation(sw);
	}

	public String getName() {
		// Strips the package tail, so com.velrerix.server.system.core.SystemDumpExtension
		// yields "com.velrerix.server.system". If the class is renamed or moved, nothing
		// matches and the full canonical name is returned.
		return this.getClass().getCanonicalName().replace(".core.SystemDumpExtension", "");
	}

}
