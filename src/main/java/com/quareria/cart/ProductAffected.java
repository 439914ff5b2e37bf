/*
 * Plain data holder for one product's activity: product counts in the fridge at the start and now,
 * lifts, returns, sales, sold price, event time and access order.
 */
package com.quareria.cart;

import java.util.Date;

class ProductAffected {
    public int number_of_products_in_fridge_start;
    public int product_id;
    public int number_of_products_in_fridge;
    public int number_of_times_lifted;
	public Date eventTime;
	public String product_name;
	public int order_of_this_product_accessed;
	public int seconds_product_was_lifted_if_returned;
    public float sold_price;
	public int number_products_sold;
	public int number_of_times_returned;
}
