/*
 * Declares an empty public final class with no fields or methods.
 */
package com.valriria;

public final /* synthetic */ class ModConfig$$ExternalSyntheticBackportWithForwarding0 {
}
