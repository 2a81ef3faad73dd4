/*
 * Predicate interface: accept returns true for objects that pass.
 */
package com.nortalix.bsplayeran;

public interface ObjectFilter{
  public boolean accept(Object objToCheck);
}
