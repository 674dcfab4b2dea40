package com.soldelin.sdm.util;

/**
 * A check without argument.
 */
public interface BooleanCheck {

    boolean check();
}
