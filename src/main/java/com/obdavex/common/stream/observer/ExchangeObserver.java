/*
 * Passes each line to a list of listeners. The copy-on-write list lets one thread register
 * listeners while the reader thread iterates over them.
 */
package com.obdavex.common.stream.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each line of a process's output to the registered listeners, in registration order.
 */
public class ExchangeObserver {
    private final List<NoLimitMatchListener> listeners = new CopyOnWriteArrayList<>();

    public void register(NoLimitMatchListener listener) {
        listeners.add(listener);
    }

    public void onLine(String line) {
        for (NoLimitMatchListener listener : listeners) {
            // An exception here stops the remaining listeners for that line.
            listener.onLine(line);
        }
    }
}
