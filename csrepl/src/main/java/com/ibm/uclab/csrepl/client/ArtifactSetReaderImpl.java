package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.FileMetadata;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Hands the items of an {@link ArtifactSetBuilderClientData} over to its
 * uploader thread, which reads them through {@link #read()}. Each
 * {@link #add(InputStream, FileMetadata)} waits until the uploader has read
 * the item, so the caller may close the data afterwards.
 */
class ArtifactSetReaderImpl
    implements ArtifactSetReader
{
    /**
     * How long to wait between checks for an uploader error.
     */
    private static final long CHECK_INTERVAL_MILLIS = 1000;

    private final ArtifactSetBuilderClientData owner;

    /**
     * Item handed over and not yet taken by the uploader.
     */
    private CodestationInputStream next;

    /**
     * Data of the last item handed over.
     */
    private Item current;

    private boolean closed;

    ArtifactSetReaderImpl(ArtifactSetBuilderClientData owner)
    {
        this.owner = owner;
    }

    /**
     * Hands an item to the uploader and waits until it has been read.
     *
     * @param data The content, or <code>null</code> for none.
     */
    synchronized void add(InputStream data, FileMetadata meta)
        throws IOException
    {
        current = new Item(data == null ? new ByteArrayInputStream(new byte[0]) : data);
        next = new CodestationInputStream(current, meta);
        notifyAll();

        try {
            while (!current.done) {
                owner.checkForUploaderError();
                wait(CHECK_INTERVAL_MILLIS);
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Interrupted while waiting for the uploader");
        }
    }

    /**
     * @see ArtifactSetReader#read()
     */
    @Override
    public synchronized CodestationInputStream read()
        throws IOException
    {
        try {
            while (next == null && !closed) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Interrupted while waiting for an item");
        }

        CodestationInputStream r = next;
        next = null;
        return r;
    }

    /**
     * Ends the item list: the uploader reads no more items.
     */
    @Override
    public synchronized void close()
    {
        closed = true;
        notifyAll();
    }

    /**
     * Item data that tells when the uploader has read it to the end or
     * closed it.
     */
    private class Item
        extends FilterInputStream
    {
        private boolean done;

        Item(InputStream in)
        {
            super(in);
        }

        @Override
        public int read()
            throws IOException
        {
            int b = super.read();
            if (b == -1) {
                finish();
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len)
            throws IOException
        {
            int n = super.read(b, off, len);
            if (n == -1) {
                finish();
            }
            return n;
        }

        /**
         * The owner closes the data once it has been read.
         */
        @Override
        public void close()
        {
            finish();
        }

        void finish()
        {
            synchronized (ArtifactSetReaderImpl.this) {
                done = true;
                ArtifactSetReaderImpl.this.notifyAll();
            }
        }
    }
}
