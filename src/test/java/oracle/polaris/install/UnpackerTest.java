/*
 * Tests the unpack entry point end to end by starting it as a separate java process whose working
 * directory is the per-test temporary folder. Each test builds a small zip with the zip helper and
 * runs it through run. It then checks the exit code, the captured output, the unpacked files, the
 * folder permissions or the log written beside the target.
 */
package oracle.polaris.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Unpacker.main() in a child JVM, since it ends in System.exit on errors and resets the
 * JVM's logging.
 */
class UnpackerTest {

    /**
     * JUnit injects a fresh directory per test; it is also the child's working directory, so
     * relative targets and the logs folder land inside it.
     */
    @TempDir
    Path tmp;

    @Test
    void unpacksWholeZipWithOwnerOnlyFoldersAndOverwritesOnRerun() throws Exception {
        // Arguments are name/content pairs; "a/" and "a/b/" with null contents become directory
        // entries placed after the file inside them, so parents of c.txt must be created before
        // their own entries appear.
        Path zip = zip("agent.zip", "a/b/c.txt", "hello world", "a/", null, "a/b/", null,
                "top.txt", "top");
        Path target = tmp.resolve("unpack");

        assertEquals(0, run(zip.toString(), target.toString()).exit);
        assertEquals("hello world", read(target.resolve("a/b/c.txt")));
        assertEquals("top", read(target.resolve("top.txt")));
        // Needs a POSIX file system: getPosixFilePermissions throws UnsupportedOperationException
        // elsewhere, and the target itself must be owner-only as well as the nested folders.
        for (Path dir : Arrays.asList(target, target.resolve("a"), target.resolve("a/b"))) {
            assertEquals("rwx------",
                    PosixFilePermissions.toString(Files.getPosixFilePermissions(dir)));
        }

        // Reusing the same target must replace c.txt with "hi" rather than fail on the existing
        // file or folders.
        Path again = zip("again.zip", "a/b/c.txt", "hi");
        assertEquals(0, run(again.toString(), target.toString()).exit);
        assertEquals("hi", read(target.resolve("a/b/c.txt")));
    }

    @Test
    void unpacksOnlyEntriesMatchingThePattern() throws Exception {
        Path zip = zip("agent.zip", "bin/run.sh", "run", "x/bin/other.sh", "other",
                "top.txt", "top");
        Path target = tmp.resolve("unpack");

        // The third argument is a pattern; "bin/.*" is expected to skip x/bin/other.sh, so the
        // test requires matching on the whole entry name, not any substring.
        assertEquals(0, run(zip.toString(), target.toString(), "bin/.*").exit);
        assertEquals("run", read(target.resolve("bin/run.sh")));
        assertFalse(Files.exists(target.resolve("x")));
        assertFalse(Files.exists(target.resolve("top.txt")));
    }

    @Test
    void refusesBadArgumentsWithUsage() throws Exception {
        // With no arguments the process must exit 1 and print usage first.
        Result none = run();
        assertEquals(1, none.exit);
        assertTrue(none.out.startsWith("Usage: unpack.jar"), none.out);

        // A path to a zip that does not exist is rejected with its own message, also exit 1.
        Result missing = run(tmp.resolve("missing.zip").toString());
        assertEquals(1, missing.exit);
        assertTrue(missing.out.startsWith("Invalid software zip ..."), missing.out);
    }

    @Test
    void refusesEntryClimbingOutOfTarget() throws Exception {
        // The entry "../x" would resolve to tmp/x, one level above the target, which the last
        // assertion checks stays absent.
        Path zip = zip("agent.zip", "../x", "evil");

        Result result = run(zip.toString(), tmp.resolve("unpack").toString());
        assertEquals(1, result.exit);
        assertTrue(result.out.contains("Entry [../x] resolves outside"), result.out);
        assertFalse(Files.exists(tmp.resolve("x")));
    }

    @Test
    void logsEachRunBesideTheTarget() throws Exception {
        Path zip = zip("agent.zip", "f.txt", "f");

        assertEquals(0, run(zip.toString(), tmp.resolve("unpack").toString()).exit);
        // For target tmp/unpack the log is expected at tmp/logs/unpack.log.0, a sibling folder of
        // the target.
        List<String> lines = Files.readAllLines(tmp.resolve("logs/unpack.log.0"));
        assertFalse(lines.isEmpty());
        for (String line : lines) {
            // Each line must read as [yyyy-mm-dd hh:mm:ss] [LEVEL] [logger name] message.
            assertTrue(line.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] \\[\\w+\\] "
                    + "\\[oracle\\.polaris\\.install\\.Unpacker\\] .+"), line);
        }
        assertTrue(lines.get(lines.size() - 1)
                .endsWith("Extraction of zip file [" + zip + "] successful."));
    }

    @Test
    void unpacksIntoRelativeTargetWithLogsBesideIt() throws Exception {
        Path zip = zip("agent.zip", "f.txt", "f");

        // "unpack" is relative, so it resolves against the child's working directory tmp.
        assertEquals(0, run(zip.toString(), "unpack").exit);
        assertEquals("f", read(tmp.resolve("unpack/f.txt")));
        assertTrue(Files.exists(tmp.resolve("logs/unpack.log.0")));
    }

    // Writes a zip of name and content pairs; a null content makes a directory entry.
    private Path zip(String name, String... entries) throws IOException {
        Path zip = tmp.resolve(name);
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) {
                    zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zos.closeEntry();
            }
        }
        return zip;
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Uses the running JVM's java binary and class path so the child loads the same compiled
     * Unpacker; waitFor has no timeout, so a hanging child hangs the test.
     */
    private Result run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Unpacker.class.getName()));
        command.addAll(Arrays.asList(args));
        // Redirecting to a file inside tmp keeps the child from blocking on a full pipe, and
        // merged stderr means out holds both streams.
        File out = Files.createTempFile(tmp, "out", ".txt").toFile();
        Process process = new ProcessBuilder(command).directory(tmp.toFile())
                .redirectErrorStream(true).redirectOutput(out).start();
        int exit = process.waitFor();
        return new Result(exit, read(out.toPath()));
    }

    /**
     * Pairs the child's exit code with its combined output for assertions.
     */
    private static final class Result {
        final int exit;
        final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }
    }
}
