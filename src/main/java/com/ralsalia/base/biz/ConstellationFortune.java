/*
 * Holds one constellation's daily fortune with scores, texts and links, plus integer constants for
 * the twelve constellations and an invalid value of 0. @Keep stops app shrinking from removing or
 * renaming the class and its members.
 */
package com.ralsalia.base.biz;

import android.support.annotation.Keep;

@Keep
public class ConstellationFortune {

    // 12 constellations
    public static final int CONSTELLATION_INVALID = 0;

    public static final int CONSTELLATION_ARIES = 1;

    public static final int CONSTELLATION_TAURUS = 2;

    public static final int CONSTELLATION_GEMINI = 3;

    public static final int CONSTELLATION_CANCER = 4;

    public static final int CONSTELLATION_LEO = 5;

    public static final int CONSTELLATION_VIRGO = 6;

    public static final int CONSTELLATION_LIBRA = 7;

    public static final int CONSTELLATION_SCORPIO = 8;

    public static final int CONSTELLATION_SAGITTARIUS = 9;

    public static final int CONSTELLATION_CAPRICORN = 10;

    public static final int CONSTELLATION_AQUARIUS = 11;

    public static final int CONSTELLATION_PISCES = 12;

    /**
     * Matched against the constellation constants by TodayFortune.getFortuneByConstellation to
     * pick this entry out of a day's list.
     */
    public int id;

    public int money;

    public int love;

    public int career;

    public int mood;

    public int friendshipMatch;

    public int loveMatch;

    public int careerMatch;

    public String content;

    public String iconUrl;

    public String url;
}
