// Stand-in for Capacitor's push MessagingService: the real one hands each message on to the page
// through the push plugin; here it lands in a list that the host's side reads.
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagingService extends FirebaseMessagingService {

    public static final List<RemoteMessage> handedOn = new CopyOnWriteArrayList<>();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        handedOn.add(message);
    }
}
