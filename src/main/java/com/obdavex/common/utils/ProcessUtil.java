/*
 * Starts external programs in three ways: a shell command line, a raw argument list, or a
 * background run that waits for a success line. exec and runCmd wait through waitFor, which reads
 * the whole output, enforces a sixty-second limit and turns a non-zero exit into
 * SubProcessExecutionException. asyncExec runs a shell command on a pool thread and feeds its
 * output to a StreamExchange. A match listener completes the returned AsyncResult.
 */
package com.obdavex.common.utils;

import cn.hutool.core.io.IoUtil;
import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.exceptions.SubProcessTimeOutException;
import com.obdavex.common.stream.StreamExchange;
import com.obdavex.common.stream.observer.NoLimitMatchListener;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Starts external programs. Their error output is joined to their standard output.
 */
public class ProcessUtil {
    /**
     * The limit applies only to exec and runCmd; asyncExec waits with no limit.
     */
    private static final long EXEC_TIMEOUT_SECONDS = 60;

    /**
     * Runs a whole command line through the shell (bash, or cmd on Windows), so quotes and $'..'
     * work as typed; the caller reads and waits for the process.
     */
    public static Process execWithSync(String cmd) throws IOException {
        return execDirect(shell(cmd));
    }

    private static List<String> shell(String cmd) {
        // A single command string is handed to the shell intact, so the shell, not Java, splits it
        // into arguments.
        return OSinfo.isWindows() ? List.of("cmd", "/c", cmd) : List.of("bash", "-c", cmd);
    }

    /**
     * Runs an argument list as it is, with no shell.
     */
    public static Process execDirect(List<String> args) throws IOException {
        // Error output is merged into standard output, so one reader drains both and the output is
        // kept in the order it was printed.
        return new ProcessBuilder(args).redirectErrorStream(true).start();
    }

    /**
     * Runs a command line through the shell and waits for it; a non-zero exit throws
     * SubProcessExecutionException, a run over a minute SubProcessTimeOutException.
     */
    public static String exec(String cmd) throws IOException, InterruptedException {
        return waitFor(execWithSync(cmd), cmd);
    }

    /**
     * Runs an argument list and waits for it; a non-zero exit throws SubProcessExecutionException
     * with the program's output.
     */
    @SneakyThrows
    public static String runCmd(String... cmd) {
        // The quoted form of the arguments serves only in error messages; the process gets the
        // arguments unchanged.
        return waitFor(execDirect(Arrays.asList(cmd)), formatArgsForLog(Arrays.asList(cmd)));
    }

    private static String waitFor(Process process, String cmd) throws InterruptedException {
        // Output is read on another thread while this one waits; a program that fills the pipe
        // would otherwise block on write and always reach the timeout.
        CompletableFuture<String> output = CompletableFuture.supplyAsync(
                () -> IoUtil.read(process.getInputStream(), StandardCharsets.UTF_8));
        if (!process.waitFor(EXEC_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            // The process is killed before the exception, so no child program is left running past
            // the limit.
            process.destroyForcibly();
            throw new SubProcessTimeOutException("timed out: " + cmd);
        }
        // join returns once the output stream closes, which follows the exit, so the text is
        // complete before the exit code is checked.
        String printed = output.join();
        if (process.exitValue() != 0) {
            throw new SubProcessExecutionException("exit " + process.exitValue() + ": " + cmd + "\n" + printed);
        }
        return printed;
    }

    /**
     * Runs a command line in workDir and completes with result once a line of its output holds
     * successFlag; a failed run is started again, tries times in all.
     */
    public static AsyncResult asyncExec(String cmd, String name, File workDir, String successFlag,
                                        Consumer<String> lineConsumer, int tries, Object result) {
        CompletableFuture<Object> future = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            // The loop ends early once the future is done, so a run that printed the success flag
            // is not started again.
            for (int i = 0; i < tries && !future.isDone(); i++) {
                try {
                    Process process = new ProcessBuilder(shell(cmd)).directory(workDir).redirectErrorStream(true).start();
                    StreamExchange exchange = new StreamExchange(process, name);
                    // The listener is registered before exchange.start, so no line printed early
                    // is missed; each matching line goes to lineConsumer and tries to complete the
                    // future.
                    exchange.getExchangeObserver().register(new NoLimitMatchListener(line -> {
                        if (lineConsumer != null) {
                            lineConsumer.accept(line);
                        }
                        // Only the first completion counts, so later matching lines, or later
                        // failures, leave result as it is.
                        future.complete(result);
                    }, Pattern.compile(Pattern.quote(successFlag))));
                    exchange.start();
                    // Waiting for exit, then closing the exchange, ends this run before the next
                    // try starts in the same folder.
                    process.waitFor();
                    exchange.close();
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            }
            // Reached after every try, but it changes nothing when a success line or an exception
            // has already completed the future.
            future.completeExceptionally(new SubProcessExecutionException("no " + successFlag + " from " + cmd));
        });
        return new AsyncResult(future);
    }

    /**
     * Quotes the arguments that hold a space, for a readable log line.
     */
    public static String formatArgsForLog(List<String> args) {
        // Example: ["ffmpeg", "-i", "my file.mp4"] gives: ffmpeg -i "my file.mp4".
        return args.stream().map(arg -> arg.contains(" ") ? "\"" + arg + "\"" : arg).collect(Collectors.joining(" "));
    }

    /**
     * The outcome of asyncExec.
     */
    public static class AsyncResult {
        /**
         * Completed by asyncExec's background thread, with the caller's result object or an
         * exception.
         */
        private final CompletableFuture<Object> future;

        AsyncResult(CompletableFuture<Object> future) {
            this.future = future;
        }

        @SneakyThrows
        public Object get(long timeoutMillis) {
            // Waits at most timeoutMillis; a run still pending throws TimeoutException, and a
            // failed one throws ExecutionException wrapping the cause, both unchecked through
            // @SneakyThrows.
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }
}
