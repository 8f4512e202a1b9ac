/*
 * Filters output lines with find, so a match anywhere in the line counts. The consumer gets the
 * whole line, not the matched part, once per matching line.
 */
package com.obdavex.common.stream.observer;

import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Hands every output line its pattern finds a match in to the consumer, as often as it matches.
 */
public class NoLimitMatchListener {
    private final Consumer<String> consumer;
    private final Pattern pattern;

    public NoLimitMatchListener(Consumer<String> consumer, Pattern pattern) {
        this.consumer = consumer;
        this.pattern = pattern;
    }

    public void onLine(String line) {
        if (pattern.matcher(line).find()) {
            consumer.accept(line);
        }
    }
}
