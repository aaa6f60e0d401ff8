/*
 * Stand-in for the Android SDK's Ant dex task, com.android.ant.DexExecTask, which no registry
 * serves. It plays the <dex> step of an SDK Ant build, then the packaging step:
 *
 *   java $ANT_OPTS stubs/DexExecTask.java <folder holding dx> <project>
 *
 * preDexLibraries gets <project>/bin/classes and the jars in <project>/libs, the dx launcher in
 * the given folder dexes them into <project>/bin/classes.dex, and a second process, with "apk"
 * among its arguments, packs that into <project>/bin/<project name>.apk.
 */
package com.android.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DexExecTask {

    /** The SDK pre-dexes the library jars here; this stand-in takes the inputs as they are. */
    public void preDexLibraries(List<File> inputs) {
        System.out.println("[dex] inputs: " + inputs);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[2].equals("apk")) {
            // The packaging step: <classes.dex> <apk> apk
            try (ZipOutputStream apk = new ZipOutputStream(new FileOutputStream(args[1]))) {
                apk.putNextEntry(new ZipEntry("classes.dex"));
                apk.write(Files.readAllBytes(new File(args[0]).toPath()));
            }
            System.out.println("[apk] " + args[1]);
            return;
        }
        File sdk = new File(args[0]).getAbsoluteFile();
        File project = new File(args[1]).getAbsoluteFile();
        File bin = new File(project, "bin");

        List<File> inputs = new ArrayList<>();
        // "/." marks where the class paths start, as dx expects of a folder.
        inputs.add(new File(bin, "classes" + File.separator + "."));
        File[] libs = new File(project, "libs").listFiles((dir, name) -> name.endsWith(".jar"));
        if (libs != null) {
            Arrays.sort(libs);
            inputs.addAll(Arrays.asList(libs));
        }
        new DexExecTask().preDexLibraries(inputs);

        File dex = new File(bin, "classes.dex");
        List<String> dx = new ArrayList<>(Arrays.asList(new File(sdk, "dx").getPath(), "--dex", "--output=" + dex));
        for (File input : inputs) {
            dx.add(input.getPath());
        }
        run(dx);

        String java = new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath();
        File apk = new File(bin, project.getName() + ".apk");
        run(new ArrayList<>(Arrays.asList(java, new File(sdk, "DexExecTask.java").getPath(), dex.getPath(), apk.getPath(), "apk")));
    }

    private static void run(List<String> command) throws Exception {
        int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (exit != 0) {
            throw new IllegalStateException(command.get(0) + " exited with " + exit);
        }
    }
}
