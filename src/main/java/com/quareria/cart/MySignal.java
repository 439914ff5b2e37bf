/*
 * An empty class with only a no-argument constructor.
 */
package com.quareria.cart;

class MySignal {
	MySignal(){}
}
