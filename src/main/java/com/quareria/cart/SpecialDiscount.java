/*
 * Plain record of one discount rule: an amount or percentage off, a date range, a weekday list and
 * an hour:minute window, minimum items or purchase, coupon, card and product filters, and two
 * status fields.
 */
package com.quareria.cart;

import java.util.Date;

class SpecialDiscount {

	public int id;
	
	public int min_number_of_items;
	public String name;
	public String discount_key;
	public float amount_off;
	public float percentage_off;
	public Date start_date;
	public Date end_date;
	public float minimum_purchase;
	public String days_of_the_week;
	
	public int from_time_hour;
	public int from_time_minute;
	public int till_time_hour;
	public int till_time_minute;
	public float allowance;
	
	public boolean one_per_customer;
	public String coupon_code=null;
	public String card_types;
	public String product_ids;
	public boolean okForDiscount;
	public long discountStartTime;
	
}
