/*
 * Empty holder type; it declares no fields or methods.
 */
package com.pririzo.tracklib;

public class SessionParameters {
}
