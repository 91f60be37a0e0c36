/*
 * Exercises the assembled server end to end. It copies target/server into a temporary home,
 * rewrites its ports to free ones, and adds a failing bundle to the deployer subsystem and
 * applications to pickup/. It then runs bin/startup.sh as a child process and polls the log, the
 * dump directory and HTTP paths while WARs and a PAR are added and removed. It drives the Deployer
 * and SystemDumpControl MBeans over JMX. The process is stopped in a finally block, and the
 * collected responses, the log and both dumps are asserted only afterwards.
 */
package com.velrerix.server.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * Starts the assembled server in a temporary home, with a second bundle in a subsystem whose Spring context fails once
 * the system and concurrent dump extensions are there, and a bundle in the pickup directory, and reads its log and
 * dump; deploys and undeploys a bundle over JMX.
 */
public class ServerStartTest {

    /**
     * Most polling loops below have no limit of their own. The 240000 ms timeout ends the test if
     * a condition never holds.
     */
    @Test(timeout = 240000)
    public void serverStartsAndDumpsAFailedSubsystemContext() throws Exception {
        Path home = Files.createTempDirectory("server");
        Path assembled = Paths.get("target", "server");
        // Copies the assembled server path by path, skipping serviceability and work, so no log,
        // trace or dump from an earlier run is read.
        try (Stream<Path> paths = Files.walk(assembled)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (path.startsWith(assembled.resolve("serviceability")) || path.startsWith(assembled.resolve("work"))) {
                    continue;
                }
                Path target = home.resolve(assembled.relativize(path).toString());
                // Files.walk visits a directory before its contents, so each target directory
                // exists before any file is copied into it.
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        Path config = home.resolve("config/server.config");
        // Every occurrence of 2401 in server.config is replaced by a free port.
        write(config, read(config).replace("2401", Integer.toString(freePort())));
        // The servlet container's HTTP port: the user's tomcat.config overrides the bundle's default (8080).
        int httpPort = freePort();
        try (JarFile tomcat = new JarFile(home.resolve("repository/bundles/subsystems/com.velrerix.server.servlet/com.velrerix.server.servlet.tomcat-1.0.0.jar").toFile())) {
            Path tomcatConfig = home.resolve("config/tomcat.config");
            // Copies the bundle's own tomcat.config out of the jar into config/. Files.copy with
            // no options fails if config/tomcat.config already exists, so the assembled server
            // must not contain one.
            Files.copy(tomcat.getInputStream(tomcat.getEntry("META-INF/tomcat.config")), tomcatConfig);
            write(tomcatConfig, read(tomcatConfig).replace("8080", Integer.toString(httpPort)));
        }
        // A second bundle of the deployer subsystem, so that its failure is the subsystem's. The profile's wait, which
        // ends at the first failed bundle, leaves the deployer out.
        Path deployer = home.resolve("repository/bundles/subsystems/com.velrerix.server.deployer");
        // Inserts a bundle element for test.failing just before the subsystem's closing tag. The
        // log is later expected to mention test.failing.
        write(deployer.resolve("subsystem.xml"), read(deployer.resolve("subsystem.xml")).replace("</subsystem>", "<bundle symbolic-name=\"test.failing\"/></subsystem>"));
        writeFailingBundle(deployer.resolve("failing.jar").toFile());
        // Both files are in pickup/ before the start. early.war has no Web-ContextPath, so it is
        // requested under /early, its file name.
        writeBundle(home.resolve("pickup/picked.jar"), "test.picked");
        writeWar(home.resolve("pickup/early.war"), null);

        // Running the script through sh means it needs no execute permission. stdout and stderr
        // both go to console.out, which no check reads.
        ProcessBuilder builder = new ProcessBuilder("sh", home.resolve("bin/startup.sh").toString());
        int jmxPort = freePort();
        // The JMX helpers connect to this port, which the start script receives in JMX_PORT.
        builder.environment().put("JMX_PORT", Integer.toString(jmxPort));
        builder.redirectErrorStream(true).redirectOutput(home.resolve("console.out").toFile());
        Process server = builder.start();
        Path log = home.resolve("serviceability/logs/log.log");
        File dumps = home.resolve("serviceability/dump").toFile();
        // Results are collected into these variables and asserted only after the server is
        // stopped. greeting holds the controller's answer, then index.html before and after the
        // PAR is deleted.
        String root = null;
        String early = null;
        String[] picked = new String[2];
        String shop = null;
        String[] greeting = new String[3];
        try {
            // Waits until the log holds all five codes and at least one dump exists, or stops as
            // soon as KB0002E appears. read returns "" until the log exists, and dumps.list() is
            // null until the directory does. Each pass first fails the test if the process has
            // exited.
            while (!(read(log).contains("KE0002I") && read(log).contains("PR0002I") && read(log).contains("SV0001I") && read(log).contains("WE0003I") && read(log).contains("DE0013I") && dumps.list() != null && dumps.list().length > 0) && !read(log).contains("KB0002E")) {
                assertTrue("server exited", server.isAlive());
                Thread.sleep(500);
            }
            Thread.sleep(1000);
            root = get(httpPort, "/");
            // A WAR left in pickup/ is deployed during the start, once the profile has started the web subsystem.
            for (int i = 0; i < 50 && !(early = get(httpPort, "/early/hello")).startsWith("200"); i++) {
                Thread.sleep(200);
            }
            // A WAR dropped into pickup/ answers under its file name, and no longer once it is deleted.
            Path war = Files.move(writeWar(home.resolve("hello.war"), null), home.resolve("pickup/hello.war"));
            while (!(picked[0] = get(httpPort, "/hello/hello")).startsWith("200")) {
                Thread.sleep(200);
            }
            picked[1] = get(httpPort, "/hello/index.html");
            Files.delete(war);
            // Polls until the servlet answers 404. The index page is then expected to be gone too,
            // so the whole application has been removed.
            while (!"404".equals(get(httpPort, "/hello/hello"))) {
                Thread.sleep(200);
            }
            assertEquals("404", get(httpPort, "/hello/index.html"));
            // A web module with a top-level WEB-INF is refused; a PAR's web module answers with its file and, through its
            // dispatcher servlet, its controller calling the PAR's service bundle, and neither once the PAR is deleted.
            Files.move(Files.write(home.resolve("bad.jar"), webModule(true)), home.resolve("pickup/bad.jar"));
            Path par = Files.move(writePar(home.resolve("greeting.par")), home.resolve("pickup/greeting.par"));
            while (!(greeting[0] = get(httpPort, "/greeting/hello.htm")).startsWith("200")) {
                Thread.sleep(200);
            }
            // index.html is served from the web module's MODULE-INF. After the PAR is deleted, the
            // same request is expected to return 404.
            greeting[1] = get(httpPort, "/greeting/index.html");
            Files.delete(par);
            while (!"404".equals(get(httpPort, "/greeting/hello.htm"))) {
                Thread.sleep(200);
            }
            greeting[2] = get(httpPort, "/greeting/index.html");
            // Runs after the PAR is gone and leaves a second hello.war deployed at /shop.
            deployAndUndeployOverJmx(jmxPort, home);
            // The WAR deployed over JMX answers under its Web-ContextPath, /shop, not under its
            // file name.
            shop = get(httpPort, "/shop/hello");
            generateDumpOverJmx(jmxPort);
            // Waits until the requested dump joins the one written during the start, giving two
            // files.
            while (dumps.list().length < 2) {
                Thread.sleep(200);
            }
        } finally {
            // destroy then waitFor makes sure the process has ended before the log is read. It
            // runs even when an assertion inside the try fails.
            server.destroy();
            server.waitFor();
        }
        String logText = read(log);
        assertTrue(logText, logText.contains("KB0001I") && logText.contains("KE0001I"));
        assertFalse(logText, logText.contains("KB0002E"));
        assertTrue(logText, logText.contains("test.failing"));
        assertTrue(logText, logText.contains("PR0001I kernel") && logText.contains("PR0002I kernel"));
        // The profile's servlet subsystem: Tomcat answers on the configured port (no context at the root).
        assertTrue(logText, logText.contains("SV0001I Catalina") && logText.contains("port=" + httpPort));
        assertEquals("404", root);
        assertEquals("200 hello from the war", early);
        assertEquals("200 hello from the war", picked[0]);
        assertEquals("200 <html>index</html>", picked[1]);
        // The servlet's trace line goes to its application's trace (the valve names the application).
        assertTrue(read(home.resolve("serviceability/trace/hello-0.0.0/trace.log")).contains("System.out INFO hello servlet ran"));
        assertEquals("[200 Hello, web, 200 <html>greeting</html>, 404]", Arrays.toString(greeting));
        assertTrue(logText, logText.contains("WE0003I Web") && logText.contains("DE0010I greeting 1.0.0") && logText.contains("DE0012I greeting 1.0.0"));
        assertTrue(logText, logText.matches("(?s).*DE0011E file:\\S*/pickup/bad.jar Web module \\S* uses invalid format: 'WEB-INF' must reside under '/MODULE-INF'.*"));
        // Deployed through the Deployer MBean, the WAR answers under its Web-ContextPath.
        assertEquals("200 hello from the war", shop);
        assertTrue(logText, logText.contains("DE0010I test.picked 1.0.0") && logText.contains("DE0013I"));
        assertTrue(logText, logText.contains("DE0010I test.deployed 1.0.0") && logText.contains("DE0012I test.deployed 1.0.0"));
        assertTrue(read(home.resolve("serviceability/trace/trace.log")).contains("deployed bean ran"));
        File[] dumpFiles = dumps.listFiles();
        // Sorted by path. The test expects the dump written on the failure during the start to
        // come first and the dump requested over JMX to come second.
        Arrays.sort(dumpFiles);
        String dump = read(dumpFiles[0].toPath());
        // The failure dump must be one brace-delimited object holding the file header, then the
        // exception, then the system subsystem's section.
        assertTrue(dump, dump.matches("(?s)\\{.*\"File Header\".*\"Exception\".*\"Subsystem 'com.velrerix.server.system'\".*\\}\\s*"));
        // The concurrent subsystem's section: every thread with its state, stack and thread locals, then the deadlocks
        // and the application contexts' service dependency waits.
        int at = dump.indexOf("\"Subsystem 'com.velrerix.server.concurrent'\": {");
        for (String part : new String[] { "\"threads\": [", "\"state\": \"RUNNABLE\"", "\"stack-trace\": [", "\"thread-locals\": [",
            "\"deadlocks\": []", "\"application-context-dependency-waits\": [" }) {
            at = at < 0 ? -1 : dump.indexOf(part, at);
            assertTrue(part + " in " + dump, at >= 0);
        }
        String requested = read(dumpFiles[1].toPath());
        assertTrue(requested, requested.contains("\"File Header\"") && requested.contains("\"Subsystem 'com.velrerix.server.system'\""));
        // The requested dump was not caused by an exception, so it must have neither an Exception
        // section nor a dumping error.
        assertFalse(requested, requested.contains("\"Exception\"") || requested.contains("Exception encountered during dumping"));
        // The system section: class paths, memory pools, then each subsystem with its state and bundles.
        assertTrue(requested, requested.matches("(?s).*\"Classpath\".*\"Memory Pools\".*\"Subsystem registry\": \\[.*"
            + "\"name\": \"com.velrerix.server.deployer\",\\s*\"state\": \"\\w+\",\\s*\"subsystem bundles\": \\[\\s*\"com.velrerix.server.deployer.*"));
        // The servlet section must list a context at /shop, the WAR deployed over JMX and still
        // running when the dump was requested.
        assertTrue(requested, requested.matches("(?s).*\"Subsystem 'com.velrerix.server.servlet'\".*\"context #\\d+\": \"/shop .*"));
        // Each collector's count and time under keys of their own.
        assertTrue(requested, requested.matches("(?s).*\"Garbage Collection Information\": \\[\\s*\\{\\s*\"[^\"]+ Collection Count\": \\d+,\\s*\"[^\"]+ Collection Time\": \\d+.*"));
    }

    /**
     * Waits for the SystemDumpControl MBean on the start script's JMX port and invokes its generateDump.
     */
    private static void generateDumpOverJmx(int port) throws Exception {
        ObjectName control = new ObjectName("com.velrerix.server:type=SystemDumpControl");
        // The usual RMI connector address for a JMX agent registered as jmxrmi on the given local
        // port.
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"))) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // The MBean can be registered later than the connector becomes reachable, so the loop
            // polls until it is there.
            while (!connection.isRegistered(control)) {
                Thread.sleep(200);
            }
            // generateDump takes no arguments, so null params and signature are passed.
            connection.invoke(control, "generateDump", null, null);
        }
    }

    /**
     * Once the pickup directory's applications are deployed, deploys a bundle whose Spring context prints a line, and
     * undeploys it, through the Deployer MBean.
     */
    private static void deployAndUndeployOverJmx(int port, Path home) throws Exception {
        Path jar = writeBundle(home.resolve("deployed.jar"), "test.deployed");
        ObjectName recoveryMonitor = new ObjectName("com.velrerix.server:type=RecoveryMonitor");
        ObjectName deployer = new ObjectName("com.velrerix.server:type=Deployer");
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"))) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // The || short-circuits, so RecoveryComplete is read only once the MBean is
            // registered.
            while (!connection.isRegistered(recoveryMonitor) || !(Boolean) connection.getAttribute(recoveryMonitor, "RecoveryComplete")) {
                Thread.sleep(200);
            }
            // deploy takes the jar's file URI as a String. The CompositeData it returns is
            // expected to hold the symbolic name and version test.deployed 1.0.0.
            CompositeData identity = (CompositeData) connection.invoke(deployer, "deploy", new Object[] { jar.toUri().toString() },
                new String[] { String.class.getName() });
            assertEquals("test.deployed 1.0.0", identity.get("symbolicName") + " " + identity.get("version"));
            // undeploy takes the symbolic name and version as two Strings, matching the identity
            // just returned.
            connection.invoke(deployer, "undeploy", new Object[] { "test.deployed", "1.0.0" }, new String[] { String.class.getName(),
                String.class.getName() });
            // home/hello.war was moved into pickup/ and deleted earlier, so this writes a new WAR
            // there, now with Web-ContextPath /shop, and leaves it deployed.
            connection.invoke(deployer, "deploy", new Object[] { writeWar(home.resolve("hello.war"), "/shop").toUri().toString() },
                new String[] { String.class.getName() });
        }
    }

    /** Returns the request's status, followed by the body if it is 200. */
    private static String get(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // getResponseCode sends the request. Any other status, such as 404, is returned as its
        // digits alone.
        if (connection.getResponseCode() != 200) {
            return Integer.toString(connection.getResponseCode());
        }
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
            // With \A as the delimiter, next() returns the whole body as one token. An empty body
            // makes next() throw NoSuchElementException.
            return "200 " + body.useDelimiter("\\A").next();
        }
    }

    /**
     * A plain WAR: a servlet at /hello in WEB-INF/classes using a helper jar in WEB-INF/lib, a web.xml and an
     * index.html.
     */
    private static Path writeWar(Path war, String contextPath) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // With a null contextPath the header is left out, and the WAR is reached under its file
        // name.
        if (contextPath != null) {
            manifest.getMainAttributes().putValue("Web-ContextPath", contextPath);
        }
        // The helper jar is built in memory and stored as an entry of the WAR.
        java.io.ByteArrayOutputStream helper = new java.io.ByteArrayOutputStream();
        try (JarOutputStream lib = new JarOutputStream(helper)) {
            // Class files are read from target/test-classes, so the test classes must be compiled
            // before this test runs.
            putEntry(lib, "test/helper/Greeting.class", Files.readAllBytes(Paths.get("target/test-classes/test/helper/Greeting.class")));
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(war.toFile()), manifest)) {
            putEntry(out, "WEB-INF/classes/test/web/HelloServlet.class", Files.readAllBytes(Paths.get("target/test-classes/test/web/HelloServlet.class")));
            putEntry(out, "WEB-INF/lib/helper.jar", helper.toByteArray());
            // The web.xml maps test.web.HelloServlet to /hello only. index.html has no mapping.
            putEntry(out, "WEB-INF/web.xml", ("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"><servlet><servlet-name>hello</servlet-name>"
                + "<servlet-class>test.web.HelloServlet</servlet-class></servlet><servlet-mapping><servlet-name>hello</servlet-name>"
                + "<url-pattern>/hello</url-pattern></servlet-mapping></web-app>").getBytes(StandardCharsets.UTF_8));
            putEntry(out, "index.html", "<html>index</html>".getBytes(StandardCharsets.UTF_8));
        }
        return war;
    }

    /** A PAR: a service bundle publishing a Greeter and a web module (Module-Type: Web) whose controller calls it. */
    private static Path writePar(Path par) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // These are expected back in the log as greeting 1.0.0, and as the application part of the
        // web application id.
        manifest.getMainAttributes().putValue("Application-SymbolicName", "greeting");
        manifest.getMainAttributes().putValue("Application-Version", "1.0.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(par.toFile()), manifest)) {
            // The service bundle exports test.greeting and publishes its StandardGreeter bean as a
            // Greeter service.
            putEntry(out, "greeting.service.jar", module(new String[] { "Bundle-SymbolicName", "greeting.service", "Export-Package", "test.greeting" },
                "<bean id=\"greeter\" class=\"test.greeting.internal.StandardGreeter\"/><osgi:service ref=\"greeter\" interface=\"test.greeting.Greeter\"/>",
                "test/greeting/Greeter.class", "test/greeting/internal/StandardGreeter.class"));
            putEntry(out, "greeting.web.jar", webModule(false));
        }
        return par;
    }

    /** The web module at /greeting: its controller at /hello.htm, its index.html under MODULE-INF (or, if bad, a top-level WEB-INF). */
    private static byte[] webModule(boolean bad) throws IOException {
        // Context path /greeting. It imports the Greeter package plus the Spring stereotype, web
        // bind annotation and servlet HTTP packages. In the bad case, WEB-INF/web.xml gets the
        // same greeting HTML, since module writes that HTML into every non-class entry.
        return module(new String[] { "Bundle-SymbolicName", "greeting.web", "Module-Type", "Web", "Web-ContextPath", "/greeting", "Import-Package",
            "test.greeting,org.springframework.stereotype,org.springframework.web.bind.annotation,javax.servlet.http" },
            "<osgi:reference id=\"greeter\" interface=\"test.greeting.Greeter\"/><bean class=\"test.greeting.web.GreetingController\">"
                + "<constructor-arg ref=\"greeter\"/></bean>", "test/greeting/web/GreetingController.class", bad ? "WEB-INF/web.xml" : "MODULE-INF/index.html");
    }

    /** A bundle with the headers (name, value, ...), a Spring context of the beans, the test classes named, and an HTML file if named. */
    private static byte[] module(String[] headers, String beans, String... entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0");
        // headers holds name/value pairs, so its length must be even; an odd length ends in
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            manifest.getMainAttributes().putValue(headers[i], headers[i + 1]);
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            // Every module gets META-INF/spring/context.xml declaring the beans and osgi
            // namespaces, with the given beans inside.
            putEntry(out, "META-INF/spring/context.xml", ("<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:osgi=\"http://www.springframework.org/schema/osgi\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
                + " http://www.springframework.org/schema/beans/spring-beans.xsd http://www.springframework.org/schema/osgi"
                + " http://www.springframework.org/schema/osgi/spring-osgi.xsd\">" + beans + "</beans>").getBytes(StandardCharsets.UTF_8));
            for (String entry : entries) {
                // .class entries are read from target/test-classes at the same relative path.
                // Every other entry gets the fixed greeting HTML.
                putEntry(out, entry, entry.endsWith(".class") ? Files.readAllBytes(Paths.get("target/test-classes", entry))
                    : "<html>greeting</html>".getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static void putEntry(JarOutputStream jar, String name, byte[] content) throws IOException {
        // The entry is left open; the next putNextEntry, or closing the stream, closes it.
        jar.putNextEntry(new JarEntry(name));
        jar.write(content);
    }

    /** A bundle whose Spring context prints a line. */
    private static Path writeBundle(Path jar, String symbolicName) throws IOException {
        // The context calls println on the System.out field through MethodInvokingFactoryBean, and
        // the test later looks for the printed line in trace.log. Import-Package gives the bundle
        // access to those factory bean classes.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName);
        manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0");
        manifest.getMainAttributes().putValue("Import-Package", "org.springframework.beans.factory.config");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest)) {
            out.putNextEntry(new JarEntry("META-INF/spring/context.xml"));
            out.write(("<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
                + "<bean class=\"org.springframework.beans.factory.config.MethodInvokingFactoryBean\">"
                + "<property name=\"targetObject\"><bean class=\"org.springframework.beans.factory.config.FieldRetrievingFactoryBean\">"
                + "<property name=\"staticField\" value=\"java.lang.System.out\"/></bean></property>"
                + "<property name=\"targetMethod\" value=\"println\"/><property name=\"arguments\" value=\"deployed bean ran\"/>"
                + "</bean></beans>").getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    /**
     * A bundle with no Bundle-Version. Its context references two DumpExtension services, by the
     * bean names systemDumpExtension and concurrentDumpExtension, and declares a bean of class
     * test.NoSuchClass.
     */
    private static void writeFailingBundle(File jar) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", "test.failing");
        attributes.putValue("Import-Package", "com.velrerix.server.serviceability.ffdc");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("META-INF/spring/context.xml"));
            out.write(("<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:osgi=\"http://www.springframework.org/schema/osgi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
                + " http://www.springframework.org/schema/osgi http://www.springframework.org/schema/osgi/spring-osgi.xsd\">"
                + "<osgi:reference id=\"dumpExtension\" interface=\"com.velrerix.server.serviceability.ffdc.DumpExtension\" bean-name=\"systemDumpExtension\"/>"
                + "<osgi:reference id=\"threadDump\" interface=\"com.velrerix.server.serviceability.ffdc.DumpExtension\" bean-name=\"concurrentDumpExtension\"/>"
                + "<bean class=\"test.NoSuchClass\"/></beans>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port. The socket is closed before the number is
        // returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void write(Path path, String text) throws IOException {
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path path) throws IOException {
        // A missing file reads as "", so the polling loops can start before the server has created
        // its log.
        return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
    }
}
