/*
 * Walks a folder tree, computes an MD5 for each file whose name ends with one of the chosen
 * suffixes, and writes one line per file to an output file. execute parses the arguments into a
 * fresh instance, and processCommandline validates them and stores them in its fields.
 * generateMd5Sums then lists the files, finds their common folder prefix and submits one
 * ChecksumHandler per file to a fixed thread pool. It passes each finished Future to a sorted or a
 * streaming IFutureProcessor, which writes the lines. processCommandline must run first, since
 * generateMd5Sums reads the folder, output name, suffixes and flags that it sets.
 */
package org.pentaho.md5.generator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class ChecksumGenerator {
    private ExecutorService pool; // pool of threads to run callables on

    private File folder;

    private String outputFileName;

    /**
     * -1 means no -threads value was given; generateMd5Sums then sizes the pool from the processor
     * count instead.
     */
    private int threads = -1;

    private boolean sort;

    private boolean debug;

    /**
     * Name suffixes to match; a first entry of "*" matches every file.
     */
    private String[] extensionList;

    private static String VERSION = "Version 1.0.1";
    
    /**
     * Handed to every ChecksumHandler; when true, CR, LF and space bytes are left out of each
     * hash.
     */
    private boolean ignoreWhitespace;
    
    /**
     * Builds a command line from the given values, parses it and generates the sorted MD5 output file.
     */
    public void executeMD5(String md5Path,String folder,String savePath){
		// Only -folder, -output and -sort among these entries are options that processCommandline
		// reads; -sort makes the output ordered by path.
		String[] args={"cmd" ,"/c",md5Path,"-folder", folder,"-output",savePath,"-sort"};
		execute(args);
	}

    public static void main(String[] args)
    {
        execute(args);
    }

    /**
     * Parses the arguments; -help prints the usage, else the MD5 output file is generated.
     */
    private static void execute(String[] args){
    	// Options are parsed into this new instance, so every call starts from unset fields.
    	ChecksumGenerator generator=new ChecksumGenerator();
		
		Options options = getCmdlineOptions();
		
		try
		{
			// Set to GnuParser as it preserves command line args case
			CommandLineParser parser = new GnuParser();
			CommandLine line = null;

			try
			{
				// A malformed line throws ParseException, which the outer catch turns into an
				// error message and the usage text.
				line = parser.parse(options, args);
			}
			catch (ParseException exp)
			{
				throw exp;
			}
			boolean validCommandlineForProcessing = false;

			// Test for -help parameter
			if (line.hasOption("help"))
			{
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("md5generator", options);
			}
			else
			{
				// Returns false only for -version; missing -folder or -output, or a bad -threads
				// value, throw ParseException, while a bad folder throws IllegalArgumentException
				// into the generic handler below.
				validCommandlineForProcessing = generator.processCommandline(line);
	            if (validCommandlineForProcessing)
                {
	            	generator.generateMd5Sums();
	                System.out.println("Complete!");
                }
			}
		}
		catch (ParseException exp)
		{
			// oops, something went wrong
			System.err.println("Command line parsing failed");
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("md5generator", options);
		}
		catch (Exception ex)
		{
			// Reached for IllegalArgumentException from folder checks, for IOException from
			// writing, and for IllegalStateException when no file matches.
			System.out.println("An unexpected error occurred-------");
			ex.printStackTrace();
		}

	}
    
    private static Options getCmdlineOptions()
    {
        // -folder, -output and -threads take one value each, -extension takes several, and the
        // rest are plain flags.
        Options options = new Options();

        // Help/Version
        @SuppressWarnings("static-access")
        Option helpOption = new Option("help", "print this message");
        @SuppressWarnings("static-access")
        Option versionOption = new Option("version", "print the version information and exit");
        @SuppressWarnings("static-access")
        Option folderOption = OptionBuilder.withArgName("folder").hasArg().withDescription("folder to process").create("folder");
        @SuppressWarnings("static-access")
        Option outputFileOption = OptionBuilder.withArgName("file").hasArg().withDescription("output file for MD5 data").create("output");

        @SuppressWarnings("static-access")
        Option threadsOption = OptionBuilder.withArgName("threads").hasArg().withArgName("number of threads to use (optional)").create("threads");
        @SuppressWarnings("static-access")
        Option sortOption = new Option("sort", "sort the output by file name");
        @SuppressWarnings("static-access")
        Option ignoreWhitespaceOption = new Option("ignore", "Ignore whitespace (0x0d, 0x0a, 0x20)");
        

        @SuppressWarnings("static-access")
        Option debugOption = new Option("debug", "output debugging messages.");

        @SuppressWarnings("static-access")
        Option extensionArgs = OptionBuilder.hasArgs().withArgName("extn").withDescription("extension1 extensionn (*=all)").create("extension");

        // Add options to group
        options.addOption(helpOption);
        options.addOption(versionOption);
        options.addOption(folderOption);
        options.addOption(outputFileOption);
        options.addOption(threadsOption);
        options.addOption(sortOption);
        options.addOption(ignoreWhitespaceOption);
        options.addOption(debugOption);
        options.addOption(extensionArgs);

        return options;
    }

    /**
     * -debug is read first so every later step can print what it parsed; returning false tells
     * execute to skip generation.
     */
    protected boolean processCommandline(CommandLine line) throws IllegalArgumentException, ParseException
    {
        // First check for -debug
        if (line.hasOption("debug"))
        {
            debug = true;
        }
        // Test for -version parameter
        if (line.hasOption("version"))
        {
            System.out.println(VERSION);
            return false;
        }

        String folderName = null;
        if (line.hasOption("folder"))
        {
            folderName = line.getOptionValue("folder");
            if (debug)
                System.out.println("DEBUG: -folder: " + folderName);
        }
        else
        {
            throw new ParseException("Folder name is a required argument.  Run md5generator -help to see commands");
        }
        if (line.hasOption("output"))
        {
            outputFileName = line.getOptionValue("output");
            if (debug)
                System.out.println("DEBUG: output: " + outputFileName);
        }
        else
        {
            throw new ParseException("Output file name is a required argument. Run md5generator -help to see commands");
        }

        // Test that folderName exists and is a folder
        // Side-effect is to save the folder field.
        folder = new File(folderName);
        // The folder is checked here, before any output file is created, so a wrong path leaves no
        // output behind.
        if (!folder.exists())
        {
            throw new IllegalArgumentException(String.format("Provided folder name '%s' does not exist", folderName));
        }
        else if (!folder.isDirectory())
        {
            throw new IllegalArgumentException(String.format("Provided folder name '%s' is not a folder.", folderName));
        }

        if (line.hasOption("threads"))
        {
            String threadsValue = line.getOptionValue("threads");
            if (debug)
                System.out.println("DEBUG: -threads " + threadsValue);
            try
            {
                // For example "0" or "-2" is rejected by the check below, and "abc" raises
                // NumberFormatException, which is rethrown as ParseException.
                int tmpInt = Integer.parseInt(threadsValue);
                if (tmpInt < 1)
                {
                    throw new ParseException("Provided threads value was less than 1, or un-parseable as an integer");
                }
                this.threads = tmpInt;
            }
            catch (NumberFormatException nfe)
            {
                throw new ParseException(nfe.getMessage());
            }
        }

        if (line.hasOption("sort"))
        {
            if (debug)
                System.out.println("DEBUG: -sort");
            this.sort = true;
        }

        if (line.hasOption("ignore"))
        {
            if (debug)
                System.out.println("DEBUG: -ignore");
            this.ignoreWhitespace = true;
        }

        if (line.hasOption("extension"))
        {
            extensionList = line.getOptionValues("extension");
            if (debug)
            {
                System.out.println("DEBUG: -extension: ");
                for (int i = 0; i < extensionList.length; i++)
                {
                    System.out.println("......... " + extensionList[i]);
                }
                return true;
            }
        }
        else
        {
            // Used when -extension is absent.
            extensionList = new String[] { ".jar", ".xml", ".properties" };
            if (debug)
            {
                System.out.println("DEBUG: defaulted extensions: ");
                for (int i = 0; i < extensionList.length; i++)
                {
                    System.out.println("......... " + extensionList[i]);
                }
                return true;
            }
        }

        return true;
    }

    @SuppressWarnings("rawtypes")
    protected int generateMd5Sums() throws IOException
    {
        File outputFile = new File(this.outputFileName);
        // Creating the FileWriter creates or truncates the output file before any folder is
        // scanned, so a run that stops later leaves an empty or partial file.
        FileWriter fw = new FileWriter(outputFile);
        PrintWriter writer = new PrintWriter(new BufferedWriter(fw));

        try
        {
            System.out.println("Gathering MD5s for folder " + folder.getCanonicalPath());
            IOFileFilter filter = null;
            // Only the first entry is tested, so "*" given later in the list is matched as a
            // literal suffix.
            if ((extensionList != null) && (extensionList[0].equals("*")))
            {
                if (debug)
                    System.out.println("DEBUG: Matching all files ");
                filter = TrueFileFilter.INSTANCE;
            }
            else
            {
                // Keeps files whose names end with any listed string, compared case-sensitively by
                // default.
                filter = new SuffixFileFilter(extensionList);
            }

            // Get list of files to process
            System.out.println("Collecting file names to process...");
            // The third argument makes the listing descend into every subfolder.
            Collection filesList = FileUtils.listFiles(folder, filter, TrueFileFilter.INSTANCE);
            // An empty result ends the run through execute's generic handler; the output file is
            // then left empty.
            if (filesList.size() == 0)
                throw new IllegalStateException("No files found to process");

            // Get the common prefix and trim off from all files when reporting
            System.out.println("Getting common path prefix length");
            // Computed once here and passed to every handler, so all output lines are trimmed by
            // the same amount.
            int prefixLen = findPrefixLength(filesList);
            // Setup thread pool
            System.out.println("Setting up workers...");
            int poolSize = -1;
            if (threads <= 0)
            {
                // For example 4 available processors give a pool of 8 threads.
                poolSize = (Runtime.getRuntime().availableProcessors() * 2);
                if (debug)
                    System.out.println("DEBUG: poolSize defaulted to: " + poolSize);
            }
            else
            {
                poolSize = threads;
                if (debug)
                    System.out.println("DEBUG: poolSize set to: " + poolSize);
            }

            // Saved before the list is cleared below; it is the number of results to take, one per
            // submitted task.
            int fileListSize = filesList.size();
            System.out.println("Creating thread pool of size " + poolSize);
            pool = Executors.newFixedThreadPool(poolSize);
            CompletionService compService = new ExecutorCompletionService(pool);
            if (debug)
                System.out.println("DEBUG: creating handlers...");
            for (Object fileObject : filesList)
            {
                compService.submit(new ChecksumHandler((File) fileObject, prefixLen, ignoreWhitespace));
            }
            // Submitted tasks still run; the threads then end, so the program can exit.
            pool.shutdown();

            // Remove these objects from memory
            filesList.clear();
            filesList = null;

            System.out.println("Performing multi-threaded MD5s of " + fileListSize + " files...");
            IFutureProcessor handler = null;
            if (this.sort)
            {
                handler = new SortedFutureProcessor(writer);
                if (debug)
                    System.out.println("DEBUG: setting IFutureProcessor to SortedFutureProcessor");
            }
            else
            {
                handler = new StreamingFutureProcessor(writer);
                if (debug)
                    System.out.println("DEBUG: setting IFutureProcessor to StreamingFutureProcessor");
            }
            try
            {
                // take blocks until the next task finishes and returns results in completion
                // order, not submission order; taking exactly fileListSize results drains every
                // task.
                for (int i = 0; i < fileListSize; i++)
                {
                    Future future = compService.take();
                    handler.processFuture(future);
                }
                // For the sorted processor this is where all lines are actually written.
                handler.complete();
                return 0;
            }
            catch (InterruptedException iex)
            {
                // An interrupt ends the loop early with whatever lines were already written, and
                // the method still returns 0.
                iex.printStackTrace();
                return 0;
            }
        }
        finally
        {
            // The PrintWriter's buffer is flushed before the underlying FileWriter is closed so
            // buffered lines reach the file, and this runs even when an exception escapes.
            writer.flush();
            fw.close();
        }
    }

    /**
     * Find the length of the deepest folder common to the canonical path names
     * 
     * @param filesList
     * @return
     * 
     * @throws IOException
     */
    private int findPrefixLength(Collection filesList) throws IOException
    {
        String thisName = null;
        String lastName = null;
        int rtn = Integer.MAX_VALUE; // Largest possible prefix
        if (debug)
            System.out.println("DEBUG: findPrefixLength");
        for (Object fileObject : filesList)
        {
            File thisF = (File) fileObject;
            // Only consecutive names are compared; if each adjacent pair shares its first rtn
            // characters, chaining the pairs shows all names share them. With a single file rtn
            // stays Integer.MAX_VALUE, so the result below becomes that file's own folder.
            lastName = thisName;
            thisName = thisF.getCanonicalPath();
            if ((thisName != null) && (lastName != null))
            {
                // Find min prefix; a name that is the start of the other differs at its end
                rtn = Math.min(rtn, Math.min(thisName.length(), lastName.length()));
                // Example: "/a/b/x.jar" and "/a/bc/y.jar" first differ at index 4, so rtn becomes
                // 4; the last separator before index 4 is at index 2, giving 3 and the prefix
                // "/a/" rather than the partial name "/a/b".
                for (int i = 0; i < Math.min(thisName.length(), lastName.length()); i++)
                {
                    if (thisName.charAt(i) != lastName.charAt(i))
                        rtn = Math.min(rtn, i);
                }
            }
        }
        // End the prefix after the last separator before the first difference: the deepest common folder.
        rtn = thisName.lastIndexOf(File.separatorChar, Math.min(rtn, thisName.length()) - 1) + 1;
        System.out.println("Common path part: " + thisName.subSequence(0, rtn));

        return rtn;
    }

}
