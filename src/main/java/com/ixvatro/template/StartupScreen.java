package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher screen: starts the app's main activity and closes itself.
 */
public class StartupScreen extends Activity {

    private Class<?> mainClass;

    /** The activity started on create; subclasses set it in their constructor. */
    protected void setMainClass(Class<?> mainClass) {
        this.mainClass = mainClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, mainClass));
        finish();
    }
}
