/*
 * Static helpers shared by the app's screens: address checks, random values, one SharedPreferences
 * file, dialogs and toasts, permission and Play services checks, time and distance formatting,
 * HTTP posts, notifications, and two builders that turn one post into a row or card inside a
 * TableLayout. Much state moves through preferences. The post builders' touch listeners write the
 * touched poster's name and id, and their click and long-click handlers read those values back, so
 * the touch write must happen before those handlers run. Login state, ids and coordinates are also
 * copied into static fields of MainActivity and other classes. Network results arrive later, in
 * AsyncHttpClient callbacks that run after the calling method has returned.
 */
package com.galmevex.galmevex;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common functions goes in here
 */

public class ExtraClass {

    /**
     * Base address that NativeGPS and SignUp append their endpoint paths to, so changing it moves
     * every request made here.
     */
    public static final String HOSTNAME = "https://social.example";


    /**
     * 5222 is the standard XMPP client port and pairs with XMPPHOST and XMPPSERVICE for the chat
     * connection settings.
     */
    public static final int XMPPPORT = 5222;
    public static final String XMPPHOST = "social.example";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String XMPPSERVICE = "social.example";
    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    public static String APP_STATE = "";
    public static String POST_PRIVACY = "";
    public static String[] interests = {};
    /**
     * Holds the last response body written by ajaxCall's success callback. It stays empty until a
     * call succeeds, and each later success overwrites it, so a reader only sees the newest
     * result.
     */
    public static String ReturnData="";
    /**
     * Matches the whole string against EMAIL_REGEX. A null address throws instead of returning
     * false, so callers must pass a string, even an empty one.
     */
    public static boolean isMailValid(String mail) {
        return mail.matches(EMAIL_REGEX);
    }

    public static boolean isEmailValid(String mailAddr) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        return emailPattern.matcher(mailAddr).matches();
    }

    /**
     * Returns a random version-4 UUID in its standard 36-character text form with hyphens. Every
     * call makes a fresh value, so it works as a throwaway unique key.
     */
    public static String randomString() {
        String uuid = java.util.UUID.randomUUID().toString();
        return uuid;
    }

    /**
     * A new Random is built on each call and the full int range is returned, negatives included.
     * Callers needing a non-negative value must map it themselves.
     */
    public static int randomInt() {
        Random random = new Random();
        return random.nextInt();
    }

    public static boolean isNetConnected(Context context) {
        // ConnectivityManager reports the device's current default network, if there is one.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network. The null check turns
        // that case into false instead of a crash.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, so true does not promise that a
        // request will succeed at once.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }

    /**
     * A null context is ignored silently, so background callers cannot crash here. The toast sits
     * at the top, centred, 120 pixels down from the edge.
     */
    public static void makeToast(String text, Context appContext) {
        if (appContext != null) {
            Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 120);
            toast.show();
        }
    }

    public static void visible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void gone(View view) {
        view.setVisibility(view.GONE);
    }

    /**
     * All preference helpers share the one file named in the call, opened with the caller's mode.
     * Every caller here passes 0, which is MODE_PRIVATE. commit writes synchronously, so a read
     * that follows at once sees the new value.
     */
    public static void storeStringPref(String key, String value, Context context, int mode) {
        SharedPreferences settings = context.getSharedPreferences("galmevex", mode);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Removes every key in the shared file, including stat and id. After this, isLoggedIn returns
     * false and getStringPref returns empty strings for everything.
     */
    public static void clearAllPref(Context context, int mode) {
        SharedPreferences settings = context.getSharedPreferences("galmevex", mode);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns "" for a missing key, so callers cannot tell a missing value from a stored empty
     * one. Checks across this class test length or compare against words such as "login" and
     * "false".
     */
    public static String getStringPref(String key, Context context, int mode) {
        SharedPreferences settings = context.getSharedPreferences("galmevex", mode);
        String value2return = settings.getString(key, ""); //if no value retrive of given key, 2nd parameter return by default
        return value2return;
    }


    /*
     * Checking Google play service
     */
    public static int googleServiceCheck(Context context) {
        // Returns a ConnectionResult code. Only ConnectionResult.SUCCESS means the services are
        // usable, and checkPlayServices branches on this value.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * Takes one of three paths. If the services work, it logs and returns true. If the error can
     * be resolved by the user, it shows Google's fix-up dialog, but only when showErrorDialog is
     * set. Otherwise it shows a plain incompatibility dialog. Every path other than success
     * returns false.
     */
    public static boolean checkPlayServices(Activity activity, boolean showErrorDialog) {
        int resultCode = googleServiceCheck(activity); //ConnectionResult.SUCCESS;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                if (showErrorDialog) {
                    GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 0).show();
                }
            } else {
                // The fallback dialog only appears on Lollipop and newer. On older versions an
                // unresolvable error returns false with no message shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    makeTextDialog(activity, "Alert", "This application is not compatible with this device. Update Google Play Service and OS.");
                }
            }
            return false;
        } else {
            console("Google play service is working fine.");
            return true;
        }
    }


    /*
     * Make a Dialog with text
     */
    public static void makeTextDialog(Activity activity, String title, String message) {
        // A null activity is skipped. An empty title or message is simply left unset, but a null
        // one throws when length is called on it.
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (message.length() > 0) {
                builder.setMessage(message);
            }
            if (title.length() > 0) {
                builder.setTitle(title);
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The id picks what OK does. With 0, it opens the Play Store page for Google Play services.
     * With 1, it opens the system location settings. With any other id, OK just closes the dialog,
     * as Cancel does.
     */
    public static void DialogOkNo(final Activity activity, String title, String message, final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (message.length() > 0) {
            builder.setMessage(message);
        }
        if (title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (id == 0) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                } else if (id == 1) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Request code 0 sends the settings screen's result back to the calling
                    // activity's onActivityResult, where the caller can check location again.
                    activity.startActivityForResult(intent, 0);
                }
            }
        });

        // The empty handler still gives the dialog a Cancel button. Pressing it dismisses the
        // dialog and does nothing else.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Single-button version of DialogOkNo. Unlike makeTextDialog it has no null check, so the
     * activity must be non-null and still able to show a window.
     */
    public static void DialogOk(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (message.length() > 0) {
            builder.setMessage(message);
        }
        if (title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * All logging here goes through one verbose tag, so filtering on that tag shows every message
     * this class writes.
     */
    public static void console(String text) {
        Log.v("myapp", text);
    }

    /**
     * A null array gives "[]" rather than null, so callers can log or concatenate the result
     * without a check. UTF-8 is a charset that every Java platform must support, so the catch is
     * not reached in practice.
     */
    public static String byte2string(byte[] bytes) {
        String data = "[]";
        if (bytes != null) {
            try {
                data = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * If READ_SMS is not granted, the method starts a permission request and returns "" at once.
     * The request is asynchronous, so a number can only come from a later call made after the user
     * grants it.
     */
    public static String getPhoneNumber(Activity activity) {
        String PhoneNumber;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_SMS)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, 0);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, 0);
            }
            PhoneNumber = "";
        } else {
            TelephonyManager Phone;
            Phone = ((TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
            // getLine1Number may give null or an empty string when the SIM does not expose a
            // number. Both cases become "", so the method never returns null.
            PhoneNumber = Phone.getLine1Number();
            if (PhoneNumber != null && PhoneNumber.length() > 0) {

            } else {
                PhoneNumber = "";
            }
        }
        return PhoneNumber;
    }

    public static void checkAppUpdate(Activity activity) {
        // Opens this app's own Play Store listing through the market scheme, letting the user
        // install an update by hand.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galmevex.galmevex")));
    }

    @Deprecated
    public static void Title(Activity activity, String title) {
        // Sets the activity's window title directly, the same as calling setTitle.
        activity.setTitle(title);
    }

    /**
     * Checks a string by building a JSONObject and then throwing it away. Any JSONException gives
     * false and prints a stack trace, so a bad payload only appears in the log.
     */
    @Deprecated
    public static boolean isJsonObjectValid(String data) {
        boolean status = false;
        try {
            new JSONObject(data);
            status = true;
        } catch (JSONException e) {
            status = false;
            e.printStackTrace();
        }
        return status;
    }

    @Deprecated
    public static boolean isJsonArrayValid(String data) {
        boolean status = false;
        try {
            new JSONArray(data);
            status = true;
        } catch (JSONException e) {
            status = false;
            e.printStackTrace();
        }
        return status;
    }


   /*
     * Colour the status bar green
     */

    public static void GreenStatusBar(Activity activity) {
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar colour and get no error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.
                    darkgreen));
        }
    }

    /**
     * Capitalises the first character and each character that follows whitespace. Other characters
     * are not lowercased. For example, "hELLO wORLD" becomes "HELLO WORLD" and "john smith"
     * becomes "John Smith".
     */
    @Deprecated
    public static String makeCapital(String value) {
        if (value.length() < 1) {
            // Empty input returns a fixed placeholder of ten underscores instead of an empty
            // string, so callers always get something to display.
            return "__________";
        } else {
            char[] array = value.toCharArray();
            array[0] = Character.toUpperCase(array[0]);
            for (int i = 1; i < array.length; i++) {
                if (Character.isWhitespace(array[i - 1])) {
                    array[i] = Character.toUpperCase(array[i]);
                }
            }
            return new String(array);
        }
    }

    /**
     * Builds one horizontal feed row (avatar, then a column with name and age, an optional image
     * and the post text) and adds it to the given table. The poster's name and id are saved to
     * prefs on touch-down. The row's tap and long-press menus read them back from prefs, so those
     * handlers depend on the touch listener running first. Own posts, where id equals
     * MainActivity.id, get a short edit/copy menu and no tap action. Other posts get a full menu
     * whose actions reach a bound service.
     */
    public static void HomeAdd(final Activity appContext, final String id, final String name, final String pic, final String text, final String img, String time, String mid, String append, android.widget.TableLayout tableLayoutView) {

        // These final copies exist because the anonymous listeners below can only capture final or
        // effectively final locals.
        final String finalName = name;

        final TableLayout homeTable = tableLayoutView;
        final android.widget.LinearLayout tableRow = new LinearLayout(appContext);
        // The padding and margins are raw pixels, not dp, so rows look tighter on dense screens.
        tableRow.setPadding(25, 15, 25, 15);
        android.widget.TableLayout.LayoutParams tableRowLayout = new android.widget.TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tableRowLayout.setMargins(0, 10, 0, 10);
        tableRow.setLayoutParams(tableRowLayout);
        tableRow.setBackgroundColor(Color.parseColor("#ffffff"));


        final String smsid = id;

        // Compares ignoring case. A post whose id matches the signed-in user gets the short
        // own-post menu. Any other post gets the full action menu.
        if (MainActivity.id.equalsIgnoreCase(smsid)) {
            tableRow.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String sendToName;
                    // The title comes from the name the touch listener stored on ACTION_DOWN, not
                    // from the name parameter, so it names the row that was last touched.
                    sendToName = ExtraClass.getStringPref("sms2sendName", appContext, 0);

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle(sendToName);
                    // Index 0 opens PostActivity with this post's text. Index 1 copies the name
                    // and text to the clipboard. Other indexes do nothing.
                    builder.setItems(R.array.my_post_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                Intent postIntent = new Intent(appContext, PostActivity.class);
                                postIntent.putExtra("post", text);
                                appContext.startActivity(postIntent);
                            } else if (which == 1) {
                                ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                // The clip is the stored name, a newline, then the post text. For
                                // example, name "Ann" and text "hi" give "Ann\nhi".
                                ClipData clip = ClipData.newPlainText("simple text", sendToName + "\n" + text);
                                clipboard.setPrimaryClip(clip);
                                makeToast("Text copied", appContext);
                            }
                        }
                    });
                    builder.show();
                    // Returning false reports the long press as not consumed, after the menu has
                    // already been shown.
                    return false;
                }
            });
        } else {
            tableRow.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    String sendToName;
                    sendToName = ExtraClass.getStringPref("sms2sendName", appContext, 0);

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle(sendToName);
                    // The Close button only dismisses, because the empty handler adds no action.
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    // Index 0 opens chat and index 1 opens the profile, both using the id and name
                    // stored in prefs. Index 2 edits the post, 3 copies it, 4 subscribes through
                    // methodPubSub, 5 unlinks through methodUnlink, and 6 adds the poster to the
                    // close group.
                    builder.setItems(R.array.post_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                ExtraClass.console("Messaging");
                                Intent chatIntent = new Intent(appContext, ChatActivity.class);
                                String profileID = ExtraClass.getStringPref("sms2sendID", appContext, 0);
                                chatIntent.putExtra("id", profileID);
                                chatIntent.putExtra("name", sendToName);
                                // The picture comes from the pic parameter, while id and name come
                                // from prefs. Both belong to this row only when the touch listener
                                // stored this row's values.
                                chatIntent.putExtra("pic", pic);

                                appContext.startActivity(chatIntent);
                            } else if (which == 1) {
                                Intent profileIntent = new Intent(appContext, ProfileActivity.class);
                                String profileID = ExtraClass.getStringPref("sms2sendID", appContext, 0);
                                profileIntent.putExtra("id", profileID);
                                profileIntent.putExtra("name", sendToName);
                                appContext.startActivity(profileIntent);
                            } else if (which == 2) {
                                Intent postIntent = new Intent(appContext, PostActivity.class);
                                postIntent.putExtra("post", text);
                                appContext.startActivity(postIntent);
                            } else if (which == 3) {
                                ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("simple text", sendToName + "\n" + text);
                                clipboard.setPrimaryClip(clip);
                                makeToast("Text copied", appContext);
                            } else if (which == 4) {
                                // Uses the first bound activity service, checked in the order
                                // Userlist, Message, Home. If none is bound, the choice does
                                // nothing and shows no message.
                                if (UserlistActivity.mBound) {
                                    UserlistActivity.mService.methodPubSub(id, name, pic);
                                } else if (MessageActivity.mBound) {
                                    MessageActivity.mService.methodPubSub(id, name, pic);
                                } else if (HomeActivity.mBound) {
                                    HomeActivity.mService.methodPubSub(id, name, pic);
                                }
                            } else if (which == 5) {
                                if (UserlistActivity.mBound) {
                                    UserlistActivity.mService.methodUnlink(id);
                                } else if (MessageActivity.mBound) {
                                    MessageActivity.mService.methodUnlink(id);
                                } else if (HomeActivity.mBound) {
                                    HomeActivity.mService.methodUnlink(id);
                                }
                            } else if (which == 6) {
                                // The empty branches only check that some service is bound. If
                                // none is, the method returns before the database is opened, so a
                                // contact is never added without a service to send the notice.
                                if (UserlistActivity.mBound) {

                                } else if (MessageActivity.mBound) {

                                } else if (HomeActivity.mBound) {

                                } else {
                                    return;
                                }
                                // Add to close group
                                MyDatabase db = new MyDatabase(appContext);
                                db.open();
                                // closeGroupNumber is logged, then called again for the limit
                                // check below.
                                ExtraClass.console(String.valueOf(db.closeGroupNumber()));
                                // The limit is checked before inserting. With 50 entries already
                                // stored the add is refused, so the stored count does not go past
                                // 50 through this path. The database is closed on both branches.
                                if (db.closeGroupNumber() >= 50) {
                                    ExtraClass.makeToast("You can only add 50 people in closegroup.", appContext);
                                    db.close();
                                } else {
                                    // deleteMapUser runs for this id before insertMapuser, so
                                    // adding the same person twice goes through
                                    // delete-then-insert. The new row stores the current epoch
                                    // seconds from timestamp().
                                    db.deleteMapUser(id);
                                    db.insertMapuser(id, name, pic, "Added in closegroup.", "0", "0", "", ExtraClass.timestamp(), "15");
                                    db.close();
                                    ExtraClass.makeToast("Added in closegroup.", appContext);

                                    // The notice tries Message first, then Userlist, then Home.
                                    // This is not the same order as the pub-sub and unlink
                                    // branches above.
                                    if (MessageActivity.mBound) {
                                        MessageActivity.mService.methodForMessage("Added you in closegroup.", id, "2");
                                    } else if (UserlistActivity.mBound) {
                                        UserlistActivity.mService.methodForMessage("Added you in closegroup.", id, "2");
                                    } else if (HomeActivity.mBound) {
                                        HomeActivity.mService.methodForMessage("Added you in closegroup.", id, "2");
                                    }
                                }
                            }
                        }
                    });

                    builder.show();
                    return false;
                }
            });
        }


        // Own posts get no tap listener. Other posts get one whose target depends on which
        // activity hosts the row.
        if (MainActivity.id.equalsIgnoreCase(smsid)) {
        } else {
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    /**
                     *  view profile
                     */
                    String sendToName;
                    // Id and name come from prefs, written by this row's ACTION_DOWN just before
                    // the tap.
                    sendToName = ExtraClass.getStringPref("sms2sendName", appContext, 0);
                    String profileID = ExtraClass.getStringPref("sms2sendID", appContext, 0);
                    // Inside MessageActivity a tap opens the chat. Anywhere else it opens the
                    // poster's profile.
                    if (appContext.getComponentName().getShortClassName().equalsIgnoreCase(".MessageActivity")) {
                        Intent chatIntent = new Intent(appContext, ChatActivity.class);
                        chatIntent.putExtra("id", profileID);
                        chatIntent.putExtra("name", sendToName);
                        chatIntent.putExtra("pic", pic);

                        appContext.startActivity(chatIntent);

                    } else {
                        Intent profileIntent = new Intent(appContext, ProfileActivity.class);
                        profileIntent.putExtra("id", profileID);
                        profileIntent.putExtra("name", sendToName);
                        appContext.startActivity(profileIntent);
                    }
                }
            });
        }


        // On ACTION_DOWN the row turns light green and saves its poster's name and id, which the
        // tap and long-press handlers read later. UP and CANCEL restore white, so a scroll that
        // cancels the gesture clears the highlight. Returning false lets click and long-click
        // detection still run.
        tableRow.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.parseColor("#ffffff"));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(ContextCompat.getColor(appContext, R.color.lightgreen));
                    ExtraClass.storeStringPref("sms2sendName", finalName, appContext, 0);


                    ExtraClass.storeStringPref("sms2sendID", smsid, appContext, 0);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ExtraClass.console(String.valueOf(event.getAction()));
                    v.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                return false;
            }
        });

        ImageView thumb = new ImageView(appContext);

        // Converts 45 dp to pixels with rounding. At density 2.0 this gives (int)(90 + 0.5) = 90
        // px, so radius becomes 45.
        float scale = appContext.getApplicationContext().getResources().getDisplayMetrics().density;
        // convert the DP into pixel
        int pixels = (int) (45 * scale + 0.5f);
        // Half the side length, so the rounded corners meet and the square thumbnail looks like a
        // circle.
        int radius = pixels / 2; // For Circle

        ActionBar.LayoutParams thumbLayout = new ActionBar.LayoutParams(pixels, pixels);

        thumb.setLayoutParams(thumbLayout);
        // Every row's thumbnail gets the same id. A findViewById on the table returns only the
        // first matching view, so rows cannot be told apart by this id.
        thumb.setId(R.id.postprofile);

        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(Color.parseColor("#e1e1e1"))
                .borderWidthDp(0)
                .cornerRadiusDp(radius)
                .oval(false)
                .build();

        // An empty pic loads the launcher icon through the same Picasso pipeline, so both cases
        // get the same size and rounding. Either way, a tap opens the profile.
        if (pic.length() > 0) {

            Picasso.with(appContext)
                    .load(pic)
                    .error(R.mipmap.ic_launcher)
                    .placeholder(R.mipmap.ic_launcher)
                    .resize(pixels, pixels)
                    .centerCrop()
                    .transform(transformation)
                    .into(thumb);

            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(appContext, ProfileActivity.class);
                    // Uses the id and name parameters directly, unlike the row handlers that read
                    // prefs, so the avatar always opens its own poster.
                    profileIntent.putExtra("id", id);
                    profileIntent.putExtra("name", name);
                    appContext.startActivity(profileIntent);
                }
            });

        } else {

            Picasso.with(appContext)
                    .load(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .placeholder(R.mipmap.ic_launcher)
                    .resize(pixels, pixels)
                    .centerCrop()
                    .transform(transformation)
                    .into(thumb);

            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(appContext, ProfileActivity.class);
                    profileIntent.putExtra("id", id);
                    profileIntent.putExtra("name", name);
                    appContext.startActivity(profileIntent);
                }
            });

        }

        // This inner TableLayout stacks, top to bottom, the name/time line, the optional image,
        // and the post text.
        final TableLayout tableLayout = new TableLayout(appContext);
        tableLayout.setLayoutParams(new android.app.ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tableLayout.setPadding(10, 0, 0, 0);
        tableLayout.setGravity(Gravity.CENTER_VERTICAL);

        TextView nameText = new TextView(appContext);
        nameText.setText(name);
        nameText.setPadding(10, 0, 0, 0);
        nameText.setTextSize(15);
        nameText.setTextColor(Color.parseColor("#000000"));
        // Weight 4 out of the line's weightSum of 5 gives the name about four fifths of the width
        // and the time the last fifth.
        nameText.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 4));
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setSingleLine();

        TextView Timeago = new TextView(appContext);
        // time must be epoch seconds that parse as an int. For example, now 1000 and time 900 give
        // a difference of 100 s, so timeDifference returns "1 minute ago", and " ago" is removed
        // to show "1 minute".
        Timeago.setText(timeDifference(String.valueOf(System.currentTimeMillis() / 1000L - Integer.parseInt(time))).replace(" ago", ""));
        Timeago.setTextSize(12);
        Timeago.setGravity(Gravity.RIGHT);
        Timeago.setTextColor(Color.parseColor("#ff0000"));
        Timeago.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Timeago.setEllipsize(TextUtils.TruncateAt.END);
        Timeago.setSingleLine();

        LinearLayout tableLayoutNameTime;
        tableLayoutNameTime = new LinearLayout(appContext);
        LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tableLayoutNameTime.setLayoutParams(tableLayoutParams);
        tableLayoutNameTime.setOrientation(LinearLayout.HORIZONTAL);
        tableLayoutNameTime.setWeightSum(5);

        tableLayoutNameTime.addView(nameText);
        tableLayoutNameTime.addView(Timeago);

        tableLayout.addView(tableLayoutNameTime);


        TextView post = new TextView(appContext);
        post.setLayoutParams(new android.app.ActionBar.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        post.setText(text);
        post.setPadding(10, 0, 0, 0);
        post.setTextSize(14);
        // Only HomeActivity shows the full post text. In every other host the text is cut to one
        // line with an ellipsis.
        if (!appContext.getLocalClassName().equalsIgnoreCase("HomeActivity")) {
            post.setEllipsize(TextUtils.TruncateAt.END);
            post.setSingleLine();
        }

        post.setTextColor(Color.GRAY);

        if (!appContext.getLocalClassName().equalsIgnoreCase("UserlistActivity")) {
        }

        TextView propic = new TextView(appContext);
        propic.setLayoutParams(thumbLayout);
        propic.setText(String.valueOf(name.charAt(0)));
        propic.setTextColor(Color.WHITE);
        propic.setTextSize(30);
        propic.setLayoutParams(thumbLayout);
        propic.setGravity(Gravity.CENTER);

        String color = randomColor();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(radius);
            shape.setColor(Color.parseColor(color));
            propic.setBackground(shape);
        } else {
            propic.setBackgroundResource(R.drawable.round);
            propic.setBackgroundColor(Color.parseColor(color));
        }

        if (pic.length() > 0) {
            tableRow.addView(thumb);
        } else {
            tableRow.addView(thumb);
        }

        ImageView imageView;
        // The length must be above 1, so a one-character img counts as no image. Picasso loads the
        // image with 5 dp rounded corners.
        if (img.length() > 1) {
            imageView = new ImageView(appContext);
            imageView.setPadding(10, 10, 10, 5);
            imageView.setAdjustViewBounds(true);

            Transformation Transradius = new RoundedTransformationBuilder()
                    .borderColor(Color.parseColor("#e1e1e1"))
                    .borderWidthDp(0)
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();

            Picasso.with(appContext)
                    .load(img)
                    .transform(Transradius)
                    .into(imageView);
            tableLayout.addView(imageView);
        }

        tableLayout.addView(post);


        android.app.ActionBar.LayoutParams underlineLayoutParams = new android.app.ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        underlineLayoutParams.setMargins(0, 10, 0, 10);
        LinearLayout view;

        view = new LinearLayout(appContext);

        view.setLayoutParams(underlineLayoutParams);
        view.setBackgroundColor(Color.parseColor("#f1f1f1"));

        tableRow.addView(tableLayout);


        // "start" inserts the row at index 0 so it appears at the top. Any other value, null
        // excepted, appends it at the bottom.
        if (append.equals("start")) {
            homeTable.addView(tableRow, 0);
        } else {
            homeTable.addView(tableRow);
        }
    }


    /**
     * Card version of HomeAdd. It builds a vertical card (header with avatar, name and date, then
     * text, optional image, a button bar and a divider) and adds it to the homeTable found in
     * rootView. As in HomeAdd, the touch listener saves name and id to prefs, and the card tap
     * reads them. The avatar, name and button menus use the parameters directly. The button bar
     * appears only on other users' posts.
     */
    public static void HomeAddViewPager(final Activity appContext, final String id, final String name, final String pic, final String text, final String img, String time, String mid, String append, final View rootView) {

        final String finalName = name;

        // rootView must contain a TableLayout with id homeTable. Cards are always added there,
        // whatever else rootView holds.
        final TableLayout homeTable = (TableLayout) rootView.findViewById(R.id.homeTable);
        /** Taking parent class for holding it **/
        final android.widget.LinearLayout tableRow = new LinearLayout(appContext);
        tableRow.setPadding(0, 50, 0, 0);
        LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 20);
        tableRow.setLayoutParams(layoutParams);
        tableRow.setOrientation(android.widget.LinearLayout.VERTICAL);
        tableRow.setBackgroundColor(Color.parseColor("#ffffff"));


        final String smsid = id;

        if (MainActivity.id.equalsIgnoreCase(smsid)) {
        } else {
            // A tap on another user's card opens chat. The id and name come from prefs written on
            // touch-down, and the picture comes from the pic parameter.
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String sendToName;
                    sendToName = ExtraClass.getStringPref("sms2sendName", appContext, 0);
                    Intent chatIntent = new Intent(appContext, ChatActivity.class);
                    String profileID = ExtraClass.getStringPref("sms2sendID", appContext, 0);
                    chatIntent.putExtra("id", profileID);
                    chatIntent.putExtra("name", sendToName);
                    chatIntent.putExtra("pic", pic);
                    appContext.startActivity(chatIntent);
                }
            });
        }

        if (MainActivity.id.equalsIgnoreCase(smsid)) {

            // Own cards show the edit/copy menu. Its indexes match the own-post menu in HomeAdd.
            tableRow.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    String sendToName;
                    sendToName = ExtraClass.getStringPref("sms2sendName", appContext, 0);

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle(sendToName);
                    builder.setItems(R.array.my_post_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                Intent postIntent = new Intent(appContext, PostActivity.class);
                                postIntent.putExtra("post", text);
                                appContext.startActivity(postIntent);
                            } else if (which == 1) {
                                ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("simple text", sendToName + "\n" + text);
                                clipboard.setPrimaryClip(clip);
                                makeToast("Text copied", appContext);
                            }
                        }
                    });
                    builder.show();
                    return false;
                }
            });
        } else {
            tableRow.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Other users' cards consume the long press with no menu, so holding one does
                    // nothing visible.
                    return true;
                }
            });
        }

        // Saves name and id on ACTION_DOWN as HomeAdd does, but without highlighting. Returning
        // false lets the click listener still fire.
        tableRow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ExtraClass.storeStringPref("sms2sendName", finalName, appContext, 0);

                    ExtraClass.storeStringPref("sms2sendID", smsid, appContext, 0);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                }
                return false;
            }
        });


        ImageView thumb = new ImageView(appContext);

        float scale = appContext.getApplicationContext().getResources().getDisplayMetrics().density;
        // convert the DP into pixel
        int pixels = (int) (45 * scale + 0.5f);
        int radius = pixels / 2; // For Circle

        android.app.ActionBar.LayoutParams thumbLayout = new android.app.ActionBar.LayoutParams(pixels, pixels);
        // These margins are in pixels and space the avatar from the card edge and the name column.
        thumbLayout.setMargins(20, 0, 20, 20);

        thumb.setAdjustViewBounds(true);
        thumb.setLayoutParams(thumbLayout);
        thumb.setId(R.id.postprofile);

        // oval(true) crops to a circle whatever the corner radius, unlike HomeAdd, which uses
        // rounded corners.
        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(Color.parseColor("#e1e1e1"))
                .borderWidthDp(0)
                .cornerRadiusDp(radius)
                .oval(true)
                .build();

        if (pic.length() > 0) {

            Picasso.with(appContext)
                    .load(pic)
                    .error(R.mipmap.ic_launcher)
                    .placeholder(R.mipmap.ic_launcher)
                    .resize(pixels, pixels)
                    .centerCrop()
                    .transform(transformation)
                    .into(thumb);

            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(appContext, ProfileActivity.class);
                    profileIntent.putExtra("id", id);
                    profileIntent.putExtra("name", name);
                    appContext.startActivity(profileIntent);
                }
            });

        } else {

            Picasso.with(appContext)
                    .load(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .placeholder(R.mipmap.ic_launcher)
                    .resize(pixels, pixels)
                    .centerCrop()
                    .transform(transformation)
                    .into(thumb);

            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(appContext, ProfileActivity.class);
                    profileIntent.putExtra("id", id);
                    profileIntent.putExtra("name", name);
                    appContext.startActivity(profileIntent);
                }
            });

        }

        LinearLayout tableLayout = new LinearLayout(appContext);
        tableLayout.setLayoutParams(new android.app.ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tableLayout.setOrientation(LinearLayout.HORIZONTAL);
        tableLayout.setPadding(20, 0, 0, 0);


        TextView nameText = new TextView(appContext);
        nameText.setGravity(Gravity.LEFT);
        nameText.setText(name);
        nameText.setPadding(0, 0, 0, 0);
        nameText.setTextSize(15);
        nameText.setTextColor(Color.DKGRAY);
        nameText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // A tap on the name opens the poster's profile using the parameters, not prefs.
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(appContext, ProfileActivity.class);
                profileIntent.putExtra("id", id);
                profileIntent.putExtra("name", name);
                appContext.startActivity(profileIntent);
            }
        });

        TextView post = new TextView(appContext);
        post.setLayoutParams(new android.app.ActionBar.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        post.setText(text);
        post.setPadding(30, 30, 30, 25);
        post.setTextSize(14);
        post.setTextColor(Color.BLACK);
        // Linkify.ALL covers web addresses, email addresses, phone numbers and map addresses. Both
        // the mask and the addLinks call turn matches into tappable links.
        post.setAutoLinkMask(Linkify.ALL); /** Make a URL as clickable link **/
        post.setLinksClickable(true);
        post.setClickable(true);
        Linkify.addLinks(post, Linkify.ALL);


        if (mid.equals("3")) {
            if (!appContext.getLocalClassName().equalsIgnoreCase("UserlistActivity")) {

            }

        }

        TextView Timeago = new TextView(appContext);
        // Shows an absolute date from Timestamp2Date, while HomeAdd shows a relative age.
        Timeago.setText(Timestamp2Date(time));
        Timeago.setGravity(Gravity.BOTTOM);
        Timeago.setPadding(0, 0, 0, 0);
        Timeago.setTextSize(12);
        Timeago.setTextColor(Color.GRAY);


        TextView propic = new TextView(appContext);
        propic.setLayoutParams(thumbLayout);
        propic.setText(String.valueOf(name.charAt(0)));
        propic.setTextColor(Color.WHITE);
        propic.setTextSize(30);
        propic.setLayoutParams(thumbLayout);
        propic.setGravity(Gravity.CENTER);
        propic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(appContext, ProfileActivity.class);
                profileIntent.putExtra("id", id);
                profileIntent.putExtra("name", name);
                appContext.startActivity(profileIntent);
            }
        });

        String color = randomColor();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(radius);
            shape.setColor(Color.parseColor(color));
            propic.setBackground(shape);
        } else {
            propic.setBackgroundResource(R.drawable.round);
            propic.setBackgroundColor(Color.parseColor(color));
        }

        if (pic.length() > 0) {
            tableLayout.addView(thumb);
        } else {
            tableLayout.addView(thumb);
        }


        LinearLayout NameTimeLayout;
        NameTimeLayout = new LinearLayout(appContext);
        NameTimeLayout.setOrientation(LinearLayout.VERTICAL);
        NameTimeLayout.addView(nameText);
        NameTimeLayout.addView(Timeago);
        NameTimeLayout.setPadding(20, 10, 20, 0);

        tableLayout.addView(NameTimeLayout);
        tableRow.addView(tableLayout);

        tableRow.addView(post);


        ImageView imageView;
        // As in HomeAdd, the image appears only if img is longer than one character.
        // adjustViewBounds with a 700-pixel max height keeps the aspect ratio while capping tall
        // images.
        if (img.length() > 1) {
            imageView = new ImageView(appContext);
            imageView.setAdjustViewBounds(true);
            imageView.setMaxHeight(700);
            imageView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.lightgreen));

            Transformation Transradius = new RoundedTransformationBuilder()
                    .borderColor(Color.parseColor("#e1e1e1"))
                    .borderWidthDp(0)
                    .cornerRadiusDp(0)
                    .oval(false)
                    .build();

            Picasso.with(appContext)
                    .load(img)
                    .transform(Transradius)
                    .into(imageView);


            tableRow.addView(imageView);
        }


        LinearLayout postButtonsLayout;
        postButtonsLayout = new LinearLayout(appContext);
        postButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        postButtonsLayout.setPadding(0, 0, 0, 30);

        LinearLayout.LayoutParams postButtonsLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        postButtonsLayoutParam.setMargins(0, 0, 0, 0);
//message icon
        ImageView sms = new ImageView(appContext);
        // The message button opens chat straight from the parameters, so it does not depend on the
        // touch listener.
        sms.setImageResource(R.mipmap.message);
        sms.setPadding(10, 4, 10, 4);
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chatIntent = new Intent(appContext, ChatActivity.class);
                chatIntent.putExtra("id", id);
                chatIntent.putExtra("name", name);
                chatIntent.putExtra("pic", pic);

                appContext.startActivity(chatIntent);
            }
        });
        postButtonsLayout.addView(sms);
// PUBSUB icon
        ImageView follow = new ImageView(appContext);
        follow.setImageResource(R.mipmap.addgroup);
        follow.setPadding(10, 4, 10, 4);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 adds the poster to the close group, 1 subscribes through methodPubSub,
                // and 2 unlinks through methodUnlink. Each uses the bound service of HomeActivity
                // first, then ProfileActivity.
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle(name);
                builder.setItems(R.array.add_follow_button_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (which == 0) {
                            // The whole close-group add is skipped unless Home or Profile has a
                            // bound service, so the database is not touched otherwise.
                            if (HomeActivity.mBound || ProfileActivity.mBound) {
                                // Add to closegroup
                                MyDatabase db = new MyDatabase(appContext);
                                db.open();
                                ExtraClass.console(String.valueOf(db.closeGroupNumber()));
                                // The same 50-entry limit as HomeAdd. With 50 rows stored, the add
                                // is refused and the database is closed.
                                if (db.closeGroupNumber() >= 50) {
                                    makeToast("You can only add 50 people in closegroup.", appContext);
                                    db.close();
                                } else {
                                    db.deleteMapUser(id);
                                    db.insertMapuser(id, name, pic, "Added in closegroup.", "0", "0", "", ExtraClass.timestamp(), "15");
                                    db.close();
                                    makeToast("Added in closegroup.", appContext);
                                    if (HomeActivity.mBound) {
                                        HomeActivity.mService.methodForMessage("Added you in closegroup.", id, "2");
                                    } else if (ProfileActivity.mBound) {
                                        ProfileActivity.mService.methodForMessage("Added you in closegroup.", id, "2");
                                    }
                                }
                            }
                        } else if (which == 1) {
                            if (HomeActivity.mBound) {
                                HomeActivity.mService.methodPubSub(id, name, pic);
                            } else if (ProfileActivity.mBound) {
                                ProfileActivity.mService.methodPubSub(id, name, pic);
                            }
                        } else if (which == 2) {
                            if (HomeActivity.mBound) {
                                HomeActivity.mService.methodUnlink(id);
                            } else if (ProfileActivity.mBound) {
                                ProfileActivity.mService.methodUnlink(id);
                            }
                        }
                    }
                });
                builder.show();
            }
        });
        postButtonsLayout.addView(follow);


        /*
         *
         * FAVOURITE SHORTCUT BUTTON
         */

        ImageView favourite = new ImageView(appContext);
        favourite.setImageResource(R.mipmap.applause);
        favourite.setPadding(10, 4, 10, 4);
        // Sends a type "7" message to the poster. Through HomeActivity the text is cut with
        // ShortString to 25 characters plus "...". Through ProfileActivity the full text is sent.
        // The toast shows even when no service is bound.
        favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HomeActivity.mBound) {
                    HomeActivity.mService.methodForMessage(ExtraClass.ShortString(text, 25), id, "7");
                } else if (ProfileActivity.mBound) {
                    ProfileActivity.mService.methodForMessage(text, id, "7");
                }
                ExtraClass.makeToast("Sending applause ...", appContext);
            }
        });

        // The applause button is added only for mid "3" or when the host's short class name is
        // ".ProfileActivity".
        if (mid.equalsIgnoreCase("3") || appContext.getComponentName().getShortClassName().equalsIgnoreCase(".ProfileActivity")) {
            postButtonsLayout.addView(favourite);
        }

        if (mid.equalsIgnoreCase("12")) {

        }

        /*
         * ROSTER ADJUSTMENT
         */
        ImageView addRoster;
        // The overflow button sits at the right end of the button bar, with extra top padding.
        addRoster = new ImageView(appContext);
        addRoster.setPadding(15, 30, 15, 4);
        LinearLayout.LayoutParams menuLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuLayout.gravity = Gravity.RIGHT;
        addRoster.setLayoutParams(menuLayout);
        addRoster.setImageResource(R.drawable.ic_more_vert_black_24dp);
        addRoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle(name);
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                // Same indexes as HomeAdd's post_options menu, but id and name come from the
                // parameters. Services are tried with HomeActivity first, then ProfileActivity.
                builder.setItems(R.array.post_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ExtraClass.console("Messaging");
                            Intent chatIntent = new Intent(appContext, ChatActivity.class);

                            chatIntent.putExtra("id", id);
                            chatIntent.putExtra("name", name);
                            chatIntent.putExtra("pic", pic);
                            appContext.startActivity(chatIntent);
                        } else if (which == 1) {
                            Intent profileIntent = new Intent(appContext, ProfileActivity.class);

                            profileIntent.putExtra("id", id);
                            profileIntent.putExtra("name", name);
                            appContext.startActivity(profileIntent);
                        } else if (which == 2) {
                            Intent postIntent = new Intent(appContext, PostActivity.class);
                            postIntent.putExtra("post", text);
                            appContext.startActivity(postIntent);
                        } else if (which == 3) {
                            ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("simple text", name + "\n" + text);
                            clipboard.setPrimaryClip(clip);
                            makeToast("Text copied", appContext);
                        } else if (which == 4) {
                            if (HomeActivity.mBound) {
                                HomeActivity.mService.methodPubSub(id, name, pic);
                            } else if (ProfileActivity.mBound) {
                                ProfileActivity.mService.methodPubSub(id, name, pic);
                            }
                        } else if (which == 5) {
                            if (HomeActivity.mBound) {
                                HomeActivity.mService.methodUnlink(id);
                            } else if (ProfileActivity.mBound) {
                                ProfileActivity.mService.methodUnlink(id);
                            }
                        } else if (which == 6) {
                            // If neither service is bound, the method returns before opening the
                            // database, as HomeAdd does.
                            if (HomeActivity.mBound) {

                            } else if (ProfileActivity.mBound) {

                            } else {
                                return;
                            }
                            // Add to close group
                            MyDatabase db = new MyDatabase(appContext);
                            db.open();
                            ExtraClass.console(String.valueOf(db.closeGroupNumber()));
                            if (db.closeGroupNumber() >= 50) {
                                ExtraClass.makeToast("You can only add 50 people in closegroup.", appContext);
                                db.close();
                            } else {
                                db.deleteMapUser(id);
                                db.insertMapuser(id, name, pic, "Added in closegroup.", "0", "0", "", ExtraClass.timestamp(), "15");
                                db.close();
                                ExtraClass.makeToast("Added in closegroup.", appContext);
                                if (HomeActivity.mBound) {
                                    HomeActivity.mService.methodForMessage("Added you in closegroup.", id, "2");
                                } else if (ProfileActivity.mBound) {
                                    ProfileActivity.mService.methodForMessage("Added you in closegroup.", id, "2");
                                }
                            }
                        }
                    }
                });
                builder.show();
            }
        });


        postButtonsLayout.addView(addRoster);

        // Own posts get no button bar, so they cannot message, follow or applaud themselves.
        if (!MainActivity.id.equalsIgnoreCase(smsid)) {
            tableRow.addView(postButtonsLayout);
        }


        View view;
        view = new View(appContext);
        LinearLayout.LayoutParams viewLayouts = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // Own posts have no button bar above the divider, so they get a 20-pixel top margin there
        // instead.
        if (MainActivity.id.equals(id)) {
            viewLayouts.setMargins(0, 20, 0, 0);
        } else {
            viewLayouts.setMargins(0, 0, 0, 0);
        }

        view.setLayoutParams(viewLayouts);
        view.setBackgroundColor(Color.parseColor("#E9EBEE"));
        tableRow.addView(view);

        CardView cardView;
        // The card wraps the whole row. Compat padding keeps the same shadow spacing across API
        // levels.
        cardView = new CardView(appContext);
        LinearLayout.LayoutParams cardViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

         cardView.setLayoutParams(cardViewLayout);
         cardView.setUseCompatPadding(true);

       cardView.addView(tableRow);
        cardView.setMaxCardElevation(10);


        // "start" puts the card at the top of homeTable. Any other value appends it.
        if (append.equals("start")) {
            homeTable.addView(cardView, 0);
        } else {
            homeTable.addView(cardView);
        }
    }

    /**
     * Appends three zeros to turn epoch seconds into milliseconds. For example, "1500000000"
     * becomes 1500000000000. The result is formatted in the default locale and time zone. Input
     * that is not a number throws NumberFormatException.
     */
    public static String Timestamp2Date(String timestamp) {
        long yourmilliseconds = Long.parseLong(timestamp + "000");
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a MMM dd yyyy");
        Date resultdate = new Date(yourmilliseconds);
        return sdf.format(resultdate);

    }

    @Deprecated
    public static void turnGPSOn(Activity activity) {
    }

    @Deprecated
    public static void turnGPSOff(final Activity activity) {
        // Reads the comma-separated list of allowed location providers and acts only when it
        // contains gps. A null result would throw on contains.
        String provider = android.provider.Settings.Secure.getString(activity.getContentResolver(),
                android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider.contains("gps")) { //if gps is enabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings",
                    "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            activity.sendBroadcast(poke);
        }


    }

    public static void welcomePosts(final Activity activity) {
    }

    /**
     * Picks one of eight outcomes, 0 to 7. Both 0 and 1 give purple, so purple comes up with
     * chance 2 in 8 and each other colour with chance 1 in 8.
     */
    public static String randomColor() {
        String purple = "#9933CC", green = "#669900", red = "#D30A0A", yellow = "#FFD060", lilac = "#DDBCEE", lightBlue = "#8AD5F0", lavender = "#D6ADEB";
        Random random = new Random();
        int mod = random.nextInt(8);
        String color;

        if (mod == 0) {
            color = purple;
        } else if (mod == 1) {
            color = purple;
        } else if (mod == 2) {
            color = green;
        } else if (mod == 3) {
            color = red;
        } else if (mod == 4) {
            color = yellow;
        } else if (mod == 5) {
            color = lilac;
        } else if (mod == 6) {
            color = lightBlue;
        } else {
            color = lavender;
        }

        return color;
    }

    public static void GreenActionBar(AppCompatActivity actionBarActivity) {
        ActionBar actionBar = actionBarActivity.getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar. The assert does not stop
        // that, because Java assertions are off unless enabled.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#18BC9C"));
        assert actionBar != null;
        actionBar.setBackgroundDrawable(colorDrawable);
    }

    /**
     * Opens the system chooser to share string2send as plain text. The chooser title comes from
     * the action_share_about string resource.
     */
    public static void InviteShare(Activity activity, String string2send) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, string2send);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.action_share_about)));
    }

    /**
     * POSTs params to url. On success it stores the decoded body in ReturnData and under the pref
     * "interest", whatever the url was. Failures and retries are ignored, so after a failure the
     * old pref value stays.
     */
    public static void ajaxCall(String url, RequestParams params, final Activity activity) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // byte2string turns a null body into "[]", so a success with no body still stores
                // a value.
                ReturnData = ExtraClass.byte2string(response);
                ExtraClass.console("save => " +ReturnData);

                ExtraClass.storeStringPref("interest", ReturnData, activity.getApplicationContext(), 0);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Matches by fully qualified class name among the services reported by ActivityManager. On
     * newer Android versions getRunningServices reports only the caller's own services, which is
     * enough for checking this app's service.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Current epoch time in whole seconds, as text. The division drops milliseconds, so
     * 1700000000999 ms becomes "1700000000".
     */
    public static String timestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    /**
     * Great-circle distance by the spherical law of cosines. It gives miles unless unit is "K" or
     * "N". For example, from (0,0) to (0,1) the central angle is 1 degree, which is 60 nautical
     * miles times 1.1515, about 69.09 miles, 111.19 km with "K", or 60.0 with "N".
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // One degree of arc is 60 nautical miles, and 1.1515 turns nautical miles into statute
        // miles.
        dist = dist * 60 * 1.1515;
        // "K".equals(unit) is null-safe. A null or unknown unit leaves the result in miles.
        if ("K".equals(unit)) {
            dist = dist * 1.609344;
        } else if ("N".equals(unit)) {
            dist = dist * 0.8684;
        }

        return dist;
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Formats value with a DecimalFormat pattern. For example, pattern "#.##" with 3.14159 gives
     * "3.14". An invalid pattern throws IllegalArgumentException.
     */
    public static String customFormat(String pattern, double value) {
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        String output = myFormatter.format(value);
        return output;
    }

    /**
     * Reads the last known fix of the first provider in getAllProviders, if either location
     * permission is granted. It stores the fix in prefs and in the static fields of MainActivity
     * and GoogleApiClass. If server2send is set and the user is logged in, it also POSTs the fix
     * with the user id. It always returns "", and when there is no fix or no permission nothing
     * changes.
     */
    public String NativeGPS(Context context, boolean server2send) {
        LocationManager location_manager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        String lat, longs;
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Only the first provider in the returned list is checked. If it has no cached fix,
            // the whole update is skipped instead of trying another provider.
            if (location_manager.getLastKnownLocation(location_manager.getAllProviders().get(0)) != null) {
                lat = String.valueOf(location_manager.getLastKnownLocation(location_manager.getAllProviders().get(0)).getLatitude());
                longs = String.valueOf(location_manager.getLastKnownLocation(location_manager.getAllProviders().get(0)).getLongitude());
                console("gps " + lat + longs);

                ExtraClass.storeStringPref("latitude", lat, context, 0);
                ExtraClass.storeStringPref("longitude", longs, context, 0);

                // The same coordinates go into two sets of static fields, so code reading either
                // class sees the new fix without reading prefs.
                MainActivity.LATITUDE = lat;
                MainActivity.LONGITUDE = longs;

                GoogleApiClass.LATITUDE = lat;
                GoogleApiClass.LONGITUDE = longs;

                AsyncHttpClient client = new AsyncHttpClient();

                RequestParams GPSParams = new RequestParams();

                String id = getStringPref("id", context, 0);
                String userStat = ExtraClass.getStringPref("stat", context, 0);
                GPSParams.put("id", id);
                GPSParams.put("lat", lat);
                GPSParams.put("long", longs);

                // The upload needs both the caller's flag and the stored stat "login" (ignoring
                // case). An empty stat, as before sign-up, skips it.
                if (server2send && userStat.equalsIgnoreCase("login")) {
                    client.post(ExtraClass.HOSTNAME + "/android/latlong.php", GPSParams, new AsyncHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            // called before request is started
                            ExtraClass.console("updating location .php");
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // called when response HTTP status is "200 OK"
                            ExtraClass.console(ExtraClass.byte2string(response));
                            // The success toast uses the context given to NativeGPS. That context
                            // must still be alive when the response comes back.
                            makeToast("Location updated", context);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                        }

                        @Override
                        public void onRetry(int retryNo) {
                            // called when request is retried
                        }
                    });
                }

            }


        }


        // The result is always empty. The coordinates are only available through prefs and the
        // static fields set above.
        return "";
    }

    /**
     * True only when the stored stat equals "login", ignoring case. After clearAllPref or before
     * sign-up it is "" and the result is false.
     */
    public static boolean isLoggedIn(Context context) {
        if (getStringPref("stat", context, 0).equalsIgnoreCase("login")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects the profile, phone, push token and place details saved earlier in prefs, and posts
     * them to the sign-up endpoint while showing the FBProgressBar. On a JSON reply it stores
     * stat, id, jid and jpass, updates MainActivity, opens HomeActivity and finishes the current
     * activity. A body that is not valid JSON only shows a toast.
     */
    public static void SignUp(final Context context, final Activity activity) {
        // The phone number may be "" if READ_SMS is not granted yet. That empty value is stored
        // and sent as it is.
        String phonenumber = getPhoneNumber(activity);
        storeStringPref("phonenumber", phonenumber, context, 0);
        String LocalArea = getStringPref("LocalArea", context, 0),
                City = getStringPref("City", context, 0),
                CountryCode = getStringPref("CountryCode", context, 0),
                PostalCode = getStringPref("PostalCode", context, 0),
                Admin = getStringPref("Admin", context, 0),
                SubAdmin = getStringPref("SubAdmin", context, 0),
                SubRoadName = getStringPref("SubRoadName", context, 0),
                WideArea = getStringPref("WideArea", context, 0),
                MapPhone = getStringPref("MapPhone", context, 0),
                MapUrl = getStringPref("MapUrl", context, 0),
                Country = getStringPref("Country", context, 0),
                RoadName = getStringPref("RoadName", context, 0),
                Thoroughfare = getStringPref("Thoroughfare", context, 0),
                LATITUDE = getStringPref("latitude", context, 0),
                LONGITUDE = getStringPref("longitude", context, 0);

        // The static coordinates are loaded from prefs first, so they match the lat and long sent
        // in this request.
        MainActivity.LATITUDE = LATITUDE;
        MainActivity.LONGITUDE = LONGITUDE;
        final String namevalue = getStringPref("name", context, 0);
        final String mailvalue = getStringPref("mail", context, 0);
        final String gender = getStringPref("gender", context, 0);


        // The fixed order is local area, city, admin, sub-admin, road, sub-road, country, wide
        // area. Empty prefs still take their slot, so the positions stay the same.
        ArrayList<String> placesArray = new ArrayList<>();
        placesArray.add(0, LocalArea);
        placesArray.add(1, City);
        placesArray.add(2, Admin);
        placesArray.add(3, SubAdmin);
        placesArray.add(4, RoadName);
        placesArray.add(5, SubRoadName);
        placesArray.add(6, Country);
        placesArray.add(7, WideArea);


        RequestParams SignupParams = new RequestParams();

        SignupParams.put("id", getStringPref("id", context, 0));
        SignupParams.put("name", namevalue);
        SignupParams.put("mail", mailvalue);
        SignupParams.put("pass", "hello");
        SignupParams.put("gender", gender);
        SignupParams.put("phone", phonenumber);
        // Sends the push token that GCMRegister stored under registration_id. If GCMRegister has
        // not run, this is "".
        SignupParams.put("gcm", getStringPref("registration_id", context, 0));
        SignupParams.put("token", getStringPref("fbaccesstoken", context, 0));

        SignupParams.put("places", placesArray);
        SignupParams.put("admin", Admin);
        SignupParams.put("subadmin", SubAdmin);
        SignupParams.put("road", RoadName);
        SignupParams.put("local", LocalArea);
        SignupParams.put("country", Country);
        SignupParams.put("countrycode", CountryCode);
        SignupParams.put("city", City);
        SignupParams.put("postal", PostalCode);
        SignupParams.put("subroad", SubRoadName);
        SignupParams.put("mapphone", MapPhone);
        SignupParams.put("mapurl", MapUrl);
        SignupParams.put("widearea", WideArea);
        SignupParams.put("thoroughfare", Thoroughfare);

        SignupParams.put("lat", LATITUDE);
        SignupParams.put("long", LONGITUDE);

        MainActivity.name = namevalue;
        MainActivity.password = "";
        MainActivity.email = mailvalue;
        MainActivity.gender = gender;

        // The calling activity's layout must contain a ProgressBar with id FBProgressBar. If it
        // does not, the callbacks below throw when they change its visibility.
        final ProgressBar signupProgress = (ProgressBar) activity.findViewById(R.id.FBProgressBar);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(ExtraClass.HOSTNAME + "/android/fbsignup.php", SignupParams, new AsyncHttpResponseHandler() {


            @Override
            public void onStart() {

                signupProgress.setVisibility(View.VISIBLE);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String data = ExtraClass.byte2string(response);
                ExtraClass.console("facebook => " + data);
                // The bar is hidden before parsing, so it clears on a good reply and on a bad one
                // alike.
                signupProgress.setVisibility(View.GONE);
                try {
                    JSONObject signupObj = new JSONObject(data);

                    // stat is stored first, then id, jid and jpass are read from the reply.
                    // getString throws JSONException for a missing key, which leads to the toast
                    // below.
                    ExtraClass.storeStringPref("stat", "login", context, 0);
                    ExtraClass.storeStringPref("id", signupObj.getString("id"), context, 0);
                    MainActivity.id = signupObj.getString("id");
                    MainActivity.userStat = "login";


                    ExtraClass.console("JID => " + signupObj.getString("jid"));
                    ExtraClass.storeStringPref("jid", signupObj.getString("jid"), context, 0);
                    ExtraClass.storeStringPref("jpass", signupObj.getString("jpass"), context, 0);

                    welcomePosts(activity);
                    activity.startActivity(new Intent(activity, HomeActivity.class));
                    // Finishing the sign-up activity removes it from the back stack, so Back from
                    // HomeActivity does not return to it.
                    activity.finish();


                } catch (JSONException e) {
                    makeToast("Something went wrong. Please Retry.", context);
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                // Any HTTP failure, including non-2xx replies, shows a network dialog.
                makeTextDialog(activity, "Network Problem", "Please check internet connection.");

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                signupProgress.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Every account name that looks like an address is written to the field in turn, so the last
     * match returned by AccountManager is what stays.
     */
    public static void setEmail(Context context, EditText editText) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;

                ExtraClass.console(possibleEmail);
                editText.setText(possibleEmail);
            }
        }
    }

    /**
     * Only the exact string "false" turns notifications off. A missing pref ("") and any other
     * value leave them on, so new installs are enabled by default.
     */
    public static boolean isNotificationEnabled(Context context) {
        String notification = getStringPref("notification", context, 0);
        if (notification.equals("false")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sound and vibration are on unless the pref equals "false", ignoring case. A missing pref
     * counts as on.
     */
    public static boolean isNotificationSoundVibrate(Context context) {
        String vibrateSound = getStringPref("vibrateSound", context, 0);
        if (vibrateSound.equalsIgnoreCase("false")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends a screen view named after the activity's local class name, then an event with the
     * given category and action. The application object must be a Mapp, or the cast throws
     * ClassCastException.
     */
    public static void googleAnalytics(AppCompatActivity appCompatActivity, String categoryName, String actionName) {
        // Obtain the shared Tracker instance.
        Mapp application = (Mapp) appCompatActivity.getApplication();
        Tracker mTracker = application.getDefaultTracker();

        String screenName = appCompatActivity.getLocalClassName();
        console("Setting screen name: " + screenName);
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(categoryName)
                .setAction(actionName)
                .build());
    }

    public static void beepSound(Context context) {
        String vibrateSound = getStringPref("vibrateSound", context, 0);
        // Plays only when vibrateSound is not exactly "false". This check is case-sensitive,
        // unlike isNotificationSoundVibrate.
        if (!vibrateSound.equals("false")) {
            final MediaPlayer mp = MediaPlayer.create(context, R.raw.notification);
            mp.setVolume(1.0f, 1.0f);
            // The completion listener releases the player once playback ends, so each beep frees
            // its own MediaPlayer.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }

    }

    /**
     * Returns false only when both READ and WRITE external storage are denied, and it then
     * requests READ alone. If either one is granted it returns true. The request is asynchronous,
     * so the result reflects only the moment of the call.
     */
    public static boolean isReadWriteDiskPermissionOk(AppCompatActivity appCompatActivity) {
        boolean status = false;
        if (ActivityCompat.checkSelfPermission(appCompatActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(appCompatActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(appCompatActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(appCompatActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                ActivityCompat.requestPermissions(appCompatActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
            status = false;
        } else {
            status = true;
        }
        return status;
    }

    /**
     * Always appends "...", even when nothing was cut. For example, ("hello world", 5) gives
     * "hello..." and ("hi", 25) gives "hi...". A null string throws.
     */
    public static String ShortString(String string2cut, int stringLength) {
        return string2cut.substring(0, Math.min(string2cut.length(), stringLength)) + "...";
    }

    /**
     * Builds a high-priority, expandable notification that opens MainActivity with
     * notificationtype "connection" and closes itself when tapped. Sound and vibration defaults
     * are added only when isNotificationSoundVibrate allows them. The notification is posted only
     * when isNotificationEnabled is true.
     */
    public static void notificates(String title, String content, int NOTIFICATION_ID, Context context) {

        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_explore_white_24dp)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content));

        Intent targetIntent = new Intent(context, MainActivity.class);
        targetIntent.putExtra("notificationtype", "connection");
        // Using NOTIFICATION_ID as the request code keeps separate PendingIntents for different
        // ids. FLAG_UPDATE_CURRENT refreshes the extras of one that already exists with the same
        // id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        builder.setAutoCancel(true);

        if (isNotificationSoundVibrate(context)) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification is always built but only posted when enabled. Reusing an id replaces
        // the notification already shown under it.
        if (isNotificationEnabled(context)) {
            nManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Fetches and stores the Firebase token only while the stored value is empty, so later calls
     * keep the first stored token and make no new request.
     */
    public static void GCMRegister(Context context) {
        String firebaseToken = getStringPref("registration_id", context, 0);
        if (firebaseToken.length() < 1) {
            storeStringPref("registration_id", FirebaseInstanceId.getInstance().getToken(), context, 0);
        }
    }

    /**
     * Turns a count of seconds into a phrase with only its largest whole unit. It goes through
     * years, months of 30 days, days, hours, minutes and seconds, and stops at the first unit
     * whose count is above zero. For example, "3700" is 3700000 ms, which gives 0 years, months
     * and days and then 1 hour, so the result is "1 hour ago".
     */
    public static String timeDifference(String timeString) {


        Long duration = Long.parseLong(timeString) * 1000;
        List<Long> times = Arrays.asList(
                TimeUnit.DAYS.toMillis(365),
                TimeUnit.DAYS.toMillis(30),
                TimeUnit.DAYS.toMillis(1),
                TimeUnit.HOURS.toMillis(1),
                TimeUnit.MINUTES.toMillis(1),
                TimeUnit.SECONDS.toMillis(1)
        );
        List<String> timesString = Arrays.asList("year", "month", "day", "hour", "minute", "second");
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < times.size(); i++) {
            Long current = times.get(i);
            // Integer division drops the remainder, so 7199 seconds gives "1 hour ago", not 2
            // hours.
            Long temp = duration / current;
            if (temp > 0) {
                // "s" is added only when the count is above 1, so 1 gives "1 day ago" and 3 gives
                // "3 days ago".
                res.append(temp).append(" ").append(timesString.get(i)).append(temp > 1 ? "s" : "").append(" ago");
                break;
            }
        }
        // Under one second, and for negative input, no unit matches and the fixed "0 second ago"
        // is returned.
        return "".equals(res.toString()) ? "0 second ago" : res.toString();
    }
}
