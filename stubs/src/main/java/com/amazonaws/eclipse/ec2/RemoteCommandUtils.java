// Stand-in for the cloud toolkit (not rebuilt): only the members the plugins call; it contacts no network address.
package com.amazonaws.eclipse.ec2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.amazonaws.ec2.model.RunningInstance;

/**
 * The toolkit's scp and ssh to an instance. Here the instance is the fake cloud's: a copy stores the
 * file under its remote path, and a command is journalled and answered as a reachable instance
 * does when it prints nothing (exit code 0, no output). The command parts that change the files are
 * carried out on the stored files: unzip and rm -rf; and the agent's Deploy answers, on stderr, the
 * symbolic name and version in the manifest of what it deploys, as the agent does.
 */
public class RemoteCommandUtils {
    private static final Pattern UNZIP = Pattern.compile("/usr/bin/unzip -o -q (\\S+) -d (\\S+)");
    private static final Pattern RM = Pattern.compile("rm -rf (.+)");
    private static final Pattern DEPLOY = Pattern.compile("com\\.velrerix\\.server\\.agent\\.Deploy file:(\\S+)");

    public void copyRemoteFile(String localFile, String remoteFile, RunningInstance instance) throws RemoteFileCopyException {
        try {
            instance.getFiles().put(remoteFile, Files.readAllBytes(new File(localFile).toPath()));
            instance.getJournal().add("scp " + new File(localFile).getName() + " -> " + remoteFile);
        } catch (IOException e) {
            throw new RemoteFileCopyException("Unable to copy " + localFile + " to " + remoteFile, e);
        }
    }

    public List<ShellCommandResults> executeRemoteCommand(String command, RunningInstance instance) throws ShellCommandException {
        instance.getJournal().add("ssh " + command);
        Map<String, byte[]> files = instance.getFiles();
        String errorOutput = "";
        // The toolkit runs the whole command over ssh. Here only the parts split at " | " or "; "
        // that match unzip, rm -rf or Deploy change the stored files, and all else is only
        // journalled.
        for (String part : command.split(" \\| |; ")) {
            Matcher m;
            if ((m = UNZIP.matcher(part)).find()) {
                unzip(files.get(m.group(1)), m.group(2), files);
            } else if ((m = RM.matcher(part)).matches()) {
                for (String path : m.group(1).trim().split(" ")) {
                    String prefix = path.endsWith("/*") ? path.substring(0, path.length() - 1) : path;
                    files.keySet().removeIf(p -> p.equals(prefix) || p.startsWith(prefix.endsWith("/") ? prefix : prefix + "/"));
                }
            } else if ((m = DEPLOY.matcher(part)).find()) {
                errorOutput = identity(files, m.group(1));
            }
        }
        return Collections.singletonList(new ShellCommandResults("", errorOutput, 0));
    }

    private static void unzip(byte[] zip, String dir, Map<String, byte[]> files) {
        // An archive never copied unpacks nothing and still gives exit code 0, where unzip itself
        // exits with an error.
        if (zip == null) {
            return;
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                in.transferTo(content);
                files.put(dir + "/" + e.getName(), content.toByteArray());
            }
        } catch (IOException e) {
            // a broken archive unpacks nothing, as unzip does
        }
    }

    /** "symbolicName version" from the manifest of a deployed folder or jar. */
    private static String identity(Map<String, byte[]> files, String path) {
        byte[] manifest = files.get(path + "/META-INF/MANIFEST.MF");
        if (manifest == null && files.containsKey(path)) {
            Map<String, byte[]> entries = new java.util.HashMap<String, byte[]>();
            unzip(files.get(path), "", entries);
            manifest = entries.get("/META-INF/MANIFEST.MF");
        }
        if (manifest == null) {
            return "";
        }
        try {
            Attributes a = new Manifest(new ByteArrayInputStream(manifest)).getMainAttributes();
            return a.getValue("Bundle-SymbolicName") + " " + a.getValue("Bundle-Version");
        } catch (IOException e) {
            return "";
        }
    }
}
