/*
 * Callback that receives a new index as a single int.
 */
package com.nortalix.bsplayeran;

public interface IndexListener{
  public void onIndexChanged(int index);
}
