/*
 * Plain record of how one shelf was used in a session: where it is, its product, item counts at
 * the start and the end, lifts, returns, sales, mistake flags and the event time.
 */
package com.quareria.cart;

import java.util.Date;

class ShelfAffected {
	public char row;
	public int shelf_id;
	public int column;
	
	public String product_name;
	public int order_of_this_shelf_accessed;
	public int number_of_products_started_on_shelf;
	public int number_of_products_left_on_shelf;
	
	public int number_of_times_lifted;
	public int number_of_times_returned;
	public int seconds_item_was_lifted_if_returned;
	public int number_products_sold;
	public int product_id;
	public boolean a_product_returned_to_this_shelf_by_mistake;
	public boolean a_product_removed_after_alert_on_mistake;


	public Date eventTime;
}
