/*
 * Runs as a standalone program whose main does its steps in a fixed order and lets any exception
 * end the run, so a failed step stops the build. unpackAars reads each AAR's top-level entries
 * into memory. It hands classes.jar to unzip, and hands R.txt plus the package from the AAR's
 * manifest to writeLibraryR. The static ids map lives for the whole run, so every writeLibraryR
 * call shares one numbering. packageOf serves both the library manifests and the app manifest.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) before Kotlin compiles:
 * <ol>
 *   <li>unpacks the {@code classes.jar} of each AAR in {@code target/aars/main} into {@code target/classes}
 *       (and of {@code target/aars/test} into {@code target/test-classes});</li>
 *   <li>writes each library's {@code R.java} from its {@code R.txt}, giving every resource name a distinct
 *       non-zero id (the AARs' own ids are all 0, which {@code View.setTag(int, ...)} rejects);</li>
 *   <li>compiles the app's manifest and {@code src/main/res} with Debian's aapt into
 *       {@code target/resources.ap_} and the app's {@code R.java};</li>
 *   <li>writes Robolectric's {@code com/android/tools/test_config.properties}.</li>
 * </ol>
 * Usage: {@code java build/AndroidResources.java <basedir> <target>}
 */
public class AndroidResources {
    /**
     * Passed to aapt with -I as the platform resources the app's resources are linked against.
     */
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches the first package="..." attribute, allowing whitespace around '='; a single-quoted
     * value does not match.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    /**
     * Keys are "type/name"; insertion order is kept, and the current size decides the next id
     * handed out.
     */
    private static final Map<String, Integer> ids = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // Only main AARs get an R.java, because a null gen makes unpackAars skip writeLibraryR;
        // test AARs contribute classes only.
        unpackAars(target.resolve("aars/main"), target.resolve("classes"), gen);
        unpackAars(target.resolve("aars/test"), target.resolve("test-classes"), null);

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        // -m with -J writes the app's R.java into gen, -f overwrites an existing resources.ap_,
        // and --non-constant-id emits the ids as non-final fields.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--non-constant-id",
                "-J", gen.toString(), "-M", manifest.toString(), "-I", FRAMEWORK_RES, "-F", apk.toString()));
        Path res = base.resolve("src/main/res");
        // Resource and asset directories are optional; without them aapt packages the manifest
        // alone.
        if (Files.isDirectory(res)) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // inheritIO sends aapt's output to the build log; a non-zero exit throws with the whole
        // command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }

        // The package is found by regex, not by parsing the XML.
        String pkg = packageOf(Files.readString(manifest));
        // Written under test-classes so it is on the test classpath; it names resources.ap_, so it
        // must follow a successful aapt run.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_resource_apk=" + apk + "\n"
                        + "android_merged_manifest=" + manifest + "\n"
                        + "android_custom_package=" + pkg + "\n");
    }

    private static void unpackAars(Path aarDir, Path classesDir, Path gen) throws IOException {
        // A missing directory means there are no AARs, not an error.
        if (!Files.isDirectory(aarDir)) return;
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Sorting fixes the order in which ids are handed out, so the same AARs give the same
            // ids on every build.
            aars = s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            byte[] classesJar = null;
            String rTxt = null;
            String manifest = null;
            try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
                // Names are compared exactly, so only root-level entries count, and nested ones
                // such as libs/x.jar are ignored.
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    switch (e.getName()) {
                        case "classes.jar" -> classesJar = zin.readAllBytes();
                        case "R.txt" -> rTxt = new String(zin.readAllBytes(), StandardCharsets.UTF_8);
                        case "AndroidManifest.xml" -> manifest = new String(zin.readAllBytes(), StandardCharsets.UTF_8);
                        default -> { }
                    }
                }
            }
            // Classes from a later AAR overwrite same-named files from earlier ones.
            if (classesJar != null) unzip(new java.io.ByteArrayInputStream(classesJar), classesDir);
            // A library R.java needs both R.txt and the manifest's package; a blank R.txt yields
            // no file.
            if (gen != null && rTxt != null && manifest != null && !rTxt.isBlank()) {
                writeLibraryR(packageOf(manifest), rTxt, gen);
            }
        }
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Normalizing and then checking startsWith drops entries whose names resolve
                // outside dir, such as "../x".
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir) || e.getName().startsWith("META-INF/")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created here because a jar may list files without their
                    // directory entries.
                    Files.createDirectories(out.getParent());
                    Files.write(out, zin.readAllBytes());
                }
            }
        }
    }

    private static void writeLibraryR(String pkg, String rTxt, Path gen) throws IOException {
        // A TreeMap emits the nested classes sorted by resource type.
        Map<String, StringBuilder> classes = new TreeMap<>();
        // Each line reads "kind type name value". A split limit of 4 keeps an array value like "{
        // 0x0, 0x0 }" whole; shorter lines are skipped.
        for (String line : rTxt.split("\n")) {
            String[] parts = line.trim().split("\\s+", 4);
            if (parts.length < 4) continue;
            String kind = parts[0], type = parts[1], name = parts[2], value = parts[3];
            StringBuilder body = classes.computeIfAbsent(type, t -> new StringBuilder());
            // int[] arrays and styleable ints keep their R.txt values, because the styleable ints
            // are indices into those arrays.
            if (kind.equals("int[]")) {
                body.append("    public static int[] ").append(name).append(" = ").append(value).append(";\n");
            } else if (type.equals("styleable")) {
                body.append("    public static int ").append(name).append(" = ").append(value).append(";\n");
            } else {
                // size() is read before the insert. For example, "string/app_name" then
                // "id/toolbar" get 0x7e000001 and 0x7e000002, and a later library's
                // "string/app_name" reuses 0x7e000001.
                int id = ids.computeIfAbsent(type + "/" + name, k -> 0x7e000001 + ids.size());
                body.append("    public static int ").append(name).append(" = 0x")
                        .append(Integer.toHexString(id)).append(";\n");
            }
        }
        // The fields are written without final.
        StringBuilder src = new StringBuilder("package ").append(pkg).append(";\n\npublic final class R {\n");
        classes.forEach((type, body) -> src.append("  public static final class ").append(type)
                .append(" {\n").append(body).append("  }\n"));
        src.append("}\n");
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }

    private static String packageOf(String manifest) {
        Matcher m = PACKAGE.matcher(manifest);
        // A manifest with no package attribute ends the build.
        if (!m.find()) throw new IllegalStateException("manifest without a package");
        return m.group(1);
    }
}
