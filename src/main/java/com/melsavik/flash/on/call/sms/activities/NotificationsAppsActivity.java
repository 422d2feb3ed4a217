/*
 * Lets the user pick which installed apps may trigger notification flashes, and carries a banner
 * ad, an interstitial ad and an options menu. onCreate reads the app list that GetInstalledApps
 * stored in GlobalApp. It then binds that list to AdaptorInstalledApps, with this activity as the
 * click listener for each row. A row click flips that package's saved boolean, the key the
 * accessibility service reads. Back presses try to show the interstitial first, and the menu
 * offers rating, feedback mail and a privacy dialog.
 */
package com.melsavik.flash.on.call.sms.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.Utils.Shared;
import com.melsavik.flash.on.call.sms.adapter.AdaptorInstalledApps;
import com.melsavik.flash.on.call.sms.model.InstalledAppsData;

import java.util.ArrayList;

public class NotificationsAppsActivity extends BaseActivity implements View.OnClickListener {

    ViewHolder viewHolder;

    AdaptorInstalledApps adapter;

    GlobalApp app;

    private AdView adView;

    ArrayList<InstalledAppsData> installedApps;


    InterstitialAd interstitialAd;

    private WebView mWebview;

    /**
     * setAdUnitId must be called before this, which is why onCreate sets the unit ID before
     * requestNewInterstitial.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Prepares a WebView with its cache cleared and JavaScript enabled, then shows a cancelable
     * dialog containing the privacy_policy layout and a Close button.
     */
    private void webviewDialoug() {
        mWebview = new WebView(this);
        mWebview.clearCache(true);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        alertDialog.setCancelable(true);
        View mView = getLayoutInflater().inflate(R.layout.privacy_policy, null);
        alertDialog.setView(mView);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });


        alertDialog.show();
    }

    @Override
    public void onApplicationLoad(ArrayList<InstalledAppsData> appsData) {
        super.onApplicationLoad(appsData);
        // The adapter is rebuilt only when one already exists. If onCreate found no list, a later
        // load is not shown on this screen.
        if (adapter != null) {
            adapter = new AdaptorInstalledApps(getContext(), appsData, this);
            viewHolder.lvAppsList.setAdapter(adapter);
        }

    }

    @Override
    public void onBackPressed() {
        // With an interstitial loaded, back shows the ad and the activity finishes once the ad is
        // closed. Otherwise back is handled normally at once.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            super.onBackPressed();
        }
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Relies on each row view's tag holding its list position as an Integer. For example, tag
        // 2 with a stored false saves true under that package name and marks the item checked.
        int position = (int) view.getTag();
        boolean isPackageAdded = installedApps.get(position).isDefaultValue();
        Shared.getInstance().saveBooleanToPreferences(installedApps.get(position).getPackageName(), !isPackageAdded, getContext());
        installedApps.get(position).setDefaultValue(!isPackageAdded);
        adapter.update(installedApps);
        // Pushes the changed list back to GlobalApp so the shared copy matches what the screen
        // shows.
        app.setInstalledAppsList(installedApps);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_apps);

        interstitialAd = new InterstitialAd(this);
        String unitID = getResources().getString(R.string.inters_adid);
        interstitialAd.setAdUnitId(unitID);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);


        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The banner stays hidden when it fails to load and is shown only once an ad
                // arrives, so no empty space is left.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        requestNewInterstitial();
        viewHolder = new ViewHolder();
        app = (GlobalApp) getApplicationContext();
        installedApps = app.getInstalledAppsList();

        // Without a list there is nothing to show, so a dialog explains this and closing it
        // finishes the activity.
        if (installedApps == null) {
            Shared.getInstance().showAlertDialog("No Application Found", getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });

        } else {
            adapter = new AdaptorInstalledApps(getContext(), installedApps, this);
            viewHolder.lvAppsList.setAdapter(adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consume = true;
        switch (id) {
            case R.id.like_btn:
                String appPackageName = getPackageName(); // package name of the app
                try {
                    // Tries the store app through the market scheme first and falls back to the
                    // web page when no activity handles that scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            case R.id.action_mail:
                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                intent.setType("text/plain");
                intent.setData(Uri.parse("mailto:feedback@example.com"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Flash on call app feedback");
                // If no app can send mail, the user sees a toast instead of a crash.
                try {
                    startActivity(Intent.createChooser(intent, "Send email..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.privacy:
                webviewDialoug();
                break;


            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }
        return consume;
    }

    /**
     * Looks up the list view in its constructor, so it must be created after setContentView;
     * onCreate keeps that order.
     */
    class ViewHolder {
        private ListView lvAppsList;

        public ViewHolder() {
            lvAppsList = (ListView) findViewById(R.id.lvAppsList);
        }
    }

}
