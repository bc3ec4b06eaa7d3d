/*
 * Collects finished handlers in a TreeSet ordered by ChecksumHandler.compareTo, that is by
 * canonical path, and writes nothing until complete is called. The output therefore lists files in
 * path order no matter which thread finished first.
 */
package org.pentaho.md5.generator;

import java.io.PrintWriter;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SortedFutureProcessor implements IFutureProcessor
{
    public PrintWriter writer;

    public TreeSet sortedSet = new TreeSet();

    public SortedFutureProcessor(PrintWriter pw)
    {
        this.writer = pw;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void processFuture(Future future) throws InterruptedException
    {
        try
        {
            // Futures from CompletionService.take are already done; an ExecutionException from get
            // is printed and that file is left out.
            if (future.isDone())
            {
                sortedSet.add(future.get());
            }
            else
            {
                System.err.println("ERROR - " + future.get());
            }
        }
        catch (ExecutionException exex)
        {
            exex.printStackTrace();
        }
    }

    @Override
    public void complete() throws InterruptedException
    {
        // Iterates in path order; successful handlers go to the output file, failed ones to
        // standard error.
        for (ChecksumHandler hdlr : (TreeSet<ChecksumHandler>)sortedSet) {
            if (hdlr.getSuccess()) {
                writer.println(hdlr.toString());
            }
            else {
                System.err.println(hdlr.toString());
            }
        }
    }
}
