/*
 * Holds three int id constants under theme, layout and style names.
 */
package com.renronor;

public final class AttrIds
{
    public static final int ATTR_THEME = 2130772054;
    public static final int ATTR_LAYOUT = 2130772045;
    public static final int ATTR_STYLE = 2130772046;
}
