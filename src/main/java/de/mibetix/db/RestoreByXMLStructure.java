/*
 * Collects column-to-value replacements in insertion order; adding the same column again replaces
 * its earlier value and keeps its position.
 */
package de.mibetix.db;

import java.util.*;

public class RestoreByXMLStructure {

  private Map<String, Object> keyReplacements = new LinkedHashMap<String, Object>();

  public void addKeyReplacement(String column, Object value) {
    keyReplacements.put(column, value);
  }
}
