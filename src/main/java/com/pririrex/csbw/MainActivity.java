/*
 * Home screen: it wires buttons to the appearance and settings screens, the pro purchase and store
 * listings, hosts the banner slot for the base activity, and starts the consent lookup for non-pro
 * users. onCreate binds the views before calling init() so getAdPlaceholder can return the
 * container. It then either handles a widget-update launch and finishes, or runs the rating
 * countdown and consent check. Consent results feed the base class's applyConsentPersonalized or
 * its GDPR dialog.
 */
package com.pririrex.csbw;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.Utils;

public class MainActivity
	extends CsbwActivity
{
	@SuppressWarnings("unused")
	private static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Intent extra key; its presence alone, whatever the value, turns the launch into a widget
	 * refresh that closes at once.
	 */
	public static final String UPDATE_WIDGETS = "updateWidgets";
	
	private View mSettings;
	private View mGetPro;
	private View mBannerPro;
	private Toolbar mToolbar;
	
	/**
	 * Separate from the base class's private field and handed over through getAdPlaceholder, so it
	 * must be assigned before init().
	 */
	private ViewGroup mAdPlaceholder;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mToolbar = findViewById(R.id.toolbar);
		mSettings = findViewById(R.id.settings);
		mGetPro = findViewById(R.id.getPro);
		mBannerPro = findViewById(R.id.ivBannerPro);
		mAdPlaceholder = findViewById(R.id.adPlaceholder);
		
		mToolbar.setNavigationIcon(R.drawable.ic_drawer);
		setSupportActionBar(mToolbar);
		setTitle(R.string.app_title);
		
		setListeners();
		
		// Runs after the views are found, so the banner can attach to mAdPlaceholder.
		init();
		
		Bundle extras = getIntent().getExtras();
		// Widget-refresh launches stop here, skipping the rating prompt and the consent lookup.
		if (extras != null && extras.containsKey(UPDATE_WIDGETS)) {
			Utils.updateAllWidgets(this);
			Toast.makeText(this, R.string.widgets_updated, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Only on a fresh start, so rotation or other recreation does not count down the rating
		// prompt.
		if (savedInstanceState == null) {
			checkRate();
		}
		if (!PrefManager.getInstance().isPro()) {
			ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
				@Override
				public void onConsentInfoUpdated(ConsentStatus consentStatus) {
					// In the EEA or at an unknown location, an undecided status opens the GDPR
					// dialog and any other status is applied; elsewhere personalized ads are
					// assumed.
					boolean isUnderEeaOrUnknown = ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown();
					if (isUnderEeaOrUnknown) {
						PrefManager.getInstance().setUnderEEA(true);
						if (consentStatus == ConsentStatus.UNKNOWN) {
							showGDPRrequest();
						} else {
							applyConsentPersonalized(consentStatus == ConsentStatus.PERSONALIZED);
						}
					} else {
						PrefManager.getInstance().setUnderEEA(false);
						applyConsentPersonalized(true);
					}
				}

				@Override
				public void onFailedToUpdateConsentInfo(String errorDescription) {
					// On failure only a toast is shown and the stored consent preference stays as
					// it was.
					Toast.makeText(MainActivity.this, getString(R.string.couldnt_update_consent_status, errorDescription), Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-applied on each resume so a purchase made on another screen also hides the upgrade
		// views and banner here.
		if (PrefManager.getInstance().isPro()) {
			onUpgradedToPro();
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// The drawer icon acts as a shortcut to the settings screen.
				mSettings.performClick();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	protected void init()
	{
		super.init();
	}
	
	
	@Override
	protected ViewGroup getAdPlaceholder()
	{
		return mAdPlaceholder;
	}
	
	
	@Override
	protected void onUpgradedToPro()
	{
		super.onUpgradedToPro();
		mGetPro.setVisibility(View.GONE);
		mBannerPro.setVisibility(View.GONE);
	}


	private void setListeners()
	{
		findViewById(R.id.appearance).setOnClickListener(v -> showAppearance());
		mSettings.setOnClickListener(v -> showSettings());
		mGetPro.setOnClickListener(v -> upgradeToPro());
		mBannerPro.setOnClickListener(v -> upgradeToPro());
		
		findViewById(R.id.btnMore).setOnClickListener(v -> Utils.openMarketDev(this, "0000000000000000000"));
		
		findViewById(R.id.ivBanner1).setOnClickListener(v -> Utils.openMarketApp(this, "com.pririrex.radpack"));
		findViewById(R.id.ivBanner2).setOnClickListener(v -> Utils.openMarketApp(this, "com.pririrex.lines"));
		findViewById(R.id.ivBanner3).setOnClickListener(v -> Utils.openMarketApp(this, "com.pririrex.linesdark"));
		findViewById(R.id.ivBanner4).setOnClickListener(v -> Utils.openMarketApp(this, "com.pririrex.piptecgreen"));
		findViewById(R.id.ivBanner5).setOnClickListener(v -> Utils.openMarketApp(this, "com.pririrex.flight"));
		findViewById(R.id.ivBanner6).setOnClickListener(v -> Utils.openMarketApp(this, "com.pririrex.darkflight"));
		findViewById(R.id.ivBanner7).setOnClickListener(v -> Utils.openMarketApp(this, "com.pririrex.themecraft"));
		findViewById(R.id.ivBanner8).setOnClickListener(v -> Utils.openMarketApp(this, "com.pririrex.materialthings"));
		findViewById(R.id.ivBanner9).setOnClickListener(v -> Utils.openMarketApp(this, "com.pririrex.lightvoid"));
		findViewById(R.id.ivBanner10).setOnClickListener(v -> Utils.openMarketApp(this, "com.pririrex.darkvoid"));
	}
	
	
	private void showAppearance()
	{
		Intent intent = new Intent(this, AppearanceActivity.class);
		startActivity(intent);
	}
	
	
	private void showSettings()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
}
