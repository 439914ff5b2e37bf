/*
 * Carries a message with its Polpo, or just an id; neither constructor sets type or retryCount.
 */
package com.quareria.cart;

class BoardMessage {
    public MessageType type;
    public int retryCount;
    public String message;
    public Polpo polpo;
	public int id;


    public BoardMessage(String message, Polpo polpo) {
        this.polpo = polpo;
        this.message = message;

    }

	public BoardMessage(int id) {
		this.id = id;
	}
}
