/*
 * Checks the close-group-only map: with the "closegroupmap" preference set, HomeActivity's map tab
 * shows markers only for map users who are close-group members. It also checks that adding a
 * member from a marker respects the group limit. Map users come from the "mapuser4" preference as
 * a flat JSON array of seven values per user, and membership comes from database rows. A directly
 * created XMPPService is registered for binding so HomeActivity can bind to it. The test reaches
 * the add action through a marker click, an info-window click and the dialog's third item.
 */
package com.galmevex.galmevex;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The close-group-only map shows only close-group members; adding from a marker keeps the limit. */
@RunWith(RobolectricTestRunner.class)
public class CloseGroupMapTest {

    @Test
    public void closeGroupOnlyMapAndTheGroupLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject me = TestSupport.signUp("Ann", "female", 48.85, 2.35);
        TestSupport.storeLogin(app, me, 48.85, 2.35);
        String myId = me.getString("id");
        // Three map users: the logged-in user, 7001 at 48.9, 2.4 and 7002 at 48.8, 2.3.
        ExtraClass.storeStringPref("mapuser4", new JSONArray().put(myId).put("Ann").put("").put("female").put("48.85").put("2.35").put("")
                .put("7001").put("Gus").put("hiking").put("male").put("48.9").put("2.4").put("")
                .put("7002").put("Hal").put("").put("male").put("48.8").put("2.3").put("").toString(), app, 0);
        ExtraClass.storeStringPref("closegroupmap", "true", app, 0);
        MyDatabase db = new MyDatabase(app).open();
        // 7002 gets a row with "12" as its last value, not the members' "15", so he is not counted
        // in the close group.
        db.insertMapuser("7002", "Hal", "", "Hal followed you.", "0", "0", "", ExtraClass.timestamp(), "12");
        // i from 0 to 15 makes 16 member rows: 7001 and fifteen others.
        for (int i = 0; i <= 15; i++) {
            db.insertMapuser(i == 0 ? "7001" : "80" + i, i == 0 ? "Gus" : "Member " + i, "", "Added in closegroup.", "0", "0", "", ExtraClass.timestamp(), "15");
        }
        XMPPService service = Robolectric.buildService(XMPPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(null));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        TestSupport.waitUntil("the map tab", 10000, () -> home.findViewById(R.id.homemap) != null);
        ((MapView) home.findViewById(R.id.homemap)).getMapAsync(map::set);
        // Waits for both the map and the bound service, since the add action that follows goes
        // through the bound service.
        TestSupport.waitUntil("the map", 10000, () -> map.get() != null && HomeActivity.mBound);
        List<String> titles = new ArrayList<>();
        Marker gus = null;
        for (Marker marker : map.get().getMarkers()) {
            titles.add(marker.getTitle());
            // The marker is picked by title and by the latitude taken from the preference.
            if ("Gus".equals(marker.getTitle()) && marker.getPosition().latitude == 48.9) gus = marker;
        }
        // Only Gus, at his place: the members' rows hold no place ("0","0"), Hal is not in the group.
        assertEquals("[Gus]", titles.toString());
        assertTrue(gus != null);

        // 16 members: full. With 14 the member is added (again) from his marker, stored with _id 15.
        addFromMarker(map.get(), gus);
        assertEquals("You can only add 15 people in closegroup.", ShadowToast.getTextOfLatestToast());
        // Removing two rows leaves 14 members, under the limit.
        db.deleteMapUser("801");
        db.deleteMapUser("802");
        addFromMarker(map.get(), gus);
        assertEquals("Added in closegroup.", ShadowToast.getTextOfLatestToast());
        // Adding 7001 again leaves the count at 14.
        assertEquals(14, db.closeGroupNumber());
        assertEquals(1, db.isIncloseGroup("7001"));
    }

    private static void addFromMarker(GoogleMap map, Marker marker) {
        map.performMarkerClick(marker);
        map.performInfoWindowClick(marker);
        // Item index 2 is the dialog's third entry, the one this test uses to add the user.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    }
}
