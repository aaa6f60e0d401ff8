/*
 * Fixture Fragment whose onCreate only calls the superclass method.
 */
package com.example.app;

import android.app.Fragment;
import android.os.Bundle;

public class Frag extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
