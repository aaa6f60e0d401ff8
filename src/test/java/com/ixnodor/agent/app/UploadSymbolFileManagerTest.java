/*
 * Runs the symbol upload paths against an HTTP server on the loopback address. startServer stores
 * every request body in bodies as an ISO-8859-1 string and answers 200 "ok", and url points the
 * generated ixnodor-mobile.xml configs at that server. Each test lays out an Ant project or Gradle
 * build outputs in a temporary folder and triggers the upload through DexClassAntTransformer,
 * UploadSymbolFileManager or its main in a child JVM. It then checks the recorded multipart bodies
 * and the local.zip written next to the project; assertUploads holds the shared expectation of two
 * posts, the mapping first and the native libraries second.
 */
package com.ixnodor.agent.app;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class UploadSymbolFileManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so binary parts such as the zip survive and
            // can be searched with contains.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1));
            // Content length 2 matches the two-byte "ok" body.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(ISO_8859_1));
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    @After
    public void stopServer() {
        // stop(0) shuts down without waiting for open exchanges.
        server.stop(0);
    }

    private File write(File root, String path, String content) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(ISO_8859_1));
        return file;
    }

    private File config(File root, String path, boolean autoUpload) throws Exception {
        return write(root, path, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ixnodor>\n    <appKey>demo-key</appKey>\n"
                + "    <uploadUrl>" + url + "</uploadUrl>\n    <autoUpload>" + autoUpload + "</autoUpload>\n</ixnodor>\n");
    }

    /** An Ant project: config, manifest, ProGuard mapping and native libraries. */
    private File antProject(boolean autoUpload, String manifestAttributes) throws Exception {
        File root = tmp.newFolder();
        config(root, "assets/ixnodor-mobile.xml", autoUpload);
        write(root, "AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                + manifestAttributes + "/>");
        write(root, "proguard/mapping.txt", "com.example.app.MainActivity -> a.a:\n");
        // Both libraries go in, but assertUploads expects only libfoo.so in the zip, so
        // libIxnodor.so must be left out.
        write(root, "libs/armeabi/libIxnodor.so", "sdk");
        write(root, "libs/armeabi/libfoo.so", "app");
        return root;
    }

    private static String field(String name, String value) {
        // One form field as the upload writes it: header, blank line, value, CRLF. The spacing
        // must match exactly because the bodies are searched with contains.
        return "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    private static List<String> entries(File zip) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            // ZipFile lists entries in the order of its central directory, so the directory entry
            // is expected before the library.
            z.stream().forEach(e -> names.add(e.getName()));
            return names;
        }
    }

    private void assertUploads(String version, File zip) throws Exception {
        // Exactly two posts: the mapping with crash_type 1, then local.zip with crash_type 2, each
        // carrying the same key, os and version fields.
        assertEquals(2, bodies.size());
        for (String body : bodies) {
            assertTrue(body, body.contains(field("app_key", "demo-key")) && body.contains(field("os", "android"))
                    && body.contains(field("app_version", version)));
        }
        // The mapping is sent as mapping.txt with Content-Type:text/plain, written with no space,
        // and with its content unchanged.
        assertTrue(bodies.get(0), bodies.get(0).contains(field("crash_type", "1"))
                && bodies.get(0).contains("filename=\"mapping.txt\"\r\nContent-Type:text/plain\r\n\r\ncom.example.app.MainActivity -> a.a:\n"));
        assertTrue(bodies.get(1), bodies.get(1).contains(field("crash_type", "2")) && bodies.get(1).contains("filename=\"local.zip\""));
        assertEquals(List.of("local/armeabi/", "local/armeabi/libfoo.so"), entries(zip));
    }

    @Test
    public void antPackagingStepUploadsTheSymbolFiles() throws Exception {
        // The manifest's versionName 2.3 is expected to become app_version.
        File root = antProject(true, "android:versionName=\"2.3\"");
        DexClassAntTransformer.setInstrumentationFlag(List.of(new File(root, "bin/classes"),
                write(root, "libs/ixnodor-mobile-distribute-1.0.jar", "jar")));

        // A packaging command, with apk among its arguments and no dx: setAgent must leave it as
        // it is yet still upload, writing local.zip under root/ixnodor.
        List<String> command = new ArrayList<>(List.of("java", "-jar", "package.jar", "apk"));
        DexClassAntTransformer.setAgent(command);

        assertEquals("no agent for a command without dx", List.of("java", "-jar", "package.jar", "apk"), command);
        assertUploads("2.3", new File(root, "ixnodor/local.zip"));
    }

    @Test
    public void antUploadNeedsAutoUploadAndAVersionName() throws Exception {
        // autoUpload false blocks the first run. A manifest with only versionCode blocks the
        // second, whose path also ends with a separator. The server receives nothing.
        UploadSymbolFileManager.executeAntUploadTask(antProject(false, "android:versionName=\"2.3\"").getPath());
        UploadSymbolFileManager.executeAntUploadTask(antProject(true, "android:versionCode=\"3\"").getPath() + File.separator);
        assertEquals(List.of(), bodies);
    }

    @Test
    public void gradleBuildUploadsTheSymbolFiles() throws Exception {
        // With the build folder at tmp/app/build, local.zip is expected in tmp/app/ixnodor, beside
        // the build folder.
        File build = tmp.newFolder("app", "build");
        write(build, "outputs/mapping/release/mapping.txt", "com.example.app.MainActivity -> a.a:\n");
        // The libraries sit deep in the mergeJniLibs output, under lib/armeabi, and the zip still
        // names them local/armeabi.
        write(build, "intermediates/transforms/mergeJniLibs/release/folders/2000/1f/main/lib/armeabi/libIxnodor.so", "sdk");
        write(build, "intermediates/transforms/mergeJniLibs/release/folders/2000/1f/main/lib/armeabi/libfoo.so", "app");
        // Loads the config before the upload. The variant and version come as arguments here, not
        // from a manifest.
        InjectManager.parseAntXml(config(tmp.getRoot(), "ixnodor-mobile.xml", true).getPath());

        UploadSymbolFileManager.executeUploadTask("release", "1.2", build.getPath());

        assertUploads("1.2", new File(build.getParentFile(), "ixnodor/local.zip"));
    }

    @Test
    public void testMainPostsItsFileToTheGivenAddress() throws Exception {
        File dir = tmp.newFolder();
        // Where backslash is not a separator, this is a single file literally named
        // C:\apk\head.jpg inside dir, the child's working directory.
        write(dir, "C:\\apk\\head.jpg", "jpeg");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // main runs in a separate JVM on the test classpath, with the server url as its only
        // argument.
        Process main = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                UploadSymbolFileManager.class.getName(), url).directory(dir).inheritIO().start();

        // The child must exit with 0 after exactly one post, whose file part ends in head.jpg and
        // is sent as image/jpg.
        assertEquals(0, main.waitFor());
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("head.jpg\"\r\nContent-Type:image/jpg\r\n\r\njpeg\r\n"));
    }
}
