/*
 * Automates taps inside the system Settings app each time one of its windows changes state, but
 * only while the static running flag is set. For each window-state event it picks view ids by API
 * level and clicks every matching switch bar, confirm button and dialog button, pausing briefly
 * after some clicks. It then presses Back and asks the overlay service to advance its progress.
 * Other classes start and stop the automation through setRunning; once the flag is clear, the next
 * event stops the overlay service instead of clicking.
 */
package com.jalbelio.hebfpro.service.vip;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.service.OverlayWindowService;

import java.util.List;

public class MyAccessibilityService extends AccessibilityService {
    /**
     * Static so other components can switch the automation on or off without holding the service;
     * every event reads it first.
     */
    public static boolean running;
    private static int counter;

    /**
     * getCounter never returns zero, because a stored 0 is raised to 1 on read. After a reset it
     * reads 1, and after setCounter(5) it reads 5.
     */
    public static int getCounter() {
        if (counter == 0) {
            counter++;
        }
        return counter;
    }
    public static void setCounter(int count) {
        // Negative counts are clamped to 0, so setCounter(-3) followed by getCounter() gives 1.
        counter = count < 0 ? 0 : count;
    }
    public static void setRunning(boolean status) {
        running = status;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // With the flag off, each incoming event only stops the overlay service, so the overlay
        // closes at the next Settings event after the run ends.
        if (!running) {
            stopService(new Intent(this, OverlayWindowService.class));
            return;
        }

        // Only window-state changes lead to clicks; the service subscribes to all event types, so
        // other events pass through without effect.
        if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED == event.getEventType()) {
            running = true;
            // When the event carries no source node, the method logs and returns before any click
            // or progress update.
            AccessibilityNodeInfo nodeInfo = event.getSource();

            if (nodeInfo == null) {
                Logger.logError("Unable to get nodeInfo from the accessibility event nodes", this);
                return;
            }

            running = true;

            // On API 28 and above the confirm button id is button2_positive. The API 23 to 27
            // branch uses right_button and the same sequence otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Every switch bar found is clicked, with a 100 ms pause after each click on the
                // event thread.
                for (AccessibilityNodeInfo n : nodeInfo
                        .findAccessibilityNodeInfosByViewId("com.android.settings:id/switch_bar")) {
                    running = true;
                    n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                }
                for (AccessibilityNodeInfo n : nodeInfo
                        .findAccessibilityNodeInfosByViewId("com.android.settings:id/button2_positive")) {
                    running = true;
                    n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
                // android:id/button1 is the framework's positive dialog button; each click here is
                // followed by a 150 ms pause.
                for (AccessibilityNodeInfo n : nodeInfo
                        .findAccessibilityNodeInfosByViewId("android:id/button1")) {
                    running = true;
                    n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    try {
                        Thread.sleep(150);
                    } catch (Exception ignored) {
                    }
                }
                // Back is sent even when no node matched, so every qualifying event in this branch
                // leaves the current Settings screen.
                performGlobalAction(GLOBAL_ACTION_BACK);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (AccessibilityNodeInfo n : nodeInfo
                        .findAccessibilityNodeInfosByViewId("com.android.settings:id/switch_bar")) {
                    running = true;
                    n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                }
                for (AccessibilityNodeInfo n : nodeInfo
                        .findAccessibilityNodeInfosByViewId("com.android.settings:id/right_button")) {
                    running = true;
                    n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
                for (AccessibilityNodeInfo n : nodeInfo
                        .findAccessibilityNodeInfosByViewId("android:id/button1")) {
                    running = true;
                    n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    try {
                        Thread.sleep(200);
                    } catch (Exception ignored) {
                    }
                }
                performGlobalAction(GLOBAL_ACTION_BACK);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The list is kept so that later steps can tell whether a switch bar was
                    // present on this screen.
                    List<AccessibilityNodeInfo> toggle = nodeInfo.findAccessibilityNodeInfosByViewId("com.android.settings:id/switch_bar");
                    for (AccessibilityNodeInfo info : toggle) {
                        info.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        try {
                            Thread.sleep(50);
                        } catch (Exception ignored) {
                        }

                        // Each switch bar click ends the run at once: Back is pressed, the flag is
                        // cleared and the overlay is stopped, so later events take the early exit.
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        running = false;
                        stopService(new Intent(this, OverlayWindowService.class));
                    }
                    // A screen with no switch bar also stops the overlay but leaves running
                    // unchanged, so later events keep clicking.
                    if (toggle.isEmpty()) {
                        stopService(new Intent(this, OverlayWindowService.class));
                    }

                    for (AccessibilityNodeInfo n : nodeInfo
                            .findAccessibilityNodeInfosByViewId("com.android.settings:id/left_button")) {
                        // A toggle hit above has ended the run; the left button does not start it again.
                        if (toggle.isEmpty()) running = true;
                        n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignored) {
                        }
                    }
                    // In this branch each positive dialog click waits 250 ms and then presses
                    // Back, whereas the newer branches send one Back after all clicks.
                    for (AccessibilityNodeInfo n : nodeInfo
                            .findAccessibilityNodeInfosByViewId("android:id/button1")) {
                        n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        try {
                            Thread.sleep(250);
                        } catch (Exception ignored) {
                        }
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    }
                } else {
                    // Looking up nodes by view id needs API 18
                    performGlobalAction(GLOBAL_ACTION_BACK);
                    stopSelf();
                }
            }
            // Progress is reported after every window-state event that had a source node,
            // whichever branch ran, including the one that ends the run.
            OverlayWindowService.updateProgress();
        }
    }

    @Override
    public void onInterrupt() {
        // An interruption stops the overlay and resets both statics, so the next getCounter call
        // reads 1.
        stopService(new Intent(this, OverlayWindowService.class));
        running = false;
        counter = 0;
    }

    @Override
    public void onServiceConnected() {
        // On API 18 and above the service installs its own configuration; below that it stops
        // itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();

            // FLAG_REPORT_VIEW_IDS lets findAccessibilityNodeInfosByViewId find matches, and the
            // not-important-views flag lets ids on such views be found as well.
            info.flags = AccessibilityServiceInfo.DEFAULT | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                    | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;

            // Events of the same type are delivered at most once every 200 ms.
            info.notificationTimeout = 200;
            info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            // Only events from the Settings package reach onAccessibilityEvent.
            info.packageNames = new String[]{"com.android.settings"};
            setServiceInfo(info);
        } else {
            stopSelf();
        }
    }
}
