/*
 * Settings screen that hosts a PreferenceFragment built from setting_pref_view. The fragment fills
 * the "selectedCountry" list with one entry per country from the repository. When there are no
 * countries, it removes the whole country category. When no country has been chosen yet, it
 * preselects the first one.
 */
package com.quanoria.bigduckvpn.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;

import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.connection_util.ConnectionHelper;
import com.quanoria.bigduckvpn.connection_util.CountryNames;
import com.quanoria.bigduckvpn.data.ServerRepository;
import com.quanoria.bigduckvpn.model.ServerInfo;

import java.util.List;

public class FreeSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow();
        setContentView(R.layout.activity_free_settings);
        setupToolbar();

    }



    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Sets up the toolbar, then places a new SettingsFragment into preferenceContent.
     */
    void setupToolbar(){

        initToolbar(this);
        toolbarTitle.setText("Setting");
        toolbarTitle.setTextColor(getResources().getColor(R.color.uniq_bt_bg));
        toolbarIcon.setImageResource(R.drawable.uniq_back);
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getFragmentManager().beginTransaction().replace(R.id.preferenceContent, new SettingsFragment()).commit();

    }


    public static class SettingsFragment extends PreferenceFragment {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting_pref_view);
            // index walks both arrays together and stops at the server count, so every slot of
            // both arrays is filled.
            int index = 0;
            List<ServerInfo> servers = new ServerRepository(getActivity().getApplicationContext()).getCountries();
            // entryValues holds the stored values (raw country names) and entries holds the
            // displayed labels. Both use the same index, so entry i and value i always describe
            // one server.
            CharSequence[] entryValues = new CharSequence[servers.size()];

            int size = servers.size();
            CharSequence[] entries = new CharSequence[size];
            while (index < servers.size()) {
                entryValues[index] = servers.get(index).getCountryName();
                // The label comes from CountryNames by country code; if the code is missing from
                // the map, the label is the same raw country name that is stored as the value.
                if (CountryNames.getAll().get(servers.get(index).getCountryCode()) != null) {
                    entries[index] = CountryNames.getAll().get(servers.get(index).getCountryCode());
                } else {
                    entries[index] = servers.get(index).getCountryName();
                }
                index++;
            }
            ListPreference listPreference = (ListPreference) findPreference("selectedCountry");
            // With no countries, the empty arrays are never passed to the list: the category is
            // removed and the method returns early.
            if (size == 0) {
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("countryPriorityCategory");
                getPreferenceScreen().removePreference(preferenceCategory);
                return;
            }
            listPreference.setEntries(entries);
            listPreference.setEntryValues(entryValues);
            // Only when no country has been selected does setValueIndex(0) store the first entry's
            // value, for example the first server's raw country name.
            if (ConnectionHelper.getSelectedCountry() == null) {
                listPreference.setValueIndex(0);
            }
        }
    }
}
