// Stand-in for Velocity's API: when a listener runs among the others.
package com.velocitypowered.api.event;

public enum PostOrder {
    /**
     * Only two of Velocity's post orders are present.
     */
    NORMAL, LAST
}
