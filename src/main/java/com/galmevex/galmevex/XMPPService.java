/*
 * Keeps one shared XMPP connection logged in from a sticky Android service, publishes posts and
 * GPS fixes to this user's pubsub node, and turns incoming JSON payloads into database rows, UI
 * broadcasts and notifications. Public methods store their arguments in static fields and queue an
 * XMPPAsync task named by a keyword; the task copies those statics when it is constructed and
 * dispatches on the keyword. The "connect" task, queued once per service instance, adds a
 * 10-second timer and a stanza filter. The timer connects, logs in and sets up the account and
 * node; the filter routes each incoming payload by its "_id". onDestroy removes what onCreate and
 * the connect task added.
 */
package com.galmevex.galmevex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.NotificationCompat;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.ItemDeleteEvent;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.PublishModel;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.listener.ItemDeleteListener;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Callers reach this service through the static getXmppServiceStatic or through LocalBinder;
 * either way they end up in the public methods below, and each of those queues one XMPPAsync task.
 */
public class XMPPService extends Service {

    /**
     * Assigned in onCreate and not cleared in onDestroy; the timer, the filter and the tasks use
     * it as their Context, so none of them work before some instance's onCreate has run.
     */
    public static XMPPService xmppServiceStatic;

    /**
     * Id passed to NotificationManager.notify; notificates advances it through 2, 3 … 8 and then
     * back to 1, so rotating notifications share eight slots and the ninth reuses the first one's
     * id, while GPS reminders use 12 instead.
     */
    public static int NOTIFICATION_ID = 1;

    /**
     * Hand-off from methodForMessage to the next XMPPAsync: the task's field initializers copy
     * these on the calling thread, so a later call may overwrite them without changing a task
     * already built.
     */
    public static String MESSAGE = "";
    public static String SEND2JID = "";
    public static String _IDNUM = "";

    /**
     * Hand-off from payloadPublish; PAYLOAD_MID becomes the "_id" of the published JSON and stays
     * "3" until the first call.
     */
    public static String PAYLOADPOST = "";
    public static String PAYLOADIMAGE = "";
    public static String PAYLOAD_MID = "3";

    /**
     * Hand-off from methodPubSub: the followed user's id names the pubsub node to subscribe to,
     * and the name and picture go into the local map row.
     */
    public static String ID2FOLLOW = "";
    public static String ID2FOLLOWNAME = "";
    public static String ID2FOLLOWPIC = "";

    /**
     * Hand-off from methodUnlink: the id of the node to unsubscribe from and of the map row to
     * delete.
     */
    public static String ID2UNLINK = "";

    /**
     * Hand-off from methodMUC; used only as the room part of the private-chat address.
     */
    public static String IDMUC = "";

    /**
     * Hand-off from methodGetPresence: the user id that is added to the roster and queried for
     * last activity.
     */
    public static String IDPRESENCE = "";


    /**
     * Time of the last notificates call, starting at class load; sound and vibration are added
     * only when more than 2000 ms have passed since it.
     */
    public static long PREV_NOTIF_TIME = System.currentTimeMillis();
    /**
     * Selects the tap target of the next notificates call; it is not reset afterwards, so a caller
     * that posts without setting it reuses the previous target.
     */
    public static String PENDING_INTENT = "home";
    /**
     * Extras for the "inbox" tap target; each one changes only when a path sets it, so a path that
     * sets only the id and the name leaves the last stored picture in place.
     */
    public static String CHAT_USER_ID = "", CHAT_USER_NAME = "", CHAT_USER_PIC = "";


    //Variable for showing message in UI from service
    private static final String ACTION_STRING_ACTIVITY = "ToActivity";
    /**
     * Action registered for serviceReceiver in onCreate; each broadcast with this action is
     * answered by sendBroadcast with ACTION_STRING_ACTIVITY.
     */
    private static final String ACTION_STRING_SERVICE = "ToService";


    boolean mAllowRebind; // indicates whether onRebind should be used
    boolean connectStarted; // the connect task runs on this service's first start only; onDestroy undoes it
    /**
     * Kept so onDestroy can unregister them from LocationManager; both stay null when onCreate ran
     * without the fine location permission.
     */
    GpsStatus.Listener gpsStatusListener;
    LocationListener locationListener;
    int mStartMode;
    public final IBinder mBinder = new LocalBinder(); // interface for clients that bind


    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        XMPPService getService() {
            // Return this instance of XMPPService so clients can call public methods
            return XMPPService.this;
        }
    }

    /**
     * Publishes this instance before anything reads xmppServiceStatic. Then, only when fine
     * location permission is granted, it listens for GPS status changes and requests GPS fixes,
     * which are published as location payloads.
     */
    @Override
    public void onCreate() {
        if (serviceReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STRING_SERVICE);
            registerReceiver(serviceReceiver, intentFilter);
        }
        // Must come before the permission check, which takes its Context from this static rather
        // than from this.
        xmppServiceStatic = this;


        // Without ACCESS_FINE_LOCATION nothing is registered, and onDestroy detects that through
        // locationListener being null.
        if (ActivityCompat.checkSelfPermission(XMPPService.getXmppServiceStatic(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getXmppServiceStatic().getSystemService(Context.LOCATION_SERVICE);
            // Only GPS_EVENT_STOPPED has an effect: it posts a reminder with a location-settings
            // action button, while the other events are only logged.
            locationManager.addGpsStatusListener(gpsStatusListener = new GpsStatus.Listener() {
                public void onGpsStatusChanged(int event) {
                    ExtraClass.console("xmppservice onGpsStatusChanged "+event);
                    switch (event) {
                        case GpsStatus.GPS_EVENT_STARTED:
                            ExtraClass.console("GpsStatus.GPS_EVENT_STARTED");
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            // Set before notificates, which reads it to pick MainActivity with
                            // type "map", the fixed id 12 and the GPS on/off button.
                            XMPPService.PENDING_INTENT = "map";
                            XMPPService.getXmppServiceStatic().notificates("Enable GPS for " + XMPPService.this.getString(R.string.app_name),
                                "Please enable GPS to automatically update location.");
                            break;
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            ExtraClass.console("GpsStatus.GPS_EVENT_FIRST_FIX");
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            ExtraClass.console("GpsStatus.GPS_EVENT_SATELLITE_STATUS");
                            break;
                    }
                }
            });

            // The "interval" preference holds milliseconds as text; an empty value falls back to
            // 7200000, which is two hours, and non-numeric text makes Integer.parseInt throw
            // NumberFormatException. The timer's GPS reminder reads the same preference.
            String interval = ExtraClass.getStringPref("interval", Mapp.getStaticAppContext(), 0);
            if (interval.isEmpty()) interval = "7200000";
            // The interval is the minimum time between fixes in milliseconds and 1000 is the
            // minimum distance in metres; without an explicit looper, callbacks come on the looper
            // of the thread calling onCreate, which is the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Integer.parseInt(interval), 1000, locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    ExtraClass.console("auto lat long " + String.valueOf(location.getLatitude()));
                    // Encodes the fix as a JSON array of two strings, e.g. ["12.5","77.25"], which
                    // the "5" branch of the stanza filter parses back as latitude, then longitude.
                    JSONArray latLongJson = new JSONArray();
                    latLongJson.put(String.valueOf(location.getLatitude()));
                    latLongJson.put(String.valueOf(location.getLongitude()));
                    // Routes through payloadPublish with an empty image and _id "5", so it
                    // overwrites PAYLOADPOST, PAYLOADIMAGE and PAYLOAD_MID like any post.
                    payloadPublish(latLongJson.toString(), "", "5");
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            });
        }
    }


    /**
     * Returns null until some instance's onCreate has run.
     */
    static public XMPPService getXmppServiceStatic() {
        return xmppServiceStatic;
    }


    /**
     * When the user removes the app's task, this schedules a fresh start of the service about 500
     * ms later and stops the current instance. onDestroy then cleans up, and the new instance runs
     * onCreate and queues a new connect task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ExtraClass.console("XMPP task removed");


        Intent iHeartBeatService = new Intent(this, XMPPService.class);
        PendingIntent piHeartBeatService = PendingIntent.getService(this, 0, iHeartBeatService, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancelling first drops any earlier restart alarm for the same PendingIntent, so repeated
        // removals leave just one pending start.
        mgr.cancel(piHeartBeatService);
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, piHeartBeatService);


        // Stopping leads to onDestroy only once no client is still bound to the service.
        this.stopSelf();
        getXmppServiceStatic().stopService(new Intent(getXmppServiceStatic(), XMPPService.class));
    }

    /**
     * START_STICKY asks the system to recreate the service after its process is killed; a
     * recreated instance starts with connectStarted false and therefore connects again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!connectStarted) {
            connectStarted = true;
            new XMPPAsync("connect").execute();
        }
        return Service.START_STICKY;
    }


    /**
     * The statics are written before new XMPPAsync(...) runs its field initializers on this
     * thread, so each queued task keeps its own call's values; e.g. two quick calls to different
     * users send two distinct messages.
     */
    public void methodForMessage(String message, String userJid, String _idNum) {
        ExtraClass.console("method executing in xmppservice.java");
        MESSAGE = message;
        SEND2JID = userJid;
        _IDNUM = _idNum;
        new XMPPAsync("message").execute();
    }

    /**
     * The task sends the presence only if the shared connection is authenticated when it runs;
     * otherwise the request is dropped.
     */
    public void makeUserOnline(){
        ExtraClass.console("method executing in xmppservice.java");
        new XMPPAsync("userstatus").execute();
    }

    /**
     * _id becomes the payload's "_id", which selects the receiver's branch in the stanza filter;
     * onLocationChanged passes "5".
     */
    public void payloadPublish(String post, String image, String _id) {
        PAYLOADPOST = post;
        PAYLOADIMAGE = image;
        PAYLOAD_MID = _id;
        ExtraClass.console("method executing in xmppservice.java " + PAYLOAD_MID);
        new XMPPAsync("payload").execute();
    }

    /**
     * Queues a "pubsub" task that subscribes this user to the node named by id, replaces the local
     * map row for that user and messages them with _id "12".
     */
    public void methodPubSub(String id, String name, String pic) {
        ExtraClass.console("xmpp pubsub method");
        ID2FOLLOW = id;
        ID2FOLLOWNAME = name;
        ID2FOLLOWPIC = pic;

        new XMPPAsync("pubsub").execute();
    }

    /**
     * Queues an "unlink" task that unsubscribes from the node named by id and deletes that user's
     * map row; nothing happens if the node lookup fails.
     */
    public void methodUnlink(String id) {
        ExtraClass.console("xmpp pubsub method");
        ID2UNLINK = id;

        new XMPPAsync("unlink").execute();
    }


    /**
     * Queues a "muc" task; the room it joins is named after this user's own id, and id only
     * addresses the private chat sent from inside that room.
     */
    public void methodMUC(String id) {
        ExtraClass.console("xmpp muc method");
        IDMUC = id;

        new XMPPAsync("muc").execute();
    }


    /**
     * Queues a "getpresence" task that subscribes to id's presence, reports the current presence
     * to ChatActivity and asks the server for id's last activity.
     */
    public void methodGetPresence(String id) {
        IDPRESENCE = id;

        new XMPPAsync("getpresence").execute();
    }


    /**
     * Called when a client binds to this Service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        ExtraClass.console("xmpp onBind method called");
        return mBinder;
    }


    /**
     * mAllowRebind is not assigned anywhere in this class, so it stays false and the system does
     * not call onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        ExtraClass.console("XMPP Service onUnbind");
        return mAllowRebind;
    }

    /**
     * Called when The service is rebinded
     */

    @Override
    public void onRebind(Intent intent) {
        ExtraClass.console("XMPP Service onRebind");
    }

    /**
     * Called when The service is destroyed
     */
    @Override
    public void onDestroy() {
        ExtraClass.console("XMPP Service destroyed");
        // Pairs with the registration in onCreate, where the field initializer has already made
        // serviceReceiver non-null.
        unregisterReceiver(serviceReceiver);
        // locationListener is set only when both GPS listeners were registered, so it guards the
        // removal of both.
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeGpsStatusListener(gpsStatusListener);
            locationManager.removeUpdates(locationListener);
        }
        // The connection is static and outlives this instance, so the connect task's timer,
        // listeners and collector are removed here; the connection is not disconnected here.
        // Clearing timer makes a later destroy without a new connect skip this block.
        if (XMPPAsync.timer != null) {
            XMPPAsync.timer.cancel();
            XMPPAsync.connection.removeConnectionListener(XMPPAsync.connectionListener);
            XMPPAsync.connection.removeAsyncStanzaListener(XMPPAsync.stanzaListener);
            XMPPAsync.collector.cancel();
            XMPPAsync.timer = null;
        }
    }

    /**
     * BroadcastReceiver to receiver broadcast which will be fired from activity.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ExtraClass.console("Broadcast received");
            ExtraClass.console("Sending broadcast to activity");
            //Answer the activity's broadcast with one of our own.
            sendBroadcast();
        }
    };


    /**
     * Builds a max-priority big-text notification and chooses its tap target from PENDING_INTENT
     * and the CHAT_USER_* extras. It posts it under the rotating NOTIFICATION_ID only when
     * notifications are enabled in the app's settings.
     */
    public void notificates(String title, String content) {

        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(
                getApplicationContext())
                .setSmallIcon(R.drawable.ic_explore_white_24dp)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content));

        // A random request code keeps each notification's PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT cannot rewrite the extras of a notification already shown.
        int notification_id = ExtraClass.randomInt();
        Intent targetIntent;
        // Every branch opens MainActivity and differs only in its extras; an unrecognized
        // PENDING_INTENT falls back to type "home".
        if (PENDING_INTENT.equalsIgnoreCase("home")) {
            targetIntent = new Intent(getApplicationContext(), MainActivity.class);
            targetIntent.putExtra("notificationtype", PENDING_INTENT);
        } else if (PENDING_INTENT.equalsIgnoreCase("connection")) {
            targetIntent = new Intent(getApplicationContext(), MainActivity.class);
            targetIntent.putExtra("notificationtype", PENDING_INTENT);
        } else if (PENDING_INTENT.equalsIgnoreCase("notification")) {
            targetIntent = new Intent(getApplicationContext(), MainActivity.class);
            targetIntent.putExtra("notificationtype", PENDING_INTENT);
        } else if (PENDING_INTENT.equalsIgnoreCase("inbox")) {
            targetIntent = new Intent(getApplicationContext(), MainActivity.class);
            targetIntent.putExtra("notificationtype", PENDING_INTENT);
            // These extras tell MainActivity which conversation to open.
            targetIntent.putExtra("id", CHAT_USER_ID);
            targetIntent.putExtra("name", CHAT_USER_NAME);
            targetIntent.putExtra("pic", CHAT_USER_PIC);
        } else if (PENDING_INTENT.equalsIgnoreCase("map")) {
            // The fixed code 12 makes each GPS reminder reuse one PendingIntent, and further down
            // it also replaces NOTIFICATION_ID, so each reminder replaces the previous one.
            notification_id = 12;
            targetIntent = new Intent(getApplicationContext(), MainActivity.class);
            targetIntent.putExtra("notificationtype", PENDING_INTENT);

            // The action button opens the system location settings directly, apart from the tap,
            // which opens MainActivity.
            PendingIntent actionButtonIntent = PendingIntent.getActivity(getApplicationContext(), notification_id, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_action_location_found, "GPS on/off", actionButtonIntent);
        } else {
            targetIntent = new Intent(getApplicationContext(), MainActivity.class);
            targetIntent.putExtra("notificationtype", "home");
        }


        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notification_id,
                targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        // Tapping the notification also dismisses it.
        builder.setAutoCancel(true);

        if (ExtraClass.isNotificationSoundVibrate(getApplicationContext())) {
            // Sound and vibration are added only when more than 2000 ms have passed since the
            // previous call: with the previous call at 10000 and this one at 11500, the difference
            // is 1500, so this one is silent.
            long time_difference = System.currentTimeMillis() - PREV_NOTIF_TIME;
            if (time_difference > 2000) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }
        }

        // Rotates 1→2→…→8→1: a value above 7 wraps to 1 and anything else is incremented, so the
        // 12 left by a GPS reminder also wraps to 1.
        if (NOTIFICATION_ID > 7) {
            NOTIFICATION_ID = 1;
        } else {
            NOTIFICATION_ID++;
        }

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // GPS reminders always use id 12, so they replace each other instead of taking a rotating
        // slot.
        if (notification_id == 12) NOTIFICATION_ID = 12;

        // When notifications are disabled, the id still rotates and PREV_NOTIF_TIME is still
        // updated, so the 2000 ms quiet window also counts skipped notifications.
        if (ExtraClass.isNotificationEnabled(getApplicationContext())) {
            nManager.notify(NOTIFICATION_ID, builder.build());
        }

        PREV_NOTIF_TIME = System.currentTimeMillis();
    }

    /**
     * Broadcasts one received item under action "unique_name". updateChatActivity and
     * updateHomeActivity use the same action, so receivers can tell the three apart only by their
     * extras.
     */
    static void updateMyActivity(Context context, String id, String name, String pic, String post, String img, String time, String _id) {

        Intent intent = new Intent("unique_name");
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("pic", pic);
        intent.putExtra("post", post);
        intent.putExtra("img", img);
        intent.putExtra("time", time);
        intent.putExtra("_id", _id);
        //send broadcast
        context.sendBroadcast(intent);
    }

    static void updateChatActivity(Context context, String id, String status, String type) {
        Intent chatIntent = new Intent("unique_name");
        // Sends nothing when any of the three values is null, such as a presence with no status
        // text.
        if (id != null && status != null && type != null) {
            chatIntent.putExtra("id", id);
            chatIntent.putExtra("status", status);
            chatIntent.putExtra("type", type);
            //send broadcast
            context.sendBroadcast(chatIntent);

        }
    }


    /**
     * type becomes the extra's key and status its value; e.g. ("follow", "success") sends the
     * extra follow=success.
     */
    static void updateHomeActivity(Context context, String type, String status) {

        Intent chatIntent = new Intent("unique_name");
        chatIntent.putExtra(type, status);
        //send broadcast
        context.sendBroadcast(chatIntent);
    }

    /**
     * Method to send broadcast to the activity
     */
    private void sendBroadcast() {
        // No-argument overload used by serviceReceiver; it hands the intent to
        // Context.sendBroadcast.
        Intent new_intent = new Intent();
        // Action for the intent receiver. Used to identify the intent.
        new_intent.setAction(ACTION_STRING_ACTIVITY);
        sendBroadcast(new_intent);
    }


    /**
     * One task per requested operation; AsyncTask.execute runs tasks one at a time on a shared
     * background thread. Because the connection is static, all tasks and every service instance
     * share one XMPP session.
     */
    static class XMPPAsync extends AsyncTask<Void, Void, Void> {

        /**
         * Static, so it is read once when the class loads: the "id" preference is both the login
         * name and the pubsub node name, and a change to it takes effect only in a new process.
         */
        public static String galmevexId = ExtraClass.getStringPref("id", Mapp.getStaticAppContext(), 0);
        public static String jid = galmevexId;
        /**
         * Also read once at class load; with an empty id or jpass, the timer connects but never
         * logs in.
         */
        static String jpass = ExtraClass.getStringPref("jpass", Mapp.getStaticAppContext(), 0);

        /**
         * Built at class load from those credentials; SecurityMode.required makes the connection
         * attempt fail when TLS cannot be negotiated.
         */
        static XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(jid, jpass)
                .setServiceName("xmpp.example")
                .setHost("xmpp.example")
                .setPort(ExtraClass.XMPPPORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build();
        /**
         * The single connection that every task and every timer tick checks before using it.
         */
        static AbstractXMPPConnection connection = new XMPPTCPConnection(config);
        // What the connect task adds to the connection, for XMPPService.onDestroy to remove.
        static Timer timer;
        static ConnectionListener connectionListener;
        static StanzaListener stanzaListener;
        static PacketCollector collector;
        /**
         * Keyword matched case-insensitively in doInBackground; an unknown keyword does nothing.
         */
        public String function2do = "";
        // The values the method that queued this task stored, read here before a later call replaces them.
        String message = XMPPService.MESSAGE, send2Jid = XMPPService.SEND2JID, idNum = XMPPService._IDNUM,
                payloadPost = XMPPService.PAYLOADPOST, payloadImage = XMPPService.PAYLOADIMAGE, payloadMid = XMPPService.PAYLOAD_MID,
                id2Follow = XMPPService.ID2FOLLOW, id2FollowName = XMPPService.ID2FOLLOWNAME, id2FollowPic = XMPPService.ID2FOLLOWPIC,
                id2Unlink = XMPPService.ID2UNLINK, idMuc = XMPPService.IDMUC, idPresence = XMPPService.IDPRESENCE;
        /**
         * Read from preferences each time a task is built; fullJid comes from "jid", while jid and
         * galmevexId come from "id". The connect timer updates its own Auth and NodeCreated, so it
         * stops retrying after success.
         */
        String fullJid = ExtraClass.getStringPref("jid", Mapp.getStaticAppContext(), 0) + "@xmpp.example",
                galmevexName = ExtraClass.getStringPref("name", Mapp.getStaticAppContext(), 0),
                propicLink = ExtraClass.getStringPref("propiclink", Mapp.getStaticAppContext(), 0),
                Auth = ExtraClass.getStringPref("auth", Mapp.getStaticAppContext(), 0),
                NodeCreated = ExtraClass.getStringPref("nodecreated", Mapp.getStaticAppContext(), 0),
                interval = ExtraClass.getStringPref("interval", Mapp.getStaticAppContext(), 0);

        public XMPPAsync(String param) {
            function2do = param;
        }

        /**
         * Every branch except "connect" checks the shared connection first and does nothing if it
         * is not authenticated, so requests made before login are dropped, not queued.
         */
        @Override
        public Void doInBackground(Void... voids) {
            if (function2do.equalsIgnoreCase("getpresence")) {
                if (connection.isAuthenticated()) {
                    ExtraClass.console("getting presence");


                    if (connection.isAuthenticated()) {
                        Roster roster = Roster.getInstanceFor(connection);
                        // Existing roster entries are only logged.
                        Collection<RosterEntry> entries = roster.getEntries();
                        for (RosterEntry entry : entries) {
                            System.out.println("xmpp roster " + entry);
                        }

                        // Each run adds one more listener to the shared roster; a presence change
                        // is forwarded only for the user ChatActivity shows, and never for this
                        // user.
                        roster.addRosterListener(new RosterListener() {
                            @Override
                            public void entriesAdded(Collection<String> addresses) {
                                for (String entry : addresses) {
                                    System.out.println("xmpp roster " + entry);
                                }
                            }

                            @Override
                            public void entriesUpdated(Collection<String> addresses) {
                            }

                            @Override
                            public void entriesDeleted(Collection<String> addresses) {
                            }

                            @Override
                            public void presenceChanged(Presence presence) {
                                System.out.println("Presence changed: " + presence.getFrom() + " " + presence);
                                if (ChatActivity.mBound) {
                                    // Keeps the part before the first "@", e.g. "42@server/phone"
                                    // becomes "42", which is the form user ids are compared in
                                    // throughout this class.
                                    String presenceFromID = presence.getFrom().replaceAll("@(.)*", "");
                                    if (ChatActivity.PROFILEID != null && ChatActivity.PROFILEID.equalsIgnoreCase(presenceFromID) && !presenceFromID.equalsIgnoreCase(XMPPAsync.galmevexId))
                                        updateChatActivity(XMPPService.getXmppServiceStatic(), presenceFromID, presence.getStatus(), presence.getMode().toString());
                                }
                            }
                        });
                        try {
                            // Adding the entry requests a presence subscription to idPresence;
                            // failures are only logged, and the lookup below still runs.
                            roster.createEntry(idPresence + "@xmpp.example", idPresence, null);
                        } catch (SmackException.NotLoggedInException e) {
                            e.printStackTrace();
                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }


                        // Subscription requests from other users are accepted automatically, so
                        // they receive this user's presence.
                        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);

                        ExtraClass.console(idPresence + " Presence status => " + roster.getPresence(idPresence + "@xmpp.example").getStatus());
                        // When nothing is known about the user, getPresence yields an unavailable
                        // presence whose status is null, and updateChatActivity then sends
                        // nothing.
                        String presenceStatus = roster.getPresence(idPresence + "@xmpp.example").getStatus();
                        String presenceType = roster.getPresence(idPresence + "@xmpp.example").getMode().toString();
                        if (ChatActivity.mBound)
                            updateChatActivity(XMPPService.getXmppServiceStatic(), idPresence, presenceStatus, presenceType);



                        // Hand-written jabber:iq:last request; the reply reaches the connect
                        // task's filter, which handles it under the class name "lastactivity" and
                        // reads its query element.
                        Stanza stanza = new Stanza() {
                            @Override
                            public CharSequence toXML() {
                                return "<iq from='" + fullJid + "' id='last' to='" + idPresence + "@xmpp.example' type='get'> " +
                                        " <query xmlns='jabber:iq:last'/></iq>";
                            }
                        };
                        try {
                            connection.sendStanza(stanza);
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }

                    }


                }
            } else if (function2do.equalsIgnoreCase("muc")) {
                if (connection.isAuthenticated()) {
                    ExtraClass.console("muc inside async");
                    MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
                    // Both the room's local part and the nickname are this user's own id, so each
                    // user has one room of their own.
                    MultiUserChat muc = manager.getMultiUserChat(galmevexId + "@conference.xmpp.example");

                    try {
                        muc.join(galmevexId);
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }

                    Form form = null;
                    try {
                        form = muc.getConfigurationForm();
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    // Without a configuration form, e.g. when the server returned an error, the
                    // task ends here and no messages are sent.
                    if (form == null) return null;
                    Form submitForm = form.createAnswerForm();
                    List owners = new ArrayList();
                    owners.add(galmevexId + "@xmpp.example");

                    // Answers the form by marking the room public and persistent.
                    submitForm.setAnswer("muc#roomconfig_publicroom", true);
                    submitForm.setAnswer("muc#roomconfig_persistentroom", true);
                    try {
                        muc.sendConfigurationForm(submitForm);
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    try {
                        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }

                    // Addresses occupant "Smack" of the room named by idMuc; replies to this chat
                    // are ignored.
                    Chat chat = muc.createPrivateChat(idMuc + "@conference.xmpp.example" + "/Smack", new ChatMessageListener() {
                        @Override
                        public void processMessage(Chat chat, Message message) {

                        }
                    });
                    try {
                        chat.sendMessage("Hello! Welcome to this wonderful room.");
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    try {
                        muc.sendMessage("This is a Smack XMPP message " + ExtraClass.randomString());
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (function2do.equalsIgnoreCase("payload")) {
                if (connection.isAuthenticated()) {
                    // Publishing is skipped only when privacy is "grouponly" and PostActivity is
                    // not bound with POST_PRIVACY "follower"; the direct sends to group members
                    // further down happen either way.
                    String privacy = ExtraClass.getStringPref("privacy", Mapp.getStaticAppContext(), 0);
                    if (!privacy.equalsIgnoreCase("grouponly") || (PostActivity.mBound && ExtraClass.POST_PRIVACY.equals("follower"))) {

                        PubSubManager mgr = new PubSubManager(connection);
                        LeafNode node = null;
                        try {
                            // The node carries this user's id and is created by the connect timer;
                            // if the lookup fails, node stays null and nothing is published or
                            // cleared.
                            node = mgr.getNode(galmevexId);

                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }

                        try {

                            // Same keys as makeJsonString, except that name keeps its case and img
                            // carries payloadImage, so one filter parses both kinds of payload.
                            JSONObject PubSubjsonObject = new JSONObject();

                            try {
                                PubSubjsonObject.put("id", galmevexId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                PubSubjsonObject.put("name", galmevexName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                PubSubjsonObject.put("pic", propicLink);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                PubSubjsonObject.put("post", payloadPost);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                PubSubjsonObject.put("img", payloadImage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                PubSubjsonObject.put("jid", fullJid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                PubSubjsonObject.put("time", ExtraClass.timestamp());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                PubSubjsonObject.put("_id", payloadMid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (node != null) {
                                String encode = "";
                                try {
                                    // URL-encoding keeps the JSON's quotes and braces from being
                                    // read as XML; e.g. {"id":"7"} becomes
                                    // %7B%22id%22%3A%227%22%7D, and the filter decodes it when the
                                    // stanza carries the pubsub event namespace.
                                    encode = URLEncoder.encode(PubSubjsonObject.toString(), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // The item id and the payload element use fixed names; the body
                                // element inside is what the filter's parser looks for.
                                node.send(new PayloadItem<>("locationItem",
                                        new SimplePayload("locationItem", "pubsub:location:locationNamespace",
                                                "<body>" + encode + "</body>")));
                            }
                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                        if (node != null) {
                            try {
                                // Clears the node right after publishing, so items do not
                                // accumulate; this runs even when the send threw, as long as the
                                // node was found.
                                node.deleteAllItems();
                            } catch (SmackException.NoResponseException e) {
                                e.printStackTrace();
                            } catch (XMPPException.XMPPErrorException e) {
                                e.printStackTrace();
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs on its own thread, so doInBackground returns without waiting for the
                    // database walk and the sends.
                    new Thread(new Runnable() {
                        public void run() {
                            MyDatabase myDatabase = new MyDatabase(XMPPService.getXmppServiceStatic());
                            myDatabase.open();
                            Cursor c = myDatabase.closeGroupMembers();
                            // moveToFirst returns false for an empty group, so nothing is sent
                            // then.
                            if (c.moveToFirst()) {
                                do {
                                    // Column 1 holds the member's user id.
                                    String uid = c.getString(1);
                                    ExtraClass.console("group member => " + uid);

                                    ChatManager NotifyChatmanager = ChatManager.getInstanceFor(connection);
                                    // Each member gets the post directly as a chat message with
                                    // the same _id, so group members receive it whatever the
                                    // privacy check above decided.
                                    sendSMS2Device(NotifyChatmanager, uid + "@xmpp.example", galmevexId,
                                            galmevexName, payloadPost, jid, payloadMid);

                                }
                                while (c.moveToNext());
                            }
                            c.close();
                            myDatabase.close();
                        }
                    }).start();

                }
            } else if (function2do.equalsIgnoreCase("pubsub")) {
                // Unlike the other branches, this one also checks isConnected, and when either
                // check fails it only logs.
                if (connection.isConnected() && connection.isAuthenticated()) {
                    ExtraClass.console("xmpp - adding in my pubsub node");
                    PubSubManager mgr = new PubSubManager(connection);
                    LeafNode node = null;
                    try {
                        node = mgr.getNode(id2Follow);
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    if (node != null) {
                        try {
                            // Subscribes the bare address built from this user's id.
                            node.subscribe(galmevexId + "@xmpp.example");
                            MyDatabase myDatabase = new MyDatabase(getXmppServiceStatic());
                            myDatabase.open();
                            // Delete, then insert, replaces any existing row for the followed user
                            // with one that has "0" coordinates and status "13".
                            myDatabase.deleteMapUser(id2Follow);
                            myDatabase.insertMapuser(id2Follow, id2FollowName, id2FollowPic, "Started following " + id2FollowName + ".", "0", "0", "", ExtraClass.timestamp(), "13");
                            myDatabase.close();


                            // Every branch sends the same broadcast, so the chain only means one
                            // broadcast is sent when at least one of these activities is bound.
                            if (HomeActivity.mBound)
                                updateHomeActivity(XMPPService.getXmppServiceStatic(), "follow", "success");
                            else if (ProfileActivity.mBound)
                                updateHomeActivity(XMPPService.getXmppServiceStatic(), "follow", "success");
                            else if (UserlistActivity.mBound)
                                updateHomeActivity(XMPPService.getXmppServiceStatic(), "follow", "success");
                            else if (MessageActivity.mBound)
                                updateHomeActivity(XMPPService.getXmppServiceStatic(), "follow", "success");

                            ChatManager FollowNotifyChatmanager = ChatManager.getInstanceFor(connection);
                            // Tells the followed user with _id "12"; their filter then stores a
                            // follow notification and a map row for this user.
                            sendSMS2Device(FollowNotifyChatmanager, id2Follow + "@xmpp.example", galmevexId,
                                    galmevexName, galmevexName + " started following you on Mapsphere.", jid, "12");

                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ExtraClass.console("try to connect xmpp");

                }
            } else if (function2do.equalsIgnoreCase("unlink")) {
                if (connection.isAuthenticated()) {
                    PubSubManager mgr = new PubSubManager(connection);
                    LeafNode node = null;
                    try {
                        node = mgr.getNode(id2Unlink);
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    if (node != null) {
                        try {
                            // Unsubscribes fullJid, built from the "jid" preference; if this
                            // throws, the local row is left in place.
                            node.unsubscribe(fullJid);
                            MyDatabase myDatabase = new MyDatabase(getXmppServiceStatic());
                            myDatabase.open();
                            myDatabase.deleteMapUser(id2Unlink);
                            myDatabase.close();

                            if (HomeActivity.mBound)
                                updateHomeActivity(XMPPService.getXmppServiceStatic(), "follow", "unfollowed");
                            else if (ProfileActivity.mBound)
                                updateHomeActivity(XMPPService.getXmppServiceStatic(), "follow", "unfollowed");
                            else if (UserlistActivity.mBound)
                                updateHomeActivity(XMPPService.getXmppServiceStatic(), "follow", "unfollowed");
                            else if (MessageActivity.mBound)
                                updateHomeActivity(XMPPService.getXmppServiceStatic(), "follow", "unfollowed");

                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (function2do.equalsIgnoreCase("message")) {
                if (connection.isConnected() && connection.isAuthenticated()) {
                    ChatManager chatmanagers = ChatManager.getInstanceFor(connection);
                    // Each send adds another logging ChatManagerListener to the shared
                    // ChatManager.
                    chatmanagers.addChatListener(
                            new ChatManagerListener() {
                                @Override
                                public void chatCreated(Chat chat, boolean createdLocally) {
                                    ExtraClass.console("XMPP chat created" + chat.toString());
                                }
                            });
                    // The recipient is send2Jid at the server's domain, and idNum becomes the
                    // payload's _id; sendSMS2Device skips the send if that is this user's own
                    // address.
                    sendSMS2Device(chatmanagers, send2Jid + "@xmpp.example", galmevexId, galmevexName,
                            message, jid, idNum);
                    ExtraClass.console("xmpp message");
                }
            } else if (function2do.equalsIgnoreCase("userstatus")) {
                if (connection.isAuthenticated()) {
                    // Available presence with priority 1, mode available and the current timestamp
                    // as its status text; the getpresence paths on other devices forward that
                    // status to their chat screen.
                    Presence presence = new Presence(Presence.Type.available, ExtraClass.timestamp(), 1, Presence.Mode.available);

                    try {
                        connection.sendStanza(presence);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (function2do.equalsIgnoreCase("connect")) {

                // Only authenticated acts: after every login it queues a userstatus task unless
                // APP_STATE is empty, and the other callbacks only log or do nothing.
                connection.addConnectionListener(connectionListener = new ConnectionListener() {
                    @Override
                    public void connected(XMPPConnection xmppConnection) {
                    }

                    @Override
                    public void authenticated(XMPPConnection xmppConnection, boolean b) {
                        if (!ExtraClass.APP_STATE.isEmpty()) {
                            new XMPPAsync("userstatus").execute();
                        }
                    }

                    @Override
                    public void connectionClosed() {
                        ExtraClass.console("xmpp connectionClosed");
                    }

                    @Override
                    public void connectionClosedOnError(Exception e) {
                        ExtraClass.console("xmpp connectionClosedOnError");
                    }

                    @Override
                    public void reconnectionSuccessful() {

                    }

                    @Override
                    public void reconnectingIn(int i) {

                    }

                    @Override
                    public void reconnectionFailed(Exception e) {

                    }
                });


                // Every 10 seconds: remind about GPS, keep the connection alive, and set up account and node.
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        // The GPS reminder runs before the connection work on every tick. An empty
                        // "lasttimenotify" is only set to now; otherwise a reminder posts once
                        // more than interval ms have passed. E.g. with the last one at T and an
                        // interval of 7200000, the first tick after T+7200000 posts and stores the
                        // new time.
                        String lastNotifyTime = ExtraClass.getStringPref("lasttimenotify", XMPPService.getXmppServiceStatic(), 0);


                        if (lastNotifyTime.isEmpty()) {
                            ExtraClass.storeStringPref("lasttimenotify", String.valueOf(System.currentTimeMillis()), XMPPService.getXmppServiceStatic(), 0);
                        } else {
                            String interval = ExtraClass.getStringPref("interval", Mapp.getStaticAppContext(), 0);
                            if (interval.isEmpty()) interval = "7200000";

                            // Integer.parseInt throws on non-numeric text, and an exception that
                            // escapes a TimerTask ends the whole Timer.
                            int intTime = Integer.parseInt(interval);
                            if ((System.currentTimeMillis() - Long.valueOf(lastNotifyTime)) > intTime) {

                                XMPPService.PENDING_INTENT = "map";
                                XMPPService.getXmppServiceStatic().notificates("Enable GPS for " + XMPPService.getXmppServiceStatic().getString(R.string.app_name),
                                        "Please enable GPS to automatically update location.");
                                ExtraClass.storeStringPref("lasttimenotify", String.valueOf(System.currentTimeMillis()), XMPPService.getXmppServiceStatic(), 0);
                            }
                        }


                        if (connection.isConnected()) {
                            ExtraClass.console("XMPP timer - already Connected " + connection.isAuthenticated() + jid);
                            // Until the "auth" preference is set, a connected tick registers
                            // jid/jpass as a new account, records success in the preference and in
                            // Auth, and disconnects so the next tick's else branch logs in. Any
                            // failure is only logged and retried on the next tick.
                            if (Auth.isEmpty()) {
                                try {
                                    AccountManager.getInstance(connection).createAccount(jid, jpass);
                                    ExtraClass.console("XMPP account successfully created");
                                    ExtraClass.storeStringPref("auth", "done", Mapp.getStaticAppContext(), 0);
                                    Auth = "done";
                                    connection.disconnect();
                                } catch (SmackException.NoResponseException e) {
                                    e.printStackTrace();
                                } catch (XMPPException.XMPPErrorException e) {
                                    e.printStackTrace();
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs on each tick until NodeCreated is set. An XMPPErrorException
                            // from getNode is taken to mean the node is missing, so createNode is
                            // tried; a successful lookup or creation stores "nodecreated".
                            if (NodeCreated.isEmpty() && connection.isAuthenticated()) {
                                PubSubManager mgr = new PubSubManager(connection);
                                ConfigureForm form = new ConfigureForm(DataForm.Type.submit);
                                form.setAccessModel(AccessModel.open);
                                form.setDeliverPayloads(false);
                                form.setNotifyRetract(false);
                                form.setPersistentItems(false);
                                form.setPublishModel(PublishModel.open);

                                LeafNode node = null;
                                try {
                                    node = mgr.getNode(galmevexId);

                                    ExtraClass.storeStringPref("nodecreated", "done", Mapp.getStaticAppContext(), 0);
                                    NodeCreated = "done";
                                } catch (SmackException.NoResponseException e) {
                                    e.printStackTrace();
                                } catch (XMPPException.XMPPErrorException e) {
                                    // No node found yet, so create it
                                    try {
                                        LeafNode myNode = mgr.createNode(galmevexId);

                                        ExtraClass.storeStringPref("nodecreated", "done", Mapp.getStaticAppContext(), 0);
                                        NodeCreated = "done";
                                    } catch (SmackException.NoResponseException e1) {
                                        e1.printStackTrace();
                                    } catch (XMPPException.XMPPErrorException e1) {
                                        e1.printStackTrace();
                                    } catch (SmackException.NotConnectedException e1) {
                                        e1.printStackTrace();
                                    }
                                    e.printStackTrace();
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                            }


                            // When the app reports no logged-in user, the tick disconnects and
                            // stops the service, and onDestroy then cancels this timer.
                            if (!ExtraClass.isLoggedIn(getXmppServiceStatic())) {
                                connection.disconnect();
                                ExtraClass.console("XMPP user logged out");
                                getXmppServiceStatic().stopSelf();
                                getXmppServiceStatic().stopService(new Intent(getXmppServiceStatic(), XMPPService.class));
                            }

                        } else {
                            ExtraClass.console("XMPP timer - not Connected");
                            try {
                                // Reconnects, then logs in only when not yet authenticated and
                                // both credentials are present; connect or login failures are
                                // logged and retried on the next tick, 10 s later.
                                connection.connect();
                                if (!connection.isAuthenticated() && !jid.isEmpty() && !jpass.isEmpty()) {
                                    connection.login();
                                    ExtraClass.console("XMPP login successful."+jid);

                                    // Announces presence as available with mode away and the
                                    // timestamp as its status.
                                    Presence presence = new Presence(Presence.Type.available, ExtraClass.timestamp(), 1, Presence.Mode.away);
                                    connection.sendStanza(presence);
                                }

                                // Same logged-out check as in the connected branch, so a logout is
                                // noticed on whichever path the tick takes.
                                if (!ExtraClass.isLoggedIn(getXmppServiceStatic().getApplicationContext())) {
                                    connection.disconnect();
                                    ExtraClass.console("XMPP user logged out");
                                    getXmppServiceStatic().stopSelf();
                                    getXmppServiceStatic().stopService(new Intent(getXmppServiceStatic(), XMPPService.class));
                                }

                            } catch (SmackException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (XMPPException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 0, 10000);


                // Collects Message stanzas into a queue; onDestroy cancels it.
                collector = connection.createPacketCollector(new StanzaTypeFilter(Message.class));


                // The ChatManager that the filter below uses to send acknowledgements back to
                // senders.
                ChatManager chatmanager = ChatManager.getInstanceFor(connection);
                chatmanager.addChatListener(
                        new ChatManagerListener() {
                            @Override
                            public void chatCreated(Chat chat, boolean createdLocally) {
                                ExtraClass.console("XMPP chat created" + chat.toString());
                            }
                        });
                // Handles every incoming stanza here; always returns false so the listener itself never fires on data.
                StanzaFilter myFilter = new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza stanza) {
                        ExtraClass.console("XMPP filter stanza " + stanza.getClass().getSimpleName() + " " + stanza.toString());


                        // The routing key is the parsed stanza's class name, lowercased: chat
                        // messages and pubsub events arrive as "message" and last-activity replies
                        // as "lastactivity", while all other stanzas are skipped.
                        String StanzaTypeName = stanza.getClass().getSimpleName().toLowerCase();

                        if (StanzaTypeName.equalsIgnoreCase("message") || StanzaTypeName.equalsIgnoreCase("lastactivity")) {
                            String id = "", name = "", pic = "", post = "", img = "", time = "", _id = "";
                            boolean isBodyMessage = false;
                            String storedMessage = "";

                            // Chat-state check: a message from the user ChatActivity shows, other
                            // than this user, that is not an error and has no body gives
                            // ChatActivity a "chat" update stamped with the current time in
                            // seconds.
                            if (stanza.getFrom() != null && !StanzaTypeName.equalsIgnoreCase("lastactivity")) {
                                String smsFromID = stanza.getFrom().replaceAll("@(.)*", "");

                                if (ChatActivity.mBound && ChatActivity.PROFILEID != null && ChatActivity.PROFILEID.equalsIgnoreCase(smsFromID) && !smsFromID.equalsIgnoreCase(XMPPAsync.galmevexId)) {
                                    // A message without body is treated as a chat state update
                                    if (!stanza.toString().contains("type='error'") && !stanza.toString().contains("<body>"))
                                        updateChatActivity(XMPPService.getXmppServiceStatic(), smsFromID, String.valueOf(System.currentTimeMillis() / 1000), "chat");

                                }
                            }


                            // Re-parses the stanza's XML text with a namespace-aware pull parser
                            // to pick out the body text and the last-activity query attribute.
                            XmlPullParserFactory factory = null;
                            try {
                                factory = XmlPullParserFactory.newInstance();
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                            }
                            factory.setNamespaceAware(true);
                            XmlPullParser xpp = null;
                            try {
                                xpp = factory.newPullParser();
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                            }

                            try {
                                xpp.setInput(new StringReader(stanza.toString()));
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                            }
                            int eventType = 0;
                            try {
                                eventType = xpp.getEventType();
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                            }
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_DOCUMENT) {
                                    System.out.println("XMPP Start document");
                                } else if (eventType == XmlPullParser.START_TAG) {


                                    // A body start tag arms isBodyMessage, so the next TEXT event
                                    // is captured; when there are several body elements, the last
                                    // one's text is kept.
                                    if (xpp.getName().equalsIgnoreCase("body"))
                                        isBodyMessage = true;
                                    System.out.println("XMPP Start tag " + xpp.getName());

                                    // A namespace-aware parser does not report xmlns as an
                                    // attribute, so attribute 0 is the query's first other
                                    // attribute. It is forwarded with type "lastactivity" and the
                                    // sender's full address, not the stripped id.
                                    if (xpp.getName().equalsIgnoreCase("query")) {

                                        String smsFromID = stanza.getFrom().replaceAll("@(.)*", "");
                                        String lastActiveTime = xpp.getAttributeValue(0);


                                        if (lastActiveTime != null && ChatActivity.mBound && ChatActivity.PROFILEID != null && ChatActivity.PROFILEID.equalsIgnoreCase(smsFromID) && !smsFromID.equalsIgnoreCase(XMPPAsync.galmevexId)) {

                                            updateChatActivity(XMPPService.getXmppServiceStatic(), stanza.getFrom(), lastActiveTime, "lastactivity");
                                        }

                                    }


                                }
                                if (eventType == XmlPullParser.END_TAG) {
                                    System.out.println("XMPP End tag " + xpp.getName());
                                } else if (eventType == XmlPullParser.TEXT) {
                                    // Captures the body text once and disarms the flag, so later
                                    // text events are not mistaken for the body.
                                    if (isBodyMessage) {
                                        System.out.println("XMPP Text " + xpp.getText());

                                        storedMessage = xpp.getText();


                                        isBodyMessage = false;
                                    }

                                }
                                try {
                                    eventType = xpp.next();
                                } catch (XmlPullParserException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            System.out.println("XMPP End document");


                            JSONObject jsonObject;
                            try {
                                // Posts and locations published on a pubsub node carry their JSON URL-encoded.
                                if (stanza.toString().contains("http://jabber.org/protocol/pubsub#event"))
                                    storedMessage = URLDecoder.decode(storedMessage, "UTF-8");
                                // If the text is not JSON or a key is missing, JSONException is
                                // logged and the fields not yet read stay empty; e.g. an empty
                                // body leaves _id empty, so no branch below matches.
                                jsonObject = new JSONObject(storedMessage);
                                id = jsonObject.getString("id");
                                name = jsonObject.getString("name");
                                name = ExtraClass.makeCapital(name);
                                pic = jsonObject.getString("pic");
                                post = jsonObject.getString("post");
                                img = jsonObject.getString("img");
                                time = jsonObject.getString("time");
                                _id = jsonObject.getString("_id");
                                // Read only to require the key: without "jid" the JSONException is
                                // thrown here, before the sender override below.
                                jsonObject.getString("jid");
                                // A chat message's sender is the stanza's from (JIDs are user ids); a pubsub event
                                // comes from the pubsub service (no "@"), and its author is the one in the payload; an
                                // error returns this user's own message from its recipient.
                                if (stanza instanceof Message && stanza.getFrom() != null && stanza.getFrom().contains("@")
                                        && ((Message) stanza).getType() != Message.Type.error)
                                    id = stanza.getFrom().replaceAll("@(.)*", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }


                            // Drops items carrying this user's own id, except those with _id "3".
                            // E.g. this user's own post coming back through the pubsub node, with
                            // id equal to galmevexId, is still stored, while its own location with
                            // _id "5" is ignored.
                            if (!id.equalsIgnoreCase(galmevexId) || _id.equalsIgnoreCase("3")) {

                                // Stores post under "versioncode" and brings MainActivity forward;
                                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity
                                // from a service's context.
                                if (_id.equalsIgnoreCase("1")) {
                                    ExtraClass.storeStringPref("versioncode", post, Mapp.getStaticAppContext(), 0);
                                    getXmppServiceStatic().startActivity(new Intent(getXmppServiceStatic(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));


                                } else if (_id.equalsIgnoreCase("2")) {

                                    MyDatabase myDatabase = new MyDatabase(Mapp.getStaticAppContext());
                                    myDatabase.open();
                                    // Stored with the local receive time in seconds, not with the
                                    // sender's time.
                                    myDatabase.insertMessage(id, name, pic, post, img, String.valueOf(System.currentTimeMillis() / 1000), "1");
                                    myDatabase.close();


                                    // If the inbox or this sender's chat is open, the screen is
                                    // updated by broadcast; otherwise a notification is posted
                                    // unless the "notification" preference is "false".
                                    if (ExtraClass.APP_STATE.equalsIgnoreCase("inbox")) {
                                        updateMyActivity(XMPPService.getXmppServiceStatic().getApplicationContext(), id, name, pic, post, img, time, _id);
                                    } else if (ExtraClass.APP_STATE.equalsIgnoreCase("chat") && ChatActivity.PROFILEID != null && ChatActivity.PROFILEID.equalsIgnoreCase(id)) {
                                        updateMyActivity(XMPPService.getXmppServiceStatic().getApplicationContext(), id, name, pic, post, img, time, _id);
                                    } else {
                                        String isGetNotif = ExtraClass.getStringPref("notification", XMPPService.getXmppServiceStatic().getApplicationContext(), 0);
                                        if (!isGetNotif.equals("false")) {
                                            XMPPService.PENDING_INTENT = "inbox";
                                            XMPPService.CHAT_USER_ID = id;
                                            XMPPService.CHAT_USER_NAME = name;
                                            XMPPService.CHAT_USER_PIC = pic;
                                            XMPPService.getXmppServiceStatic().notificates(name, post);
                                        }
                                    }
                                    // Acknowledges with _id "6" and the post shortened by
                                    // ShortString to 25; the sender's "6" branch turns that into a
                                    // received-your-message notice or a "received" chat update.
                                    sendSMS2Device(chatmanager, id + "@xmpp.example", galmevexId,
                                            galmevexName, ExtraClass.ShortString(post, 25), jid, "6");
                                } else if (_id.equalsIgnoreCase("3")) {
                                    // Updates the home screen if it is shown; otherwise posts a
                                    // notification under the same preference check.
                                    if (ExtraClass.APP_STATE.equals("home")) {
                                        updateMyActivity(XMPPService.getXmppServiceStatic().getApplicationContext(), id, name, pic, post, img, time, _id);
                                    } else {
                                        String isGetNotif = ExtraClass.getStringPref("notification", XMPPService.getXmppServiceStatic().getApplicationContext(), 0);
                                        if (!isGetNotif.equals("false")) {
                                            XMPPService.PENDING_INTENT = "home";
                                            XMPPService.getXmppServiceStatic().notificates(name, "" + post);
                                        }
                                    }
                                    // Acknowledges with _id "4", which the author's "4" branch
                                    // records as "Received your post". For this user's own post
                                    // the address equals its own, so sendSMS2Device sends nothing.
                                    sendSMS2Device(chatmanager, id + "@xmpp.example", galmevexId, galmevexName,
                                            ExtraClass.ShortString(post, 25), jid, "4");

                                    MyDatabase myDatabase = new MyDatabase(Mapp.getStaticAppContext());
                                    myDatabase.open();
                                    // Stored with the sender's time, unlike inbox messages.
                                    myDatabase.insertPost(id, name, pic, post, img, time, _id);
                                    myDatabase.close();
                                } else if (_id.equalsIgnoreCase("4")) {

                                    // Set before the check, so even when the screen is updated by
                                    // broadcast, the next notification still targets
                                    // "notification".
                                    XMPPService.PENDING_INTENT = "notification";
                                    if (ExtraClass.APP_STATE.equals("notification")) {
                                        updateMyActivity(XMPPService.getXmppServiceStatic().getApplicationContext(), id, name, pic, post, img, time, _id);
                                    } else {
                                        String isGetNotif = ExtraClass.getStringPref("notification", XMPPService.getXmppServiceStatic().getApplicationContext(), 0);
                                        if (!isGetNotif.equals("false")) {
                                            ExtraClass.console("XMPP post received notifications");
                                            XMPPService.getXmppServiceStatic().notificates(XMPPService.getXmppServiceStatic().getResources().
                                                    getString(R.string.app_name), name + " received your post " + "\"" + post + "\".");
                                        }
                                    }

                                    MyDatabase myDatabase = new MyDatabase(Mapp.getStaticAppContext());
                                    myDatabase.open();
                                    myDatabase.insertNotification(id, name, pic, "Received your post " + "\"" + post + "\".", img, time, _id);
                                    myDatabase.close();
                                } else if (_id.equalsIgnoreCase("5")) {
                                    XMPPService.PENDING_INTENT = "notification";
                                    ExtraClass.console("XMPP location change notifications");
                                    Double userLat = 0.0;
                                    Double userLong = 0.0;

                                    try {
                                        // post holds ["lat","long"] as strings; a JSON failure
                                        // leaves both at 0.0.
                                        JSONArray latLongJson = new JSONArray(post);
                                        userLat = Double.parseDouble(latLongJson.getString(0));
                                        userLong = Double.parseDouble(latLongJson.getString(1));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // This device's own position is read as text from the
                                    // "latitude" and "longitude" preferences, and Double.valueOf
                                    // parses it below.
                                    String XMPPLATITUDE = ExtraClass.getStringPref("latitude", XMPPService.getXmppServiceStatic().getApplicationContext(), 0);
                                    String XMPPLONGITUDE = ExtraClass.getStringPref("longitude", XMPPService.getXmppServiceStatic().getApplicationContext(), 0);

                                    // No distance while this device has no location of its own yet.
                                    String Distance = "";
                                    if (!XMPPLATITUDE.isEmpty() && !XMPPLONGITUDE.isEmpty())
                                        Distance = ExtraClass.customFormat("###.##", ExtraClass.distance(userLat, userLong, Double.valueOf(XMPPLATITUDE), Double.valueOf(XMPPLONGITUDE), "K"));

                                    if (!id.equalsIgnoreCase(XMPPAsync.galmevexId)) {
                                        if (ExtraClass.APP_STATE.equals("notification")) {
                                            updateMyActivity(XMPPService.getXmppServiceStatic().getApplicationContext(), id, name, pic, Distance + " KM away", "", time, _id);
                                        } else {

                                            MyDatabase myDatabase = new MyDatabase(Mapp.getStaticAppContext());
                                            myDatabase.open();
                                            // Only senders in the close group produce a
                                            // notification; others are recorded silently.
                                            if (myDatabase.isIncloseGroup(id) == 1)
                                                XMPPService.getXmppServiceStatic().notificates(XMPPService.getXmppServiceStatic().getResources().
                                                        getString(R.string.app_name), name + " is " + Distance + " KM away from you.");
                                            myDatabase.close();
                                        }


                                        MyDatabase myDatabase = new MyDatabase(XMPPService.getXmppServiceStatic().getApplicationContext());
                                        myDatabase.open();
                                        // Delete, then insert, keeps one map row per user, now
                                        // carrying the received coordinates; a notification row is
                                        // added as well.
                                        myDatabase.deleteMapUser(id);
                                        myDatabase.insertMapuser(id, name, pic, Distance + " KM away", String.valueOf(userLat), String.valueOf(userLong), "", time, _id);
                                        myDatabase.insertNotification(id, name, pic, Distance + " KM away", "", time, _id);
                                        myDatabase.close();
                                    }
                                } else if (_id.equalsIgnoreCase("6")) {
                                    ExtraClass.console("XMPP message received notifications");
                                    // In this sender's open chat, the acknowledgement marks
                                    // messages as received with the current time in seconds;
                                    // otherwise a notice that opens the inbox at that sender is
                                    // posted.
                                    if (ExtraClass.APP_STATE.equalsIgnoreCase("chat") && ChatActivity.PROFILEID != null && ChatActivity.PROFILEID.equalsIgnoreCase(id)) {
                                        updateChatActivity(XMPPService.getXmppServiceStatic(), id, String.valueOf(System.currentTimeMillis() / 1000), "received");
                                    } else {
                                        String isGetNotif = ExtraClass.getStringPref("notification", XMPPService.getXmppServiceStatic().getApplicationContext(), 0);
                                        if (!isGetNotif.equals("false")) {
                                            XMPPService.PENDING_INTENT = "inbox";
                                            XMPPService.CHAT_USER_ID = id;
                                            XMPPService.CHAT_USER_NAME = name;
                                            XMPPService.getXmppServiceStatic().notificates(XMPPService.getXmppServiceStatic().getResources().
                                                    getString(R.string.app_name), name + " received your message " + "\"" + post + "\"");
                                        }
                                    }
                                } else if (_id.equalsIgnoreCase("7")) {
                                    // Follows the same pattern as _id "4": a broadcast if the
                                    // notifications screen is shown, else a notice, and a
                                    // notification row in both cases.
                                    XMPPService.PENDING_INTENT = "notification";

                                    if (ExtraClass.APP_STATE.equals("notification")) {
                                        updateMyActivity(XMPPService.getXmppServiceStatic().getApplicationContext(), id, name, pic, post, img, time, _id);
                                    } else {
                                        String isGetNotif = ExtraClass.getStringPref("notification", XMPPService.getXmppServiceStatic().getApplicationContext(), 0);
                                        if (!isGetNotif.equals("false")) {
                                            ExtraClass.console("XMPP applause received notifications");
                                            XMPPService.getXmppServiceStatic().notificates(Mapp.getStaticAppContext().getString(R.string.app_name) + " applause", name + " applaused you for the post " + "\"" + post + "\".");
                                        }
                                    }
                                    MyDatabase myDatabase = new MyDatabase(XMPPService.getXmppServiceStatic().getApplicationContext());
                                    myDatabase.open();
                                    myDatabase.insertNotification(id, name, pic, "Applaused you for the post " + "\"" + post + "\".", "", time, _id);
                                    myDatabase.close();
                                } else if (_id.equalsIgnoreCase("12")) {
                                    // Ignores follow notices naming this user; otherwise it
                                    // records the follower as a map row with "0" coordinates and
                                    // status "12", plus a notification row.
                                    if (!galmevexId.equalsIgnoreCase(id)) {
                                        XMPPService.PENDING_INTENT = "connection";
                                        if (ExtraClass.APP_STATE.equals("notification")) {
                                            updateMyActivity(XMPPService.getXmppServiceStatic().getApplicationContext(), id, name, pic, post, img, time, _id);
                                        } else {
                                            String isGetNotif = ExtraClass.getStringPref("notification", XMPPService.getXmppServiceStatic().getApplicationContext(), 0);
                                            if (!isGetNotif.equals("false")) {
                                                XMPPService.getXmppServiceStatic().notificates(name, name + " followed you on " + XMPPService.getXmppServiceStatic().getResources().
                                                        getString(R.string.app_name) + ".");
                                            }
                                        }
                                        MyDatabase myDatabase = new MyDatabase(XMPPService.getXmppServiceStatic());
                                        myDatabase.open();
                                        myDatabase.deleteMapUser(id);
                                        myDatabase.insertMapuser(id, name, pic, name + " followed you.", "0", "0", "", ExtraClass.timestamp(), "12");
                                        myDatabase.insertNotification(id, name, pic, name + " followed you.", "", time, _id);
                                        myDatabase.close();
                                    }
                                } else if (_id.equalsIgnoreCase("14")) {
                                    // Handled like a bodiless chat message: a ChatActivity showing
                                    // this sender gets a "chat" update with the current time in
                                    // seconds.
                                    if (ChatActivity.mBound && ChatActivity.PROFILEID != null && ChatActivity.PROFILEID.equalsIgnoreCase(id) && !id.equalsIgnoreCase(galmevexId)) {
                                        updateChatActivity(XMPPService.getXmppServiceStatic(), id, String.valueOf(System.currentTimeMillis() / 1000), "chat");
                                    }
                                }

                            }
                        }
                        return false;
                    }
                };

                // Adding this listener is what makes Smack call myFilter for every incoming
                // stanza.
                connection.addAsyncStanzaListener(stanzaListener = new StanzaListener() {
                    @Override
                    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                        ExtraClass.console("XMPP Main Listner");
                    }
                }, myFilter);


            }
            return null;
        }


        /**
         * Opens a new Chat to xmppid on every call and sends either a bodiless chat message for
         * _id "14" or makeJsonString's JSON as the body. Nothing is sent to this user's own
         * address, and a send failure is only logged.
         */
        public void sendSMS2Device(ChatManager chatmanager, String xmppid, String id, String MyName, String post, String jid, String _id) {

            Chat newChat = chatmanager.createChat(xmppid,
                    new ChatMessageListener() {
                        @Override
                        public void processMessage(Chat chat, Message message) {
                            ExtraClass.console(message.getBody());
                        }
                    });
            try {

                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("id", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObject.put("name", MyName.toLowerCase());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObject.put("pic", propicLink);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObject.put("post", post);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObject.put("img", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObject.put("time", ExtraClass.timestamp());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObject.put("_id", _id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObject.put("jid", xmppid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ExtraClass.console("XMPP Replying to " + xmppid);
                // The jid parameter shadows the static, and callers pass the static jid; with jid
                // "42", a recipient "42" at the server's domain compares equal, so nothing is
                // sent.
                String myJabberId = jid + "@xmpp.example";
                if (!myJabberId.equalsIgnoreCase(xmppid)) {
                    if (_id.equalsIgnoreCase("14")) {
                        // A chat-type message with no body, which the receiver's filter handles
                        // through its bodiless-message check.
                        Message message = new Message();
                        message.setTo(xmppid);
                        message.setType(Message.Type.chat);
                        newChat.sendMessage(message);

                    } else
                        newChat.sendMessage(makeJsonString(id, MyName, post, _id, xmppid));

                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Serializes the eight keys the stanza filter reads: name is lowercased, pic is this
         * user's picture link, img is always empty and jid is the recipient's address; e.g.
         * {"id":"42","name":"ann",…,"_id":"6"}.
         */
        public String makeJsonString(String id, String MyName, String post, String _id, String xmppid) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put("name", MyName.toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put("pic", propicLink);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put("post", post);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put("img", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put("time", ExtraClass.timestamp());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put("_id", _id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put("jid", xmppid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    /**
     * Receives pubsub publish events and discards their items.
     */
    class ItemEventCoordinator implements ItemEventListener {
        public void handlePublishedItems(ItemPublishEvent items) {
        }
    }

    /**
     * Logs deletions; e.g. three deleted items print "Item count: 3".
     */
    class ItemDeleteCoordinator implements ItemDeleteListener {
        public void handleDeletedItems(ItemDeleteEvent items) {
            System.out.println("Item count: " + items.getItemIds().size());
            System.out.println(items);
        }

        /**
         * Logs a purge of the whole node.
         */
        public void handlePurge() {
            System.out.println("All items have been deleted from node");
        }
    }
}
