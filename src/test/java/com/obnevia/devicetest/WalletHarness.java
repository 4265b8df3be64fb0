/*
 * Supplies the shared test steps. launch points the store at the backend stub before building
 * MainActivity, send delivers later intents through onNewIntent, and every step ends in settle, so
 * worker tasks and posted main-looper work have run before a test asserts. Screen access goes
 * through the Compose semantics tree: nodes finds the Compose root under the decor view, texts and
 * shows read node text, and click invokes the click action of the first node whose text matches.
 */
package com.obnevia.devicetest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.obnevia.stubs.AndroidKeyStoreStub;
import com.obnevia.stubs.PaymentBackendStub;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for the tests and the start: the backend stand-in, the key store
 * stand-in, launching MainActivity, letting its worker and looper settle, and reading and clicking
 * the Compose screen through its semantics tree.
 */
final class WalletHarness {
    /**
     * Static, so it is started on first use and reused by every later launch in the same JVM.
     */
    private static PaymentBackendStub objBackend;

    private WalletHarness() {
    }

    /** The stand-ins are registered here, never by main code; the app reaches the backend through its base URL. */
    static synchronized String backendUrl() throws Exception {
        // The key store stub is installed on each call, and synchronized makes concurrent first
        // callers share a single backend.
        AndroidKeyStoreStub.install();
        if (objBackend == null) {
            objBackend = PaymentBackendStub.start();
        }
        return objBackend.baseUrl();
    }

    static MainActivity launch(Intent objIntent) throws Exception {
        // The base URL is written to the store before the activity is built, so the app reads the
        // stub's URL from its first start.
        new DeviceStore(RuntimeEnvironment.getApplication()).setBaseURL(backendUrl());
        // A null intent is replaced by a plain launch intent; setup() takes the activity through
        // creation, start and resume.
        ActivityController<MainActivity> objController = Robolectric.buildActivity(
                MainActivity.class,
                objIntent == null ? new Intent(RuntimeEnvironment.getApplication(), MainActivity.class) : objIntent
        ).setup();
        settle(objController.get());
        return objController.get();
    }

    /** Hands the intent to the running activity, the way a second `am start` reaches a singleTop activity. */
    static void send(MainActivity objActivity, Intent objIntent) throws Exception {
        // Calling onNewIntent directly hands over the intent without recreating the activity.
        objActivity.onNewIntent(objIntent);
        settle(objActivity);
    }

    static Intent labIntent(String strAction) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(AndroidLabAutomationIntentPolicy.STR_EXTRA_ACTION, strAction);
    }

    /** Waits until the worker thread has nothing left and the main looper has run what it posted. */
    static void settle(MainActivity objActivity) throws Exception {
        // Each round submits an empty task, blocks on its result, then idles the main looper;
        // three rounds cover work that passes between the worker and the main thread a few times,
        // and longer chains are not waited for.
        for (int intRound = 0; intRound < 3; intRound++) {
            objActivity.getObjWorker().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> texts(Activity objActivity) {
        List<String> arrTexts = new ArrayList<>();
        for (SemanticsNode objNode : nodes(objActivity)) {
            // A node without a text property yields null and is skipped; one node may carry
            // several text pieces, and each is kept.
            List<AnnotatedString> arrText = SemanticsConfigurationKt.getOrNull(objNode.getConfig(), SemanticsProperties.INSTANCE.getText());
            if (arrText != null) {
                for (AnnotatedString objText : arrText) {
                    arrTexts.add(objText.getText());
                }
            }
        }
        return arrTexts;
    }

    static boolean shows(Activity objActivity, String strText) {
        for (String strShown : texts(objActivity)) {
            // Matching is by substring, so a short text such as an amount is found inside a longer
            // label.
            if (strShown.contains(strText)) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the first clickable node whose text starts with strText. */
    @SuppressWarnings("unchecked")
    static void click(MainActivity objActivity, String strText) throws Exception {
        // Nodes are tried in the order getAllSemanticsNodes returns them, and only the first text
        // piece of a clickable node is compared with startsWith.
        for (SemanticsNode objNode : nodes(objActivity)) {
            AccessibilityAction<Function0<Boolean>> objClick = SemanticsConfigurationKt.getOrNull(objNode.getConfig(), SemanticsActions.INSTANCE.getOnClick());
            List<AnnotatedString> arrText = SemanticsConfigurationKt.getOrNull(objNode.getConfig(), SemanticsProperties.INSTANCE.getText());
            if (objClick != null && arrText != null && !arrText.isEmpty() && arrText.get(0).getText().startsWith(strText)) {
                objClick.getAction().invoke();
                settle(objActivity);
                return;
            }
        }
        // When nothing matches, the error lists every visible text so the screen contents show in
        // the failure.
        throw new AssertionError("no control \"" + strText + "\" in " + texts(objActivity));
    }

    private static List<SemanticsNode> nodes(Activity objActivity) {
        // The looper is idled first so pending recomposition has reached the semantics tree before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewRootForTest objRoot = findRoot(objActivity.getWindow().getDecorView());
        if (objRoot == null) {
            throw new AssertionError("no Compose content");
        }
        // The flags ask for merged semantics and skip deactivated nodes.
        return SemanticsOwnerKt.getAllSemanticsNodes(objRoot.getSemanticsOwner(), true, true);
    }

    /**
     * Depth-first search of the view hierarchy for the first view that is a Compose test root;
     * returns null when there is none.
     */
    private static ViewRootForTest findRoot(View objView) {
        if (objView instanceof ViewRootForTest) {
            return (ViewRootForTest) objView;
        }
        if (objView instanceof ViewGroup) {
            ViewGroup objGroup = (ViewGroup) objView;
            for (int intIndex = 0; intIndex < objGroup.getChildCount(); intIndex++) {
                ViewRootForTest objRoot = findRoot(objGroup.getChildAt(intIndex));
                if (objRoot != null) {
                    return objRoot;
                }
            }
        }
        return null;
    }
}
