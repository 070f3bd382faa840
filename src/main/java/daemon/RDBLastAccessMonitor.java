/*
 * Keeps a process-mode daemon alive only while it is in use. The lazily created singleton
 * schedules a watchdog only when the daemon runs as a process; it first runs after 30 seconds and
 * then every 30 seconds. The watchdog counts any connected ADB device as activity, and otherwise
 * exits the JVM once an hour has passed since the last recorded command. updateLastCommandTime is
 * static, so callers can record activity without the instance.
 */
package daemon;

import daemon.android.ADBForwarderHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import utils.RunType;

public class RDBLastAccessMonitor {
    private static final Logger log = Logger.getLogger(RDBLastAccessMonitor.class);
    private static RDBLastAccessMonitor rdbLastAccessMonitor = null;

    private RDBLastAccessMonitor() {
        // In service mode no watchdog is scheduled, so the daemon never exits for being idle. The
        // static executor and timestamp are set up when the class loads, before getInstance can
        // run this constructor.
        if (RunType.PROCESS.equals(Daemon.getRunType())) {
            Runnable rdbWatchDog = new RDBWatchdog();
            executor.scheduleWithFixedDelay(rdbWatchDog, 30, 30, TimeUnit.SECONDS);
        }
    }

    public synchronized static RDBLastAccessMonitor getInstance() {
        if (rdbLastAccessMonitor == null) {
            rdbLastAccessMonitor = new RDBLastAccessMonitor();
        }
        return rdbLastAccessMonitor;
    }

    /**
     * Starts at class load, so idle time counts from then until the first command.
     */
    private static final AtomicLong lastCommandTime = new AtomicLong(System.currentTimeMillis());

    public static final int TIME_TO_KEEP_ALIVE_WHEN_IDLE = 60*60000; // 1 Hour in Milliseconds

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static void updateLastCommandTime() {
        lastCommandTime.set(System.currentTimeMillis());
    }

    private class RDBWatchdog implements Runnable{

        @Override
        public void run(){
            // A connected device counts as activity, so the idle hour starts again after the last
            // device goes.
            if (ADBForwarderHandler.getInstance().getState().getDevicesCount()>0){
                updateLastCommandTime();
            } else {
                if (checkIfShouldBeClosed()){
                    log.debug("More than one hour passed without interaction, closing");
                    System.exit(0);
                }
            }
        }
        private boolean checkIfShouldBeClosed(){
            // For example, a last command at time T makes the first check after T + 3600000 ms
            // exit. With a 30-second delay between checks, the exit comes within about 30 seconds
            // of that point.
            long timeToClose = lastCommandTime.get() + TIME_TO_KEEP_ALIVE_WHEN_IDLE;
            return timeToClose < System.currentTimeMillis();
        }
    }
}
