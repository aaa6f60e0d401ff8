/*
 * Plain Runnable fixture on which rewriteBytes2 prints a label when run is entered.
 */
package com.example.app;

public class Plain implements Runnable {
    public int runs;

    @Override
    public void run() {
        runs++;
    }
}
