// Stand-in for Google Places' search screen (PlaceAutocompleteActivity, part of the Google Play
// services app, which is not here): a plain screen where the user types a name and picks one of the
// matching places, which the stand-in server looks up among its named places (GET /places?q=, at
// ServerConfig's address). The picked place goes back in the result extras that
// PlaceAutocomplete.getPlace reads.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvotor.minapush.ServerConfig;
import com.calvotor.net.util.RequestCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PlaceAutocompleteActivity extends Activity {
    private JSONArray places = new JSONArray();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        layout.addView(query);
        layout.addView(list);
        setContentView(layout);
        // The keyboard's search key looks the typed name up.
        query.setSingleLine();
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString());
            return true;
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject place = places.optJSONObject(position);
            setResult(RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_NAME, place.optString("name"))
                    .putExtra(PlaceAutocomplete.EXTRA_LAT, place.optDouble("lat"))
                    .putExtra(PlaceAutocomplete.EXTRA_LNG, place.optDouble("lng")));
            finish();
        });
    }

    private void search(String name) {
        RequestParams params = new RequestParams(ServerConfig.getHttpUrl() + "/places");
        params.addQueryStringParameter("q", name);
        x.http().get(params, new RequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    places = new JSONObject(result).getJSONArray("data");
                } catch (JSONException e) {
                    onError(e, true);
                    return;
                }
                adapter.clear();
                for (int i = 0; i < places.length(); i++) {
                    adapter.add(places.optJSONObject(i).optString("name") + ", " + places.optJSONObject(i).optString("address"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("PlaceAutocomplete", "place search failed", ex);
            }
        });
    }
}
