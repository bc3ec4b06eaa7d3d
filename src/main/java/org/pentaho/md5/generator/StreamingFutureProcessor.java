/*
 * Writes each handler's line as soon as its Future is handed over, so the output follows the order
 * in which the pool's tasks finished rather than path order, and nothing is held in memory.
 */
package org.pentaho.md5.generator;

import java.io.PrintWriter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class StreamingFutureProcessor implements IFutureProcessor {
    public PrintWriter writer;

    public StreamingFutureProcessor(PrintWriter pw) {
        this.writer = pw;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void processFuture(Future future) throws InterruptedException
    {
        try {
            // Futures from CompletionService.take are done; a successful hash goes to the output
            // file and a failed one to standard error.
            if (future.isDone()) {
                ChecksumHandler hdlr = (ChecksumHandler)future.get();
                if (hdlr.getSuccess()) {
                    writer.println(hdlr.toString());
                }
                else {
                    System.err.println(hdlr.toString());
                }
            }
            else {
                System.err.println(future.get());
            }
        }
        catch(ExecutionException exex) {
            exex.printStackTrace();
        }
    }

    /**
     * Called once after the last future; all lines were already written in processFuture.
     */
    @Override
    public void complete() throws InterruptedException
    {
        // Not much to do, everything is already written
    }
}
