/*
 * Static helpers for a command-line tool: they keep a per-product data folder under the user's
 * home, read and write an app.properties file there (with encrypted user name and password), set
 * up log4j, run external processes, load a trust store into GlobalTrustConf, send GET requests to
 * a local daemon, and extract zip archives. The property-file methods locate the file through
 * Configuration.getInstance().getAppPropPath(), and the public ones call checkConfiguration()
 * before anything else. Each read or write reloads the whole file from disk, so no file content is
 * cached between calls. The only in-memory state is runtimeProps, which getAppProp checks before
 * it reads the file.
 */
package utils;

import cli.Command;

import com.experitest.cloudagent.api.GlobalTrustConf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;

public class Utils {

    private static Logger _log = Logger.getLogger(Utils.class);

    private static final String APP_PROP_FILE_NAME = "app.properties";

    /**
     * Overrides held only in memory for the life of the JVM; setRuntimeAppProp fills it and
     * getAppProp reads it first, and nothing here ever writes it to app.properties.
     */
    private static final Properties runtimeProps = new Properties();

    /**
     * The working directory of the JVM, so paths built from it, such as the adb path, depend on
     * where the tool was started.
     */
    public static File getApplicationBaseDir() {
        return new File(System.getProperty("user.dir"));
    }

    private static File getDataDir() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Example: product "MyTool" gives <user.home>/mytool. mkdir creates only the last level, so
     * the home folder must already exist. Existence is checked again instead of trusting mkdir's
     * result, so a folder made meanwhile by another process still counts as success.
     */
    public static File getOrCreateApplicationDataDir(String productName) {
        if (productName == null || productName.isEmpty()) {
            throw new RuntimeException("Product name must not be null or empty");
        }
        File appDataDir = new File(getDataDir(), productName.toLowerCase());
        if (!appDataDir.exists()) {
            appDataDir.mkdir();
            if (!appDataDir.exists()) {
                throw new RuntimeException("Failed to create app data at path: " + appDataDir.getPath());
            }
        }
        return appDataDir;
    }

    /**
     * Runs the command in runFolder and waits up to timeoutSec seconds before reading anything. It
     * then returns every output line, each ending in '\n'. An IOException while reading becomes a
     * RuntimeException naming commandAndArgs[0]. An interrupt during the wait is only logged, and
     * the method then returns the still-empty buffer.
     */
    public static String getProcessOutput(String[] commandAndArgs, File runFolder, int timeoutSec) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(commandAndArgs);
        // stderr is merged into stdout so one reader collects both streams in the order they were
        // written.
        builder.redirectErrorStream(true);
        builder.directory(runFolder);

        Process process = builder.start();
        StringBuilder adbOutput = new StringBuilder();

        String line;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // a process still running at the timeout is ended, which ends its output too; its
            // handle ends it without closing the stream that is read below
            if (!process.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                process.toHandle().destroy();
            }
            while ((line = in.readLine()) != null) {
                adbOutput.append(line);
                adbOutput.append('\n');
            }
        } catch (IOException e) {
            String msg = String.format("Faild to get local get process version for - %s: %s", commandAndArgs[0], e.getMessage());
            throw new RuntimeException(msg);
        } catch (InterruptedException e) {
            _log.warn("process for was still hung after " + timeoutSec + "sec", e);
        }
        return adbOutput.toString();
    }

    /**
     * Example: on Windows this gives <working dir>\bin\adb\adb.exe, and elsewhere <working
     * dir>/bin/adb/adb. The file's existence is not checked.
     */
    public static String getAdbPath() {
        File parent = new File(new File(getApplicationBaseDir(), "bin"), "adb");
        String result;
        if (SystemUtils.IS_OS_WINDOWS) {
            result = new File(parent, "adb.exe").getAbsolutePath();
        } else {
            result = new File(parent, "adb").getAbsolutePath();
        }
        return result;
    }

    /**
     * Picks one of three setups in order. An existing log4jPropsFile is used as is, and verbose
     * forces its console threshold to debug. Otherwise default properties are written to
     * log4jPropsFile and watched. If that is not possible, the defaults are applied in memory
     * only. logPath is required only once the existing-file setup is skipped or fails.
     */
    public static void initLogger(String logPath, boolean verbose, File log4jPropsFile) {
        if (log4jPropsFile != null && log4jPropsFile.exists()) {
            try {
                if (verbose) {
                    try {
                        Properties p = new Properties();
                        try (FileInputStream fis = new FileInputStream(log4jPropsFile)) {
                            p.load(fis);
                        }
                        // The change is saved back into the file itself, so the watcher set up
                        // below keeps it. Properties.store drops the file's original comments and
                        // key order.
                        p.setProperty("log4j.appender.stdout.Threshold", "debug");
                        try (FileOutputStream fos = new FileOutputStream(log4jPropsFile)) {
                            p.store(fos, null);
                        }
                    } catch (Exception ex) {
                        LogLog.warn("Could not apply verbose logging to " + log4jPropsFile, ex);
                    }
                }
                // configureAndWatch rechecks the file every 5000 ms, so edits made to it while
                // running change log levels without a restart.
                PropertyConfigurator.configureAndWatch(log4jPropsFile.getAbsolutePath(), 5 * 1000);
                allowFileAccess(log4jPropsFile);
                LogLog.warn("Logging started with props file: " + log4jPropsFile);
                // Returning here skips the defaults. Any exception in this block falls through to
                // them, and they then need logPath.
                return;
            } catch (Exception e) {
                LogLog.warn("could not setup log4j configuration file", e);
            }
        }
        // Reached when no props file was given, the file does not exist, or configuring from it
        // threw.
        if (logPath == null || logPath.isEmpty()) {
            throw new RuntimeException("LogPath must not be null or empty");
        }

        Properties p = new Properties();
        // The root logger passes only warn and above. The four package loggers below pass debug.
        // Each appender then filters again by its own Threshold.
        p.setProperty("log4j.rootLogger", "warn, stdout, R");

        p.setProperty("log4j.logger.cli", "debug");
        p.setProperty("log4j.logger.daemon", "debug");
        p.setProperty("log4j.logger.forwarder", "debug");
        p.setProperty("log4j.logger.utils", "debug");

        p.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        if (verbose) {
            p.setProperty("log4j.appender.stdout.Threshold", "debug");
        } else {
            // Without verbose the console shows only errors, while the file appender R still
            // records debug.
            p.setProperty("log4j.appender.stdout.Threshold", "error");
        }
        p.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        p.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");

        p.setProperty("log4j.appender.R", "org.apache.log4j.RollingFileAppender");
        p.setProperty("log4j.appender.R.File", logPath);
        // The log rolls at 10MB and keeps up to 10 backups, so at most 11 files of about 10MB each
        // exist at once.
        p.setProperty("log4j.appender.R.MaxFileSize", "10MB");
        p.setProperty("log4j.appender.R.MaxBackupIndex", "10");
        p.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
        p.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");
        p.setProperty("log4j.appender.R.Threshold", "debug");

        // Limit log line message length so logs will not get flooded
        int iMsgLenLimit = 10000000;
        // These two lines replace the patterns set above with the same layout, plus a precision on
        // %m.
        p.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%." + iMsgLenLimit + "m%n");
        p.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%." + iMsgLenLimit + "m%n");

        // Writing the defaults to log4jPropsFile means the next start takes the first branch and
        // finds this file. Watching it makes later hand edits take effect live.
        if (log4jPropsFile != null) {
            try {
                try (FileOutputStream os = new FileOutputStream(log4jPropsFile)) {
                    p.store(os, null);
                }
                allowFileAccess(log4jPropsFile);
                PropertyConfigurator.configureAndWatch(log4jPropsFile.getAbsolutePath(), 5 * 1000);
                LogLog.warn("Logging started to file " + logPath);
                return;
            } catch (Exception e) {
                LogLog.warn("could not create log4j configuration file", e);
            }
        }
        // Last fallback: the configuration is applied from memory, and nothing watches for
        // changes.
        try {
            PropertyConfigurator.configure(p);
            LogLog.warn("Logging started to file " + logPath);
        } catch (Exception e) {
            LogLog.warn("could not configure log4j properties", e);
        }
    }

    /**
     * Only macOS gets the permission change; on other systems the file is left as created.
     */
    private static void allowFileAccess(File file) throws IOException {
        // Allow all users to read the file; only its owner may change it
        if (SystemUtils.IS_OS_MAC) {
            ShellExecution.runMacCommand("chmod 644 " + file.getAbsolutePath());
        }
    }

    /**
     * Example: product "MyTool" gives <user.home>/mytool/app.properties. A missing file is created
     * empty, and a creation failure becomes a RuntimeException with the path.
     */
    static File getOrCreateAppPropFile(String productName) {
        String path = getOrCreateApplicationDataDir(productName) + File.separator + APP_PROP_FILE_NAME;
        File f = new File(path);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException("Failed to create " + APP_PROP_FILE_NAME + " file at: " + path);
            }
        }
        return f;
    }

    /**
     * System.console() is null when the JVM has no interactive terminal, for example when input or
     * output is redirected. readPassword does not echo what is typed.
     */
    public static char[] readPasswordFromConsole() {
        Console console = System.console();
        if (console == null) {
            throw new RuntimeException("Failed to read password from console, console is null");
        }
        return console.readPassword();
    }

    public static String readUserNameFromConsole() {
        Console console = System.console();
        if (console == null) {
            throw new RuntimeException("Failed to read password from console, console is null");
        }
        return console.readLine();
    }

    /**
     * Rejects null or empty input, then encrypts with EncryptUtils using the fixed key string. The
     * result is stored under USER_PASSWORD. readPasswordFromAppPropFile must use the same key to
     * read it back, and an encryption failure is rethrown without its cause.
     */
    public static void storePasswordAtAppPropFile(String password) {
        Configuration.getInstance().checkConfiguration();
        if (password == null || password.isEmpty()) {
            throw new RuntimeException("Password must not be null or empty");
        }

        String passwordEncrypt = null;
        try {
            passwordEncrypt = EncryptUtils.encrypt(password, "APP_ENCRYPTION_KEY_PLACEHOLDER");
        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt password");
        }
        storePropertyAtAppPropFile(AppPropConst.USER_PASSWORD.toString(), passwordEncrypt);
    }

    /**
     * Same steps as storePasswordAtAppPropFile, stored under USER_NAME and read back by
     * readUserNameFromAppPropFile with the same key.
     */
    public static void storeUserNameAtAppPropFile(String userName) {
        Configuration.getInstance().checkConfiguration();
        if (userName == null || userName.isEmpty()) {
            throw new RuntimeException("User Name must not be null or empty");
        }

        String userNameEncrypt = null;
        try {
            userNameEncrypt = EncryptUtils.encrypt(userName, "APP_ENCRYPTION_KEY_PLACEHOLDER");
        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt user name");
        }
        storePropertyAtAppPropFile(AppPropConst.USER_NAME.toString(), userNameEncrypt);
    }

    /**
     * Read, modify and rewrite of the whole file: all other keys are loaded and written back, so
     * only key changes. The file is read at getAppPropPath(), while a missing file is created from
     * the product name. The method therefore relies on both naming the same file; otherwise the
     * read below fails and becomes a RuntimeException.
     */
    public static void storePropertyAtAppPropFile(String key, String value) {
        Configuration.getInstance().checkConfiguration();
        if (key == null || key.isEmpty()) {
            throw new RuntimeException("Property key not be null or empty");
        }
        if (value == null || value.isEmpty()) {
            throw new RuntimeException("Property value must not be null or empty");
        }

        File f = new File(Configuration.getInstance().getAppPropPath());
        if (!f.exists()) {
            getOrCreateAppPropFile(Configuration.getInstance().getProductName());
        }

        Properties p = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            p.setProperty(key, value);
            try (FileOutputStream out = new FileOutputStream(f)) {
                p.store(out, null);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to store uder name and password");
        }
    }

    /**
     * A runtime override wins over the file. Otherwise the file is read without the configuration
     * and name checks of getPropFromAppPropFile. The result is null when the key is in neither
     * place, and a missing file throws.
     */
    public static String getAppProp(AppPropConst prop) {
        String propName = prop.toString();
        return runtimeProps.containsKey(propName) ? runtimeProps.getProperty(propName) : getPropFromAppPropFilePrivate(propName);
    }

    public static void setRuntimeAppProp(AppPropConst prop, String value) {
        runtimeProps.setProperty(prop.toString(), value);
    }

    public static String getPropFromAppPropFile(String propName) {
        Configuration.getInstance().checkConfiguration();
        if (propName == null || propName.isEmpty()) {
            throw new RuntimeException("Property: " + propName + " must not be null or empty");
        }
        return getPropFromAppPropFilePrivate(propName);
    }

    /**
     * Loads the file again on every call. The result is null when the key is absent, and a missing
     * or unreadable file becomes a RuntimeException.
     */
    private static String getPropFromAppPropFilePrivate(String propName) {
        File f = new File(Configuration.getInstance().getAppPropPath());
        if (!f.exists()) {
            throw new RuntimeException("Failed to Find " + APP_PROP_FILE_NAME + " file at: " + f.getAbsolutePath());
        }

        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);

        } catch (Exception e) {
            throw new RuntimeException("Failed to read property: " + propName + "from: " + APP_PROP_FILE_NAME);
        }
        return p.getProperty(propName);
    }

    /**
     * Removes one key by rewriting the whole file without it. Removing a key that is not present
     * still rewrites the file unchanged.
     */
    private static String removePropFromAppPropFile(String propName) {
        Configuration.getInstance().checkConfiguration();
        if (propName == null || propName.isEmpty()) {
            throw new RuntimeException("Property: " + propName + " must not be null or empty");
        }

        File f = new File(Configuration.getInstance().getAppPropPath());
        if (!f.exists()) {
            throw new RuntimeException("Failed to Find " + APP_PROP_FILE_NAME + " file at: " + f.getAbsolutePath());
        }

        Properties p = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            p.remove(propName);
            try (FileOutputStream out = new FileOutputStream(f)) {
                p.store(out, null);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to remove property: " + propName + "from: " + APP_PROP_FILE_NAME);
        }
        return p.getProperty(propName);
    }

    /**
     * Returns null when no password is stored. Otherwise the stored text is decrypted with the
     * same fixed key used by storePasswordAtAppPropFile, so values stored under any other key fail
     * here with a RuntimeException.
     */
    public static String readPasswordFromAppPropFile() {
        String decryptedPass  = null;
        String pass = Utils.getPropFromAppPropFile(AppPropConst.USER_PASSWORD.toString());
        if (pass != null) {
            try {
                decryptedPass = EncryptUtils.decrypt(pass, "APP_ENCRYPTION_KEY_PLACEHOLDER");
            } catch (Exception e) {
                throw new RuntimeException("Failed to decrypt password");
            }
        }
        return decryptedPass;
    }

    public static String readUserNameFromAppPropFile() {
        String decryptedUserName  = null;
        String userName = Utils.getPropFromAppPropFile(AppPropConst.USER_NAME.toString());
        if (userName != null) {
            try {
                decryptedUserName = EncryptUtils.decrypt(userName, "APP_ENCRYPTION_KEY_PLACEHOLDER");
            } catch (Exception e) {
                throw new RuntimeException("Failed to decrypt username");
            }
        }
        return decryptedUserName;
    }

    /**
     * The value goes through getAppProp, so a runtime override counts. Examples: "true" or "TRUE"
     * gives true, "yes" gives false (Boolean.parseBoolean), and a missing key gives defaultValue.
     */
    public static boolean readLogTraffic(boolean defaultValue) {
        String logTraffic = Utils.getAppProp(AppPropConst.LOG_TRAFFIC);
        return logTraffic == null ? defaultValue : Boolean.parseBoolean(logTraffic);
    }

    /**
     * Each StoredData key is removed in its own read-and-rewrite pass. A missing app.properties
     * makes the first removal throw.
     */
    public static void cleanAllStoredData() {
        for (Command.StoredData storedData : Command.StoredData.values()) {
            removePropFromAppPropFile(storedData.toString());
        }
    }

    /**
     * The file at path is registered only when it exists, but readTrustStore runs either way. A
     * read failure here is fatal, as a RuntimeException without its cause.
     */
    public static void loadTrustStore(String path) {
        File trustStore = new File(path);
        if (trustStore.exists()) {
            GlobalTrustConf.instance().setTrustStore(trustStore.getAbsolutePath(), "");
        }
        try {
            GlobalTrustConf.instance().readTrustStore();
        } catch (Exception e) {
            throw new RuntimeException("Failed to read trust store");
        }
    }

    /**
     * Both the path and the password come from app.properties. The password is decrypted with a
     * separate fixed key and trimmed. If decryption throws, the stored text is used exactly as
     * written. Unlike loadTrustStore, a failing readTrustStore is only logged.
     */
    public static void loadTrustStoreFromAppProp() {
        File trustStore = null;

        String path = Utils.getPropFromAppPropFile(AppPropConst.TRUSTSTORE_PATH.toString());
        String password = null;

        if (path != null) {
            trustStore = new File(path);
            password = Utils.getPropFromAppPropFile(AppPropConst.TRUSTSTORE_PASSWORD.toString());
            if (password == null) {
                password = "";
            } else {
                try {
                    password = EncryptUtils.decrypt(password, "TRUSTSTORE_ENCRYPTION_KEY_PLACEHOLDER");
                    password = password.trim();
                } catch (Exception e) {
                   // not encrypted, use the value as is
                }
            }
        }

        if (trustStore != null && trustStore.exists()) {
            GlobalTrustConf.instance().setTrustStore(trustStore.getAbsolutePath(), password);
        }

        try {
            GlobalTrustConf.instance().readTrustStore();
        } catch (Exception e) {
            _log.warn("Could not setup trust store", e);
        }
    }

    public static String sendRequestToDaemon(Map<String, String> parameters) throws IOException {
        return sendHttpRequestToDaemon(parameters);
    }

    private static String sendHttpRequestToDaemon(Map<String, String> parameters) throws IOException {
        String httpDaemonPort = String.valueOf(29186);
        String url = "http://localhost:" + httpDaemonPort + "/";
        StringBuffer sb = new StringBuffer();

        if (parameters != null && parameters.size() > 0) {
            sb.append('?');
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                    .append('&');
            }
            url += sb.toString();
        }
        URL requestUrl = new URL(url);

        HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
        con.setConnectTimeout(5000);
        con.setRequestMethod("GET");

        int responseCode = con.getResponseCode();
        InputStream responseStream;

        // HttpURLConnection.getInputStream throws for status 400 and above, so the error body is
        // read from getErrorStream instead.
        if (responseCode < 400) {
            responseStream = con.getInputStream();
        } else {
            responseStream = con.getErrorStream();
        }

        StringBuilder response = new StringBuilder();
        // No charset is given, so the response is decoded with the platform default charset.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(responseStream))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        }
        return response.toString();
    }

    /**
     * The whole string is parsed by cmd /C or bash -c, so quoting, pipes and variables follow that
     * shell's rules. The method reads merged output until end of stream, with no timeout and no
     * exit-code check.
     */
    public static String shellCommand(String command) throws IOException {
        ProcessBuilder builder;
        if (SystemUtils.IS_OS_WINDOWS) {
            builder = new ProcessBuilder("cmd", "/C", command);
        } else {
            builder = new ProcessBuilder("/bin/bash", "-c", command);
        }

        builder.redirectErrorStream(true);

        Process process = builder.start();
        StringBuilder buf = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String readLine = null; (readLine = reader.readLine()) != null; ) {
                buf.append(readLine).append('\n');
            }
        }
        return buf.toString();
    }

    /**
     * Entries are extracted in archive order. The first failure is logged and wrapped, and files
     * already extracted stay in outputDir.
     */
    public static void unzipArchive(File archive, File outputDir) {
        try (ZipFile zipfile = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries =  zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                unzipEntry(zipfile, entry, outputDir);
            }
        } catch (Exception e) {
            _log.error("Error extracting file " + archive, e);
            throw new RuntimeException("Error extracting file " + archive, e);
        }
    }

    /**
     * Directory entries only create their folder. .DS_Store files and names starting with __MACOS
     * are skipped with a warning. Any other entry gets its parent folder created, because archives
     * may list a file before or without its directory.
     */
    private static void unzipEntry(ZipFile zipfile, ZipEntry entry, File outputDir) throws IOException {
        if (entry.isDirectory()) {
            createDir(resolveEntryFile(outputDir, entry));
            return;
        }
        if (entry.getName().endsWith(".DS_Store") || entry.getName().startsWith("__MACOS")) {
            _log.warn("Skipping entry " + entry.getName());
            return;
        }

        File outputFile = resolveEntryFile(outputDir, entry);
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }
        // Both streams close when the copy ends. The exception is logged here and then rethrown
        // unchanged, so unzipArchive aborts the whole archive.
        try (BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));) {
            if (_log.isTraceEnabled()) {
                _log.trace("Creating File: " + entry.getName());
            }
            IOUtils.copy(inputStream, outputStream);

        } catch (Exception ex) {
            _log.warn("Failed to copy file", ex);
            throw ex;
        }
    }

    /**
     * Both paths are canonicalized, so ".." parts and symbolic links are resolved before the
     * comparison. Path.startsWith compares whole name elements: "../x" or a sibling such as /out2
     * against base /out is rejected with an IOException.
     */
    private static File resolveEntryFile(File outputDir, ZipEntry entry) throws IOException {
        File base = outputDir.getCanonicalFile();
        File target = new File(outputDir, entry.getName()).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }
        return target;
    }

    /**
     * mkdirs also returns false when the folder already exists, so the isDirectory check treats an
     * existing folder as success and only a real failure throws.
     */
    private static void createDir(File dir) {
        if (_log.isTraceEnabled()) {
            _log.trace("Creating Dirs: " + dir.getName());
        }
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }


}
