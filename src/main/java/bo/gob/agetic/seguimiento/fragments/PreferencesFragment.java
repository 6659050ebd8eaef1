/*
 * Preference screen that runs the framework fragment setup and then inflates its settings from the
 * preferences_app XML resource.
 */
package bo.gob.agetic.seguimiento.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import bo.gob.agetic.seguimiento.R;

public class PreferencesFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState){
                super.onCreate(savedInstanceState);

                addPreferencesFromResource(R.xml.preferences_app);
        }

}
