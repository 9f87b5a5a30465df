package org.calnenor.pmjay.activity.activity;

import shared.core.base.common.util.LocationHolder;

/** Drops the capture session's shared state, so a cancelled capture leaves no stale fix. */
public class SessionCleaner {

    public static void clear() {
        LocationHolder.location = null;
    }
}
