/*
 * Declares no methods, so implementing it adds a type to a class but no behaviour.
 */
package com.autonavi.minimap.ajx3.core;

public interface JsFunctionCallback {
}
