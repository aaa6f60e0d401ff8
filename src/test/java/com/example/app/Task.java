/*
 * AsyncTask fixture; the compiler adds an Object-typed doInBackground bridge beside this one.
 */
package com.example.app;

import android.os.AsyncTask;

public class Task extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
        return params[0];
    }
}
