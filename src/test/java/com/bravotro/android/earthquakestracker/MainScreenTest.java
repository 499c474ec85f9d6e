/*
 * Checks the launcher activity's list, refresh, selection, map layers and antipode map against
 * quakes saved beforehand or served over HTTP. Each test resets the shared static state and saves
 * its quakes under "eqData" with store, then builds the activity through start. Tests that
 * download point the feed preferences at a local server with serveFeed or serveBody and call
 * onRefresh. The download runs off the main thread, so waitUntil polls a condition while idling
 * the main looper until it holds. Rows are read by asking the adapter for a fresh view, and map
 * state is read from the public marker, circle and polyline lists of the GoogleMap the activity
 * holds.
 */
package com.bravotro.android.earthquakestracker;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.astronomy.MoonAltitude;
import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.DateUtils2;
import com.bravotro.android.earthquakestracker.utils.EarthquakeMarker;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;
import com.bravotro.android.earthquakestracker.utils.RefreshPrefs;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import feedserver.FeedServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The list, refresh, selection, map and antipodes, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A fresh folder per test, so each serveFeed call can create its own quakes.txt.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private SharedPreferences prefs;
    private HttpServer server;
    /**
     * The response that serveBody's handler sends. It is read on every request, so a test can
     * change it between refreshes.
     */
    private String body;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("appeula", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Cleared so that each start begins with no quake list in memory; after start the tests
        // find the stored quakes in it.
        GcmIntentService.quakes = null;
        AppSettings.selectedQuakeIndex = 0;
        AppSettings.moonPhaseMode = -1;
        AppSettings.syncing = false;
        AppSettings.platesShown = false;
        AppSettings.volcanoesShown = false;
        // The flag starts false in every test; tests that download call onRefresh themselves.
        RefreshPrefs.setNeedsRefresh(context, false);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Builds a quake with type "Feature" and magType "mb", timed minutesAgo before now. The long
     * literal keeps the product in long: 90 minutes gives 5,400,000 ms.
     */
    private static Earthquake quake(long id, double mag, double magIni, String region, String auth, double lat,
                                    double lon, double depth, int minutesAgo) {
        Earthquake q = new Earthquake();
        q.id = id;
        q.type = "Feature";
        q.magnitude = mag;
        q.initialMagnitude = magIni;
        q.region = region;
        q.auth = auth;
        q.magType = "mb";
        q.latitude = lat;
        q.longitude = lon;
        q.depth = depth;
        q.time = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
        return q;
    }

    /**
     * Wraps each quake in an EarthquakeMarker and saves them in the order given. The test fails at
     * once if the first flag returned by saveQuakes is false.
     */
    private void store(Earthquake... quakes) {
        List<EarthquakeMarker> list = new ArrayList<>();
        for (Earthquake q : quakes)
            list.add(new EarthquakeMarker(q));
        assertTrue(QuakeUtils.saveQuakes(context, "eqData", list, null)[0]);
    }

    /**
     * setup runs the activity through create, start and resume. Idling the main looper then runs
     * whatever the activity posted while starting.
     */
    private BaseEqActivity start() {
        BaseEqActivity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Asks the adapter for a new row view with no view to reuse, so any position can be read
     * whether or not the ListView has laid it out.
     */
    private View row(BaseEqActivity activity, int position) {
        ListView list = activity.listFragment.getListView();
        return activity.listFragment.adapter.getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Polls every 20 ms and idles the main looper between checks, so results posted from worker
     * threads are delivered. The test fails with "timed out" once 20 s have passed without the
     * condition holding.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * TemporaryFolder.newFile throws if the file already exists, so this can run only once per
     * test. Both the feed URL and the connectivity host and port point at the same local server.
     */
    private void serveFeed(String... lines) throws Exception {
        File data = folder.newFile("quakes.txt");
        Files.write(data.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        server = FeedServer.start(data, 0);
        int port = server.getAddress().getPort();
        prefs.edit().putString("feedUrl", "http://127.0.0.1:" + port + "/quakes")
                .putString("connectivityHost", "127.0.0.1").putInt("connectivityPort", port).commit();
    }

    /** Serves the feed of those quakes, then whatever body holds (the feed at first). */
    private void serveBody(String... lines) throws Exception {
        // Runs serveFeed, then swaps the "/" context for a handler that answers every request with
        // the current body. body starts as the FeedServer's rendering of the same file. The
        // response length is the UTF-8 byte count, not the character count.
        serveFeed(lines);
        body = FeedServer.feed(new File(folder.getRoot(), "quakes.txt"));
        server.removeContext("/");
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void storedQuakesShowInRows() {
        // The first quake's magnitude, 5.4, is above its initial 5.1 and its auth is empty. The
        // second has equal magnitudes and auth "us".
        store(quake(1, 5.4, 5.1, "CENTRAL CHILE", "", -33, -71, 10, 30),
                quake(2, 7.1, 7.1, "TONGA ISLANDS", "us", -20, -174, 35, 90));
        BaseEqActivity activity = start();
        assertEquals(2, activity.listFragment.getListAdapter().getCount());

        View first = row(activity, 0);
        assertEquals("5.4 mb", text(first, R.id.tvMag));
        assertEquals("(5.1)", text(first, R.id.tvMagIni));
        assertEquals("CENTRAL CHILE", text(first, R.id.tvLocation));
        assertEquals("10km", text(first, R.id.tvDepth));
        // An empty auth is shown as "USGS", while a non-empty one such as "us" is shown as it
        // stands.
        assertEquals("USGS", text(first, R.id.tvSource));
        assertFalse(text(first, R.id.tvTimeAgo).isEmpty());
        assertEquals(DateUtils2.formatDate(GcmIntentService.quakes.get(0).quake.time,
                AppSettings.dateFormat + " " + AppSettings.timeFormat) + " UTC", text(first, R.id.tvTimeDate));
        // The arrow points up because the magnitude rose from 5.1 to 5.4. In the second row the
        // two magnitudes are equal, so the arrow is GONE.
        assertEquals(R.drawable.arrow_up_16, shadowOf(((ImageView) first.findViewById(R.id.list_image_arrow))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.gwenview16, shadowOf(((ImageView) first.findViewById(R.id.imageHasAntipode))
                .getDrawable()).getCreatedFromResId());

        View second = row(activity, 1);
        assertEquals("us", text(second, R.id.tvSource));
        assertEquals(R.drawable.red_light, shadowOf(((ImageView) second.findViewById(R.id.list_image))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, second.findViewById(R.id.list_image_arrow).getVisibility());
    }

    @Test
    public void pullReplacesTheRowsFromTheFeedAndSavesThem() throws Exception {
        store(quake(1, 4.0, 0, "OLD QUAKE", "", 10, 10, 10, 600));
        // Of the three served entries, only the first two are expected to survive: the test below
        // finds two rows and two stored quakes.
        serveFeed("11|5.9||SOUTHERN SUMATRA, INDONESIA|-180m||-4.52|102.31|45|Mw",
                "12|3.1||ICELAND|-30m|EMSC|63.95|-21.30|5|ML",
                "13|4.4||NOWHERE|-20m||200|10|10|mb");
        BaseEqActivity activity = start();
        assertEquals(1, activity.listFragment.adapter.getCount());
        // A one-element array, so the anonymous observer can set it.
        boolean[] toldOfClearing = {false};
        activity.listFragment.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                Earthquake first = BaseEqActivity.getEventAt(0);
                // Set if, while syncing, the adapter is notified with the list empty or the old
                // quake no longer first. This shows the list was told about the clearing during
                // the download, not only at its end.
                toldOfClearing[0] |= AppSettings.syncing && (first == null || first.id != 1);
            }
        });

        activity.onRefresh();
        waitUntil(() -> !AppSettings.syncing && activity.listFragment.adapter.getCount() == 2);
        assertTrue("the list is told when the download clears it", toldOfClearing[0]);
        assertEquals("SOUTHERN SUMATRA, INDONESIA", text(row(activity, 0), R.id.tvLocation));
        assertEquals("ICELAND", text(row(activity, 1), R.id.tvLocation));
        assertFalse(activity.listFragment.isRefreshing());
        assertEquals("the invalid quake is dropped", 2, QuakeUtils.loadQuakes(context, "eqData").size());
    }

    @Test
    public void theListLaysOutWhileADownloadRefillsItsQuakes() {
        store(quake(1, 4.0, 0, "OLD QUAKE", "", 10, 10, 10, 600));
        BaseEqActivity activity = start();
        ListView list = activity.listFragment.getListView();
        // Measuring and then laying out by hand splits the pass in two, so the list can grow
        // between the two steps.
        list.forceLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        // the download's worker adds to the shared list between the list's measure and its layout
        GcmIntentService.quakes.add(new EarthquakeMarker(quake(11, 5.9, 0, "NEW QUAKE", "", 10, 10, 10, 30)));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Layout still shows the single row counted at measure time, and it completes without the
        // adapter-changed error. Once the adapter is notified, the next pass shows both rows.
        assertEquals(1, list.getChildCount());
        activity.listFragment.adapter.notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void unreachableFeedKeepsTheRowsAndSaysSo() throws Exception {
        store(quake(1, 4.0, 0, "OLD QUAKE", "", 10, 10, 10, 600));
        serveFeed("11|5.9||SOUTHERN SUMATRA, INDONESIA|-180m||-4.52|102.31|45|Mw");
        // Only the feed URL is moved to port 1. The connectivity check still reaches the live
        // server, so the failure comes from fetching the feed itself.
        prefs.edit().putString("feedUrl", "http://127.0.0.1:1/quakes").commit();
        BaseEqActivity activity = start();

        activity.onRefresh();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.refresh_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.syncing);
        assertEquals(1, activity.listFragment.adapter.getCount());
        assertEquals("OLD QUAKE", text(row(activity, 0), R.id.tvLocation));
    }

    @Test
    public void aFeedCutShortOrMalformedKeepsTheStoredQuakes() throws Exception {
        store(quake(1, 4.0, 0, "OLD QUAKE", "", 10, 10, 10, 600));
        serveBody("11|5.9||SOUTHERN SUMATRA, INDONESIA|-180m||-4.52|102.31|45|Mw",
                "12|3.1||ICELAND|-30m|EMSC|63.95|-21.30|5|ML");
        String feed = body;
        BaseEqActivity activity = start();
        // Two bad bodies are tried in turn. The first is cut off just before "ICELAND"; the second
        // turns the lat value into an array.
        for (String cut : new String[]{feed.substring(0, feed.indexOf("ICELAND")),
                feed.replace("\"lat\":63.95", "\"lat\":[63.95]")}) {
            body = cut;
            // Reset each round so that showedToast only matches the toast from this refresh.
            ShadowToast.reset();
            activity.onRefresh();
            waitUntil(() -> ShadowToast.showedToast(context.getString(R.string.refresh_failed)));
            List<EarthquakeMarker> stored = QuakeUtils.loadQuakes(context, "eqData");
            assertEquals(1, stored.size());
            assertEquals("OLD QUAKE", stored.get(0).quake.region);
        }
    }

    @Test
    public void anErrorEntryEndsTheFeedAndTheQuakesBeforeItAreSaved() throws Exception {
        store(quake(1, 4.0, 0, "OLD QUAKE", "", 10, 10, 10, 600));
        serveBody("11|5.9||SOUTHERN SUMATRA, INDONESIA|-180m||-4.52|102.31|45|Mw",
                "12|3.1||ICELAND|-30m|EMSC|63.95|-21.30|5|ML");
        // Turns the second entry's type from "Feature" into "error". Quake 11, which comes before
        // it, is expected to be saved alone.
        body = body.replace("\"Feature\",\"id\":12", "\"error\",\"id\":12");
        BaseEqActivity activity = start();

        activity.onRefresh();
        waitUntil(() -> !AppSettings.syncing && BaseEqActivity.getEventAt(0).id == 11);
        List<EarthquakeMarker> stored = QuakeUtils.loadQuakes(context, "eqData");
        assertEquals(1, stored.size());
        assertEquals(11, stored.get(0).quake.id);
    }

    @Test
    public void aRefreshKeepsTheSelectionOnItsQuake() throws Exception {
        store(quake(11, 4.0, 0, "FIRST", "", 10, 10, 10, 30), quake(12, 5.0, 0, "SECOND", "", 20, 20, 10, 60));
        // The new quake 13 comes first in the feed. After the refresh the selected quake 12 moves
        // from position 1 to 2, and the index must follow it.
        serveFeed("13|4.5||NEW|-10m||30|30|10|mb", "11|4.0||FIRST|-30m||10|10|10|mb",
                "12|5.0||SECOND|-60m||20|20|10|mb");
        BaseEqActivity activity = start();
        // Selects position 1 (quake 12, "SECOND"); the view comes from row and the id passed is 1.
        activity.listFragment.getListView().performItemClick(row(activity, 1), 1, 1);

        activity.onRefresh();
        waitUntil(() -> !AppSettings.syncing && activity.listFragment.adapter.getCount() == 3);
        assertEquals(12, BaseEqActivity.getEventAt(AppSettings.selectedQuakeIndex).id);
    }

    @Test
    public void clickHighlightsTheRowAndOpensTheMarkersInfoWindow() {
        store(quake(1, 4.0, 0, "FIRST", "", 10, 10, 10, 60), quake(2, 5.0, 0, "SECOND", "", 20, 20, 10, 90));
        BaseEqActivity activity = start();
        ListView list = activity.listFragment.getListView();
        list.performItemClick(row(activity, 1), 1, 1);

        assertEquals(1, AppSettings.selectedQuakeIndex);
        assertEquals(R.drawable.gradient_bg_selected,
                shadowOf(row(activity, 1).findViewById(R.id.relLayoutRow).getBackground()).getCreatedFromResId());
        Marker selected = GcmIntentService.quakes.get(1).marker;
        assertTrue(selected.isInfoWindowShown());
        assertFalse(GcmIntentService.quakes.get(0).marker.isInfoWindowShown());
        // The selected 5.0 quake gets the medium orange icon, while the unselected 4.0 quake keeps
        // the small green one.
        assertEquals(R.drawable.squat_marker_orange_medium, selected.getIcon().resourceId);
        assertEquals(R.drawable.squat_marker_green_small, GcmIntentService.quakes.get(0).marker.getIcon().resourceId);
    }

    @Test
    public void mapHoldsAMarkerPerQuakeAndTheMoonButtonCyclesTheMoonsMarker() {
        // Magnitudes 3.0, 5.5 and 7.2. Only the last two reach 4, hence the two circles.
        store(quake(1, 3.0, 0, "A", "", 10, 10, 10, 60), quake(2, 5.5, 0, "B", "", 20, 20, 10, 90),
                quake(3, 7.2, 0, "C", "", 30, 30, 10, 120));
        BaseEqActivity activity = start();
        GoogleMap map = BaseEqActivity.map;
        assertEquals(3, map.markers.size());
        assertEquals(R.drawable.squat_marker_orange_small, GcmIntentService.quakes.get(1).marker.getIcon().resourceId);
        assertEquals(R.drawable.squat_marker_red_small, GcmIntentService.quakes.get(2).marker.getIcon().resourceId);
        assertEquals("a circle for each quake of magnitude 4 or more", 2, map.circles.size());

        View moon = activity.findViewById(R.id.buttonToggleMoon);
        TextView moonText = activity.findViewById(R.id.buttonMoonPhaseText);
        // Each click moves to the next mode: real time, then event time, then off. The moon marker
        // is removed in the off mode, so the count returns to the three quake markers.
        moon.performClick();
        assertEquals(context.getString(R.string.real_time), moonText.getText().toString());
        Marker overhead = QuakeUtils.moonOverlay;
        assertTrue(map.markers.contains(overhead));
        // The marker's position is fed back into MoonAltitude for the current time. An altitude
        // above 85 degrees shows the marker sits where the moon is overhead. compute gives
        // radians, so the value is converted first.
        MoonAltitude altitude = new MoonAltitude(new Date(), overhead.getPosition().latitude,
                overhead.getPosition().longitude);
        altitude.compute();
        assertTrue("the moon stands overhead", Math.toDegrees(altitude.altitude) > 85);
        moon.performClick();
        assertEquals(context.getString(R.string.event_time), moonText.getText().toString());
        moon.performClick();
        assertEquals(View.GONE, moonText.getVisibility());
        assertEquals(-1, AppSettings.moonPhaseMode);
        assertEquals(3, map.markers.size());
    }

    @Test
    public void moonTextShowsTheMoonAtTheShownTime() {
        store(quake(1, 3.0, 0, "A", "", 10, 10, 10, 60));
        BaseEqActivity activity = start();
        activity.findViewById(R.id.buttonToggleMoon).performClick();
        // Clicking the mode text opens an alert whose message must hold every label listed below.
        activity.findViewById(R.id.buttonMoonPhaseText).performClick();
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        for (int label : new int[]{R.string.azimuth, R.string.elevation, R.string.rise, R.string.set,
                R.string.transit, R.string.distance, R.string.age})
            assertTrue(text, text.contains(context.getString(label)));
    }

    @Test
    public void longClickShowsTheAntipodesWithLinesAndRing() throws Exception {
        // The second quake lies in the first one's antipode zone, later and of magnitude 2 or more.
        store(quake(1, 6.0, 0, "BASE", "", 10, 20, 10, 300), quake(2, 4.0, 0, "NEAR ANTIPODE", "", -11, -159, 10, 60));
        BaseEqActivity activity = start();
        // The long-click listener is called directly with position and id 0. The fragment
        // transaction is then run and the looper idled so the antipode fragment is added before it
        // is looked up.
        activity.listFragment.getListView().getOnItemLongClickListener()
                .onItemLongClick(activity.listFragment.getListView(), row(activity, 0), 0, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        EarthquakeMapFragment antipodes = (EarthquakeMapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("antipodeFragment");
        // The antipode map is filled asynchronously; its first polyline marks the end of that
        // work.
        waitUntil(() -> antipodes.googleMap != null && antipodes.googleMap.polylines.size() > 0);
        GoogleMap map = antipodes.googleMap;
        boolean antipodeMarker = false;
        for (Marker m : map.markers)
            antipodeMarker |= m.getPosition().latitude == -10 && Math.abs(m.getPosition().longitude + 159.9) < 1e-9;
        assertTrue(antipodeMarker);
        assertEquals(1, map.polylines.size());
        Circle ring = map.circles.get(0);
        // The ring radius must be exactly 3500 × 1000 = 3,500,000.
        assertEquals(3500 * 1000, ring.radius, 0);
    }

    @Test
    public void antipodesMapLeftWhileItsTaskRunsAndReadyAgainAfterQuakesArrived() throws Exception {
        store(quake(1, 6.0, 0, "BASE", "", 10, 20, 10, 300), quake(2, 4.0, 0, "NEAR ANTIPODE", "", -11, -159, 10, 60));
        BaseEqActivity activity = start();
        activity.onLongClickItem(0);
        activity.getSupportFragmentManager().executePendingTransactions();
        // back before the antipode task has ended
        activity.getSupportFragmentManager().popBackStackImmediate();
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // an empty list when the map is ready, then quakes arrive and the map is ready again
        GcmIntentService.quakes.clear();
        activity.onLongClickItem(0);
        activity.getSupportFragmentManager().executePendingTransactions();
        EarthquakeMapFragment antipodes = (EarthquakeMapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("antipodeFragment");
        // With the list empty, the selection becomes -1.
        assertEquals(-1, AppSettings.selectedQuakeIndex);
        GcmIntentService.quakes.add(new EarthquakeMarker(quake(1, 6.0, 0, "BASE", "", 10, 20, 10, 300)));
        // Detaching and reattaching rebuilds the fragment's view with one quake now in the list.
        // The selection returns to 0 and the ring is drawn again.
        activity.getSupportFragmentManager().beginTransaction().detach(antipodes).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(antipodes).commitNow();
        assertEquals(0, AppSettings.selectedQuakeIndex);
        waitUntil(() -> antipodes.googleMap.circles.size() > 0);
    }

    @Test
    public void platesAndVolcanoesButtonsToggleTheirLayers() {
        store(quake(1, 3.0, 0, "A", "", 10, 10, 10, 60));
        BaseEqActivity activity = start();
        GoogleMap map = BaseEqActivity.map;
        ImageView plates = activity.findViewById(R.id.buttonToggleTectonicPlates);
        plates.performClick();
        assertTrue(AppSettings.platesShown);
        assertEquals(R.drawable.jpa, shadowOf(plates.getDrawable()).getCreatedFromResId());
        // Showing the plates adds four polylines, and hiding them removes all of them.
        assertEquals(4, map.polylines.size());
        plates.performClick();
        assertEquals(R.drawable.jpbw, shadowOf(plates.getDrawable()).getCreatedFromResId());
        assertEquals(0, map.polylines.size());

        ImageView volcanoes = activity.findViewById(R.id.buttonToggleVolcanoes);
        volcanoes.performClick();
        assertTrue(AppSettings.volcanoesShown);
        assertEquals(R.drawable.volcanoa, shadowOf(volcanoes.getDrawable()).getCreatedFromResId());
        // One quake marker plus six volcano markers. Hiding the volcanoes leaves only the quake
        // marker.
        assertEquals(1 + 6, map.markers.size());
        volcanoes.performClick();
        assertEquals(R.drawable.volcanoi, shadowOf(volcanoes.getDrawable()).getCreatedFromResId());
        assertEquals(1, map.markers.size());
    }
}
