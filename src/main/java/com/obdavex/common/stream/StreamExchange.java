/*
 * Connects to a running process: start launches a daemon thread that turns its standard output
 * into lines, keeps the latest line in printContent and passes each one to the ExchangeObserver.
 * write sends text to the process's input. Listeners should be registered through
 * getExchangeObserver before start, or they miss early lines. close waits briefly for the reader
 * and then closes both streams.
 */
package com.obdavex.common.stream;

import com.obdavex.common.stream.observer.ExchangeObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a process's output on its own thread, line by line (a line ends at \n or \r, as progress
 * lines do), and hands each line to the observer's listeners; writes to the process's input.
 */
public class StreamExchange {
    private static final Logger log = LoggerFactory.getLogger(StreamExchange.class);

    private final Process process;
    private final String name;
    private final ExchangeObserver exchangeObserver = new ExchangeObserver();
    private volatile String printContent;
    private Thread reader;

    public StreamExchange(Process process, String name) {
        this.process = process;
        this.name = name;
    }

    public void start() {
        reader = new Thread(this::readLines, "StreamExchange-" + name);
        // A daemon thread, so a reader blocked on a silent process never keeps the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    private void readLines() {
        StringBuilder line = new StringBuilder();
        try (Reader input = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            int c;
            while ((c = input.read()) != -1) {
                // A \r\n pair dispatches once, because the second call finds an empty buffer;
                // "50%\r60%\n" gives two lines.
                if (c == '\n' || c == '\r') {
                    dispatch(line);
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException e) {
            log.debug("[{}] output closed: {}", name, e.getMessage());
        }
        // Dispatches a last line that the process ended without a line break.
        dispatch(line);
    }

    private void dispatch(StringBuilder line) {
        // Empty lines are skipped, so they never reach listeners or replace printContent.
        if (line.length() == 0) {
            return;
        }
        printContent = line.toString();
        // Cleared after copying so the buffer can collect the next line.
        line.setLength(0);
        log.debug("[{}] {}", name, printContent);
        try {
            exchangeObserver.onLine(printContent);
        } catch (Exception e) {
            log.warn("[{}] listener failed on [{}]", name, printContent, e);
        }
    }

    public ExchangeObserver getExchangeObserver() {
        return exchangeObserver;
    }

    /**
     * The last line read.
     */
    public String getPrintContent() {
        return printContent;
    }

    public void write(String content) throws IOException {
        OutputStream output = process.getOutputStream();
        // No line break is added; the caller must include one where the process needs it.
        output.write(content.getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    /**
     * Lets the reader finish what the process has written (for at most two seconds), then closes the
     * streams.
     */
    public void close() {
        try {
            if (reader != null) {
                // Returns after two seconds whether or not the reader has finished.
                reader.join(2000);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still closes the streams.
            Thread.currentThread().interrupt();
        }
        try {
            process.getInputStream().close();
            process.getOutputStream().close();
        } catch (IOException e) {
            log.debug("[{}] close failed: {}", name, e.getMessage());
        }
    }
}
