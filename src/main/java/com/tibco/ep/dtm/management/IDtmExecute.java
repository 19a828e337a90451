package com.tibco.ep.dtm.management;

/**
 * Interface to abstract the platform specific parts of the dtm management library.
 */
interface IDtmExecute
{
    /**
     * Mirrors the start, join, join(millis) and isAlive signatures of Thread.
     */
    void start();
    void join()
        throws InterruptedException;
    void join(long millis)
        throws InterruptedException;
    boolean isAlive();
    void cancel();
}
