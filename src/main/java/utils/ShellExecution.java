package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.exec.ExecuteException;
import org.apache.log4j.Logger;

public class ShellExecution {

    private static final Logger log = Logger.getLogger(ShellExecution.class);

    public enum OsType{
        MACOSX, WINDOWS, LINUX, UNKNOWN
    }

    /**
     * Run Mac command and throw ExecuteException if the exit code != 0
     * @param command
     * @throws IOException
     * @throws ExecuteException
     */
    public static String runMacCommandThrows(String command, File directory) throws IOException, ExecuteException {
        return runCommand(command, OsType.MACOSX, true, directory);
    }

    /**
     * Run Mac command and throw ExecuteException if the exit code != 0
     * @param command
     * @return
     * @throws IOException
     * @throws ExecuteException
     */
    public static String runMacCommandThrows(String command) throws IOException, ExecuteException {
        return runCommand(command, OsType.MACOSX, true, null);
    }

    /**
     * Run command and ignore exit code
     * @param command
     * @return
     * @throws IOException
     */
    public static String runMacCommand(String command) throws IOException {
        return runCommand(command, OsType.MACOSX, false, null);
    }

    /**
     * Run command and ignore exit code
     * @param command
     * @return
     * @throws IOException
     */
    public static String runWinCommand(String command) throws IOException {
        return runCommand(command, OsType.WINDOWS, false, null);
    }

    /**
     * Run command
     * @param command
     * @param throwOnFailure throw ExecuteException if the exit code != 0
     * @throws IOException
     */
    public static String runCommand(String command, OsType osType, boolean throwOnFailure, File directory) throws IOException {
        ProcessBuilder builder;
        switch (osType) {
            case WINDOWS:
                // The whole command goes to one shell, so quoting and metacharacters in command
                // are interpreted by cmd or bash.
                builder = new ProcessBuilder("cmd", "/C", command);
                break;
            case LINUX:
            case MACOSX:
                builder = new ProcessBuilder("/bin/bash", "-c", command);
                break;
            default:
                throw new UnsupportedOperationException("Unknown OS Type");
        }
        // stderr is merged into stdout, so a single read drains all output and the child cannot
        // block on a full error pipe.
        builder.redirectErrorStream(true);

        if (directory != null) builder.directory(directory);

        if (log.isTraceEnabled())
            log.trace("Executing shell command in directory " + builder.directory() + ":\n" + String.join(" ", builder.command()));

        Process process = builder.start();
        StringBuilder buf = new StringBuilder();
        String readLine;

        BufferedReader reader =
                new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));

        // Output is read to end of stream before waiting, so a child that writes a lot does not
        // block on a full pipe.
        while ((readLine = reader.readLine()) != null) {
            buf.append(readLine).append("\n");
        }
        reader.close();


        String out = buf.toString();

        if (log.isTraceEnabled()) log.trace("Execution output streams: \n" + out);

        try {
            int code;
            // waitFor runs only when throwOnFailure is set; otherwise the method returns once output
            // ends and never checks the exit code.
            if (throwOnFailure && (code = process.waitFor()) != 0) {
                throw new ExecuteException("Process output: \n" + buf.toString(), code);
            }
        } catch (InterruptedException e) {
            log.warn("Interrupted during process.waitFor()", e);
            Thread.currentThread().interrupt();
        }

        return out;
    }
}
