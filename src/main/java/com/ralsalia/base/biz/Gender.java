/*
 * The ordinal is sent to the server as gender, so the constant order is part of the request.
 */
package com.ralsalia.base.biz;

public enum Gender {
    unknown,
    male,
    female,
    androgyne,
}
