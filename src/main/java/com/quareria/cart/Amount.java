/*
 * Wraps one purchase string, stored privately at construction with no accessor.
 */
package com.quareria.cart;

public class Amount {

    private String Purchase;

    public Amount(String Purchase) {

        this.Purchase = Purchase;

    }

}
