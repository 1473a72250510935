/*
 * Runnable that prints CacheTask to standard output when run.
 */
package com.example.app;

public class CacheTask implements Runnable {
    @Override
    public void run() {
        System.out.println("CacheTask");
    }
}
