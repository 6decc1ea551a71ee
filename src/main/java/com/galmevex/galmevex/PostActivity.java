package com.galmevex.galmevex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

/**
 * Writing a post: published through the bound XMPPService to the followers and the close group, or,
 * where the privacy setting is "grouponly", to the close group unless Followers is picked for this
 * post; added to the user's Home. A "post" extra (repost) fills the text in.
 */
public class PostActivity extends AppCompatActivity {

    public static XMPPService mService;
    public static boolean mBound = false;
    private static ServiceConnection connected;

    EditText postText;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
            mService = binder.getService();
            connected = this;
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        postText = (EditText) findViewById(R.id.postText);
        String post = getIntent().getStringExtra("post");
        if (post != null) {
            postText.setText(post);
        }

        String privacy = ExtraClass.getStringPref("privacy", getApplicationContext(), 0);
        if (privacy.equalsIgnoreCase("grouponly")) {
            ((RadioButton) findViewById(R.id.postCloseGroup)).setChecked(true);
        } else {
            // The service publishes to followers whatever a post picks: no choice is offered.
            findViewById(R.id.postAudience).setVisibility(View.GONE);
            ((RadioButton) findViewById(R.id.postFollower)).setChecked(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(this, XMPPService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBound) {
            unbindService(mConnection);
            if (!isFinishing()) {
                mBound = false;
            } else {
                // The service reads mBound in the post's task, queued before this: clear it after that
                // task, unless another post screen has been bound since.
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    public void run() {
                        if (connected == mConnection) {
                            mBound = false;
                        }
                    }
                });
            }
        }
    }

    public void publishPost(View view) {
        String post = postText.getText().toString().trim();
        if (post.length() < 1) {
            ExtraClass.makeToast(getString(R.string.shortmessage), getApplicationContext());
        } else if (post.length() > 2000) {
            ExtraClass.makeToast("Post's maximum length 2000", getApplicationContext());
        } else if (!mBound) {
            ExtraClass.makeToast(getString(R.string.netfail), getApplicationContext());
        } else {
            boolean follower = ((RadioButton) findViewById(R.id.postFollower)).isChecked();
            ExtraClass.POST_PRIVACY = follower ? "follower" : "grouponly";
            mService.payloadPublish(post, "", "3");

            MyDatabase db = new MyDatabase(this);
            db.open();
            db.insertPost(ExtraClass.getStringPref("id", getApplicationContext(), 0),
                    ExtraClass.getStringPref("name", getApplicationContext(), 0),
                    ExtraClass.getStringPref("propiclink", getApplicationContext(), 0),
                    post, "", ExtraClass.timestamp(), "3");
            db.close();
            finish();
        }
    }
}
