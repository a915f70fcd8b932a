package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * A table scanner reads the table items one at a time.  This can be used without keeping the
 * entire table in memory at the same time.
 */
public class ItemTableScanner {

    private final ObjectInputStream in;

    private int headerRecordCount;

    private int readRecordCount;

    private boolean metaOnly;

    //~ CONSTRUCTORS //////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a scanner that reads from the specified stream.
     */
    public ItemTableScanner(InputStream in) throws IOException {
        if(!(in instanceof BufferedInputStream)) {
            in = new BufferedInputStream(in);
        }
        this.in = new ObjectInputStream(in);

        try {
            ItemTableHeader header = (ItemTableHeader)this.in.readObject();
            this.headerRecordCount = header.getRecordCount();
            if(this.headerRecordCount < 0) {
                throw new IOException("invalid table stream: recordCount=" + headerRecordCount);
            }
            this.metaOnly = header.isMetaOnly();
        }
        catch(ClassNotFoundException e) {
            throw (IOException)new IOException("invalid table header").initCause(e);
        }
        catch(ClassCastException e) {
            throw (IOException)new IOException("invalid table header").initCause(e);
        }
    }

    //~ METHODS ///////////////////////////////////////////////////////////////////////////////////

    public boolean isMetaOnly() {
        return metaOnly;
    }

    public AggregateItem read() throws IOException {
        while(true) {
            if(readRecordCount >= headerRecordCount) {
                return null;
            }
            Object obj = null;

            try {
                obj = in.readObject();
            }
            catch(ClassNotFoundException ignored) {
            }
            readRecordCount++;

            if(obj instanceof AggregateItem) {
                return (AggregateItem)obj;
            }
        }
    }
}
