/*
 * Hosts the native game library in an Android NativeActivity and gives the native side the Java
 * services it calls into. A background task downloads a promo plist, turns it into MyDesc entries
 * and keeps them in a file with Java serialization. A second task downloads named files into the
 * private files directory. Hint, undo, coin, bomb and freeze counts, world purchase states and the
 * no-ads flag live in the default SharedPreferences, and store product ids are found through
 * string resources named prefix plus a 1-based index. Results go back to native code through
 * native callbacks, events go to Flurry, and a weekly reminder alarm is set in onStop and
 * cancelled in onStart; most UI work is posted with runOnUiThread.
 */
package com.ixberen.libgrandpa;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Display;
import android.view.Surface;

import com.flurry.android.FlurryAgent;
import com.ixberen.grandpa.MyNotifAlarmReceiver;
import com.ixberen.grandpa.MyUtils;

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

import junit.framework.Assert;

import org.cocos2d.utils.PlistParser;

public class MyNativeActivity extends NativeActivity {

    private static final String s_basicPermission = "basic_info";
    private static final String s_publishPermission = "publish_actions";
    /**
     * When the promo_path resource holds exactly this value, onResume and reloadMoreGames start no
     * promo download.
     */
    private static final String s_stub = "STUB";

    /**
     * The serialized promo list lives at this path in the app's private files directory, and
     * loadDescs and saveDescs both use it.
     */
    private final String getMyPrefFilename() {
        return getFilesDir().getPath() + "/mypref.dat";
    }

    public void showInterstitial() {
    }

    public void loadInterstitial() {

    }

    /**
     * One promo entry. It is Serializable so that saveDescs can write the whole ArrayList with one
     * writeObject call.
     */
    private static final class MyDesc implements Serializable {
        /**
         * The version id is fixed, so the stream check compares this value rather than a computed
         * one. Changing it makes an existing mypref.dat unreadable, and loadDescs then logs the
         * failure and leaves the list null.
         */
        private static final long serialVersionUID = 0L;

        public MyDesc(String bitmapName, String link, String event) {
            m_bitmapName = bitmapName;
            m_link = link;
            m_event = event;
        }
        public final String m_bitmapName;
        public final String m_link;
        public final String m_event;
    }

    /**
     * Null until it is read from disk in onCreate or filled by a finished MyTask.
     * getMoreGamesDescs treats null as not loaded and starts a reload.
     */
    private ArrayList<MyDesc> m_moreGamesDescs;
    /**
     * Set while a promo download is running, so reloadMoreGames does not start a second one. It is
     * cleared in onPostExecute and onPause.
     */
    private MyTask m_task;
    /**
     * Set while a file download is running. It is cleared by onPostExecute and by
     * cancelLoadFilesFunc.
     */
    private MyLoadFilesTask m_loadFilesTask;
    
    /**
     * Reads the whole cached list in one readObject call. Any failure, such as no file on the
     * first run or a class mismatch, is only logged and leaves m_moreGamesDescs as it was.
     */
    private final void loadDescs() {
        ObjectInputStream ois = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(getMyPrefFilename());
            ois = new ObjectInputStream(fileIn);
            m_moreGamesDescs = (ArrayList<MyDesc>)ois.readObject();
        }
        
        catch (Exception ex) {
            MyUtils.Log("Failed to load descs: " + ex.getMessage());
        }
        
        finally {
            // Closing the ObjectInputStream also closes the FileInputStream under it. fileIn is
            // closed on its own only when the ObjectInputStream constructor failed, for example on
            // an empty file.
            if (ois != null || fileIn != null) {
                try {
                    if (ois != null) {
                        ois.close();
                    }
                    else {
                        fileIn.close();
                    }
                }
                catch (Exception ex) {
                    MyUtils.Log("Failed to close ois: " + ex.getMessage());
                }
            }
        }
        
    }

    /**
     * Overwrites the file with the current list. Failures are only logged, so the in-memory list
     * stays valid even when the write fails.
     */
    private final void saveDescs() {
        ObjectOutputStream oos = null;
        try {
            FileOutputStream fileOut = new FileOutputStream(getMyPrefFilename());
            oos = new ObjectOutputStream(fileOut);
            oos.writeObject(m_moreGamesDescs);
        }
        
        catch (Exception ex) {
            MyUtils.Log("Failed to save descs: " + ex.getMessage());
        }
        
        finally {
            // Closing the ObjectOutputStream also closes the FileOutputStream it wraps.
            if (oos != null) {
                try {
                    oos.close();
                }
                catch (Exception ex) {
                    MyUtils.Log("Failed to close oos: " + ex.getMessage());
                }
            }
        }
        
    }
    
    /**
     * Looks up the key with the LANGUAGE_SHORT suffix first and falls back to the bare key. For
     * example, if that resource were "fr", "link" tries "linkfr" and then "link". It returns null
     * when neither is present, and a value that is not a String throws ClassCastException, which
     * fails the whole MyTask load.
     */
    private final String getData(HashMap<String, Object> itemsDict, String key) {
        String lang = getString(R.string.LANGUAGE_SHORT);
        String val = (String)itemsDict.get(key + lang);
        if (val == null)
            val = (String)itemsDict.get(key);
        return val;
    }
    
    /**
     * Fetches the promo plist at params[0] + params[1] on a background thread and builds the
     * MyDesc list. It hands the list, or null, to onPostExecute on the UI thread.
     */
    private final class MyTask extends AsyncTask<String, Void, ArrayList<MyDesc>> {

        @Override
        protected ArrayList<MyDesc> doInBackground(String... params) {
            ArrayList<MyDesc> ret = null;
            HttpURLConnection c = null;

            try {
                final String urlPath = params[0];
                final String promoFileName = params[1];

                final String urlLink = urlPath + promoFileName; 
                URL url = new URL(urlLink);

                c = (HttpURLConnection) url.openConnection();
                c.connect();

                InputStream stream = c.getInputStream();
                // The plist must have a top-level "my_apps" array of dictionaries. If the key is
                // missing, arr is null and the loop throws, which the catch below turns into a
                // null result.
                HashMap<String, Object> dict = PlistParser.parse(stream);
                
                List<HashMap<String, Object>> arr = (List<HashMap<String, Object>>)dict.get("my_apps");
                ret = new ArrayList<MyDesc>();
                
                for (HashMap<String, Object> itemsDict: arr) {
                    String link  = getData(itemsDict, "link");
                    String event = getData(itemsDict, "event");
                    String imageShortName = getData(itemsDict, "icon");

                    ret.add(new MyDesc(imageShortName, link, event));
                }
            }
            catch (Exception e) {
                MyUtils.Log("Exception occured when loading promo: " + e.getMessage());
                ret = null;
            }
            finally {
                if (c != null) {
                    c.disconnect();
                }
            }
            
            return ret;
        }
        
        /**
         * Runs on the UI thread. m_task is cleared first so a later reload can start. On success
         * the list is replaced, saved and reported as loaded. On failure native code hears of it
         * only when no cached list exists. A task stopped by cancel() never reaches this method.
         */
        protected void onPostExecute(ArrayList<MyDesc> result) {
            m_task = null;
            if (result != null) {
                m_moreGamesDescs = result;
                saveDescs();
                onMoreFromIxberenLoaded(true);
            }
            else if (m_moreGamesDescs == null){
                onMoreFromIxberenLoaded(false);
            }
        }
    }
    
    /**
     * Posted to the UI thread so that m_task is read and written on one thread only. It does
     * nothing when promo loading is stubbed out or a download is already running.
     */
    public final void reloadMoreGames() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String promoPath = getString(R.string.promo_path);
                if (!promoPath.equals(s_stub)) {
                    if (m_task == null) {
                        m_task = new MyTask();
                        m_task.execute(promoPath, getString(R.string.promo_list));
                    }
                }
            }
        });
    }

    /**
     * Returns the live cached list, not a copy. While nothing is cached it returns null and starts
     * a load, and the native loaded callback then signals completion.
     */
    public final List<MyDesc> getMoreGamesDescs() {
        if (m_moreGamesDescs != null) {
            return m_moreGamesDescs;
        }
        else {
            reloadMoreGames();
            return null;
        }
    }
    
    /**
     * Downloads each name from promo_path + name into the files directory under the same name. It
     * returns true only if every file succeeds and stops at the first failure, and files saved
     * before that stay on disk.
     */
    private final class MyLoadFilesTask extends AsyncTask<String[], Void, Boolean> {

        @Override
        protected Boolean doInBackground(String[]... params) {
            FileOutputStream fos = null;
            try {
                final String urlPath = getString(R.string.promo_path);
                final String savePath = getFilesDir().getPath();
                
                // Varargs wraps the single String[] passed to execute, so params[0] is the names
                // array.
                for (String name: params[0]) {
                    
                    final String urlLink = urlPath + name; 
                    URL url = new URL(urlLink);

                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.connect();

                    InputStream ins = c.getInputStream();
                    final String fullSaveName = savePath + "/" + name;
                    // An existing file with the same name is overwritten.
                    fos = new FileOutputStream(fullSaveName);
                    // Copies in 32 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[32768];
                    
                    while (true) {
                        final int len = ins.read(buffer);
                        if (len == -1)
                            break;
                        fos.write(buffer, 0, len);
                    }

                    MyUtils.Log("Saved " + fullSaveName);
                    fos.close();
                    // Set to null after closing so the finally block does not close it a second
                    // time.
                    fos = null;
                    ins.close();
                    c.disconnect();
                }
                
                return true;
            }
            catch (Exception ex) {
                MyUtils.Log("Exception occured when loading files: " + ex.getMessage());
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (Exception ex) {
                        MyUtils.Log("Weird exception 1: " + ex.getMessage());
                    }
                }
            }
            return false;
        }
        
        /**
         * Clears the task field before notifying native code. A cancelled task skips this, so only
         * the task that is still current reports.
         */
        protected void onPostExecute(Boolean result) {
            m_loadFilesTask = null;
            onFilesLoaded(result);
        }
    }
    
    /**
     * cancel(false) does not interrupt the old task, and its loop runs on. Its onPostExecute is
     * skipped, so only the new task's result reaches onFilesLoaded.
     */
    private final void loadFilesFunc(String[] names) {
        if (m_loadFilesTask != null) {
            m_loadFilesTask.cancel(false);
        }
        m_loadFilesTask = new MyLoadFilesTask();
        m_loadFilesTask.execute(names);
    }

    /**
     * Once cancelled and cleared, no result is reported to native code for the running download.
     */
    public final void cancelLoadFilesFunc() {
        if (m_loadFilesTask != null) {
            m_loadFilesTask.cancel(false);
            m_loadFilesTask = null;
        }
    }
    
    /**
     * Posted to the UI thread, where AsyncTask.execute is meant to be called and where
     * m_loadFilesTask is managed.
     */
    public final void loadFiles(final String[] names) {
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadFilesFunc(names);
            }
        });
        
    }

    /**
     * Posted to the UI thread for the same reason as loadFiles.
     */
    public final void cancelLoadFiles() {
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoadFilesFunc();
            }
        });
        
    }
    
    /**
     * Checks only whether the file is present, relative to the same files directory where
     * MyLoadFilesTask saves.
     */
    public final boolean doesFileExist(String filename) {
        File f = new File(getFilesDir().getPath() + "/" + filename);
        return f.exists(); 
    }

    /**
     * If no activity can handle the URI, or the URI is malformed, startActivity throws, and the
     * error is logged rather than passed on.
     */
    private final void openURLFunc(String link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, 
                          Uri.parse(link))
            );
        }
        catch (Exception ex) {
            MyUtils.Log("Failed to go to " + link + ": " + ex.getMessage());
        }
    }

    /**
     * Posted to the UI thread before the activity is started.
     */
    public final void openURL(final String link) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openURLFunc(link);
            }
        });
    }

    /**
     * getPackageInfo throws when the app is not installed, which falls through to the web URL. A
     * failed start of the app URL does the same. packageId feeds the app URL and link the web URL.
     */
    private final void gotoFacebookFunc(String packageId, String link) {
        try {
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            String urlString = "fb://profile/" + packageId;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
        } 
        catch (Exception e) {
            MyUtils.Log("Facebook app did not start. " + e.getLocalizedMessage());
            final String urlString = "http://www.facebook.com/" + link;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
            }
            catch (Exception e2) {
                MyUtils.Log("Cannot start facebook activity " + e2.getLocalizedMessage());
            }
        }
    }
    
    /**
     * Posted to the UI thread before either the app or the web fallback is started.
     */
    public final void gotoFacebook(final String packageId, final String link) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gotoFacebookFunc(packageId, link);
            }
        });
    }
    
    static {
        // Loads the native library when the class loads, before onCreate, so the native methods
        // declared below can bind. If the library is missing, class loading fails.
        System.loadLibrary("grandpa_app");
    }
    
    /**
     * Created in onCreate on the main thread, so the immersive-mode runnable runs on the main
     * looper.
     */
    private Handler m_handler;
    /**
     * Reposts itself every 500 ms on m_handler, so immersive mode is reapplied continuously
     * until onDestroy removes it.
     */
    private Runnable m_immersiveModeLauncher = new Runnable() {
        @Override
        public void run() {
            MyUtils.GoImmersive(MyNativeActivity.this);
            m_handler.postDelayed(this, 500);
        }
    };
    
    public final int m_langStrResId = R.string.LANGUAGE;
    
    private static final String s_pictureLink = "http://apps.publisher.example/fb/grandpa_1200x630.png";
    
    /**
     * Joins the LINK_TO_APP resource prefix with this package name.
     */
    private final String getLinkString() {
        String packageName = getPackageName();
        String linkStr = getString(R.string.LINK_TO_APP) + packageName;
        return linkStr;
    }
    
    /**
     * Returns true only when the first four bytes of saved.bin can be read and the decoded value
     * falls between 0 and 3. A missing file, a short read or an I/O error gives false.
     */
    private final boolean doesOldSaveExist() {
        String filename = getFilesDir().getPath() + "/saved.bin";
        File file = new File(filename);
        boolean ret = false;
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[4];
            int numRead = fis.read(buffer);
            fis.close();
            if (numRead == buffer.length) {
                // little-endian header value, shifted by a fixed offset
                int b0 = buffer[0] & 0xff;
                int b1 = buffer[1] & 0xff;
                int b2 = buffer[2] & 0xff;
                int b3 = buffer[3] & 0xff;
                // This is plain int arithmetic, so the shifted sum and the added offset wrap on
                // overflow before the range test.
                int value = (b0 | (b1 << 8) | (b2 << 16) | (b3 << 24)) + 455802878;
                if (value >= 0 && value < 4) {
                    ret = true;
                }
            }
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
        }
        return ret;
    }
    
    // players with a save from an older version get 3 hints and 3 undos instead of the defaults
    private final void handleOldSave() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = null;
        boolean oldSaveExists = false;
        
        // -1978 is the sentinel returned when the key is absent. On the first run the hint count
        // is seeded and stored, for example to getDefaultNumHints() without saved.bin, or to 3
        // when doesOldSaveExist is true.
        int numHints = pref.getInt(s_numHintsKey, -1978);
        if (-1978 == numHints) {
            ed = pref.edit();
            numHints = getDefaultNumHints();
            oldSaveExists = doesOldSaveExist();
            if (oldSaveExists) {
                numHints = 3;
            }
            ed.putInt(s_numHintsKey, numHints);
        }
        
        int numUndo = pref.getInt(s_numUndoKey, -1978);
        if (-1978 == numUndo) {
            // The editor is created once. If the hints block already ran, its oldSaveExists result
            // is reused. If only the undo key is missing, the save file is checked here instead.
            if (ed == null) {
                ed = pref.edit();
                oldSaveExists = doesOldSaveExist();
            }
            numUndo = getDefaultNumUndo();
            if (oldSaveExists) {
                numUndo = 3;
            }
            ed.putInt(s_numUndoKey, numUndo);
        }
        
        // Commits synchronously, and only when at least one key was seeded.
        if (ed != null) {
            ed.commit();
        }
    }
    
    /**
     * The handler must exist before the launcher's first run, because run() reposts itself on
     * m_handler. m_needReportStartMethod makes the next onStart report the launch method once, and
     * loadDescs restores the cached promo list before any network load finishes.
     */
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        
        m_handler = new Handler();
        m_immersiveModeLauncher.run();
        handleOldSave();
        
        m_needReportStartMethod = true;
        
        m_isStartedByNotification = getIntent().getBooleanExtra(MyUtils.s_paramLaunchByNotification, false);
        MyUtils.Log("onCreate " + (m_isStartedByNotification ? "by notification" : "normally"));

        loadDescs();
    }
    
    /**
     * Does not update m_isStartedByNotification, so a new intent delivered to an existing instance
     * is not reported as a notification launch.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MyUtils.Log("onNewIntent");
    }
    
    /**
     * Removing the callback ends the self-reposting immersive loop, which would otherwise keep
     * running on the handler.
     */
    protected void onDestroy() {
        MyUtils.Log("onDestroy");
        m_handler.removeCallbacks(m_immersiveModeLauncher);
        super.onDestroy();
    }
    
    /**
     * Every resume restarts the promo download and cancels any running one. Unlike
     * reloadMoreGames, it does not skip when a task already exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final String promoPath = getString(R.string.promo_path);
        if (!promoPath.equals(s_stub)) {
            if (m_task != null) {
                m_task.cancel(false);
            }
            m_task = new MyTask();
            m_task.execute(promoPath, getString(R.string.promo_list));
        }
    }
    
    /**
     * The cancelled task never calls onPostExecute, so the field is cleared here to let the next
     * onResume or reload start a new one.
     */
    @Override
    protected void onPause() {
        if (m_task != null) {
            m_task.cancel(false);
            m_task = null;
        }
        super.onPause();
    }
    
    // override it if supported
    protected void reportScoreImpl(String strId, int score) {
    }
    
    /**
     * name is a string resource name. Its value is the leaderboard id passed to the hook, and an
     * identifier of 0 means no such resource exists.
     */
    public final void ReportLeaderboardScore(String name, int score) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id != 0) {
            String strId = getString(id);
            reportScoreImpl(strId, score);
        }
        else {
            MyUtils.Log("Could not resolve leaderboard " + name);
        }
    }
    
    // override it if supported
    protected void incrementAchievementImpl(String idname, int steps, int maxSteps) {
    }
    
    /**
     * Resolves the achievement id the same way as ReportLeaderboardScore, then passes steps and
     * maxSteps through unchanged.
     */
    public final void incrementAchievement(String name, int steps, int maxSteps) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id != 0) {
            String idname = getString(id);
            incrementAchievementImpl(idname, steps, maxSteps);
        }
        else {
            MyUtils.Log("Could not resolve achievement " + name);
        }
    }
    
    /**
     * Builds and shows the dialog on the UI thread. Its single OK button has no listener, so it
     * only dismisses.
     */
    protected final void showAlert(final int strId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MyNativeActivity.this);
                dlgAlert.setMessage(strId);
                dlgAlert.setPositiveButton(android.R.string.ok, null);
                dlgAlert.create().show();
            }
        });
    }
    
    /**
     * Same as the resource-id version, but with a literal message.
     */
    protected final void showAlert(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MyNativeActivity.this);
                dlgAlert.setMessage(str);
                dlgAlert.setPositiveButton(android.R.string.ok, null);
                dlgAlert.create().show();
            }
        });
    }
    
    // reports online if the connection state cannot be read
    private final boolean isOnline() {
        // Starts as true so that an exception in the lookup still reports online. A null active
        // network counts as offline.
        boolean ret = true;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            ret = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        catch (Exception ex) {
            MyUtils.Log("Failed to get connection state: " + ex.toString());
        }
        return ret;
    }

    /**
     * Product ids come from string resources named prefix + 1-based index, for example
     * purchase_coins_1 and purchase_coins_2. The world prefix also serves as the SharedPreferences
     * key prefix for world purchase states.
     */
    private static final String s_purchaseWorldPrefix = "purchase_world_";
    private static final String s_purchaseCoinsPrefix = "purchase_coins_";
    private static final String s_purchaseHintsPrefix = "purchase_hint_";
    private static final String s_purchaseUndoPrefix = "purchase_undo_";
    private static final String s_purchaseNoAds = "purchase_noads"; 

    /**
     * SharedPreferences keys for the consumable counts. A missing key means the native default
     * applies.
     */
    private static final String s_numHintsKey = "num_hints";
    private static final String s_numUndoKey  = "num_undo";
    private static final String s_numCoinsKey = "num_coins";
    
    /**
     * Native defaults used whenever a count key is absent.
     */
    private native int getDefaultNumHints();
    private native int getDefaultNumUndo();
    private native int getDefaultNumCoins();
    
    /**
     * sku here is a resource-style key, as returned by getSkuKey, not a store product id. The
     * 1-based suffix becomes a 0-based index, so "purchase_world_3" gives worldNum 2. A
     * non-numeric suffix throws NumberFormatException, and other keys are ignored.
     */
    protected final void broadcastPrice(String sku, String price) {
        if (sku.startsWith(s_purchaseWorldPrefix)) {
            broadcastPriceWorld(Integer.parseInt(sku.substring(s_purchaseWorldPrefix.length())) - 1, price);
        }
        else if (sku.startsWith(s_purchaseCoinsPrefix)) {
            broadcastPriceCoins(Integer.parseInt(sku.substring(s_purchaseCoinsPrefix.length())) - 1, price);
        }
        else if (sku.equals(s_purchaseNoAds)) {
            broadcastPriceNoAds(price);
        }
    }
    
    /**
     * Scans prefix+1, prefix+2 and so on until a resource is missing. It returns the 0-based index
     * of the first one whose value equals sku, or -1. Example: purchase_hint_1 = A,
     * purchase_hint_2 = B and no purchase_hint_3 give 1 for B and -1 for C. A gap in the numbering
     * ends the scan early.
     */
    private final int getSkuKeyIndex(String prefix, String sku) {
        int idx = 0;
        while (true) {
            String s = prefix + (idx + 1);
            int resId =  getResources().getIdentifier(s, "string", getPackageName());
            if (resId != 0) {
                String prodId = getString(resId);
                if (prodId.equals(sku)) {
                    return idx;
                }
            }
            else {
                return -1;
            }
            ++idx;
        }
    }

    /**
     * Hint, undo, coin and bomb packs count as consumable. World and no-ads products do not.
     */
    protected final boolean isConsumable(String sku) {
        return (getSkuKeyIndex(s_purchaseHintsPrefix,  sku) >= 0 ||
                getSkuKeyIndex(s_purchaseUndoPrefix,   sku) >= 0 ||
                getSkuKeyIndex(s_purchaseCoinsPrefix,  sku) >= 0 ||
                getSkuKeyIndex(s_purchaseBombsPrefix,  sku) >= 0
                );
    }

    /**
     * Maps a product id back to its resource key. Worlds, coins, hints, undo, bombs and no-ads are
     * checked in that order, the first match wins, and "twp_unknown" is returned when none match.
     */
    protected final String getSkuKey(String sku) {
        int idx = -1;
        if (-1 != (idx = getSkuKeyIndex(s_purchaseWorldPrefix, sku))) {
            return s_purchaseWorldPrefix + (idx + 1);
        }
        else if (-1 != (idx = getSkuKeyIndex(s_purchaseCoinsPrefix, sku))) {
            return s_purchaseCoinsPrefix + (idx + 1);
        }
        else if (-1 != (idx = getSkuKeyIndex(s_purchaseHintsPrefix, sku))) {
            return s_purchaseHintsPrefix + (idx + 1);
        }
        else if (-1 != (idx = getSkuKeyIndex(s_purchaseUndoPrefix, sku))) {
            return s_purchaseUndoPrefix + (idx + 1);
        }
        else if (-1 != (idx = getSkuKeyIndex(s_purchaseBombsPrefix, sku))) {
            return s_purchaseBombsPrefix + (idx + 1);
        }
        else if (getString(R.string.purchase_noads).equals(sku)) {
            return s_purchaseNoAds;
        }
        else {
            return "twp_unknown";
        }
    }    

    // override it if supported
    protected void getPriceImpl(String prodId) {
    }
    
    /**
     * purchase calls this with the resolved product id after the origin and extra data have been
     * recorded.
     */
    protected void purchaseImpl(String prodId) {
    }
    
    // override it, if supported
    public void restorePurchases() {
        
    }
    
    /**
     * worldNum is 0-based, so world 0 resolves purchase_world_1.
     */
    public final void getPriceWorld(int worldNum) {
        getPrice(s_purchaseWorldPrefix + (worldNum + 1));
    }
    
    /**
     * Resolves the resource named name to a product id. When that resource is missing it only
     * logs, and no price callback follows.
     */
    private final void getPrice(String name) {
        int resId =  getResources().getIdentifier(name, "string", getPackageName());
        if (resId != 0) {
            String prodId = getString(resId);
            getPriceImpl(prodId);                           
        }
        else {
            MyUtils.Log("SK get price: No res for product " + name);
        }
    }
    
    // override it if needed
    protected void getPriceArrImpl(List<String> skus) {

    }

    /**
     * onStop schedules the reminder only when both of these are non-null.
     */
    private String[] m_notificationStrings;
    private String m_notificationTitle;
    
    // the reminder notification is scheduled in onStop only after strings and title have been set here
    public final void setNotificationStrings(String[] stringsArray, String title) {
        m_notificationTitle = title;
        m_notificationStrings = stringsArray;
    }

    /**
     * Sends a one-element list holding the no-ads product id to the batch price hook.
     */
    public final void getPriceNoAds() {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(getString(R.string.purchase_noads));
        getPriceArrImpl(skus);
    }
    
    /**
     * Collects every consecutive coin product id, stopping at the first missing index. If no coin
     * resources exist, an empty list is passed.
     */
    public final void getPriceCoins() {
        ArrayList<String> skus = new ArrayList<String>();
        
        int idx = 0;
        while (true) {
            String name = s_purchaseCoinsPrefix + (idx + 1);
            int resId =  getResources().getIdentifier(name, "string", getPackageName());
            if (resId != 0) {
                String prodId = getString(resId);                
                skus.add(prodId);                
            }
            else {
                break;                
            }
            ++idx;                       
        }
        getPriceArrImpl(skus);                                       
    }
    
    public final void purchaseWorld(int worldNum) {
        purchase(s_purchaseWorldPrefix + (worldNum + 1), PurchaseType.PURCHASE_WORLD, null);
    }

    /**
     * Records where a coin purchase started, which later picks the Flurry event name. WORLD and
     * NOADS record no origin.
     */
    private enum PurchaseType {
        PURCHASE_COINS_FROM_SLOTS, PURCHASE_COINS_FROM_POPUP, PURCHASE_COINS_FROM_LEVEL, PURCHASE_WORLD, PURCHASE_NOADS;
    }
    
    /**
     * purchase resolves "purchase_noads" as a string resource name, the same resource that
     * getSkuKey and doPurchase compare against.
     */
    public final void purchaseNoAds() {
        purchase(s_purchaseNoAds, PurchaseType.PURCHASE_NOADS, null);
    }
    
    /**
     * from must be 0 (level), 1 (popup) or 2 (slots). Any other value fails the JUnit assertion
     * before a purchase starts. coinsNum is 0-based.
     */
    public final void purchaseCoins(int coinsNum, int from, String additionalData) {
        PurchaseType pt = null;
        switch (from) {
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
            Assert.assertTrue(false);
            break;
        }
        purchase(s_purchaseCoinsPrefix + (coinsNum + 1), pt, additionalData);
    }

    /**
     * Product ids whose coin purchase was started from each origin. getPurchaseCoinsFlurryName
     * reads and removes them when the result arrives.
     */
    private final HashSet<String> m_purchasedLevelCoins = new HashSet<String>();
    private final HashSet<String> m_purchasedPopupCoins = new HashSet<String>();
    private final HashSet<String> m_purchasedSlotsCoins = new HashSet<String>();
    /**
     * Extra data for each product id, kept until getAdditionalData takes it once.
     */
    private final HashMap<String, String> m_purchasedCoinsAdditionalData = new HashMap<String, String>();
    
    /**
     * Records the origin and extra data under the product id before calling the store hook. If the
     * resource is missing, native code gets onFailedPurchase at once. A product started from two
     * origins sits in both sets.
     */
    private final void purchase(String name, PurchaseType pt, String additionalData) {
        int resId =  getResources().getIdentifier(name, "string", getPackageName());
        if (resId != 0) {
            String prodId = getString(resId);
            switch(pt) {
            case PURCHASE_COINS_FROM_LEVEL:
                m_purchasedLevelCoins.add(prodId);
                break;
            case PURCHASE_COINS_FROM_POPUP:
                m_purchasedPopupCoins.add(prodId);
                break;
            case PURCHASE_COINS_FROM_SLOTS:
                m_purchasedSlotsCoins.add(prodId);
                break;
            default:
                break;
            }
            
            if (additionalData != null) {
                m_purchasedCoinsAdditionalData.put(prodId, additionalData);
            }
            
            purchaseImpl(prodId);                           
        }
        else {
            MyUtils.Log("SK purchase: no res for product " + name);
            onFailedPurchase();
        }
    }
    
    /**
     * Returns the value and removes it, so each piece of extra data is reported at most once.
     */
    private final String getAdditionalData(String prodId) {
        final String ret = m_purchasedCoinsAdditionalData.get(prodId);
        if (ret != null) {
            m_purchasedCoinsAdditionalData.remove(prodId);
        }
        return ret;
    }
    
    /**
     * Checks level, popup and slots in that order and removes the entry it finds, so the next
     * purchase of the same product is classified again. A product with no recorded origin gives
     * "Buy_unknown".
     */
    private final String getPurchaseCoinsFlurryName(String prodId) {
        final String ret;
        if (m_purchasedLevelCoins.contains(prodId)) {
            m_purchasedLevelCoins.remove(prodId);
            ret = "Buy_coins_level";
        }
        else if (m_purchasedPopupCoins.contains(prodId)) {
            m_purchasedPopupCoins.remove(prodId);
            ret = "Buy_coins_popup";
        }
        else if (m_purchasedSlotsCoins.contains(prodId)) {
            m_purchasedSlotsCoins.remove(prodId);
            ret = "Buy_coins_slots";
        }
        else {
            ret = "Buy_unknown";
        }

        return ret;
    }
    
    /**
     * Logs a general cancel event plus a world or coin-origin event. A null prodId skips
     * analytics, but native code still gets onFailedPurchase.
     */
    protected final void doCancelledPurchase(String prodId) {
        if (prodId != null) {
            flurryReport("Buy", "result", "cancel");
            
            int idx = getSkuKeyIndex(s_purchaseWorldPrefix, prodId);
            if (idx != -1) {
                flurryReport("Buy_world", "result", "cancel");
            }
            else {
                flurryReport(getPurchaseCoinsFlurryName(prodId), "result", "cancel");
            }
        }
        onFailedPurchase();
    }

    /**
     * World states are 0 for none, 1 for bought and 2 for restored. Consumables add the pack size
     * to the stored count, with the native default used when the key is absent. Restores send no
     * purchase analytics. A null prodId does nothing.
     */
    protected final void doPurchase(String prodId, boolean isRestoring) {
        int idx;
        if (prodId != null) {
            MyUtils.Log("doPurchase " + prodId + " isRestore = " + isRestoring);
            
            if (!isRestoring) {
                flurryReport("Buy", "result", prodId);    
            }
            
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);        

            if (-1 != (idx = getSkuKeyIndex(s_purchaseWorldPrefix, prodId))) {
                if (!isRestoring) {
                    flurryReport("Buy_world", "result", prodId);
                }
                String key = s_purchaseWorldPrefix + (idx + 1);
                int cur = pref.getInt(key, 0);
                // The state is written and native code notified only on a change. A repeated
                // identical event is therefore ignored, while a world bought (1) and then restored
                // becomes 2 and is reported again.
                int must = 1;
                if (isRestoring) {
                    must = 2;
                }
                if (cur != must) {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putInt(key, must);
                    ed.commit();
                    onPurchasedWorld(idx);
                }
            }
            else {
                if (!isRestoring) {
                    flurryReport(getPurchaseCoinsFlurryName(prodId), "result", prodId);
                    
                    final String additionalData = getAdditionalData(prodId);
                    if (additionalData != null) {
                        flurryReport("Bought_coins", prodId, additionalData);
                    }
                }
                
                if (-1 != (idx = getSkuKeyIndex(s_purchaseCoinsPrefix, prodId))) {
                    // Example: with no stored coin key, a default of 10 and a pack of 50, 60 is
                    // stored.
                    final int cur = pref.getInt(s_numCoinsKey, getDefaultNumCoins());
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putInt(s_numCoinsKey, cur + getNumCoinsInPack(idx)); 
                    ed.commit();

                    onPurchasedCoins(idx);                    
                }
                else if (-1 != (idx = getSkuKeyIndex(s_purchaseHintsPrefix, prodId))) {
                    final int cur = pref.getInt(s_numHintsKey, getDefaultNumHints());
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putInt(s_numHintsKey, cur + getNumHintsInPack(idx)); 
                    ed.commit();
                    onPurchasedHints(idx);                    
                }
                else if (-1 != (idx = getSkuKeyIndex(s_purchaseUndoPrefix, prodId))) {
                    final int cur = pref.getInt(s_numUndoKey, getDefaultNumUndo());
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putInt(s_numUndoKey, cur + getNumUndoInPack(idx)); 
                    ed.commit();
                    onPurchasedUndo(idx);                    
                }
                else if (-1 != (idx = getSkuKeyIndex(s_purchaseBombsPrefix, prodId))) {
                    final int cur = pref.getInt(s_numBombsKey, getDefaultNumBombs());
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putInt(s_numBombsKey, cur + getNumBombsInPack(idx)); 
                    ed.commit();
                    onPurchasedBombs(idx);                    
                }
                else if (getString(R.string.purchase_noads).equals(prodId)) {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putInt(s_purchaseNoAds, 1);
                    ed.commit();
                    onPurchasedNoAds();                                    
                }
            }
        }
    }
    
    private native int getNumCoinsInPack(int packIndex);
    private native int getNumHintsInPack(int packIndex);
    private native int getNumUndoInPack(int packIndex);
    private native int getNumBombsInPack(int packIndex);
    
    /**
     * Resets a world state or the no-ads flag to 0 and notifies native code only if it was set.
     * Any other product is logged as an UnknownSKU event. prodId must be non-null, or the equals
     * call throws.
     */
    protected final void doUnpurchase(String prodId) {
        MyUtils.Log("doUnpurchase " + prodId);
        int idx = getSkuKeyIndex(s_purchaseWorldPrefix, prodId);
        if (idx >= 0) {
            String key = s_purchaseWorldPrefix + (idx + 1);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            
            int cur = pref.getInt(key, 0);
            if (cur != 0) {
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt(key, 0);
                ed.commit();
                
                onUnpurchasedWorld(idx);                        
            }                                    
        }
        else if (prodId.equals(getString(R.string.purchase_noads))) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            int cur = pref.getInt(s_purchaseNoAds, 0);
            if (cur != 0) {
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt(s_purchaseNoAds, 0);
                ed.commit();
                
                onUnpurchasedNoAds();                        
            }                                                    
        }
        else {
            flurryReport("UnknownSKU", "unpurchase", prodId);
        }
    }
    
    // override it if needed
    protected boolean hasActivePurchasesImpl() {
        return false;
    }
    
    /**
     * Public entry point that delegates to the overridable hook.
     */
    public final boolean hasActivePurchases() {
        return hasActivePurchasesImpl();
    }
    
    /**
     * Opens this package's store page only if some activity resolves the market URI, and otherwise
     * does nothing. The Options event is logged only when the store exists and the call came from
     * the options dialog.
     */
    private final void doRate(boolean fromOptions) {
        Uri uri = Uri.parse(getString(R.string.MARKET) +  getPackageName());
        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        
        boolean marketFound = false;
        final List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(rateAppIntent, 0);
        
        if (otherApps.size() > 0) {
            marketFound = true;
        }
        if (marketFound) {
            if (fromOptions) {
                flurryReport("Options", "action", "rate");
            } 
            startActivity(rateAppIntent);
        }
    }

    /**
     * Literal backslash-n pairs in text become real line breaks. Yes calls doRate(true), so only
     * the confirmed path is logged. With confirm false the store opens directly, with no dialog
     * and no event.
     */
    private final void onRateInternal(String title, String text, final boolean confirm) {
        if (confirm) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle(title);
            dlgAlert.setMessage(text.replace("\\n", "\n"));
            dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doRate(true);                    
                }
            });
            dlgAlert.setNegativeButton(android.R.string.no, null);
            dlgAlert.create().show();
        }
        else {
            doRate(false);            
        }
    }
    
    /**
     * Posted to the UI thread because it may build and show a dialog.
     */
    public final void onRate(final String title, final String text, final boolean confirm) {
        runOnUiThread(new Runnable() { 
            public void run() { 
                onRateInternal(title, text, confirm);
            } 
        }); 
    }
    
    /**
     * world is 0-based. The result is the stored state, with 0 when the key is absent.
     */
    public final int getWorldPurchaseState(int world) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final String key = s_purchaseWorldPrefix + (world + 1);
        return pref.getInt(key, 0);
    }

    private static final String s_numBombsKey = "num_bombs";
    /**
     * Freezes have a count key and default but no purchase path here.
     */
    private static final String s_numFreezesKey = "num_freezes";

    private static final String s_purchaseBombsPrefix = "purchase_bombs_";
    
    public final int getNumHints() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getInt(s_numHintsKey, getDefaultNumHints());        
    }
    
    public final int getNumBombs() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getInt(s_numBombsKey, getDefaultNumBombs());        
    }
    
    private native int getDefaultNumBombs();
    private native int getDefaultNumFreezes();

    public final int getNumFreezes() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getInt(s_numFreezesKey, getDefaultNumFreezes());        
    }
    
    /**
     * delta is signed: negative spends and positive grants. If the result would drop below zero,
     * the assertion throws before anything is written.
     */
    public final void useCoins(int delta) {
        int cur = getNumCoins();
        Assert.assertTrue(cur + delta >= 0);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        
        ed.putInt(s_numCoinsKey, cur + delta);
        ed.commit();
    }
    
    /**
     * Same read, check and write as useCoins, for the hint count.
     */
    public final void useHint(int delta) {
        int cur = getNumHints();
        Assert.assertTrue(cur + delta >= 0);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        
        ed.putInt(s_numHintsKey, cur + delta);
        ed.commit();
    }

    /**
     * Same pattern as useCoins, for bombs.
     */
    public final void useBombs(int delta) {
        int cur = getNumBombs();
        Assert.assertTrue(cur + delta >= 0);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        
        ed.putInt(s_numBombsKey, cur + delta);
        ed.commit();
    }

    /**
     * Same pattern as useCoins, for freezes.
     */
    public final void useFreezes(int delta) {
        int cur = getNumFreezes();
        Assert.assertTrue(cur + delta >= 0);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        
        ed.putInt(s_numFreezesKey, cur + delta);
        ed.commit();
    }

    public final int getNumUndo() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getInt(s_numUndoKey, getDefaultNumUndo());        
    }
    
    public final int getNumCoins() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getInt(s_numCoinsKey, getDefaultNumCoins());        
    }
    
    /**
     * True only when a non-zero value is stored under the no-ads key, which is 1 after doPurchase
     * and 0 after a reset or unpurchase.
     */
    public final boolean haveNoAdsPurchase() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getInt(s_purchaseNoAds, 0) != 0;
    }
    
    /**
     * Same pattern as useCoins, for undo.
     */
    public final void useUndo(int delta) {
        int cur = getNumUndo();
        Assert.assertTrue(cur + delta >= 0);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        
        ed.putInt(s_numUndoKey, cur + delta);
        ed.commit();
    }

    /**
     * Logs an event with one key/value parameter.
     */
    public final void flurryReport(String event, String key, String value) {
        final HashMap<String, String> dict = new HashMap<String, String>();
        dict.put(key, value);
        
        FlurryAgent.logEvent(event, dict);
    }
    
    /**
     * If key2 equals key1, value2 replaces value1.
     */
    public final void flurryReport(String event, String key1, String value1, String key2, String value2) {
        final HashMap<String, String> dict = new HashMap<String, String>();
        dict.put(key1, value1);
        dict.put(key2, value2);
        
        FlurryAgent.logEvent(event, dict);
    }
    
    /**
     * Native methods implemented in the library loaded in the static block. Their names and
     * signatures must match the native side.
     */
    protected native void broadcastPriceNoAds(String price);
    protected native void broadcastPriceCoins(int coinsNum, String price);
    protected native void broadcastPriceWorld(int worldNum, String price);
    
    private native void onPurchasedWorld(int worldNum);
    private native void onPurchasedNoAds();
    
    private native void onPurchasedCoins(int idx);
    private native void onPurchasedHints(int idx);
    private native void onPurchasedUndo(int idx);
    private native void onPurchasedBombs(int idx);
    
    private native void onFailedPurchase();
    private native void onUnpurchasedNoAds();
    private native void onUnpurchasedWorld(int worldNum);

    private native void onMoreFromIxberenLoaded(boolean success);
    private native void onFilesLoaded(boolean success);
    
    public String getMegapakName() {
        return "";
    }
    
    /**
     * Reads the proj_type string resource.
     */
    public final String getProjType() {
        return getString(R.string.proj_type);
    }

    public final boolean isTwitterLoggedIn() {
        return false;
    }
 
    public final void shareTwitter(String linkStr, final String errorMsg) {
    }

    public final void logoutTwitter() {
    }
    
    public final boolean isFacebookLoggedIn() {
        return false;
    }

    public final void logoutFacebook() {
    }

    public final void shareFacebook(String linkStr, final String linkNameStr, final String linkCaptionStr, final String errorMsg, final String descriptionStr) {
    }

    /**
     * Opens a chooser for a plain-text send with a fixed recipient and the FEEDBACK_SUBJ subject.
     * If no app can handle it, the exception is only logged.
     */
    public final void feedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String feedbackStr = getString(R.string.FEEDBACK_SUBJ);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"apps@publisher.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackStr);
        try {
            startActivity(Intent.createChooser(emailIntent, feedbackStr));
        } catch (Exception e) {
            MyUtils.Log("No mail app");
        }
    }

    /**
     * Same as feedback, but with no recipient and the CONTENT resource as the body.
     */
    public final void recommend() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String feedbackStr = getString(R.string.SUBJECT);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.CONTENT));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackStr);
        try {
            startActivity(Intent.createChooser(emailIntent, feedbackStr));
        } catch (Exception e) {
            MyUtils.Log("No mail app");
        }
    }

    /**
     * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms. It is computed in int and fits, since the int
     * maximum is about 2.147e9, then widened to long.
     */
    private static final long s_notifInterval = 1000 * 60 * 60 * 24 * 7; // one week
    /**
     * Reminders fire only between 9:00 and 21:59 local time.
     */
    private static final int s_morningHour = 9;
    private static final int s_eveningHour = 21;
    private static final int s_SEC2MS = 1000;
    private static final int s_MIN2SEC = 60;

    /**
     * Read from the launch intent extra in onCreate.
     */
    private boolean m_isStartedByNotification;
    /**
     * Set in onCreate and cleared after the first onStart report, so later restarts of the same
     * instance do not report again.
     */
    private boolean m_needReportStartMethod;
    
    /**
     * Starts a Flurry session on each start. The launch event sends "0" for a notification launch
     * and "1" for a normal one. It then cancels the reminder alarm: the PendingIntent with the
     * same request code and an intent for the same receiver matches the one set in onStop, since
     * extras are ignored when matching. All shown notifications are also cleared.
     */
    @Override
    protected void onStart() {
        super.onStart();
        MyUtils.Log("onStart");
        String key = getString(R.string.flurry_key);
        FlurryAgent.init(getApplicationContext(), key);
        FlurryAgent.onStartSession(this, key);
        
        if (m_needReportStartMethod) {
            MyUtils.Log("Reporting onStart " + (m_isStartedByNotification ? "by notification" : "normally"));
            m_needReportStartMethod = false;
            flurryReport("_start", "normal", m_isStartedByNotification ? "0" : "1");    
        }
        
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, MyNotifAlarmReceiver.class);
        
        PendingIntent sender = PendingIntent.getBroadcast(this, MyUtils.s_alarmNotificationTag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);
    
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);        
        notificationManager.cancelAll();
    }

    /**
     * Ends the Flurry session and, if reminder strings were set, schedules a weekly repeating
     * alarm one week from now at the clamped hour.
     */
    @Override
    protected void onStop() {
        MyUtils.Log("onStop");
        FlurryAgent.onEndSession(this);

        if (m_notificationStrings != null && m_notificationTitle != null) {
            Time t = new Time();
            t.setToNow();
            // move the current hour into the allowed daytime range
            int hourInt = t.hour;
            int newHour = hourInt; 
            if (newHour < s_morningHour) {
                newHour = s_morningHour;
            }
            if (newHour > s_eveningHour) {
                newHour = s_eveningHour;
            }
            int diff = ((newHour - hourInt) * s_MIN2SEC * s_MIN2SEC) * s_SEC2MS;
            long notificationTimeMs = t.toMillis(false) + diff;
            
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, MyNotifAlarmReceiver.class);
            intent.putExtra(MyUtils.s_paramNotificationStrings, m_notificationStrings);
            intent.putExtra(MyUtils.s_paramNotificationTitle, m_notificationTitle);
            
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so the newest
            // strings are used. setRepeating replaces any alarm already set for it, and the first
            // alarm fires one interval after the clamped time.
            PendingIntent sender = PendingIntent.getBroadcast(this, MyUtils.s_alarmNotificationTag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                            notificationTimeMs + s_notifInterval, 
                            s_notifInterval, 
                            sender);
        }
        
        super.onStop();
    }
    
    protected void resetAchievementsImpl() {
        
    }
    
    /**
     * Writes the native defaults for every count and clears no-ads. It removes every world
     * purchase key, so getWorldPurchaseState returns 0, and then runs the achievements reset hook.
     */
    public void resetAll() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();

        ed.putInt(s_numFreezesKey, getDefaultNumFreezes());
        ed.putInt(s_numBombsKey, getDefaultNumBombs());
        ed.putInt(s_numHintsKey, getDefaultNumHints());
        ed.putInt(s_numUndoKey, getDefaultNumUndo());
        ed.putInt(s_numCoinsKey, getDefaultNumCoins());
        ed.putInt(s_purchaseNoAds, 0); // no ads false

        // getAll reflects the stored state before this commit, which includes every world key to
        // remove.
        Map<String, ?> allKeys = pref.getAll();
        for (String key: allKeys.keySet()) {
            if (key.startsWith(s_purchaseWorldPrefix)) {
                ed.remove(key);
            }
        }        
        
        ed.commit();
        
        resetAchievementsImpl();
    } 

    protected void showLeaderboardImpl() {
        
    }
    
    protected void showAchievementsImpl() {
        
    }
    
    public final void showLeaderboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLeaderboardImpl();
            } 
        });
    }
    
    public final void showAchievements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAchievementsImpl();
            } 
        });
    }
    
    /**
     * Returns a Surface.ROTATION_* constant for the default display.
     */
    public final int getRotation() {
        Display display = getWindowManager().getDefaultDisplay();
        return display.getRotation();
    }    
    
    /**
     * Locks the current landscape side. ROTATION_0 or ROTATION_90 maps to landscape, and
     * ROTATION_180 or ROTATION_270 maps to reverse landscape.
     */
    public final void disableRotation() {
        int val = 0;
        int rot = getRotation();
        if (rot == Surface.ROTATION_0 || Surface.ROTATION_90 == rot) {
            val = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else {
            val = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }

        setRequestedOrientation(val);        
    }

    /**
     * Lets the sensor pick either landscape side again.
     */
    public final void enableRotation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    
    public final void adjustTrackEvent(String eventToken) {
        
    }

}
