/*
 * Holds an empty public final class that declares no members or behaviour.
 */
package com.ixverix.dibeta;

public final class LxMusicApi$$ExternalSyntheticBackport0 {
}
