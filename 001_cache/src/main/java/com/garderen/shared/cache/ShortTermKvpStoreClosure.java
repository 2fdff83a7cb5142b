/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.garderen.shared.cache;

class ShortTermKvpStoreClosure {}
