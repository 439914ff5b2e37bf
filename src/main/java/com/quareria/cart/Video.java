/*
 * Plain data holder for one video entry and its playback flags.
 */
package com.quareria.cart;

class Video {
	public int id;
	public int played;
	public String file_name;
	public String public_url;
	public boolean idle_loop;
	public boolean new_customer_only;
}
