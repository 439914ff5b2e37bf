/*
 * Holds either an Admin or a Transaction, set by whichever constructor is used; the other field
 * stays null until its setter is called. The fields share their types' names, so signatures spell
 * com.quareria.cart.Admin in full.
 */
package com.quareria.cart;

public class TStream {
    private Admin Admin;
    private Transaction Transaction;

    public TStream(Transaction transaction) {
        Transaction = transaction;
    }

    public TStream(com.quareria.cart.Admin admin) {
        Admin = admin;
    }

    public com.quareria.cart.Admin getAdmin() {
        return Admin;
    }

    public void setAdmin(com.quareria.cart.Admin admin) {
        this.Admin = admin;
    }

    public Transaction getTransaction() {
        return Transaction;
    }

    public void setTransaction(Transaction transaction) {
        Transaction = transaction;
    }
}
