/*
 * Base class for every CLI command. It holds the shared enums for exit statuses, command words and
 * stored-data keys, the common flags and static validators. performCommand fixes the order every
 * subclass relies on: store args, parseParams (the subclass registers on commander and parses),
 * enable verbose logging, validateParams, optionally load a trust store, then act, and finally
 * onFinish. act runs either directly or on a worker thread bounded by -timeout seconds. create
 * maps a command word to a fresh instance, except dummy_connect, which is obtained through
 * getInstance.
 */
package cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.net.InetSocketAddress;
import java.security.InvalidParameterException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

import utils.AppPropConst;
import utils.Configuration;
import utils.Utils;

public abstract class Command {
    private static Logger _log = Logger.getLogger(Command.class);

    public enum Status {

        /**
         * These codes go to System.exit. On Unix-like systems the shell sees them modulo 256, so
         * -10 shows up as 246 and -100 as 156.
         */
        SUCCESS(0, "done."),
        ERR_INVALID_COMMAND(-10, "Error: invalid command."),
        ERR_INVALID_PARAMETER(-11, "Error: invalid parameter."),
        ERR_TIMEOUT(-12, "Error: operation timeout."),
        ERR_OPERATION_FAILED(-100, "Error: operation failed.");

        private final int mValue;
        private final String mDesc;

        Status(final int errorCode, final String errDesc) {
            mValue = errorCode;
            mDesc = errDesc;
        }

        public final int getCode() {
            return mValue;
        }

        public final String getDescription() {
            return mDesc;
        }

        @Override
        public String toString() {
            return mDesc;
        }


        /**
         * An unknown code falls back to ERR_INVALID_COMMAND rather than null; for example, find(5)
         * returns it.
         */
        public static Status find(int errorCode) {
            for (Status s : Status.values()) {
                if (s.getCode() == errorCode) return s;
            }
            return ERR_INVALID_COMMAND;
        }
    }

    /**
     * Each description is the word a user types, and toString returns it, so constants can be
     * passed directly as JCommander command names.
     */
    public enum COMMANDS {
        VERSION("version"),
        HELP("help"),
        CONNECT_TO_SERVER("connect"),
        DUMMY_CONNECT_TO_SERVER("dummy_connect"),
        PROJECTS_LIST("projects"),
        REPAIR("repair"),
        LOG_PATH("log"),
        SET_CREDENTIALS("credentials"),
        STORE("store"),
        CLEAN_STORED_DATA("clean"),
        CHECK_IOS_SYMBOLS("check_symbols"),
        GENERATE_IOS_SYMBOLS("generate_symbols"),
        DELETE_IOS_SYMBOLS("delete_symbols"),
        COPY_IOS_SYMBOLS("upload_symbols"),
        STATUS("status"),
        STOP_RDB("stop_rdb"),
        START_RDB("start_rdb"),
        NOT_SUPPORTED("not_supported");

        private final String mDesc;

        COMMANDS(final String desc) {
            mDesc = desc;
        }

        public final String getDescription() {
            return mDesc;
        }

        @Override
        public String toString() {
            return mDesc;
        }


        /**
         * Matching ignores case, so "Connect" gives CONNECT_TO_SERVER. A null or unknown word
         * gives NOT_SUPPORTED, because equalsIgnoreCase(null) is false.
         */
        public static COMMANDS find(String description) {
            for (COMMANDS cmd : values()) {
                if (cmd.getDescription().equalsIgnoreCase(description)) {
                    return cmd;
                }
            }
            return NOT_SUPPORTED;
        }
    }

    /**
     * Each constant's text comes from AppPropConst, so toString yields that property key rather
     * than the constant name.
     */
    public enum StoredData {
        USER_NAME(AppPropConst.USER_NAME.toString()),
        USER_PASSWORD(AppPropConst.USER_PASSWORD.toString()),
        SERVER_IP(AppPropConst.SERVER_IP.toString()),
        SEEVER_PORT(AppPropConst.SEEVER_PORT.toString()),
        PROJECT_NAME(AppPropConst.PROJECT_NAME.toString());

        private final String data;

        StoredData(String sdata) {
            data = sdata;
        }

        @Override
        public String toString() {
            return data;
        }
    }

    /**
     * Each command has its own commander, and subclasses register themselves on it in
     * parseParams.
     */
    JCommander commander = new JCommander();

    /**
     * These flags are declared on the base class so that every command accepts them.
     */
    @Parameter(names = "-v", description = "Verbose")
    boolean verbose = false;
    /**
     * 0 means no limit, a positive value runs act on a worker thread, and a negative value is
     * rejected before act runs.
     */
    @Parameter(names = "-timeout", description = "timeoutInSec")
    long timeout = 0;
    @Parameter(names = "-secure", description = "Secure Connection", required = false)
    public boolean secured = false;
    @Parameter(names = "-trustStorePath", description = "Trust Store Path", required = false)
    public String trustStorePath = null;
    /**
     * This holds the full argument array, including the command word; subclasses pass it to
     * commander.parse.
     */
    private String[] args = null;

    public abstract void act() throws Exception;

    public abstract String getFailureString();

    public abstract String getOperationString();

    public abstract void parseParams();

    public abstract void validateParams();

    private void setArgs(String[] _args) {
        args = _args;
    }

    public String[] getArgs() {
        return args;
    }

    /**
     * verbose is only read after parseParams, because parsing is what sets it. Errors thrown by
     * parseParams or validateParams happen before the try block, so onFinish does not run for
     * them.
     */
    final void performCommand(String[] args) throws Exception {
        setArgs(args);
        parseParams();
        if (verbose) {
            Utils.initLogger(Configuration.getInstance().getLogPath(), true, null);
        }
        validateParams();

        _log.info("Started " + getOperationString());
        try {
            // The trust store is loaded only when both -secure and a path are given; -secure on
            // its own skips this step.
            if (secured && trustStorePath != null) {
                Utils.loadTrustStore(trustStorePath);
            }

            if (timeout > 0) {
                actWithTimeout();
            } else {
                // This branch is reached only for 0 or negative values. For example, -timeout -5
                // throws InvalidParameterException, which Cli maps to exit -11.
                validateTimeout(timeout);
                act();
            }
        } finally {
            // This runs after act whether it succeeds, fails or times out.
            _log.info("Finished " + getOperationString());
            onFinish();
        }
    }

    /**
     * Future.get wraps any exception from act in an ExecutionException, so in a timed run Cli
     * reports act's failures through its generic handler. With -timeout 30, get waits up to 30
     * seconds; after that the worker is interrupted through cancel(true) and the TimeoutException
     * becomes exit -12.
     */
    private void actWithTimeout() throws InterruptedException, ExecutionException, TimeoutException {
        // create executor to run the action
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<Void> actionCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                act();
                return null;
            }
        };
        Future<Void> future = executor.submit(actionCallable);
        try {
            future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw e;
        } finally {
            // also when get throws, so the executor never outlives the command
            executor.shutdownNow();
        }
    }

    /**
     * Subclasses override this hook for cleanup that must follow act.
     */
    public void onFinish() throws Exception {
        // default: nothing to do
    }

    private static void validateTimeout(long timeOutInSec) {
        if (timeOutInSec < 0) {
            throw new InvalidParameterException("Timeout is not a valid number: " + timeOutInSec);
        }
    }

    /**
     * checkPort runs first, so a port of -1 gives the "Port is empty" InvalidParameterException
     * instead of the constructor's IllegalArgumentException.
     */
    public static void validateIpAndPort(String ip, int port) {
        checkPort(port);
        // throws if the address is invalid
        new InetSocketAddress(ip, port);
    }

    public static void validateUdid(String udid) {
        if (udid == null || udid.isEmpty()) {
            throw new InvalidParameterException("Device UDID (serial number) is empty");
        }
    }

    /**
     * The failure message becomes the exception text, and Cli maps this exception to exit -11.
     */
    public static void validateNullOrEmpty(String field, String failureMessage) {
        if (field == null || field.isEmpty()) {
            throw new InvalidParameterException(failureMessage);
        }
    }

    /**
     * -1 is treated as an unset port. Other values below 0 or above 65535 throw a plain
     * IllegalArgumentException, which Cli's generic handler turns into -100; for example, 70000
     * exits with -100. Values from 0 to 65535, including 0, are returned unchanged.
     */
    public static int checkPort(int port) {
        if (port == -1) {
            throw new InvalidParameterException("Port is empty");
        }
        if ((port < 0) || (port > 65535)) {
            throw new IllegalArgumentException("Port out of range:" + port);
        }
        return port;
    }

    public static void validateMacOS() {
        // SystemUtils derives this flag from the os.name system property.
        boolean isMac = SystemUtils.IS_OS_MAC;
        if (!isMac) {
            _log.error("(iOS remote debugging is only supported on Mac machine");
            // Cli's generic handler maps this RuntimeException to exit -100.
            throw new RuntimeException("iOS remote debugging is only supported on Mac machine");
        }
    }

    public static Command create(String firstParam) {
        Command cmd = null;
        // NOT_SUPPORTED and any word without a case fall to the default branch, which yields an
        // UnSupportedCommand.
        switch (Command.COMMANDS.find(firstParam)) {
            case VERSION:
                cmd = new VersionCommand();
                break;
            case HELP:
                cmd = new HelpCommand();
                break;
            case CONNECT_TO_SERVER:
                cmd = new ConnectToServerCommand();
                break;
            case DUMMY_CONNECT_TO_SERVER:
                cmd = DummyConnectToServerCommand.getInstance();
                break;
            case PROJECTS_LIST:
                cmd = new ProjectsListCommand();
                break;
            case REPAIR:
                cmd = new RepairCommand();
                break;
            case LOG_PATH:
                cmd = new LogsPathCommand();
                break;
            case SET_CREDENTIALS:
                cmd = new SetCredentialsCommand();
                break;
            case STORE:
                cmd = new StoreCommand();
                break;
            case CLEAN_STORED_DATA:
                cmd = new CleanAllStoredDataCommand();
                break;
            case STATUS:
                cmd = new StatusCommand();
                break;
            case CHECK_IOS_SYMBOLS:
                cmd = new CheckIOSSymbolsCommand();
                break;
            case GENERATE_IOS_SYMBOLS:
                cmd = new GenerateIOSSymbolsCommand();
                break;
            case COPY_IOS_SYMBOLS:
                cmd = new CopyIOSSymbolsCommand();
                break;
            case DELETE_IOS_SYMBOLS:
                cmd = new DeleteIOSSymbolsCommand();
                break;
            case STOP_RDB:
                cmd = new StopRDB();
                break;
            case START_RDB:
                cmd = new StartRDB();
                break;
            default:
                cmd = new UnSupportedCommand();
                break;
        }
        return cmd;
    }
}
