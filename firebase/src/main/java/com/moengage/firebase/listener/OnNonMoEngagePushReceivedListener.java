/*
 * Deprecated one-method callback interface that receives a Context and a Firebase RemoteMessage.
 */
package com.moengage.firebase.listener;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

@Deprecated
public interface OnNonMoEngagePushReceivedListener
{
	void onPushReceived( Context context, RemoteMessage remoteMessage );
}
