package com.galmevex.galmevex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Settings screen: privacy, location interval, notifications, sound and the close-group-only map,
 * shown and stored by HomeActivity's settings code, as in the Personalize dialog.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        HomeActivity.showSettings(findViewById(R.id.settingsOptions));
    }

    public void setPrivacy(View view) {
        HomeActivity.setPrivacy(view);
    }

    public void setInterval(View view) {
        HomeActivity.setInterval(view);
    }

    public void setNotifSettings(View view) {
        HomeActivity.setNotifSettings(view);
    }
}
