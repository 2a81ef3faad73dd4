/*
 * Callback that receives new width, height, zoom scale and hardware mode together.
 */
package com.nortalix.bsplayeran;

public interface DimensionListener{
  public void onDimensionsChanged(int width,int height, int zoomscale, int HWmode);
}
