/*
 * Builds its whole screen from the pref_config XML resource, so each setting's key there has to
 * equal the Parametro constant that Main and the tests read it by.
 */
package com.renvilix.cltkiosco;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the keys in Parametro, saved in the default shared preferences that
 * Main.LeerConfiguracion reads when Main is created.
 */
public class Config extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_config);
    }
}
