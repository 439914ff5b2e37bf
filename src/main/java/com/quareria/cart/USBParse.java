/*
 * Holds a BusinessLogic reference and an encryption flag; hexToChar parses a hex string, e.g. "41"
 * to 65, prints it, and casts it to char.
 */
package com.quareria.cart;

class USBParse {


	String server = "";
	int serial = 0;
	private CardService cardService = null;
	BusinessLogic kserver;
	private boolean encrypted;
	public USBParse(BusinessLogic kserver, boolean e)
	{
	this.kserver = kserver;
	this.encrypted=e;
	}
	char hexToChar( String hexCharaters)
	{
	int decimalValue = Integer.parseInt(hexCharaters, 16); // here 16 represents hex
	System.out.println("Hex value is " + decimalValue);
	char ch = (char) decimalValue; // Converted character
	return ch;
	}
}
