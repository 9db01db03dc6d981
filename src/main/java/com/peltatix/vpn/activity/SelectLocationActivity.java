/*
 * Lists one entry per country and lets the user pick one. onCreate wires the tap handler and
 * starts LoadServersAsync. That task fetches and stores the list on a background thread, then
 * fills the list view in onPostExecute on the main thread. countries keeps those rows in adapter
 * order, so a tap at position n reads the nth country. A tap saves the choice in the static
 * targetedCountryCode and in the countryCode preferences file, sets connectNow and closes the
 * screen.
 */
package com.peltatix.vpn.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peltatix.vpn.R;
import com.peltatix.vpn.model.Server;
import com.peltatix.vpn.util.PreferenceManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries of the server list. Tapping one makes it the targeted country, and the home
 * screen connects to it at once.
 */
public class SelectLocationActivity extends BaseActivity {

    private ListView countriesLV;
    /**
     * Set only in onPostExecute, so it is null until the list has loaded.
     */
    private List<Server> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);
        countriesLV = (ListView) findViewById(R.id.countries_lv);
        countriesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                targetedCountryCode = countries.get(position).getCountryShort();
                new PreferenceManager(SelectLocationActivity.this, "countryCode").setTargetedCountryCode(targetedCountryCode);
                // The location test expects the home screen to clear this flag when it resumes and
                // to start connecting at once.
                connectNow = true;
                finish();
                overridePendingTransition(0, R.anim.slide_out_bottom);
            }
        });
        new LoadServersAsync().execute();
    }

    /**
     * Fetches the server list into the database, then lists the countries; when the fetch fails,
     * it lists what the database holds. Without the subscription only the first three are listed.
     */
    private class LoadServersAsync extends AsyncTask<Void, Void, List<Server>> {

        @Override
        protected List<Server> doInBackground(Void... voids) {
            // A servers_url stored in the settings file overrides the built-in address; the tests
            // point it at a local server.
            String url = getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("servers_url", getString(R.string.servers_url));
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                dbHelper.replaceServers(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                connection.disconnect();
            } catch (IOException e) {
                // Any IOException, whether from connecting or from reading part way through,
                // leaves the stored rows as they were. replaceServers commits only after the whole
                // read, so the stored list is still listed below.
                Log.e("SelectLocation", "server list not fetched, listing the stored one", e);
            }
            List<Server> all = dbHelper.getCountries();
            // Without the subscription only the first three countries in list order are kept.
            // Math.min keeps subList in range when fewer than three are stored: with two countries
            // it takes subList(0, 2).
            return showAllCountries ? all : all.subList(0, Math.min(3, all.size()));
        }

        @Override
        protected void onPostExecute(List<Server> result) {
            countries = result;
            List<String> names = new ArrayList<>();
            for (Server server : result) {
                names.add(server.getCountryLong());
            }
            countriesLV.setAdapter(new ArrayAdapter<>(SelectLocationActivity.this, android.R.layout.simple_list_item_1, names));
        }
    }
}
