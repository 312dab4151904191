/*
 * A single-method interface whose then method takes a Func argument.
 */
package com.zenvelix.common.util;

public interface Thenable {

    void then (Func func);

}
