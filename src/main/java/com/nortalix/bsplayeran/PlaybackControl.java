/*
 * Player operations: query or toggle a stream by id, and seek to a time.
 */
package com.nortalix.bsplayeran;

public interface PlaybackControl {
	public int getStreamState(int streamId);
	public boolean setStreamEnabled(int streamId, boolean f_enabled);
	public void seekTo(long _t);

}
