/*
 * Runnable that prints LogTask to standard output when run.
 */
package com.example.app;

public class LogTask implements Runnable {
    @Override
    public void run() {
        System.out.println("LogTask");
    }
}
