/*
 * Hosts the game's native library in a NativeActivity and supplies the Java services the native
 * side calls: item counters kept in the default SharedPreferences, in-app purchase bookkeeping,
 * Flurry and Tag Manager analytics, dialogs, share and link intents, and background downloads.
 * Native code calls the public methods, and many of them hand their work to the UI thread through
 * runOnUiThread. Results go back through native callbacks such as onPurchasedWorld, onFilesLoaded
 * and onFailedPurchase. Store work is left to subclasses through the abstract *Impl methods, and
 * subclasses report store results back through doPurchase, doCancelledPurchase, doUnpurchase and
 * broadcastPrice. Products are identified by numbered string resources (prefix plus a 1-based
 * index) whose values are the store product ids. onCreate migrates counters, loads the cached
 * promo list and starts Tag Manager; onResume refetches that list; onStop arms a weekly
 * notification alarm and onStart cancels it.
 */
package com.ixberen.grandpa;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Display;
import android.view.Surface;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public abstract class MyNativeActivity extends NativeActivity
{
	static
	{
		// Runs when the class is initialized, so the library that implements every native method
		// below is loaded before any of them can be called.
		System.loadLibrary( "grandpa_app" );
	}
	
	/**
	 * Together with s_eveningHour, bounds the hour of day at which onStop schedules the reminder,
	 * from 9 to 21 inclusive.
	 */
	private static final int s_morningHour = 9;
	private static final int s_eveningHour = 21;
	
	/**
	 * Evaluated in int arithmetic: 604,800,000 is below Integer.MAX_VALUE, so the product does not
	 * overflow before it is widened to long.
	 */
	private static final long s_notifInterval = 7 * 24 * 60 * 60 * 1000; // one week
	
	/**
	 * Written by the Tag Manager result callback in startTagManager. It is written even when
	 * loading failed.
	 */
	private static ContainerHolder s_containerHolder;
	
	/**
	 * m_notificationTitle and m_notificationStrings are both set by setNotificationStrings; onStop
	 * arms the reminder alarm only when both are non-null.
	 */
	private String m_notificationTitle;
	private String[] m_notificationStrings;
	
	
	/**
	 * Each token table is indexed by the 0-based index that getSkuKeyIndex returns, so entry i
	 * belongs to the resource named prefix plus (i + 1). reportToAdjust reads these tables.
	 */
	private static final String[] s_adjustEventWorld = {"xii8gj", "ibi0z9", "o93725"};
	private static final String[] s_adjustEventHints = {"okcsr5", "ik7qkr", "ob05l5", "nvy8ht"};
	private static final String[] s_adjustEventUndo = {"ou0t9v", "s747iq", "hlfa20", "nxbcn6"};
	private static final String[] s_adjustEventCoins = {"fppwhw", "ha1xms", "sm9t7s", "e6cq2x"};
	private static final String[] s_adjustEventBombs = {"ktodo", "ktodo", "ktodo", "ktodo"};

	
	/**
	 * Both broadcast methods receive a 0-based pack index and the price text, and are called only
	 * through broadcastPrice.
	 */
	protected native void broadcastPriceWorld( int idx, String price );
	protected native void broadcastPriceCoins( int idx, String price );

	/**
	 * The default counts are fallbacks for preference keys that have not been written yet. The
	 * per-pack counts are the amounts that doPurchase adds for a 0-based pack index.
	 */
	private native int getDefaultNumFreezes();
	private native int getDefaultNumBombs();
	
	private native int getDefaultNumHints();
	private native int getNumHintsInPack( int idx );
	private native int getDefaultNumUndo();
	private native int getNumUndoInPack( int idx );
	private native int getDefaultNumCoins();
	private native int getNumCoinsInPack( int idx );
	private native int getNumBombsInPack( int idx );

	private native void onPurchasedWorld( int idx );
	private native void onPurchasedCoins( int idx );
	private native void onPurchasedHints( int idx );
	private native void onPurchasedUndo( int idx );
	private native void onPurchasedBombs( int idx );
	
	private native void onUnpurchasedWorld( int idx );
	
	private native void onFailedPurchase();
	
	private native void onMoreFromIxberenLoaded( boolean success );
	private native void onFilesLoaded( boolean success );
	
	/**
	 * Cache of the promo list, kept in the app's private files directory and written by saveDescs.
	 */
	private final String getMyPrefFilename()
	{
		return getFilesDir().getPath() + "/mypref.dat";
	}
	
	/**
	 * Reads back the ArrayList that saveDescs serialized. Any failure is logged and leaves
	 * m_moreGamesDescs as it was, which after onCreate means null. A missing file on first run and
	 * an unreadable file after MyDesc changes both count as failures.
	 */
	private final void loadDescs()
	{
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		
		try
		{
			final String filename = getMyPrefFilename();
			fis = new FileInputStream( filename );
			ois = new ObjectInputStream( fis );
			
			m_moreGamesDescs = (ArrayList<MyDesc>) ois.readObject();
		}
		catch ( Exception e )
		{
			MyUtils.Log( "Failed to load descs: " + e.getMessage() );
		}
		finally
		{
			try
			{
				// Closing the ObjectInputStream also closes the FileInputStream it wraps. The raw
				// stream is closed directly only when the ObjectInputStream constructor failed.
				if ( null != ois )
					ois.close();
				else if ( null != fis )
					fis.close();
			}
			catch ( Exception e )
			{
				MyUtils.Log( "Failed to close ois: " + e.getMessage() );
			}
		}
	}
	
	/**
	 * Overwrites the cache file with the current list. Called from MyTask.onPostExecute after a
	 * successful download. If an exception occurs, it is logged, and no exception leaves the
	 * method.
	 */
	private final void saveDescs()
	{
		ObjectOutputStream oos = null;
		
		try
		{
			final String filename = getMyPrefFilename();
			FileOutputStream fos = new FileOutputStream( filename );
			oos = new ObjectOutputStream( fos );
			
			oos.writeObject( m_moreGamesDescs );
		}
		catch ( Exception e )
		{
			MyUtils.Log( "Failed to save descs: " + e.getMessage() );
		}
		finally
		{
			try
			{
				if ( null != oos )
					oos.close();
			}
			catch ( Exception e )
			{
				MyUtils.Log( "Failed to close oos: " + e.getMessage() );
			}
		}
	}
	
	/**
	 * Looks up a language-specific value first and falls back to the plain key. For example, if
	 * LANGUAGE_SHORT were "fr", key "link" tries "linkfr" and then "link". A non-String value
	 * throws ClassCastException, which the caller in MyTask catches.
	 */
	private final String getData( HashMap<String, Object> itemsDict, String key )
	{
		String strAdd = getString( R.string.LANGUAGE_SHORT );
		String retVal = (String) itemsDict.get( key + strAdd );
		if ( null == retVal )
			retVal = (String) itemsDict.get( key );
		return retVal;
	}

	
	/**
	 * Expects the resource-key form that getSkuKey returns, not a store product id. The numeric
	 * suffix is 1-based: "purchase_coins_3" gives idx 2. Keys of other categories are ignored, and
	 * a non-numeric suffix throws NumberFormatException.
	 */
	protected final void broadcastPrice( String sku, String price )
	{
		if ( sku.startsWith( s_purchaseWorldPrefix ) )
		{
			final int idx = Integer.parseInt( sku.substring( s_purchaseWorldPrefix.length() ) ) - 1;
	    	broadcastPriceWorld( idx, price );
		}
		else if ( sku.startsWith( s_purchaseCoinsPrefix ) )
		{
			final int idx = Integer.parseInt( sku.substring( s_purchaseCoinsPrefix.length() ) ) - 1;
			broadcastPriceCoins( idx, price );
		}
	}
	
	private final String getLinkString()
	{
		final String packageName = getPackageName();
		final String linkStr = getString( R.string.LINK_TO_APP ) + packageName;
		return linkStr;
	}
	
	abstract public String getMegapakName();
	
	/**
	 * Reads the first four bytes of saved.bin as a little-endian int and adds a fixed offset. It
	 * returns true only when the result lies in 0..3. A missing file, a read error or fewer than
	 * four bytes all give false.
	 */
	private final boolean doesOldSaveExist()
	{
    	final String filename = getFilesDir().getPath() + "/saved.bin";
    	File file = new File(filename);
    	boolean retVal = false;
    	try
    	{
			FileInputStream fis = new FileInputStream(file);
			byte[] buffer = new byte[4];
			
			int numRead = fis.read(buffer);
			
			fis.close();
			
			if (numRead == buffer.length)
			{
				int byte0 = buffer[0] & 0xFF;
				int byte1 = buffer[1] & 0xFF;
				int byte2 = buffer[2] & 0xFF;
				int byte3 = buffer[3] & 0xFF;
				// Byte 0 is least significant: bytes 0x01, 0x02, 0x00, 0x00 assemble to 0x0201,
				// which is 513.
				int currentLevel = (byte1 << 8) | byte0 | (byte2 << 16) | (byte3 << 24);
				currentLevel += 455802878;
				if (currentLevel >= 0 && currentLevel < 4)
					retVal = true;
			}
    	}
        catch (FileNotFoundException e) {}
        catch (IOException e) {}
    	return retVal;
	}
	

	private static final String s_numFreezesKey = "num_freezes";
	private static final String s_numHintsKey = "num_hints";
	private static final String s_numUndoKey = "num_undo";
	private static final String s_numBombsKey = "num_bombs";
	private static final String s_numCoinsKey = "num_coins";
	
	
	
	/**
	 * Initializes the hint and undo counters on first run, writing each one only while its key is
	 * still absent. When doesOldSaveExist reports an old save, both counters become 3 instead of
	 * the native defaults. All writes share one editor and one commit.
	 */
	private final void handleOldSave()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		
		boolean commitNeeded = false;
		Editor ed = null;
		boolean makeLvlUndone = false;
		
		// Marks a value that has not been stored yet
		final int minusVal = -1978;
		
		// The sentinel cannot be confused with a stored count, so a missing key is detected even
		// though getDefaultNumHints could return any value.
		int numHints = pref.getInt( s_numHintsKey, minusVal );
		if ( minusVal == numHints )
		{
			if ( null == ed )
			{
				ed = pref.edit();
				commitNeeded = true;
			}
			numHints = getDefaultNumHints();
			
			makeLvlUndone = doesOldSaveExist();
			if ( makeLvlUndone )
				numHints = 3;
			ed.putInt( s_numHintsKey, numHints );
		}
		
		// When the hint block already created the editor, the makeLvlUndone value it computed is
		// reused here. Otherwise the file check runs now, for example when hints were stored
		// earlier but undo was not.
		int numUndo = pref.getInt( s_numUndoKey, minusVal );
		if ( minusVal == numUndo )
		{
			if ( null == ed )
			{
				ed = pref.edit();
				commitNeeded = true;
				makeLvlUndone = doesOldSaveExist();
			}
			numUndo = getDefaultNumUndo();
			
			if ( makeLvlUndone )
				numUndo = 3;
			ed.putInt( s_numUndoKey, numUndo );
		}

		if ( commitNeeded )
		{
			ed.commit();
		}
	}
	
	

	
	
	/**
	 * Loads the container named by tag_manager_container, with R.raw.gtm_default_container as the
	 * fallback, and waits up to 2 seconds for a result. On success the callback logs the container
	 * version, registers callbacks, listens for refreshed containers and pushes an openScreen
	 * event. On failure it only logs.
	 */
	private final void startTagManager()
	{
		TagManager tagManager = TagManager.getInstance( this );
	    tagManager.setVerboseLoggingEnabled( true );
	    com.google.android.gms.common.api.PendingResult<ContainerHolder> pending =
	      tagManager.loadContainerPreferNonDefault(
	          getString( R.string.tag_manager_container ),
	          R.raw.gtm_default_container );
	    
	    pending.setResultCallback(new ResultCallback<ContainerHolder>() {

	        @Override
	        public void onResult(ContainerHolder containerHolder) {
	          // The holder is kept before the status check, so s_containerHolder also holds
	          // unsuccessful results.
	          s_containerHolder = containerHolder;
	          if (!containerHolder.getStatus().isSuccess()) {
	            MyUtils.Log( "failure loading container" );
	            return;
	          }
	          Container container = containerHolder.getContainer();

              String versionStr = container.getString("Container Version");
              if ( null != versionStr )
              	MyUtils.Log( "Container version = " + versionStr );
              else
            	  MyUtils.Log( "Container version is null" );
	          ContainerLoadedCallback.RegisterCallbacksForContainer(container);
	          containerHolder.setContainerAvailableListener(new ContainerLoadedCallback());
	          DataLayer dataLayer = TagManager.getInstance(MyNativeActivity.this).getDataLayer();
	          dataLayer.pushEvent("openScreen", DataLayer.mapOf("screenName", "My Screen"));
	        }
	      }, 2/*secs*/, TimeUnit.SECONDS);
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // Runs before anything reads the counters, so getNumHints and getNumUndo see the migrated
        // values from the start.
        handleOldSave();
        
        // Makes onStart report the start event once for each creation of the activity, not on
        // every restart.
        m_needReportStartMethod = true;
        // Comes from the launching intent. The value is false when the extra is absent.
        m_isStartedByNotification = getIntent().getBooleanExtra( MyUtils.s_paramLaunchByNotification, false );
        MyUtils.Log( "onCreate " + ( m_isStartedByNotification ? "by notification" : "normally" ) );
        
        loadDescs();
        
        startTagManager();
    }

	@Override
	protected void onNewIntent( Intent intent )
	{
		// Only logs. m_isStartedByNotification keeps the value it got in onCreate even when a new
		// intent arrives.
		super.onNewIntent( intent );
		
		MyUtils.Log( "onNewIntent" );
	}
	
	@Override
	protected void onDestroy()
	{
		MyUtils.Log( "onDestroy" );
		super.onDestroy();
	}
	
	protected abstract void reportScoreImpl( String name, int score );

	/**
	 * name is the name of a string resource. getIdentifier returns 0 when no such resource exists,
	 * in which case nothing is reported. Otherwise the resource value is passed to the subclass as
	 * the leaderboard id.
	 */
	public final void ReportLeaderboardScore( String name, int score )
	{
        final int id = getResources().getIdentifier( name, "string", getPackageName() );
        if ( 0 == id )
        {
        	MyUtils.Log( "Could not resolve leaderboard " + name );
        	return;
        }

        final String strId = getString( id );
		reportScoreImpl( strId, score );
	}

	protected abstract void incrementAchievementImpl( String name, int steps, int maxSteps );

	/**
	 * Resolves the achievement the same way as ReportLeaderboardScore: an unknown resource name is
	 * logged and dropped, and a known one is passed to the subclass by its resource value.
	 */
	public final void incrementAchievement( String name, int steps, int maxSteps )
	{
        final int id = getResources().getIdentifier( name, "string", getPackageName() );
        if ( 0 == id )
        {
        	MyUtils.Log( "Could not resolve achievement " + name );
        	return;
        }

        final String idname = getString( id );
		incrementAchievementImpl( idname, steps, maxSteps );
	}
    
    
	/**
	 * Posts to the UI thread because Android dialogs must be created there. The OK button has no
	 * listener, so it only dismisses the dialog.
	 */
	protected final void showAlert( final int strId )
	{
	    runOnUiThread(new Runnable() {
	        public void run() {
	            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder( MyNativeActivity.this );
	 
	            dlgAlert.setMessage( strId );
	            dlgAlert.setPositiveButton( android.R.string.ok, null );
	            dlgAlert.create().show();
	        }
	    }); 
	}
    
    /**
     * Does the same as the resource-id overload, but takes the message text directly.
     */
    protected final void showAlert( final String message )
    {
	    runOnUiThread(new Runnable() {
	        public void run() {
	            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder( MyNativeActivity.this );
	 
	            dlgAlert.setMessage( message );
	            dlgAlert.setPositiveButton( android.R.string.ok, null );
	            dlgAlert.create().show();
	        }
	    }); 
    }

    public final void shareTwitter( String message, final String noConnectionStr )
    {
    }
    
    private final boolean isOnline() {
        try
        {
            ConnectivityManager cm = ( ConnectivityManager ) getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if ( netInfo != null && netInfo.isConnected() )
            {
                return true;
            }
            return false;
        }
        catch( Exception e )
        {
        	MyUtils.Log( "Failed to get connection state: " + e.toString() );
            return true;
        }
    }
    
    public final void shareFacebook(
    		final String name,
    		final String linkStr,
    		final String desc,
    		final String sorryStr,
    		final String text )
    {
    }
    
    
	/**
	 * Lets callers on any thread open the subclass's leaderboard UI, which then runs on the UI
	 * thread.
	 */
	public final void showLeaderboard()
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	        	showLeaderboardImpl();
	        }
	    });
	}
	
	public final void showAchievements()
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	        	showAchievementsImpl();
	        }
	    });
	}

	protected abstract void showLeaderboardImpl();
	protected abstract void showAchievementsImpl();
	
    public final int getRotation()
    {
    	final Display display = getWindowManager().getDefaultDisplay();
    	final int rot = display.getRotation();
    	return rot;
    }
    
    /**
     * Locks the orientation to the landscape variant that matches the current rotation. ROTATION_0
     * and ROTATION_90 map to SCREEN_ORIENTATION_LANDSCAPE, and ROTATION_180 and ROTATION_270 map
     * to SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
     */
    public final void disableRotation()
    {
    	final int rot = getRotation();
    	int ori;
    	if ( Surface.ROTATION_0 == rot || Surface.ROTATION_90 == rot )
    		ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    	else
    		ori = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    	setRequestedOrientation(ori);
    }
    
    public final void enableRotation()
    {
    	// Undoes disableRotation and lets the sensor pick either landscape orientation.
    	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
    }


	/**
	 * Set to true in onCreate and cleared by the first onStart that follows.
	 */
	private boolean m_needReportStartMethod;
	private boolean m_isStartedByNotification;
	
    /**
     * Starts a Flurry session on every start, sends the one-time start report, then removes the
     * pending reminder alarm and any reminders already shown while the game is visible.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    	MyUtils.Log( "onStart" );
    	
       	final String key = getString( R.string.flurry_key );
       	
       	FlurryAgent.init( getApplicationContext(), key );
        FlurryAgent.onStartSession( this, key);
        
        if ( m_needReportStartMethod )
        {
        	MyUtils.Log( "Reporting onStart " + ( m_isStartedByNotification ? "by notification" : "normally" ) );
        	m_needReportStartMethod = false;
        	// The value is "0" when the activity was launched from a notification and "1"
        	// otherwise.
        	flurryReport( "_start", "normal", m_isStartedByNotification ? "0" : "1" );
        }
        
        // Remove existing alarm
    	AlarmManager am = (AlarmManager)getSystemService( Context.ALARM_SERVICE );
    	Intent intent = new Intent( this, MyNotifAlarmReceiver.class );
        // The request code and the receiver class must match the ones in onStop. PendingIntent
        // identity ignores extras, so this cancels the alarm that onStop armed.
        PendingIntent sender = PendingIntent.getBroadcast( this, MyUtils.s_alarmNotificationTag, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        am.cancel( sender );
        
        // Clear notifications area
	    NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
	    notificationManager.cancelAll();
    }
	
    /**
     * Ends the Flurry session and, when reminder text has been provided, schedules a weekly
     * repeating reminder. The next reminder fires one week from now, moved to a time between 9:00
     * and 21:59.
     */
    @Override
    protected void onStop()
    {
    	MyUtils.Log( "onStop" );
        FlurryAgent.onEndSession( this );
        
        if ( null != m_notificationStrings && null != m_notificationTitle )
        {
        	Time curTime = new Time();
        	curTime.setToNow();
        	final int hour = curTime.hour;
        	// Clamps the hour into the allowed window: 23 becomes 21, 5 becomes 9, and 14 stays
        	// 14.
        	final int goodHour = Math.max( Math.min( hour, s_eveningHour ), s_morningHour ); 
        	
        	final long curTimeMs = curTime.toMillis( false );
        	
        	// Only the hour is shifted, and minutes are kept. At 23:40 the offset is -2 hours,
        	// which gives 21:40. At 05:10 it is +4 hours, which gives 09:10.
        	final long notificationTimeMs = curTimeMs + ( goodHour - hour ) * 60 * 60 * 1000;

        	AlarmManager am = (AlarmManager)getSystemService( Context.ALARM_SERVICE );
        	Intent intent = new Intent( this, MyNotifAlarmReceiver.class );
        	
        	intent.putExtra( MyUtils.s_paramNotificationStrings, m_notificationStrings );
        	intent.putExtra( MyUtils.s_paramNotificationTitle, m_notificationTitle );
            // FLAG_UPDATE_CURRENT puts the current title and strings into any existing
            // PendingIntent with this request code. setRepeating then replaces the alarm
            // registered for that PendingIntent.
            PendingIntent sender = PendingIntent.getBroadcast( this, MyUtils.s_alarmNotificationTag, intent, PendingIntent.FLAG_UPDATE_CURRENT );
            am.setRepeating( AlarmManager.RTC_WAKEUP, notificationTimeMs + s_notifInterval, s_notifInterval, sender );
        }

        super.onStop();
    }
    
    
    
    private static final String s_noAdsPurchasesKey = "no_ads";
    
    /**
     * Restores all five counters to their native defaults, clears the no-ads flag, removes every
     * stored world purchase state, commits once, and then lets the subclass reset achievements.
     */
    public void resetAll()
    {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
    	final Editor ed = pref.edit();
    	
    	ed.putInt(s_numFreezesKey, getDefaultNumFreezes());
    	ed.putInt(s_numBombsKey, getDefaultNumBombs());
    	ed.putInt(s_numHintsKey, getDefaultNumHints());
    	ed.putInt(s_numUndoKey, getDefaultNumUndo());
    	ed.putInt(s_numCoinsKey, getDefaultNumCoins());
    	
    	ed.putInt( s_noAdsPurchasesKey, 0 );
    	
    	// getAll reflects the values stored before this editor commits. The "purchase_world_"
    	// literal matches s_purchaseWorldPrefix, so every world state written by doPurchase is
    	// removed.
    	final Map<String,?> all = pref.getAll();
    	Set<String> allKeys = all.keySet();
    	for ( String key: allKeys )
    	{
    		if ( key.startsWith("purchase_world_") )
    			ed.remove( key );
    	}
    	
    	ed.commit();
    	
    	resetAchievementsImpl();
    }
    
    protected abstract void resetAchievementsImpl();
    
    public void restorePurchases()
    {
    }
    
    
    /**
     * Refetches the promo list on every resume. cancel(false) lets a running download finish in
     * the background, but AsyncTask does not call onPostExecute for a cancelled task, so the old
     * task cannot overwrite the cache or clear m_task.
     */
    @Override
    protected void onResume()
    {
		super.onResume();
		
		if (null != m_task)
			m_task.cancel( false );
		
       	m_task = new MyTask();
    	
    	m_task.execute( getString( R.string.promo_path ), getString( R.string.promo_list ) );
    }
    
    @Override
    protected void onPause()
    {
    	// Setting the field to null lets reloadMoreGames start a fresh task while the activity is
    	// paused.
    	if ( null != m_task )
    	{
    		m_task.cancel( false );
    		m_task = null;
    	}
    	
    	super.onPause();
    }
    
    /**
     * Records which screen started a coin purchase. purchase turns it into an entry in one of the
     * m_purchased*Coins sets, and doPurchase and doCancelledPurchase later use that entry to
     * choose the Flurry event name.
     */
    private enum PurchaseType
    {
    	PURCHASE_COINS_FROM_SLOTS,
    	PURCHASE_COINS_FROM_POPUP,
    	PURCHASE_COINS_FROM_LEVEL,
    	PURCHASE_WORLD
    }
    
    private static final String s_publishPermission = "publish_actions";
    private static final String s_basicPermission = "basic_info";
    
    /**
     * Prefixes of numbered string resources, whose values are store product ids. The world prefix
     * plus the 1-based index is also the SharedPreferences key that holds that world's purchase
     * state.
     */
    private static final String s_purchaseWorldPrefix = "purchase_world_";
    private static final String s_purchaseCoinsPrefix = "purchase_coins_";
    private static final String s_purchaseHintsPrefix = "purchase_hint_";
    private static final String s_purchaseUndoPrefix = "purchase_undo_";
    private static final String s_purchaseBombsPrefix = "purchase_bombs_";
    
    private MyLoadFilesTask m_loadFilesTask;
    private MyTask m_task;
    
    /**
     * Scans prefix+1, prefix+2 and so on until a resource is missing, and returns the 0-based
     * position of the resource whose value equals sku, or -1 if there is none. With
     * purchase_coins_1 = "a" and purchase_coins_2 = "b", sku "b" gives 1. A gap in the numbering
     * ends the scan early.
     */
    private final int getSkuKeyIndex( String prefix, String sku )
    {
    	int idx = 0;

        while ( true )
        {
        	final String s = prefix + (idx+1);
            final int resId = getResources().getIdentifier( s, "string", getPackageName() );
            if ( 0 == resId )
            {
            	idx = -1;
            	break;
            }

            final String prodId = getString( resId );
            if ( prodId.equals( sku ) )
            {
            	break;
            }
        	
            ++idx;
        }
        
        return idx;
    }

    protected abstract void getPriceArrImpl( List<String> skus );
    protected abstract void getPriceImpl( String productId );
    protected abstract void purchaseImpl( String productId );
    
    protected abstract boolean hasActivePurchasesImpl();
    
    /**
     * Every coin, hint, undo and bomb product counts as consumable, and world products do not.
     */
    protected final boolean isConsumable( String sku )
    {
    	return getSkuKeyIndex( s_purchaseHintsPrefix, sku ) >= 0 ||
    			getSkuKeyIndex( s_purchaseUndoPrefix, sku ) >= 0 ||
    			getSkuKeyIndex( s_purchaseCoinsPrefix, sku ) >= 0 ||
    			getSkuKeyIndex( s_purchaseBombsPrefix, sku ) >= 0;
    }
    
	/**
	 * Maps a store product id back to its resource-key form. Categories are checked in the order
	 * world, coins, hints, undo, bombs, so if an id appears under two prefixes, the earlier
	 * category wins. An id found in no category yields "twp_unknown".
	 */
	protected final String getSkuKey( String sku )
    {
		String retVal = null;
		int idx = getSkuKeyIndex( s_purchaseWorldPrefix, sku );
		if ( -1 != idx )
		{
			retVal = s_purchaseWorldPrefix + ( idx + 1 );
		}
		else
		{
			idx = getSkuKeyIndex( s_purchaseCoinsPrefix, sku );
			if ( -1 != idx )
			{
				retVal = s_purchaseCoinsPrefix + ( idx + 1 );
			}
			else
			{
				idx = getSkuKeyIndex( s_purchaseHintsPrefix, sku );
				if ( -1 != idx )
				{
					retVal = s_purchaseHintsPrefix + ( idx + 1 );
				}
				else
				{
					idx = getSkuKeyIndex( s_purchaseUndoPrefix, sku );
					if ( -1 != idx )
					{
						retVal = s_purchaseUndoPrefix + ( idx + 1 );
					}
					else
					{
						idx = getSkuKeyIndex( s_purchaseBombsPrefix, sku );
						if ( -1 != idx )
						{
							retVal = s_purchaseBombsPrefix + ( idx + 1 );
						}
						else
						{
							retVal = "twp_unknown";
						}
					}
				}
			}
		}
		return retVal;
    }

	/**
	 * idx is 0-based, so world 0 looks up the resource purchase_world_1.
	 */
	public final void getPriceWorld( final int idx )
    {
    	getPrice( s_purchaseWorldPrefix + ( idx + 1 ) );
    }
    
    /**
     * Resolves the resource name to a product id and asks the subclass for its price. An unknown
     * name is logged, and no native callback follows.
     */
    private final void getPrice( String name )
    {
        final int resId = getResources().getIdentifier( name, "string", getPackageName() );
        if ( 0 == resId )
        {
        	MyUtils.Log( "SK get price: No res for product " + name );
        	return;
        }

        final String prodId = getString( resId );
        
        getPriceImpl( prodId );
    }
    
    /**
     * Both values are stored as given, not copied. onStop reads them when it schedules the
     * reminder alarm.
     */
    public final void setNotificationStrings( String[] notifStrings, String notifTitle )
    {
    	m_notificationTitle = notifTitle;
    	m_notificationStrings = notifStrings;
    }
    
    /**
     * Collects the product ids of every contiguously numbered coin pack and requests all their
     * prices in one call. If purchase_coins_1 is missing, the list is empty.
     */
    public final void getPriceCoins()
    {
    	ArrayList<String> skus = new ArrayList<String>();
    	
    	int i = 0;
    	while ( true )
    	{
            final String name = s_purchaseCoinsPrefix + ( i + 1 );
            final int resId = getResources().getIdentifier( name, "string", getPackageName() );
            if ( 0 == resId )
            {
            	break;
            }
            
            final String prodId = getString( resId );
            
            skus.add( prodId );
            ++i;
    	}

        getPriceArrImpl( skus );
    }
    
    /**
     * idx is 0-based. World purchases record no origin and no additional data.
     */
    public final void purchaseWorld( final int idx )
    {
    	PurchaseType pt = PurchaseType.PURCHASE_WORLD;
    	final String name = s_purchaseWorldPrefix + ( idx + 1 );
    	
    	purchase( name, pt, null );
    }
    
    /**
     * from selects the origin: 0 is a level, 1 is the popup, 2 is the slots. additionalData may be
     * null.
     */
    public final void purchaseCoins( final int idx, final int from, final String additionalData )
    {
    	PurchaseType pt = null;
    	switch ( from )
    	{
    	case 0:
    		pt = PurchaseType.PURCHASE_COINS_FROM_LEVEL;
    		break;
    	case 1:
    		pt = PurchaseType.PURCHASE_COINS_FROM_POPUP;
    		break;
    	case 2:
    		pt = PurchaseType.PURCHASE_COINS_FROM_SLOTS;
    		break;
    	default:
    		Assert.assertTrue( false );
    	}
    	
    	final String name = s_purchaseCoinsPrefix + ( idx + 1 );
    	
    	purchase( name, pt, additionalData );
    }
    
    /**
     * A missing resource fails the purchase immediately through onFailedPurchase. Otherwise the
     * coin origin and any additional data are recorded under the product id before the store
     * request starts, so that doPurchase or doCancelledPurchase can find them.
     */
    private final void purchase( String name, PurchaseType pt, String additionalData )
    {
    	final int resId = getResources().getIdentifier( name, "string", getPackageName() );
        if ( 0 == resId )
        {
        	MyUtils.Log( "SK purchase: no res for product " + name );
        	onFailedPurchase();
        	return;
        }
        
        final String prodId = getString( resId );
        
        switch ( pt )
        {
        case PURCHASE_COINS_FROM_SLOTS:
    		m_purchasedSlotsCoins.add( prodId );
    		break;
    	case PURCHASE_COINS_FROM_POPUP:
    		m_purchasedPopupCoins.add( prodId );
    		break;
    	case PURCHASE_COINS_FROM_LEVEL:
    		m_purchasedLevelCoins.add( prodId );
    		break;
    	default:
    		break;
        }
    	
    	if ( null != additionalData )
    	{
    		m_purchasedCoinsAdditionalData.put( prodId, additionalData );
    	}
        
        purchaseImpl( prodId );
    }
    
    /**
     * Returns the recorded data at most once, because the entry is removed as it is read. Returns
     * null if nothing was recorded.
     */
    private final String getAdditionalData( final String prodId )
    {
		final String ret = m_purchasedCoinsAdditionalData.get( prodId );
		if ( null != ret )
			m_purchasedCoinsAdditionalData.remove( prodId );
		
		return ret;
    }
    
    /**
     * Checks the origin sets in the order level, popup, slots and removes the entry it finds, so
     * each recorded purchase is named once. Products that were never recorded get "Buy_unknown".
     * This includes hints, undo and bombs, and any purchase whose record was lost when a new
     * activity instance replaced the sets.
     */
    private final String getPurchaseCoinsFlurryName( final String prodId )
    {
		String name = "Buy_unknown";
    	if ( m_purchasedLevelCoins.contains( prodId ) )
    	{
    		name = "Buy_coins_level";
    		m_purchasedLevelCoins.remove( prodId );
    	}
    	else if ( m_purchasedPopupCoins.contains( prodId ) )
    	{
    		name = "Buy_coins_popup";
    		m_purchasedPopupCoins.remove( prodId );
    	}
    	else if ( m_purchasedSlotsCoins.contains( prodId ) )
    	{
    		name = "Buy_coins_slots";
    		m_purchasedSlotsCoins.remove( prodId );
    	}
    	
    	return name;
    }
    
    /**
     * A null prodId skips all analytics, but the native side is still told that the purchase
     * failed.
     */
    protected final void doCancelledPurchase( final String prodId )
    {
    	if ( null != prodId )
    	{
    		flurryReport( "Buy", "result", "cancel" );
    		
    		if ( getSkuKeyIndex( s_purchaseWorldPrefix, prodId ) != -1 )
    		{
    			flurryReport( "Buy_world", "result", "cancel" );
    		}
    		else
    		{
        		final String coinsName = getPurchaseCoinsFlurryName( prodId );
        		flurryReport( coinsName, "result", "cancel" );
    		}
    	}
    	
    	onFailedPurchase();
    }
    
    
    
    /**
     * Finds the category of prodId by its resource index and sends the event token stored at the
     * same 0-based index in that category's table. Worlds, coins and hints are checked in turn;
     * the undo and bomb tables are consulted only when none of those match.
     */
    private final void reportToAdjust( final String prodId )
    {
		int idx = getSkuKeyIndex( s_purchaseWorldPrefix, prodId );
		if ( -1 != idx )
		{
			adjustTrackEvent( s_adjustEventWorld[idx] );
		}
		else
		{
			idx = getSkuKeyIndex( s_purchaseCoinsPrefix, prodId );
			if ( -1 != idx )
			{
				adjustTrackEvent( s_adjustEventCoins[idx] );
			}
			else
			{
				idx = getSkuKeyIndex( s_purchaseHintsPrefix, prodId );
				if ( -1 != idx )
				{
					adjustTrackEvent( s_adjustEventHints[idx] );
				}
				else
				{
					idx = getSkuKeyIndex( s_purchaseUndoPrefix, prodId );
					if ( -1 != idx )
					{
						adjustTrackEvent( s_adjustEventUndo[idx] );
					}
					idx = getSkuKeyIndex( s_purchaseBombsPrefix, prodId );
					if ( -1 != idx )
					{
						adjustTrackEvent( s_adjustEventBombs[idx] );
					}
				}
			}
		}
    }
    
    /**
     * Applies a product that the store reports as bought or restored. Analytics run only for new
     * purchases, and adjust reporting errors are logged without stopping the grant. A world gets
     * its state stored. A consumable adds its pack size to the matching counter whether or not
     * isRestoring is set, and the native side is notified.
     */
    protected final void doPurchase( final String prodId, final boolean isRestoring )
    {
    	if ( null != prodId )
    	{
    		MyUtils.Log( "doPurchase " + prodId + " isRestore = " + isRestoring );
    		
    		if ( !isRestoring )
    		{
    			try
    			{
    				reportToAdjust( prodId );
    			}
    			catch ( Exception ex )
    			{
    				MyUtils.Log( "Failed to report purchase to adjust: " + ex.getLocalizedMessage() );
    			}
    			
    	    	flurryReport( "Buy", "result", prodId );
    		}
    		
    		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
    		
    		final int idxWorld = getSkuKeyIndex( s_purchaseWorldPrefix, prodId );
    		if ( -1 != idxWorld )
    		{
        		if ( !isRestoring )
        		{
        			flurryReport( "Buy_world", "result", prodId );
        		}
    			
        		final String key = s_purchaseWorldPrefix + ( idxWorld + 1 );
    			final int cur = pref.getInt( key, 0 );
    			
    			// 2 marks a restored purchase, 1 a new one
    			final int state = isRestoring ? 2 : 1;
    			
    			// Native code is notified only when the stored state changes. Delivering the same
    			// new purchase twice does nothing the second time, while a restore of a world
    			// stored as 1 rewrites it to 2 and notifies again.
    			if ( cur != state )
    			{
    				final Editor ed = pref.edit();
    				ed.putInt( key, state );
    				ed.commit();
    				
    				onPurchasedWorld( idxWorld );
    			}
    		}
    		else
    		{
		    	if ( !isRestoring )
		    	{
	    	    	final String coinsName = getPurchaseCoinsFlurryName( prodId );
	    	    	flurryReport( coinsName, "result", prodId );
	    	    	
	        		final String additionalData = getAdditionalData( prodId );
	        		if ( null != additionalData )
	        		{
	        			flurryReport( "Bought_coins", prodId, additionalData );
	        		}
		    	}

    			final int idxCoins = getSkuKeyIndex( s_purchaseCoinsPrefix, prodId );
    			if ( idxCoins >= 0 )
    			{
    				// The stored count, or the native default when none is stored yet, plus the
    				// pack size. For example, 100 coins plus a 500-coin pack stores 600.
    				final int cur = pref.getInt( s_numCoinsKey, getDefaultNumCoins() );
    				final Editor ed = pref.edit();
    				ed.putInt( s_numCoinsKey, cur + getNumCoinsInPack( idxCoins ) );
    				ed.commit();
    				
    				onPurchasedCoins( idxCoins );
    			}
    			else
    			{
    				final int idxHints = getSkuKeyIndex( s_purchaseHintsPrefix, prodId );
    				if ( idxHints >= 0 )
    				{
        				final int cur = pref.getInt( s_numHintsKey, getDefaultNumHints() );
        				final Editor ed = pref.edit();
        				ed.putInt( s_numHintsKey, cur + getNumHintsInPack( idxHints ) );
        				ed.commit();
        				
        				onPurchasedHints( idxHints );
    				}
    				else
    				{
        				final int idxUndo = getSkuKeyIndex( s_purchaseUndoPrefix, prodId );
        				if ( idxUndo >= 0 )
        				{
            				final int cur = pref.getInt( s_numUndoKey, getDefaultNumUndo() );
            				final Editor ed = pref.edit();
            				ed.putInt( s_numUndoKey, cur + getNumUndoInPack( idxUndo ) );
            				ed.commit();
            				
            				onPurchasedUndo( idxUndo );
        				}
        				else
        				{
            				final int idxBombs = getSkuKeyIndex( s_purchaseBombsPrefix, prodId );
            				if ( idxBombs >= 0 )
            				{
                				final int cur = pref.getInt( s_numBombsKey, getDefaultNumBombs() );
                				final Editor ed = pref.edit();
                				ed.putInt( s_numBombsKey, cur + getNumBombsInPack( idxBombs ) );
                				ed.commit();
                				
                				onPurchasedBombs( idxBombs );
            				}
        				}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Only world products can be revoked. A nonzero state is reset to 0 and native code is told
     * which world was revoked. Any other id is only reported to Flurry as unknown.
     */
    protected final void doUnpurchase( final String prodId )
    {
		MyUtils.Log( "doUnpurchase " + prodId );
    	final int idxWorld = getSkuKeyIndex( s_purchaseWorldPrefix, prodId );
		if ( -1 != idxWorld )
		{
    		final String key = s_purchaseWorldPrefix + ( idxWorld + 1 );

    		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
			final int cur = pref.getInt( key, 0 );
			if ( 0 != cur )
			{
				final Editor ed = pref.edit();
				ed.putInt( key, 0 );
				ed.commit();
				
				onUnpurchasedWorld( idxWorld );
			}
		}
		else
		{
			flurryReport( "UnknownSKU", "unpurchase", prodId );
		}
    }
    
    public final boolean hasActivePurchases()
    {
		return hasActivePurchasesImpl();
    }
    
    
    /**
     * Opens the store page built from MARKET plus the package name, but only when some installed
     * app can handle the intent; otherwise nothing happens. The Flurry rate event is sent only for
     * the path that comes through the confirmation dialog.
     */
    private final void doRate( boolean fromOptions )
    {
		final Uri uri = Uri.parse( getString( R.string.MARKET ) + getPackageName() );
		final Intent rateAppIntent = new Intent( Intent.ACTION_VIEW, uri );
		
		if ( getPackageManager().queryIntentActivities( rateAppIntent, 0 ).size() > 0 )
		{
			if ( fromOptions )
			{
   		    	flurryReport( "Options", "action", "rate" );
			}
			
			startActivity( rateAppIntent );
		}
    }
    
    /**
     * Must run on the UI thread because it may build a dialog, which is why onRate posts it.
     * Two-character "\n" sequences in the text become real line breaks. Choosing Yes rates, and
     * choosing No only dismisses the dialog.
     */
    private final void onRateInternal( String title, String text, boolean needConfirm )
    {
    	if ( needConfirm )
    	{
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder( this );
            dlgAlert.setTitle( title );
            dlgAlert.setMessage( text.replace( "\\n", "\n" ) );
            dlgAlert.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					doRate( true );
				}
			});
            dlgAlert.setNegativeButton( android.R.string.no, null );
            dlgAlert.create().show();
    	}
    	else
    	{
    		doRate( false );
    	}
    }
    
    public final void onRate( final String title, final String text, final boolean needConfirm )
    {
		runOnUiThread(new Runnable() {
	        public void run() {
	        	onRateInternal( title, text, needConfirm );
	        }
	    });
    }
    
    
    /**
     * world is 0-based. The result is 0 when the world has not been bought, 1 for a new purchase
     * and 2 for a restored one, the values that doPurchase writes.
     */
    public final int getWorldPurchaseState( final int world )
    {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		final int cur = pref.getInt( s_purchaseWorldPrefix + ( world + 1 ), 0 );
		
		return cur;
    }
    
    public final int getNumHints()
    {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		// Falls back to the native default until handleOldSave, resetAll or a purchase writes the
		// key. Each getter below follows the same pattern.
		final int cur = pref.getInt( s_numHintsKey, getDefaultNumHints() );
		
		return cur;
    }
    
    public final int getNumBombs()
    {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		final int cur = pref.getInt( s_numBombsKey, getDefaultNumBombs() );
		
		return cur;
    }
    
    public final int getNumFreezes()
    {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		final int cur = pref.getInt( s_numFreezesKey, getDefaultNumFreezes() );
		
		return cur;
    }
    
    public void showInterstitial()
    {
    }
    
    public void loadInterstitial()
    {
    }
    
    /**
     * delta is added to the current count, so spending is a negative delta. The assertion throws
     * before anything is written when the result would be negative: with 3 coins, a delta of -5
     * fails and the stored value stays 3.
     */
    public final void useCoins( int delta )
    {
    	final int num = getNumCoins();
		Assert.assertTrue( num + delta >= 0 );
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		final Editor ed = pref.edit();
		ed.putInt( s_numCoinsKey, num + delta );
		ed.commit();
    }
    
    public final void useHint( int delta )
    {
    	final int num = getNumHints();
		Assert.assertTrue( num + delta >= 0 );
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		final Editor ed = pref.edit();
		ed.putInt( s_numHintsKey, num + delta );
		ed.commit();
    }
    
    public final void useBombs( int delta )
    {
    	final int num = getNumBombs();
		Assert.assertTrue( num + delta >= 0 );
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		final Editor ed = pref.edit();
		ed.putInt( s_numBombsKey, num + delta );
		ed.commit();
    }
    
    public final void useFreezes( int delta )
    {
    	final int num = getNumFreezes();
		Assert.assertTrue( num + delta >= 0 );
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		final Editor ed = pref.edit();
		ed.putInt( s_numFreezesKey, num + delta );
		ed.commit();
    }
    
    public final int getNumUndo()
    {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		final int cur = pref.getInt( s_numUndoKey, getDefaultNumUndo() );
		
		return cur;
    }
    
    public final int getNumCoins()
    {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		final int cur = pref.getInt( s_numCoinsKey, getDefaultNumCoins() );
		
		return cur;
    }
    
    public final boolean haveNoAdsPurchase()
    {
    	// Any nonzero stored value counts as owned. An absent key counts as not owned.
    	return 0 != (PreferenceManager.getDefaultSharedPreferences( this ).getInt( s_noAdsPurchasesKey, 0 ));
    }

    		
    public final void useUndo( int delta )
    {
    	final int num = getNumUndo();
		Assert.assertTrue( num + delta >= 0 );
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		final Editor ed = pref.edit();
		ed.putInt( s_numUndoKey, num + delta );
		ed.commit();
    }
    
    /**
     * Sends one event with a single parameter. The five-argument overload sends two parameters; if
     * both keys are equal, the second value replaces the first.
     */
    public final void flurryReport( String event, String key, String value )
    {
        final Map<String, String> dict = new HashMap<String, String>();
        dict.put( key, value );
        FlurryAgent.logEvent( event, dict );
    }
    
    public final void flurryReport( String event, String key1, String value1, String key2, String value2 )
    {
        final Map<String, String> dict = new HashMap<String, String>();
        dict.put( key1, value1 );
        dict.put( key2, value2 );
        FlurryAgent.logEvent( event, dict );
    }
    
    public final String getProjType()
    {
    	return getString( R.string.proj_type );
    }
    
    
    /**
     * The element type of the serialized promo cache. serialVersionUID stays 0 so that cached
     * files keep deserializing; incompatible field changes make loadDescs fail and log instead.
     */
    private final static class MyDesc implements Serializable
    {
		private static final long serialVersionUID = 0;

		public MyDesc( String bitmapName, String link, String event )
		{
			m_bitmapName = bitmapName;
			m_link = link;
			m_event = event;
		}

		public final String m_bitmapName;
		public final String m_link;
		public final String m_event;
    }
    
    public final boolean isTwitterLoggedIn()
    {
		return false;
    }
    
    public final void logoutTwitter()
    {
    }
    
    public final boolean isFacebookLoggedIn()
    {
		return false;
    }
    
    public final void logoutFacebook()
    {
    }
    
    /**
     * Opens a chooser for an email with a preset recipient and the FEEDBACK_SUBJ subject. If
     * starting the activity throws, the exception is logged as a missing mail app and nothing else
     * happens.
     */
    public final void feedback()
    {
        final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
        final String feedbackStr = getString( R.string.FEEDBACK_SUBJ );
        emailIntent.setType( "text/plain" );  
        emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@support.example" } );
        emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, feedbackStr );

        try
        {
            startActivity( Intent.createChooser( emailIntent, feedbackStr ) );
        }
        catch ( Exception ex )
        {
        	MyUtils.Log( "No mail app" );
        }
    }
    
    /**
     * Shares the CONTENT text with the SUBJECT subject through any app that accepts plain text,
     * and handles failures the same way as feedback.
     */
    public final void recommend()
    {
        final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
        final String feedbackStr = getString( R.string.SUBJECT );
        emailIntent.setType( "text/plain" );
        emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, getString( R.string.CONTENT ) );
        emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, feedbackStr );

        try
        {
            startActivity( Intent.createChooser( emailIntent, feedbackStr ) );
        }
        catch ( Exception ex )
        {
        	MyUtils.Log( "No mail app" );
        }
    }
    
    /**
     * Accessed from the UI thread, by onPostExecute and by the runnable that reloadMoreGames
     * posts. It is null until the cache or a download provides a list.
     */
    private  ArrayList<MyDesc> m_moreGamesDescs;
    
    /**
     * Starts a download only when no task is running, so repeated calls while a fetch is pending
     * do not add tasks. Running on the UI thread keeps every access to m_task on a single thread.
     */
    public final void reloadMoreGames()
    {
		runOnUiThread(new Runnable() {
	        public void run() {
	       		if ( null == m_task )
	       		{   
		       		m_task = new MyTask();
		       		m_task.execute( getString( R.string.promo_path ), getString( R.string.promo_list ) );
	       		}
	        }
	    });
    }
    
    /**
     * Returns the live cached list itself, not a copy.
     */
    public final List<MyDesc> getMoreGamesDescs()
    {
    	List<MyDesc> retVal;
    	if ( null != m_moreGamesDescs )
    	{
    		retVal = m_moreGamesDescs;
    	}
    	else
    	{
    		// Returns null while nothing is cached and triggers a background load. The native side
    		// learns the result through onMoreFromIxberenLoaded.
    		reloadMoreGames();
    		retVal = null;
    	}
    	
    	return retVal;
    }
    
    
    /**
     * Downloads a plist from promo_path plus promo_list and turns each entry of its "my_apps"
     * array into a MyDesc, using localized values where present. Any exception, including a
     * missing "my_apps" array, makes the result null.
     */
    private final class MyTask extends AsyncTask<String, Void, ArrayList<MyDesc>>
    {
		@Override
		protected ArrayList<MyDesc> doInBackground( String... params )
		{
			ArrayList<MyDesc> retVal = null;
			HttpURLConnection connection = null;
			
			try
			{
				final String urlLink = params[0] + params[1];

				final URL url = new URL( urlLink );
				connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                List<HashMap<String, Object>> itemsList = (List<HashMap<String, Object>>) org.cocos2d.utils.PlistParser.parse( connection.getInputStream() ).get( "my_apps" );
                
				ArrayList<MyDesc> descs = new ArrayList<MyDesc>();

                for ( final HashMap<String, Object> itemsDict: itemsList )
                {
					final String link = getData( itemsDict, "link" );
					
					final String event = getData( itemsDict, "event" );

					final String imageShortName = getData( itemsDict, "icon" );

					descs.add( new MyDesc( imageShortName, link, event ) );
                }
                
                retVal = descs;
            }
			catch ( Exception e )
			{
				MyUtils.Log( "Exception occured when loading promo: " + e.getMessage() );
			}
			finally
			{
				if ( null != connection )
					connection.disconnect();
			}
			
			return retVal;
		}

		/**
		 * On success the new list replaces the cache, is saved to disk, and native code is told
		 * that the load succeeded. On failure native code hears about it only when there is no
		 * cached list, so an earlier list stays in use.
		 */
		@Override
		protected void onPostExecute( ArrayList<MyDesc> descs )
		{
			m_task = null;
			if ( null != descs )
			{
				m_moreGamesDescs = descs;
				saveDescs();
				onMoreFromIxberenLoaded( true );
			}
			else
			{
				if ( null == m_moreGamesDescs )
				{
					onMoreFromIxberenLoaded( false );
				}
			}
		}
    }
    
    /**
     * Downloads each named file from promo_path into the files directory under the same name, one
     * after another. The result is true only if every file is saved. The first failure stops the
     * loop, and files saved before it remain on disk.
     */
    private final class MyLoadFilesTask extends AsyncTask<String[], Void, Boolean>
    {
		@Override
		protected Boolean doInBackground( String[]... params )
		{
			Boolean retVal = false;
			
			try
			{
				String urlPath = getString( R.string.promo_path );
				final String savePath = getFilesDir().getPath();
				
				FileOutputStream fos = null;
				
				try
				{
					for ( String fileName: params[0] )
					{
						String urlLink = urlPath + fileName;
		
						final URL url = new URL( urlLink );
						final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		                connection.connect();
		                InputStream ins = connection.getInputStream();
		                
		                final String fullSaveName = savePath + "/" + fileName;
		                fos = new FileOutputStream( fullSaveName );
		                // Copies the body in 32 KiB chunks. read returns -1 at end of stream, and
		                // each chunk writes exactly len bytes.
		                byte[] buffer = new byte[ 32 * 1024 ];
		                while ( true )
		                {
		                	int len = ins.read( buffer );
		                	if ( -1 == len )
		                		break;
		                	fos.write( buffer, 0, len );
		                }
		                
		                MyUtils.Log( "Saved " + fullSaveName );
		                
		                fos.close();
		                fos = null;
		                ins.close();
		                connection.disconnect();
					}
					
					retVal = true;
				}
				finally
				{
					// Set only when the loop exits with a file still open, so a partly written
					// file is closed before the outer catch logs the error.
					if ( null != fos )
					{
						try
						{
							fos.close();
						}
						catch ( Exception e )
						{
							MyUtils.Log( "Weird exception 1: " + e.getMessage() );
						}
					}
				}
            }
			catch ( Exception e )
			{
				MyUtils.Log( "Exception occured when loading files: " + e.getMessage() );
			}
			
			return retVal;
		}

		@Override
		protected void onPostExecute( Boolean result )
		{
			m_loadFilesTask = null;
			
			onFilesLoaded( result );
		}
    }
    
	/**
	 * Cancels any earlier download first, so only the newest request can report through
	 * onFilesLoaded. It must run on the UI thread, where loadFiles posts it.
	 */
	private final void loadFilesFunc( String[] names )
	{
		if ( null != m_loadFilesTask )
		{
			m_loadFilesTask.cancel( false );
		}
		
		m_loadFilesTask = new MyLoadFilesTask();
		m_loadFilesTask.execute( names );
	}
	
	public final void cancelLoadFilesFunc()
	{
		if ( null != m_loadFilesTask )
		{
			m_loadFilesTask.cancel( false );
			m_loadFilesTask = null;
		}
	}
	
	public final void loadFiles( final String[] names )
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	        	loadFilesFunc( names );
	        }
	    });
	}
	
	public final void cancelLoadFiles()
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	        	cancelLoadFilesFunc();
	        }
	    });
	}
    
    /**
     * Checks for a file under the files directory, where MyLoadFilesTask saves its downloads.
     */
    public final boolean doesFileExist( String filename )
    {
    	File f = new File( getFilesDir().getPath() + "/" + filename );
    	return f.exists();
    }
    
	/**
	 * Opens the link in whatever app handles it. A missing handler or a malformed link is logged
	 * and ignored.
	 */
	private final void openURLFunc( String link )
	{
		try
		{
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( link ) ) );
		}
		catch ( Exception ex )
		{
			MyUtils.Log( "Failed to go to " + link + ": " + ex.getMessage() );
		}
	}
	
	public final void openURL( final String link )
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	        	openURLFunc( link );
	        }
	    });
	}
	
	/**
	 * getPackageInfo throws when the Facebook app is not installed, which sends control to the web
	 * fallback. The same fallback runs if opening the app's profile link fails.
	 */
	private final void gotoFacebookFunc( String packageId, String link )
	{
        try
        {
            getPackageManager().getPackageInfo( "com.facebook.katana", 0 );
            final String urlString = "fb://profile/" + packageId;
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( urlString ) ) );
        }
        catch ( Exception e )
        {
        	MyUtils.Log( "Facebook app did not start. " + e.getLocalizedMessage() );

        	final String urlString = "http://www.facebook.com/" + link;
        	try
        	{
	            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( urlString ) ) );
        	}
            catch(Exception ex)
            {
            	MyUtils.Log( "Cannot start facebook activity " + ex.getLocalizedMessage() );
            }
        }
	}
	
	public final void gotoFacebook( final String packageId, final String link )
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	        	gotoFacebookFunc( packageId, link );
	        }
	    });
	}
	
	
	protected void adjustTrackEventFunc( String eventToken )
	{
	}
	
	/**
	 * Posts the event to the UI thread and passes it to adjustTrackEventFunc, which subclasses may
	 * override. reportToAdjust calls this method.
	 */
	public final void adjustTrackEvent( final String eventToken )
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	        	adjustTrackEventFunc( eventToken );
	        }
	    });
	}
    
    /**
     * Registered in startTagManager. When Tag Manager supplies a refreshed container, it runs the
     * same callback registration as the first load.
     */
    static private class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener
    {
      @Override
      public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion)
      {
        Container container = containerHolder.getContainer();        
        RegisterCallbacksForContainer(container);
      }
      
      public static void RegisterCallbacksForContainer(Container container)
      {
      }
    }
    
    /**
     * Coin purchase origins and additional data, recorded by purchase and removed by doPurchase
     * and doCancelledPurchase. They are kept only in memory, so a new activity instance starts
     * with them empty.
     */
    private HashSet<String> m_purchasedLevelCoins = new HashSet<String>();
	private HashSet<String> m_purchasedPopupCoins = new HashSet<String>();
	private HashSet<String> m_purchasedSlotsCoins = new HashSet<String>();
	private HashMap<String, String> m_purchasedCoinsAdditionalData = new HashMap<String, String>();
	
	public final int m_langStrResId = R.string.LANGUAGE;
}
