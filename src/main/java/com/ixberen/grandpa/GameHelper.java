/*
 * Wraps one GoogleApiClient, created in setup with this helper as its callbacks, so connection
 * outcomes come back to onConnected and onConnectionFailed and from there to the listener. setup
 * must run before any other method, since they all use the client it creates. The activity has to
 * forward onStart, onStop and onActivityResult here for sign-in to follow its lifecycle.
 */
package com.ixberen.grandpa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Keeps the activity signed in to Google Play Games: connects when the activity starts,
 * disconnects when it stops, and tells the listener how each sign-in ended.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks {
	/**
	 * The games screens answer this when the player signed out inside them.
	 */
	private static final int s_resultReconnectRequired = 10001;

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private GoogleApiClient m_client;
	private GameHelperListener m_listener;

	/**
	 * clientsToUse names the Google services wanted; 1 is Games, the only one here.
	 */
	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void setup(GameHelperListener listener) {
		m_listener = listener;
		m_client = new GoogleApiClient(this);
	}

	public GoogleApiClient getApiClient() {
		return m_client;
	}

	public boolean isSignedIn() {
		return m_client.isConnected();
	}

	public void onStart(Activity activity) {
		m_client.connect();
	}

	public void onStop() {
		m_client.disconnect();
	}

	/**
	 * Signs in on the player's request; an already signed-in player succeeds at once.
	 */
	public void beginUserInitiatedSignIn() {
		// When already connected no connect happens, so the listener is told here; otherwise the
		// answer comes later through the callbacks.
		if (m_client.isConnected()) {
			m_listener.onSignInSucceeded();
		} else {
			m_client.connect();
		}
	}

	public void onActivityResult(int request, int response, Intent data) {
		// Only this code acts: the client disconnects, so isSignedIn reads false until the next
		// connect. Every other result is ignored.
		if (s_resultReconnectRequired == response) {
			m_client.disconnect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		m_listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(Status status) {
		MyUtils.Log("Sign-in failed with status " + status.getStatusCode());
		m_listener.onSignInFailed();
	}
}
