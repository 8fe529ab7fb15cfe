/*
 * A screen class with no members, so it behaves as a plain AppCompatActivity.
 */
package com.cybelio.etech.sarkar_207ml;

import android.support.v7.app.AppCompatActivity;

public class YadiActivity extends AppCompatActivity {
}
