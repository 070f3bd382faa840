/*
 * Checks two Utils helpers: getProcessOutput must return what a shell printed before the process
 * was ended, and unzipArchive must write a file entry into a folder that already exists at the
 * target.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @Test
    void processOutputIsReadOnceTheTimeoutHasEndedTheProcess() {
        // exec makes sleep replace the shell, so the 60-second sleep is the started process
        // itself; the preemptive 20-second limit fails the test if getProcessOutput waits for that
        // sleep to finish.
        String output = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> Utils.getProcessOutput(new String[]{"sh", "-c", "echo started; exec sleep 60"}, new File("."), 1));
        assertEquals("started\n", output);
    }

    @Test
    void archiveEntriesOfFoldersThatExistAreExtracted(@TempDir Path dir) throws Exception {
        File archive = dir.resolve("template.zip").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("Symbols/"));
            zip.putNextEntry(new ZipEntry("Symbols/lib"));
            zip.write("x".getBytes(StandardCharsets.UTF_8));
        }
        // Making the folder first means the archive's Symbols/ entry names a folder that already
        // exists.
        Files.createDirectories(dir.resolve("out/Symbols"));
        Utils.unzipArchive(archive, dir.resolve("out").toFile());
        assertEquals("x", Files.readString(dir.resolve("out/Symbols/lib")));
    }
}
