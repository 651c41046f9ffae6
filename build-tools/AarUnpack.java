/*
 * Unpacks every .aar archive of a folder into its own directory named after the file. It then
 * pulls the .class entries of that archive's classes.jar, and of each jar under its libs folder,
 * into one shared classes directory. main drives the walk and unzip does the extraction for both
 * kinds of archive, with its all flag choosing between keeping every entry and keeping only
 * classes.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build helper run by maven-antrun: unpacks each AAR of a folder.
 * Usage: AarUnpack AAR_DIR EXPLODED_DIR CLASSES_DIR
 * Each GROUP.ARTIFACT.aar goes to EXPLODED_DIR/GROUP.ARTIFACT (res/, manifest, classes.jar);
 * the classes of its classes.jar and libs/*.jar are unzipped into CLASSES_DIR.
 */
public class AarUnpack {
    /**
     * Expects three arguments. A missing AAR folder ends the run quietly, before any directory is
     * created.
     */
    public static void main(String[] args) throws IOException {
        Path aarDir = Paths.get(args[0]);
        Path explodedRoot = Paths.get(args[1]);
        Path classesDir = Paths.get(args[2]);
        if (!Files.isDirectory(aarDir)) {
            return;
        }
        Files.createDirectories(classesDir);
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(aarDir, "*.aar")) {
            for (Path aar : aars) {
                String name = aar.getFileName().toString();
                // Drops the four-character .aar suffix, so lib.aar unpacks into explodedRoot/lib.
                Path target = explodedRoot.resolve(name.substring(0, name.length() - 4));
                unzip(Files.newInputStream(aar), target, true);
                Path classesJar = target.resolve("classes.jar");
                if (Files.exists(classesJar)) {
                    // Classes of all archives share classesDir, so a class of the same name from a
                    // later jar replaces the earlier one. The order of a directory stream is not
                    // specified.
                    unzip(Files.newInputStream(classesJar), classesDir, false);
                }
                Path libs = target.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (DirectoryStream<Path> jars = Files.newDirectoryStream(libs, "*.jar")) {
                        for (Path jar : jars) {
                            unzip(Files.newInputStream(jar), classesDir, false);
                        }
                    }
                }
            }
        }
    }

    private static void unzip(InputStream in, Path target, boolean all) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String entryName = entry.getName();
                // With all false, only .class entries outside META-INF pass, so resources,
                // manifests and signatures of the jars are left out.
                if (!all && (!entryName.endsWith(".class") || entryName.startsWith("META-INF"))) {
                    continue;
                }
                Path out = target.resolve(entryName).normalize();
                // Entries whose normalized path leaves target, such as ../x, are skipped.
                if (!out.startsWith(target)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
