// Stand-in for the OTX runtime's guarded value: a thread-safe value holder that tells its listeners of each change.
package com.melbevan.etis.runtime.apps.otx.utils.types;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value shared between the application and the host's screens. Reads and writes are synchronized; each
 * {@link #setValue(Object)} calls the registered listeners with a {@link GuardedValueChangeEvent} on the caller's
 * thread, after the value is set.
 *
 * @param <T> the type of the value
 */
public class GuardedValue<T> {

    private final List<GuardedValueChangeListener> listeners = new CopyOnWriteArrayList<>();
    private T value;

    protected GuardedValue(T value) {
        this.value = value;
    }

    public synchronized T getValue() {
        return value;
    }

    public void setValue(T newValue) {
        synchronized (this) {
            this.value = newValue;
        }
        GuardedValueChangeEvent event = new GuardedValueChangeEvent(this);
        for (GuardedValueChangeListener listener : listeners) {
            listener.valueChanged(event);
        }
    }

    public void addValueChangeListener(GuardedValueChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
