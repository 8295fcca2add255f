/*
 * Counts up from 1 under the class lock, so concurrent callers get distinct values.
 */
package com.valvofen.emhsn;

/** Request codes for PendingIntents: a new one at each call. */
public class IdGenerator {
    private static int lastId = 0;

    public static synchronized int next() {
        return ++lastId;
    }
}
