/*
 * Walks the bridge through a whole session in one JUnit run: a cancelled and then an approved
 * login, user info, two invites, a post that first needs a publish grant, two uploads and a
 * logout, and finally prints what GraphServer stored. Each step that opens a page is followed at
 * once by the AndroidHost call that answers it. Each step that finishes on another thread is
 * followed by a waitFor on its visible effect.
 */
package com.eldezo.example;

import static com.eldezo.example.AndroidHost.*;

import com.eldezo.plugins.social.facebook.FacebookUnityBridge;
import com.eldezo.unity.UnityActivity;
import com.unity3d.player.UnityPlayer;

import graph.GraphServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (Robolectric) launches UnityActivity, then the bridge is called as a Unity game
 * calls it, with Facebook's pages answered in the user's place and Facebook's Graph API stood in for
 * by GraphServer. Each message that Unity receives is printed as it arrives. Run it with
 * mvn -q test -Dtest=Example, giving any of the -D options read by arg below.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static String arg(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    @Test
    public void run() throws Exception {
        // The server's user id is 1000 and its name comes from the user property, which
        // getUserName returns once getUserInfo has completed.
        GraphServer graph = new GraphServer("1000", arg("user", "Ada Lovelace"));
        try {
            UnityActivity activity = start(graph);
            FacebookUnityBridge bridge = FacebookUnityBridge.getInstance(arg("appKey", "1234567890"));
            String tag = arg("tag", "example");
            System.out.println("login, cancelled by the user:");
            bridge.login(tag);
            answerLogin(activity, CANCEL);
            System.out.println("login, approved by the user:");
            bridge.login(tag);
            answerLogin(activity, approve(graph, "public_profile"));
            System.out.println("isLoggedIn: " + FacebookUnityBridge.isLoggedIn());

            bridge.getUserInfo(tag);
            waitFor(() -> UnityPlayer.messages.toString().contains("OnFacebookGetUserInfo"));
            System.out.println("getUserName: " + bridge.getUserName());

            System.out.println("inviteFriends, sent to a friend, then cancelled:");
            String invite = arg("invite", "Come and play with me");
            bridge.inviteFriends(tag, invite);
            // to%5B0%5D decodes to to[0], so this redirect names one recipient, 2000, which the
            // bridge needs before it counts the invite as sent.
            answerDialog("fbconnect://success?request=1&to%5B0%5D=2000");
            bridge.inviteFriends(tag, invite);
            answerDialog(CANCEL);

            System.out.println("post, the user granting publish permission when asked:");
            bridge.post(tag, arg("message", "I made it to level 2"), arg("name", "My Game"), arg("caption", "Level 2"),
                    arg("description", "A puzzle game"), arg("link", "https://example.com/game"),
                    arg("picture", "https://example.com/game.png"));
            // The session holds only public_profile, so the post starts a login for
            // publish_actions; once that is granted, the post is sent and becomes the first entry
            // of graph.posts.
            answerLogin(activity, approve(graph, "public_profile", "publish_actions"));
            waitFor(() -> graph.posts.size() == 1);

            String image = arg("image", "target/example.png");
            writeImage(image);
            System.out.println("uploadImage " + image + ", without and with a message:");
            bridge.uploadImage(tag, image);
            // The count includes the feed post, hence 2 and then 3; the uploads go out at once
            // because publish_actions is already granted.
            waitFor(() -> graph.posts.size() == 2);
            bridge.uploadImage(tag, image, arg("photoMessage", "My high score"));
            waitFor(() -> graph.posts.size() == 3);

            FacebookUnityBridge.logout();
            System.out.println("after logout, isLoggedIn: " + FacebookUnityBridge.isLoggedIn());
            System.out.println("The Graph stand-in received:");
            for (Map<String, Object> post : graph.posts) {
                Object picture = post.get("picture");
                if (picture instanceof byte[]) {
                    // This replaces the bytes inside the map GraphServer keeps, so later reads of
                    // graph.posts see the text.
                    post.put("picture", "<" + ((byte[]) picture).length + " bytes of image>");
                }
                System.out.println("  " + post);
            }
        } finally {
            graph.stop();
        }
    }
}
