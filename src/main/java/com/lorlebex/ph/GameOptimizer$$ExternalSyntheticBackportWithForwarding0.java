/*
 * Declares an empty public final class with no members or behaviour.
 */
package com.lorlebex.ph;

public final class GameOptimizer$$ExternalSyntheticBackportWithForwarding0 {
}
