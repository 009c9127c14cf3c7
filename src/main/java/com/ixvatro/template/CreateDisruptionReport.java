package com.ixvatro.template;

import android.support.v7.app.AppCompatActivity;

/** Activity of the disruption report screen (its content comes with the report screen). */
public class CreateDisruptionReport extends AppCompatActivity {
}
