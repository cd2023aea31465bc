/*
 * Handles push messages from Google Cloud Messaging on the IntentService worker thread. Send-error
 * and deleted messages are only logged. A regular message whose "message" extra holds JSON with
 * type "answers-notify" becomes a notification that opens MainActivity, passing the question id
 * when present. Each intent that is processed without an uncaught exception ends with
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package ru.pelberia.decider;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras is not classified at all.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d("Decider", "Error message received: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d("Decider", "Deleted message received: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                try {
                    // The payload is a JSON string inside the "message" extra, for example
                    // {"type":"answers-notify","question":42,"message":"..."}. The type and
                    // message keys must be present; question and title are optional.
                    JSONObject json = new JSONObject(extras.getString("message"));
                    if (json.getString("type").equals("answers-notify")) {
                        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                        Intent nIntent = new Intent(this, MainActivity.class);
                        if (json.has("question")) {
                            // The question id reaches MainActivity as the int extra qid.
                            nIntent.putExtra("qid", json.getInt("question"));
                        }
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                        // replaces its extras, so tapping opens the latest question.
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                                .setVibrate(null).setContentTitle(json.has("title") ? json.getString("title") : this.getString(R.string.app_name))
                                .setContentText(json.getString("message"));
                        mBuilder.setContentIntent(contentIntent);

                        Notification notification = mBuilder.build();
                        // Sound and vibration are added through defaults after build, on top of
                        // setVibrate(null).
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        // The fixed id 1 makes each new answers notification replace the previous
                        // one instead of stacking.
                        mNotificationManager.notify(1, notification);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i("Decider", "Message received: " + extras.toString());
            }
        }
        // Reached after every message type, including parse failures, to finish the wakeful
        // handoff for this intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
