/*
 * Runs an external command and either streams its output lines to a consumer or collects them into
 * a list; it also offers Windows helpers for resolving an executable on PATH and running through
 * cmd.exe. The execute overloads funnel into the consumer-based variant. That variant starts the
 * process, closes its stdin and spawns one virtual reader thread per separate output stream.
 * Readers push lines and end markers into a bounded queue that only the calling thread drains, so
 * the consumer runs on the caller's thread. Every line read from either stream is also kept in a
 * shared tail buffer, which feeds the error message on a nonzero exit.
 */
package cz.cytefen.exec;

import cz.cytefen.os.AppHelper;
import cz.cytefen.os.PlatformType;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Executes an external command and returns text lines from its standard output.
 */
public class ConsoleExec {
    /**
     * Windows executable suffixes, tried in this order, the order of Windows' default PATHEXT.
     */
    private static final String[] WINDOWS_SUFFIXES = { ".com", ".exe", ".bat", ".cmd" };

    /**
     * Maximum number of characters kept from the end of the combined output, used only in the
     * nonzero-exit message.
     */
    private static final int DIAGNOSTIC_LIMIT = 16_384;

    /**
     * Executes a command and waits for its completion.
     *
     * @param charset the charset used to decode stdout/stderr or {@code null} for the default charset
     * @param redirectedStderr {@code true} if stderr should be redirected to stdout, {@code false} for separated
     * @param command the command
     * @return the returned output
     * @throws IOException if the command fails
     */
    public static List<String> execute(Charset charset, boolean redirectedStderr, List<String> command)
            throws IOException {
        return execute(charset, redirectedStderr, command.toArray(String[]::new));
    }

    /**
     * Executes a command and waits for its completion.
     *
     * @param charset the charset used to decode stdout/stderr or {@code null} for the default charset
     * @param redirectedStderr {@code true} if stderr should be redirected to stdout, {@code false} for separated
     * @param command the command
     * @return the returned output
     * @throws IOException if the command fails
     */
    public static List<String> execute(Charset charset, boolean redirectedStderr, String... command)
            throws IOException {
        // The cast picks the Duration overload; a bare null would be ambiguous against the
        // Consumer overload in the same position.
        return execute(charset, redirectedStderr, (Duration) null, command);
    }

    /**
     * Executes a command and waits for its completion.
     *
     * @param charset the charset used to decode stdout/stderr or {@code null} for the default charset
     * @param redirectedStderr {@code true} if stderr should be redirected to stdout, {@code false} for separated
     * @param timeout maximum allowed command duration or {@code null}
     * @param command the command
     * @return the returned output
     * @throws IOException if the command fails
     */
    public static List<String> execute(Charset charset, boolean redirectedStderr, Duration timeout, String... command)
            throws IOException {
        List<String> ret = new ArrayList<>();
        // The method reference collects each delivered line in arrival order; with separate
        // streams only stdout lines arrive here.
        execute(charset, redirectedStderr, timeout, ret::add, command);
        return ret;
    }

    /**
     * Executes a command and waits for its completion.
     *
     * @param charset the charset used to decode stdout/stderr or {@code null} for the default charset
     * @param redirectedStderr {@code true} if stderr should be redirected to stdout, {@code false} for separated
     * @param timeout maximum allowed command duration or {@code null}
     * @param command the command
     * @return the returned output
     * @throws IOException if the command fails
     */
    public static List<String> execute(Charset charset, boolean redirectedStderr, Duration timeout, List<String> command)
            throws IOException {
        return execute(charset, redirectedStderr, timeout, command.toArray(String[]::new));
    }

    /**
     * Executes a command and waits for its completion.
     *
     * @param charset the charset used to decode stdout/stderr or {@code null} for the default charset
     * @param redirectedStderr {@code true} if stderr should be redirected to stdout, {@code false} for separated
     * @param outputConsumer consumer of eg. stdout lines
     * @param command the command
     * @throws IOException if the command fails
     */
    public static void execute(Charset charset, boolean redirectedStderr, Consumer<String> outputConsumer, String... command)
            throws IOException {
        execute(charset, redirectedStderr, (Duration) null, outputConsumer, command);
    }

    /**
     * Executes a command and waits for its completion.
     *
     * @param charset the charset used to decode stdout/stderr or {@code null} for the default charset
     * @param redirectedStderr {@code true} if stderr should be redirected to stdout, {@code false} for separated
     * @param timeout maximum allowed command duration or {@code null}
     * @param outputConsumer consumer of eg. stdout lines
     * @param command the command
     * @throws IOException if the command fails
     */
    public static void execute(Charset charset, boolean redirectedStderr, Duration timeout, Consumer<String> outputConsumer,
            String... command) throws IOException {
        Objects.requireNonNull(outputConsumer, "outputConsumer");
        // No timeout maps to Long.MAX_VALUE, so remaining() stays positive and the loop uses an
        // untimed take(). Validation runs before the process starts, so a zero or negative
        // duration never launches anything.
        long timeoutNanos = timeout == null ? Long.MAX_VALUE : timeout.toNanos();
        if (timeoutNanos <= 0)
            throw new IllegalArgumentException("Timeout must be positive");
        Charset outputCharset = charset == null ? Charset.defaultCharset() : charset;
        // Start failures, such as a missing executable, propagate as IOException before any reader
        // thread exists.
        Process process = new ProcessBuilder(command).redirectErrorStream(redirectedStderr).start();
        long start = System.nanoTime();
        // Capacity 256 applies back-pressure: when the consumer is slow, readers block on put, and
        // the child then stalls once its pipe buffer fills.
        BlockingQueue<OutputEvent> events = new LinkedBlockingQueue<>(256);
        // Shared by both readers and guarded by synchronizing on itself; the calling thread reads
        // it only after every started reader has sent its end marker.
        StringBuilder diagnostics = new StringBuilder();
        Thread stdoutThread = null;
        Thread stderrThread = null;
        // Set only once the exit code is known. Any earlier exit from the try, whether timeout,
        // read failure, interrupt or a consumer exception, leaves it false, so the finally block
        // kills the process.
        boolean completed = false;
        try {
            // Closing stdin up front gives the child immediate end of input, so a command that
            // reads stdin does not wait forever.
            process.getOutputStream().close();
            stdoutThread = readOutput(process.getInputStream(), outputCharset, events, true, diagnostics);
            if (!redirectedStderr) {
                stderrThread = readOutput(process.getErrorStream(), outputCharset, events, false, diagnostics);
            }
            // Each reader sends one end marker when its stream finishes normally, so the loop ends
            // after one marker per started reader.
            int activeReaders = redirectedStderr ? 1 : 2;
            while (activeReaders > 0) {
                // Example: a 5 s timeout with 2 s elapsed leaves 3,000,000,000 ns for the next
                // poll; once the budget is spent the zero check throws before polling.
                long remainingNanos = remaining(timeoutNanos, start);
                if (timeout != null && remainingNanos == 0) {
                    throw timeoutException(timeout);
                }
                OutputEvent event = timeout == null ? events.take()
                        : events.poll(remainingNanos, TimeUnit.NANOSECONDS);
                if (event == null) {
                    throw timeoutException(timeout);
                }
                // A read error ends execution at once; the finally block then kills the process
                // and interrupts the readers.
                if (event.failure() != null) {
                    throw new IOException("Unable to read command output", event.failure());
                }
                // A null line without a failure is an end-of-stream marker, not output.
                if (event.line() == null) {
                    activeReaders--;
                } else {
                    outputConsumer.accept(event.line());
                }
            }
            int exitCode;
            // Closed streams do not mean the process has exited, so the wait still applies; with a
            // timeout it gets only what is left of the same budget, not a fresh one.
            if (timeout == null) {
                exitCode = process.waitFor();
            } else if (!process.waitFor(remaining(timeoutNanos, start), TimeUnit.NANOSECONDS)) {
                throw timeoutException(timeout);
            } else {
                exitCode = process.exitValue();
            }
            completed = true;
            if (exitCode != 0) {
                // The message appends the retained tail of both streams, up to DIAGNOSTIC_LIMIT
                // characters.
                throw new IOException("Command exited with code " + exitCode + System.lineSeparator() + diagnostics);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while executing command", ex);
        } finally {
            if (!completed) {
                // Descendants are destroyed as well, because destroying only the direct child does
                // not end processes it started.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            // Interrupting wakes a reader blocked in events.put after the caller has stopped
            // draining the queue.
            if (stdoutThread != null) stdoutThread.interrupt();
            if (stderrThread != null) stderrThread.interrupt();
            // Closing the pipes releases their handles whether or not the readers have finished.
            closeQuietly(process.getInputStream());
            closeQuietly(process.getErrorStream());
            closeQuietly(process.getOutputStream());
        }
    }

    /**
     * A line with a null failure is output; a null line with a null failure marks end of stream; a
     * non-null failure reports a read error.
     */
    private record OutputEvent(String line, IOException failure) {
    }

    private static Thread readOutput(InputStream input, Charset charset, BlockingQueue<OutputEvent> events,
            boolean stdout, StringBuilder diagnostics) {
        // Each reader is a virtual thread, so blocking on the pipe or the queue ties up no
        // platform thread.
        return Thread.ofVirtual().start(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    synchronized (diagnostics) {
                        diagnostics.append(line).append(System.lineSeparator());
                        // The tail keeps only the last DIAGNOSTIC_LIMIT characters; at 16,400
                        // characters the first 16 are deleted, so the oldest kept line may be cut
                        // at its start.
                        if (diagnostics.length() > DIAGNOSTIC_LIMIT) {
                            diagnostics.delete(0, diagnostics.length() - DIAGNOSTIC_LIMIT);
                        }
                    }
                    // When stderr is separate, its lines go only to the diagnostics tail and never
                    // to the consumer.
                    if (stdout) events.put(new OutputEvent(line, null));
                }
                // End marker, sent once the stream reaches end of file, so the caller can count
                // finished readers.
                events.put(new OutputEvent(null, null));
            } catch (IOException ex) {
                try {
                    // Reports the read failure to the caller; if this put is interrupted, the
                    // event is dropped.
                    events.put(new OutputEvent(null, ex));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            } catch (InterruptedException ex) {
                // Interrupted while putting: the reader exits without sending a marker.
                Thread.currentThread().interrupt();
            }
        });
    }

    private static long remaining(long timeoutNanos, long start) {
        // Clamped at zero, so an overrun never yields a negative wait; example: 10 s budget and 12
        // s elapsed gives 0.
        return Math.max(0, timeoutNanos - (System.nanoTime() - start));
    }

    private static IOException timeoutException(Duration timeout) {
        return new IOException("Command timed out after " + timeout);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ex) {
            /* Best-effort resource cleanup after the command outcome has been decided */
        }
    }

    /**
     * Detects the full path of the application.
     * 
     * @param appName the application name
     * @return the full path of the application or the appName if it was not found.
     */
    public static String detectFullPath(String appName) {
        // Outside Windows the name is returned unchanged and left for process start to resolve.
        if (AppHelper.getPlatform() == PlatformType.WINDOWS) {
            if (new File(appName).isAbsolute()) {
                return appName;
            }
            String path = System.getenv("PATH");
            if (path == null) {
                return appName;
            }
            // PATH entries are split on semicolons and scanned in order; the first existing file
            // wins.
            for (String dir : path.split(";")) {
                // Within one directory the suffixed names are tried before the bare name; example:
                // for "git" in a directory holding both git.exe and git, git.exe is returned.
                for (String suff : WINDOWS_SUFFIXES) {
                    File f = new File(dir, appName + suff);
                    if (f.isFile()) {
                        return f.toString();
                    }
                }
                File f = new File(dir, appName);
                if (f.isFile()) {
                    return f.toString();
                }
            }
        }
        return appName;
    }

    /**
     * Executes the command with "cmd.exe /c".
     * 
     * @param charset the charset to use or {@code null} for default charset
     * @param redirectedStderr set to {@code true} if stderr goes into stdout
     * @param command instructions
     * @return the returned output
     * @throws IOException if the command fails
     */
    public static List<String> executeDosCmd(Charset charset, boolean redirectedStderr, String... command)
            throws IOException {
        // Prepends the interpreter: ("dir", "/b") becomes ["cmd.exe", "/c", "dir", "/b"], run with
        // no timeout.
        String[] newArgs = new String[command.length + 2];
        newArgs[0] = "cmd.exe";
        newArgs[1] = "/c";
        System.arraycopy(command, 0, newArgs, 2, command.length);
        return execute(charset, redirectedStderr, newArgs);
    }

    /**
     * Executes the command with "cmd.exe /c".
     * 
     * @param redirectedStderr {@code true} if stderr is appended to stdout, {@code false} for separated
     * @param command the command
     * @return the returned output
     * @throws IOException if the command fails
     */
    public static List<String> executeDosCmd(boolean redirectedStderr, String... command)
            throws IOException {
        return executeDosCmd(null, redirectedStderr, command);
    }

    /**
     * Executes the command with "cmd.exe /c".
     * 
     * @param command the command
     * @return the returned output
     * @throws IOException if the command fails
     */
    public static List<String> executeDosCmd(String... command)
            throws IOException {
        // Defaults to the platform charset with stderr kept separate, so stderr text appears only
        // in a failure message.
        return executeDosCmd(null, false, command);
    }

    /**
     * Get charset from string.
     * 
     * @param charsetName the name representing the charset
     * @return the charset matching the name or {@code null} if it does not exist
     */
    public static Charset getCharset(String charsetName) {
        try {
            // Any failure, including a null, illegal or unsupported name, yields null rather than
            // an exception.
            return Charset.forName(charsetName);
        } catch (Exception ex) {
            return null;
        }
    }
}
