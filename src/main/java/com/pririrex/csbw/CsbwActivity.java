/*
 * Base activity for the app's screens: it keeps the UI locale in sync, runs in-app billing for the
 * single pro product, shows and hides an ad banner, and records the user's ad-personalization
 * consent. Subclasses call init() from onCreate after their views exist and supply an ad container
 * through getAdPlaceholder(); onDestroy tears billing and the banner down again through deInit().
 * A purchase or restore marks the user pro and calls onUpgradedToPro(), which removes the banner.
 * Consent chosen in the GDPR dialog arrives in onConsentInfoUpdate, then applyConsentPersonalized
 * reloads the banner with or without the non-personalized flag. Dialog helpers and a
 * version-dependent check for access to the user data directory are also shared here.
 */
package com.pririrex.csbw;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.pririrex.csbw.billing.BillingManager;
import com.pririrex.csbw.classes.Defaults;
import com.pririrex.csbw.classes.Permissions;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.Versions;
import com.pririrex.csbw.dialogs.ConfirmationDialog;
import com.pririrex.csbw.dialogs.MessageDialog;

import java.io.Serializable;
import java.util.List;

public abstract class CsbwActivity
	extends AppCompatActivity
	implements ConfirmationDialog.ConfirmationDialogListenerExt,
	GDPR.IGDPRCallback
{
	private static final String TAG = CsbwActivity.class.getSimpleName();
	private static final String SKU_PRO = "csbw_pro";
	
	/**
	 * Request code for the rating prompt; the three confirmation callbacks act only on this code,
	 * so other prompts pass through them untouched.
	 */
	private static final int RATE_POPUP             = 10002;

	
	/**
	 * True between onResume and onPause; showGDPRrequest reads it to defer the consent dialog
	 * while the activity is not in the foreground.
	 */
	private boolean mIsVisible;
	
	/**
	 * Container supplied by the subclass during init(); stays null when the screen has no banner
	 * slot or the user is already pro.
	 */
	private ViewGroup mAdPlaceholder;
	private AdView mAdView;
	
	private BillingManager mBillingManager;
	
	/**
	 * Set when a consent dialog was requested while hidden; onResume shows it once and clears the
	 * flag.
	 */
	private boolean mShouldShowGDPRrequest;
	
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// When the saved language differs from the context's locale the activity is rebuilt so
		// attachBaseContext applies it; returning skips the rest because this instance is about to
		// be replaced.
		if (Utils.shouldUpdateLocale(this)) {
			recreate();
			return;
		}
		
		mIsVisible = true;
		if (mAdView != null) {
			mAdView.resume();
		}
		
		// mIsVisible is already true at this point, so showGDPRrequest shows the dialog instead of
		// deferring it again.
		if (mShouldShowGDPRrequest) {
			showGDPRrequest();
			mShouldShowGDPRrequest = false;
		}
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mIsVisible = false;
		if (mAdView != null) {
			mAdView.pause();
		}
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		deInit();
	}
	
	
	@Override
	protected void attachBaseContext(Context base)
	{
		// Each screen is built on a context wrapped with the app's chosen locale, so resources
		// resolve in that language.
		super.attachBaseContext(Utils.updateLocale(base));
	}
	
	
	@Override
	public void onConfirmationDialogOk(int requestCode, Object object)
	{
		if (requestCode == RATE_POPUP) {
			Utils.openMarketApp(this, "com.pririrex.csbw");
			// -1 stops checkRate from ever prompting again, because it is neither decremented nor
			// equal to zero.
			PrefManager.getInstance().setRatePopupCounter(-1);
		}
	}
	
	
	@Override
	public void onConfirmationDialogCancel(int requestCode, Object object)
	{
		if (requestCode == RATE_POPUP) {
			PrefManager.getInstance().setRatePopupCounter(-1);
		}
	}
	
	
	@Override
	public void onConfirmationDialogNeutral(int requestCode, Object object)
	{
		if (requestCode == RATE_POPUP) {
			// Not now restarts the countdown, so the prompt returns after that many further fresh
			// launches.
			PrefManager.getInstance().setRatePopupCounter(Defaults.RATE_POPUP_COUNTER);
		}
	}

	/**
	 * Stores a changed GDPR consent for the ads SDK and applies it to the banner
	 */
	@Override
	public void onConsentInfoUpdate(
		GDPRConsentState consentState,
		boolean consentChanged)
	{
		// Nothing is stored when the user confirms the same choice again.
		if (!consentChanged) return;
		boolean consentPersonalized =
			consentState.getConsent() == GDPRConsent.PERSONAL_CONSENT;
		// Any consent other than personal consent, including none, is recorded as
		// non-personalized.
		ConsentInformation.getInstance(this).setConsentStatus(consentPersonalized ?
			ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
		applyConsentPersonalized(consentPersonalized);
	}
	
	
	public void upgradeToPro()
	{
		// Purchase starts only with a live billing connection; a missing connection and a refused
		// flow show the same error toast.
		if (mBillingManager.isServiceConnected()) {
			if (!mBillingManager.initiatePurchaseFlow(SKU_PRO)) {
				Toast.makeText(this, R.string.iab_exception, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.iab_exception, Toast.LENGTH_LONG).show();
		}
	}
	
	
	public void showGDPRrequest()
	{
		// A request made while in the background, such as from an asynchronous consent callback,
		// is parked here and replayed by onResume.
		if (!mIsVisible) {
			mShouldShowGDPRrequest = true;
			return;
		}
		
		GDPRSetup gdprSetup = new GDPRSetup(GDPRDefinitions.ADMOB);
		gdprSetup.withPrivacyPolicy(getString(R.string.privacy_url));
		gdprSetup.withForceSelection(true);
		// The chosen consent comes back through onConsentInfoUpdate, since this activity is passed
		// as the callback.
		GDPR.getInstance().showDialog(this, gdprSetup,
			GDPRLocation.IN_EAA_OR_UNKNOWN);
	}

	
	public void showMessageDialog(String message)
	{
		MessageDialog dialog = new MessageDialog();
		Bundle args = new Bundle();
		args.putString(MessageDialog.MESSAGE, message);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), null);
	}
	
	
	public boolean isUsersDataDirectoryAvailable()
	{
		// From Android Q the app works through a user-picked document tree, so availability means
		// the stored tree URI still has a persisted grant.
		if (Versions.isQ()) {
			String directory = PrefManager.getInstance().getUsersDataDirectory();
			if (TextUtils.isEmpty(directory)) return false;
			List<UriPermission> permissions =
				getContentResolver().getPersistedUriPermissions();
			for (UriPermission permission : permissions) {
				// Matching is on the URI string ignoring case, and a grant counts only with both
				// read and write access.
				if (directory.equalsIgnoreCase(permission.getUri().toString()) &&
					permission.isReadPermission() &&
					permission.isWritePermission()) {
					return true;
				}
			}
			return false;
		} else if (Versions.isMarshmallow()) {
			// From Marshmallow up to before Q the runtime storage permissions decide.
			return Permissions.canSaveLoad(this);
		} else {
			// Older versions report the directory as available without any check.
			return true;
		}
	}
	
	
	protected void requestUsersDirectory(int requestCode)
	{
		// Below Marshmallow neither branch runs, so no result callback follows for the request
		// code.
		if (Versions.isQ()) {
			chooseDirectoryForUserData(requestCode);
		} else if (Versions.isMarshmallow()) {
			requestPermissions(Permissions.SAVE_LOAD_PERMISSIONS, requestCode);
		}
	}

	
	protected void chooseDirectoryForUserData(int requestCode)
	{
		Toast.makeText(this, R.string.choose_users_data_directory, Toast.LENGTH_LONG).show();
		
		// The picked tree returns in onActivityResult under the same request code, where a
		// subclass must persist the grant for isUsersDataDirectoryAvailable to see it.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
			Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, requestCode);
	}
	
	
	protected void init()
	{
		// The billing manager is created once per activity instance; calling init() again only
		// repeats the ad setup.
		if (mBillingManager == null) {
			mBillingManager = new BillingManager(this, new String[] {SKU_PRO},
				new BillingManager.SimpleCallback()
				{
					@Override
					public void onProductPurchased(String productId)
					{
						// Callbacks that arrive after deInit() has released billing are ignored.
						if (mBillingManager == null) return;
						// The product ID is compared ignoring case; a purchase of any other ID
						// clears the pro flag.
						if (productId.equalsIgnoreCase(SKU_PRO)) {
							PrefManager.getInstance().setPro(true);
							onUpgradedToPro();
						} else {
							PrefManager.getInstance().setPro(false);
						}
					}
					
					
					@Override
					public void onPurchasesRestored()
					{
						if (mBillingManager == null) return;
						// Restore decides from the restored purchases, so a missing pro purchase
						// turns a previously pro user back to non-pro.
						if (mBillingManager.isPurchased(SKU_PRO)) {
							PrefManager.getInstance().setPro(true);
							onUpgradedToPro();
						} else {
							PrefManager.getInstance().setPro(false);
						}
					}
				});
			mBillingManager.init();
		}
		// Pro users get no ad SDK initialization and no banner.
		if (!PrefManager.getInstance().isPro()) {
			MobileAds.initialize(getApplicationContext(), initializationStatus -> {});
			mAdPlaceholder = getAdPlaceholder();
			// Screens returning null from getAdPlaceholder get no banner.
			if (mAdPlaceholder != null) {
				activateBanner();
			}
		}
	}
	
	
	protected void deInit()
	{
		// Release errors are only logged so teardown continues and the reference is still cleared.
		try {
			if (mBillingManager != null) {
				mBillingManager.release();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception with BillingLibrary", e);
		}
		// Clearing the reference also makes late billing callbacks return early.
		mBillingManager = null;
		if (mAdPlaceholder != null) {
			deactivateBanner();
		}
	}
	
	
	protected void checkRate()
	{
		// Counter rules: a positive value counts down on each call, 0 means prompt, -1 means
		// never. Example: a stored 1 becomes 0 and the prompt shows; a stored 0 is not
		// decremented, so the prompt shows on every call until answered; -1 stays -1 and nothing
		// shows.
		int counter = PrefManager.getInstance().getRatePopupCounter();
		if (counter > 0) {
			PrefManager.getInstance().setRatePopupCounter(--counter);
		}
		
		if (counter == 0) {
			// Button order is ok, neutral, cancel: not now is the neutral button and restarts the
			// countdown, never is cancel and stores -1.
			showConfirmationDialog(
				RATE_POPUP,
				getString(R.string.rate_message),
				getString(android.R.string.yes),
				getString(R.string.not_now),
				getString(R.string.never));
		}
	}
	
	
	/**
	 * Default has no ad slot; subclasses return their container, which must already be looked up
	 * before init() calls this.
	 */
	protected ViewGroup getAdPlaceholder()
	{
		return null;
	}
	
	
	/**
	 * Drops the banner and refreshes all widgets through Utils; subclasses extend it to hide their
	 * upgrade controls.
	 */
	protected void onUpgradedToPro()
	{
		if (mAdPlaceholder != null) {
			deactivateBanner();
		}
		Utils.updateAllWidgets(this);
	}
	
	
	protected void applyConsentPersonalized(boolean consentPersonalized)
	{
		// The banner reloads only when the stored preference actually changes, so repeated results
		// with the same value make no new ad request.
		if (consentPersonalized != PrefManager.getInstance().getConsentPersonalized()) {
			PrefManager.getInstance().setConsentPersonalized(consentPersonalized);
			loadBanner();
		}
	}
	
	
	/**
	 * Left empty; the consent dialog is opened explicitly through showGDPRrequest.
	 */
	@Override
	public void onConsentNeedsToBeRequested(GDPRPreperationData data)
	{
	}
	
	
	protected boolean isVisible()
	{
		return mIsVisible;
	}
	
	
	private void activateBanner()
	{
		// A second call replaces the old view instead of stacking two banners in the container.
		if (mAdView != null) {
			deactivateBanner();
		}
		
		mAdView = new AdView(this);
		mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		mAdView.setAdSize(AdSize.BANNER);
		
		mAdView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				// The container is made visible only once an ad has actually loaded.
				mAdPlaceholder.setVisibility(View.VISIBLE);
			}
		});
		mAdPlaceholder.addView(mAdView);
		loadBanner();
	}
	
	
	private void loadBanner()
	{
		// Consent can change before any banner exists; the stored value is then used when
		// activateBanner loads.
		if (mAdView == null) return;
		Bundle extras = new Bundle();
		if (!PrefManager.getInstance().getConsentPersonalized()) {
			// The AdMob npa extra requests non-personalized ads whenever personalized consent is
			// not stored.
			extras.putString("npa", "1");
		}

		AdRequest request = new AdRequest.Builder()
			.addNetworkExtrasBundle(AdMobAdapter.class, extras)
			.build();
		mAdView.loadAd(request);
	}
	
	
	private void deactivateBanner()
	{
		// Destroying the view releases the ad; the container is then emptied and collapsed so no
		// blank slot remains.
		if (mAdView != null) {
			mAdView.destroy();
		}
		
		mAdView = null;
		if (mAdPlaceholder != null) {
			mAdPlaceholder.removeAllViews();
			mAdPlaceholder.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * The request code travels in the dialog arguments so the confirmation callbacks can tell
	 * which prompt answered.
	 */
	public void showConfirmationDialog(int requestCode, String message, String okText)
	{
		ConfirmationDialog dialog = new ConfirmationDialog();
		Bundle args = new Bundle();
		args.putInt(ConfirmationDialog.REQUEST_CODE, requestCode);
		args.putString(ConfirmationDialog.MESSAGE, message);
		args.putString(ConfirmationDialog.OK_TEXT, okText);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), null);
	}
	
	
	public void showConfirmationDialog(
		int requestCode,
		String message,
		String okText,
		Serializable object)
	{
		ConfirmationDialog dialog = new ConfirmationDialog();
		Bundle args = new Bundle();
		args.putInt(ConfirmationDialog.REQUEST_CODE, requestCode);
		args.putString(ConfirmationDialog.MESSAGE, message);
		args.putString(ConfirmationDialog.OK_TEXT, okText);
		// Unlike the three-argument overload, this also stores a Serializable payload under
		// OBJECT.
		args.putSerializable(ConfirmationDialog.OBJECT, object);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), null);
	}
	
	
	/**
	 * Three-button variant used by the rating prompt; the neutral label comes before the cancel
	 * label in the parameters.
	 */
	private void showConfirmationDialog(
		int requestCode,
		String message,
		String okText,
		String neutralText,
		String cancelText)
	{
		ConfirmationDialog dialog = new ConfirmationDialog();
		Bundle args = new Bundle();
		args.putInt(ConfirmationDialog.REQUEST_CODE, requestCode);
		args.putString(ConfirmationDialog.MESSAGE, message);
		args.putString(ConfirmationDialog.OK_TEXT, okText);
		args.putString(ConfirmationDialog.CANCEL_TEXT, cancelText);
		args.putString(ConfirmationDialog.NEUTRAL_TEXT, neutralText);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), null);
	}
}
