/*
 * The part a Gradle plugin plays, and no more: it rewrites every compiled class of an app, then
 * uploads the build's symbol files.
 *
 *   java -cp <agent jar> examples/GradleBuild.java <classes folder> <main activity> <config file> <app version> <build folder>
 */
import com.ixnodor.agent.app.ClassRewriter;
import com.ixnodor.agent.app.InjectManager;
import com.ixnodor.agent.app.UploadSymbolFileManager;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GradleBuild {
    public static void main(String[] args) throws Exception {
        Path classes = Paths.get(args[0]);
        URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() });
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : files) {
            String path = classes.relativize(file).toString();
            Files.write(file, ClassRewriter.rewriteBytes(loader, path, Files.readAllBytes(file), args[1], true));
        }

        InjectManager.parseAntXml(args[2]);
        UploadSymbolFileManager.executeUploadTask("release", args[3], args[4]);
    }
}
