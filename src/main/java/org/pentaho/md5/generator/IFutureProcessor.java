package org.pentaho.md5.generator;

import java.util.concurrent.Future;

/**
 * Receives each completed future from the completion service, then complete() once all have been
 * taken.
 */
public interface IFutureProcessor
{
    /**
     * Client will process Futures and pass back to this implementation for processing/assembly of results
     * 
     * @param fut
     * @throws InterruptedException
     */
    @SuppressWarnings("rawtypes")
    public void processFuture(Future fut) throws InterruptedException;

    /**
     * Called after all Futures have been processed, can be used to close off resources
     * 
     * @throws InterruptedException
     */
    public void complete() throws InterruptedException;
}
