/*
 * Extracts the entries of a zip archive into a target directory and logs to rotating files in a
 * "logs" directory beside that target. main checks its arguments, creates the log directory, calls
 * configure and then unzip; any failure along the way is printed to stderr and ends the process
 * with status 1. unzip streams the entries, skips those that don't match an optional regex,
 * rejects any entry whose normalized path lies outside the target, and copies file bodies through
 * extractFile. The directory helpers create directories plainly on Windows and with owner-only 700
 * permissions elsewhere, turning IOExceptions into logged Exceptions.
 */
package oracle.polaris.install;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class unpacks the agent software.
 */
public class Unpacker {

    /**
     * Rotation limits for the FileHandler: each log file holds up to 10 * 1024 * 1024 = 10,485,760
     * bytes, and 20 files are kept, so logs stay under about 200 MiB.
     */
    private static final int MAX_FILE_SIZE_BYTE = 10 * 1024 * 1024;
    private static final int MAX_FILE_COUNT = 20;
    private static final Level LEVEL = Level.ALL;
    private final static String SIMPLE_LOGGING_FORMAT_PROP =
            "java.util.logging.SimpleFormatter.format";
    /**
     * SimpleFormatter arguments are 1 date, 2 source, 3 logger name, 4 level, 5 message and 6
     * thrown, so lines look like "[date time] [LEVEL] [logger] message" followed by any stack
     * trace.
     */
    private final static String SIMPLE_LOGGING_FORMAT_VALUE =
            "[%1$tF %1$tT] [%4$s] [%3$s] %5$s%6$s%n";

    private static final Logger logger;

    /*
     * Owner-only permissions for the directories created on non-Windows systems.
     */
    public static final PosixFilePermission[] PERMISSIONS_700 = {
        PosixFilePermission.OWNER_EXECUTE,
        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE};

    public final static String WINDOWS_PREFIX = "win";
    public final static String SYS_PROP_OS_NAME = "os.name";
    /**
     * Read once when the class loads and may be null if the property is absent; isWindows treats
     * null as not Windows.
     */
    public final static String OS;
    /**
     * 65,536 bytes, used both for the output stream buffer and for each read chunk in extractFile.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    static {
        // Runs before configure creates its SimpleFormatter, so the custom format above is in
        // place when that formatter reads it.
        System.setProperty(SIMPLE_LOGGING_FORMAT_PROP,
                SIMPLE_LOGGING_FORMAT_VALUE);
        logger = Logger.getLogger(Unpacker.class.getName());
        OS = System.getProperty(SYS_PROP_OS_NAME);
    }

    /**
     * @param source     input zip
     * @param targetFile target location where the output has to be put in.
     * @param pattern    regex pattern of the entry which has to be unpacked.
     * @throws Exception if the zip cannot be read or its entries cannot be extracted.
     */
    private static void unzip(final Path source, final String targetFile,
        final String pattern) throws Exception {
        // Only the last path element is created here, so the target's parent must already exist,
        // or createDirectory fails and the Exception ends the unzip.
        Path target = createDirectoryIfNotExist(targetFile);
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(Files.newInputStream(source,
                            StandardOpenOption.READ), StandardCharsets.UTF_8);

            for (ZipEntry entry = zis.getNextEntry(); entry != null;
                    entry = zis.getNextEntry()) {
                // A null pattern keeps every entry; matches needs the whole name to match, so
                // "bin/.*" keeps "bin/agent" but skips "lib/bin/x".
                if (pattern != null && !entry.getName().matches(pattern)) {
                    continue;
                }
                try {
                    Path entryPath = Paths.get(entry.getName());
                    Path base = target.toAbsolutePath().normalize();
                    // With base /opt/x, the entry "../etc/passwd" normalizes to /opt/etc/passwd,
                    // which fails startsWith; an absolute entry name such as "/tmp/a" replaces
                    // base when resolved and fails the same way.
                    Path entryTarget = base.resolve(entryPath).normalize();
                    if (!entryTarget.startsWith(base)) {
                        // This IOException is wrapped by the outer catch, so one bad entry stops
                        // the whole extraction instead of being skipped.
                        throw new IOException(String.format(
                            "Entry [%s] resolves outside of the target "
                                + "directory [%s]", entry.getName(), base));
                    }
                    if (entry.isDirectory() ||
                            Files.isDirectory(source.resolve(entryPath))) {
                        createDirectoriesIfNotExist(entryTarget
                                .toAbsolutePath().toString());
                    } else {
                        // Archives may list a file without its directory entry, so missing parents
                        // are created before the file is opened.
                        Path parentDir = entryTarget.getParent();
                        if (!Files.exists(parentDir)) {
                            createDirectories(parentDir);
                        }
                        extractFile(zis, entryTarget);
                    }
                } finally {
                    // Runs after each processed entry even when extraction threw; skipped entries
                    // rely on getNextEntry moving past them.
                    if (zis != null) {
                        zis.closeEntry();
                    }
                }
            }
        } catch (final IOException ex) {
            // Only IOExceptions are wrapped with the source and target; Exceptions from the
            // directory helpers pass through unchanged.
            throw new Exception(
                String.format("Exception while performing the unzip from "
                    + "[%s] to [%s], the details are - %s", source,
                    targetFile, ex.getMessage()), ex);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                    zis = null;

                } catch (final IOException ex) {
                    throw new Exception(
                            String.format("Exception while closing the "
                                            + "zip inputstream, the details are - %s",
                                    ex.getMessage())
                            , ex);
                }
            }
        }
        // Reached only when every kept entry was written and the stream closed without error.
        logger.log(Level.INFO,
            String.format("Extraction of zip file [%s] successful.", source));
    }

    private static void extractFile(final ZipInputStream zis,
        final Path target) throws IOException {
        // CREATE with TRUNCATE_EXISTING overwrites a file already at that path instead of failing.
        try (BufferedOutputStream bos = new BufferedOutputStream(
                Files.newOutputStream(target, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING), BUFFER_SIZE)) {
            byte[] bytes = new byte[BUFFER_SIZE];
            int read = 0;
            // read returns -1 at the end of the current entry, not the whole archive, so this loop
            // copies exactly one entry.
            while ((read = zis.read(bytes)) != -1) {
                bos.write(bytes, 0, read);
            }
            bos.flush();
        }
        logger.log(Level.INFO,
            String.format("Contents of file [%s] have been successfully extracted.",
                            target.toAbsolutePath()));
    }

    private static void configure(final Logger parent, final Path logDir,
        final String fileName) throws IOException {

        // reset removes the handlers of every logger, so from here on records are written only
        // through the file handler added below.
        LogManager.getLogManager().reset();
        parent.setLevel(LEVEL);

        // Only the leaf is created; main has already made logDir, so this normally does nothing.
        if (Files.notExists(logDir)) {
            Files.createDirectory(logDir);
        }
        String log = logDir.resolve(fileName).toAbsolutePath().toString();
        // With a count above 1 and no %g in the pattern, FileHandler adds a generation suffix,
        // giving unpack.log.0 through unpack.log.19; append false starts a fresh file on each run.
        Handler handler = new FileHandler(log, MAX_FILE_SIZE_BYTE, MAX_FILE_COUNT,
                false);
        handler.setFormatter(new SimpleFormatter());
        parent.addHandler(handler);
    }

    // Check whether the directory exists or not. If it does not exists create
    // new directory
    private static final Path createDirectoryIfNotExist(final String filePath)
        throws Exception {
        final Path path = Paths.get(filePath);
        // An existing path is returned as is, and its permissions are left unchanged.
        if (Files.exists(path)) {
            logger.log(Level.INFO, String.format("The directory [%s] exists, new directory would" +
                    " not be created.", filePath));
            return path;
        }
        return createDirectory(path);
    }

    // Create a directory with preset permissions.
    private static final Path createDirectory(Path path)
        throws Exception {
        try {
            // The default Windows file system has no POSIX attribute view, so directories there
            // are created without permission attributes.
            if (isWindows()) {
                path = Files.createDirectory(path);
            } else {
                // This overload logs and throws its own Exception, so this method's catch block
                // handles only the Windows branch.
                path = createDirectory(path,
                    new HashSet<PosixFilePermission>(
                        Arrays.asList(PERMISSIONS_700)));
            }
        } catch (final IOException ex) {
            final String str = String
                .format("Exception while creating the directory at path "
                            + "[%s], the details are - %s",
                    path.toAbsolutePath(), ex.getMessage());
            logger.log(Level.SEVERE, str, ex);
            throw new Exception(str);
        }
        if (path != null) {
            logger.log(Level.INFO,
                    String.format("Directory [%s] has been successfully created." ,
                            path.toAbsolutePath()));
        }
        return path;
    }

    // Create a directory with preset permissions.
    private static final Path createDirectory(final Path path,
        final Set<PosixFilePermission> permissions) throws Exception {
        try {
            // The set from PERMISSIONS_700 gives rwx to the owner and nothing to group or others.
            return Files.createDirectory(path,
                PosixFilePermissions.asFileAttribute(permissions));
        } catch (final IOException ex) {
            final String str = String
                .format("Exception while creating directory at path "
                            + "[%s], the details are - %s",
                            path.toAbsolutePath(), ex.getMessage());
            logger.log(Level.SEVERE, str, ex);
            throw new Exception(str);
        }
    }

    // Create a directory and all nonexisting parent's with preset permissions.
    private static final Path createDirectories(Path path)
        throws Exception {
        if (isWindows()) {
            try {
                // Succeeds without error when the directory already exists.
                path = Files.createDirectories(path);
            } catch (final IOException ex) {
                final String str = String
                    .format("Exception while creating directories at path "
                                + "[%s], the details are - %s",
                        path.toAbsolutePath(), ex.getMessage());
                logger.log(Level.SEVERE, str, ex);
                throw new Exception(str);
            }
        } else {
            path = createDirectories(path,
                new HashSet<PosixFilePermission>(
                    Arrays.asList(PERMISSIONS_700)));
        }
        return path;
    }

    private static final boolean isWindows() {
        // "Windows 10" lowercases to "windows 10" and matches; "Linux", "Mac OS X" or a missing
        // property choose the POSIX branch.
        return (OS == null) ? false
            : OS.toLowerCase().startsWith(WINDOWS_PREFIX);
    }

    // Create a directory and all nonexisting parent's.
    private static final Path createDirectories(final Path path,
        final Set<PosixFilePermission> permissions) throws Exception {
        try {
            // The permission attribute applies only to directories this call creates; existing
            // parents keep their permissions.
            return Files.createDirectories(path,
                PosixFilePermissions.asFileAttribute(permissions));
        } catch (final IOException ex) {
            final String str = String
                .format("Exception while creating directories at path "
                            + "[%s], the details are - %s",
                            path.toAbsolutePath(), ex.getMessage());
            logger.log(Level.SEVERE, str, ex);
            throw new Exception(str);
        }
    }

    // Check whether the directory exists or not. If it does not exists create
    // new directory
    private static final Path createDirectoriesIfNotExist(final String filePath)
        throws Exception {
        final Path path = Paths.get(filePath);
        if (Files.exists(path)) {
            logger.log(Level.INFO,
                String.format("The directory [%s] exists, new directory would"
                    + " not be created.", filePath));
            return path;
        }
        return createDirectories(path);
    }

    private static void printHelp() {
        System.out.println("Usage: unpack.jar <path-to>/oracle.mgmt_agent-*.zip");
        // Exits at once, so main never runs on with missing or invalid arguments.
        System.exit(1);
    }

    /**
     * Arguments are the zip path, an optional target directory and an optional entry regex, in
     * that order.
     */
    public static void main(String args[]) {
        if (args.length == 0 || null == args[0] || args[0].trim().isEmpty()) {
            printHelp();
        }
        Path softwareZip = Paths.get(args[0]);

        String targetDir = "/opt/oracle/mgmt_agent/zip/unpack";
        String unpackPattern = null;

        if (args.length >= 2 && !(null == args[1] || args[1].trim().isEmpty())) {
            targetDir = args[1].trim();
        }

        // A blank pattern leaves every entry to be unpacked.
        if (args.length == 3 && !(null == args[2] || args[2].trim().isEmpty())) {
            unpackPattern = args[2].trim();
        }

        if (softwareZip.toFile().isDirectory() || !softwareZip.toFile().exists()) {
            System.out.println("Invalid software zip ...");
            printHelp();
        }

        // Log directory is a sibling of the target: with the default target it becomes
        // /opt/oracle/mgmt_agent/zip/logs.
        Path logDir = Paths.get(targetDir).toAbsolutePath().getParent().resolve("logs");
        try {
            // Runs before configure, so a failure here is logged through the default logging setup
            // as well as printed to stderr.
            createDirectories(logDir);
        } catch (Exception ex) {
            String err = String.format("Failed to create log directory, the details are - %s",
                    ex.getMessage());
            System.err.println(err);
            ex.printStackTrace();
            System.exit(1);
        }

        try {
            configure(logger, logDir, "unpack.log");
        } catch (IOException ex) {
            String err = String.format("Failed to configure logging, the details are - %s",
                    ex.getMessage());
            System.err.println(err);
            ex.printStackTrace();
            System.exit(1);
        }

        try {
            // Called only after logging is set up, so unzip's INFO records about extracted files
            // reach unpack.log.
            unzip(softwareZip, targetDir, unpackPattern);
        } catch (final Exception ex) {
            String err = String.format("Failed to unpack agent software package, the details are - %s",
                    ex.getMessage());
            System.err.println(err);
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
