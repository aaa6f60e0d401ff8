/*
 * Thread subclass fixture whose run gets thread start and end reports.
 */
package com.example.app;

public class Worker extends Thread {
    int runs;

    @Override
    public void run() {
        runs++;
    }
}
