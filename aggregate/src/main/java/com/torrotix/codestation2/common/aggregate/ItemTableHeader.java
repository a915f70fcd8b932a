package com.torrotix.codestation2.common.aggregate;

import java.io.Serializable;

/**
 * The first record of a file table: the number of item records that
 * follow and the meta-only flag of the aggregate.
 */
class ItemTableHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    private int recordCount;
    private boolean metaOnly;

    int getRecordCount() {
        return recordCount;
    }

    void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    boolean isMetaOnly() {
        return metaOnly;
    }

    void setMetaOnly(boolean metaOnly) {
        this.metaOnly = metaOnly;
    }
}
