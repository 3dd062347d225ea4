/*
 * Holds one day's fortune list and a fallback constellation id used to pick one entry.
 */
package com.ralsalia.base.biz.impl;

import android.support.annotation.Keep;

import com.common.base.util.CollectionUtils;
import com.ralsalia.base.biz.ConstellationFortune;

import java.util.List;

@Keep
public class TodayFortune {

    public List<ConstellationFortune> fortunes;

    public int defaultConstellationId;

    public ConstellationFortune getFortuneByConstellation(final int constellationId) {
        // Ids below 1 or above 13 use defaultConstellationId instead: 0 looks up the default,
        // while 5 looks up 5. The first matching entry wins, and an empty list or no match returns
        // null.
        int cid = constellationId > 13 || constellationId < 1 ? defaultConstellationId : constellationId;
        if (!CollectionUtils.isEmpty(fortunes)) {
            for (ConstellationFortune f : fortunes) {
                if (f.id == cid) {
                    return f;
                }
            }
        }

        return null;
    }
}
