package com.obnevia.devicetest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's host for the README's start command (not part of the test run): starts MainActivity
 * under Robolectric with the backend and key store stand-ins, hands it the intents of the system
 * property "start" in order, the way `adb shell am start` takes them (-a ACTION, -d URL,
 * --es/--ei/--ez KEY VALUE; intents separated by ";"), then prints the screen's texts and the
 * app's log lines and saves target/start-screenshot.png where native graphics load.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in: " + WalletHarness.backendUrl());
        List<Intent> arrIntents = new ArrayList<>();
        List<String> arrArgs = new ArrayList<>();
        for (String strToken : (System.getProperty("start", "").trim() + " ;").split("\\s+")) {
            if (!";".equals(strToken)) {
                arrArgs.add(strToken);
            } else if (!arrArgs.isEmpty() || arrIntents.isEmpty()) {
                arrIntents.add(intent(arrArgs));
                arrArgs.clear();
            }
        }
        MainActivity objActivity = WalletHarness.launch(arrIntents.get(0));
        for (Intent objIntent : arrIntents.subList(1, arrIntents.size())) {
            WalletHarness.send(objActivity, objIntent);
        }
        System.out.println("== Screen ==");
        WalletHarness.texts(objActivity).forEach(System.out::println);
        System.out.println("== Log ==");
        for (ShadowLog.LogItem objItem : ShadowLog.getLogs()) {
            if (objItem.tag.startsWith("obneVia")) {
                System.out.println(objItem.tag + ": " + objItem.msg);
            }
        }
        screenshot(objActivity.getWindow().getDecorView());
    }

    private static Intent intent(List<String> arrArgs) {
        Intent objIntent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int intIndex = 0; intIndex < arrArgs.size(); intIndex++) {
            String strOption = arrArgs.get(intIndex);
            switch (strOption) {
                case "-a":
                    objIntent.setAction(arrArgs.get(++intIndex));
                    break;
                case "-d":
                    objIntent.setData(Uri.parse(arrArgs.get(++intIndex)));
                    objIntent.setAction(objIntent.getAction() == null ? Intent.ACTION_VIEW : objIntent.getAction());
                    break;
                case "--es":
                    objIntent.putExtra(arrArgs.get(++intIndex), arrArgs.get(++intIndex));
                    break;
                case "--ei":
                    objIntent.putExtra(arrArgs.get(++intIndex), Integer.parseInt(arrArgs.get(++intIndex)));
                    break;
                case "--ez":
                    objIntent.putExtra(arrArgs.get(++intIndex), Boolean.parseBoolean(arrArgs.get(++intIndex)));
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + strOption + " in " + Arrays.toString(arrArgs.toArray()));
            }
        }
        return objIntent;
    }

    /** Only where Robolectric's native graphics load (the pom turns them on for the start on x86_64). */
    private static void screenshot(View objView) throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("(no screenshot: Robolectric's native graphics are not available on this machine)");
            return;
        }
        Bitmap objBitmap = Bitmap.createBitmap(objView.getWidth(), objView.getHeight(), Bitmap.Config.ARGB_8888);
        objView.draw(new Canvas(objBitmap));
        File objFile = new File("target/start-screenshot.png");
        try (FileOutputStream objOut = new FileOutputStream(objFile)) {
            objBitmap.compress(Bitmap.CompressFormat.PNG, 100, objOut);
        }
        System.out.println("Screenshot: " + objFile.getAbsolutePath());
    }
}
