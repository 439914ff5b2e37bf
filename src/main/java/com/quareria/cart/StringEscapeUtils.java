package com.quareria.cart;

class StringEscapeUtils {

	// Returns the text unchanged; no escaping is applied
	public static String escapeJava(String product_name2)
	{
		// The same reference is returned, so null input yields null.
		return product_name2;
	}

}
