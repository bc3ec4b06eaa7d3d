/*
 * Computes the MD5 of one file's bytes followed by its file name, as a task run on
 * ChecksumGenerator's pool. The same object then serves as the result: call fills md5String and
 * success and returns the handler itself, so each Future yields it. toString builds the output
 * line using the prefix length, and compareTo and hashCode are keyed on the canonical path, which
 * lets SortedFutureProcessor's TreeSet order handlers by path.
 */
package org.pentaho.md5.generator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

public class ChecksumHandler implements Callable<ChecksumHandler>, Comparable<ChecksumHandler>
{
    private final File handleFile;

    private String md5String;

    /**
     * Stays false until call finishes hashing, and is set back to false when call fails.
     */
    private boolean success;

    private boolean ignoreWhitespace;

    /**
     * Number of leading characters of the canonical path that toString drops.
     */
    private int prefixLength;

    private ThreadLocal<MessageDigest> md5tl = new ThreadLocal<MessageDigest>();

    /**
     * Create a new ChecksumHandler for the passed in File.
     * 
     * @param f
     */
    ChecksumHandler(File f, int pfx, boolean iws)
    {
        this.handleFile = f;
        this.prefixLength = pfx;
        this.ignoreWhitespace = iws;
    }

    /**
     * Perform the logic of this MD5.
     * 
     * @return
     * @throws Exception
     */
    @Override
    public ChecksumHandler call() throws Exception
    {
        // Any failure, such as an unreadable file, is caught below, so call never throws and
        // Future.get returns the handler with success false.
        try
        {
            MessageDigest md5 = md5tl.get();
            if (md5 == null)
            {
                md5 = MessageDigest.getInstance("MD5");
                this.md5tl.set(md5);
            }

            InputStream is = new FileInputStream(this.handleFile);
            try
            {
                BufferedInputStream bis = new BufferedInputStream(is);
                byte[] digest = null;

                if (!ignoreWhitespace)
                {
                    DigestInputStream md5Stream = new DigestInputStream(bis, md5);
                    try
                    {
                        // DigestInputStream feeds each byte into md5 as it is read; the copy to
                        // NullOutputStream only drives the reading and discards the bytes.
                        IOUtils.copy(md5Stream, new NullOutputStream());
                        // Hash file name as well
                        md5.update(handleFile.getName().getBytes());
                        // The name is hashed after the content using the platform default charset,
                        // so two files with equal content but different names get different sums.
                        digest = md5.digest();
                    }
                    finally
                    {
                        // Reset even on failure, so the digest object starts empty if it is used
                        // again.
                        md5.reset();
                    }
                }
                else
                {
                    // Hash content with whitespace bytes skipped
                    DigestOutputStream md5Stream = new DigestOutputStream(new NullOutputStream(), md5);
                    try
                    {
                        // Bytes written to md5Stream update md5, so only the kept bytes are
                        // hashed.
                        copyIgnoreWhitespace(bis, md5Stream);
                        // Hash file name as well
                        md5.update(handleFile.getName().getBytes());
                        digest = md5.digest();
                    }
                    finally
                    {
                        md5.reset();
                    }
                }

                // Signum 1 keeps the value non-negative, so toString(16) prints no minus sign, but
                // leading zero bytes produce no digits.
                BigInteger bigInt = new BigInteger(1, digest);

                // Pad with leading zeros
                String padded = "00000000" + bigInt.toString(16);
                // Example: a digest whose hex form has 30 digits gives a 38-character padded
                // string; substring(6) keeps the last 32, two zeros followed by the 30 digits.
                this.md5String = padded.substring(padded.length() - 32);
                this.success = true;
            }
            finally
            {
                IOUtils.closeQuietly(is);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            this.success = false;
        }
        return this;
    }

    // Copies the stream, dropping CR, LF and space bytes
    private void copyIgnoreWhitespace(InputStream is, OutputStream os) throws IOException
    {
        // Reads one byte per call; the BufferedInputStream passed in serves these reads from
        // memory. Tabs and all other bytes are kept.
        byte b[] = new byte[1];
        while (-1 != is.read(b))
        {
            switch (b[0])
            {
            case 0x0d:
            case 0x0a:
            case 0x20:
                continue;
            default:
                os.write(b);
            }
        }
    }

    /**
     * After firing off a request, this can be called to determine if getting an MD5 was successful.
     * 
     * @return
     */
    public boolean getSuccess()
    {
        return this.success;
    }

    /**
     * After the MD5 request has completed the getter can be used to obtain the value.
     * 
     * @return
     */
    public String getMd5()
    {
        return this.md5String;
    }

    public String getFilePathAndName()
    {
        try
        {
            return handleFile.getCanonicalPath();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // A path that cannot be resolved yields null.
            return null;
        }
    }

    public Long getFileSize()
    {
        return this.handleFile.length();
    }

    @Override
    public String toString()
    {
        // Example: with a prefix length of 8 for "C:\data\" and the path "C:\data\lib\a.jar", the
        // line is "lib/a.jar","<md5>",<size>, with backslashes turned into forward slashes; a
        // failed handler prints null for the MD5.
        return String.format("\"%s\",\"%s\",%d", getFilePathAndName().substring(prefixLength).replaceAll("\\\\", "/"),
                getMd5(), getFileSize());
    }

    @Override
    public int compareTo(ChecksumHandler o)
    {
        // Plain String order, case-sensitive; two handlers with the same canonical path compare
        // equal, so a TreeSet keeps only one of them.
        return this.getFilePathAndName().compareTo(o.getFilePathAndName());
    }

    @Override
    public int hashCode()
    {
        return this.getFilePathAndName().hashCode();
    }
}
