package com.taltabex.common;

/**
 * One entry of a BackstackManager: what a view needs to show that page again.
 */
public class BackstackData {
}
