/*
 * Names where an ad can go; AdHelper.loadAdWithPlacement takes one.
 */
package com.mivorio.dev335074.app381999;

public class AdConfig {
    public enum AdPlacement {
        CONTENT
    }
}
