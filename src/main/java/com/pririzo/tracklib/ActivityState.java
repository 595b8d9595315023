/*
 * Event counter that PackageBuilder sends as event_count.
 */
package com.pririzo.tracklib;

public class ActivityState {
    int eventCount;
}
