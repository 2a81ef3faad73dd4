package com.nortalix.bsplayeran.drawer;

/**
 * Mutable holder of three values; fields are public and may be reassigned after construction.
 */
public class Triple<A, B, C> {
	public A first;
	public B second;
	public C third;
	public Triple(A a, B b, C c) {
		this.first = a;
		this.second = b;
		this.third = c;
	}
}
