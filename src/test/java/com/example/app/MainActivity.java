/*
 * Fixture activity: the tests expect its lifecycle methods wrapped in enter and exit reports and
 * onClick prefixed with a click report.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("fixture");
    }

    @Override
    public void onClick(View view) {
        view.setEnabled(false);
    }
}
