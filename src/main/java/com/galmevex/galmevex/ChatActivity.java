/*
 * Shows a one-to-one chat with the contact whose id, name and picture arrive as intent extras, and
 * exchanges messages through a bound XMPPService. onResume reloads stored messages from
 * MyDatabase, registers GCMUiReceiver for "unique_name" broadcasts and binds the service; onPause
 * undoes the receiver and the binding, so the two methods must stay paired. The receiver either
 * updates the last-seen line in the custom action bar from presence broadcasts or appends an
 * incoming message. sendMessage filters the typed text, shows it, stores it and passes it to the
 * service when bound. Every message bubble, stored or live, is built by insertChatMessage, and
 * older history is paged in through a "more" button that skips the rows already shown.
 */
package com.galmevex.galmevex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatActivity extends AppCompatActivity {

    /**
     * Identity of the chat partner, copied from the launching intent in onCreate; being static, it
     * is shared by the listeners, the loaders and the service calls below.
     */
    public static String PROFILEID;
    public static String PROFILENAME,PROFILEPIC;

    /**
     * nestedScrollLayout holds one row per bubble plus any delivery notes and "more" buttons, and
     * chatScroll wraps it so scrollDown can jump to the end.
     */
    public ScrollView chatScroll;
    public LinearLayout nestedScrollLayout;
    public EditText typeEditText;

    /**
     * Set by mConnection once the bind completes, and read from timer threads and text listeners;
     * each use checks mBound first, because bindService connects asynchronously.
     */
    public static XMPPService mService;
    public static boolean mBound = false;
    /**
     * Records whether bindService accepted the request, so onPause only unbinds a binding that was
     * actually made; unbinding without one throws IllegalArgumentException.
     */
    private boolean mBinding = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only mBound is cleared while mService keeps its last reference, so callers must test
            // mBound rather than null.
            mBound = false;
        }
    };

    /**
     * A broadcast carrying both "status" and "type" is treated as a presence update; any other
     * broadcast is treated as a new incoming message.
     */
    private BroadcastReceiver GCMUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getStringExtra("status")!=null && intent.getStringExtra("type")!=null)
            {
                final String status = intent.getStringExtra("status");
                final String presenceType =intent.getStringExtra("type");
                ExtraClass.console("status => " + status + " presenceType => " + presenceType);

                // The last-seen line lives in the custom action-bar view built in onCreate and is
                // found through the id R.id.lastseen assigned there.
                final TextView lastseen = (TextView) findViewById(R.id.lastseen);

                if(presenceType.equalsIgnoreCase("available")) {
                    lastseen.setText("Online");
                }
                else if(presenceType.equalsIgnoreCase("received")) {
                    // A delivery receipt becomes a small gray line appended under the bubbles,
                    // followed by a scroll to the bottom and a beep.
                    TextView deliveryReport =new TextView(ChatActivity.this);
                    deliveryReport.setText("Your message delivered.");
                    deliveryReport.setPadding(25,5,25,10);
                    deliveryReport.setTextSize(10f);
                    deliveryReport.setTextColor(Color.GRAY);
                    nestedScrollLayout.addView(deliveryReport);

                    scrollDown();
                    ExtraClass.beepSound(getApplicationContext());
                }
                else if(presenceType.equalsIgnoreCase("chat")) {
                    lastseen.setText("Typing...");
                    // After 2000 ms the Timer thread posts back to the UI thread to reset the line
                    // to "Online"; each typing event starts its own timer, so a burst of events
                    // produces several resets.
                    Timer typingTimer = new Timer();
                    typingTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ChatActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lastseen.setText("Online");
                                }
                            });
                        }
                    }, 2000);
                }
                else if(presenceType.equalsIgnoreCase("lastactivity")) {
                    if(status.equals("0")) {
                        lastseen.setText("Available");
                    }else {
                        lastseen.setText("Active " + ExtraClass.timeDifference(status));
                    }
                }
                else {
                    // Any other type treats status as a time in seconds. For example, a status of
                    // 1500 with the clock at 1200 lies in the future and reads "Active a while
                    // ago", while an earlier value is shown as a date. A non-numeric status makes
                    // Long.parseLong throw NumberFormatException.
                    if(Long.parseLong(status) > System.currentTimeMillis() / 1000L) {
                        lastseen.setText("Active a while ago");
                    }else {
                        lastseen.setText("Last seen " + ExtraClass.Timestamp2Date(status));
                    }
                }
                // Shown for every presence type, including "received", which leaves the text
                // unchanged.
                lastseen.setVisibility(View.VISIBLE);

            }
            else {
                String message = intent.getStringExtra("message");
                String id = intent.getStringExtra("id");
                String name = intent.getStringExtra("name");
                String pic = intent.getStringExtra("pic");
                String post = intent.getStringExtra("post");
                String img = intent.getStringExtra("img");
                String time = intent.getStringExtra("time");
                String _id = intent.getStringExtra("_id");

                // The broadcast's post text and time drive a live "received" bubble, appended at
                // the bottom and scrolled into view; nothing is written to the database in this
                // branch.
                insertChatMessage(post, "received", time);

                ExtraClass.beepSound(getApplicationContext());
                ExtraClass.console("GCM => " + message);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ExtraClass.GreenStatusBar(this);

        Bundle extras = getIntent().getExtras();
        // Precondition: the launching intent must carry extras. A missing bundle throws
        // NullPointerException here, and a missing "pic" extra makes PROFILEPIC.isEmpty() throw
        // below.
        PROFILEID = extras.getString("id");
        PROFILENAME = extras.getString("name");
        PROFILEPIC = extras.getString("pic");
        ExtraClass.console("chatName=> " + PROFILENAME + PROFILEID + PROFILEPIC);

        // Set ActionBar title
        getSupportActionBar().setTitle(PROFILENAME);

        ActionBar ab = getSupportActionBar();

        //////////// Start Customizing the actionar ///////
        ActionBar.LayoutParams customLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        // Builds the custom action-bar header: an 80x80 px avatar followed by a vertical column
        // holding the name and the last-seen line.
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setLayoutParams(customLayoutParams);

        ImageView DPimageView = new ImageView(getApplicationContext());
        DPimageView.setImageResource(R.mipmap.ic_launcher);
        DPimageView.setLayoutParams(new ActionBar.LayoutParams(80, 80));

        // Rounds the avatar corners with a 40 dp radius and a zero-width border.
        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(Color.parseColor("#e1e1e1"))
                .borderWidthDp(0)
                .cornerRadiusDp(40)
                .oval(false)
                .build();

        // picasso profile
        if (PROFILEPIC.isEmpty()) {
            Picasso.with(getApplicationContext()) //context
                    .load(R.mipmap.ic_launcher)        //image or file path
                    .error(R.mipmap.ic_launcher)   //on error for Picasso
                    .placeholder(R.mipmap.ic_launcher)   //while loading
                    .resize(80, 80) //resize
                    .centerCrop() //center crop
                    .transform(transformation)
                    .into(DPimageView);           // ImageView
        }
        else {
            Picasso.with(getApplicationContext()) //context
                    .load(PROFILEPIC)        //image or file path
                    .error(R.mipmap.ic_launcher)   //on error for Picasso
                    .placeholder(R.mipmap.ic_launcher)   //while loading
                    .resize(80, 80) //resize
                    .centerCrop() //center crop
                    .transform(transformation)
                    .into(DPimageView);           // ImageView
        }

        linearLayout.addView(DPimageView);

        TextView chatPersonName = new TextView(getApplicationContext());
        chatPersonName.setLayoutParams(customLayoutParams);
        chatPersonName.setText(PROFILENAME);
        chatPersonName.setTextColor(Color.WHITE);
        chatPersonName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        chatPersonName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        chatPersonName.setEllipsize(TextUtils.TruncateAt.END);
        chatPersonName.setSingleLine(true);
        // DISPLAY_SHOW_CUSTOM replaces all other display flags, so only the custom header shows;
        // the up arrow is switched back on after the header is set.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        TextView lastSeen = new TextView(getApplicationContext());
        // The id lets GCMUiReceiver find this view later; the view shows "..." until the first
        // presence update arrives.
        lastSeen.setId(R.id.lastseen);
        lastSeen.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        lastSeen.setTextColor(Color.WHITE);
        lastSeen.setText("...");

        LinearLayout linearLayoutNameStatus = new LinearLayout(getApplicationContext());
        linearLayoutNameStatus.setOrientation(LinearLayout.VERTICAL);
        linearLayoutNameStatus.setPadding(20,0,0,0);
        linearLayoutNameStatus.setGravity(Gravity.CENTER);

        linearLayoutNameStatus.addView(chatPersonName);
        linearLayoutNameStatus.addView(lastSeen);

        linearLayout.addView(linearLayoutNameStatus);

        ab.setCustomView(linearLayout);

        // Tapping the header opens ProfileActivity with the contact's id and name; the picture is
        // not passed.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                profileIntent.putExtra("id", PROFILEID);
                profileIntent.putExtra("name", PROFILENAME);
                startActivity(profileIntent);
            }
        });

        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch states are not handled; the event is passed on
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                }
                else if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                }
                else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                }
                return false;
            }
        });

        //////////// END Customizing the actionar ///////

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        typeEditText = (EditText)findViewById(R.id.typeChatHere);
        chatScroll = (ScrollView) findViewById(R.id.chatScroll);
        nestedScrollLayout = (LinearLayout) findViewById(R.id.nestedScrollLayout);

        // Once the trimmed text is longer than two characters, every edit sends a "typing.."
        // notice with code "14" while the service is bound. For example, "hey" (3) sends a notice,
        // while "hi " trims to 2 and does not.
        typeEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (LongEnough() && mBound) {
                    mService.methodForMessage("typing..", PROFILEID, "14");
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            private boolean LongEnough(){
                return typeEditText.getText().toString().trim().length() > 2;
            }
        });
    }

    /**
     * Called from the layout's send control. Text goes out only if, after cleanup, it is 1 to 2000
     * characters long and contains at least one character that is neither a space nor a newline.
     */
    public void sendMessage (View view) {
        String chatText = typeEditText.getText().toString();
        if (chatText.length() >= 1 )
        {

            String pattern = "[^\n]";
            String twoline = "\n\n\n";
            Pattern RegExp = Pattern.compile(pattern);
            Pattern twolineExp = Pattern.compile(twoline);

            // Deletes every run of three line breaks. For example, "hi" followed by four breaks
            // and "yo" becomes "hi", one break, "yo". Text made only of such runs becomes empty
            // and hits the short-message toast below.
            chatText = twolineExp.matcher(chatText).replaceAll("");

            // The first matcher looks for any non-newline character and the second for any
            // character other than space or newline, so tabs count as content.
            Matcher matches = RegExp.matcher(chatText);
            pattern = "[^ \n]";
            RegExp = Pattern.compile(pattern);
            Matcher blankSpaceSms = RegExp.matcher(chatText);

            if(chatText.length() < 1 ) {
                ExtraClass.makeToast((String) getText(R.string.shortmessage), getBaseContext());
            }
            else if (chatText.length() > 2000) {
                ExtraClass.makeToast("Message's maximum length 2000", getApplicationContext());
            }
            else if (!(matches.find()) || !(blankSpaceSms.find())) {
                // Only blank content: nothing is sent
            }
            else {

                // Clearing the field fires the TextWatcher, which sends nothing because the text
                // is now empty.
                typeEditText.setText("");

                // One seconds-based timestamp is shared by the bubble and the database row; for
                // example, 1234567 ms becomes "1234".
                String time = String.valueOf(System.currentTimeMillis()/1000L);
                insertChatMessage(chatText, "sent", time);

                // The message is saved locally before sending, so it stays in the history even
                // when the service is unbound and nothing is transmitted.
                MyDatabase db = new MyDatabase(this);
                db.open();
                db.insertMessage(PROFILEID, PROFILENAME, PROFILEPIC, chatText, "", time, "0");
                db.close();

                if (mBound) {
                    // Code "2" goes with real messages, while the TextWatcher uses "14" for typing
                    // notices.
                    mService.methodForMessage(chatText, PROFILEID, "2");
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The profile item opens ProfileActivity with id and name, the same target as tapping the
        // header; any other item, such as the up arrow, goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_chat_profile) {
            Intent profileIntent = new Intent(getApplicationContext(),ProfileActivity.class);
            profileIntent.putExtra("id", PROFILEID);
            profileIntent.putExtra("name", PROFILENAME);
            startActivity(profileIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one bubble: a vertical row holding the text and a hidden timestamp. "sent" and
     * "dbsent" draw on the right with the outgoing background, and any other kind draws on the
     * left with the incoming one. The "db" kinds are prepended without scrolling, while live kinds
     * are appended and scrolled into view. Empty text adds nothing.
     */
    public void insertChatMessage(final String chatText, String sendReceived, String Chattime) {

        if (chatText.length() >= 1)
        {
            LinearLayout tableRow =new LinearLayout(this);
            tableRow.setPadding(20,10,20,10);
            tableRow.setOrientation(LinearLayout.VERTICAL);

            final TextView chatTextView = new TextView(this);
            chatTextView.setText(chatText);
            chatTextView.setPadding(25,10,25,15);
            chatTextView.setTextSize(16f);
            chatTextView.setTextColor(Color.parseColor("#000000"));
            // Web links, email addresses, phone numbers and map addresses in the text become
            // tappable.
            chatTextView.setAutoLinkMask(Linkify.ALL);
            chatTextView.setLinksClickable(true);

            Linkify.addLinks(chatTextView, Linkify.ALL);


            Display display = getWindowManager().getDefaultDisplay();
            // Load the display width and height
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            // Caps bubbles at 70% of the display width; for example, a 1080 px wide screen gives
            // 756 px.
            chatTextView.setMaxWidth(((width*70)/100));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if(sendReceived.equalsIgnoreCase("sent") || sendReceived.equalsIgnoreCase("dbsent")) {
                chatTextView.setBackgroundResource(R.drawable.outgoing_message);
                params.gravity = Gravity.RIGHT;
            } else {
                chatTextView.setBackgroundResource(R.drawable.incoming_message);
                params.gravity = Gravity.LEFT;
            }
            tableRow.setLayoutParams(params);

            final TextView Timeago=new TextView(this);
            // The time is formatted once when the bubble is built and stays hidden until the row
            // is tapped; later taps leave it shown.
            Timeago.setText(ExtraClass.Timestamp2Date(Chattime));
            Timeago.setPadding(20,5,20,0);
            Timeago.setTextSize(10f);
            Timeago.setTextColor(Color.GRAY);
            ExtraClass.gone(Timeago);

            tableRow.addView(chatTextView);

            tableRow.addView(Timeago);
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExtraClass.visible(Timeago);
                }
            });

            // A long press opens a dialog with a single "Copy text" item, which puts this bubble's
            // text on the clipboard as plain text.
            tableRow.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChatActivity.this);
                    final CharSequence[] some_array = { "Copy text" };
                    alertDialog.setItems(some_array, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            if(which==0) {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("simple text", chatText);
                                clipboard.setPrimaryClip(clip);
                                ExtraClass.makeToast("Text copied", ChatActivity.this);
                            }
                        }
                    });

                    alertDialog.show();

                    return false;
                }
            });

            // Stored rows go to index 0, so each row read lands above the previous one and the
            // last row read ends up at the top.
            if(sendReceived.equalsIgnoreCase("dbsent") || sendReceived.equalsIgnoreCase("dbreceived")){
                nestedScrollLayout.addView(tableRow,0);
            }
            else {
                nestedScrollLayout.addView(tableRow);
                scrollDown();
            }

        }
    }

    /**
     * Waits 500 ms before jumping to the bottom, giving newly added views time to be laid out. The
     * Timer runs off the UI thread, so the scroll is posted back with runOnUiThread, and each call
     * creates its own Timer.
     */
    public void scrollDown () {
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatScroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }, 500);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set to "chat" while this screen is in front and to "paused" in onPause.
        ExtraClass.APP_STATE = "chat";

        // Rebuilds the list from the database on each resume, asking for at most 30 rows, so
        // messages stored while paused appear.
        LoadLastPostsLimit("30", "last");
        // Registered on the application context and unregistered in onPause; unregistering a
        // receiver that is not registered throws IllegalArgumentException, so both calls must stay
        // paired.
        getApplicationContext().registerReceiver(GCMUiReceiver, new IntentFilter("unique_name"));

        Intent intent = new Intent(this, XMPPService.class);
        // The connection arrives later through mConnection, so mBound is still false right after
        // this call.
        mBinding = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        Timer timer = new Timer();
        // After 1000 ms, and only if the bind has completed by then, requests the contact's
        // presence and marks this user online; a slower bind skips both for this resume. These
        // calls run on the Timer thread.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (mBound) {
                    mService.methodGetPresence(PROFILEID);
                    mService.makeUserOnline();
                }
            }
        }, 1000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered as the activity leaves the foreground, so broadcasts arriving while it is
        // paused are not shown here.
        getApplicationContext().unregisterReceiver(GCMUiReceiver);
        ExtraClass.APP_STATE = "paused";
        // Unbind from the service
        if (mBinding) {
            unbindService(mConnection);
            // Clears both flags so the next onResume makes a fresh bind, and the mBound checks
            // stop any use of the old service.
            mBinding = mBound = false;
        }

    }




    //////////////////////// Home UI and Data /////////////////////////////////////////////////////////////////

    String TIMESTAMP="1";

    /**
     * Number of stored messages currently shown; getOldPosts uses it as the count of rows to skip,
     * and reaching INTERVAL shows a "more" button.
     */
    public int counter=0;
    /**
     * Threshold for the "more" button, equal to the "30" limit that onResume passes for the first
     * load.
     */
    int INTERVAL = 30;

    /**
     * Clears the list and loads up to LIMIT stored messages for PROFILEID. Thread.run() executes
     * the body on the calling thread rather than a new one, so the cursor is read and views are
     * added on the UI thread before scrollDown is queued.
     */
    public void LoadLastPostsLimit (final String LIMIT, String SORT) {

        nestedScrollLayout.removeAllViews();
        // The list is rebuilt, so the count of shown messages starts again
        counter = 0;

        new Thread(new Runnable() {
            public void run() {

                MyDatabase db = new MyDatabase(getApplicationContext());
                db.open();
                Cursor c = db.getIndividualSMS(LIMIT, PROFILEID);
                ExtraClass.console("home data : " + c.toString());

                if (c.moveToFirst()) {
                    do {
                        String id = c.getString(0);
                        String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        // After the loop, TIMESTAMP holds the time of the last row read.
                        TIMESTAMP = time;
                        String seen = c.getString(6);

                        // A seen value of "0" is drawn as an outgoing bubble and any other value
                        // as an incoming one; sendMessage stores its own messages with a final
                        // argument of "0".
                        if (seen.equalsIgnoreCase("0")) {
                            insertChatMessage(post, "dbsent", time);
                        } else {
                            insertChatMessage(post, "dbreceived", time);
                        }

                        counter++;

                    } while (c.moveToNext());  /* same as: while (cursor.moveToNext() != false); */


                    // The button appears only when at least one row was found and the running
                    // total reached 30. For example, 30 rows add a button and 12 rows add none.
                    // Added at index 0 after the rows, it sits above all of them.
                    if (counter >= INTERVAL) {
                        TextView moreBtn = new TextView(getApplicationContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.lightgreen));
                        moreBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                        moreBtn.setGravity(Gravity.CENTER_HORIZONTAL);
                        moreBtn.setPadding(20, 20, 20, 20);
                        moreBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getOldPosts(v);
                            }
                        });
                        nestedScrollLayout.addView(moreBtn, 0);
                    }

                }
                // The cursor and database are closed even when no row matched.
                c.close();
                db.close();
            }
        }).run();

       scrollDown();
    }

    /**
     * Runs when a "more" button is tapped. It hides that button, then loads rows after skipping
     * the counter rows already shown and prepends them above the current list. As in
     * LoadLastPostsLimit, Thread.run() keeps this work on the UI thread.
     */
    public void getOldPosts(View view){

        view.setVisibility(View.GONE);

        new Thread(new Runnable() {
            public void run() {

                MyDatabase db = new MyDatabase(getApplicationContext());
                db.open();
                // For example, with 30 shown the skip is "30"; if 12 rows come back, counter
                // becomes 42, which is at least 30, so a new "more" button is placed on top.
                Cursor c = db.getIndividualSMSSkip(String.valueOf(counter), PROFILEID);
                ExtraClass.console("messageActivity data : " + c.toString());

                if (c.moveToFirst()) {
                    do {
                        String id = c.getString(0);
                        String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        TIMESTAMP = time;
                        String seen = c.getString(6);

                        if (seen.equalsIgnoreCase("0")) {
                            insertChatMessage(post, "dbsent", time);
                        } else {
                            insertChatMessage(post, "dbreceived", time);
                        }

                        counter++;

                    } while (c.moveToNext());  /* same as: while (cursor.moveToNext() != false); */


                    // An empty page adds no new button, so once history runs out the hidden button
                    // leaves none visible.
                    if (counter >= INTERVAL) {
                        TextView moreBtn = new TextView(getApplicationContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.lightgreen));
                        moreBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                        moreBtn.setGravity(Gravity.CENTER_HORIZONTAL);
                        moreBtn.setPadding(20, 20, 20, 20);
                        moreBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getOldPosts(v);
                            }
                        });
                        nestedScrollLayout.addView(moreBtn, 0);
                    }

                }
                c.close();
                db.close();
            }
        }).run();
    }


}
