/*
 * A one-method listener that is handed a single result of type T on each call.
 */
package com.autonavi.common;

public interface Callback<T> {
   void callback(T result);
}
