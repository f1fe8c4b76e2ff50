/*
 * Exposes FacebookSession to Unity through a lazily created singleton. Each call creates the
 * session on first use, records Unity's request tag for operations that report back, and
 * delegates. Results come back through the inner listener, which sends
 * "request=<tag>;success=<bool>;" to the Unity object "Android". The constructor registers a
 * lifecycle observer on the current UnityActivity. That observer forwards stop, state-save and
 * activity-result events once a session exists.
 */
package com.eldezo.plugins.social.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.eldezo.unity.UnityActivity;
import com.unity3d.player.UnityPlayer;

/**
 * It is a java bridge class used to get Native Facebook functionalities from Unity.
 * It is used to act as an intermediate step between the Unity (C#) and Facebook (Java) layers.
 *
 * @package com.eldezo.plugins.social.facebook
 * @class: FacebookUnityBridge
 */
public class FacebookUnityBridge {

    /**
     * Not synchronized. The first appKey wins, and later getInstance calls with another key return
     * the same instance.
     */
    private static FacebookUnityBridge instance;
    /* Facebook session */
    private FacebookSession facebook;

    private String appKey;

    /**
     * Requires UnityPlayer.currentActivity to be a UnityActivity, or the cast throws.
     */
    public FacebookUnityBridge(String appKey) {
        this.appKey = appKey;
        ((UnityActivity) UnityPlayer.currentActivity).registerLifecycleObserver(activityLifecycleObserver);
    }

    public static FacebookUnityBridge getInstance(String appKey) {
        if (instance == null) {
            instance = new FacebookUnityBridge(appKey);
        }
        return instance;
    }

    /**
     * Sends the result of a request back to Unity.
     */
    private void sendUnityResult(String methodName, String extraData, boolean isSuccess) {
        // send result back to unity
        final String unitySendMsgFormat = "request=%s;success=%s;";
        // Example: tag "abc" and success gives "request=abc;success=true;". A tag never set prints
        // as "null".
        String msgContent = String.format(unitySendMsgFormat, extraData, isSuccess);
        UnityPlayer.UnitySendMessage("Android", methodName, msgContent);
    }

    /**
     * Created once, with the activity current at the first call, and reused afterwards.
     */
    private void initFacebook() {
        if (facebook == null) {
            facebook = new FacebookSession(UnityPlayer.currentActivity, appKey, facebookListener);
        }
    }

    public static boolean isLoggedIn() {
        return FacebookSession.isLoggedIn();
    }

    public void login(String extraData) {
        initFacebook();
        // Set before login, because an already logged-in session calls onLoggedIn synchronously.
        facebookListener.loginRequestTag = extraData;
        facebook.login(FacebookSession.Action.LOGIN);
    }

    public static void logout() {
        FacebookSession.logout();
    }

    public void getUserInfo(String extraData) {
        initFacebook();
        facebookListener.userInfoRequestTag = extraData;
        facebook.getUserInfo();
    }

    public String getUserName() {
        initFacebook();
        return facebook.getUserName();
    }

    public void inviteFriends(String extraData, String msg) {
        initFacebook();
        facebookListener.inviteRequestTag = extraData;
        facebook.inviteFriends(msg);
    }

    public void post(String extraData, String message, String name, String caption, String description, String link, String picture) {
        initFacebook();
        // The listener has no method for posts or uploads, so these calls send no result to Unity.
        facebook.post(message, name, caption, description, link, picture);
    }

    public void uploadImage(String extraData, String path) {
        initFacebook();
        facebook.uploadImage(path);
    }

    public void uploadImage(String extraData, String path, String message) {
        initFacebook();
        facebook.uploadImage(path, message);
    }

    /**
     * onStop detaches the session's status callback, and onActivityResult hands the result to the
     * session, which re-attaches it.
     */
    private UnityActivity.LifecycleObserver activityLifecycleObserver = new UnityActivity.LifecycleObserver() {

        @Override
        public void onResume() {
        }

        @Override
        public void onStop() {
            if (facebook != null) {
                facebook.removeCallback();
            }
        }

        @Override
        public void onNewIntent(Intent intent) {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
            if (facebook != null) {
                facebook.saveSession(bundle);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (facebook != null) {
                facebook.onActivityResult(requestCode, resultCode, data);
            }
        }
    };

    private FacebookListener facebookListener = new FacebookListener();

    private class FacebookListener implements FacebookSession.FacebookListener {

        /**
         * Each tag is overwritten by the next request of its kind, so overlapping requests report
         * the latest tag.
         */
        public String loginRequestTag, inviteRequestTag, userInfoRequestTag;

        @Override
        public void onLoggedIn(boolean isSuccess) {
            sendUnityResult("OnFacebookLogin", loginRequestTag, isSuccess);
        }

        @Override
        public void onGetUserInfo(boolean isSuccess) {
            sendUnityResult("OnFacebookGetUserInfo", userInfoRequestTag, isSuccess);
        }

        @Override
        public void onInviteFriends(boolean isSuccess) {
            sendUnityResult("OnFacebookInvite", inviteRequestTag, isSuccess);
        }
    }
}
