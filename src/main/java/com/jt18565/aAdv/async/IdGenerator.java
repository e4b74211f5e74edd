/*
 * Returns increasing ints, starting at 1, from one static counter that all instances share.
 */
package com.jt18565.aAdv.async;

public class IdGenerator {
    private static int lastId = 0;
    
    public int getNextId() {
        synchronized (IdGenerator.class) {
            return ++lastId;
        }
    }
}
