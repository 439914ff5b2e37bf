/*
 * Three message categories: Display, Board and AllMessages.
 */
package com.quareria.cart;

enum MessageType {
    Display, Board, AllMessages;
}
