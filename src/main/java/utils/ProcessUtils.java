/*
 * Maps process ids to the command that ps reports, caching results for two minutes after each
 * write, and cuts a path down to its last element.
 */
package utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtils {
    private static final Logger log = LoggerFactory.getLogger(ProcessUtils.class);

    /**
     * Captures the pid after optional leading spaces, then the rest of the line after one space; "
     * 42 /usr/bin/java" gives 42 and "/usr/bin/java".
     */
    private static Pattern pattern = Pattern.compile("^[ ]*([0-9]+) (.*$)");

    private static LoadingCache<Integer, String> RUNNING_PROCESSES = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES).build(new CacheLoader<Integer, String>() {
        // A miss runs ps once and stores every parsed process, so lookups of other pids soon after
        // hit the cache; an unknown pid throws, which the cache reports as an ExecutionException.
        @Override
        public String load(Integer key) throws Exception {
            String processes = getProcesses();
            AtomicReference<String> val = new AtomicReference<>(null);
            Arrays.stream(processes.split("\n")).forEach(p -> {
                Matcher m = pattern.matcher(p);
                if (m.find()) {
                    int pid = Integer.parseInt(m.group(1));
                    RUNNING_PROCESSES.put(pid, m.group(2));
                    if (pid == key) {
                        val.set(m.group(2));
                    }
                } else {
                    // Lines that fail to parse are logged and skipped.
                    log.warn("Pattern does not match! {}", p);
                }
            });
            if (val.get() != null) {
                return val.get();
            } else {
                throw new Exception("Unable to load pid " + key);
            }
        }
    });

    private static String getProcesses() throws IOException {

        try {
            // The empty pid= and comm= headers make ps print no header line, so each line holds
            // only a pid and a command.
            Process p = Runtime.getRuntime().exec("ps -e -o pid= -o comm=");

            StringBuilder sb = new StringBuilder();

            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null)
                {
                    sb.append(line);
                    sb.append(System.lineSeparator());
                }
            }
            return sb.toString();
        }catch(Exception ex){
            throw new IOException("Failed to list processes", ex);
        }
    }

    public static String getProcPath(int pid) throws ExecutionException {
        return RUNNING_PROCESSES.get(pid);
    }

    /**
     * Returns null for null; otherwise returns the last separator-delimited part, trimmed, so
     * "/usr/bin/java" gives "java" on Unix.
     */
    public static String getProcName( String path){
        if (path == null) return null;
        String[] s = path.split(Pattern.quote(File.separator));
        return s[s.length-1].trim();
    }
}
