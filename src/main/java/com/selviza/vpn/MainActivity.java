/*
 * Runs the main screen of an SSH-tunnel VPN client. It reads a JSON config for either free or VIP
 * users from a local database and lets the user pick a server and a tweak from bottom-sheet lists.
 * It copies that choice into the "belnono" shared preferences. A connect tap runs
 * applyCustomServer, saveConnectionSettings and startVpn in that order: custom fields land in the
 * main keys, those keys become the tunnel settings AppSettings holds, and then the tunnel starts
 * or is handed to the launcher. VpnManager state callbacks repaint the status, lock or unlock the
 * selectors and restart a one-second traffic timer, while the drawer opens themed dialogs and free
 * users also get ads.
 */
package com.selviza.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.belnono.ssh.StartVPN;
import com.belnono.ssh.VpnStats;
import com.belnono.ssh.config.AppSettings;
import com.belnono.ssh.status.ConnectionLevel;
import com.belnono.ssh.status.VpnManager;
import com.belnono.ssh.tls.VpnLauncher;
import com.belnono.ssh.util.Startup;
import com.selviza.vpn.activities.BaseActivity;
import com.selviza.vpn.activities.ConfigGeralActivity;
import com.selviza.vpn.adapter.CountrySpinnerAdapter;
import com.selviza.vpn.adapter.FlagSpinnerAdapter;
import com.selviza.vpn.adapter.LogAdapter;
import com.selviza.vpn.adapter.ServerSpinnerAdapter;
import com.selviza.vpn.fetch.FetchTask;
import com.selviza.vpn.storage.DbHelper;
import com.selviza.vpn.util.AppConstants;
import com.selviza.vpn.util.DataCodec;
import com.selviza.vpn.util.RandomIndex;
import com.selviza.vpn.view.CrashHandler;
import com.selviza.vpn.view.CustomServerDialog;
import com.selviza.vpn.view.CustomTweakDialog;
import com.selviza.vpn.view.LoginDialog;
import com.selviza.vpn.view.RecyclerItemListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class MainActivity extends BaseActivity implements VpnManager.VpnListener, OnUserEarnedRewardListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Same view as bytesInText, kept as a plain View so the tutorial in startTutorial can point a
     * GuideView at it; bytesOutView below plays the same role for the upload label.
     */
    View bytesInView;
    private TextView bytesInText;
    View bytesOutView;
    private TextView bytesOutText;
    private CountrySpinnerAdapter countryAdapter;
    /**
     * Rows of the country spinner, each map holding only a "FLAG" key; filled by showCountryDialog
     * from the "Tweaks" array of the active config.
     */
    private ArrayList<HashMap<String, String>> countryItems = new ArrayList<>();
    private Spinner countrySpinner;
    private RadioGroup userSelect;
    private RelativeLayout connectLayout;
    /**
     * Holds the config JSON text: readValueById("2") is read for VIP users and readDefaultValue
     * for free users throughout, and checkForUpdates writes row "2" or "1" to match.
     */
    private DbHelper configStore;
    private AppSettings settings;
    /**
     * The "belnono" preferences opened in onCreate; all selection state lives here, such as
     * ServerPos, TweakPos, use_vip, hosts, ports, payload, country filter and config versions.
     */
    private SharedPreferences prefs;
    /**
     * Created on the main thread in onCreate; onVpnStateChanged posts its view work through it
     * instead of touching views from the calling thread.
     */
    private Handler handler;
    /**
     * Created in onResume and again on each connected state, and cancelled in onPause; a Timer
     * cannot be reused after cancel, so each restart builds a new one.
     */
    private Timer trafficTimer;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    View menuView;
    /**
     * String form of the last map added to countryItems; a new row is added only when its string
     * differs, which drops a flag repeated right after itself.
     */
    private String lastCountryEntry = "";
    /**
     * Scratch value for filterUniqueCountries, holding the flag of the last entry it kept.
     */
    private String lastTweakFlag = "";
    /**
     * Registered in onCreate for the "MainUpdate" and "com.selviza.vpn:openLogs" actions and
     * unregistered in onDestroy; the body reads the action and takes no further step.
     */
    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    };
    private LogAdapter logAdapter;
    private RecyclerView logRecycler;
    /**
     * Set to true once a rewarded ad has loaded and been shown, and reset to false whenever the
     * tunnel runs at any level other than connected, so a repeated connected state after the ad
     * was shown does not load another.
     */
    private boolean adShown = false;
    /**
     * Behavior of the R.id.bottom_sheet view, taken in initUi after the layout is set.
     */
    private BottomSheetBehavior<View> bottomSheetBehavior;
    View connectView;
    private ImageView serverEdit;
    private LinearLayout serverListLayout;
    private TextView serverName;
    /**
     * Server list rows: "Random" at 0, "Custom Setup" at 1, then one row per "Servers" entry, so
     * row n maps to config index n - 2.
     */
    private ArrayList<HashMap<String, String>> serverItems = new ArrayList<>();
    View payloadView;
    View serverView;
    /**
     * Staged by the country spinner listener and written to prefs only when Save is pressed in the
     * country dialog.
     */
    private int selectedCountryPos;
    private String selectedFlag;
    View statusView;
    View themeView;
    private ImageView tweakEdit;
    private LinearLayout tweakListLayout;
    private TextView tweakName;
    /**
     * Tweak list rows: "Direct Internet" at 0, "Custom Setup" at 1, then the tweaks passing the
     * country filter in config order; applyTweakSelection relies on this order when it uses
     * position - 2.
     */
    private ArrayList<HashMap<String, String>> tweakItems = new ArrayList<>();
    private ImageView tweakIcon;
    private ImageView serverIcon;

    /**
     * Must run after setContentView; setupDrawer later passes this.toolbar to the drawer toggle,
     * and the home button enabled here is what the toggle draws on.
     */
    private void setupToolbar() {
        this.toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0.0f);
    }

    /**
     * Reads the shared traffic counter and shows two-line labels; it sets view text, so the timers
     * call it through runOnUiThread once per second.
     */
    private void updateTraffic() {
        VpnStats.Counter counter = VpnStats.getInstance().getCounter();
        this.bytesInText.setText("Download\n" + counter.formatBytes(counter.getDownloadBytes(), false));
        this.bytesOutText.setText("Upload\n" + counter.formatBytes(counter.getUploadBytes(), false));
    }

    /**
     * Loads one rewarded interstitial and shows it as soon as it arrives, with this activity as
     * reward listener so onUserEarnedReward fires here. adShown is set only when the ad arrives,
     * so a failed load leaves it false and the next connected state tries again.
     */
    private void loadAndShowAd() {
        if (!this.adShown) {
            RewardedInterstitialAd.load(this, AppConstants.REWARDED_AD_UNIT_ID, new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError pLoadAdError) {
                }

                @Override
                public void onAdLoaded(RewardedInterstitialAd pRewardedAd) {
                    if (pRewardedAd != null) {
                        MainActivity.this.adShown = true;
                        pRewardedAd.show(MainActivity.this, MainActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Empties the app cache directory, then removes the directory itself as deleteRecursive does;
     * any exception is printed and swallowed, and the caller gets no result.
     */
    public static void clearCache(Context pContext) {
        try {
            deleteRecursive(pContext.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file or a directory tree depth first and returns whether everything went. It stops
     * at the first child that cannot be deleted: with children a and b, a failure on a leaves b
     * and the directory in place and returns false. A null path, or one that is neither file nor
     * directory, returns false.
     */
    public static boolean deleteRecursive(File pFile) {
        if (pFile != null && pFile.isDirectory()) {
            String[] children = pFile.list();
            // Children go before their parent because File.delete removes a directory only once it
            // is empty.
            for (int i = 0; i < children.length; i++) {
                if (!deleteRecursive(new File(pFile, children[i]))) {
                    return false;
                }
            }
            return pFile.delete();
        } else if (pFile != null && pFile.isFile()) {
            return pFile.delete();
        } else {
            return false;
        }
    }

    /**
     * Builds the whole screen; setContentView must come first because every findViewById below
     * depends on it, and prefs and configStore must already be set by onCreate.
     */
    private void initUi() {
        setContentView(R.layout.activity_main);
        setupToolbar();
        // Banner only for free users; the container is also made visible or hidden below to match
        // use_vip.
        if (!this.prefs.getBoolean("use_vip", false)) {
            loadBannerAd();
        }
        // On the first start the database gets the two bundled config constants, and the version
        // of each row is recorded for checkForUpdates. firstStart is cleared only after every step
        // succeeds, so any exception shows a toast and the whole block runs again on the next
        // launch.
        if (this.prefs.getBoolean("firstStart", true)) {
            try {
                this.configStore.insertData(AppConstants.CONFIG_URL);
                this.configStore.insertData(AppConstants.CONFIG_URL_VIP);
                JSONObject jsonObject = new JSONObject(this.configStore.readDefaultValue());
                this.prefs.edit().putString("ConfigVersion", jsonObject.getString("Version")).commit();
                JSONObject jsonObject2 = new JSONObject(this.configStore.readValueById("2"));
                this.prefs.edit().putString("VIPConfigVersion", jsonObject2.getString("Version")).commit();
                this.prefs.edit().putBoolean("firstStart", false).commit();
                // The channel prompt waits 2000 ms and appears only after a successful first-start
                // setup.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.showTelegramDialog();
                    }
                }, 2000L);
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
        this.userSelect = (RadioGroup) findViewById(R.id.user_select);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.adView);
        // The radio group mirrors use_vip; the else-if repeats the same test, so exactly one
        // branch runs.
        if (!this.prefs.getBoolean("use_vip", false)) {
            this.userSelect.check(R.id.free_user);
            relativeLayout.setVisibility(View.VISIBLE);
        } else if (this.prefs.getBoolean("use_vip", false)) {
            this.userSelect.check(R.id.vip_user);
            relativeLayout.setVisibility(View.GONE);
        }
        // Switching between free and VIP resets server and tweak to position 0 (Random and Direct
        // Internet) from the newly chosen config. It then recreates the activity so both lists
        // reload from that config, and checks the new type's config version.
        this.userSelect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (MainActivity.this.userSelect.getCheckedRadioButtonId() == R.id.free_user) {
                    MainActivity.this.prefs.edit().putBoolean("use_vip", false).apply();
                } else if (MainActivity.this.userSelect.getCheckedRadioButtonId() == R.id.vip_user) {
                    MainActivity.this.prefs.edit().putBoolean("use_vip", true).apply();
                }
                // commit writes synchronously, so the reset positions are stored before
                // applyServerSelection and recreate read them.
                MainActivity.this.prefs.edit().putInt("ServerPos", 0).commit();
                MainActivity.this.applyServerSelection(0);
                MainActivity.this.prefs.edit().putInt("TweakPos", 0).commit();
                MainActivity.this.applyTweakSelection(0);
                MainActivity.this.recreate();
                MainActivity.this.checkForUpdates();
            }
        });
        this.serverView = findViewById(R.id.server);
        this.payloadView = findViewById(R.id.payload);
        this.statusView = findViewById(R.id.vpn_status);
        this.connectView = findViewById(R.id.relConnect);
        this.bytesInView = findViewById(R.id.bytesIn);
        this.bytesOutView = findViewById(R.id.bytesOut);
        this.menuView = findViewById(R.id.menu);
        this.themeView = findViewById(R.id.theme);
        this.bytesInText = (TextView) findViewById(R.id.bytesIn);
        this.bytesOutText = (TextView) findViewById(R.id.bytesOut);
        this.serverEdit = (ImageView) findViewById(R.id.server_edit);
        this.tweakEdit = (ImageView) findViewById(R.id.tweak_edit);
        setupServerSelector();
        setupTweakSelector();
        loadServerList();
        loadTweakList();
        // The edit icons appear only when the stored position is 1, the "Custom Setup" row;
        // applyServerSelection and applyTweakSelection toggle them later.
        if (this.prefs.getInt("ServerPos", 0) == 1) {
            this.serverEdit.setVisibility(View.VISIBLE);
        }
        if (this.prefs.getInt("TweakPos", 0) == 1) {
            this.tweakEdit.setVisibility(View.VISIBLE);
        }
        this.serverEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomServerDialog(MainActivity.this).show();
            }
        });
        this.tweakEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomTweakDialog(MainActivity.this).show();
            }
        });
        this.connectLayout = (RelativeLayout) findViewById(R.id.relConnect);
        // The order matters: applyCustomServer first copies custom fields into the main keys,
        // saveConnectionSettings then builds the tunnel settings from those keys, and startVpn
        // starts or hands off the tunnel. Swapping the first two would send the previous values.
        this.connectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.applyCustomServer();
                MainActivity.this.saveConnectionSettings();
                MainActivity.this.startVpn(MainActivity.this);
            }
        });
        ImageView themeToggle = (ImageView) findViewById(R.id.theme);
        // A theme of "on" means night mode; the tap flips the stored value, sets the matching
        // default night mode and recreates so the new theme and icon apply.
        themeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mode;
                if (MainActivity.this.settings.getTheme().equals("on")) {
                    MainActivity.this.settings.setTheme("off");
                    mode = AppCompatDelegate.MODE_NIGHT_NO;
                } else {
                    MainActivity.this.settings.setTheme("on");
                    mode = AppCompatDelegate.MODE_NIGHT_YES;
                }
                AppCompatDelegate.setDefaultNightMode(mode);
                MainActivity.this.recreate();
            }
        });
        // Shows the sun while the dark theme is on and the moon otherwise, i.e. the icon shows the
        // mode a tap would switch to.
        themeToggle.setImageResource(settings.getTheme().equals("on") ? R.drawable.sun : R.drawable.moon);
        ((ImageView) findViewById(R.id.menu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.drawerLayout.openDrawer(Gravity.START);
            }
        });
        // The log adapter gets the same layout manager the recycler uses, so its scrollToBottom
        // can move that list to the newest entry.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        this.logAdapter = new LogAdapter(linearLayoutManager, this);
        this.logRecycler = (RecyclerView) findViewById(R.id.recyclerLog);
        this.logRecycler.setAdapter(this.logAdapter);
        this.logRecycler.setLayoutManager(linearLayoutManager);
        this.logAdapter.scrollToBottom();
        this.bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        findViewById(R.id.bottom_sheet).setVisibility(View.VISIBLE);
    }

    /**
     * Translates the selection in the "belnono" prefs into the keys of AppSettings' own
     * preferences. Every put is followed by apply on one shared editor, so each apply saves all
     * edits made so far; the default after each key fills in when the key is absent.
     */
    void saveConnectionSettings() {
        String port;
        SharedPreferences.Editor prefEditor = this.settings.getPrefs().edit();
        // VIP users connect with vip_user and vip_pass, free users with user and pass, which
        // applyServerSelection or applyCustomServer wrote.
        if (this.prefs.getBoolean("use_vip", false)) {
            prefEditor.putString("sshUser", this.prefs.getString("vip_user", "belnono")).apply();
            prefEditor.putString("sshPass", this.prefs.getString("vip_pass", "belnono")).apply();
        } else {
            prefEditor.putString("sshUser", this.prefs.getString("user", "belnono")).apply();
            prefEditor.putString("sshPass", this.prefs.getString("pass", "belnono")).apply();
        }
        prefEditor.putString("sshServer", this.prefs.getString("SSHHost", "203.0.113.8")).apply();
        // Port choice by precedence: isDirectP gives DropBear; otherwise isSSL gives SSLPort;
        // otherwise isDirect, true by default, gives DropBear; otherwise SSHPort. Example:
        // isDirectP false and isSSL true give SSLPort, "443" when unset.
        if (!this.prefs.getBoolean("isDirectP", false)) {
            if (this.prefs.getBoolean("isSSL", false)) {
                port = this.prefs.getString("SSLPort", "443");
            } else if (this.prefs.getBoolean("isDirect", true)) {
                port = this.prefs.getString("DropBear", "555");
            } else {
                port = this.prefs.getString("SSHPort", "22");
            }
        } else {
            port = this.prefs.getString("DropBear", "555");
        }
        prefEditor.putString("sshPort", port).apply();
        // CustomProxy defaults to true, so the tweak's cProxyHost and cProxyPort are used unless a
        // tweak set it false; applyCustomServer sets it false, so a custom tweak uses the server's
        // ProxyIP and ProxyPort.
        if (!this.prefs.getBoolean("CustomProxy", true)) {
            prefEditor.putString("proxyRemoto", this.prefs.getString("ProxyIP", "203.0.113.8")).apply();
            prefEditor.putString("proxyRemotoPorta", this.prefs.getString("ProxyPort", "8080")).apply();
        } else {
            prefEditor.putString("proxyRemoto", this.prefs.getString("cProxyHost", "203.0.113.8")).apply();
            prefEditor.putString("proxyRemotoPorta", this.prefs.getString("cProxyPort", "8080")).apply();
        }
        // Same precedence as the port choice: isDirectP gives tunnelType 1 without the default
        // payload, isSSL gives 3, isDirect gives 1 with the default payload, and anything else
        // gives 2.
        if (this.prefs.getBoolean("isDirectP", false)) {
            prefEditor.putInt("tunnelType", 1).apply();
            prefEditor.putBoolean("usarDefaultPayload", false).apply();
        } else if (this.prefs.getBoolean("isSSL", false)) {
            prefEditor.putInt("tunnelType", 3).apply();
            prefEditor.putBoolean("usarDefaultPayload", false).apply();
        } else if (this.prefs.getBoolean("isDirect", true)) {
            prefEditor.putInt("tunnelType", 1).apply();
            prefEditor.putBoolean("usarDefaultPayload", true).apply();
        } else {
            prefEditor.putInt("tunnelType", 2).apply();
            prefEditor.putBoolean("usarDefaultPayload", false).apply();
        }
        // The payload comes from "Payload", written by applyTweakSelection or, for a custom tweak,
        // by applyCustomServer.
        prefEditor.putString("proxyPayload", this.prefs.getString("Payload", "google.com")).apply();
    }

    /**
     * When a tunnel is already running, the tap goes to VpnLauncher.start, and free users also get
     * an interstitial. A VIP user whose stored login is incomplete gets the login dialog and
     * nothing starts. Otherwise StartVPN is launched as ACTION_MAIN, with the no-log-window extra
     * added only when AppSettings asks for it.
     */
    public void startVpn(Activity pActivity) {
        if (VpnManager.isRunning()) {
            VpnLauncher.start(pActivity);
            if (!this.prefs.getBoolean("use_vip", false)) {
                loadInterstitialAd();
                return;
            }
            return;
        }
        // The empty-string defaults make a missing VIP key count the same as a blank one.
        if (this.prefs.getBoolean("use_vip", false) && (this.prefs.getString("vip_user", "").isEmpty() || this.prefs.getString("vip_pass", "").isEmpty())) {
            new LoginDialog(this).show();
            return;
        }
        AppSettings appSettings = new AppSettings(pActivity);
        Intent intent = new Intent(pActivity, StartVPN.class);
        intent.setAction(Intent.ACTION_MAIN);
        if (appSettings.isShowNoLogWindow()) {
            intent.putExtra("com.selviza.vpn.showNoLogWindow", true);
        }
        pActivity.startActivity(intent);
    }

    /**
     * Shows the saved tweak and wires its list. The icon is looked up by name: the stored flag,
     * lowercased, is used as a drawable name, and getIdentifier returns 0 when no drawable of that
     * name exists.
     */
    public void setupTweakSelector() {
        this.tweakIcon = (ImageView) findViewById(R.id.imageIconTweak);
        this.tweakName = (TextView) findViewById(R.id.imageNameTweak);
        this.tweakIcon.setImageResource(getResources().getIdentifier(this.prefs.getString("TweakFLAG", "belnono").toLowerCase(), "drawable", getPackageName()));
        this.tweakName.setText(this.prefs.getString("TweakName", "Direct Internet"));
        this.tweakListLayout = (LinearLayout) findViewById(R.id.tweakListLayout);
        // Each tap builds a fresh bottom sheet: an empty header text, then a list of tweakItems
        // marked and scrolled at the stored TweakPos. The dialog sits in a field of this listener
        // so the item callback below can dismiss it.
        this.tweakListLayout.setOnClickListener(new View.OnClickListener() {
            private BottomSheetDialog dialog;

            @Override
            public void onClick(View v) {
                LinearLayout linearLayout = new LinearLayout(MainActivity.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                TextView textView = new TextView(MainActivity.this);
                textView.setPadding(10, 10, 10, 10);
                linearLayout.addView(textView);
                RecyclerView recyclerView = new RecyclerView(MainActivity.this);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(new FlagSpinnerAdapter(MainActivity.this, false, MainActivity.this.prefs.getInt("TweakPos", 0), MainActivity.this.tweakItems));
                recyclerView.scrollToPosition(MainActivity.this.prefs.getInt("TweakPos", 0));
                linearLayout.addView(recyclerView);
                AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
                // Theme "off" picks the light sheet style, anything else the dark one; the same
                // test picks colours in every dialog of this class.
                if (appSettings.getTheme().equals("off")) {
                    this.dialog = new BottomSheetDialog(MainActivity.this, R.style.AppBottomSheetDialogTheme_Light);
                } else {
                    this.dialog = new BottomSheetDialog(MainActivity.this, R.style.AppBottomSheetDialogTheme);
                }
                this.dialog.setCanceledOnTouchOutside(true);
                this.dialog.setContentView(linearLayout);
                this.dialog.show();
                // A tap stores TweakPos with commit before applyTweakSelection reads the config,
                // then closes the sheet; long taps do nothing.
                recyclerView.addOnItemTouchListener(new RecyclerItemListener(MainActivity.this, recyclerView, new RecyclerItemListener.OnItemClickCallback() {
                    @Override
                    public void onItemClick(View pView, int pPosition) {
                        MainActivity.this.prefs.edit().putInt("TweakPos", pPosition).commit();
                        MainActivity.this.applyTweakSelection(pPosition);
                        dialog.dismiss();
                    }

                    @Override
                    public void onLongItemClick(View pView, int pPosition) {
                    }
                }));
            }
        });
    }

    /**
     * Starts the ads SDK, adds a standard banner into the R.id.adView container and requests an
     * ad; the load does not wait for the empty initialization callback.
     */
    protected void loadBannerAd() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus pInitializationStatus) {
            }
        });
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.adView);
        AdView banner = new AdView(this);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdUnitId(AppConstants.BANNER_AD_UNIT_ID);
        relativeLayout.addView(banner);
        banner.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Requests a fresh interstitial on every call and shows it the moment it loads; a failed load
     * is ignored and nothing is shown.
     */
    protected void loadInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(this, AppConstants.INTERSTITIAL_AD_UNIT_ID, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                if (interstitialAd != null) {
                    interstitialAd.show(MainActivity.this);
                }
            }
        });
    }

    /**
     * Asks for the user's country to filter the tweak list. Spinner rows come from the active
     * config's tweak flags, the pick is staged in selectedFlag and selectedCountryPos, and only
     * Save writes it to prefs.
     */
    void showCountryDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_country, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // A transparent window background leaves only the card's own background visible; the
        // sliding animation style is set on the window before it is shown.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.setView(view);
        ImageView img_icon = (ImageView) view.findViewById(R.id.icon);
        TextView txt_title = (TextView) view.findViewById(R.id.title);
        TextView txt_content = (TextView) view.findViewById(R.id.message);
        TextView txt_positive = (TextView) view.findViewById(R.id.positiveTxt);
        TextView txt_negative = (TextView) view.findViewById(R.id.negativeTxt);
        CardView lytBg = (CardView) view.findViewById(R.id.background);
        CardView lytPositive = (CardView) view.findViewById(R.id.positiveBtn);
        CardView lytNegative = (CardView) view.findViewById(R.id.negativeBtn);
        img_icon.setImageResource(R.drawable.ic_map_marker_radius);
        txt_title.setText("Where are you from ?");
        txt_content.setText("Select your country for easily find tweaks for your network");
        txt_positive.setText("Save");
        txt_negative.setText("Skip");
        AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
        if (appSettings.getTheme().equals("off")) {
            img_icon.setColorFilter(Color.parseColor("#FF7A7A7A"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ffffffff"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
        } else {
            img_icon.setColorFilter(Color.parseColor("#ffffffff"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ff021b3a"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
        }
        // The spinner lives in the inflated dialog view, so it is looked up there and not on the
        // activity.
        this.countrySpinner = (Spinner) view.findViewById(R.id.countrySpinner);
        try {
            // VIP users read config row "2", free users the default row, as in every other config
            // read here.
            JSONObject jsonObject = new JSONObject(this.prefs.getBoolean("use_vip", false) ? this.configStore.readValueById("2") : this.configStore.readDefaultValue());
            JSONArray jsonArray = jsonObject.getJSONArray("Tweaks");
            HashMap<String, String> item = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject tweaks = jsonArray.getJSONObject(i);
                item = new HashMap<>();
                item.put("FLAG", tweaks.getString("Flag"));
                // Only a flag equal to the one just before it is skipped, so the config must list
                // tweaks grouped by flag. For flags A, A, B, A the spinner shows A, B, A. Entries
                // whose flag contains "belnono" never appear.
                if (!this.lastCountryEntry.equals(item.toString()) && !item.toString().contains("belnono")) {
                    this.countryItems.add(item);
                    this.lastCountryEntry = item.toString();
                }
            }
        } catch (JSONException e) {
        }
        CountrySpinnerAdapter countrySpinnerAdapter = new CountrySpinnerAdapter(this, this.countryItems);
        this.countryAdapter = countrySpinnerAdapter;
        this.countrySpinner.setAdapter(countrySpinnerAdapter);
        // Restores the row saved by the last Save; with none saved the first row is selected.
        this.countrySpinner.setSelection(this.prefs.getInt("CountrySpin", 0));
        this.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject jsonObject = new JSONObject(MainActivity.this.prefs.getBoolean("use_vip", false) ? MainActivity.this.configStore.readValueById("2") : MainActivity.this.configStore.readDefaultValue());
                    JSONArray jsonArray = MainActivity.this.filterUniqueCountries(jsonObject.getJSONArray("Tweaks"));
                    JSONObject tweak = jsonArray.getJSONObject(position);
                    MainActivity.this.selectedFlag = tweak.getString("Flag").toLowerCase();
                    MainActivity.this.selectedCountryPos = position;
                } catch (JSONException e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Save stores the country, its row and showall=false, then resets the tweak to Direct
        // Internet at position 0. The visible tweak list changes with the country, so an old
        // TweakPos would point at another entry. recreate reloads the list.
        view.findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.prefs.edit().putString("Country", MainActivity.this.selectedFlag).commit();
                MainActivity.this.prefs.edit().putInt("CountrySpin", MainActivity.this.selectedCountryPos).commit();
                MainActivity.this.prefs.edit().putBoolean("showall", false).commit();
                MainActivity.this.prefs.edit().putInt("TweakPos", 0).commit();
                MainActivity.this.prefs.edit().putString("TweakName", "Direct Internet").commit();
                MainActivity.this.prefs.edit().putString("TweakFLAG", "belnono").commit();
                dialog.dismiss();
                MainActivity.this.recreate();
            }
        });
        // Skip turns on showall so every tweak is listed; the saved country and TweakPos stay as
        // they were.
        view.findViewById(R.id.negativeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.prefs.edit().putBoolean("showall", true).commit();
                dialog.dismiss();
                MainActivity.this.recreate();
            }
        });
        // Back and outside taps cannot close it, so the user must choose Save or Skip.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        this.handler = new Handler();
        this.settings = new AppSettings(this);
        // Every key this activity reads or writes lives in the "belnono" preferences file.
        // AppSettings has its own prefs, written in saveConnectionSettings.
        this.prefs = getSharedPreferences("belnono", Context.MODE_PRIVATE);
        this.configStore = new DbHelper(this);
        initUi();
        setupDrawer();
        Startup.init();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MainUpdate");
        filter.addAction("com.selviza.vpn:openLogs");
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.logReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.logReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VpnManager.unregisterListener(this);
        this.trafficTimer.cancel();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener and the timer, ticking every 1000 ms from now, are removed again in
        // onPause.
        VpnManager.registerListener(this);
        this.trafficTimer = new Timer();
        this.trafficTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, and updateTraffic sets text, so the
                // work is moved to the UI thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.updateTraffic();
                    }
                });
            }
        }, 0L, 1000L);
    }

    /**
     * Walks the user through eight highlighted views one at a time: server, payload, status,
     * upload, download, menu, theme and connect. Each step is built and shown in the previous
     * step's onDismiss, and a tap outside dismisses a step.
     */
    void startTutorial() {
        new GuideView.Builder(this).setTitle("Server Spinner").setContentText("Select server you wish to connect, Choose nearest country to get low latency & fast speed").setTargetView(this.serverView).setDismissType(DismissType.outside).setGuideListener(new GuideListener() {
            @Override
            public void onDismiss(View view) {
                new GuideView.Builder(MainActivity.this).setTitle("Payload Spinner").setContentText("Select Payload that matches your promo").setTargetView(MainActivity.this.payloadView).setDismissType(DismissType.outside).setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        new GuideView.Builder(MainActivity.this).setTitle("Connection Status").setContentText("It shows the status of your Connection").setTargetView(MainActivity.this.statusView).setDismissType(DismissType.outside).setGuideListener(new GuideListener() {
                            @Override
                            public void onDismiss(View view) {
                                new GuideView.Builder(MainActivity.this).setTitle("Uploaded Data").setContentText("Sent bytes using vpn connection").setTargetView(MainActivity.this.bytesOutView).setDismissType(DismissType.outside).setGuideListener(new GuideListener() {
                                    @Override
                                    public void onDismiss(View view) {
                                        new GuideView.Builder(MainActivity.this).setTitle("Downloaded Data").setContentText("Recived bytes using vpn connection").setTargetView(MainActivity.this.bytesInView).setDismissType(DismissType.outside).setGuideListener(new GuideListener() {
                                            @Override
                                            public void onDismiss(View view) {
                                                new GuideView.Builder(MainActivity.this).setTitle("Menu").setContentText("Click here to look more details and settings").setTargetView(MainActivity.this.menuView).setDismissType(DismissType.outside).setGuideListener(new GuideListener() {
                                                    @Override
                                                    public void onDismiss(View view) {
                                                        new GuideView.Builder(MainActivity.this).setTitle("Theme").setContentText("Set your favorite theme").setTargetView(MainActivity.this.themeView).setDismissType(DismissType.outside).setGuideListener(new GuideListener() {
                                                            @Override
                                                            public void onDismiss(View view) {
                                                                // The last step's empty onDismiss ends the chain.
                                                                new GuideView.Builder(MainActivity.this).setTitle("Connect Button").setContentText("Tap here to Connect").setTargetView(MainActivity.this.connectView).setDismissType(DismissType.outside).setGuideListener(new GuideListener() {
                                                                    @Override
                                                                    public void onDismiss(View view) {
                                                                    }
                                                                }).build().show();
                                                            }
                                                        }).build().show();
                                                    }
                                                }).build().show();
                                            }
                                        }).build().show();
                                    }
                                }).build().show();
                            }
                        }).build().show();
                    }
                }).build().show();
            }
        }).build().show();
    }

    @Override
    public void onVpnStateChanged(String state, String logMessage, int localizedResId, ConnectionLevel level, Intent intent) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                TextView statusTextView = (TextView) MainActivity.this.findViewById(R.id.vpn_status);
                MainActivity.this.bytesOutText.setAlpha(0.5f);
                MainActivity.this.bytesInText.setAlpha(0.5f);
                MainActivity.this.connectLayout.setAlpha(0.5f);
                if (VpnManager.isRunning()) {
                    // Any running state other than connected re-arms the rewarded ad for the next
                    // connection.
                    if (!level.equals(ConnectionLevel.LEVEL_CONNECTED)) {
                        MainActivity.this.adShown = false;
                    }
                    if (level.equals(ConnectionLevel.LEVEL_CONNECTED)) {
                        statusTextView.setText(R.string.connected);
                        statusTextView.setTextColor(Color.parseColor("#32CD32"));
                        MainActivity.this.connectLayout.setBackgroundResource(R.drawable.toco_on1);
                        if (!MainActivity.this.prefs.getBoolean("use_vip", false)) {
                            MainActivity.this.loadAndShowAd();
                        }
                        // The counter starts and the timer is rebuilt; the old one is cancelled
                        // first so only one timer updates the labels.
                        VpnStats.getInstance().getCounter().start();
                        MainActivity.this.trafficTimer.cancel();
                        MainActivity.this.trafficTimer = new Timer();
                        MainActivity.this.trafficTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.this.updateTraffic();
                                    }
                                });
                            }
                        }, 0L, 1000L);
                        MainActivity.this.bytesOutText.setAlpha(1.0f);
                        MainActivity.this.bytesInText.setAlpha(1.0f);
                        MainActivity.this.connectLayout.setAlpha(1.0f);
                        // Server and tweak controls are locked while connected, so the stored
                        // selection cannot change under an active tunnel.
                        MainActivity.this.serverListLayout.setEnabled(false);
                        MainActivity.this.tweakListLayout.setEnabled(false);
                        MainActivity.this.serverEdit.setEnabled(false);
                        MainActivity.this.tweakEdit.setEnabled(false);
                    }
                    // Disconnected stops the counter, dims the traffic labels and connect area,
                    // and unlocks the selectors.
                    if (level.equals(ConnectionLevel.LEVEL_NOTCONNECTED)) {
                        statusTextView.setText(R.string.disconnected);
                        statusTextView.setTextColor(MainActivity.this.getResources().getColor(R.color.colorOpposite));
                        MainActivity.this.connectLayout.setBackgroundResource(R.drawable.toco_off1);
                        VpnStats.getInstance().getCounter().stop();
                        MainActivity.this.bytesOutText.setAlpha(0.5f);
                        MainActivity.this.bytesInText.setAlpha(0.5f);
                        MainActivity.this.connectLayout.setAlpha(0.5f);
                        MainActivity.this.serverListLayout.setEnabled(true);
                        MainActivity.this.tweakListLayout.setEnabled(true);
                        MainActivity.this.serverEdit.setEnabled(true);
                        MainActivity.this.tweakEdit.setEnabled(true);
                    }
                    // Authenticating and connecting keep the selectors locked but show the connect
                    // area undimmed while the labels stay dimmed.
                    if (level.equals(ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED)) {
                        statusTextView.setText(R.string.authenticating);
                        statusTextView.setTextColor(Color.parseColor("#FFE5BAFF"));
                        MainActivity.this.connectLayout.setBackgroundResource(R.drawable.toco_off1);
                        MainActivity.this.serverListLayout.setEnabled(false);
                        MainActivity.this.tweakListLayout.setEnabled(false);
                        MainActivity.this.serverEdit.setEnabled(false);
                        MainActivity.this.tweakEdit.setEnabled(false);
                        MainActivity.this.connectLayout.setAlpha(1.0f);
                    }
                    if (level.equals(ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)) {
                        statusTextView.setText(R.string.connecting);
                        statusTextView.setTextColor(Color.parseColor("#FFE5BAFF"));
                        MainActivity.this.connectLayout.setBackgroundResource(R.drawable.toco_off1);
                        MainActivity.this.serverListLayout.setEnabled(false);
                        MainActivity.this.tweakListLayout.setEnabled(false);
                        MainActivity.this.serverEdit.setEnabled(false);
                        MainActivity.this.tweakEdit.setEnabled(false);
                        MainActivity.this.connectLayout.setAlpha(1.0f);
                    }
                    // An auth failure stops the counter and unlocks the selectors so server or
                    // login can be changed, with the connect area left undimmed.
                    if (level.equals(ConnectionLevel.LEVEL_AUTH_FAILED)) {
                        statusTextView.setText(R.string.authfailed);
                        statusTextView.setTextColor(MainActivity.this.getResources().getColor(R.color.colorOpposite));
                        VpnStats.getInstance().getCounter().stop();
                        MainActivity.this.connectLayout.setBackgroundResource(R.drawable.toco_off1);
                        MainActivity.this.serverListLayout.setEnabled(true);
                        MainActivity.this.tweakListLayout.setEnabled(true);
                        MainActivity.this.serverEdit.setEnabled(true);
                        MainActivity.this.tweakEdit.setEnabled(true);
                        MainActivity.this.connectLayout.setAlpha(1.0f);
                    }
                    // An unknown level is shown like a disconnect, including the dimmed connect
                    // area.
                    if (level.equals(ConnectionLevel.UNKNOWN_LEVEL)) {
                        statusTextView.setText(R.string.disconnected);
                        statusTextView.setTextColor(MainActivity.this.getResources().getColor(R.color.colorOpposite));
                        VpnStats.getInstance().getCounter().stop();
                        MainActivity.this.connectLayout.setBackgroundResource(R.drawable.toco_off1);
                        MainActivity.this.serverListLayout.setEnabled(true);
                        MainActivity.this.tweakListLayout.setEnabled(true);
                        MainActivity.this.serverEdit.setEnabled(true);
                        MainActivity.this.tweakEdit.setEnabled(true);
                        MainActivity.this.connectLayout.setAlpha(0.5f);
                    }
                }
                // Checked whether or not the tunnel runs; only the text changes, so the colour of
                // the previous state stays.
                if (level.equals(ConnectionLevel.LEVEL_NONETWORK)) {
                    statusTextView.setText(R.string.nonetwork);
                }
            }
        });
    }

    @Override
    public void onUserEarnedReward(RewardItem reward) {
        Toast.makeText(this, "Thanks for support \ud83d\udc96", Toast.LENGTH_SHORT).show();
    }

    /**
     * The toggle ties the drawer to the toolbar's home button, and syncState makes its icon match
     * the drawer's current open or closed state.
     */
    void setupDrawer() {
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayoutMain);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.open, R.string.cancel);
        this.drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        ((NavigationView) findViewById(R.id.drawerNavigationView)).setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Each handled entry closes the drawer first, except settings, which starts the
                // settings screen with a slide animation. Every branch, default included, returns
                // true, so the item counts as handled.
                switch (menuItem.getItemId()) {
                    case R.id.country:
                        MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
                        // The country dialog resets TweakPos and recreates the screen, so it is
                        // refused while a tunnel runs.
                        if (VpnManager.isRunning()) {
                            Toast.makeText(MainActivity.this, "Service is Running !", Toast.LENGTH_LONG).show();
                        } else {
                            MainActivity.this.showCountryDialog();
                        }
                        return true;
                    case R.id.exit:
                        MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
                        MainActivity.this.showExitDialog();
                        return true;
                    case R.id.helps:
                        MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
                        MainActivity.this.showHelpDialog();
                        return true;
                    case R.id.notifications:
                        MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
                        MainActivity.this.showNotificationsDialog();
                        return true;
                    case R.id.notsmooth:
                        MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
                        MainActivity.this.showClearCacheDialog();
                        return true;
                    case R.id.restore:
                        MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
                        MainActivity.this.showRestoreDialog();
                        return true;
                    case R.id.settings:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, ConfigGeralActivity.class));
                        MainActivity.this.overridePendingTransition(R.anim.animate_slide_in_left, R.anim.animate_slide_out_right);
                        return true;
                    case R.id.update:
                        MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
                        MainActivity.this.checkForUpdates();
                        return true;
                    case R.id.vip_login:
                        MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
                        new LoginDialog(MainActivity.this).show();
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    /**
     * Confirms exit; Yes calls finishAffinity, which finishes this activity and those below it in
     * the same task.
     */
    void showExitDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.setView(view);
        ImageView img_icon = (ImageView) view.findViewById(R.id.icon);
        TextView txt_title = (TextView) view.findViewById(R.id.title);
        TextView txt_content = (TextView) view.findViewById(R.id.message);
        TextView txt_positive = (TextView) view.findViewById(R.id.positiveTxt);
        TextView txt_negative = (TextView) view.findViewById(R.id.negativeTxt);
        CardView lytBg = (CardView) view.findViewById(R.id.background);
        CardView lytPositive = (CardView) view.findViewById(R.id.positiveBtn);
        CardView lytNegative = (CardView) view.findViewById(R.id.negativeBtn);
        img_icon.setImageResource(R.drawable.ic_exit_to_app);
        txt_title.setText("Exit app");
        txt_content.setText("Do you want to exit the app?");
        txt_positive.setText("Yes");
        txt_negative.setText("No");
        AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
        if (appSettings.getTheme().equals("off")) {
            img_icon.setColorFilter(Color.parseColor("#FF7A7A7A"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ffffffff"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
        } else {
            img_icon.setColorFilter(Color.parseColor("#ffffffff"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ff021b3a"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
        }
        view.findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.finishAffinity();
            }
        });
        view.findViewById(R.id.negativeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the "Tweaks" entries with repeated neighbouring flags and "belnono" flags removed,
     * using the same rule as the country spinner. lastTweakFlag is reset on every call, so results
     * do not depend on earlier calls. Entries that fail to parse are skipped.
     */
    public JSONArray filterUniqueCountries(JSONArray jsonArray) {
        JSONArray uniqueArray = new JSONArray();
        this.lastTweakFlag = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Flags are compared as written, case included, so "PH" followed by "ph" keeps
                // both entries.
                if (!this.lastTweakFlag.equals(jsonObject.getString("Flag")) && !jsonObject.getString("Flag").contains("belnono")) {
                    uniqueArray.put(jsonObject);
                    this.lastTweakFlag = jsonObject.getString("Flag");
                }
            } catch (JSONException e) {
            }
        }
        return uniqueArray;
    }

    /**
     * Keeps an entry when "showall" is true, when its lowercased flag equals the saved "Country",
     * or when it is "belnono". This must match the test in loadTweakList.
     */
    public JSONArray filterVisibleTweaks(JSONArray jsonArray) {
        JSONArray visibleArray = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Country is stored lowercased by the country dialog, so the flag is lowercased
                // before comparing. Example: flag "PH" with Country "ph" is kept. showall defaults
                // to true, so every entry shows until a country is saved.
                if (this.prefs.getBoolean("showall", true) || jsonObject.getString("Flag").toLowerCase().equals(this.prefs.getString("Country", "")) || jsonObject.getString("Flag").toLowerCase().equals("belnono")) {
                    visibleArray.put(jsonObject);
                }
            } catch (JSONException e) {
            }
        }
        return visibleArray;
    }

    /**
     * Fetches the remote config, decodes it with DataCodec and compares its "Version" with the
     * stored version for the current user type, "1.0" when none is stored. Versions are parsed as
     * doubles, so "1.10" reads as 1.1 and is not newer than "1.9". When it is newer a dialog shows
     * the remote message and offers Update.
     */
    void checkForUpdates() {
        new FetchTask(this, new FetchTask.Callback() {
            @Override
            public void onStart() {
                Toast.makeText(MainActivity.this, "Checking for updates...", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(String pResponse) {
                try {
                    JSONObject remoteConfig = new JSONObject(DataCodec.decode(pResponse));
                    // VIP and free configs keep separate version keys, matching the two database
                    // rows.
                    String localVersionKey = MainActivity.this.prefs.getBoolean("use_vip", false) ? "VIPConfigVersion" : "ConfigVersion";
                    String localVersionText = MainActivity.this.prefs.getString(localVersionKey, "1.0");
                    // A non-numeric version throws NumberFormatException, which the catch below
                    // turns into a toast.
                    double remoteVersion = Double.parseDouble(remoteConfig.getString("Version"));
                    double localVersion = Double.parseDouble(localVersionText);
                    if (remoteVersion <= localVersion) {
                        Toast.makeText(MainActivity.this, "No updates available", Toast.LENGTH_LONG).show();
                        return;
                    }
                    View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_dialog, null);
                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
                    dialog.setView(dialogView);
                    ImageView img_icon = (ImageView) dialogView.findViewById(R.id.icon);
                    TextView txt_title = (TextView) dialogView.findViewById(R.id.title);
                    TextView txt_content = (TextView) dialogView.findViewById(R.id.message);
                    TextView txt_positive = (TextView) dialogView.findViewById(R.id.positiveTxt);
                    TextView txt_negative = (TextView) dialogView.findViewById(R.id.negativeTxt);
                    CardView lytBg = (CardView) dialogView.findViewById(R.id.background);
                    CardView lytPositive = (CardView) dialogView.findViewById(R.id.positiveBtn);
                    CardView lytNegative = (CardView) dialogView.findViewById(R.id.negativeBtn);
                    img_icon.setImageResource(R.drawable.ic_download);
                    txt_title.setText("Config Update !!");
                    txt_content.setText(remoteConfig.getString("Message") + "\n\nDon't forget to 5 Star Rate \u2764");
                    txt_positive.setText("Update");
                    txt_negative.setText("Cancel");
                    AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
                    if (appSettings.getTheme().equals("off")) {
                        img_icon.setColorFilter(Color.parseColor("#FF7A7A7A"));
                        lytBg.setCardBackgroundColor(Color.parseColor("#ffffffff"));
                        lytPositive.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
                        lytNegative.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
                    } else {
                        img_icon.setColorFilter(Color.parseColor("#ffffffff"));
                        lytBg.setCardBackgroundColor(Color.parseColor("#ff021b3a"));
                        lytPositive.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
                        lytNegative.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
                    }
                    // Update writes pResponse as received to row "2" for VIP or "1" for free,
                    // stores the message as the notification text and the new version for that
                    // type, then recreates so the lists reload.
                    dialogView.findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (MainActivity.this.prefs.getBoolean("use_vip", false)) {
                                    MainActivity.this.configStore.updateData("2", pResponse);
                                    MainActivity.this.prefs.edit().putString("VIPNotification", remoteConfig.getString("Message")).commit();
                                    MainActivity.this.prefs.edit().putString("VIPConfigVersion", remoteConfig.getString("Version")).commit();
                                    MainActivity.this.recreate();
                                } else {
                                    MainActivity.this.configStore.updateData("1", pResponse);
                                    MainActivity.this.prefs.edit().putString("Notification", remoteConfig.getString("Message")).commit();
                                    MainActivity.this.prefs.edit().putString("ConfigVersion", remoteConfig.getString("Version")).commit();
                                    MainActivity.this.recreate();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                            }
                            dialog.dismiss();
                        }
                    });
                    dialogView.findViewById(R.id.negativeBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String e) {
                // A failed fetch shows the same text as an up-to-date config.
                Toast.makeText(MainActivity.this, "No updates available", Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    // Sends the app to the background instead of closing it
    @Override
    public void onBackPressed() {
        // super is not called, so the activity is not finished; the home screen is brought to the
        // front instead.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs before saveConnectionSettings on each connect. With server position 1 the ed* fields
     * the custom server dialog keeps are copied into the main keys, "" when unset. With tweak
     * position 1 TunMode picks the mode: 0 sets isDirectP, 1 sets isSSL, any other value sets
     * neither. isDirect is then cleared, so TunMode 2 ends with the SSHPort port and tunnelType 2.
     */
    void applyCustomServer() {
        if (this.prefs.getInt("ServerPos", 0) == 1) {
            this.prefs.edit().putString("SSHHost", this.prefs.getString("edHost", "")).commit();
            this.prefs.edit().putString("SSHPort", this.prefs.getString("edSSH", "")).commit();
            this.prefs.edit().putString("user", this.prefs.getString("edUser", "")).commit();
            this.prefs.edit().putString("pass", this.prefs.getString("edPass", "")).commit();
            this.prefs.edit().putString("DropBear", this.prefs.getString("edDropbear", "")).commit();
            this.prefs.edit().putString("SSLPort", this.prefs.getString("edSSL", "")).commit();
            this.prefs.edit().putString("ProxyIP", this.prefs.getString("edProxyIP", "")).commit();
            this.prefs.edit().putString("ProxyPort", this.prefs.getString("edProxyPort", "")).commit();
        }
        if (this.prefs.getInt("TweakPos", 0) == 1) {
            if (this.prefs.getInt("TunMode", 0) == 0) {
                this.prefs.edit().putBoolean("isDirectP", true).commit();
                this.prefs.edit().putBoolean("isSSL", false).commit();
            } else if (this.prefs.getInt("TunMode", 0) == 1) {
                this.prefs.edit().putBoolean("isDirectP", false).commit();
                this.prefs.edit().putBoolean("isSSL", true).commit();
            } else {
                this.prefs.edit().putBoolean("isDirectP", false).commit();
                this.prefs.edit().putBoolean("isSSL", false).commit();
            }
            this.prefs.edit().putString("Payload", this.prefs.getString("CPayload", "")).commit();
            // With CustomProxy false and the tweak proxy cleared, saveConnectionSettings uses the
            // server's ProxyIP and ProxyPort for a custom tweak.
            this.prefs.edit().putBoolean("CustomProxy", false).commit();
            this.prefs.edit().putString("cProxyHost", "").commit();
            this.prefs.edit().putString("cProxyPort", "").commit();
            this.prefs.edit().putBoolean("isDirect", false).commit();
        }
    }

    /**
     * Shows the help text; Guide closes the dialog and starts the tutorial, Cancel only closes it.
     */
    void showHelpDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.setView(view);
        ImageView img_icon = (ImageView) view.findViewById(R.id.icon);
        TextView txt_title = (TextView) view.findViewById(R.id.title);
        TextView txt_content = (TextView) view.findViewById(R.id.message);
        TextView txt_positive = (TextView) view.findViewById(R.id.positiveTxt);
        TextView txt_negative = (TextView) view.findViewById(R.id.negativeTxt);
        CardView lytBg = (CardView) view.findViewById(R.id.background);
        CardView lytPositive = (CardView) view.findViewById(R.id.positiveBtn);
        CardView lytNegative = (CardView) view.findViewById(R.id.negativeBtn);
        img_icon.setImageResource(R.drawable.ic_help_circle);
        txt_title.setText("Helps");
        txt_content.setText("If you are connected to Toco VPN but no internet connection please go to settings and enable DNS Forward then try to connect\n\nIf enabling DNS Forward still no internet connection try again to Disable DNS Forward and start to connect");
        txt_positive.setText("Guide");
        txt_negative.setText("Cancel");
        AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
        if (appSettings.getTheme().equals("off")) {
            img_icon.setColorFilter(Color.parseColor("#FF7A7A7A"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ffffffff"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
        } else {
            img_icon.setColorFilter(Color.parseColor("#ffffffff"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ff021b3a"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
        }
        view.findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MainActivity.this.startTutorial();
            }
        });
        view.findViewById(R.id.negativeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Offered once after first-start setup; Yes closes the dialog and opens the channel link with
     * ACTION_VIEW. Unlike the other dialogs, the icon gets no colour filter.
     */
    void showTelegramDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.setView(view);
        ImageView img_icon = (ImageView) view.findViewById(R.id.icon);
        TextView txt_title = (TextView) view.findViewById(R.id.title);
        TextView txt_content = (TextView) view.findViewById(R.id.message);
        TextView txt_positive = (TextView) view.findViewById(R.id.positiveTxt);
        TextView txt_negative = (TextView) view.findViewById(R.id.negativeTxt);
        CardView lytBg = (CardView) view.findViewById(R.id.background);
        CardView lytPositive = (CardView) view.findViewById(R.id.positiveBtn);
        CardView lytNegative = (CardView) view.findViewById(R.id.negativeBtn);
        img_icon.setImageResource(R.drawable.telegram);
        txt_title.setText("Telegram");
        txt_content.setText("We have a Telegram channel were we post important updates and provide support for users.\n\nWould you like to join us?");
        txt_positive.setText("Yes");
        txt_negative.setText("No");
        AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
        if (appSettings.getTheme().equals("off")) {
            lytBg.setCardBackgroundColor(Color.parseColor("#ffffffff"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
        } else {
            lytBg.setCardBackgroundColor(Color.parseColor("#ff021b3a"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
        }
        view.findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/samplechannel"));
                MainActivity.this.startActivity(intent);
            }
        });
        view.findViewById(R.id.negativeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the message stored by the last accepted config update for the current user type, or a
     * fallback text when none was stored.
     */
    void showNotificationsDialog() {
        String content;
        String title;
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.setView(view);
        ImageView img_icon = (ImageView) view.findViewById(R.id.icon);
        TextView txt_title = (TextView) view.findViewById(R.id.title);
        TextView txt_content = (TextView) view.findViewById(R.id.message);
        TextView txt_positive = (TextView) view.findViewById(R.id.positiveTxt);
        TextView txt_negative = (TextView) view.findViewById(R.id.negativeTxt);
        CardView lytBg = (CardView) view.findViewById(R.id.background);
        CardView lytPositive = (CardView) view.findViewById(R.id.positiveBtn);
        CardView lytNegative = (CardView) view.findViewById(R.id.negativeBtn);
        img_icon.setImageResource(R.drawable.ic_bell_ring);
        if (this.prefs.getBoolean("use_vip", false)) {
            title = "Notifications (VIP)";
            content = this.prefs.getString("VIPNotification", "No notifications available !");
        } else {
            title = "Notifications";
            content = this.prefs.getString("Notification", "No notifications available !");
        }
        txt_title.setText(title);
        txt_content.setText(content + "\n\nDon't forget to 5 Star Rate \u2764");
        txt_positive.setText("OK, Close");
        txt_negative.setText("Cancel");
        // Only the OK button is shown, so OK or the back key close the dialog.
        lytNegative.setVisibility(View.GONE);
        AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
        if (appSettings.getTheme().equals("off")) {
            img_icon.setColorFilter(Color.parseColor("#FF7A7A7A"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ffffffff"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
        } else {
            img_icon.setColorFilter(Color.parseColor("#ffffffff"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ff021b3a"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
        }
        view.findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.negativeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Offers to empty the cache directory; clearCache returns no result, so the success toast
     * appears whatever was deleted.
     */
    void showClearCacheDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.setView(view);
        ImageView img_icon = (ImageView) view.findViewById(R.id.icon);
        TextView txt_title = (TextView) view.findViewById(R.id.title);
        TextView txt_content = (TextView) view.findViewById(R.id.message);
        TextView txt_positive = (TextView) view.findViewById(R.id.positiveTxt);
        TextView txt_negative = (TextView) view.findViewById(R.id.negativeTxt);
        CardView lytBg = (CardView) view.findViewById(R.id.background);
        CardView lytPositive = (CardView) view.findViewById(R.id.positiveBtn);
        CardView lytNegative = (CardView) view.findViewById(R.id.negativeBtn);
        img_icon.setImageResource(R.drawable.ic_google_analytics);
        txt_title.setText("Clear Cache");
        txt_content.setText("If you feel app is not smooth, you should clear cache");
        txt_positive.setText("OK, Clear");
        txt_negative.setText("Cancel");
        AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
        if (appSettings.getTheme().equals("off")) {
            img_icon.setColorFilter(Color.parseColor("#FF7A7A7A"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ffffffff"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
        } else {
            img_icon.setColorFilter(Color.parseColor("#ffffffff"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ff021b3a"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
        }
        view.findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MainActivity.clearCache(MainActivity.this);
                Toast.makeText(MainActivity.this, "Success !", Toast.LENGTH_LONG).show();
            }
        });
        view.findViewById(R.id.negativeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Maps a server row to prefs: 0 picks a random config server, 1 marks Custom Setup, whose host
     * data applyCustomServer copies at connect, and n ≥ 2 uses config server n - 2. Example: row 4
     * loads Servers[2]. Any exception ends the method silently, keeping keys already committed.
     */
    void applyServerSelection(int position) {
        try {
            JSONObject jsonObject;
            if (position != 0) {
                if (position != 1) {
                    jsonObject = new JSONObject(this.prefs.getBoolean("use_vip", false) ? this.configStore.readValueById("2") : this.configStore.readDefaultValue());
                    // Positions 0 and 1 are the fixed "Random" and "Custom Setup" entries
                    JSONObject servers = jsonObject.getJSONArray("Servers").getJSONObject(position - 2);
                    this.prefs.edit().putString("SSHName", servers.getString("Name")).commit();
                    this.prefs.edit().putString("ServerFLAG", servers.getString("Flag")).commit();
                    this.prefs.edit().putString("SSHHost", servers.getString("SSHHost")).commit();
                    this.prefs.edit().putString("SSHPort", servers.getString("SSHPort")).commit();
                    this.prefs.edit().putString("DropBear", servers.getString("DropBear")).commit();
                    this.prefs.edit().putString("SSLPort", servers.getString("SSLPort")).commit();
                    // The proxy host is set to the server's SSH host; only the proxy port comes
                    // from its own field.
                    this.prefs.edit().putString("ProxyIP", servers.getString("SSHHost")).commit();
                    this.prefs.edit().putString("ProxyPort", servers.getString("ProxyPort")).commit();
                    // Config servers always use the default login constants, replacing values a
                    // custom server wrote into user and pass.
                    this.prefs.edit().putString("user", AppConstants.DEFAULT_USER).commit();
                    this.prefs.edit().putString("pass", AppConstants.DEFAULT_PASS).commit();
                    this.serverEdit.setVisibility(View.GONE);
                } else {
                    this.prefs.edit().putString("SSHName", "Custom Setup").commit();
                    this.prefs.edit().putString("ServerFLAG", "belnono").commit();
                    this.serverEdit.setVisibility(View.VISIBLE);
                }
            } else {
                jsonObject = new JSONObject(this.prefs.getBoolean("use_vip", false) ? this.configStore.readValueById("2") : this.configStore.readDefaultValue());
                JSONArray servers = jsonObject.getJSONArray("Servers");
                // Any entry of the "Servers" array, from its first (index 0) to its last.
                int index = RandomIndex.pick(0, servers.length(), new Random());
                JSONObject server = servers.getJSONObject(index);
                this.prefs.edit().putString("SSHName", "Random").commit();
                this.prefs.edit().putString("ServerFLAG", "belnono").commit();
                this.prefs.edit().putString("SSHHost", server.getString("SSHHost")).commit();
                this.prefs.edit().putString("SSHPort", server.getString("SSHPort")).commit();
                this.prefs.edit().putString("DropBear", server.getString("DropBear")).commit();
                this.prefs.edit().putString("SSLPort", server.getString("SSLPort")).commit();
                this.prefs.edit().putString("ProxyIP", server.getString("SSHHost")).commit();
                this.prefs.edit().putString("ProxyPort", server.getString("ProxyPort")).commit();
                this.prefs.edit().putString("user", AppConstants.DEFAULT_USER).commit();
                this.prefs.edit().putString("pass", AppConstants.DEFAULT_PASS).commit();
                this.serverEdit.setVisibility(View.GONE);
            }
            // Icon and name are refreshed from prefs after any branch, so the row shows what was
            // stored.
            this.serverIcon.setImageResource(getResources().getIdentifier(this.prefs.getString("ServerFLAG", "belnono").toLowerCase(), "drawable", getPackageName()));
            this.serverName.setText(this.prefs.getString("SSHName", "Random"));
        } catch (Exception e) {
        }
    }

    /**
     * Maps a tweak row to prefs: 0 is Direct Internet, which sets isDirect and clears the other
     * two modes. 1 is Custom Setup, whose mode applyCustomServer sets at connect. n ≥ 2 takes
     * entry n - 2 of filterVisibleTweaks, which filters like loadTweakList, so rows and entries
     * line up. Example: visible tweaks T0, T1 and row 3 give T1.
     */
    void applyTweakSelection(int pPosition) {
        try {
            if (pPosition == 0) {
                this.prefs.edit().putString("TweakName", "Direct Internet").commit();
                this.prefs.edit().putString("TweakFLAG", "belnono").commit();
                this.prefs.edit().putBoolean("isDirect", true).commit();
                this.prefs.edit().putBoolean("isDirectP", false).commit();
                this.prefs.edit().putBoolean("isSSL", false).commit();
                this.tweakEdit.setVisibility(View.GONE);
            } else if (pPosition == 1) {
                this.prefs.edit().putString("TweakName", "Custom Setup").commit();
                this.prefs.edit().putString("TweakFLAG", "belnono").commit();
                this.tweakEdit.setVisibility(View.VISIBLE);
            } else {
                JSONObject json = new JSONObject(this.prefs.getBoolean("use_vip", false) ? this.configStore.readValueById("2") : this.configStore.readDefaultValue());
                JSONObject jsonTweaks = filterVisibleTweaks(json.getJSONArray("Tweaks")).getJSONObject(pPosition - 2);
                this.prefs.edit().putString("TweakName", jsonTweaks.getString("Name")).commit();
                this.prefs.edit().putString("TweakFLAG", jsonTweaks.getString("Flag")).commit();
                this.prefs.edit().putBoolean("isDirectP", jsonTweaks.getBoolean("Direct")).commit();
                this.prefs.edit().putBoolean("isSSL", jsonTweaks.getBoolean("SSL")).commit();
                this.prefs.edit().putString("Payload", jsonTweaks.getString("Payload")).commit();
                this.prefs.edit().putBoolean("CustomProxy", jsonTweaks.getBoolean("CustomProxy")).commit();
                this.prefs.edit().putString("cProxyHost", jsonTweaks.getString("ProxyHost")).commit();
                this.prefs.edit().putString("cProxyPort", jsonTweaks.getString("ProxyPort")).commit();
                // isDirect is cleared so saveConnectionSettings follows the tweak's Direct and SSL
                // flags, or falls back to SSHPort when both are false.
                this.prefs.edit().putBoolean("isDirect", false).commit();
                this.tweakEdit.setVisibility(View.GONE);
            }
            this.tweakIcon.setImageResource(getResources().getIdentifier(this.prefs.getString("TweakFLAG", "belnono").toLowerCase(), "drawable", getPackageName()));
            this.tweakName.setText(this.prefs.getString("TweakName", "Direct Internet"));
        } catch (Exception e) {
        }
    }

    /**
     * Appends two fixed rows, then one per config server; it runs once per activity instance from
     * initUi, and recreate gives a new instance with an empty list. A JSON error stops the loop,
     * keeping the rows added so far.
     */
    void loadServerList() {
        try {
            JSONObject json = new JSONObject(this.prefs.getBoolean("use_vip", false) ? this.configStore.readValueById("2") : this.configStore.readDefaultValue());
            JSONArray servers = json.getJSONArray("Servers");
            HashMap<String, String> item = new HashMap<>();
            item.put("COUNTRY", "Random");
            item.put("FLAG", "belnono");
            this.serverItems.add(item);
            item = new HashMap<>();
            item.put("COUNTRY", "Custom Setup");
            item.put("FLAG", "belnono");
            this.serverItems.add(item);
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                item = new HashMap<>();
                item.put("COUNTRY", server.getString("Name"));
                item.put("FLAG", server.getString("Flag"));
                this.serverItems.add(item);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Appends two fixed rows, then each tweak passing the country filter; the test must stay equal
     * to filterVisibleTweaks or positions in applyTweakSelection point at the wrong entry.
     */
    void loadTweakList() {
        try {
            JSONObject json = new JSONObject(this.prefs.getBoolean("use_vip", false) ? this.configStore.readValueById("2") : this.configStore.readDefaultValue());
            JSONArray tweaks = json.getJSONArray("Tweaks");
            HashMap<String, String> item = new HashMap<>();
            item.put("COUNTRY", "Direct Internet");
            item.put("FLAG", "belnono");
            this.tweakItems.add(item);
            item = new HashMap<>();
            item.put("COUNTRY", "Custom Setup");
            item.put("FLAG", "belnono");
            this.tweakItems.add(item);
            for (int i = 0; i < tweaks.length(); i++) {
                JSONObject tweak = tweaks.getJSONObject(i);
                item = new HashMap<>();
                item.put("COUNTRY", tweak.getString("Name"));
                item.put("FLAG", tweak.getString("Flag"));
                // Example: with showall false and Country "ph", flags "PH" and "belnono" are
                // listed and "ID" is not.
                if (this.prefs.getBoolean("showall", true) || tweak.getString("Flag").toLowerCase().equals(this.prefs.getString("Country", "")) || tweak.getString("Flag").toLowerCase().equals("belnono")) {
                    this.tweakItems.add(item);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Confirms a full reset; OK runs "pm clear" for this package as a shell command, which clears
     * the app's stored data, databases and preferences included. A failure to start the command
     * shows its exception as a toast.
     */
    void showRestoreDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.setView(view);
        ImageView img_icon = (ImageView) view.findViewById(R.id.icon);
        TextView txt_title = (TextView) view.findViewById(R.id.title);
        TextView txt_content = (TextView) view.findViewById(R.id.message);
        TextView txt_positive = (TextView) view.findViewById(R.id.positiveTxt);
        TextView txt_negative = (TextView) view.findViewById(R.id.negativeTxt);
        CardView lytBg = (CardView) view.findViewById(R.id.background);
        CardView lytPositive = (CardView) view.findViewById(R.id.positiveBtn);
        CardView lytNegative = (CardView) view.findViewById(R.id.negativeBtn);
        img_icon.setImageResource(R.drawable.ic_delete_restore);
        txt_title.setText("Restore Default");
        txt_content.setText("Are you sure to clear Toco VPN application including config updates? Click OK to Proceed");
        txt_positive.setText("OK");
        txt_negative.setText("Cancel");
        AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
        if (appSettings.getTheme().equals("off")) {
            img_icon.setColorFilter(Color.parseColor("#FF7A7A7A"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ffffffff"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#FFE5BAFF"));
        } else {
            img_icon.setColorFilter(Color.parseColor("#ffffffff"));
            lytBg.setCardBackgroundColor(Color.parseColor("#ff021b3a"));
            lytPositive.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
            lytNegative.setCardBackgroundColor(Color.parseColor("#ff3c4975"));
        }
        view.findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    String packageName = MainActivity.this.getApplicationContext().getPackageName();
                    Runtime.getRuntime().exec("pm clear " + packageName);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        view.findViewById(R.id.negativeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Mirrors setupTweakSelector for servers: shows the saved server name and icon, with the flag
     * lowercased as the drawable name, and opens a sheet of serverItems marked and scrolled at
     * ServerPos, with a centered empty header.
     */
    void setupServerSelector() {
        this.serverIcon = (ImageView) findViewById(R.id.imageIconSpinner);
        this.serverName = (TextView) findViewById(R.id.imageNameSpinner);
        this.serverIcon.setImageResource(getResources().getIdentifier(this.prefs.getString("ServerFLAG", "belnono").toLowerCase(), "drawable", getPackageName()));
        this.serverName.setText(this.prefs.getString("SSHName", "Random"));
        this.serverListLayout = (LinearLayout) findViewById(R.id.serverListLayout);
        this.serverListLayout.setOnClickListener(new View.OnClickListener() {
            private BottomSheetDialog dialog;

            @Override
            public void onClick(View v) {
                LinearLayout linearLayout = new LinearLayout(MainActivity.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                TextView textView = new TextView(MainActivity.this);
                textView.setPadding(10, 10, 10, 10);
                textView.setGravity(Gravity.CENTER);
                linearLayout.addView(textView);
                RecyclerView recyclerView = new RecyclerView(MainActivity.this);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(new ServerSpinnerAdapter(MainActivity.this, true, MainActivity.this.prefs.getInt("ServerPos", 0), MainActivity.this.serverItems));
                recyclerView.scrollToPosition(MainActivity.this.prefs.getInt("ServerPos", 0));
                linearLayout.addView(recyclerView);
                AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
                if (appSettings.getTheme().equals("off")) {
                    this.dialog = new BottomSheetDialog(MainActivity.this, R.style.AppBottomSheetDialogTheme_Light);
                } else {
                    this.dialog = new BottomSheetDialog(MainActivity.this, R.style.AppBottomSheetDialogTheme);
                }
                this.dialog.setCanceledOnTouchOutside(true);
                this.dialog.setContentView(linearLayout);
                this.dialog.show();
                recyclerView.addOnItemTouchListener(new RecyclerItemListener(MainActivity.this, recyclerView, new RecyclerItemListener.OnItemClickCallback() {
                    @Override
                    public void onItemClick(View pView, int pPosition) {
                        // ServerPos is committed before applyServerSelection runs, so recreate and
                        // the edit icon check see the new position.
                        MainActivity.this.prefs.edit().putInt("ServerPos", pPosition).commit();
                        MainActivity.this.applyServerSelection(pPosition);
                        dialog.dismiss();
                    }

                    @Override
                    public void onLongItemClick(View pView, int pPosition) {
                    }
                }));
            }
        });
    }
}
