/*
 * Holds one piece of popup or hookup text with its category, type, header and new-row flags and an
 * optional link. Instances are placed in a ListVariable and passed to the screen, as the popup's
 * fallback caution paragraph shows. Ordering compares text, category and type only, while equality
 * and hashing also cover the flags and the link.
 */
package com.melbevan.fdt.application.core.hookup;

import com.melbevan.etis.runtime.apps.otx.utils.types.runtime.BaseLink;

/**
 * Class to hold each text item along with its category, type and whether it is a link.
 */
public class TextItem implements Comparable<TextItem> {

  private String text;
  private TextCategory textCategory;
  private TextType textType;
  private boolean header;
  private boolean newRow;
  /**
   * Stays null when the five-argument constructor is used, so isLink reports false for plain text.
   */
  private BaseLink link;

  public TextItem(String text, TextCategory textCategory, TextType textType, boolean header,
                  boolean newRow) {
    this.text = text;
    this.textCategory = textCategory;
    this.textType = textType;
    this.header = header;
    this.newRow = newRow;
  }

  public TextItem(String text, TextCategory textCategory, TextType textType, boolean header,
                  boolean newRow, BaseLink link) {
    this.text = text;
    this.textCategory = textCategory;
    this.textType = textType;
    this.header = header;
    this.newRow = newRow;
    this.link = link;
  }

  public BaseLink getLink() {
    return link;
  }

  public void setLink(BaseLink link) {
    this.link = link;
  }

  public String getText() {
    return text;
  }

  public TextCategory getTextCategory() {
    return textCategory;
  }

  public TextType getTextType() {
    return textType;
  }

  public boolean isHeader() {
    return header;
  }

  public boolean isNewRow() {
    return newRow;
  }

  public boolean isLink() {
    return this.link != null;
  }

  @Override
  public int compareTo(TextItem otherObject) {
    if (otherObject == null) {
      throw new NullPointerException();
    } else {
      // Compares the concatenated strings, e.g. text "Ab" with PARA gives "AbPARA" followed by the
      // type's string form; a null text adds "null". Because header, newRow and link are ignored,
      // two items can compare as 0 yet not be equal.
      return (this.text+ this.textCategory+ this.textType).compareTo(otherObject.getText()+ otherObject.getTextCategory()+ otherObject.getTextType());
    }
  }

  public String toString() {
    return this.text;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final TextItem textItem = (TextItem) o;

    return header == textItem.header
        && newRow == textItem.newRow
        && (link != null? link.equals(textItem.link): textItem.link == null)
        && (text != null ? text.equals(textItem.text) : textItem.text == null)
        && textCategory == textItem.textCategory
        && textType == textItem.textType;
  }

  @Override
  public int hashCode() {
    // Uses the same six fields as equals, so items that are equal always hash alike.
    int result = text != null ? text.hashCode() : 0;
    result = 31 * result + (textCategory != null ? textCategory.hashCode() : 0);
    result = 31 * result + (textType != null ? textType.hashCode() : 0);
    result = 31 * result + (header ? 1 : 0);
    result = 31 * result + (newRow ? 1 : 0);
    result = 31 * result + (link != null ? link.hashCode() : 0);
    return result;
  }
}
