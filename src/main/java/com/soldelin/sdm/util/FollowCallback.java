package com.soldelin.sdm.util;

/**
 * Told of a like/follow change ("like n" / "follow n") or of a login result (the user, or null).
 */
public interface FollowCallback {

    void onFollowChanged(Object result);
}
