package com.ixvatro.common.social;

/**
 * Helpers for the community features: permit checks on the signed-in user's permit list.
 */
public final class SocialUtils {

    /** Rights a community user may hold. */
    public enum Permit { FREETEXT }

    private SocialUtils() {
    }

    /** Whether the ';'- or ','-separated permit list contains the permit's name. */
    public static boolean isAllowedTo(Permit permit, String permits) {
        if (permits == null) {
            return false;
        }
        for (String p : permits.split("[;,]")) {
            if (p.trim().equalsIgnoreCase(permit.name())) {
                return true;
            }
        }
        return false;
    }
}
