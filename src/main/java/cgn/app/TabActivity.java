/*
 * Hosts the app's five-tab main screen and the data shared by its fragments. At startup it
 * restores or fetches airport properties, a header picture and a ticker, and repeats those
 * requests every 300 seconds; the replies come back through Handlers that fill static fields.
 * Fragments call back into it to open flight details, search results and sub-views, and to read or
 * change bookmarked flights through a DBHelper that lives from onStart to onStop. The back key and
 * the up button first pop the fragment back stack or step back inside a WebViewTemplate tab. After
 * location permission is granted and Google Play services connects, it registers entry geofences
 * around fixed landmarks. A preference records the first success, so later launches skip that
 * registration.
 */
package cgn.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import cgn.app.activities.CrashReportActivity;
import cgn.app.fragments.CouponsFragment;
import cgn.app.fragments.DetailsFragment;
import cgn.app.fragments.FlightFragment;
import cgn.app.fragments.FlightFragmentTemplate;
import cgn.app.fragments.FlightSearchFragment;
import cgn.app.fragments.FlightSearchResultFragment;
import cgn.app.fragments.InfoFragment;
import cgn.app.fragments.NewsFragment;
import cgn.app.fragments.ParkingFragment;
import cgn.app.fragments.WebViewTemplate;
import cgn.app.geofence.Constants;
import cgn.app.geofence.GeofenceTransitionsIntentService;
import cgn.app.json.JSONParser;
import cgn.app.model.Contact;
import cgn.app.model.Flight;
import cgn.app.model.Search;
import cgn.app.model.State;
import cgn.app.model.Ticker;
import cgn.app.util.BitmapUtil;
import cgn.app.util.BookmarkListener;
import cgn.app.util.CGNClient;
import cgn.app.util.DBHelper;
import cgn.app.util.TopExceptionHandler;
import cgn.app.util.UserUtil;
import cgn.app.xml.PropertiesParser;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the listener for tab and back-stack changes, bookmark storage, flight and search
 * fragments, and the Google API client and geofence result, so fragments and Play services reach
 * it through these interfaces.
 */
public class TabActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, TabHost.OnTabChangeListener, BookmarkListener,
        FlightFragmentTemplate.OnFlightSelectedListener, FlightFragmentTemplate.OnFlightButtonSelectedListener, FlightSearchFragment.OnSearchListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    /**
     * Set up in onCreate; highlight, reset, selectTab and onTabChanged all go through its tab
     * widget, and onDestroy clears it.
     */
    private FragmentTabHost mTabHost;
    private final CGNClient client = new CGNClient();

    /**
     * These static fields are shared by every instance in the process, so data fetched by one
     * activity instance stays visible after recreation; they are also written to the saved-state
     * bundle.
     */
    private static ArrayList locationList = new ArrayList();
    private static String picofday;
    private static String terminalMap;
    private static String parkingMap;
    /**
     * Decoded header picture, written from the download thread in setPicofday and read through
     * getPicofdayD.
     */
    private static Bitmap picofdayD = null;
    private static Ticker ticker;
    private static Contact mainContact = null;
    /**
     * Observers registered here are notified when a new ticker is parsed or a header bitmap has
     * been decoded.
     */
    private final State state = new State();

    /**
     * Density flags read from boolean resources in onCreate; they choose which keys getPictureKey
     * and getTerminalMapKey look up.
     */
    private boolean isXHDPI;
    private boolean isXXHDPI;

    private static String headerImageUrl;

    private DBHelper dbHelper;

    /**
     * Single thread that repeats the property and ticker requests; every call of updateProperties
     * that passes its check schedules one more repeating task.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Handles the reply to the "PROPERTIES" request; only a non-null response with ERROR 0 is
     * parsed, otherwise the stored values stay as they are.
     */
    private static class PropertyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String response = msg.getData().getString("RESPONSE");
            int result = msg.getData().getInt("ERROR");
            if ((response != null) && (result == 0)) {

                // One parse yields locations, main contact and both map URLs; each static field is
                // replaced with what the parser returns, null included.
                final PropertiesParser parser = new PropertiesParser();
                parser.parse(response);
                locationList = parser.getLocationList();
                mainContact = parser.getContact();
                terminalMap = parser.getTerminalMapUrl();
                parkingMap = parser.getParkingMapUrl();
            }
        }
    }

    /**
     * Created while the activity is being constructed, so the no-argument Handler binds to that
     * thread's Looper and handleMessage runs there.
     */
    private final Handler propertyHandler = new PropertyHandler();

    /**
     * Falls back to a built-in image URL when no terminal map was received or restored: language
     * "3" picks the "_3" image, every other language the "_1" image. The fallback is kept in the
     * static field, so a later properties reply can still replace it.
     */
    public static String getTerminalMap() {
        if (terminalMap == null || terminalMap.isEmpty()) {
            terminalMap =  "https://www.media-host.example/fileadmin/templates/images/iphone/iphone_terminalwegweiser_"+
                    (UserUtil.getLanguage().equals("3") ? "3" : "1") +
                    ".png";
        }
        return terminalMap;
    }

    /**
     * Inner class, so after parsing the ticker it can notify this activity's state observers; a
     * failed or empty reply changes nothing.
     */
    private class TickerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String response = msg.getData().getString("RESPONSE");
            int result = msg.getData().getInt("ERROR");
            if ((response != null) && (result == 0)) {
                ticker = new JSONParser().parseTicker(response);
                state.notifyObservers();
            }
        }
    }

    private final Handler tickerHandler = new TickerHandler();

    /**
     * Extra-extra-high density wins over extra-high: with both flags true the key is
     * "headerimg3x", with only isXHDPI it is "headerimg2x", otherwise "headerimg".
     */
    public String getPictureKey(){
        if (isXXHDPI) {
            return "headerimg3x";
        }
        return isXHDPI?"headerimg2x": "headerimg";
    }

    /**
     * Same density choice as getPictureKey, applied to the terminal map entry of the properties
     * map.
     */
    public String getTerminalMapKey(){
        if (isXXHDPI) {
            return "terminalmap3x";
        }
        return isXHDPI?"terminalmap2x": "terminalmap";

    }



    /**
     * Handles the JSON properties reply: it takes the picture and terminal map entries for this
     * density and the header link under "url", then starts the picture download. A missing key
     * yields null, which setPicofday treats as nothing to load.
     */
    private class PropertyJSONHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            final String response = msg.getData().getString("RESPONSE");
            int result = msg.getData().getInt("ERROR");
            if ((response != null) && (result == 0)) {
                final JSONParser parser = new JSONParser();
                Map<String, String> map = parser.parseProperties(response);
                picofday = map.get(getPictureKey());
                terminalMap = map.get(getTerminalMapKey());
                headerImageUrl = map.get("url");
                setPicofday();
            }
        }
    }

    private final Handler propertyJSONHandler = new PropertyJSONHandler();

    /**
     * Saves the static data before calling super so that onCreate can restore it after a
     * configuration change; the keys must match the ones read there.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelableArrayList("loclist", locationList);
        bundle.putString("picofday", picofday);
        bundle.putString("terminalMap", terminalMap);
        bundle.putString("parkingMap", parkingMap);
        bundle.putParcelable("contact", mainContact);
        bundle.putParcelable("ticker", ticker);
        bundle.putString("headerImageUrl", headerImageUrl);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Fetches only when forced or when no locations are known yet, so a restored or already loaded
     * location list skips the network. The runnable sends three requests, whose replies arrive in
     * propertyHandler, propertyJSONHandler and tickerHandler.
     */
    public void updateProperties(boolean now) {

        if (now || locationList == null || locationList.isEmpty()) {
            final Runnable runnable = () -> {
                client.requestResponse(UserUtil.getLanguage(), "PROPERTIES", propertyHandler);
                client.requestResponse(UserUtil.appendUUIDParameter(getString(R.string.urlproperties), this), propertyJSONHandler);
                client.requestResponse(UserUtil.appendUUIDParameter(getString(R.string.urlticker), this), tickerHandler);
            };
            // The requests run once on a new thread. The scheduler runs them again after zero
            // initial delay and then 300 seconds after each run ends.
            new Thread(runnable).start();
            scheduler.scheduleWithFixedDelay(runnable,0, 300L, TimeUnit.SECONDS);

        }
    }

    /**
     * A null or empty picture URL means there is nothing to load. The download runs off the UI
     * thread, and observers are notified on the UI thread only when decoding returned a bitmap.
     */
    private void setPicofday() {
        if (picofday == null || picofday.isEmpty()) {
            return;
        }
        try {
            final Thread thread = new Thread(() -> {
                try {
                    picofdayD = BitmapUtil.loadBitmap(new URL(picofday));
                    if (picofdayD != null) {
                        runOnUiThread(state::notifyObservers);
                    }
                } catch (final MalformedURLException e) {
                    Log.e("CGN",e.toString(), e);
                }
            });
            thread.start();
        } catch (Exception e) {
            Log.e("CGN",e.toString(), e);
        }
    }

    public State getState() {
        return this.state;
    }

    public Bitmap getPicofdayD() {
        return picofdayD;
    }


    /**
     * Normal tab icons, indexed by tab position 0 to 4 in the order the tabs are added in
     * onCreate; the order and length must stay in step with the tabs.
     */
    private final int[] drawables = new int[] {
            R.drawable.menu_flightsp,
            R.drawable.menu_parkingp,
            R.drawable.menu_newsp,
            R.drawable.menu_couponsp,
            R.drawable.menu_infop
    };

    /**
     * Highlighted icons for the same positions; highlight uses these, reset the normal ones.
     */
    private final int[] drawablesHighlight = new int[] {
            R.drawable.menu_flightsa,
            R.drawable.menu_parkinga,
            R.drawable.menu_newsa,
            R.drawable.menu_couponsa,
            R.drawable.menu_infoa
    };

    public static Ticker getTicker() {
        return ticker;
    }

    @Override
    protected void onCreate(Bundle instance) {
        // Installed first, so a crash during the rest of startup also reaches TopExceptionHandler,
        // and before the check for an earlier crash report.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        CrashReportActivity.checkForCrashReport(this);

        // Both system bars use the dark style on the brand blue while content is drawn edge to
        // edge.
        final SystemBarStyle baseLight = SystemBarStyle.dark(getResources().getColor(R.color.cgn_blue,null));
        EdgeToEdge.enable(this, baseLight, baseLight);

        isXHDPI = getResources().getBoolean(R.bool.xhdpi);
        isXXHDPI = getResources().getBoolean(R.bool.xxhdpi);

        // Bitmaps are not saved, so the picture is downloaded again from the restored URL; a
        // bundle without "loclist" leaves locationList null, which makes updateProperties fetch
        // again.
        if (instance != null){
            //restore the saved state, e.g. after the device was rotated
            locationList = instance.getParcelableArrayList("loclist");
            picofday = instance.getString("picofday");
            terminalMap = instance.getString("terminalMap");
            parkingMap = instance.getString("parkingMap");
            mainContact = instance.getParcelable("contact");
            ticker = instance.getParcelable("ticker");
            // Uses the current static value as the default, so a bundle without this key keeps the
            // URL set by an earlier instance.
            headerImageUrl = instance.getString("headerImageUrl", headerImageUrl);
            setPicofday();
        }
        // The permission check and the property fetch run before super.onCreate and before the
        // layout exists; neither touches the views.
        verifyPermissions();
        updateProperties(false);

        super.onCreate(instance);

        setContentView(R.layout.activity_main);
        mTabHost = findViewById(R.id.tabhost);
        // Tab fragments go into tabFrameLayout under the tags "tab1" to "tab5", which
        // getTab1Fragment, onKeyDown and onSupportNavigateUp look up.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.tabFrameLayout);

        mTabHost.addTab(mTabHost
                        .newTabSpec("tab1")
                        .setIndicator(getTabIndicator(R.string.flights, drawables[0])),
                FlightFragment.class, null);
        mTabHost.addTab(mTabHost
                        .newTabSpec("tab2")
                        .setIndicator(getTabIndicator(R.string.parking, drawables[1])),
                ParkingFragment.class, null);
        mTabHost.addTab(mTabHost
                        .newTabSpec("tab3")
                        .setIndicator(getTabIndicator(R.string.news, drawables[2])),
                NewsFragment.class, null);
        mTabHost
                .addTab(mTabHost.newTabSpec("tab4").setIndicator(getTabIndicator(R.string.coupons,
                        drawables[3])), CouponsFragment.class, null);
        mTabHost.addTab(
                mTabHost.newTabSpec("tab5").setIndicator(getTabIndicator(R.string.info,
                        drawables[4])), InfoFragment.class, null);

        // The first addTab already made tab 0 current before this listener existed, so its
        // highlight is applied by hand below.
        mTabHost.setOnTabChangedListener(this);

        //Highlight the current tab
        highlight(0);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows only the custom view from actionbar_layout in place of the default title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_layout);
            actionBar.setHomeButtonEnabled(true);
        }

        // From here on the up arrow follows the back-stack depth; the direct call sets it for the
        // current depth, which can be non-zero after recreation.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        shouldDisplayHomeUp();

        // The list has to exist before registerGoogleApiClient, because populateGeofenceList
        // appends to it.
        mGeofenceList = new ArrayList<>();
        // Initially set the PendingIntent used in addGeofences() to null.
        mGeofencePendingIntent = null;

        registerGoogleApiClient();

        // A launch intent may carry a "target" extra; only a URI whose host is "in_app" is passed
        // to goToDeeplink, and every other value is ignored. It runs once the tab host is attached
        // and has added the first tab's fragment, which goToDeeplink looks up.
        Intent i = this.getIntent();
        if (i != null) {
            final String targetUri = i.getStringExtra("target");
            if (targetUri != null) {
                Uri uri = Uri.parse(targetUri);
                if ("in_app".equals(uri.getHost())) {
                    mTabHost.post(() -> goToDeeplink(uri));
                }
            }
        }
    }

    /**
     * "geocode" becomes true only in onResult after a successful registration; until then each
     * call rebuilds the landmark list and the client. The client does not connect here: onStart
     * connects it, so one built from onRequestPermissionsResult after onStart connects only on the
     * next onStart.
     */
    public void registerGoogleApiClient() {
        final SharedPreferences sharedPref = getSharedPreferences("geo", Context.MODE_PRIVATE);
        final boolean added = sharedPref.getBoolean("geocode", false);
        if (!added) {
            populateGeofenceList();
            buildGoogleApiClient();
        }
    }

    /**
     * Reads the "native_ios" query parameter. "goto00" to "goto02" open the flights tab and pick
     * its sub-view 0 to 2, and "goto1" to "goto4" open that tab index. Any other value, or no
     * parameter, changes nothing.
     */
    public void goToDeeplink(Uri uri) {
        // now get the "native_ios" param:
        String nativeParam = uri.getQueryParameter("native_ios");

        if ("goto00".equals(nativeParam)) {
            // show the Flights subview #0
            selectTab(0);
            // The flights fragment is looked up by its tab tag right after its tab was selected.
            getTab1Fragment().setButtonIndex(0);
        }  else if ("goto01".equals(nativeParam)) {
            // show the Flights subview #1
            selectTab(0);
            getTab1Fragment().setButtonIndex(1);
        } else if ("goto02".equals(nativeParam)) {
            // show the Flights subview #2
            selectTab(0);
            getTab1Fragment().setButtonIndex(2);
        }  else if ("goto1".equals(nativeParam)) {
            // show the tab at index 1
            selectTab(1);
        }  else if ("goto3".equals(nativeParam)) {
            // show the tab at index 3
            selectTab(3);
        }  else if ("goto4".equals(nativeParam)) {
            // show the tab at index 4
            selectTab(4);
        } else if ("goto2".equals(nativeParam)) {
            // show the tab at index 2
            selectTab(2);
        }
    }

    /**
     * The cast expects the fragment tagged "tab1" to be the FlightFragment added in onCreate; the
     * lookup gives null if none exists under that tag.
     */
    private FlightFragment getTab1Fragment(){
        return (FlightFragment) getSupportFragmentManager().findFragmentByTag("tab1");
    }

    /**
     * Highlights directly as well, because onTabChanged is not called when idx is already the
     * current tab.
     */
    public void selectTab(int idx){
        mTabHost.setCurrentTab(idx);
        highlight(idx);
    }

    public static String getHeaderImageUrl(){
        return headerImageUrl;
    }

    /**
     * Inflated without a parent because the TabHost attaches the indicator view itself; the icon
     * is later swapped by highlight and reset through R.id.imageView.
     */
    private View getTabIndicator(int resId, int imageResId) {
        View view =
                LayoutInflater.from(mTabHost.getContext()).inflate(R.layout.tab_layout, null, false);

        final ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setImageResource(imageResId);

        final TextView textView = view.findViewById(R.id.textView);
        textView.setText(resId);
        return view;
    }

    /**
     * Opens DetailsFragment for the flight and mode in fragment_detailview and pushes it on the
     * back stack, so back or up returns to the list. executePendingTransactions runs the commit
     * now, so the fragment and the up arrow are updated before this returns.
     */
    public void onFlightSelected(Flight flight, int mode, Fragment caller) {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putParcelable("flight", flight);
        final Fragment frag = Fragment.instantiate(this, DetailsFragment.class.getName(), args);
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, 0, 0, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.fragment_detailview, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    //show the results of a search
    public void onSearch(Search search, Fragment caller){
        // Same pattern as onFlightSelected, passing the search to FlightSearchResultFragment
        // inside fragment_searchlist.
        Bundle args = new Bundle();
        args.putParcelable( "search", search);
        final Fragment frag = Fragment.instantiate(this, FlightSearchResultFragment.class.getName(), args);
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, 0, 0, android.R.anim.fade_out);
        //replace the new Fragment in the Search-ListView
        fragmentTransaction.replace(R.id.fragment_searchlist, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    //switch the child Fragment shown in the caller's fragment container
    public void onFlightButtonSelected(Class clazz, Fragment caller)
    {

        // Removes whatever the caller shows in fragment_container, then reuses a child fragment
        // tagged with the class name or creates a new one under that tag, so each class has at
        // most one instance found by tag. The shown one is looked up where the transaction adds it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Animations apply only to the operations added after them.
        ft.setCustomAnimations(android.R.anim.fade_in, 0, 0, android.R.anim.fade_out);
        Fragment secondaryFragment = caller.getChildFragmentManager().findFragmentByTag(clazz.getName());
        Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (oldFragment != null)
            ft.remove(oldFragment);

        if (secondaryFragment == null)
            ft.add(R.id.fragment_container, Fragment.instantiate(this, clazz.getName(), null), clazz.getName());
        else
            ft.replace(R.id.fragment_container, secondaryFragment, clazz.getName());

        ft.commit();
        // Runs pending transactions on the caller's child manager now, before returning.
        caller.getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also releases the database here in case onStop did not run first; dropping the tab host
        // reference ends use of the views. The repeating property requests end with the activity.
        mTabHost = null;
        scheduler.shutdownNow();
        if (dbHelper != null) {
            dbHelper.cleanup();
            dbHelper = null;
        }
    }

    @Override
    public void onStart() {
        // Connects only if registerGoogleApiClient built a client. The database helper is created
        // before super.onStart so that fragments started there can already use it.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        if (dbHelper == null) {
            dbHelper = new DBHelper(this);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // While dbHelper is null, from here until the next onStart or onResumeFragments,
        // insertFlight, updateFlight and removeFlight do nothing.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (dbHelper != null) {
            dbHelper.cleanup();
            dbHelper = null;
        }
        super.onStop();
    }

    @Override
    public void onResumeFragments() {
        // Reopens the database if needed, then refreshes the bookmarks of the current flight list
        // once the fragments have resumed.
        if (dbHelper == null) {
            dbHelper = new DBHelper(this);
        }
        super.onResumeFragments();
        refreshBookmarks();
    }

    @Override
    public void insertFlight(Flight flight) {
        if (dbHelper != null) {
            dbHelper.insertFlight(flight);
        }
    }

    @Override
    public void updateFlight(Flight flight) {
        if (dbHelper != null) {
            dbHelper.updateFlight(flight);
        }
    }

    @Override
    public List getFlights() {
        // Reads go straight to dbHelper, which onStart and onResumeFragments create.
        return dbHelper.getFlights();
    }

    @Override
    public boolean flightExists(Flight flight) {
        return dbHelper.flightExists(flight);
    }

    @Override
    public void removeFlight(Flight flight) {
        if (dbHelper != null) {
            dbHelper.removeFlight(flight);
        }
    }

    public void notifyListeners() {
        // aktualisieren des Observers, der Fragments mit den aktuellen bookmarks und von bookmarks angeben
        final FlightFragmentTemplate fragment =
                (FlightFragmentTemplate) getSupportFragmentManager().findFragmentById(
                        R.id.fragment_container);
        // Only the fragment in fragment_container of the activity's fragment manager is notified;
        // the cast requires it to be a FlightFragmentTemplate, and with no fragment nothing
        // happens.
        if (fragment != null) {
            fragment.notifyObservers();
        }
    }

    public void refreshBookmarks() {
        final FlightFragmentTemplate fragment =
                (FlightFragmentTemplate) getSupportFragmentManager().findFragmentById(
                        R.id.fragment_container);
        if (fragment != null) {
            // Bookmarks are reloaded before the displayed status is updated from them.
            fragment.refreshBookmarks();
            fragment.updateBookmarkStatus();
        }
    }

    public void onTabChanged(String tabId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Every tab change hides the up arrow, even if back-stack entries remain.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // Highlights the new current tab and resets all others; highlight also records
        // selectedTab, which the back key and up button use.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            if (mTabHost.getCurrentTab() == i) {
                highlight(i);
            } else {
                reset(i);
            }
        }
    }

    private void reset(int number) {
        ImageView imageView =
                mTabHost.getTabWidget().getChildAt(number).findViewById(R.id.imageView);
        imageView.setImageResource(drawables[number]);
    }

    /**
     * Zero-based index of the highlighted tab; it maps to the fragment tag "tab" + (index + 1).
     */
    int selectedTab = 0;

    private void highlight(int number) {
        selectedTab = number;
        ImageView imageView =
                mTabHost.getTabWidget().getChildAt(number).findViewById(R.id.imageView);
        imageView.setImageResource(drawablesHighlight[number]);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, selectedTab 2 gives "tab3". If that fragment is a WebViewTemplate with
            // page history, back goes one page back and the key is consumed; otherwise default
            // back handling applies.
            final String fragmentTag = "tab"+(selectedTab+1);
            final Object fObject = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fObject == null) {
                return super.onKeyDown(keyCode, event);
            }
            if (fObject instanceof WebViewTemplate) {
                final WebViewTemplate fragment = (WebViewTemplate) fObject;
                if (fragment.canGoBack()) {
                    fragment.goBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    public void shouldDisplayHomeUp() {
        // The up arrow is shown only while the fragment back stack has entries, for example after
        // onFlightSelected pushed a detail view.
        final boolean canBeEnabled = getSupportFragmentManager().getBackStackEntryCount() > 0;
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(canBeEnabled);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up pops one back-stack entry if there is one, otherwise it steps back in the current
        // tab's web history. It returns true in every case, so up never falls through to the
        // default handling.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            //Go back to previous Fragment
            getSupportFragmentManager().popBackStack();
        } else {
            final String fragmentTag = "tab"+(selectedTab+1);
            final Object fObject = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fObject instanceof WebViewTemplate) {
                final WebViewTemplate fragment = (WebViewTemplate) fObject;
                if (fragment.canGoBack()) {
                    fragment.goBack();
                }
            }
        }
        return true;
    }

    private void verifyPermissions() {
        verifyLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one verifyLocation uses. "pasked" is stored whatever the answer,
        // so verifyLocation asks again only while the system says a rationale should be shown.
        if (requestCode == 1) {
            final SharedPreferences sharedPref = getSharedPreferences("geo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("pasked", true);
            editor.apply();

            // grantResults[0] belongs to coarse location, the first permission in the request
            // array; fine location's result is not read here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.d("CGN", "coarse location permission granted");
                registerGoogleApiClient();

            } else {

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permissionrequest_rejected_title);
                builder.setMessage(R.string.permissionrequest_rejected_body);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();

            }
        }
    }

    /**
     * Explains, then asks, when either location permission is missing and either the user was
     * never asked or a rationale should be shown. For example, on first launch with nothing
     * granted and "pasked" false the dialog appears; once the system stops asking for a rationale
     * after a denial, no prompt appears again.
     */
    private void verifyLocation() {
        //Check preferences
        final SharedPreferences sharedPref = getSharedPreferences("geo", Context.MODE_PRIVATE);
        final boolean pasked = sharedPref.getBoolean("pasked", false);
        final int permissionFL =
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        final int permissionL =
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (((permissionL != PackageManager.PERMISSION_GRANTED) || (permissionFL != PackageManager.PERMISSION_GRANTED))
                && ((!pasked) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION))) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permissionrequest_title);
            builder.setMessage(R.string.permissionrequest_body);
            builder.setPositiveButton(android.R.string.ok, null);
            // The system request follows any dismissal of the explanation, whether by OK or
            // otherwise.
            builder.setOnDismissListener(d -> ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 1));
            builder.show();
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Registers this activity for connection callbacks; the client is connected in onStart,
        // and a successful connection leads to onConnected.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient =
                new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.i("CGN", "Connected to GoogleApiClient");
        // Geofences are added on every successful connection, including reconnects after
        // onConnectionSuspended.
        addGeofences();
    }

    /**
     * Called when the Google API Service encounters an error.
     *
     * @param connectionResult The connection result.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("CGN", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.
        Log.i("CGN", "Connection suspended");
        mGoogleApiClient.connect();
    }

    /**
     * Filled by populateGeofenceList and handed to getGeofencingRequest; created empty in
     * onCreate.
     */
    protected ArrayList mGeofenceList;

    // PendingIntent delivered on geofence transitions
    private PendingIntent mGeofencePendingIntent;

    protected GoogleApiClient mGoogleApiClient;

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to
     * be monitored. Also specifies how the geofence notifications are initially
     * triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Adds geofences, which sets alerts to be notified when the device enters one of the
     * specified geofences. The result of addGeofences() is handled in onResult().
     */
    public void addGeofences() {
        // Without a connection a no-network notice is shown and registration is skipped; the next
        // onConnected tries again.
        if (!mGoogleApiClient.isConnected()) {
            UserUtil.noNetworkNotify(this);
            return;
        }

        try {
            LocationServices
                .GeofencingApi
                .addGeofences(mGoogleApiClient, getGeofencingRequest(), getGeofencePendingIntent())
                .setResultCallback(this); // Result processed in onResult().
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            logSecurityException(securityException);
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        // Transitions are delivered to GeofenceTransitionsIntentService under request code 0;
        // FLAG_MUTABLE lets Location Services fill in the transition event, which an immutable
        // PendingIntent would drop.
        final Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back on repeated calls.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Logs an invalid location permission.
     *
     * @param e A SecurityException thrown by LocationServices.
     */
    private void logSecurityException(SecurityException e) {
        Log.e("CGN", "Invalid location permission. "
                + "You need to use ACCESS_FINE_LOCATION with geofences", e);
    }

    /**
     * Builds the geofence list from the landmarks defined in Constants.
     */
    public void populateGeofenceList() {
        // Appends one geofence per entry of CGN_AREA_LANDMARKS without clearing the list first;
        // the key becomes the request id and the radius is 2000 metres around its coordinates.
        for (Map.Entry<String, LatLng> entry : Constants.CGN_AREA_LANDMARKS.entrySet()) {

            mGeofenceList.add(new Geofence.Builder()
                    // Set the request ID of the geofence. This is a string to identify this
                    // geofence.
                    .setRequestId(entry.getKey())

                    // Set the circular region of this geofence.
                    .setCircularRegion(
                            entry.getValue().latitude,
                            entry.getValue().longitude,
                            2000.0F
                    )

                    // The geofence never expires.
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)

                    // Set the transition types of interest. Alerts are only generated for these
                    // transitions. Only entry transitions are tracked.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)

                    // Create the geofence.
                    .build());
        }
    }

    /**
     * Only success sets "geocode", which makes registerGoogleApiClient skip building the client on
     * later launches; after a failure the flag stays false and the next onCreate tries again.
     */
    public void onResult(@NonNull Status status) {
        if (status.isSuccess()) {
            //all done do not reinit
            final SharedPreferences sharedPref = getSharedPreferences("geo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("geocode", true);
            editor.apply();
        }
    }
}
