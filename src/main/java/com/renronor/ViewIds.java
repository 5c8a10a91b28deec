/*
 * Holds two int view id constants for a container and its content.
 */
package com.renronor;

public final class ViewIds
{
    public static final int ID_CONTAINER = 2131361803;
    public static final int ID_CONTENT = 2131361804;
}
