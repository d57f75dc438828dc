/*
 * Bounded map from ByteCollection keys to values that drops its oldest-inserted entry whenever an
 * insert pushes the size past maxSize. The default LinkedHashMap constructor keeps insertion
 * order, so reads do not refresh an entry's age.
 */
package com.melbevan.fdt.application.core.Signal;

import com.melbevan.etis.runtime.utils.io.ByteCollection;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApplicationSignalValueCache extends LinkedHashMap<ByteCollection, Object> {

  private static final long serialVersionUID = 1819522663607676215L;
  private int               maxSize;

  public ApplicationSignalValueCache(int maxSize) {
    super();
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<ByteCollection, Object> eldestEntry) {
    // Checked after each insert: with maxSize 3, the fourth put makes size 4 > 3 and the first key
    // is dropped; with maxSize 0 every new entry is removed at once.
    return size() > maxSize;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + maxSize;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!super.equals(obj)) return false;
    // Reached only when super.equals succeeded, so obj is non-null; a plain map with the same
    // entries is still unequal.
    if (getClass() != obj.getClass()) return false;
    ApplicationSignalValueCache other = (ApplicationSignalValueCache) obj;
    if (maxSize != other.maxSize) return false;
    return true;
  }
}
