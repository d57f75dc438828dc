// Stand-in for the OTX runtime's list variable: a guarded list of items whose value is a ListWrapper.
package com.melbevan.etis.runtime.apps.otx.utils.types.core;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list value. Each change replaces the value with a new {@link ListWrapper} and tells the listeners.
 *
 * @param <T> the item type
 */
public class ListVariable<T> extends GuardedValue<ListWrapper<T>> {

    private final Class<T> itemType;

    public ListVariable(Class<T> itemType) {
        super(new ListWrapper<>());
        this.itemType = itemType;
    }

    /** Appends every item of the list, in order. */
    public void addAll(List<T> items) {
        append(items);
    }

    /** Appends every item of the array, in order. */
    public void addAll(T[] items) {
        append(Arrays.asList(items));
    }

    /** Appends one item. */
    public void listAppendItems(T item) {
        append(Arrays.asList(item));
    }

    private void append(List<T> items) {
        for (T item : items) {
            if (item != null && !itemType.isInstance(item)) {
                throw new ClassCastException(item.getClass().getName() + " is not a " + itemType.getName());
            }
        }
        synchronized (this) {
            List<T> all = new ArrayList<>(getValue().items());
            all.addAll(items);
            setValue(new ListWrapper<>(all));
        }
    }
}
