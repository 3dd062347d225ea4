/*
 * Response body of the push request; messages is passed to PushCallback.onPushMessages unchanged.
 */
package com.ralsalia.base.biz.impl;

import android.support.annotation.Keep;

import com.ralsalia.base.biz.ConstellationPush;

import java.util.List;

@Keep
public class PushResult {

    public List<ConstellationPush> messages;

}
