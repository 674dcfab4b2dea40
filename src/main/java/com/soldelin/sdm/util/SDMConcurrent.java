package com.soldelin.sdm.util;

import java.io.Serializable;

/**
 * handles concurrent access with a read and a write lock
 */
public class SDMConcurrent implements Serializable {

    /**
     * indicates that the read queries are locked or not
     */
    private boolean readBlocked = false;

    /**
     * indicates that the write queries are locked or not
     */
    private boolean writeBlocked = false;

    /**
     * the number of writers holding the write lock
     */
    private int writers = 0;

    /**
     * setter of the locks
     */
    public synchronized void lockExclusive() {
        try {
            // Wait until *neither* is held.
            while (writeBlocked) {
                // readBlocked is set only together with writeBlocked, so waiting on the write flag
                // covers both.
                wait();
            }

            // Now lock both.
            readBlocked = true;
            writeBlocked = true;
        } catch (InterruptedException e) {
            // An interrupt does not give up the wait: the lock is still taken, and the interrupt
            // status is set again for the caller.
            lockExclusive();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * resetter of the locks
     */
    public synchronized void unlockAll() {
        readBlocked = false;
        writeBlocked = false;
        // Wakes both exclusive and write waiters.
        notifyAll();
    }

    /**
     * setter of writeBlocked flag
     */
    public synchronized void lockWrite() {
        try {
            // Lock just the write lock.
            // Must wait until the exclusive lock has been released.
            while (readBlocked) {
                // Writers wait only for the exclusive lock. Repeated lockWrite calls never wait on
                // each other.
                wait();
            }

            writers++;
            writeBlocked = true;
        } catch (InterruptedException e) {
            lockWrite();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * releases one writer; the writeBlocked flag turns false with the last of them
     */
    public synchronized void unlockWrite() {
        writeBlocked = --writers > 0;
        notifyAll();
    }
}
