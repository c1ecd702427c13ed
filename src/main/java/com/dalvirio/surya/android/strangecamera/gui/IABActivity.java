/*
 * An in-app purchase screen that shows a display-only list of three feature rows, a purchase
 * button and, on some devices, a button that opens a web page. Each onResume writes the current
 * purchase state of the "filters" SKU to PreferenceStore and queries that SKU's details through
 * BillingManager's client. A click on the purchase button reads the SKU details that
 * BillingManager holds at that moment. From those details it builds flow parameters, checks what
 * the client supports, asks for a buy bundle and starts ProxyBillingActivity with its
 * PendingIntent. Every non-zero result code ends in the click handler's onPurchaseFailure, which
 * logs the code and shows it.
 */
package com.dalvirio.surya.android.strangecamera.gui;

import app.settings.PreferenceStore;
import app.ads.consent.BillingManager;
import app.ads.consent.SkuDetailsListener;
import app.ui.dialog.DebugLog;
import app.util.DeviceUtils;
import a.b.a.a.c_2;
import a.b.a.a.d_2;
import a.b.a.a.e0;
import a.b.a.a.f0;
import a.b.a.a.f_2;
import a.b.a.a.g_2;
import a.b.a.a.k_2;
import a.b.a.a.n;
import a.b.a.a.s;
import a.b.a.a.u;
import a.b.a.a.x;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProxyBillingActivity;
import a.b.a.a.SkuDetails;
import a.b.a.a.zza;
import com.dalvirio.surya.android.strangecamera.R;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class IABActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Failure code reported when BillingManager has no SKU details cached at click time.
	 */
	public static final int DEFAULT_VALUE = 0;
	
	/**
	 * Set in onCreate; onClick matches it by reference, not by id.
	 */
	public Button purchaseButton;
	
	/**
	 * Inflates iab_rows for each FilterItem, fills the title, description and icon views, and
	 * reuses recycled row views.
	 */
	public static class FilterAdapter extends ArrayAdapter<FilterItem> {
		public LayoutInflater inflater;
		public FilterAdapter(Context context) {
			super(context, 0);
			inflater = LayoutInflater.from(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.iab_rows, parent, false);
			}
			FilterItem item = getItem(position);
			TextView titleLabel = convertView.findViewById(R.id.titleLabel);
			titleLabel.setText(item.title);
			TextView descriptionLabel = convertView.findViewById(R.id.descriptionLabel);
			descriptionLabel.setText(item.description);
			ImageView iconImageView = convertView.findViewById(R.id.iconImageView);
			iconImageView.setImageResource(item.iconRes);
			return convertView;
		}
		@Override
		public boolean isEnabled(int position) {
			// Every row reports itself disabled, so list items react to no taps or selection.
			return false;
		}
	}
	/**
	 * The purchase callback of this screen: the billing manager reports a failed purchase through
	 * onPurchaseFailed, and a bought SKU is stored for outer's application.
	 */
	public abstract static class PurchaseHandler implements BillingManager.PurchaseCallback {
		public final IABActivity outer;
		public PurchaseHandler(IABActivity outer) {
			this.outer = outer;
		}
		/**
		 * Forwards the int reason to onPurchaseFailure, which the anonymous handler in onClick
		 * implements with an Integer parameter.
		 */
		public void onPurchaseFailed(int reason) {
			onPurchaseFailure(reason);
		}
	}
	/** The SKU details callback of this screen; SkuDetailsListener shows the details on outer. */
	public static class SkuDetailsHandler implements BillingManager.SkuCallback {
		public final IABActivity outer;
		public SkuDetailsHandler(IABActivity outer) {
			this.outer = outer;
		}
	}
	/**
	 * Plain holder for one row; iconRes is a drawable resource id.
	 */
	public static class FilterItem {
		public String title;
		public String description;
		public int iconRes;
		public FilterItem(String t, String d, int res) {
			title = t;
			description = d;
			iconRes = res;
		}
	}
	@Override
	public void onClick(View view) {
		if (view == purchaseButton) {
			BillingManager billingManager = BillingManager.getInstance();
			// Logs and shows "name:code", where the name comes from errorCodeName; for example,
			// reason 7 is shown as that code's name followed by ":7".
			BillingManager.PurchaseCallback callback = new PurchaseHandler(this) {
				@Override
				public void onPurchaseFailure(Integer reason) {
					String errorCode = BillingManager.errorCodeName(reason);
					String message = errorCode + ":" + reason;
					DebugLog.warn("onPurchaseFailure:" + message);
					DeviceUtils.showMessage(IABActivity.this, message);
				}
			};
			// Without cached details the client is never touched, and the failure is reported at
			// once with DEFAULT_VALUE.
			if(billingManager.skuDetails == null) {
				int ret =  DEFAULT_VALUE;
				callback.onPurchaseFailure(ret);
			} else {
				// Launch the billing flow for the cached SKU details
				SkuDetails skuDetails = billingManager.skuDetails;
				billingManager.purchaseCallback = callback;
				ArrayList<SkuDetails> skuList = new ArrayList<>();
				skuList.add(skuDetails);
				if (skuList.isEmpty()) {
					throw new IllegalArgumentException("SkuDetails must be provided.");
				}
				int size = skuList.size();
				for (int i = 0; i < size; i++) {
					if (skuList.get(i) == null) {
						throw new IllegalArgumentException("SKU cannot be null.");
					}
				}
				if (skuList.size() > 1) {
					SkuDetails first = skuList.get(0);
					String firstType = first.b();
					int typeCount = skuList.size();
					for (int i = 0; i < typeCount; i++) {
						SkuDetails other = skuList.get(i);
						if (!firstType.equals("play_pass_subs") && !other.b().equals("play_pass_subs")
								&& !firstType.equals(other.b())) {
							throw new IllegalArgumentException("SKUs should have the same type.");
						}
					}
					String firstPackage = first.c();
					int packageCount = skuList.size();
					for (int i = 0; i < packageCount; i++) {
						SkuDetails other = skuList.get(i);
						if (!firstType.equals("play_pass_subs") && !other.b().equals("play_pass_subs")
								&& !firstPackage.equals(other.c())) {
							throw new IllegalArgumentException("All SKUs must have the same package name.");
						}
					}
				}
				// Flag a becomes true when the first SKU's c() value is non-empty; later that
				// value is sent as skuPackageName, and the flag counts as an extra parameter in
				// the capability check.
				f_2 flowParams = new f_2();
				flowParams.a = !skuList.get(0).c().isEmpty();
				flowParams.b = null;
				flowParams.e = null;
				flowParams.c = null;
				flowParams.d = null;
				flowParams.f = 0;
				flowParams.g = skuList;
				flowParams.h = false;
				d_2 client = (d_2) billingManager.billingClient;
				g_2 result;
				launchFlow: {
					// If client.a() is false, the purchase update listener receives s.l with a
					// null list, and the same value becomes the result.
					if (!client.a()) {
						result = s.l;
						((BillingManager.PurchaseUpdateListener) client.d.b.a).a(result, null);
					} else {
						ArrayList flowSkus = new ArrayList<>();
						flowSkus.addAll(flowParams.g);
						SkuDetails details = (SkuDetails) flowSkus.get(0);
						String skuType = details.b();
						// The capability checks run in this order: subscriptions, old SKU, extra
						// parameters, multi-item. The first one that fails sends its own result
						// object to the purchase update listener, and no request is made.
						if (skuType.equals("subs") && !client.h) {
							zza.zzb("BillingClient", "Current client doesn't support subscriptions.");
							result = s.n;
							((BillingManager.PurchaseUpdateListener) client.d.b.a).a(result, null);
						} else {
							String oldSku = flowParams.c;
							if (oldSku != null && !client.i) {
								zza.zzb("BillingClient", "Current client doesn't support subscriptions update.");
								result = s.o;
								((BillingManager.PurchaseUpdateListener) client.d.b.a).a(result, null);
							} else if ((flowParams.h || flowParams.b != null || flowParams.e != null
									|| flowParams.f != 0 || flowParams.a) && !client.k) {
								zza.zzb("BillingClient", "Current client doesn't support extra params for buy intent.");
								result = s.g;
								((BillingManager.PurchaseUpdateListener) client.d.b.a).a(result, null);
							} else if (flowSkus.size() > 1 && !client.p) {
								zza.zzb("BillingClient", "Current client doesn't support multi-item purchases.");
								result = s.p;
								((BillingManager.PurchaseUpdateListener) client.d.b.a).a(result, null);
							} else {
								// Builds a comma-separated list of the SKUs' string forms, such as
								// "A, B" for two SKUs; it is used only in log messages.
								String skuNames = "";
								for (int i = 0; i < flowSkus.size(); i++) {
									String prefix = String.valueOf(skuNames);
									String skuText = String.valueOf(flowSkus.get(i));
									skuNames = new StringBuilder(prefix.length() + skuText.length())
											.append(prefix).append(skuText).toString();
									if (i < flowSkus.size() - 1) {
										skuNames = String.valueOf(skuNames).concat(", ");
									}
								}
								int namesLength = String.valueOf(skuNames).length();
								int typeLength = skuType.length();
								// The capacity of 41 equals the fixed text: 28 characters of
								// "Constructing buy intent for " plus 13 of ", item type: ".
								zza.zza("BillingClient",
										new StringBuilder(namesLength + 41 + typeLength)
										.append("Constructing buy intent for ").append(skuNames)
										.append(", item type: ").append(skuType).toString());
								Future future;
								// With client.k, extra data goes in a Bundle for task e0;
								// otherwise f0 runs if an old SKU is set, and k_2 runs if not.
								if (client.k) {
									Bundle extraParams = zza.zzg(flowParams, client.l, client.q, client.b);
									ArrayList<String> detailsTokens = new ArrayList<>();
									ArrayList<String> offerIdTokens = new ArrayList<>();
									ArrayList<String> offerIds = new ArrayList<>();
									ArrayList<Integer> offerTypes = new ArrayList<>();
									int skuCount = flowSkus.size();
									boolean hasOfferIdToken = false;
									boolean hasOfferId = false;
									boolean hasOfferType = false;
									// Adds one entry per SKU to each list, empty values included,
									// so list index i matches SKU i. Each flag turns true if any
									// SKU has a non-empty value.
									for (int i = 0; i < skuCount; i++) {
										SkuDetails item = (SkuDetails) flowSkus.get(i);
										if (!item.b.optString("skuDetailsToken").isEmpty()) {
											detailsTokens.add(item.b.optString("skuDetailsToken"));
										}
										String originalJson = item.a;
										String offerIdToken = "";
										// offer_id_token is read from the raw JSON string item.a;
										// if parsing fails, the token stays empty and the loop
										// goes on.
										try {
											offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
										} catch (JSONException e) {}
										String offerId = item.b.optString("offer_id");
										int offerType = item.b.optInt("offer_type");
										offerIdTokens.add(offerIdToken);
										hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
										offerIds.add(offerId);
										hasOfferId |= !TextUtils.isEmpty(offerId);
										offerTypes.add(Integer.valueOf(offerType));
										hasOfferType |= offerType != 0;
									}
									if (!detailsTokens.isEmpty()) {
										extraParams.putStringArrayList("skuDetailsTokens", detailsTokens);
									}
									if (hasOfferIdToken) {
										// A SKU with an offer id token aborts with s.h if client.n
										// is false, before any request is sent.
										if (!client.n) {
											result = s.h;
											((BillingManager.PurchaseUpdateListener) client.d.b.a).a(result, null);
											break launchFlow;
										}
										extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
									}
									if (hasOfferId) {
										extraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
									}
									if (hasOfferType) {
										extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
									}
									boolean hasPackageName;
									if (!TextUtils.isEmpty(details.c())) {
										extraParams.putString("skuPackageName", details.c());
										hasPackageName = true;
									} else {
										hasPackageName = false;
									}
									if (!TextUtils.isEmpty(null)) {
										extraParams.putString("accountName", null);
									}
									// Index 0 goes to the task as details, so only SKUs from index
									// 1 on are listed as additional.
									if (flowSkus.size() > 1) {
										ArrayList<String> additionalSkus = new ArrayList<>(flowSkus.size() - 1);
										ArrayList<String> additionalSkuTypes = new ArrayList<>(flowSkus.size() - 1);
										for (int i = 1; i < flowSkus.size(); i++) {
											additionalSkus.add(((SkuDetails) flowSkus.get(i)).a());
											additionalSkuTypes.add(((SkuDetails) flowSkus.get(i)).b());
										}
										extraParams.putStringArrayList("additionalSkus", additionalSkus);
										extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
									}
									// PROXY_PACKAGE is read from the intent that started this
									// activity. If that package isn't installed, its version is
									// recorded as the literal "package not found".
									if (!TextUtils.isEmpty(getIntent().getStringExtra("PROXY_PACKAGE"))) {
										String proxyPackage = getIntent().getStringExtra("PROXY_PACKAGE");
										extraParams.putString("proxyPackage", proxyPackage);
										try {
											extraParams.putString("proxyPackageVersion",
													client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
										} catch (PackageManager.NameNotFoundException e) {
											extraParams.putString("proxyPackageVersion", "package not found");
										}
									}
									// Chooses 15 if client.o is set and a package name was added,
									// else 9 if client.l is set, else 7 if flowParams.h is set,
									// else 6. For example, client.o set, no package name and
									// client.l unset gives 7 or 6, depending on h.
									int apiVersion = client.o && hasPackageName ? 15 : client.l ? 9 : flowParams.h ? 7 : 6;
									// The task is submitted with a 5000 ms limit, and get below
									// also waits up to 5000 ms. Because onClick runs on the main
									// thread, the UI waits too.
									future = client.e(new e0(client, apiVersion, details, skuType, flowParams, extraParams), 5000L, null);
								} else {
									future = oldSku != null ? client.e(new f0(client, flowParams, details), 5000L, null)
											: client.e(new k_2(client, details, skuType), 5000L, null);
								}
								try {
									Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
									int responseCode = zza.zzd(response, "BillingClient");
									zza.zze(response, "BillingClient");
									// A non-zero response code is wrapped in a new g_2, passed to
									// client.d and kept as the result, so the callback below also
									// receives it.
									if (responseCode != 0) {
										zza.zzb("BillingClient",
												new StringBuilder(52)
												.append("Unable to buy item, Error response code: ").append(responseCode)
												.toString());
										result = new g_2();
										result.a = responseCode;
										client.d(result);
										break launchFlow;
									}
									// The buy flow is shown by ProxyBillingActivity, which gets
									// the response's PendingIntent under the extra "BUY_INTENT".
									Intent intent = new Intent(this, ProxyBillingActivity.class);
									intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
									startActivity(intent);
								} catch (TimeoutException | CancellationException e) {
									int nameLength = String.valueOf(skuNames).length();
									zza.zzb("BillingClient",
											new StringBuilder(nameLength + 68)
											.append("Time out while launching billing flow: ; for sku: ").append(skuNames)
											.append("; try to reconnect").toString());
									result = s.m;
									((BillingManager.PurchaseUpdateListener) client.d.b.a).a(result, null);
									break launchFlow;
								} catch (Exception e) {
									int nameLength = String.valueOf(skuNames).length();
									zza.zzb("BillingClient",
											new StringBuilder(nameLength + 69)
											.append("Exception while launching billing flow: ; for sku: ").append(skuNames)
											.append("; try to reconnect").toString());
									result = s.l;
									((BillingManager.PurchaseUpdateListener) client.d.b.a).a(result, null);
									break launchFlow;
								}
								result = s.k;
							}
						}
					}
				}
				// Any non-zero code, whether from a capability check, the response or an
				// exception, reaches onPurchaseFailure; zero ends the click silently.
				int resultCode = result.a;
				if (resultCode != 0) {
					callback.onPurchaseFailure(resultCode);
				}
			}
		} else if(view.getId() == R.id.auButton) {
			// Opens the app's detail page in whatever activity handles ACTION_VIEW for the URI.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pass.auone.jp/app/detail?app_id=YOUR_APP_ID"));
			startActivity(browserIntent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar, so the styling is
		// skipped then.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_colorPrimary)));
			actionBar.setElevation((float)0.0);
		}
		setContentView(R.layout.activity_iab);
		purchaseButton = findViewById(R.id.purchaseButton);
		purchaseButton.setOnClickListener(this);
		// The adapter gets the application context, which is used only to get the LayoutInflater.
		ArrayAdapter<FilterItem> adapter = new FilterAdapter(getApplicationContext());
		// Three rows are added, all with the same icon.
		adapter.add(new FilterItem(
				getString(R.string.iab_allfilter_title),
				getString(R.string.iab_allfilter_desc),
				R.drawable.ic_ok100));
		adapter.add(new FilterItem(
				getString(R.string.iab_ads_title),
				getString(R.string.iab_ads_desc),
				R.drawable.ic_ok100));
		adapter.add(new FilterItem(
				getString(R.string.iab_watermark_title),
				getString(R.string.iab_watermark_desc),
				R.drawable.ic_ok100));
		ListView listview = findViewById(R.id.listview);
		listview.setAdapter(adapter);
		// The au button gets a listener only when Build.BRAND contains the checked string; on
		// other devices it is removed from the layout.
		if(Build.BRAND.contains("KDDI")) {
			findViewById(R.id.auButton).setOnClickListener(this);
		} else {
			findViewById(R.id.auButton).setVisibility(View.GONE);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BillingManager billingManager = BillingManager.getInstance();
		// Runs on every resume, so the stored flag is overwritten with the latest restore result,
		// false included.
		boolean purchased = billingManager.restorePurchases(this, "filters");
		PreferenceStore.setSkuPurchased(this, "filters", purchased);
		// Empty anonymous subclass; its behaviour comes from SkuDetailsHandler.
		BillingManager.SkuCallback callback =  new SkuDetailsHandler(this) {
		};
		// Query the in-app SKU details for the filters item
		Objects.requireNonNull(billingManager);
		ArrayList<String> skus = new ArrayList<>();
		skus.add("filters");
		ArrayList<String> skuList = new ArrayList<>(skus);
		c_2 billingClient = billingManager.billingClient;
		SkuDetailsListener listener = new SkuDetailsListener(billingManager, callback);
		d_2 client = (d_2) billingClient;
		// If client.a() is false, the listener at once receives s.l and a null list, and no query
		// is made.
		if (!client.a()) {
			listener.a(s.l, null);
		} else if (TextUtils.isEmpty("inapp")) {
			zza.zzb("BillingClient", "Please fix the input params. SKU type can't be empty.");
			listener.a(s.f, null);
		} else {
			ArrayList skuParams = new ArrayList<>();
			// An empty SKU string throws IllegalArgumentException; each SKU is wrapped in a u
			// before the query.
			for (String sku : skuList) {
				if (TextUtils.isEmpty(sku)) {
					throw new IllegalArgumentException("SKU must be set.");
				}
				skuParams.add(new u(sku));
			}
			// The query is submitted with a 30000 ms limit and x(listener) as the third argument.
			// If e returns null, the listener is called with client.b() instead.
			if (client.e(new n(client, "inapp", skuParams, listener), 30000L, new x(listener)) == null) {
				listener.a(client.b(), null);
			}
		}
	}
}
