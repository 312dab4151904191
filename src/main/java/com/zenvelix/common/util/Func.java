/*
 * One-argument callback that takes and returns an Object.
 */
package com.zenvelix.common.util;

public interface Func
{
    Object call(Object input);
}
