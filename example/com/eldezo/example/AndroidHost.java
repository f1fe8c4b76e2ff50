/*
 * Resets the static state that the bridge, the SDK session and UnityPlayer keep between runs,
 * points the SDK at a GraphServer and returns a resumed UnityActivity. After that, a bridge call
 * either starts LoginActivity for a result, which answerLogin runs, answers and reports back, or
 * shows a WebDialog, which answerDialog answers. Both give the page's WebViewClient a redirect
 * built with CANCEL or approve. The SDK's requests finish on other threads, so callers poll with
 * waitFor.
 */
package com.eldezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.eldezo.plugins.social.facebook.FacebookUnityBridge;
import com.eldezo.unity.UnityActivity;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import graph.GraphServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does under Robolectric what Android does for the plug-in on a device: it launches UnityActivity,
 * grants the manifest's permission, runs the LoginActivity that the SDK starts for a result and
 * hands its result back to UnityActivity. Facebook's pages are answered in the user's place by
 * handing the page's WebViewClient the redirect that the page sends.
 */
public class AndroidHost {

    public static final String CANCEL = "fbconnect://cancel";

    /** Launches UnityActivity, with the SDK pointed at the Graph stand-in. */
    public static UnityActivity start(GraphServer graph) throws Exception {
        // The factory can be set only once per JVM, and a second attempt throws an Error, so every
        // later start keeps the first factory; for protocols other than https it returns null,
        // which leaves the default handler in place.
        try {
            // The JVM's own handler fails the SDK's requests; Android's behaves as on a device.
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new com.android.okhttp.HttpsHandler() : null);
        } catch (Error alreadySetInThisJvm) {
        }
        Settings.setFacebookDomain("localhost:" + graph.getPort());
        // A new app: no bridge, session or cached token of an earlier one in this JVM.
        setStatic(FacebookUnityBridge.class, "instance");
        setStatic(Session.class, "activeSession");
        setStatic(Session.class, "staticContext");
        UnityPlayer.messages.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup takes the activity through create, start and resume, so
        // UnityPlayer.currentActivity already points at it when the bridge is first obtained.
        return Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    /** The login page's answer when the user grants these permissions. */
    public static String approve(GraphServer graph, String... permissions) {
        return "fbconnect://success#access_token=" + graph.issueToken(permissions)
                + "&expires_in=3600&granted_scopes=" + String.join(",", permissions);
    }

    /**
     * Runs the LoginActivity that the session started from this activity, answers its page with
     * the redirect, and delivers its result.
     */
    public static void answerLogin(Activity activity, String redirect) throws Exception {
        // Precondition: a bridge call must already have started an activity for result from this
        // activity; the shadow hands out each started intent only once.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // Set before setup because LoginActivity reads the calling package while it starts, and
        // Robolectric leaves it unset for an activity built this way.
        shadowOf(login.get()).setCallingPackage(activity.getPackageName());
        login.setup();
        answerDialog(redirect);
        waitFor(login.get()::isFinishing);
        shadowOf(activity).receiveResult(started.intent, shadowOf(login.get()).getResultCode(),
                shadowOf(login.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the web dialog that is showing (the login page or the apprequests dialog). */
    public static void answerDialog(String redirect) throws Exception {
        Field field = WebDialog.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(ShadowDialog.getLatestDialog());
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
    }

    /** Writes a small PNG image to the path, for an upload. */
    public static void writeImage(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper until the condition holds, as the requests finish on their threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper once, then stops when the condition holds or the 10
        // second deadline has passed. On a timeout it returns without an error, leaving the
        // caller's assertions to fail; waitFor(() -> true) idles exactly once.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline && sleep());
    }

    /**
     * Always returns true, so it can sit last in the loop condition; it is reached only when
     * another round will run, and it gives the other threads 10 ms.
     */
    private static boolean sleep() throws InterruptedException {
        Thread.sleep(10);
        return true;
    }

    /**
     * Works only on static fields, since null is passed as the target object.
     */
    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
