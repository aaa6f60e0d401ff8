/*
 * Fixture listener whose abstract onClick the click pass must leave without code.
 */
package com.example.app;

import android.view.View;

public abstract class BaseClick implements View.OnClickListener {
    @Override
    public abstract void onClick(View view);
}
