/*
 * Main screen of a VPN client. onCreate checks the device and stored flags first and stops early
 * if they fail. Otherwise it builds the views, starts loading ads, registers a VpnProfile, fills
 * the profile and server spinners from getConfig() filtered by the mode radio group, requests a
 * newer config, runs a license check and binds InjectorService. The connect switch either picks a
 * profile and stores its fields in AppSettings before starting InjectorService, or tears the
 * connection down through disconnectVpn. onResume rebuilds the VpnConnector, whose onUpdate
 * callback drives the status text, switch state and byte counters, and starts a one-second timer
 * that shows the elapsed time from connectionTimer.
 */
package renz.javacodez.vpn.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.hanks.htextview.rainbow.RainbowTextView;
import com.scottyab.rootbeer.RootBeer;
import com.wolf.lbvipvpn.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renz.javacodez.vpn.core.InjectorService;
import renz.openconnect.api.GrantPermissionsActivity;
import renz.openconnect.core.OpenVpnService;
import renz.openconnect.core.VpnConnector;

import unnamed.BaseActivity;
import unnamed.AppPrefs;
import unnamed.AppSettings;
import unnamed.AcceptClickListener;
import unnamed.CancelClickListener;
import unnamed.ConfigEncryptor;
import unnamed.CrashHandler;
import unnamed.DialogOkListener;
import unnamed.FilePickListener;
import unnamed.LicenseCheckTask;
import unnamed.MenuItemClickListener;
import unnamed.ProfileAdapter;
import unnamed.ProfileRegistry;
import unnamed.RewardAdCallback;
import unnamed.RewardEarnedListener;
import unnamed.ServerAdapter;
import unnamed.ServiceStopRunnable;
import unnamed.StringDecryptor;
import unnamed.TimerManager;
import unnamed.VpnProfile;
import unnamed.VpnStateListener;

/**
 * The activity registers itself as listener for clicks, spinner selections and service status. Its
 * own RadioGroup and CompoundButton onCheckedChanged overrides are empty; mode changes are handled
 * by an anonymous listener set up in onCreate instead.
 */
public class Main extends BaseActivity implements View.OnClickListener,
    RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, InjectorService.StatusListener,
    CompoundButton.OnCheckedChangeListener {

    public static final int zero = 0;

    static {
        // Runs once when the class is loaded; the returned value is discarded, so only the side
        // effects of that call matter here.
        StringDecryptor.decrypt(-11398400647232L);
    }

    /**
     * Its text is never set in this class; it only serves as the anchor view for the Snackbar
     * shown by checkAccountStatus.
     */
    public RainbowTextView buildVersionView;

    /**
     * Default SharedPreferences, the same file that onCreate also stores in AppPrefs.preferences;
     * it holds the trial-seconds counter and the flags written by openLogin, onExitClick and
     * onLogoutClick.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * True only between onResume and onPause. showMessageDialog checks it, so a dialog requested
     * by a network callback while the screen is paused is dropped rather than shown.
     */
    public boolean activityVisible;

    /**
     * The index of the checked child is the connection mode (0 or 1) that loadProfiles and
     * loadServers filter by and that settings persists.
     */
    public RadioGroup modeGroup;

    /**
     * Enabled only while disconnected, so the network choice is locked during a connection;
     * setDisconnectedUi toggles it.
     */
    public View networkLayout;

    /**
     * Set by serviceConnection once the bind completes and cleared on disconnect or in onDestroy;
     * stopInjector does nothing while it is null.
     */
    public InjectorService injectorService;
    /**
     * Recreated on every onResume; disconnectVpn reaches the OpenVpnService through it, so it must
     * exist before the switch is turned off.
     */
    public VpnConnector vpnSession;

    /**
     * Backing list of serverAdapter; loadServers clears and refills it in place so the adapter
     * keeps the same list object.
     */
    public ArrayList<JSONObject> serverList;

    /**
     * Backing list of profileAdapter. After loadProfiles it always starts with a placeholder entry
     * at position 0, and real profiles begin at position 1.
     */
    public ArrayList<JSONObject> profileList;

    public AppSettings settings;

    /**
     * Makes the connected-state branch of onUpdate run once per connection; disconnectVpn resets
     * it so the next connection shows the reward ad and rechecks the account again.
     */
    public boolean rewardShown = false;

    public Switch connectSwitch;

    public Spinner profileSpinner;

    public Spinner networkSpinner;

    /**
     * Cancelled and replaced on every onResume so only one ticking task updates the duration
     * label.
     */
    public Timer uiTimer;

    /**
     * Stays null when onCreate returns early; onResume uses that null to tell that the screen was
     * never set up.
     */
    public TimerManager.TimerState connectionTimer;

    public ProfileAdapter profileAdapter;
    public ServerAdapter serverAdapter;

    /**
     * Profile registered in onCreate; only its uuid is used, as the extra passed to
     * GrantPermissionsActivity.
     */
    public VpnProfile currentProfile;

    /**
     * Drawn in onClick and read again in applyConnectionSettings, so both pick the same random
     * profile for one connect action.
     */
    public int randomProfileIndex;

    public AdView adView;

    /**
     * Null until a load succeeds and reset to null on failure; the disconnect path shows it only
     * when non-null.
     */
    public InterstitialAd interstitialAd;

    /**
     * Loaded once; loadRewardedAd skips the request while this is non-null, and onUpdate shows it
     * on the first connected state of a trial session.
     */
    public RewardedAd rewardedAd;

    public TextView configVersionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before the checks below, so a blocked start still shows the bare
        // screen briefly before finish().
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        boolean verified;
        // AppPrefs statics are set before any check so that the blocking flag below can be read
        // and written.
        AppPrefs.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AppPrefs.editor = AppPrefs.preferences.edit();

        RootBeer rootBeer = new RootBeer(this);

        boolean root = false;
        // Any single positive result from these RootBeer tests is enough to mark the device as
        // rooted.
        if (rootBeer.isRooted() || rootBeer.checkForMagiskBinary() ||
                rootBeer.checkForBusyBoxBinary() || rootBeer.checkForRootNative() || rootBeer.checkForSuBinary()) {
            root = true;
        }

        // Once the flag is stored as true it blocks every later launch, even on a device where all
        // root tests pass; the activity shows a toast and finishes.
        if (root || AppPrefs.preferences.getBoolean(StringDecryptor.decrypt(-11638918815808L), false)) {
            AppPrefs.editor.putBoolean(StringDecryptor.decrypt(-11638918815808L), true).apply();

            Toast.makeText(this, StringDecryptor.decrypt(-11677573521472L), Toast.LENGTH_SHORT).show();
            verified = false;
            finish();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || !new File(getDataDir(), StringDecryptor.decrypt(-11780652736576L)).exists()) {
            PiracyChecker checker = new PiracyChecker(this);
            checker.addAppToCheck(new PirateApp(StringDecryptor.decrypt(-11802127573056L),
                    StringDecryptor.decrypt(-11849372213312L)));
            checker.addAppToCheck(new PirateApp(StringDecryptor.decrypt(-11900911820864L),
                    StringDecryptor.decrypt(-11948156461120L)));
            checker.addAppToCheck(new PirateApp(StringDecryptor.decrypt(-12021170905152L),
                    StringDecryptor.decrypt(-12068415545408L)));
            checker.addAppToCheck(new PirateApp(StringDecryptor.decrypt(-12150019924032L),
                    StringDecryptor.decrypt(-12197264564288L)));
            checker.start();
            // Only this branch lets setup continue; start() is called and setup proceeds without
            // waiting for any checker result here.
            verified = true;
        } else {
            // On N or newer with the file present, setup is skipped the same way as for a blocked
            // device, but without finish().
            verified = false;
        }

        // Returning here leaves views, adapters, settings and connectionTimer null; onResume and
        // onDestroy are written to tolerate that state.
        if (!verified) return;

        // The crash handler is installed only after the checks pass, so crashes during the checks
        // are not routed to it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        settings = AppSettings.getInstance(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.primaryDark_color));

        // Initialize views
        connectSwitch = findViewById(R.id.connect_switch);
        networkSpinner = findViewById(R.id.network_spin);
        profileSpinner = findViewById(R.id.profile);

        buildVersionView = findViewById(R.id.build_version);

        modeGroup = findViewById(R.id.mode);
        adView = findViewById(R.id.adView);
        configVersionView = findViewById(R.id.config_version);
        // Shows the bundled config version; if the key is missing the label keeps its layout text
        // and setup continues.
        try {
            JSONObject config = getConfig();
            configVersionView.setText(StringDecryptor.decrypt(-3822078337088L) + config.getString(StringDecryptor.decrypt(-3865028010048L)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The completion callback is empty and the banner request below is issued immediately,
        // without waiting for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The return value is discarded; the call is kept only for whatever it does inside
        // AppSettings.
        settings.isTrial();

        loadRewardedAd();

        loadInterstitialAd();

        // Set up VPN profiles: register a new profile under the first free name
        String server = StringDecryptor.decrypt(-3899387748416L);
        VpnProfile profile;
        synchronized (ProfileRegistry.class) {
            int index = 0;
            while (true) {
                String name = ProfileRegistry.makeName(server, index);
                if (ProfileRegistry.findByName(name) == null) {
                    String uuid = UUID.randomUUID().toString();
                    SharedPreferences profilePrefs = ProfileRegistry.context.getSharedPreferences("profile-" + uuid, MODE_PRIVATE);
                    // commit() writes synchronously, so the server address is stored before the
                    // VpnProfile reads these preferences.
                    profilePrefs.edit().putString("server_address", server).commit();
                    profile = new VpnProfile(profilePrefs, uuid, name);
                    // The profile is stored under its random UUID, and that uuid is later passed
                    // on by requestVpnPermission.
                    ProfileRegistry.profiles.put(uuid, profile);
                    break;
                }
                index++;
            }
        }
        currentProfile = profile;

        // Populate the profile spinner
        profileList = new ArrayList<>();

        profileAdapter = new ProfileAdapter(this, profileList);
        profileSpinner.setAdapter(profileAdapter);
        profileSpinner.setOnItemSelectedListener(this);
        // Restores the spinner position that onItemSelected saved under the same key, so the
        // user's last choice comes back on restart.
        profileSpinner.setSelection(settings.preferences.getInt(StringDecryptor.decrypt(-24098618941504L), 0));

        // Fills the list the adapter was just given; the mode comes from the persisted settings.
        loadProfiles(settings.getMode());

        serverList = new ArrayList<>();

        serverAdapter = new ServerAdapter(this, serverList);
        networkSpinner.setAdapter(serverAdapter);
        networkSpinner.setOnItemSelectedListener(this);
        // Same restore pattern as the profile spinner, using the position key that onItemSelected
        // writes for the network spinner.
        networkSpinner.setSelection(settings.preferences.getInt(StringDecryptor.decrypt(-24317662273600L), 0));

        loadServers(settings.getMode());

        networkLayout = findViewById(R.id.network_layout);

        // The saved mode doubles as a child index, so it must match the number of radio buttons in
        // the group.
        RadioButton modeButton = (RadioButton) modeGroup.getChildAt(settings.getMode());
        modeButton.setChecked(true);
        // A mode change reloads both spinners for the newly checked child's index and persists
        // that index as the mode used on the next start.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checked id is the RadioButton selected
                int index = group.indexOfChild(group.findViewById(checkedId));
                loadProfiles(index);

                loadServers(index);

                settings.editor.putInt(StringDecryptor.decrypt(-26447966052416L), index).apply();
            }
        });
        // The popup menu's item handling lives in MenuItemClickListener, which receives this
        // activity.
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popupMenu = new PopupMenu(Main.this, view);
                popupMenu.inflate(R.menu.main_menu);

                popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(Main.this));

                popupMenu.show();

            }
        });

        // Shows a notice text taken from the current config; if the key is missing the dialog
        // appears with a title but no message.
        findViewById(R.id.show_notif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = new AlertDialog.Builder(Main.this).create();
                dialog.setTitle(StringDecryptor.decrypt(-4809920815168L));
                try {
                    String message = getConfig().getString(StringDecryptor.decrypt(-4865755390016L));
                    dialog.setMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, StringDecryptor.decrypt(-4891525193792L), (DialogInterface.OnClickListener) null);
                dialog.show();
            }
        });

        // A click listener rather than a checked-change listener, so only user taps reach onClick;
        // setChecked calls from setDisconnectedUi do not re-enter it.
        connectSwitch.setOnClickListener(this);

        activityVisible = false;

        // Runs asynchronously; if a newer config arrives, the spinners are rebuilt from it after
        // this method returns.
        fetchConfig();

        // The first-run dialog appears on every start until the stored flag becomes true; its
        // buttons are handled by AcceptClickListener and CancelClickListener.
        boolean shown = prefs.getBoolean(StringDecryptor.decrypt(-3942337421376L), false);
        if (!shown) {
            AlertDialog dialog = new AlertDialog.Builder(Main.this).create();
            dialog.setIcon(R.drawable.ic_app_icon);
            dialog.setTitle(StringDecryptor.decrypt(-3998171996224L));
            dialog.setMessage(StringDecryptor.decrypt(-4088366309440L));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, StringDecryptor.decrypt(-4736906371136L), new AcceptClickListener(this));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, StringDecryptor.decrypt(-4784151011392L), new CancelClickListener(this));
            dialog.show();
        }

        // Created only on the verified path; its non-null value is what onResume checks before
        // touching the UI.
        connectionTimer = TimerManager.getInstance().createState();

        LicenseCheckTask licenseTask = new LicenseCheckTask(Main.this);
        // The notice dialog cannot be cancelled, so the user must press its button, which is
        // handled by DialogOkListener.
        licenseTask.licenseCallback = new LicenseCheckTask.LicenseCallback() {
            @Override
            public void onLicenseChecked(boolean showNotice, String reason) {
                if (showNotice) {
                    new AlertDialog.Builder(Main.this)
                            .setTitle(StringDecryptor.decrypt(-9216557260864L))
                            .setMessage(reason)
                            .setCancelable(false)
                            .setPositiveButton(StringDecryptor.decrypt(-9259506933824L), new DialogOkListener(Main.this))
                            .show();
                }
            }
        };

        try {
            // Any exception thrown while starting the task is swallowed and setup continues
            // without a license result.
            licenseTask.execute(LicenseCheckTask.url);
        } catch (Exception ex) {

        }

        Intent serviceIntent = new Intent(this, InjectorService.class);
        // BIND_AUTO_CREATE creates InjectorService if it is not running; injectorService is filled
        // asynchronously by serviceConnection.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Reports whether the VPN network type is connected or connecting, based on the
     * ConnectivityManager obtained from the activity.
     */
    public static boolean isNetworkConnected(Main activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(
                        StringDecryptor.decrypt(-4913000030272L));

        NetworkInfo vpnNetwork = cm.getNetworkInfo(
                ConnectivityManager.TYPE_VPN);
        return vpnNetwork.isConnectedOrConnecting();
    }


    /**
     * Pass true once the tunnel is down to unlock the network and server choices, uncheck the
     * switch and hide the graph. Pass false while connecting or connected to reverse all three.
     */
    public final void setDisconnectedUi(boolean disconnected) {
        networkLayout.setEnabled(disconnected);

        findViewById(R.id.server_layout).setEnabled(disconnected);


        if (disconnected) {
            connectSwitch.setChecked(false);
            findViewById(R.id.graph).setVisibility(View.GONE);
        } else {
            connectSwitch.setChecked(true);
            findViewById(R.id.graph).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds serverList from two config arrays, appending the first array's matches before the
     * second's. An entry is kept when its integer field equals the mode: for mode 1, first-array
     * fields [0,1,1] and second-array fields [1] give three entries in that order. Other mode
     * values add nothing. Any exception is shown through showError.
     */
    public final void loadServers(int mode) {
        try {

            // The adapter is told about the clear at once, so the spinner never shows stale rows
            // while the list is rebuilt.
            if (serverList.size() > 0) {
                serverList.clear();
                serverAdapter.notifyDataSetChanged();
            }

            JSONArray freeServers = null;
            JSONArray premiumServers = null;
            // A failure to read this array is swallowed here; the loop below then fails and the
            // outer catch reports the error.
            try{
                freeServers = getConfig().getJSONArray(StringDecryptor.decrypt(-11510069796928L));
            }catch (Exception e){}

            for (int i = 0; i < freeServers.length(); i++) {
                JSONObject jObject = freeServers.getJSONObject(i);

                switch (mode) {
                    case 0:
                        if (jObject.getInt(StringDecryptor.decrypt(-8851485040704L)) == 0)
                        serverList.add(jObject);
                        break;
                    case 1:
                        if (jObject.getInt(StringDecryptor.decrypt(-8903024648256L)) == 1)
                        serverList.add(jObject);
                        break;
                }
            }

            // Same pattern for the second array: a read failure is silent here and surfaces
            // through the outer catch.
            try{
                premiumServers = getConfig().getJSONArray(StringDecryptor.decrypt(-11548724502592L));
            }catch (Exception e){}



            for (int i = 0; i < premiumServers.length(); i++) {
                JSONObject jObject = premiumServers.getJSONObject(i);

                switch (mode) {

                    case 0:
                        if (jObject.getInt(StringDecryptor.decrypt(-8954564255808L)) == 0)
                            serverList.add(jObject);
                        break;
                    case 1:
                        if (jObject.getInt(StringDecryptor.decrypt(-9018988765248L)) == 1)
                            serverList.add(jObject);
                        break;
                }
            }

            // One final notify covers all entries appended from both arrays.
            serverAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            showError(StringDecryptor.decrypt(-9083413274688L) + ex.getMessage());
        }

    }

    /**
     * Rebuilds profileList: first the placeholder entry, then config profiles whose integer field
     * equals the mode. For mode 0 and fields [0,1,0], the list ends with three items, the
     * placeholder plus two profiles.
     */
    public final void loadProfiles(int mode) {
        try {
            if (profileList.size() > 0) {
                profileList.clear();
                profileAdapter.notifyDataSetChanged();
            }
            // This placeholder takes spinner position 0, which onClick and applyConnectionSettings
            // treat as a request for a random profile.
            JSONObject jsCustom = new JSONObject();
            jsCustom.put(StringDecryptor.decrypt(-8555132297280L), StringDecryptor.decrypt(-8576607133760L));
            profileList.add(jsCustom);

            JSONArray freeServers = null;
            try{
                freeServers = getConfig().getJSONArray(StringDecryptor.decrypt(-11475710058560L));
            }catch (Exception e){}

            for (int i = 0; i < freeServers.length(); i++) {
                JSONObject jObject = freeServers.getJSONObject(i);

                switch (mode) {
                    case 0:
                        if (jObject.getInt(StringDecryptor.decrypt(-8658211512384L)) == 0)
                            profileList.add(jObject);

                        break;
                    case 1:
                        if (jObject.getInt(StringDecryptor.decrypt(-8705456152640L)) == 1)
                            profileList.add(jObject);

                        break;
                }
            }
            profileAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            showError(StringDecryptor.decrypt(-8752700792896L) + ex.getMessage());
        }

    }

    @Override
    public void onClick(View v) {
        // Only the connect switch is handled; other views sent here fall through with no effect.
        switch (v.getId()) {

            case R.id.connect_switch:
                // Because this is a click listener, isChecked() already returns the state after
                // the tap: checked means connect, unchecked means disconnect.
                if (connectSwitch.isChecked()) {

                    // A running injector is stopped first so the new connection starts from a
                    // fresh service.
                    if (InjectorService.running) {

                        stopInjector();
                    }

                    connectionTimer.start();

                    try {
                        connectionTimer.start();

                        Random random = new Random();
                        // nextInt(size) returns 0 to size−1; with four entries, values 0..3 are
                        // possible, and 0 is mapped to 1 below, so the first real profile is twice
                        // as likely as the others.
                        randomProfileIndex = random.nextInt(profileList.size());

                        try {
                            JSONObject selectedProfile;

                            // Position 0 picks a random profile
                            if (profileSpinner.getSelectedItemPosition() == 0) {
                                // Index 0 is the placeholder entry, so it maps to 1

                                selectedProfile = profileAdapter.getItem((randomProfileIndex == 0) ? 1 : randomProfileIndex);
                            } else {
                                // Use the saved position for other selections

                                int position = settings.preferences.getInt(StringDecryptor.decrypt(-24098618941504L), 0);
                                // The stored position is the one onItemSelected wrote for the
                                // profile spinner.
                                selectedProfile = profileAdapter.getItem(position);

                            }

                            // If either credential key exists, both are read; both must be
                            // non-empty for the profile's credentials to be stored (passed through
                            // ConfigEncryptor.encrypt) and the account marked active. Otherwise
                            // active is cleared.
                            if (selectedProfile.has(StringDecryptor.decrypt(-7670369034304L)) || selectedProfile.has(StringDecryptor.decrypt(-7709023739968L))) {
                                String username = selectedProfile.getString(StringDecryptor.decrypt(-7747678445632L));
                                String password = selectedProfile.getString(StringDecryptor.decrypt(-7786333151296L));

                                if (!password.isEmpty() && !username.isEmpty()) {
                                    settings.setActive(true);
                                    settings.editor.putString(StringDecryptor.decrypt(-25859555532864L), ConfigEncryptor.encrypt(username)).apply();
                                    settings.editor.putString(StringDecryptor.decrypt(-25906800173120L), ConfigEncryptor.encrypt(password)).apply();
                                } else {
                                    settings.setActive(false);
                                }

                            } else {
                                settings.setActive(false);
                            }

                            // Connects when in trial or when stored credentials exist; otherwise
                            // the login screen opens instead.
                            if (settings.isTrial() || (!settings.getUsername().isEmpty() && !settings.getPassword().isEmpty())) {

                                // checkAccountStatus sends its request asynchronously, so
                                // applyConnectionSettings starts the service without waiting for
                                // the account result.
                                checkAccountStatus();
                                applyConnectionSettings();

                            } else {
                                openLogin();

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    } catch (Exception ex) {
                        showError(StringDecryptor.decrypt(-7824987856960L) + ex.getMessage());
                    }


                } else {

                    // An interstitial is shown only if one has loaded; the timer stops and the
                    // tunnel is torn down in either case.
                    if (interstitialAd != null) interstitialAd.show(Main.this);
                    connectionTimer.stop();

                    disconnectVpn();

                    connectionTimer.stop();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        switch (adapterView.getId()) {



            case R.id.profile:
                // The position is saved first so onClick's non-random path and the next onCreate
                // can restore it even if reading the name fails.
                settings.editor.putInt(StringDecryptor.decrypt(-24098618941504L), position).apply();
                // getSelectedItem returns the adapter entry at the new position, which is the
                // JSONObject that loadProfiles put into profileList.
                JSONObject selectedProfile = (JSONObject) adapterView.getSelectedItem();
                try {
                    // The stored profile name is what findSelectedProfile later matches against,
                    // ignoring case.
                    settings.editor.putString(StringDecryptor.decrypt(-23682007113792L), selectedProfile.getString(StringDecryptor.decrypt(-10058370850880L))).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.network_spin:
                JSONObject selectedServer = (JSONObject) adapterView.getSelectedItem();
                try {

                    // The stored server name is what findSelectedServer later matches against,
                    // ignoring case.
                    settings.editor.putString(StringDecryptor.decrypt(-23488733585472L), selectedServer.getString(StringDecryptor.decrypt(-10079845687360L))).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                settings.editor.putInt(StringDecryptor.decrypt(-24317662273600L), position).apply();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 0 is handled; results for any other request code are ignored.
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Each result is checked on its own: a granted entry opens a single-file
                    // picker rooted at external storage, and a denied entry shows an error.
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            // Properties of the file picker dialog.
                            DialogProperties properties = new DialogProperties();
                            // Single file selection.
                            properties.selection_mode = DialogConfigs.SINGLE_MODE;
                            properties.selection_type = DialogConfigs.FILE_SELECT;
                            properties.root = Environment.getExternalStorageDirectory();

                            // Initialization of dialog.
                            FilePickerDialog dialog = new FilePickerDialog(this, properties);
                            dialog.setTitle(StringDecryptor.decrypt(-7206512566336L));
                            // The chosen file is handed to FilePickListener, which receives this
                            // activity.
                            dialog.setDialogSelectionListener(new FilePickListener(Main.this));
                            dialog.setPositiveBtnName(StringDecryptor.decrypt(-7275232043072L));
                            dialog.setNegativeBtnName(StringDecryptor.decrypt(-7305296814144L));
                            // Showing the dialog.
                            dialog.show();

                        } else {
                            showError(StringDecryptor.decrypt(-10101320523840L));
                        }

                    }
                }
            }
        }
    }


    /**
     * Shows either a fixed text for one special value or the number of days until the expiry date.
     * The date string is cut at a separator, then split into year, month and day parts, which must
     * parse as integers.
     */
    public void showExpireDate(String dateString) {

        TextView expireDateView = findViewById(R.id.expire_date);
        String expireText;
        if (dateString.equals(StringDecryptor.decrypt(-8331793997888L))){
            expireText = StringDecryptor.decrypt(-8353268834368L);
        } else {
            if (dateString.contains(StringDecryptor.decrypt(-8516477591616L))) {
                dateString = dateString.split(StringDecryptor.decrypt(-8525067526208L))[0];
            }
            String[] date = dateString.split(StringDecryptor.decrypt(-8533657460800L));
            Calendar cal = Calendar.getInstance();

            // Calendar months are zero-based, hence the minus one. set(year, month, day) keeps the
            // current time of day, so the difference is measured from the same clock time.
            cal.set(Integer.valueOf(date[0]), Integer.valueOf(date[1]) - 1, Integer.valueOf(date[2]));

            long millisExp = cal.getTimeInMillis() -
                    Calendar.getInstance().getTimeInMillis();
            // A day is 86,400,000 ms; integer division truncates toward zero, so a date already
            // passed gives zero or a negative count.
            long days = millisExp / (24 * 60 * 60 * 1000);
            expireText = String.format(StringDecryptor.decrypt(-8542247395392L), days);
        }

        expireDateView.setText(expireText);
    }

    /**
     * Copies the chosen profile and server into AppSettings and then starts InjectorService with
     * an action. Callers must have filled both lists and, for the random case, set
     * randomProfileIndex first, as onClick does. Any exception ends the method with showError and
     * the service is not started.
     */
    public final void applyConnectionSettings() {

        try {
            AppSettings settings = AppSettings.getInstance(this);

            JSONObject selectedProfile;
            if (profileSpinner.getSelectedItemPosition() == 0) {
                // Reuses the index drawn in onClick, so the random choice matches the one whose
                // credentials onClick just stored.
                selectedProfile = profileAdapter.getItem((randomProfileIndex == 0) ? 1 : randomProfileIndex);
            } else {
                // For non-random positions the profile is found by the name onItemSelected saved,
                // not by spinner position.
                selectedProfile = findSelectedProfile();
            }

            String pName = selectedProfile.getString(StringDecryptor.decrypt(-9272391835712L));
            String pServer = ConfigEncryptor.encrypt(selectedProfile.getString(StringDecryptor.decrypt(-9293866672192L)));
            settings.editor.putString(StringDecryptor.decrypt(-23682007113792L), pName).apply();
            // apply() updates the in-memory preferences at once, so the service started at the end
            // sees these values even before they reach disk.
            settings.editor.putString(StringDecryptor.decrypt(-25696346775616L), pServer).apply();

            String pRemote = selectedProfile.getString(StringDecryptor.decrypt(-9349701247040L));
            settings.editor.putString(StringDecryptor.decrypt(-25735001481280L), pRemote).apply();


            String pUsername = selectedProfile.getString(StringDecryptor.decrypt(-9414125756480L));
            settings.editor.putString(StringDecryptor.decrypt(-23952590053440L), pUsername).apply();


            JSONObject selectedServer = findSelectedServer();
            int pMode = selectedServer.getInt(StringDecryptor.decrypt(-9478550265920L));
            settings.editor.putInt(StringDecryptor.decrypt(-25318389653568L), pMode).apply();

            String pConfig = selectedServer.getString(StringDecryptor.decrypt(-9525794906176L));
            settings.editor.putString(StringDecryptor.decrypt(-23488733585472L), pConfig).apply();
            // Defaults to false when the key is absent, so a true value saved for an earlier
            // server is overwritten.
            boolean pPortTest = false;
            if (selectedServer.has(StringDecryptor.decrypt(-9547269742656L))) {
                pPortTest = selectedServer.getBoolean(StringDecryptor.decrypt(-9585924448320L));
            }
            settings.editor.putBoolean(StringDecryptor.decrypt(-26220332785728L), pPortTest).apply();

            // Only modes 2 and 5 touch the server address and proxy port; other modes leave
            // whatever values an earlier connection stored.
            if (pMode == 2 || pMode == 5) {

                if (selectedServer.has(StringDecryptor.decrypt(-9624579153984L))) {
                    JSONObject selectedProxy = selectedServer.getJSONObject(StringDecryptor.decrypt(-9684708696128L));
                    String pProxyServer = ConfigEncryptor.encrypt(selectedProxy.getString(StringDecryptor.decrypt(-9744838238272L)));
                    String pProxyPort = selectedProxy.getString(StringDecryptor.decrypt(-9770608042048L));
                    settings.editor.putString(StringDecryptor.decrypt(-25649102135360L), pProxyPort).apply();


                    // The proxy host falls back to the profile's server when it is empty or
                    // contains the marker string; the check runs on the value after
                    // ConfigEncryptor.encrypt.
                    if (pProxyServer.contains(StringDecryptor.decrypt(-9792082878528L)) || pProxyServer.isEmpty())
                        pProxyServer = pServer;

                    settings.setServerAddress(pProxyServer);
                } else {
                    // Without a proxy object, the server address comes from the profile and the
                    // proxy port is set to a fixed string.
                    settings.setServerAddress(ConfigEncryptor.encrypt(selectedProfile.getString(StringDecryptor.decrypt(-9826442616896L))));
                    settings.editor.putString(StringDecryptor.decrypt(-25649102135360L), StringDecryptor.decrypt(-9882277191744L)).apply();
                }

            }

            // Each DNS entry is written only when the server defines it; otherwise the previously
            // stored value remains.
            if (selectedServer.has(StringDecryptor.decrypt(-9895162093632L))) {
                String pDns1 = ConfigEncryptor.encrypt(selectedServer.getString(StringDecryptor.decrypt(-9929521832000L)));
                settings.editor.putString(StringDecryptor.decrypt(-25249670176832L), pDns1).apply();
            }

            if (selectedServer.has(StringDecryptor.decrypt(-9963881570368L))) {
                String pDns2 = ConfigEncryptor.encrypt(selectedServer.getString(StringDecryptor.decrypt(-9998241308736L)));
                settings.editor.putString(StringDecryptor.decrypt(-25546022920256L), pDns2).apply();
            }

            startService(new Intent(this, InjectorService.class).setAction(StringDecryptor.decrypt(-10032601047104L)));
        } catch (Exception ex) {

            showError(ex.getMessage());
        }


    }


    /**
     * Trial users have the expiry row hidden and no request is sent. Others get a request built
     * with String.format from username, password, Android ID and device model, in that order. One
     * status value disconnects and shows a Snackbar; any other shows the returned expiry date.
     * Parse errors and network errors are ignored.
     */
    public final void checkAccountStatus() {
        if (settings.isTrial()) {
            findViewById(R.id.expire_date_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.expire_date_layout).setVisibility(View.VISIBLE);

            String url = StringDecryptor.decrypt(-7902297268288L);

            String username = settings.getUsername();
            String password = settings.getPassword();

            // The expiry row is already visible at this point, so an empty username leaves it
            // showing whatever text it had.
            if (username.isEmpty()) return;

            String model = Build.MODEL;
            String android_id = Settings.Secure.getString(getContentResolver(), StringDecryptor.decrypt(-8284549357632L));

            url = String.format(url, username, password, android_id, model);

            StringRequest request = new StringRequest(url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {

                        JSONObject jObject = new JSONObject(response);
                        String status = jObject.getString(StringDecryptor.decrypt(-2177105862720L));

                        if (status.equals(StringDecryptor.decrypt(-2232940437568L))) {
                            String msg = StringDecryptor.decrypt(-2254415274048L);
                            // This status tears down the connection even though it then marks the
                            // account active.
                            disconnectVpn();
                            Snackbar.make(buildVersionView, msg,
                                    Snackbar.LENGTH_SHORT).show();
                            settings.setActive(true);
                        } else {

                            settings.setActive(false);

                            String expire = jObject.getString(StringDecryptor.decrypt(-2348904554560L));
                            showExpireDate(expire);
                        }


                    } catch (Exception ex) {

                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {


                }
            });
            // A new request queue is created for each call; nothing keeps a reference to it after
            // the request is added.
            Volley.newRequestQueue(this).add(request);
        }

    }

    /**
     * Passes the registered profile's uuid under a key prefixed with the package name, which
     * GrantPermissionsActivity reads.
     */
    public final void requestVpnPermission() {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        String key = getPackageName() + StringDecryptor.decrypt(-10414853136448L);
        intent.putExtra(key, currentProfile.uuid);
        intent.setAction(StringDecryptor.decrypt(-10440622940224L));
        startActivity(intent);
    }

    /**
     * Shuts down the bound injector in order: cancel its alarm, release a held wake lock, post two
     * status messages, reset its state to 0, run ServiceStopRunnable on a new thread, leave the
     * foreground, clear the running flag and stop the service. With no bound service nothing
     * happens, and InjectorService.running keeps its value.
     */
    public final void stopInjector() {

        InjectorService service = injectorService;
        if (service != null) {
            ((AlarmManager) service.getSystemService(StringDecryptor.decrypt(-111960764915776L))).cancel(service.getAlarmIntent());
            PowerManager.WakeLock wakeLock = service.wakeLock;
            if (wakeLock != null && wakeLock.isHeld()) {
                service.wakeLock.release();
            }
            Handler handler = service.handler;
            // Both messages use what code 1 and go to the service's own handler.
            handler.sendMessage(handler.obtainMessage(1, StringDecryptor.decrypt(-104161104306240L)));
            handler.sendMessage(handler.obtainMessage(1, StringDecryptor.decrypt(-104298543259712L)));
            service.state = 0;
            new Thread(new ServiceStopRunnable(service)).start();
            service.stopForeground(true);
            InjectorService.running = false;
            service.stopSelf();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

    }

    /**
     * Clears the stored flag after starting LoginActivity; this activity stays open underneath.
     */
    public final void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        prefsEditor.putBoolean(StringDecryptor.decrypt(-6819965509696L), false).apply();
    }

    /**
     * The stored flag is set before teardown, so it is saved even if disconnectVpn throws.
     */
    public void onExitClick(View view) {
        prefsEditor.putBoolean(StringDecryptor.decrypt(-11364040908864L), true).apply();

        disconnectVpn();

        finish();
    }

    /**
     * The message is appended after a fixed prefix; the builder is discarded when the screen is
     * not visible, so nothing is queued for later.
     */
    public void showMessageDialog(final String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
        dialog.setTitle(StringDecryptor.decrypt(-10917364310080L));
        dialog.setMessage(StringDecryptor.decrypt(-10960313983040L) + message);
        dialog.setPositiveButton(StringDecryptor.decrypt(-11248076791872L), null);
        if (activityVisible) {
            dialog.show();
        }
    }

    /**
     * Adds time seconds to a stored usage counter while the total is at most 72 whole hours. For
     * example, 259,199 seconds is 71 hours, so the counter grows. hoursPassed stays 72 up to
     * 262,799 seconds, and the method returns false only once the total reaches 262,800 seconds.
     */
    public boolean checkTrialTime(int time) {

        int totalSeconds = prefs.getInt(StringDecryptor.decrypt(-5067618852928L), 0);

        int hoursPassed = (totalSeconds / 60) / 60;

        // trial limit in hours
        if (hoursPassed > 72) {

            return false;
        } else {

            int sec = prefs.getInt(StringDecryptor.decrypt(-5067618852928L), 0) + time;

            // commit() writes synchronously, so the new total is on disk before true is returned.
            prefs.edit().putInt(StringDecryptor.decrypt(-5067618852928L), sec).commit();
            return true;
        }
    }

    /**
     * Downloads the remote config, applies two string replacements and decodes it with
     * ConfigEncryptor.Decoder. The result is written to a file only when its version is newer than
     * the current config's. After a write, the label and both spinners are rebuilt from
     * getConfig(); otherwise a dialog shows the current version. Any failure, network or parsing,
     * is silently ignored.
     */
    public void fetchConfig() {
        String url = StringDecryptor.decrypt(-10556587057216L);
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    String code = response
                            .replace(StringDecryptor.decrypt(-2378969325632L), StringDecryptor.decrypt(-2387559260224L))
                            .replace(StringDecryptor.decrypt(-2391854227520L), StringDecryptor.decrypt(-2400444162112L));

                    String decrypted = ConfigEncryptor.Decoder.decrypt(code);
                    File file = new File(getFilesDir(), StringDecryptor.decrypt(-2404739129408L));

                    JSONObject jsCurrent = getConfig();
                    String currentVer = jsCurrent.getString(StringDecryptor.decrypt(-2460573704256L));

                    JSONObject jNew = new JSONObject(decrypted);
                    String version = jNew.getString(StringDecryptor.decrypt(-2494933442624L));

                    // The downloaded version is passed first, so the file is replaced only when
                    // the new version compares higher than the current one.
                    if (isNewerVersion(Main.this, version, currentVer)) {
                        OutputStream output = new FileOutputStream(file);
                        output.write(decrypted.getBytes());
                        output.flush();
                        output.close();
                        try {
                            configVersionView.setText(StringDecryptor.decrypt(-2529293180992L) + getConfig().getString(StringDecryptor.decrypt(-2572242853952L)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Both lists are rebuilt for the saved mode so the spinners show entries
                        // from the new config.
                        loadProfiles(settings.getMode());
                        loadServers(settings.getMode());
                        showError(StringDecryptor.decrypt(-2606602592320L));
                    } else {
                        showMessageDialog(currentVer);
                    }


                } catch (Exception e) {

                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        Volley.newRequestQueue(this).add(request);

    }

    /**
     * Stops the injector before the VPN service and resets rewardShown. vpnSession must exist,
     * which onResume guarantees once the screen has been set up.
     */
    public final void disconnectVpn() {

        stopInjector();

        vpnSession.service.stopVpn();

        rewardShown = false;

    }

    /**
     * Returns the first profile whose name matches the stored profile name, ignoring case.
     * optString yields an empty string for a missing key, so such entries never match a non-empty
     * name. With no match the method returns position 1, the first real profile after the
     * placeholder.
     */
    public final JSONObject findSelectedProfile() {
        try {
            for (int i = 0; i < profileList.size(); i++) {
                if (settings.getProfileName().equalsIgnoreCase(profileList.get(i).optString(StringDecryptor.decrypt(-5445575974976L)))
                ) {
                    return profileList.get(i);
                }
            }
        } catch (Exception ex) {

        }

        return profileList.get(1);
    }

    /**
     * Like findSelectedProfile, but getString throws on an entry without the key; the catch then
     * ends the search, and position 0 is returned, the first server of the list.
     */
    public final JSONObject findSelectedServer() {
        try {
            for (int i = 0; i < serverList.size(); i++) {
                if (settings.getServerName().equalsIgnoreCase(serverList.get(i).getString(StringDecryptor.decrypt(-5424101138496L)))) {
                    return serverList.get(i);
                }
            }
        } catch (Exception ex) {

        }

        return serverList.get(0);
    }

    /**
     * The ad unit id comes from resources. A failed load nulls the field so the disconnect path
     * skips showing it, and a loaded ad gets InterstitialCloseCallback, which receives this
     * activity.
     */
    public final void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.intersitial_ad_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(StringDecryptor.decrypt(-3800603500608L), loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i(StringDecryptor.decrypt(-3731884023872L), StringDecryptor.decrypt(-3753358860352L));

                        FullScreenContentCallback fullScreenContentCallback = new InterstitialCloseCallback(Main.this);
                        ad.setFullScreenContentCallback(fullScreenContentCallback);

                    }

                });

    }

    /**
     * A failed load only logs and leaves rewardedAd null, so onUpdate shows an error instead of an
     * ad for that connection.
     */
    public final void loadRewardedAd() {
        if (rewardedAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();

            RewardedAd.load(this, getString(R.string.rewarded_ad_id), adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.d(StringDecryptor.decrypt(-3852410944L), loadAdError.getMessage());
                        }

                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            rewardedAd = ad;
                            Log.d(StringDecryptor.decrypt(-25327247424L), StringDecryptor.decrypt(-46802083904L));

                        }

                    });
        }
    }

    /**
     * Returns true when version1 is strictly newer than version2. Both are split on the same
     * separator; equal leading parts are skipped, the first differing part is compared as
     * integers, and if one version is a prefix of the other the longer one wins. For example,
     * parts [1,2,10] against [1,2,9] give true, and [1,2] against [1,2,0] give false.
     */
    public static boolean isNewerVersion(Main main, String version1, String version2) {
        boolean isNewer = false;
        String[] parts2 = version2.split(StringDecryptor.decrypt(-10835759931456L));
        String[] parts1 = version1.split(StringDecryptor.decrypt(-10822875029568L));

        int i = 0;
        while (i < parts1.length && i < parts2.length) {
            if (!parts1[i].equals(parts2[i])) {
                break;
            }
            i++;
        }
        if (i < parts1.length && i < parts2.length) {
            // Parts are compared as strings while skipping but as integers here, so parts "01" and
            // "1" stop the loop yet compare equal, giving false.
            int diff = Integer.valueOf(parts1[i]).compareTo(Integer.valueOf(parts2[i]));
            isNewer = Integer.signum(diff) > 0;
        } else {
            isNewer = Integer.signum(parts1.length - parts2.length) > 0;
        }

        return isNewer;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK goes on to the VPN permission screen; other results
        // just reach the superclass.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                    try {

                        requestVpnPermission();
                    } catch (Exception ex) {
                        showError(StringDecryptor.decrypt(-10337543725120L) + ex.getMessage());
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the stored flag, opens the login screen with the application context and closes this
     * screen.
     */
    public void onLogoutClick(View view) {

        prefsEditor.putBoolean(StringDecryptor.decrypt(-9182197522496L), false).apply();

        startActivity(new Intent(getApplicationContext(), LoginActivity.class));

        finish();
    }

    public void setStatusText(String text) {
        ((TextView) findViewById(R.id.status)).setText(text);
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no tick tries to update views during teardown.
        if (uiTimer != null)
            uiTimer.cancel();

        // vpnSession is null when onCreate returned early; the resulting exception is swallowed
        // here.
        try {
            vpnSession.unbind();
        } catch (Exception ex) {

        }


        try {
            if (serviceConnection != null) {
                // unbindService throws when the connection was never bound, as after an early
                // return from onCreate; the catch absorbs that.
                unbindService(serviceConnection);
                injectorService = null;
            }

        } catch (Exception ex) {
        }

        if (uiTimer != null)
            uiTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume() {

        // This null check mirrors the early return in onCreate and stops the code below from using
        // views and adapters that were never set up.
        if (connectionTimer == null) {
            // onCreate stopped before it set the screen up: there is nothing to update
            super.onResume();
            return;
        }
        // The previous connector is unbound before a new one replaces it, so only one receives
        // updates.
        if (vpnSession != null)
            vpnSession.unbind();
        vpnSession = new VpnConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                // Locking on the service makes the attach happen only once, even if updates arrive
                // from several threads; it runs only while no activity is attached.
                synchronized (service) {
                    VpnStateListener listener = service.stateListener;
                    if (listener != null && service.boundActivity == null) {
                        service.boundActivity = Main.this;
                        listener.attach(Main.this);
                    }
                }
                // stateNames is indexed by the connection state, so every state value must have an
                // entry there.
                setStatusText(service.stateNames[service.getConnectionState()]);

                int statusCode = service.getConnectionState();
                switch (statusCode) {
                    case OpenVpnService.STATE_CONNECTING:
                    case OpenVpnService.STATE_CONFIGURING:
                    // States 3 and 6 are treated like connecting: the switch shows checked and the
                    // choices stay locked.
                    case 3:
                    case 6:
                        setDisconnectedUi(false);
                        break;
                    case OpenVpnService.STATE_CONNECTED:
                        ((TextView) findViewById(R.id.status)).setText(StringDecryptor.decrypt(-11325386203200L));
                        setDisconnectedUi(false);
                        break;
                    case OpenVpnService.STATE_DISCONNECTED:
                        ((TextView) findViewById(R.id.status)).setText(StringDecryptor.decrypt(-11346861039680L));
                        setDisconnectedUi(true);
                        break;
                    default:

                        break;
                }
                // The first connected update of a connection shows a rewarded ad to trial users if
                // one has loaded and rechecks the account; rewardShown blocks repeats until
                // disconnectVpn clears it.
                if (statusCode == OpenVpnService.STATE_CONNECTED && !rewardShown) {
                    rewardShown = true;

                    if (settings.isTrial()) {
                        if (rewardedAd == null) {
                            showError(StringDecryptor.decrypt(-5205057806400L));
                        } else {

                            FullScreenContentCallback fullScreenContentCallback = new RewardAdCallback(Main.this);

                            rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);

                            rewardedAd.show(Main.this, new RewardEarnedListener(Main.this));

                        }

                    }

                    checkAccountStatus();

                }

                TextView bytesOutView = findViewById(R.id.bytes_out);
                // Each label shows the change since the last update, formatted with true, next to
                // the running total, formatted with false.
                bytesOutView.setText(getString(R.string.oneway_bytecount,
                        OpenVpnService.formatBytes(vpnSession.deltaStats.txBytes, true),
                        OpenVpnService.formatBytes(vpnSession.totalStats.txBytes, false)));

                TextView bytesInView = findViewById(R.id.bytes_in);
                bytesInView.setText(getString(R.string.oneway_bytecount,
                        OpenVpnService.formatBytes(vpnSession.deltaStats.rxBytes, true),
                        OpenVpnService.formatBytes(vpnSession.totalStats.rxBytes, false)));
            }

            @Override
            public void onMessage(String s) {

            }
        };

        if (uiTimer != null)
            uiTimer.cancel();
        // Ticks every 1000 ms from the start; runOnUiThread is needed because Timer runs its task
        // on a background thread, and views may only be touched on the main thread.
        uiTimer = new Timer();
        uiTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TimerManager.TimerState state = connectionTimer;
                        boolean running;
                        // running and startTime are read under the state's own lock, matching how
                        // TimerManager state is guarded.
                        synchronized (state) {
                            running = state.running;
                        }
                        if (running) {
                            TextView durationView = findViewById(R.id.duration);
                            long duration;
                            synchronized (state) {
                                duration = SystemClock.elapsedRealtime() - state.startTime;
                            }

                            // Splits the elapsed milliseconds into hours, minutes and seconds:
                            // 3,725,000 ms gives 1 h, 2 m, 5 s, shown as "01h 02m 05s".
                            long hours = TimeUnit.MILLISECONDS.toHours(duration);
                            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hours));
                            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

                            String timeStr = String.format("%02dh %02dm %02ds", hours, minutes, seconds);
                            durationView.setText(timeStr);
                        }
                    }
                });
            }
        }, 0, 1000);

        // Set after the timer starts, so dialogs from showMessageDialog appear only once the
        // screen is fully resumed.
        activityVisible = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        // Only the visibility flag changes; the timer and connector stay active until onResume
        // replaces them or onDestroy cancels them.
        activityVisible = false;
        super.onPause();
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Registering this activity as statusListener lets the service report status through
            // the StatusListener interface that Main implements.
            injectorService = ((InjectorService.LocalBinder) binder).getService();
            injectorService.statusListener = Main.this;

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process stops unexpectedly; clearing the field makes
            // stopInjector do nothing until a new bind succeeds.
            injectorService = null;

        }
    };
}
