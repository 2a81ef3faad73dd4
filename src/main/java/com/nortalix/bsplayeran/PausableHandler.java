/*
 * While paused, this handler queues copies of the messages that shouldDefer accepts and drops the
 * rest. flush() unpauses and resends the queue in arrival order. Messages that arrive while
 * unpaused go straight to dispatch.
 */
package com.nortalix.bsplayeran;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class PausableHandler extends Handler {

	private boolean paused;
	final Vector<Message> queue = new Vector<>();

	public final void flush() {
		paused = false;
        while (queue.size()>0) {
        	Message msg = (Message)queue.elementAt(0);
        	queue.removeElementAt(0);
        	sendMessage(msg);
        }
	}
	
	public final void pause() {
		paused = true;
	}
	
	@Override
	public final void handleMessage(Message msg) {
	    if (paused) {
	    	if (shouldDefer(msg)) {
	    		// A copy is needed because the looper recycles the original once handleMessage
	    		// returns.
	    		Message msgcopy = new Message();
	    		msgcopy.copyFrom(msg);
	    		queue.add(msgcopy);
	    	}
	    } else {
	    	dispatch(msg);
	    }
	}
	
	protected abstract boolean shouldDefer(Message msg);
	
	protected abstract void dispatch(Message msg);

}
