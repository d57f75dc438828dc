// Stand-in for the OTX runtime's list wrapper: the immutable-to-callers list value of a ListVariable.
package com.melbevan.etis.runtime.apps.otx.utils.types.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of items. Callers iterate it; a {@link ListVariable} builds a new wrapper for each change, so a
 * wrapper once handed out does not change under its reader.
 *
 * @param <T> the item type
 */
public class ListWrapper<T> implements Iterable<T> {

    private final List<T> items;

    public ListWrapper() {
        this.items = new ArrayList<>();
    }

    ListWrapper(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    List<T> items() {
        return Collections.unmodifiableList(items);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
