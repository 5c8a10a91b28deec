/*
 * Publishes fixed int arrays as public static constants, one per name; nothing here reads or
 * builds them. Several arrays overlap: attrsTabItems holds the first two values of attrsTabBar,
 * and attrsEmpty, attrsBlank and attrsNone are all zero-length. Every non-empty array lists its
 * values in ascending order.
 */
package com.lorvitix.attrs;

public final class StyleableArrays
{
    /**
     * Each array is its own object, so changing values here leaves the matching arrays in
     * StyleableIds untouched; those must be changed separately.
     */
    public static final int[] attrsTabBar = { 2130772072, 2130772073, 2130772076, 2130772077, 2130772078 };
    public static final int[] attrsProgressBar = { 2130771968, 2130771969, 2130771970 };
    public static final int[] attrsRatingBar = { 2130772079, 2130772080, 2130772081 };
    public static final int[] attrsCustomFastScrollView = { 2130772082, 2130772083, 2130772084, 2130772085 };
    public static final int[] attrsSwitch = { 2130772005 };
    public static final int[] attrsEmpty = new int[0];
    public static final int[] attrsIconRow = { 2130772068 };
    public static final int[] attrsPopup = { 2130772065 };
    public static final int[] attrsSpinner = { 2130771971, 2130771972, 2130771973 };
    public static final int[] attrsBlank = new int[0];
    /**
     * Sixteen consecutive values, the longest array in this class.
     */
    public static final int[] attrsCustomTheme = { 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989 };
    public static final int[] attrsMenu = { 2130772067 };
    public static final int[] attrsTabItems = { 2130772072, 2130772073 };
    public static final int[] attrsPanelItems = { 2130772074, 2130772075 };
    public static final int[] attrsNone = new int[0];
    public static final int[] attrsFooter = { 2130772070 };
    public static final int[] attrsHeader = { 2130772069 };
    public static final int[] attrsCheckbox = { 2130772066 };
    public static final int[] attrsToggle = { 2130772071 };
    public static final int[] attrsDrawer = { 2130771990, 2130771991, 2130771992, 2130771993 };
    /**
     * Eleven consecutive values.
     */
    public static final int[] attrsSlider = { 2130771994, 2130771995, 2130771996, 2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004 };
}
