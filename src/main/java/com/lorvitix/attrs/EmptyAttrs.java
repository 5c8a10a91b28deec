/*
 * Declares an empty final class with no members and no behavior.
 */
package com.lorvitix.attrs;

public final class EmptyAttrs
{
}
