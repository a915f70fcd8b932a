/*
 * Passes every call to a read-write table, so callers get the ItemTable view without its write
 * methods.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Iterator;

/**
 * A read-only view of an item table.
 */
class ItemTableRO implements ItemTable {

    private final ItemTableRW table;

    ItemTableRO(ItemTableRW table) {
        this.table = table;
    }

    @Override
    public int size() {
        return table.size();
    }

    @Override
    public AggregateItem get(String path) {
        return table.get(path);
    }

    @Override
    public boolean isMetaOnly() {
        return table.isMetaOnly();
    }

    @Override
    public Iterator<AggregateItem> iterator() {
        final Iterator<AggregateItem> itr = table.iterator();
        // The wrapping iterator keeps Iterator's default remove, which throws
        // UnsupportedOperationException, so iteration cannot change the table.
        return new Iterator<AggregateItem>() {
            @Override
            public boolean hasNext() {
                return itr.hasNext();
            }

            @Override
            public AggregateItem next() {
                return itr.next();
            }
        };
    }
}
