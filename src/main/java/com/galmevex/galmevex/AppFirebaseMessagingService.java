/*
 * Handles incoming Firebase messages. It logs the sender and any notification body, then reads the
 * id, name, pic, post, img and mid data fields. It stores them as one post through MyDatabase,
 * stamped with the current time in seconds. A missing key yields null from the data map, and that
 * null is passed on unchanged.
 */
package com.galmevex.galmevex;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Read once, when the class is first loaded, from the private "id" preference via the static
     * app context; later changes to that preference do not update this field.
     */
    public static String galmevexId = ExtraClass.getStringPref("id",Mapp.getStaticAppContext(), Context.MODE_PRIVATE);


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ExtraClass.console("firebase " + remoteMessage.getFrom() + " message Body: " + (remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : ""));

        String id=remoteMessage.getData().get("id");
        String name=remoteMessage.getData().get("name");
        String pic=remoteMessage.getData().get("pic");
        String post=remoteMessage.getData().get("post");
        String img=remoteMessage.getData().get("img");
        String mid=remoteMessage.getData().get("mid");

        MyDatabase db = new MyDatabase(this);
        db.open();
        db.insertPost(id,name, pic, post, img,String.valueOf(System.currentTimeMillis() / 1000L), mid);
        db.close();
    }
}
