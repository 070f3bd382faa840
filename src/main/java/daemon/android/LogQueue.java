/*
 * Moves log4j calls off the caller's thread. Each add method wraps a level, a logger and a message
 * in a LogQueueEntry and puts it on a queue owned by a lazily created LogQueue. That queue's
 * single daemon thread takes entries in order and hands each one to log4j. If the queue's file is
 * enabled, the thread also appends a timestamped copy to that file in the temp directory. The
 * error, warn and info entries reach the SHL queue through addToQ, while logMessage feeds the
 * PROTOCOL queue with entries meant only for the file. Supplier messages are evaluated on the
 * writer thread, not at the call.
 */
package daemon.android;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class LogQueue {
    /**
     * Formats each entry's capture time as hour-minute-second:millisecond, for example
     * 14-03-27:045.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH-mm-ss:SSS");
    private static final Logger _log = Logger.getLogger(LogQueue.class);
    private static String EOLS = System.lineSeparator();
    /**
     * Two line separators follow every entry in the file, which leaves a blank line between
     * entries.
     */
    private static byte[] EOLB = (EOLS + EOLS).getBytes();

    /**
     * Each constant names one queue and its file. The enabled flag decides whether a file is
     * written, and for PROTOCOL it also decides whether logMessage queues anything at all.
     */
    private enum LogFile {
        SHL("shl.log", false),
        PROTOCOL("protocol.log", false),
        ;
        private final String mFilename;
        private final boolean mEnabled;
        private LogQueue mInstance;
        LogFile(String filename, boolean enabled) {
            mFilename = filename;
            mEnabled = enabled;
            mInstance = null;
        }
        /**
         * Creates the queue, and with it the writer thread, on first use. The lock on the constant
         * makes concurrent first callers share one instance.
         */
        public LogQueue getInstance() {
            synchronized (this) {
                if(mInstance == null) {
                    mInstance = new LogQueue(this);
                }
            }
            return mInstance;
        }
    }

    private final File FOUT_FILE;
    private final BlockingQueue<LogQueueEntry> mQueue;

    /**
     * A disabled LogFile leaves FOUT_FILE null, so its entries still reach log4j but never a file.
     */
    private LogQueue(LogFile filename) {

        this.FOUT_FILE = filename.mEnabled ? new File(System.getProperty("java.io.tmpdir"), filename.mFilename) : null;

        // With no capacity given, the queue holds up to Integer.MAX_VALUE entries, so producers
        // practically never wait on the writer.
        this.mQueue = new LinkedBlockingQueue<>();

        // One consumer per queue keeps entries in the order they were added.
        Thread t = new Thread(LogQueue.class.getSimpleName()) {
            // Opens the file in append mode when no stream is open. It returns null when writing
            // is disabled or fails, and the next entry then tries to reopen.
            private FileOutputStream writeToOutputFilestream(FileOutputStream fout,  LogQueueEntry entry) {
                if(FOUT_FILE == null) {
                    return null;
                }
                try {
                    if(fout == null) {
                        fout = new FileOutputStream(FOUT_FILE, true);
                    }
                    fout.write(entry.timeStampedMessage().getBytes());
                    fout.write(EOLB);
                    return fout;

                } catch (Exception fnfe) {
                    // Any write failure lands here, not only a missing file, and the stream is
                    // dropped, so the failed entry does not appear in the file.
                    _log.error("Cannot open file " + FOUT_FILE.getAbsolutePath(), fnfe);
                    return null;
                }
            }

            // Always returns null so that callers can clear their stream variable in the same
            // assignment. Close failures are logged and swallowed.
            private FileOutputStream closeOutputFilestream(FileOutputStream fout) {
                if(fout != null) {
                    try {
                        fout.flush();
                        fout.close();
                    } catch (Throwable t) {
                        _log.error("Failed to close file " + FOUT_FILE.getAbsolutePath(), t);
                    }
                }
                return null;
            }

            @Override
            public void run() {
                // The stream is a local of this thread and lives across iterations, so no other
                // thread touches it.
                FileOutputStream fout = null;
                while (true) {
                    try {

                        // Peek before taking so the file is closed when the queue has drained.
                        LogQueueEntry entry = mQueue.peek();
                        if (entry == null) {
                            // about to block or come back with nothing
                            fout = closeOutputFilestream(fout);
                            // take blocks until a producer adds an entry, while the peek branch
                            // avoids blocking when work is already waiting.
                            entry = mQueue.take();
                        } else {
                            // With a single consumer, the head removed here is the entry that was
                            // just peeked.
                            mQueue.remove();
                        }
                        if (entry != null) {
                            // The log4j record is written before the file, so a file failure does
                            // not stop the log4j output.
                            entry.writeToLog();

                            fout = writeToOutputFilestream(fout, entry);
                        }
                    } catch (InterruptedException ie) {
                        // Interruption ends the writer thread, and entries added afterwards stay
                        // queued without being written.
                        _log.error(LogQueue.class.getSimpleName() + " has been interrupted", ie);
                        return;
                    } finally {
                        // Runs after every iteration, not only on exit, so the stream is closed
                        // after each entry and the next entry opens it again.
                        fout = closeOutputFilestream(fout);
                    }
                }
            }
        };
        // As a daemon, the thread does not keep the JVM alive, so entries still queued at exit can
        // be lost.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The capture time and thread are taken in the constructor, on the producer's thread. The file
     * therefore shows when and by whom an entry was added, not when it was written.
     */
    private static abstract class LogQueueEntry {
        private final Date mTimestamp;
        private final Thread mThread;
        LogQueueEntry() {
            mTimestamp = new Date();
            mThread = Thread.currentThread();
        }

        abstract void writeToLog();
        abstract Level logLevel();
        abstract Logger getLogger();
        abstract String message();

        /**
         * For example, an INFO entry "ready" added by thread main at 09:15:02.007 yields
         * 09-15-02:007  [INFO]: ready, then a line separator, then //By: main. The three tags are
         * padded to the same ten-character width, and any other level gets no tag.
         */
        String timeStampedMessage() {
            StringBuilder sb = new StringBuilder(DATE_FORMAT.format(mTimestamp));
            Level l = logLevel();
            if(Level.INFO == l) {
                sb.append("  [INFO]: ");
            } else if (Level.ERROR == l) {
                sb.append(" [ERROR]: ");
            } else if (Level.WARN == l) {
                sb.append("  [WARN]: ");
            }
            sb.append(message());
            sb.append(EOLS).append("//By: ").append(mThread.getName());
            return sb.toString();
        }
    }

    /**
     * Supplier variants build their text lazily on the writer thread. msg.get() runs once for
     * log4j and, when a file is written, again for the file line, so the supplier should return
     * the same text each time.
     */
    public static void  addError(Logger logger, Supplier<String> msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.error(msg.get());
            }

            @Override
            Level logLevel() {
                return Level.ERROR;
            }

            @Override
            Logger getLogger() { return logger; }

            @Override
            String message() {
                return msg.get();
            }
        });
    }
    public static void  addError(Logger logger, String msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.error(msg);
            }

            @Override
            Level logLevel() {
                return Level.ERROR;
            }

            @Override
            Logger getLogger() { return logger; }

            @Override
            String message() {
                return msg;
            }
        });
    }
    /**
     * In the file line, the throwable is reduced to its message text after " Exception: ", while
     * log4j receives the full throwable.
     */
    public static void  addError(Logger logger, Supplier<String> msg, Throwable t) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.error(msg.get(), t);
            }

            @Override
            Level logLevel() {
                return Level.ERROR;
            }

            @Override
            Logger getLogger() { return logger; }

            @Override
            String message() {
                return msg.get() + " Exception: " + t.getMessage();
            }
        });
    }
    /**
     * Same as the supplier form above, except the text is fixed at the call.
     */
    public static void  addError(Logger logger, String msg, Throwable t) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.error(msg, t);
            }

            @Override
            Level logLevel() {
                return Level.ERROR;
            }

            @Override
            Logger getLogger() { return logger; }

            @Override
            String message() {
                return msg + " Exception: " + t.getMessage();
            }
        });
    }
    /**
     * Warn entries follow the same pattern as the error ones: log4j gets the message at WARN, and
     * the file tag is [WARN].
     */
    public static void  addWarn(Logger logger, Supplier<String> msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.warn(msg.get());
            }

            @Override
            Level logLevel() {
                return Level.WARN;
            }

            @Override
            Logger getLogger() { return logger; }

            @Override
            String message() {
                return msg.get();
            }
        });
    }
    public static void  addWarn(Logger logger, String msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.warn(msg);
            }

            @Override
            Level logLevel() {
                return Level.WARN;
            }

            @Override
            Logger getLogger() { return logger; }

            @Override
            String message() {
                return msg;
            }
        });
    }
    public static void  addInfo(Logger logger, Supplier<String> msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.info(msg.get());
            }

            @Override
            Level logLevel() {
                return Level.INFO;
            }

            @Override
            Logger getLogger() { return logger; }

            @Override
            String message() {
                return msg.get();
            }
        });
    }
    public static void  addInfo(Logger logger, String msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.info(msg);
            }

            @Override
            Level logLevel() {
                return Level.INFO;
            }

            @Override
            Logger getLogger() { return logger; }

            @Override
            String message() {
                return msg;
            }
        });
    }
    /**
     * Returns at once when PROTOCOL is disabled, so the supplier is never evaluated and no queue
     * or thread is created. Protocol entries skip log4j and the timestamp. For a message hashing
     * to 42 with bound out, the file line is just 42 out.
     */
    public static void logMessage(String bound, Supplier<String> msg) {
        if(! LogFile.PROTOCOL.mEnabled) {
            return;
        }
        LogFile.PROTOCOL.getInstance().mQueue.add(new LogQueueEntry() {
            @Override
            void writeToLog() {}
            @Override
            String message() { return msg.get().hashCode() + " " + bound; }
            @Override
            Level logLevel() {  return Level.INFO; }
            @Override
            Logger getLogger() {   return null; }
            @Override
            String timeStampedMessage() {   return message(); }
        });
    }

    /**
     * Being static synchronized, this serializes producers on the class lock. Every error, warn
     * and info entry goes to the SHL queue.
     */
    private static synchronized void addToQ(LogQueueEntry logQueueEntry) {
        LogFile.SHL.getInstance().mQueue.add(logQueueEntry);
    }
}
