/*
 * Builds a small app folder in a temp directory, runs the stub dex task as a child java process
 * with the packaged agent attached, and inspects its console output and the produced classes.dex.
 * The two tests differ only in whether libs holds the distribute jar, which decides whether the
 * agent injects anything.
 */
package com.ixnodor.agent.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Ant build with the packaged agent, the stand-in dex task and the real dx. */
public class AntAgentIT {
    static final File AGENT = new File("target/ixnodor-mobile-obfus-1.0.jar").getAbsoluteFile();
    static final File STUBS = new File("../stubs").getAbsoluteFile();
    static final String DISPATCHER = "Lcom/ixnodor/agent/app/mobile/events/MobileDispatcher;";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An app with its activity compiled for dx (class files up to Java 7). */
    private File project(boolean withDistributeJar) throws Exception {
        File root = tmp.newFolder("app");
        File classes = new File(root, "bin/classes");
        classes.mkdirs();
        String android = new File(android.app.Activity.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // --release 7 produces class files that dx can read; the compiler returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "7", "-nowarn", "-cp", android,
                "-d", classes.getPath(), "../src/test/java/com/example/app/MainActivity.java"));
        new File(root, "libs").mkdirs();
        if (withDistributeJar) {
            // An empty jar is enough here; the agent only checks that the file exists.
            new JarOutputStream(Files.newOutputStream(new File(root, "libs/ixnodor-mobile-distribute-1.0.jar").toPath())).close();
        }
        return root;
    }

    /** Runs the dex and packaging steps as the ant script would, with ANT_OPTS on the java command. */
    private String antBuild(File root) throws Exception {
        String antOpts = "-javaagent:" + AGENT.getPath();
        // Runs DexExecTask.java in source-file mode with the running JDK's java; stderr is merged
        // so the output checks see both streams.
        ProcessBuilder ant = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), antOpts,
                new File(STUBS, "DexExecTask.java").getPath(), STUBS.getPath(), root.getPath()).redirectErrorStream(true);
        ant.environment().put("ANT_OPTS", antOpts);
        Process process = ant.start();
        // Reading the output to its end before waitFor keeps a full pipe from blocking the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(output);
        assertEquals(output, 0, process.waitFor());
        try (ZipFile apk = new ZipFile(new File(root, "bin/app.apk"))) {
            assertTrue(apk.getEntry("classes.dex") != null);
        }
        return output;
    }

    private String dex(File root) throws Exception {
        // ISO-8859-1 maps each byte to one char, so contains can look for type descriptors in the
        // dex's raw string data.
        return new String(Files.readAllBytes(new File(root, "bin/classes.dex").toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void dxRunsWithTheAgentAndInjectsTheAppClasses() throws Exception {
        File root = project(true);
        String output = antBuild(root);
        assertTrue(output, output.contains("setAgent command : " + new File(STUBS, "dx").getPath()));
        // The -1 limit keeps trailing empty pieces, so pieces minus one is the exact count: two
        // occurrences give three pieces and fail.
        assertEquals("dx gets the agent once", 1, output.split("agent start\\.", -1).length - 1);
        assertTrue(output, output.contains("Inject Activity Name : ----------> com/example/app/MainActivity"));
        assertTrue(dex(root).contains(DISPATCHER));
    }

    @Test
    public void withoutTheDistributeJarNothingIsInjected() throws Exception {
        File root = project(false);
        String output = antBuild(root);
        assertTrue(output, output.contains("ixnodor-mobile-distribute-xxx.jar file does not exist, then exit injection."));
        assertFalse(dex(root).contains(DISPATCHER));
        // The activity still reaches the dex, so dx ran, only without injection.
        assertTrue(dex(root).contains("Lcom/example/app/MainActivity;"));
    }
}
