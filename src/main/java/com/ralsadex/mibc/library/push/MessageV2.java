package com.ralsadex.mibc.library.push;

/**
 * A push message of protocol 2: the same fields and JSON form as protocol 1.
 */
public class MessageV2 extends Message {
}
