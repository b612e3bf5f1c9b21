package lt.cyvania.visitvilnius.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.model.Event;
import lt.cyvania.visitvilnius.model.ObjectGraph;
import lt.cyvania.visitvilnius.model.Packages;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.model.Trip;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBundleTest {

    private ObjectGraph graph;
    private VolleyError error;

    @Test
    public void bundleFromServerFillsEachLanguage() throws Exception {
        Server.start();
        App app = App.instance();
        app.api.getDataBundle(new Response.Listener<ObjectGraph>() {
            @Override
            public void onResponse(ObjectGraph response) {
                graph = response;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                error = e;
            }
        });
        Server.await(() -> graph != null || error != null);
        assertNotNull(String.valueOf(error), graph);

        JSONObject bundle = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/data/bundle.json")), StandardCharsets.UTF_8));
        assertEquals(bundle.getString("image_base_url"), app.imageBaseUrl);
        for (String lang : new String[]{"lt", "en", "pl", "ru"}) {
            assertEquals(bundle.getJSONArray("objects").length(), count(Place.languageUri(lang), lang));
            assertEquals(bundle.getJSONArray("events").length(), count(Event.languageUri(lang), lang));
            assertEquals(bundle.getJSONArray("packages").length(), count(Packages.languageUri(lang), lang));
            assertEquals(bundle.getJSONArray("trips").length(), count(Trip.languageUri(lang), lang));
        }
    }

    private int count(Uri uri, String lang) {
        Cursor cursor = App.instance().getContentResolver().query(uri, null, null, null, null);
        int rows = 0;
        while (cursor.moveToNext()) {
            assertEquals(lang, cursor.getString(cursor.getColumnIndexOrThrow("lang")));
            rows++;
        }
        cursor.close();
        return rows;
    }
}
