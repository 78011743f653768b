/*
 * Bridges the game's platform hooks from MyNativeActivity to Google Play services: Play Games for
 * scores, achievements and their screens, in-app billing for purchases and prices, AdMob
 * interstitials, and Adjust for lifecycle and event tracking. On creation it builds a GameHelper
 * and starts billing setup, and only a successful setup stores the IabHelper, which then replays
 * owned purchases. The billing code checks that field for null before using it. Leaderboard and
 * achievement screens use a small state machine: a request made while signed out records which
 * screen to open and starts sign-in, and onSignInSucceeded opens it. Prices are cached in
 * m_knownSkus after the first query, and m_purchasing, guarded by m_lock, reports whether a
 * purchase flow is open.
 */
package com.ixberen.grandpa;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.vending.expansion.downloader.Helpers;
import com.ixberen.billing.IabHelper;
import com.ixberen.billing.IabResult;
import com.ixberen.billing.Inventory;
import com.ixberen.billing.Purchase;
import com.ixberen.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyNativeActivityGoogle extends MyNativeActivity 
	implements
        GameHelper.GameHelperListener {
	/**
	 * Request codes for startActivityForResult and launchPurchaseFlow. onActivityResult lets the
	 * billing helper claim a result first, and results it declines go on to the base activity and
	 * the GameHelper.
	 */
	private static final int REQUEST_LEADERBOARD = 1978;
	private static final int REQUEST_ACHIEVEMENTS = 2978;
	private static final int REQUEST_PURCHASE = 7978;

	private GameHelper m_googleHelper;
	private IabHelper m_purchaseHelper;

	/**
	 * Monitor for m_purchasing: after construction, each read and write of that flag happens in a
	 * block synchronized on this object.
	 */
	private Object	m_lock = new Object();
	/**
	 * Price cache keyed by SKU. Its values are the formatted price strings from
	 * SkuDetails.getPrice, stored by queryPrice and read by both price lookups before they query
	 * the store.
	 */
	HashMap<String, String> m_knownSkus = new HashMap<String, String>();
	boolean m_purchasing = false;
	private final String m_debugTag;
    private InterstitialAd m_interstitial;

	public MyNativeActivityGoogle() {
		m_debugTag = "TWP";
	}

	private AdRequest m_adRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity as the GameHelper listener, so sign-in outcomes arrive in
		// onSignInFailed and onSignInSucceeded; onStart and onStop forward the lifecycle to it.
		m_googleHelper = new GameHelper(this, 1);
		m_googleHelper.setup(this);
		// Setup is asynchronous. The helper stays in a local and is assigned to m_purchaseHelper
		// only on success, so until then purchase and price calls see null and either log or
		// report a cancelled purchase.
		final IabHelper helper = new IabHelper(this, getString(R.string.MY_APP_KEY));
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if(result.isSuccess()){
					m_purchaseHelper = helper;
		        	MyUtils.Log("SK success setup");
		        	if(m_purchaseHelper != null){
		        		try{
		        			// Restores ownership at startup. Each owned SKU in purchase state 0
		        			// goes to doPurchaseGoogle as a restore, which consumes consumables
		        			// before granting them. Any other state is revoked through
		        			// doUnpurchase.
		        			m_purchaseHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
								@Override
								public void onQueryInventoryFinished(IabResult result,
										Inventory inventory) {
					        		if(result.isFailure()){
					        			MyUtils.Log("SK Failed to query inventory: " + result);
					        		}
					        		else{	        			
					        			List<String> skus = inventory.getAllOwnedSkus();
					        			for(String nextSku : skus){
					        				Purchase nextPurchase = inventory.getPurchase(nextSku);
					        				if(nextPurchase != null){

					        					int state = nextPurchase.getPurchaseState();
					        					if(state == 0){
					        						if(!nextSku.equals("android.test.purchased")){//don't bother when restoring test purchase
					        							doPurchaseGoogle(nextSku, nextPurchase, true);
					        						}
					        					}
					        					else{//0 means purchased
					        						doUnpurchase(nextSku);
					        					}	
					        				}
					        			}
					        		}							
								}
		        			});
		        		}
		        		catch(Exception ex){
		        			MyUtils.Log("SK failed to query inventory after setup: " + ex.getLocalizedMessage());		        			
		        		}
		        	}
				}
				else{
					MyUtils.Log("SK failed to setup: " + result);
				}
			}
        });
	}


	@Override
	protected void onDestroy(){
		// Clearing the field after dispose stops the queryPrice retry and the consumable path in
		// doPurchaseGoogle from using a disposed helper.
		if(m_purchaseHelper != null){
		    m_purchaseHelper.dispose();
		    m_purchaseHelper = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		// When billing never set up, or the helper does not recognise the request code, the result
		// goes to the base class and then to the GameHelper.
		if (m_purchaseHelper == null || !m_purchaseHelper.handleActivityResult(request, response, data)) {
			super.onActivityResult(request, response, data);
			m_googleHelper.onActivityResult(request, response, data);
		}
	}

	@Override
	protected void reportScoreImpl(String strId, int score) {
		// Scores submitted while signed out are dropped; nothing queues them for later.
		if (isSignedInGoogle()) {
			Games.Leaderboards.submitScore(m_googleHelper.getApiClient(), strId, score);
		}
	}
        
	@Override
	protected void incrementAchievementImpl(final String idname, final int steps, final int maxSteps){
		if (isSignedInGoogle()) {
			// A steps value of -1 unlocks the achievement outright. Otherwise steps out of
			// maxSteps is scaled to 0..100 with integer division: steps 3 of maxSteps 8 gives 300
			// / 8 = 37. A maxSteps of zero throws ArithmeticException here, before any load.
			if(-1 == steps){
				Games.Achievements.unlock(m_googleHelper.getApiClient(), idname);
			}
			else{
				final int newScore = (steps * 100) / maxSteps;
				// Loads the player's achievements without forcing a reload, so the increment can
				// be computed as a difference from the current step count.
				PendingResult<Achievements.LoadAchievementsResult> pr = Games.Achievements.load(m_googleHelper.getApiClient(), false);
				pr.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>(){

					@Override
					public void onResult(Achievements.LoadAchievementsResult result) {
						if(result.getStatus().getStatusCode() == 0){
							AchievementBuffer buf = result.getAchievements();
							for(Achievement ach : buf){
								if(ach.getAchievementId().equals(idname)){
									//make sure the num is good
									try{
										int oldScore = ach.getCurrentSteps();
										// Increment adds to the stored count, so only the
										// difference is sent: a target of 37 with 25 current steps
										// sends 12. A target at or below the current count sends
										// nothing, so this path never lowers progress.
										if(newScore > oldScore){
											Games.Achievements.increment(m_googleHelper.getApiClient(), idname, newScore - oldScore);
										}
									}
									catch(Exception ex){
										// Failures are reported as an "Assert" event through
										// flurryReport, with the original inputs, and are not
										// rethrown out of the result callback.
										String content = String.format("Ach name = %s, steps = %d, maxSteps = %d, ex = %s", 
																	   idname, steps, maxSteps, ex.getMessage());
										MyNativeActivityGoogle.this.flurryReport(
												"Assert", 
												"FailedAchInc", 
												content);
									}
									break;
								}
							}
							// The buffer is closed after the scan whether or not a matching id was
							// found. This step is reached only when the load returned a zero
							// status code.
							buf.close();
						}
					}					
				});
			}
		}
	}

	@Override
	protected void showLeaderboardImpl() {
		// Requests made while a sign-in is pending (any state other than WAIT_NOTHING) are
		// ignored, so repeated taps do not start a second sign-in.
		if (m_stateGoogle == State.WAIT_NOTHING) {
			if (!isSignedInGoogle()) {
				// Records which screen to open. onSignInSucceeded reads and resets this state, and
				// onSignInFailed only resets it.
				m_stateGoogle = State.WAIT_LEADERBOARDS;
				m_googleHelper.beginUserInitiatedSignIn();
			}
			else{
				showLeaderboardReadyGoogle();
			}
		}
	}

	@Override
	protected void showAchievementsImpl() {
		if (m_stateGoogle == State.WAIT_NOTHING) {
			if (!isSignedInGoogle()) {
				m_stateGoogle = State.WAIT_ACHIEVEMENTS;
				m_googleHelper.beginUserInitiatedSignIn();
			}
			else{
				showAchievementsReadyGoogle();
			}
		}
	}

	private boolean isSignedInGoogle() {
		return m_googleHelper.isSignedIn();
	}

	@Override
	public void onSignInFailed() {
		MyUtils.Log("Sign-in failed.");
		m_stateGoogle = State.WAIT_NOTHING;
	}

	@Override
	public void onSignInSucceeded() {
		MyUtils.Log("Sign-in succeeded.");
		// The state is reset before the screen opens. A sign-in that neither screen requested
		// leaves oldState at WAIT_NOTHING and opens nothing.
		State oldState = m_stateGoogle;
		m_stateGoogle = State.WAIT_NOTHING;
		if(oldState == State.WAIT_LEADERBOARDS){
			showLeaderboardReadyGoogle();	
		}
		else if(oldState == State.WAIT_ACHIEVEMENTS){
			showAchievementsReadyGoogle();
		}
	}

	private final void showLeaderboardReadyGoogle(){
		if (isSignedInGoogle()) {
			startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(m_googleHelper.getApiClient()), REQUEST_LEADERBOARD);
		}
	}

	private final void showAchievementsReadyGoogle(){
		if (isSignedInGoogle()) {
			startActivityForResult(Games.Achievements.getAchievementsIntent(m_googleHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The GameHelper starts after the base onStart and stops before the base onStop, so it is
		// active only while the activity is.
		m_googleHelper.onStart(this);
	}

	@Override
	protected void onStop() {
		m_googleHelper.onStop();
		super.onStop();
	}
        
	@Override
	protected void resetAchievementsImpl() {
		if (isSignedInGoogle()){
			// The reset is an HTTP request, so it runs on an AsyncTask background thread rather
			// than on the UI thread.
			new ResetterTaskGoogle().execute((Void) null);
		}
	}

	@Override
	protected void purchaseImpl(final String productId) {
		// With no billing helper, the purchase is reported at once as cancelled with a null id,
		// and m_purchasing is never set.
		if (m_purchaseHelper == null) {
	    	MyUtils.Log("SK cannot purchase " + productId + " because m_purchaseHelper == null");
			doCancelledPurchase(null);
	    	return;
		}
		// m_purchasing stays true from here until the finish listener runs or launching throws;
		// hasActivePurchasesImpl reports it.
		synchronized (m_lock) {
			m_purchasing = true;
		}		
		try{
			m_purchaseHelper.launchPurchaseFlow(this, 
												productId,
												REQUEST_PURCHASE, 
												new IabHelper.OnIabPurchaseFinishedListener(){
				@Override
				public void onIabPurchaseFinished(IabResult result,	final Purchase info) {
					if(result.isFailure()){
						MyUtils.Log("SK Error purchasing: " + result);
						int response = result.getResponse();
						// An item that is already owned is handled as a restore. doPurchaseGoogle
						// consumes it if it is consumable, so it can be bought again, and then
						// grants it.
						if(response == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
							Assert.assertTrue(info == null
							       || info.getSku().equals(productId));

							MyUtils.Log("SK already owned " + productId);						
							doPurchaseGoogle(productId, info, true);
						}
						else{
							//if it isn't one of the cases above then allow recovery with a cancelled purchase
							String cancelledId = null;
							// Only a user cancel passes the product id back; every other failure
							// code passes null.
							if(response == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED){
								cancelledId = productId;	
							}
							doCancelledPurchase(cancelledId);
						}
					}
					else{
						Assert.assertTrue(info == null
								|| info.getSku().equals(productId));

						// A successful purchase is granted as new. If info is null and the product
						// is consumable, doPurchaseGoogle reports it as cancelled instead.
						doPurchaseGoogle(productId, info, false);
					}

					// Cleared after the outcome has been dispatched, whether the flow succeeded or
					// failed.
					synchronized (m_lock) {
						m_purchasing = false;
					}
				}
			});
		}
		catch(Exception ex){
			MyUtils.Log("SK Failed purchasing with exception: " + ex.getLocalizedMessage());
			doCancelledPurchase(null);
			synchronized (m_lock) {
				m_purchasing = false;
			}
		}
	}

	/**
	 * Grants a purchase to the game. A consumable is first consumed through the billing helper and
	 * granted only if consumption succeeds; otherwise it is reported as cancelled. A
	 * non-consumable is granted directly, even with a null purchase. isRestoring is passed on
	 * unchanged to doPurchase.
	 */
	private final void doPurchaseGoogle(final String prodId, final Purchase purchase, final boolean isRestoring){		
		if(isConsumable(prodId)){
			if(purchase != null && m_purchaseHelper != null){
				Assert.assertTrue(purchase.getSku().equals(prodId));

				m_purchaseHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener(){
					@Override
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
						if(result.isSuccess()){
							Assert.assertTrue(purchase.getSku().equals(prodId));

							doPurchase(prodId, isRestoring);
						}
						else{
							doCancelledPurchase(null);
						}
					}
				});
			}
			else{
				MyUtils.Log("SK doPurchaseGoogle failed purchase = " + purchase + ", m_purchaseHelper = " + m_purchaseHelper);
				doCancelledPurchase(null);
			}
		}
		else{
			doPurchase(prodId, isRestoring);
		}
	}

	/**
	 * Queries SKU details for the given SKUs. Each SKU the store returns has its price cached and
	 * broadcast under getSkuKey(sku); SKUs without details are skipped silently. A null
	 * m_purchaseHelper throws inside the try and goes to the retry path, and that path stops while
	 * the field stays null.
	 */
	private final void queryPrice(final List<String> skus){
		try{
			m_purchaseHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener(){
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					if(result.isFailure()){
						MyUtils.Log("SK Failed to query inventory: " + result);									
					}	
					else{
						MyUtils.Log("SK successfully queried inventory");
					    for(String sku : skus){
					    	SkuDetails details = inventory.getSkuDetails(sku);
					    	if(details != null){
					    		String priceStr = details.getPrice();		    	

					    		MyNativeActivityGoogle.this.m_knownSkus.put(sku, priceStr);
					    		String skuKey = getSkuKey(sku);
					    		broadcastPrice(skuKey, priceStr);	
					    	}
					    }
					}
				}	    		
			});
		}
		catch(Exception ex){
			MyUtils.Log("SK failed to query inventory in queryPrice: " + ex.getLocalizedMessage());
			// If the query cannot even be started, it is retried every 2 seconds while the billing
			// helper exists. The Handler posts to the calling thread's looper.
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        public void run() {
		        	if(m_purchaseHelper != null){
		        		queryPrice(skus);
		        	}
		        }
		    }, 2000);
		}
	}

	/**
	 * Serves cached prices at once and sends only the uncached SKUs to the store, in one batch.
	 * For example, with skus [a, b] and only a cached, a's price is broadcast now and [b] is
	 * queried.
	 */
	private final void getPriceArrImplFunc(final List<String> skus){
		List<String> skuSet = new ArrayList<String>();
		for (final String nextSku : skus) {			
			String knownPrice = m_knownSkus.get(nextSku);
			if(knownPrice != null){
	    		String skuKey = getSkuKey(nextSku);
				broadcastPrice(skuKey, knownPrice);
			}
			else{
				skuSet.add(nextSku);
			}
		}

      	if(!skuSet.isEmpty()){
      		if(m_purchaseHelper != null){
      			queryPrice(skuSet);	          		
      		}
      		else{
      			MyUtils.Log("SK Cannot get arr price because m_purchaseHelper == null");
      		}
      	}		
	}

	@Override
	protected void getPriceArrImpl(final List<String> skus) {
		// The lookup is posted to the UI thread, so the Handler created in queryPrice's retry path
		// is bound to the main looper.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				getPriceArrImplFunc(skus);
			}
		});
	}

	private final void getPriceImplFunc(final String prodId){
		String knownPrice = m_knownSkus.get(prodId);
		if(knownPrice != null){
    		String skuKey = getSkuKey(prodId);
			broadcastPrice(skuKey, knownPrice);
		}
		else{
			if(m_purchaseHelper != null){
				List<String> skuSet = new ArrayList<String>();
				skuSet.add(prodId);
      			queryPrice(skuSet);	          		
      		}
      		else{
      			MyUtils.Log("SK Cannot get price because m_purchaseHelper == null");
      		}
		}		
	}

	@Override
	protected void getPriceImpl(final String prodId) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				getPriceImplFunc(prodId);
			}
		});
	}

	@Override
	protected boolean hasActivePurchasesImpl(){
		synchronized (m_lock) {
			return m_purchasing;	
		}
	}

    /**
     * Posts to the Games management reset endpoint on a background thread. The outcome is only
     * logged, and onPostExecute does nothing.
     */
    private class ResetterTaskGoogle extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost request = new HttpPost("https://www.googleapis.com/games/v1management/achievements/reset");
            	httpclient.execute(request);
                MyUtils.Log("Reset achievements done.");
            } catch (Exception e) {
                MyUtils.Log("Failed to reset: " + e.getMessage());
            }
            return null;
        }
    
        @Override
        protected void onPostExecute(Void result) {
        }
    }

    @Override
    public String getMegapakName(){
        final String mainPak = Helpers.getExpansionAPKFileName(
                this,
                true,
                getResources().getInteger(R.integer.pakVersion));
        return Helpers.generateSaveFileName(this, mainPak);
    }

    /**
     * Shows the ad only after it has finished loading. Otherwise the call does nothing and does
     * not start a load.
     */
    private void showInterstitialFunc(){
        if(m_interstitial != null && m_interstitial.isLoaded()){
            m_interstitial.show();
        }
    }
    
    private void loadInterstitialFunc(){
        // A non-null m_adRequest means a load was started and its ad has not been closed. Repeated
        // load calls do nothing until onAdClosed or onAdFailedToLoad clears it. The ad object
        // itself is created once and reused.
        if(m_adRequest == null){
            if(m_interstitial == null){
                m_interstitial = new InterstitialAd(this);
                m_interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                m_interstitial.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdClosed() {
                        m_adRequest = null;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        m_adRequest = null;
                    }
                });
            }
            
            AdRequest adRequest = new AdRequest.Builder()
            .build();
            
            m_interstitial.loadAd(adRequest);
            m_adRequest = adRequest;
        }
    }

    @Override
    public void showInterstitial(){
        // Both ad entry points post to the UI thread, so callers on any thread get the ad created,
        // loaded and shown in call order on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	showInterstitialFunc();
            }
        });
    }

    @Override
    public void loadInterstitial(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	loadInterstitialFunc();
            }
        });
    }

    @Override
    protected void onResume(){
    	super.onResume();
    	// Adjust is resumed after the base onResume and paused before the base onPause, so its
    	// session tracking matches the time the activity is in the foreground.
    	Adjust.onResume(this);    	
    }
    
    @Override
    protected void onPause(){
		Adjust.onPause();
    	super.onPause();
    }
    
    @Override
    protected void adjustTrackEventFunc(String eventTag){    	
    	Adjust.trackEvent(eventTag);
    }

	/**
	 * Which Play Games screen to open once a sign-in started by the user finishes. WAIT_NOTHING
	 * means no request is pending.
	 */
	private enum State {		
		WAIT_NOTHING,
		WAIT_LEADERBOARDS,
		WAIT_ACHIEVEMENTS,		
	}
	
	private State m_stateGoogle = State.WAIT_NOTHING;
}
