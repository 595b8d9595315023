/*
 * Declares no state; IActivityHandler.getAttribution returns this type.
 */
package com.pririzo.tracklib;

public class YHAttribution {
}
