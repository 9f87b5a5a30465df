package org.calnenor.pmjay.activity.utility;

/** Keys of the app's stored settings. */
public enum EnumConstant {
    /** True when the stored language is Hindi, whose phrases put the user's name first. */
    LOCALE_HINDI
}
