/*
 * Replacement for java-generator-functions' io.herrmann.generator.Generator (not served by any
 * registry here). run() produces items through yield on its own thread, started at the first
 * hasNext; it hands over one item at a time and waits in yield until the consumer asks again.
 */
package io.herrmann.generator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class Generator<T> implements Iterable<T> {
    private final Object lock = new Object();
    private Thread producer;
    private boolean wanted, ready, done, disposed;
    private T item;
    private RuntimeException failure;

    protected abstract void run() throws InterruptedException;

    /** Hands value to the consumer, then waits until the next item is asked for. */
    protected void yield(T value) throws InterruptedException {
        synchronized (lock) {
            item = value;
            ready = true;
            wanted = false;
            lock.notifyAll();
            while (!wanted && !disposed)
                lock.wait();
            if (disposed)
                throw new InterruptedException();
        }
    }

    /** Ends the producer thread; the iterator then reports no more items. */
    public void dispose() {
        synchronized (lock) {
            disposed = done = true;
            if (producer != null)
                producer.interrupt();
            lock.notifyAll();
        }
    }

    private void produce() {
        RuntimeException error = null;
        try {
            run();
        } catch (InterruptedException e) {
        } catch (RuntimeException e) {
            error = e;
        } catch (Throwable e) {
            error = new RuntimeException(e);
        }
        synchronized (lock) {
            if (!disposed)
                failure = error;
            done = true;
            lock.notifyAll();
        }
    }

    /** Every iterator pulls from the same producer. */
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                synchronized (lock) {
                    if (!ready && !done) {
                        if (producer == null) {
                            producer = new Thread(Generator.this::produce, "generator");
                            producer.setDaemon(true);
                            producer.start();
                        }
                        wanted = true;
                        lock.notifyAll();
                        try {
                            while (!ready && !done)
                                lock.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e);
                        }
                    }
                    if (!ready && failure != null) {
                        RuntimeException e = failure;
                        failure = null;
                        throw e;
                    }
                    return ready;
                }
            }

            @Override
            public T next() {
                synchronized (lock) {
                    if (!hasNext())
                        throw new NoSuchElementException();
                    ready = false;
                    return item;
                }
            }
        };
    }
}
