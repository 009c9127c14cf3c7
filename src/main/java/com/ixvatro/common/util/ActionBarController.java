package com.ixvatro.common.util;

/**
 * Marker type for an action-bar owner handed to screens that may adjust it.
 */
public interface ActionBarController {
}
