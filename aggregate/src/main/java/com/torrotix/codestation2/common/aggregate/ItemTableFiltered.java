/*
 * Shows only those items of an underlying table whose path the filter accepts. The constructor
 * copies the accepted items once into an unmodifiable list, which size and iteration use. Lookups
 * ask the underlying table and filter each result. Later changes to the table therefore show up in
 * get but not in size or iteration.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only view of the items of a table that a path filter accepts.
 */
class ItemTableFiltered implements ItemTable {

    private final ItemTableRW table;
    private final PathFilter filter;
    private final List<AggregateItem> items;

    ItemTableFiltered(ItemTableRW table, PathFilter filter) {
        this.table = table;
        this.filter = filter;
        List<AggregateItem> list = new ArrayList<AggregateItem>();
        for (AggregateItem item : table) {
            if (filter.accept(item.getPath())) {
                list.add(item);
            }
        }
        this.items = Collections.unmodifiableList(list);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public AggregateItem get(String path) {
        AggregateItem item = table.get(path);
        // Filters on the item's stored path, not on the path passed in.
        if (item != null && filter.accept(item.getPath())) {
            return item;
        }
        return null;
    }

    @Override
    public boolean isMetaOnly() {
        return table.isMetaOnly();
    }

    @Override
    public Iterator<AggregateItem> iterator() {
        return items.iterator();
    }
}
