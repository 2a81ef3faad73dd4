/*
 * Single-method callback taking any object; DEFAULT ignores whatever it receives.
 */
package com.nortalix.bsplayeran;

public interface ValueCallback {
	void accept(Object o);
	
	final static ValueCallback DEFAULT = new ValueCallback() {
		public void accept(Object o) {};
	};
}
