package com.telsaro.android;

/**
 * The launcher activity: the page with every plugin of AndroidAppActivity.
 */
public class MainActivity extends AndroidAppActivity {
}
