package com.melbevan.fdt.application.core.hookup;

/**
 * Enumeration of different categories of Text item a user can add to the Hookup Screen.
 */
public enum TextCategory {
  /**
   * Compared by constant name when TextItem items are ordered.
   */
  LISTITEM, TABLECELL, PARA
}
