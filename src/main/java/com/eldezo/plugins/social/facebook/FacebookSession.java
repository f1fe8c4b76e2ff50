/*
 * Wraps the Facebook SDK's active Session so a host activity can log in, fetch the current user,
 * show the app-request dialog, post to the feed and upload photos, with outcomes reported through
 * a FacebookListener. An operation that cannot run yet stores its action and arguments in the
 * shared static SessionStatusCallback, then starts a login or a publish-permission request. When
 * the session reaches an opened or login-failed state, that callback replays the stored call. For
 * a publish replay the permission check is turned off, and pendingPublishReauth marks that a
 * replay is owed. The host must forward activity results to onActivityResult, which also re-adds
 * the callback that removeCallback takes off.
 */
package com.eldezo.plugins.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.WindowManager;

import com.eldezo.utils.Log;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSession {

    public enum Action {
        LOGIN, POST, INVITE
    }

    public interface FacebookListener {
        public void onLoggedIn(boolean isSuccess);

        public void onInviteFriends(boolean isSuccess);

        public void onGetUserInfo(boolean isSuccess);
    }

    private Activity activity;
    private GraphUser me;
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private boolean pendingPublishReauth = false;
    private static SessionStatusCallback statusCallback;
    private FacebookListener listener;

    public FacebookSession(Activity activity, String applicationId, final FacebookListener listener) {
        this.activity = activity;
        this.listener = listener;
        Settings.setApplicationId(applicationId);
        // Opens the active session from a cached token without showing any UI, so isLoggedIn can
        // already be true before login is called.
        Session.openActiveSessionFromCache(this.activity.getApplicationContext());
        // The callback is static, so constructing another FacebookSession replaces the one every
        // instance stores requests in. Its replays then run on the newest instance.
        statusCallback = new SessionStatusCallback();
    }

    /**
     * When already logged in, it reports success at once and discards the action and arguments.
     * Callers that pass POST or INVITE only do so after isLoggedIn was false.
     */
    public void login(Action action, Object... requestArgs) {
        if (isLoggedIn()) {
            listener.onLoggedIn(true);
        } else {
            Session session = Session.getActiveSession();
            if (session == null) {
                session = new Session(activity);
                Session.setActiveSession(session);
            }

            // Stored before the open call, so the status callback can see which action and
            // arguments the login was for.
            statusCallback.setRequestParams(action, requestArgs);
            // A session that already holds a token, such as CREATED_TOKEN_LOADED, is opened for
            // read with the callback attached. Any other state goes through openActiveSession with
            // login UI allowed.
            if (isSessionReady(session.getState())) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
            } else {
                Session.openActiveSession(activity, true, statusCallback);
            }
        }
    }

    /**
     * Static, so it acts on the SDK's active session whichever instance exists. The token is
     * cleared, so the cache will not reopen the session later.
     */
    public static void logout() {
        if (isLoggedIn()) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Log.v(FacebookSession.class, "Log out session: " + Session.getActiveSession());
    }

    public static boolean isLoggedIn() {
        return Session.getActiveSession() != null
                && Session.getActiveSession().isOpened();
    }

    /**
     * Does nothing when logged out, and then no listener method is called. The request's result
     * reaches RequestGraphUserCallback, which fills me.
     */
    public void getUserInfo() {
        Log.v(this, "Requesting info");
        if (isLoggedIn()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request.executeBatchAsync(Request.newMeRequest(Session.getActiveSession(), new RequestGraphUserCallback()));
                }
            });
        }
    }

    public String getUserName() {
        // Returns an empty string until a getUserInfo call has succeeded.
        return me != null ? me.getName() : "";
    }

    public void inviteFriends(final String msg) {
        Log.v(this, "Invite: " + msg + " ");
        if (isLoggedIn()) {
            final Bundle params = new Bundle();
            params.putString("message", msg);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialogWithoutNotificationBar("apprequests", params, new WebDialogListener());
                }
            });
        } else {
            // The status callback calls inviteFriends again with msg once the login succeeds, and
            // reports onInviteFriends(false) otherwise.
            login(Action.INVITE, msg);
        }
    }

    public void post(String message, String name, String caption, String description, String link, String picture) {
        // Permission checking is on for outside callers. Only the status callback's replay passes
        // false.
        post(message, name, caption, description, link, picture, true);
    }

    public void post(final String message, final String name, final String caption, final String description, final String link, final String picture, final boolean checkPermissions) {
        if (isLoggedIn()) {
            final Session session = Session.getActiveSession();
            List<String> permissions = session.getPermissions();
            // PERMISSIONS holds only publish_actions, so this asks whether the session may
            // publish.
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                // With checking off, a missing permission makes the call end silently. A replay
                // after a refused grant therefore does not ask again.
                if (checkPermissions) {
                    requestNewPermission(session);
                    // Six arguments are stored. The callback tells a post replay from an upload
                    // replay by that count.
                    statusCallback.setRequestParams(Action.POST, message, name, caption, description, link, picture);
                }
            } else {
                final Bundle params = new Bundle();
                params.putString("message", message);
                params.putString("name", name);
                params.putString("caption", caption);
                params.putString("description", description);
                params.putString("link", link);
                params.putString("picture", picture);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread as an async task. Its result is only logged by
                        // RequestCallback, and no listener method is called for posts.
                        Request request = new Request(session, "me/feed", params, HttpMethod.POST, new RequestCallback());
                        RequestAsyncTask task = new RequestAsyncTask(request);
                        task.execute();
                    }
                });
            }
        } else {
            login(Action.POST, message, name, caption, description, link, picture);
        }
    }

    public void uploadImage(String path) {
        uploadImage(path, true);
    }

    public void uploadImage(String path, boolean checkPermission) {
        // Decoded before the login check. The path is what gets stored for replay, and is decoded
        // again then.
        final Bitmap image = BitmapFactory.decodeFile(path);
        if (isLoggedIn()) {
            final Session session = Session.getActiveSession();
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                if (checkPermission) {
                    requestNewPermission(session);
                    // A single stored argument tells the status callback to replay this
                    // one-argument upload.
                    statusCallback.setRequestParams(Action.POST, path);
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Request request = Request.newUploadPhotoRequest(session, image,
                                new RequestCallback(FacebookSession.this, null));
                        request.executeAsync();
                    }
                });
            }
        } else {
            login(Action.POST, path);
        }
    }

    public void uploadImage(String path, String message) {
        uploadImage(path, message, true);
    }

    public void uploadImage(String path, final String msg, boolean checkPermission) {
        final Bitmap image = BitmapFactory.decodeFile(path);
        if (isLoggedIn()) {
            final Session session = Session.getActiveSession();
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                if (checkPermission) {
                    requestNewPermission(session);
                    // Two stored arguments, path and message, select the overload with a message
                    // on replay.
                    statusCallback.setRequestParams(Action.POST, path, msg);
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Request request = Request.newUploadPhotoRequest(session, image,
                                new RequestCallback(FacebookSession.this, null));
                        // The message is added to the upload request's own parameters, so it is
                        // sent along with the photo.
                        request.getParameters().putString("message", msg);
                        request.executeAsync();
                    }
                });
            }
        } else {
            login(Action.POST, path, msg);
        }
    }

    /**
     * Builds a WebDialog for the given dialog action, which is "apprequests" for invites, on the
     * active session.
     */
    private void showDialogWithoutNotificationBar(String action, Bundle params, WebDialogListener dialogListener) {
        // Create the dialog that will post the invite.
        final WebDialog dialog = new WebDialog.Builder(activity, Session.getActiveSession(), action, params)
                .setOnCompleteListener(dialogListener)
                .build();

        // Show the dialog in fullscreen, hiding the notification bar.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }

    private void requestNewPermission(Session session) {
        // Set before the request is made, so the status callback knows a post or upload replay is
        // owed.
        pendingPublishReauth = true;
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, PERMISSIONS);
        session.requestNewPublishPermissions(newPermissionsRequest);
    }

    /**
     * Paired with onActivityResult, which adds the same callback back.
     */
    public void removeCallback() {
        final Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(statusCallback);
        }
    }

    public void saveSession(Bundle outState) {
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauth);
        // Writes the pending-replay flag under PENDING_PUBLISH_KEY next to the SDK's own saved
        // session state.
        Session.saveSession(Session.getActiveSession(), outState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Lets the SDK finish a login or permission flow that returned through the activity.
            session.onActivityResult(activity, requestCode, resultCode, data);
            // Re-attaches the callback that removeCallback may have taken off, so later state
            // changes reach it.
            session.addCallback(statusCallback);
        }
    }

    /**
     * True only for states where a token is present. For example, CREATED has no token and gives
     * false, so login shows the login UI.
     */
    private boolean isSessionReady(final SessionState state) {
        switch (state) {
            case OPENED:
            case OPENED_TOKEN_UPDATED:
            case CREATED_TOKEN_LOADED:
                return true;
            default:
                return false;
        }
    }

    /**
     * An empty subset gives true. For example, ["publish_actions"] checked against
     * ["public_profile"] stops at the first missing entry and gives false.
     */
    public boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String permission : subset) {
            if (!superset.contains(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logs the outcome of a post or upload and reports nothing to the listener.
     */
    private class RequestCallback implements Request.Callback {

        private FacebookSession facebookSession;
        private Object[] args;

        private RequestCallback() {
        }

        private RequestCallback(FacebookSession session, Object[]... requestArgs) {
            facebookSession = session;
            args = requestArgs;
        }

        @Override
        public void onCompleted(Response response) {
            // check response
            try {
                // A failed response carries no graph object. The NullPointerException that follows
                // is caught below, and the response's error is logged.
                JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                String postId = null;
                try {
                    postId = graphResponse.getString("id");
                } catch (JSONException e) {
                    // A response without "id" is logged here, and postId stays null.
                    Log.errorStack(e);
                }

                // The error is checked after parsing, so a response that has both a graph object
                // and an error logs only the error message.
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.e(this, error.getErrorMessage());
                } else {
                    Log.w(this, postId);
                }
            } catch (NullPointerException e) {
                Log.e(this, "Request failed: " + response.getError());
                Log.errorStack(e);
            }
        }
    }

    /**
     * Stores the fetched user for getUserName and reports whether one arrived.
     */
    private class RequestGraphUserCallback implements Request.GraphUserCallback {

        @Override
        public void onCompleted(GraphUser user, Response response) {
            Log.v(this, "User: " + user + " " + response);
            if (user != null) {
                me = user;
                listener.onGetUserInfo(true);
            } else
                listener.onGetUserInfo(false);
        }
    }

    /**
     * A cancel is not treated as an error. It falls through to the value check, and with no values
     * it reports false.
     */
    private class WebDialogListener implements WebDialog.OnCompleteListener {

        @Override
        public void onComplete(Bundle values, FacebookException error) {
            boolean isSuccess = false;
            if (error != null) {
                if (!(error instanceof FacebookOperationCanceledException)) {
                    Log.v(this, "Webdialog error: " + error);
                    listener.onInviteFriends(false);
                    return;
                }
            }
            Log.v(this, "dialog values: " + values);
            // Success needs at least two entries in the returned bundle, so null or one entry
            // reports failure.
            if (values != null && values.size() >= 2) {
                isSuccess = true;
            }
            listener.onInviteFriends(isSuccess);
        }
    }

    /**
     * Holds the last request's action and arguments, set by login, post or uploadImage, until the
     * next setRequestParams.
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        private Action action;
        private Object[] args;

        public void setRequestParams(Action requestAction, Object... requestArgs) {
            action = requestAction;
            args = requestArgs;
        }

        @Override
        public void call(Session session, SessionState state, Exception error) {
            Log.v(this, "Call Session: " + action + " " + session);
            boolean isCompleted = false;
            boolean isSuccess = false;
            // Only OPENED, OPENED_TOKEN_UPDATED and CLOSED_LOGIN_FAILED count as completed.
            // Intermediate states such as OPENING change nothing.
            if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                isSuccess = true;
                isCompleted = true;
            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                isSuccess = false;
                isCompleted = true;
            }
            // No action is stored when the callback was only re-added by onActivityResult.
            if (isCompleted && action != null) {
                // The stored action is not cleared afterwards, so a later completed state runs the
                // same case again. Post replays are limited by pendingPublishReauth, which is
                // reset before replaying.
                switch (action) {
                    case LOGIN:
                        if (listener != null)
                            listener.onLoggedIn(isSuccess);
                        break;
                    case POST:
                        // check if pending reauth permission
                        if (pendingPublishReauth && args.length == 6) {
                            pendingPublishReauth = false;
                            String message = (String) args[0];
                            String name = (String) args[1];
                            String caption = (String) args[2];
                            String description = (String) args[3];
                            String link = (String) args[4];
                            String picture = (String) args[5];

                            post(message, name, caption, description, link, picture, false);
                        } else if (pendingPublishReauth) {
                            // An upload stored its path, and its message when it has one.
                            pendingPublishReauth = false;
                            // Example: a stored ["/path.png"] calls the one-argument upload, and
                            // ["/path.png", "hi"] calls the upload with a message.
                            if (args.length == 1) {
                                uploadImage((String) args[0], false);
                            } else {
                                uploadImage((String) args[0], (String) args[1], false);
                            }
                        }
                        break;
                    case INVITE:
                        // The invite is replayed only after a successful login that carried a
                        // message. Any other outcome reports failure.
                        if (isSuccess && args != null && args.length > 0) {
                            String msg = (String) args[0];
                            inviteFriends(msg);
                        } else {
                            listener.onInviteFriends(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
