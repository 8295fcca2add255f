/*
 * Has a single value, STREAM, so no other way of playing can be chosen.
 */
package com.valvofen.emhsn;

/** How the screens' tracks are played. */
public enum PlayerType {
    STREAM
}
