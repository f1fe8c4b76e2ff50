/*
 * Checks, for each bridge call, what Unity is told and what reaches GraphServer. setUp gives every
 * test a new server, a freshly started UnityActivity with reset statics, and the bridge. Tests
 * then answer pages with the AndroidHost calls in the order the bridge opens them, and wait for
 * work that finishes on other threads. Unity's messages are compared as whole lists, so an extra
 * message fails a test; the login helper clears the list so that only later messages count.
 */
package com.eldezo.plugins.social.facebook;

import static com.eldezo.example.AndroidHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eldezo.unity.UnityActivity;
import com.unity3d.player.UnityPlayer;

import graph.GraphServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookUnityBridgeTest {

    /**
     * to%5B0%5D=200 decodes to to[0]=200: one recipient, which the bridge needs before it counts
     * an invite as sent.
     */
    private static final String INVITE_SENT = "fbconnect://success?request=7&to%5B0%5D=200";

    private GraphServer graph;
    private UnityActivity activity;
    private FacebookUnityBridge bridge;
    /**
     * The same static list that start clears, so each test begins with no messages.
     */
    private final List<String> unity = UnityPlayer.messages;

    @Before
    public void setUp() throws Exception {
        graph = new GraphServer("100", "Ada");
        activity = start(graph);
        bridge = FacebookUnityBridge.getInstance("123");
    }

    @After
    public void tearDown() {
        graph.stop();
    }

    private void login(String... permissions) throws Exception {
        bridge.login("login");
        answerLogin(activity, approve(graph, permissions));
        unity.clear();
    }

    /**
     * Goes through the instrumentation so that UnityActivity.onSaveInstanceState runs and its
     * observers write into the bundle.
     */
    private Bundle savedState() {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        return state;
    }

    @Test
    public void startRegistersTheBridgeOnUnityActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(bridge, FacebookUnityBridge.getInstance("other"));
        // The key is absent before getUserName. On the next check, getBoolean's default of true
        // shows that getUserName caused false to be saved, rather than nothing.
        assertFalse(savedState().containsKey("pendingPublishReauthorization"));
        bridge.getUserName();
        assertFalse(savedState().getBoolean("pendingPublishReauthorization", true));
    }

    @Test
    public void loginApprovedThenAgainAtOnce() throws Exception {
        bridge.login("t1");
        answerLogin(activity, approve(graph, "public_profile"));
        assertTrue(FacebookUnityBridge.isLoggedIn());
        // With the session already open, t2 is answered at once, with no page to answer.
        bridge.login("t2");
        assertEquals(Arrays.asList("Android.OnFacebookLogin request=t1;success=true;",
                "Android.OnFacebookLogin request=t2;success=true;"), unity);
    }

    @Test
    public void loginCancelled() throws Exception {
        bridge.login("t1");
        answerLogin(activity, CANCEL);
        assertFalse(FacebookUnityBridge.isLoggedIn());
        assertEquals(Arrays.asList("Android.OnFacebookLogin request=t1;success=false;"), unity);
    }

    @Test
    public void logout() throws Exception {
        login("public_profile");
        FacebookUnityBridge.logout();
        assertFalse(FacebookUnityBridge.isLoggedIn());
    }

    @Test
    public void logoutOfACachedSessionAfterAnotherActivitysResult() throws Exception {
        login("public_profile");
        // A second start clears the static session and bridge, so the new bridge must recover the
        // login; the unrelated result with request code 1 must not stop the later logout.
        activity = start(graph);
        bridge = FacebookUnityBridge.getInstance("123");
        bridge.getUserName();
        assertTrue(FacebookUnityBridge.isLoggedIn());
        org.robolectric.Shadows.shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        FacebookUnityBridge.logout();
        // Runs the session's state callbacks.
        waitFor(() -> true);
        // The condition was already true, so waitFor idled the main looper exactly once before
        // this check.
        assertFalse(FacebookUnityBridge.isLoggedIn());
    }

    @Test
    public void userInfo() throws Exception {
        login("public_profile");
        // Before getUserInfo has completed, the name is the empty string.
        assertEquals("", bridge.getUserName());
        bridge.getUserInfo("u");
        waitFor(() -> !unity.isEmpty());
        assertEquals(Arrays.asList("Android.OnFacebookGetUserInfo request=u;success=true;"), unity);
        assertEquals("Ada", bridge.getUserName());
    }

    @Test
    public void userInfoFailsWithATokenTheServerRefuses() throws Exception {
        bridge.login("login");
        // forged was never issued, so GraphServer answers error 190 to requests carrying it. The
        // login helper, which clears the list, isn't used, so the login's own message sits at
        // index 0.
        answerLogin(activity, "fbconnect://success#access_token=forged&expires_in=3600");
        bridge.getUserInfo("u");
        waitFor(() -> unity.size() > 1);
        assertEquals("Android.OnFacebookGetUserInfo request=u;success=false;", unity.get(1));
        assertEquals("", bridge.getUserName());
    }

    @Test
    public void inviteSentOrNot() throws Exception {
        login("public_profile");
        bridge.inviteFriends("i1", "Play");
        answerDialog(INVITE_SENT);
        bridge.inviteFriends("i2", "Play");
        answerDialog(CANCEL);
        // Without recipients the request is not taken as sent.
        bridge.inviteFriends("i3", "Play");
        answerDialog("fbconnect://success?request=7");
        assertEquals(Arrays.asList("Android.OnFacebookInvite request=i1;success=true;",
                "Android.OnFacebookInvite request=i2;success=false;",
                "Android.OnFacebookInvite request=i3;success=false;"), unity);
    }

    @Test
    public void inviteWhileLoggedOutLogsInFirst() throws Exception {
        bridge.inviteFriends("i1", "Play");
        // The cancelled login ends the first invite without a dialog; after the approved login,
        // the invite's dialog opens and is answered.
        answerLogin(activity, CANCEL);
        bridge.inviteFriends("i2", "Play");
        answerLogin(activity, approve(graph, "public_profile"));
        answerDialog(INVITE_SENT);
        assertEquals(Arrays.asList("Android.OnFacebookInvite request=i1;success=false;",
                "Android.OnFacebookInvite request=i2;success=true;"), unity);
    }

    @Test
    public void postIsReplayedOnceAfterThePublishGrantAcrossStopAndSave() throws Exception {
        login("public_profile");
        bridge.post("p", "Hi", "N", "C", "D", "http://l", "http://p");
        // Stopping the activity before the grant arrives must keep the pending post, as the saved
        // flag shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        assertTrue(savedState().getBoolean("pendingPublishReauthorization"));
        answerLogin(activity, approve(graph, "public_profile", "publish_actions"));
        waitFor(() -> !graph.posts.isEmpty());
        // A TreeMap sorts the keys into a stable string. format and sdk come from the SDK rather
        // than from the bridge's arguments, and the server removed access_token.
        assertEquals("{caption=C, description=D, format=json, link=http://l, message=Hi, name=N, path=me/feed, "
                + "picture=http://p, sdk=android}", new TreeMap<String, Object>(graph.posts.get(0)).toString());
        assertFalse(savedState().getBoolean("pendingPublishReauthorization"));
    }

    @Test
    public void postWithANullFieldIsReplayedAfterThePublishGrant() throws Exception {
        login("public_profile");
        bridge.post("p", "Hi", "N", null, "D", "http://l", null);
        answerLogin(activity, approve(graph, "public_profile", "publish_actions"));
        waitFor(() -> !graph.posts.isEmpty());
        assertEquals("Hi", graph.posts.get(0).get("message"));
    }

    @Test
    public void postWithoutTheGrantIsDropped() throws Exception {
        login("public_profile");
        bridge.post("p", "Hi", "N", "C", "D", "http://l", "http://p");
        answerLogin(activity, CANCEL);
        // getUserInfo's message marks that the main looper has run since the cancel; by then no
        // second login was started and nothing was posted.
        bridge.getUserInfo("u");
        waitFor(() -> !unity.isEmpty());
        assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(graph.posts.isEmpty());
    }

    @Test
    public void postWithPublishPermissionIsSentAtOnce() throws Exception {
        // With publish_actions granted in the first login, no further login comes before the post.
        login("public_profile", "publish_actions");
        bridge.post("p", "Hi", "N", "C", "D", "http://l", "http://p");
        waitFor(() -> !graph.posts.isEmpty());
        assertEquals("Hi", graph.posts.get(0).get("message"));
    }

    @Test
    public void uploadImageWithAndWithoutMessage() throws Exception {
        login("public_profile", "publish_actions");
        File image = File.createTempFile("photo", ".png");
        writeImage(image.getPath());
        // The image goes as a file part, so GraphServer keeps its bytes under picture; without a
        // message argument, no message field is sent.
        bridge.uploadImage("u1", image.getPath());
        waitFor(() -> graph.posts.size() == 1);
        bridge.uploadImage("u2", image.getPath(), "Look");
        waitFor(() -> graph.posts.size() == 2);
        for (Map<String, Object> post : graph.posts) {
            assertEquals("me/photos", post.get("path"));
            assertTrue(post.get("picture") instanceof byte[]);
        }
        assertNull(graph.posts.get(0).get("message"));
        assertEquals("Look", graph.posts.get(1).get("message"));
    }

    @Test
    public void uploadsAreReplayedAfterThePublishGrant() throws Exception {
        File image = File.createTempFile("photo", ".png");
        writeImage(image.getPath());
        login("public_profile");
        bridge.uploadImage("u1", image.getPath());
        answerLogin(activity, approve(graph, "public_profile", "publish_actions"));
        waitFor(() -> graph.posts.size() == 1);
        FacebookUnityBridge.logout();
        login("public_profile");
        bridge.uploadImage("u2", image.getPath(), "Look");
        // GraphServer's granted set still holds publish_actions from the first grant, yet a
        // publish login is answered again here, so that set does not spare the second upload a
        // publish login.
        answerLogin(activity, approve(graph, "public_profile", "publish_actions"));
        waitFor(() -> graph.posts.size() == 2);
        assertEquals("me/photos", graph.posts.get(0).get("path"));
        assertNull(graph.posts.get(0).get("message"));
        assertEquals("Look", graph.posts.get(1).get("message"));
    }
}
