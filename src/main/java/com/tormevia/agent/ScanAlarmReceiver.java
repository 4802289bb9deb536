package com.tormevia.agent;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Receives the background-scan alarm. Beyond logging it does nothing unless the BGScan setting is
 * 1.
 */
public class ScanAlarmReceiver extends BroadcastReceiver {
    
    PowerManager.WakeLock wakeLock;
    PowerManager pm;
    WifiManager wifim;
    MyPrimaryDBHelper dbs;
    private ScanManager sm = DeviceListActivity.sm;
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        MySQLiteHelper db = new MySQLiteHelper(context);
        db.sendLog("Check Auto-Scan");
        db.close();
        // Any failure while reading the setting leaves this at 0, so the scan is skipped.
        int BGScan = 0;
        try{
            dbs = MyPrimaryDBHelper.getsInstance(context);
            BGScan = dbs.getInt("BGScan", "Settings");//returns 1 if bgscan is set.
        } catch (Exception e) {
        } finally {
            dbs.close();
        }
        if (BGScan == 1) {
            MySQLiteHelper db1 = new MySQLiteHelper(context);
            db1.sendLog("Auto-Scan");
            db1.close();
            try {
                //if app is not in the foreground bring it forward
                if(isAppInBackground(context)){
                    Intent i = new Intent(context,  DeviceListActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    context.startActivity(i);
                }
            } catch (Exception e) {
            }
            try {
                    pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // The lock still held for an earlier scan is reused, so each scan end releases
                    // the one lock that is held. A new lock is not held yet, so this acquires it;
                    // only a failed start below releases it here.
                    wakeLock = App.wakeLock != null ? App.wakeLock : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackgroundScan");
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                    // An earlier API lock held by the application is released and cleared before
                    // the new one takes its place.
                    App.releaseApiWakeLock();
                    // the wake lock is kept held and handed over to the application
                    App.wakeLock = wakeLock;

                    wifim = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    boolean init_scan = false;
                    String columnNames[] = {"BGScan", "GUIOpen"};
                    dbs = MyPrimaryDBHelper.getsInstance(context);
                    Cursor rsBGScan = dbs.get("BGScanFreq", "Settings");
                    if (rsBGScan.moveToFirst()) {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The next scan time is now plus BGScanFreq minutes, stored as "yyyy-MM-dd
                        // HH:mm:ss". For example, a frequency of 30 at 10:00:00 stores 10:30:00.
                        dbs.updateAllInfo("NextBGScan", "Settings", ""+sdf.format(new java.sql.Date(cal.getTimeInMillis() + rsBGScan.getInt(0) * 1000L * 60)));
                    }
                    rsBGScan.close();
                    Cursor rsCheckSettings = null;
                    try {
                        rsCheckSettings = dbs.getMultiple(columnNames, "Settings");
                    } catch (Exception e) { }
                    if (rsCheckSettings.moveToFirst()) {
                        // Column order follows columnNames, so index 0 is BGScan.
                        if (rsCheckSettings.getInt(0) != 0) {//BGScan
                            init_scan = true;
                        }
                    }
                    rsCheckSettings.close();
                    // ScanningNow is reset to 0 before each attempt, whether or not a scan then
                    // starts.
                    dbs.updateAllInfo("ScanningNow", "Settings", "0");
                    dbs.close();
                    
                    if (init_scan) {
                        Toast.makeText(context, "WIOMW auto-scan", Toast.LENGTH_LONG).show();
                        // The manager comes from DeviceListActivity.sm as it was when this
                        // receiver was created. Only if that was null is it taken from the
                        // application, which makes it on first use.
                        if(sm == null) {
                            sm = ((App) context.getApplicationContext()).getScanManager();
                        }
                        sm.scan( context  );

                    }
                } catch(ScanManager.WiFiNotConnectedException e){
                    MySQLiteHelper dbScan = new MySQLiteHelper(context);
                    dbScan.sendLog("Auto-Scan Failed Not Connected to WiFi "+e.getMessage());
                    dbScan.close();
                    //need to warn the user.
                    int notificationId = 1;
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context);
                    mBuilder.setSmallIcon(R.drawable.ic_launcher);
                    mBuilder.setContentTitle("WiFi Error");
                    mBuilder.setContentText("Please reconnect to WiFi.");
                    NotificationCompat.BigTextStyle  bigStyle= new NotificationCompat.BigTextStyle();
                    mBuilder.setStyle(bigStyle.bigText("Please reconnect to WiFi to resume scanning the network for devices."));
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    //Build the notification and issues it with notification manager.
                    mNotificationManager.notify(notificationId, mBuilder.build());
                    App.releaseWakeLock();
                }catch(Exception e){

                    // Any other failure is logged, and no scan is left to release the wake lock.
                    MySQLiteHelper dbScan = new MySQLiteHelper(context);
                    dbScan.sendLog("Auto-Scan Failed "+e.getMessage());
                    dbScan.close();
                    App.releaseWakeLock();

                }
        }
    }

    /**
     * Returns true if app is running in the background
     * the other choice is it is running in the foreground
     */
    public static boolean isAppInBackground(Context context) {
        // Stays true unless some process at foreground importance lists this package.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for(String activeProcess : processInfo.pkgList) {
                    if(activeProcess.equals(context.getPackageName())) {
                        isInBackground=false;
                    }
                }
            }
        }

        return isInBackground;
    }
}
