/*
 * Creates the single instance lazily. isnew stays true until getInstance is called a second time,
 * and then stays false.
 */
package com.quareria.cart;

public class Singleton {
    private static Singleton instance = null;
    public static boolean isnew=true;
    public static Singleton getInstance() {
        if(instance == null) {
            instance = new Singleton();
        }
        else 
        {
        	isnew=false;
        }
        return instance;
    }

    private Singleton() {
    }

    public void customSingletonMethod()
    {

    }
}
