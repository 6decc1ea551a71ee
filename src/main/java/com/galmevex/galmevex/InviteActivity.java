package com.galmevex.galmevex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Invite screen: shares the invite text, and hosts the Facebook fragment that finds the user's
 * Facebook friends on the app (it fills fbstatusText and swaps fbloginLayout for fbAlreadyloginLinear).
 */
public class InviteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        // Opened to connect Facebook: wait for the sign-in, which the fragment completes.
        if ("facebooklogin".equals(getIntent().getStringExtra("invitetype"))) {
            ExtraClass.visible(findViewById(R.id.fbStatusProgress));
        }
    }

    public void inviteShare(View view) {
        ExtraClass.InviteShare(this, getString(R.string.invitetext));
    }
}
