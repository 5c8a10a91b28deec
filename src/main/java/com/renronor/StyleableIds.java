/*
 * Defines small int mode, gravity, layout and orientation constants, plus int arrays assigned once
 * in a static initializer when the class loads. Every non-empty array repeats the values of an
 * array in StyleableArrays, but under a different name: STYLE_TAB matches attrsTabBar,
 * STYLE_PADDING matches attrsRatingBar, STYLE_DRAWER matches attrsFooter and STYLE_CHECK matches
 * attrsToggle, for example.
 */
package com.renronor;

public final class StyleableIds
{
    /**
     * The MODE values run from 0 to 4 but are declared out of order; only the values matter.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_FOUR = 4;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int GRAVITY_ZERO = 0;
    public static final int GRAVITY_TWO = 2;
    public static final int GRAVITY_ONE = 1;
    public static final int LAYOUT_ZERO = 0;
    public static final int LAYOUT_ONE = 1;
    public static final int ORIENT_ZERO = 0;
    public static final int ORIENT_ONE = 1;
    public static final int[] STYLE_TAB;
    public static final int[] STYLE_PADDING;
    public static final int[] STYLE_EMPTY;
    public static final int[] STYLE_ICON;
    public static final int[] STYLE_MENU;
    public static final int[] STYLE_PANEL;
    public static final int[] STYLE_ITEM;
    public static final int[] STYLE_HEADER;
    public static final int[] STYLE_FOOTER;
    public static final int[] STYLE_BLANK;
    public static final int[] STYLE_DRAWER;
    public static final int[] STYLE_SLIDER;
    public static final int[] STYLE_TOGGLE;
    public static final int[] STYLE_CHECK;
    
    static {
        // These are new arrays, separate from those in StyleableArrays, so a value changed there
        // must also be changed here.
        STYLE_TAB = new int[] { 2130772072, 2130772073, 2130772076, 2130772077, 2130772078 };
        STYLE_PADDING = new int[] { 2130772079, 2130772080, 2130772081 };
        STYLE_EMPTY = new int[0];
        STYLE_ICON = new int[] { 2130772068 };
        STYLE_MENU = new int[] { 2130772065 };
        // Empty, unlike attrsPanelItems in StyleableArrays, which has two values.
        STYLE_PANEL = new int[0];
        STYLE_ITEM = new int[] { 2130772067 };
        STYLE_HEADER = new int[] { 2130772072, 2130772073 };
        STYLE_FOOTER = new int[] { 2130772074, 2130772075 };
        STYLE_BLANK = new int[0];
        STYLE_DRAWER = new int[] { 2130772070 };
        STYLE_SLIDER = new int[] { 2130772069 };
        STYLE_TOGGLE = new int[] { 2130772066 };
        STYLE_CHECK = new int[] { 2130772071 };
    }
}
