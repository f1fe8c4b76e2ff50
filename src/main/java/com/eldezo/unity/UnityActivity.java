/*
 * Lets other components, registered through registerLifecycleObserver, hear of six lifecycle
 * events and of activity results. Each override first lets the superclass finish, then calls every
 * observer in registration order with the same arguments.
 */
package com.eldezo.unity;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity. Each lifecycle callback below does its usual work, then tells every
 * registered observer.
 */
public class UnityActivity extends UnityPlayerActivity {

    public interface LifecycleObserver {
        public void onResume();

        public void onStop();

        public void onNewIntent(Intent intent);

        public void onDestroy();

        public void onSaveInstanceState(Bundle bundle);

        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final List<LifecycleObserver> observers = new ArrayList<LifecycleObserver>();

    /**
     * Nothing removes an observer, and an observer registered twice is called twice for each
     * event.
     */
    public void registerLifecycleObserver(LifecycleObserver observer) {
        observers.add(observer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering an observer from inside a callback would change the list during this loop
        // and throw ConcurrentModificationException.
        for (LifecycleObserver observer : observers) {
            observer.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifecycleObserver observer : observers) {
            observer.onStop();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (LifecycleObserver observer : observers) {
            observer.onNewIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (LifecycleObserver observer : observers) {
            observer.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All observers write into the same outState, so a later observer overwrites an earlier
        // one's value under the same key.
        for (LifecycleObserver observer : observers) {
            observer.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (LifecycleObserver observer : observers) {
            // Results of activities started for a result from here, such as the SDK's login, reach
            // the observers only through this loop.
            observer.onActivityResult(requestCode, resultCode, data);
        }
    }
}
