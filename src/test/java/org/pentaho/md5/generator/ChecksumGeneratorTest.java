/*
 * Checks the command-line checksum generator end to end: each test builds files in a temporary
 * folder, runs main with options (or executeMD5 directly) and compares the CSV output lines or the
 * printed messages. Every expected line has the form quoted relative path, quoted digest, byte
 * count. The run helper captures everything main prints, so tests can assert on usage and error
 * text and on the output file existing or not.
 */
package org.pentaho.md5.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChecksumGeneratorTest
{
    /**
     * Expected lines for the sample folder; the last field is the content length, so "jar" and
     * "abc" give 3 and "no" gives 2.
     */
    private static final String W_JAR = "\"sub/w.jar\",\"dca02a9e501c3909adad5cf898b6a873\",3";
    private static final String Y_PROPERTIES = "\"y.properties\",\"6c405e88771eda63d3a7508e0f78eaf0\",3";
    private static final String Z_TXT = "\"z.txt\",\"f11f56651df585311121ecd4fdab6b22\",2";

    /**
     * Gives each test a fresh root folder, so output files and sample folders never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes arguments in name, content pairs; an odd count would index past the end. Names may
     * hold subfolders such as "sub/w.jar", whose parent folders the write creates.
     */
    private File folder(String... namesAndContents) throws IOException
    {
        File dir = tmp.newFolder();
        for (int i = 0; i < namesAndContents.length; i += 2)
        {
            FileUtils.writeStringToFile(new File(dir, namesAndContents[i]), namesAndContents[i + 1], StandardCharsets.UTF_8);
        }
        return dir;
    }

    private File sample() throws IOException
    {
        // Covers one file of each default-checked kind (.jar, .properties) plus a .txt that the
        // default run leaves out.
        return folder("sub/w.jar", "jar", "y.properties", "abc", "z.txt", "no");
    }

    // Runs main and returns what it printed on stdout and stderr
    private String run(String... args)
    {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both streams go to one buffer, so a test can find a message whichever stream carried it.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try
        {
            ChecksumGenerator.main(args);
        }
        finally
        {
            // Restoring in finally keeps later tests printing normally even if main throws.
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    private List<String> lines(File file) throws IOException
    {
        return FileUtils.readLines(file, StandardCharsets.UTF_8);
    }

    @Test
    public void defaultRunHashesJarXmlAndPropertiesFilesAndEnds() throws Exception
    {
        File out = new File(tmp.getRoot(), "out.csv");
        run("-folder", sample().getPath(), "-output", out.getPath());
        List<String> written = lines(out);
        // Line order is not checked here, so the lines are sorted before comparing; z.txt must be
        // absent.
        Collections.sort(written);
        assertEquals(Arrays.asList(W_JAR, Y_PROPERTIES), written);
        // The pool is shut down, so its threads end and the program can exit
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            // Thread names starting with "pool-" come from the default executor thread factory;
            // each gets up to five seconds to end.
            if (thread.getName().startsWith("pool-"))
            {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void executeMD5WritesLinesSortedByPath() throws Exception
    {
        File out = new File(tmp.getRoot(), "out.csv");
        // Called without -sort, yet the result is expected in path order.
        new ChecksumGenerator().executeMD5("md5", sample().getPath(), out.getPath());
        assertEquals(Arrays.asList(W_JAR, Y_PROPERTIES), lines(out));
    }

    @Test
    public void extensionPicksSuffixesAndStarPicksEveryFile() throws Exception
    {
        File dir = sample();
        File out = new File(tmp.getRoot(), "out.csv");
        // Several suffixes may follow -extension; here .properties is left out, so y.properties is
        // missing.
        run("-folder", dir.getPath(), "-output", out.getPath(), "-sort", "-extension", ".txt", ".jar");
        assertEquals(Arrays.asList(W_JAR, Z_TXT), lines(out));
        // The same output path is reused, and the expected lines show it holds only this run's
        // lines.
        run("-folder", dir.getPath(), "-output", out.getPath(), "-sort", "-extension", "*");
        assertEquals(Arrays.asList(W_JAR, Y_PROPERTIES, Z_TXT), lines(out));
    }

    @Test
    public void threadsSizesThePoolAndRejectsZeroAndText() throws Exception
    {
        File dir = sample();
        File out = new File(tmp.getRoot(), "out.csv");
        assertTrue(run("-folder", dir.getPath(), "-output", out.getPath(), "-threads", "2").contains("Creating thread pool of size 2"));
        // Deleting the file makes the later not-exists checks prove that a rejected run writes
        // nothing.
        assertTrue(out.delete());
        for (String bad : new String[] { "0", "abc" })
        {
            String printed = run("-folder", dir.getPath(), "-output", out.getPath(), "-threads", bad);
            assertTrue(printed, printed.contains("Command line parsing failed") && printed.contains("usage: md5generator"));
            assertFalse(out.exists());
        }
    }

    @Test
    public void helpVersionAndDebug() throws Exception
    {
        File dir = sample();
        File out = new File(tmp.getRoot(), "out.csv");
        assertTrue(run("-help").contains("usage: md5generator"));
        // -version prints the version and stops before any output is written, even with valid
        // folder and output.
        assertTrue(run("-version", "-folder", dir.getPath(), "-output", out.getPath()).contains("Version 1.0.1"));
        assertFalse(out.exists());
        assertTrue(run("-debug", "-folder", dir.getPath(), "-output", out.getPath()).contains("DEBUG: -folder: "));
    }

    @Test
    public void missingArgumentsFolderOrFilesAreReported() throws Exception
    {
        File dir = sample();
        File out = new File(tmp.getRoot(), "out.csv");
        // Either -folder or -output alone is a parse failure, and nothing is written.
        assertTrue(run("-output", out.getPath()).contains("Command line parsing failed"));
        assertTrue(run("-folder", dir.getPath()).contains("Command line parsing failed"));
        assertFalse(out.exists());
        assertTrue(run("-folder", new File(dir, "nope").getPath(), "-output", out.getPath()).contains("does not exist"));
        assertFalse(out.exists());
        // A suffix matching no file is reported instead of writing an empty result.
        assertTrue(run("-folder", dir.getPath(), "-output", out.getPath(), "-extension", ".none").contains("No files found to process"));
    }

    @Test
    public void ignoreSkipsWhitespaceOnlyWhenGiven() throws Exception
    {
        // Same text with LF versus CRLF line ends: 6 bytes versus 8.
        File dir = folder("s1/x.xml", "a b\nc\n", "s2/x.xml", "a b\r\nc\r\n");
        File out = new File(tmp.getRoot(), "out.csv");
        run("-folder", dir.getPath(), "-output", out.getPath(), "-sort");
        // Without -ignore the two files hash differently; only the s1 line's digest is pinned.
        assertEquals("\"s1/x.xml\",\"fad7f952b59c9b64b87ed1500e29af67\",6", lines(out).get(0));
        // -debug with -extension returns early from the option checks; -ignore must be read before
        run("-folder", dir.getPath(), "-output", out.getPath(), "-sort", "-ignore", "-debug", "-extension", ".xml");
        // With -ignore both digests match while the byte counts stay raw, 6 and 8.
        assertEquals(Arrays.asList("\"s1/x.xml\",\"b0edb0263a31388789187a62b6268273\",6",
                "\"s2/x.xml\",\"b0edb0263a31388789187a62b6268273\",8"), lines(out));
    }

    @Test
    public void pathsStartAtTheDeepestCommonFolder() throws Exception
    {
        File out = new File(tmp.getRoot(), "out.csv");
        // With a single file the path is just its name, with no folder prefix.
        run("-folder", folder("a.xml", "q").getPath(), "-output", out.getPath());
        assertEquals(Arrays.asList("\"a.xml\",\"e6097beeb6f16d6f102e60f0d6754292\",1"), lines(out));
        run("-folder", folder("a1.xml", "q", "a2.xml", "r").getPath(), "-output", out.getPath(), "-sort");
        assertEquals(Arrays.asList("\"a1.xml\",\"8a72d50da9bcd742e3248db973853064\",1",
                "\"a2.xml\",\"a319295215deeb112a8c2dc83f632cba\",1"), lines(out));
    }
}
