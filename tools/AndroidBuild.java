/*
 * Runs the Android resource steps of the build in a fixed order: unpack the AARs that pom.xml
 * lists, adjust their resources for aapt, write public.xml and ids.xml from R.java, call aapt,
 * then check its app R and write the library R classes. main drives every step, and the others
 * share only paths under the build directory. Unpacking happens once per build directory, guarded
 * by a stamp file. The public-res directory must exist before aapt runs, and aapt's output must
 * exist before checkAppR and writeLibraryRs read it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The Android part of the Maven build (run by exec-maven-plugin as a single-file Java program):
 * unpacks the AARs that maven-dependency-plugin copied (classes into target/classes or
 * target/test-classes, resources into target/aar), makes the libraries' resources readable by
 * Debian's aapt v1, writes a public.xml that gives the app's resources the ids of the hand-written
 * R.java, runs aapt (resources.ap_ for Robolectric, R classes for the libraries), checks aapt's app
 * R against R.java and keeps one full library R that the other library packages extend.
 *
 * Arguments: the build directory (target) and the directory for generated Java sources.
 */
public class AndroidBuild {
    static final Path POM = Paths.get("pom.xml");
    static final Path APP_RES = Paths.get("src/main/res");
    static final Path MANIFEST = Paths.get("src/main/AndroidManifest.xml");
    static final Path APP_R = Paths.get("src/main/java/com/garvorix/gendie/R.java");
    static final String APP_PACKAGE = "com.garvorix.gendie";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final Pattern VERSION_QUALIFIER = Pattern.compile("^v(\\d+)$");

    /**
     * One AAR from pom.xml; test is true when the file was found under aars/test, and its classes
     * then go to test-classes while its resources are left out of aapt.
     */
    record Aar(String artifactId, Path file, boolean test) {}

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path gen = Paths.get(args[1]);
        Path unpacked = target.resolve("aar");
        List<Aar> aars = readAars(target);

        // The stamp is written only after every AAR is unpacked, so an interrupted run starts
        // again from an empty aar directory; deleting the stamp forces a fresh unpack.
        Path stamp = unpacked.resolve(".unpacked");
        if (!Files.exists(stamp)) {
            deleteTree(unpacked);
            for (Aar aar : aars) {
                unpack(aar, unpacked.resolve(aar.artifactId()),
                        target.resolve(aar.test() ? "test-classes" : "classes"));
            }
            Files.writeString(stamp, "");
        }

        List<Path> libraryRes = new ArrayList<>();
        List<String> libraryPackages = new ArrayList<>();
        for (Aar aar : aars) {
            Path dir = unpacked.resolve(aar.artifactId());
            Path res = dir.resolve("res");
            Path rTxt = dir.resolve("R.txt");
            // Test AARs and AARs without a res directory add nothing to aapt. Only libraries with
            // a non-empty R.txt get a package name, so only they receive an R class.
            if (aar.test() || !Files.isDirectory(res)) continue;
            libraryRes.add(res);
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) libraryPackages.add(packageOf(dir.resolve("AndroidManifest.xml")));
        }

        Path publicRes = target.resolve("public-res");
        // The same parsed map feeds both public.xml and the later comparison with aapt's output.
        Map<String, Map<String, Integer>> declared = parseR(Files.readString(APP_R));
        writePublicXml(declared, publicRes);

        Path aaptOut = target.resolve("aapt-out");
        // Cleared first so that checkAppR and writeLibraryRs never read R files left from an
        // earlier run.
        deleteTree(aaptOut);
        Files.createDirectories(aaptOut);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", MANIFEST.toString(), "-I", FRAMEWORK, "-J", aaptOut.toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", APP_RES.toString(), "-S", publicRes.toString()));
        for (Path res : libraryRes) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // Packages are joined with ':', so with no library packages the argument is an empty
        // string.
        cmd.add("--extra-packages");
        cmd.add(String.join(":", libraryPackages));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) fail("aapt failed");

        // With -m, aapt writes each R under its package path, so com/x/y/R.java for package
        // com.x.y.
        checkAppR(declared, aaptOut.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java"));
        writeLibraryRs(aaptOut, gen, libraryPackages);
    }

    /** The AARs in pom.xml's order (dependents first, which is also aapt's overlay order). */
    static List<Aar> readAars(Path target) throws IOException {
        List<Aar> result = new ArrayList<>();
        // Without DOTALL, .*? cannot cross a line break, so each artifactItem's opening tag must
        // be on the same line as its artifactId; version and type may follow on later lines
        // because \s* spans newlines. Items whose type is not aar do not match.
        Matcher m = Pattern.compile("<artifactItem>.*?<artifactId>([^<]+)</artifactId>\\s*<version>([^<]+)</version>\\s*<type>aar</type>")
                .matcher(Files.readString(POM));
        while (m.find()) {
            String name = m.group(1) + "-" + m.group(2) + ".aar";
            Path main = target.resolve("aars/main").resolve(name);
            Path test = target.resolve("aars/test").resolve(name);
            // A file under aars/main wins over one of the same name under aars/test; finding
            // neither stops the build.
            if (Files.exists(main)) result.add(new Aar(m.group(1), main, false));
            else if (Files.exists(test)) result.add(new Aar(m.group(1), test, true));
            else fail("missing " + name);
        }
        return result;
    }

    static void unpack(Aar aar, Path dir, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.file().toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // Jars are kept under the AAR's directory and also extracted into the class
                // output; assets and other entries are skipped.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    Path jar = dir.resolve(name);
                    copy(zip.getInputStream(e), jar);
                    extractJar(jar, classes);
                } else if (name.startsWith("res/") || name.equals("R.txt") || name.equals("AndroidManifest.xml")) {
                    copy(zip.getInputStream(e), dir.resolve(name));
                }
            }
        }
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) fixResources(res);
    }

    static void extractJar(Path jar, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                // module-info.class is skipped because these classes are merged into one
                // unnamed-module output directory.
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                copy(zip.getInputStream(e), classes.resolve(e.getName()));
            }
        }
    }

    /** The changes aapt v1 needs before it takes the libraries' resources. */
    static void fixResources(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
        Map<String, String> macros = new LinkedHashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path dir : dirs) {
            // Any dash-separated qualifier of the form v followed by a number of 30 or more marks
            // the directory: values-v31 splits into values and v31, 31 >= 30, so it is deleted,
            // while drawable-v21 is kept.
            boolean tooNew = false;
            for (String q : dir.getFileName().toString().split("-")) {
                Matcher v = VERSION_QUALIFIER.matcher(q);
                if (v.matches() && Integer.parseInt(v.group(1)) >= 30) tooNew = true;
            }
            if (tooNew) { deleteTree(dir); continue; }
            // Macros are gathered from all remaining values directories into one map before any
            // file is rewritten, so a macro defined in one file can be used in another.
            if (dir.getFileName().toString().startsWith("values")) {
                for (Path f : xmlFiles(dir)) {
                    Matcher m = macro.matcher(Files.readString(f));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
            }
        }
        // Listed again because the first loop may have deleted directories.
        try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
        for (Path dir : dirs) {
            boolean values = dir.getFileName().toString().startsWith("values");
            for (Path f : xmlFiles(dir)) {
                String text = Files.readString(f);
                String fixed = text;
                // Up to three passes let a macro whose value names another macro resolve too. A
                // reference is replaced only when it is followed by < or a quote, so with macro m
                // = 4dp, <dimen name="x">@macro/m</dimen> becomes <dimen name="x">4dp</dimen>.
                for (int pass = 0; pass < 3 && fixed.contains("@macro/"); pass++) {
                    for (Map.Entry<String, String> e : macros.entrySet()) fixed = fixed.replace("@macro/" + e.getKey() + "<", e.getValue() + "<").replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
                }
                if (values) {
                    // The steps here remove the macro definitions, write id and percent-dimen
                    // entries as generic items, strip format from redeclared android: attrs and
                    // drop android:lStar.
                    fixed = fixed.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
                    fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                    fixed = fixed.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                    fixed = fixed.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                    fixed = fixed.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                    fixed = fixed.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
                } else {
                    // Outside values, every @id/ reference becomes @+id/, so the id is created
                    // wherever it is used.
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                // Untouched files are not rewritten.
                if (!fixed.equals(text)) Files.writeString(f, fixed);
            }
        }
    }

    /** type -> name -> id, from the hand-written R.java. */
    static Map<String, Map<String, Integer>> parseR(String source) {
        Map<String, Map<String, Integer>> result = new LinkedHashMap<>();
        Map<String, Integer> current = null;
        // A class match starts a new type map, and later int fields go into it. Fields before the
        // first class are ignored. Integer.decode reads both hex and decimal values.
        Matcher m = Pattern.compile("class (\\w+)|public static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)").matcher(source);
        while (m.find()) {
            if (m.group(1) != null) {
                current = new LinkedHashMap<>();
                result.put(m.group(1), current);
            } else if (current != null) {
                current.put(m.group(2), Integer.decode(m.group(3)));
            }
        }
        // The outer R class matches as a class but has no fields of its own, so it and any empty
        // nested class are dropped here.
        result.values().removeIf(Map::isEmpty);
        return result;
    }

    /** Ids for every resource of R.java that exists; each R.id becomes an id resource here. */
    static void writePublicXml(Map<String, Map<String, Integer>> declared, Path publicRes) throws IOException {
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Map<String, Integer>> type : declared.entrySet()) {
            for (Map.Entry<String, Integer> r : type.getValue().entrySet()) {
                // R.java field names carry underscores where style names have dots, so Theme_App
                // is written as Theme.App.
                String name = type.getKey().equals("style") ? r.getKey().replace('_', '.') : r.getKey();
                // Ids are always declared in ids.xml, so their public entries always resolve;
                // other types are written only when exists finds them in src/main/res.
                if (type.getKey().equals("id")) {
                    ids.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
                } else if (!exists(type.getKey(), name)) {
                    continue;
                }
                // Written as eight hex digits, so 2131165184 becomes 0x7f070000.
                pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type.getKey(), name, r.getValue()));
            }
        }
        Path values = publicRes.resolve("values");
        Files.createDirectories(values);
        writeIfChanged(values.resolve("public.xml"), pub.append("</resources>\n").toString());
        writeIfChanged(values.resolve("ids.xml"), ids.append("</resources>\n").toString());
    }

    /**
     * Matches file resources by their name up to the first dot, so icon.9.png counts as icon, and
     * values entries in any of three forms: <string name="x", <item type="string" name="x", or
     * <item name="x" type="string".
     */
    static boolean exists(String type, String name) throws IOException {
        Pattern value = Pattern.compile("<(" + type + "|item type=\"" + type + "\")\\s+name=\"" + Pattern.quote(name) + "\"|<item name=\""
                + Pattern.quote(name) + "\" type=\"" + type + "\"");
        try (Stream<Path> dirs = Files.list(APP_RES)) {
            for (Path dir : dirs.collect(Collectors.toList())) {
                String d = dir.getFileName().toString();
                if (d.equals(type) || d.startsWith(type + "-")) {
                    try (Stream<Path> files = Files.list(dir)) {
                        if (files.anyMatch(f -> f.getFileName().toString().split("\\.")[0].equals(name))) return true;
                    }
                }
                if (d.equals("values") || d.startsWith("values-")) {
                    for (Path f : xmlFiles(dir)) if (value.matcher(Files.readString(f)).find()) return true;
                }
            }
        }
        return false;
    }

    /** Fails when aapt gave a resource another id than R.java names. */
    static void checkAppR(Map<String, Map<String, Integer>> declared, Path generated) throws IOException {
        Map<String, Map<String, Integer>> made = parseR(Files.readString(generated));
        List<String> differences = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> type : declared.entrySet()) {
            Map<String, Integer> got = made.getOrDefault(type.getKey(), Map.of());
            for (Map.Entry<String, Integer> r : type.getValue().entrySet()) {
                // Only names present in both maps are compared; a resource missing from aapt's R
                // is not reported.
                Integer id = got.get(r.getKey());
                if (id != null && !id.equals(r.getValue())) differences.add(type.getKey() + "/" + r.getKey() + ": " + id + " != " + r.getValue());
            }
        }
        if (!differences.isEmpty()) fail("aapt's R differs from R.java:\n" + String.join("\n", differences));
        // Deleted only once it matches.
        Files.delete(generated);
    }

    /**
     * aapt writes one identical 2 MB R per library package; one of them is kept (its classes made
     * extendable) and every other package's R classes extend it.
     */
    static void writeLibraryRs(Path aaptOut, Path gen, List<String> packages) throws IOException {
        // Needs at least one library package; the first one becomes the base.
        String base = packages.get(0);
        String baseSource = Files.readString(aaptOut.resolve(base.replace('.', '/')).resolve("R.java"));
        // Removing final from the nested classes lets the other packages' R classes extend them.
        baseSource = baseSource.replace("public static final class ", "public static class ");
        Matcher lStar = Pattern.compile("public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(baseSource);
        // fixResources removed the android:lStar attribute, so aapt writes no
        // ColorStateListItem_android_lStar field. It is added here with the same index as
        // ColorStateListItem_lStar.
        if (lStar.find()) {
            baseSource = baseSource.replace(lStar.group(0), lStar.group(0) + "\n        public static final int ColorStateListItem_android_lStar = " + lStar.group(1) + ";");
        }
        writeIfChanged(gen.resolve(base.replace('.', '/')).resolve("R.java"), baseSource);
        // Sorted, so the generated files come out byte-identical each run and writeIfChanged
        // leaves them alone.
        TreeSet<String> nested = new TreeSet<>();
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(baseSource);
        while (m.find()) nested.add(m.group(1));
        for (String pkg : packages.subList(1, packages.size())) {
            StringBuilder s = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            // Each subclass inherits the base's static fields, so a reference such as
            // pkg.R.string.x resolves through the base package's R.
            for (String n : nested) s.append("    public static final class ").append(n).append(" extends ").append(base).append(".R.").append(n).append(" {}\n");
            writeIfChanged(gen.resolve(pkg.replace('.', '/')).resolve("R.java"), s.append("}\n").toString());
        }
    }

    static String packageOf(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        // fail exits the JVM, so m.group(1) is reached only after a match.
        if (!m.find()) fail("no package in " + manifest);
        return m.group(1);
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // The stream is closed here even when the copy fails.
        try (in) { Files.copy(in, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
    }

    /** Leaves unchanged files alone, so javac's stale-source check skips them. */
    static void writeIfChanged(Path file, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (Files.exists(file) && java.util.Arrays.equals(Files.readAllBytes(file), bytes)) return;
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parent directory, so each directory is
            // empty when it is deleted.
            for (Path p : s.sorted(java.util.Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /**
     * Exits with status 1 instead of throwing, so the Maven exec step fails with just this
     * message.
     */
    static void fail(String message) {
        System.err.println("AndroidBuild: " + message);
        System.exit(1);
    }
}
