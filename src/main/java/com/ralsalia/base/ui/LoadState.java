/*
 * Event payload carrying a load result code; WebActivity acts on code 0.
 */
package com.ralsalia.base.ui;

public class LoadState {
    public int code;
}
