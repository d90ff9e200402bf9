/*
 * Lets the activity drive FacebookPlugin through this type; the shown implementation only logs
 * both calls.
 */
package com.telsaro.plugins;

import android.content.Intent;

/**
 * What the activity hands the Facebook plugin: its activity results, and its destroy.
 */
public interface IFacebookPlugin {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
