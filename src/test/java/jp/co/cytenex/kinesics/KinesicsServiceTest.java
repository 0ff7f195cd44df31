/*
 * Feeds simulated linear-acceleration samples to KinesicsService and checks which of its
 * configured actions it broadcasts. The service is started with extras that name a two-tap and a
 * three-tap action, and a local receiver records every action it gets. The service's worker runs
 * on its own thread, so the test mixes advancing the main looper's clock with real sleeps. A tap
 * is a short pulse sent through the shadow sensor manager. settle lets the tap sequence end, then
 * delivers the broadcasts posted to the main looper.
 */
package jp.co.cytenex.kinesics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class KinesicsServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order, added on the main looper.
     */
    private final List<String> received = new ArrayList<>();
    private ShadowSensorManager sensors;
    private Sensor sensor;

    @Test
    public void twoTapsBroadcastTheTwoTapActionAndOneTapNothing() throws Exception {
        ServiceController<KinesicsService> controller = start();

        tap();
        settle(1000);
        assertTrue("a single tap fires no action", received.isEmpty());

        tap();
        tap();
        settle(1000);
        // Two taps must give exactly one two-tap action and no three-tap action.
        assertEquals(List.of("test.TWO_TAPS"), received);
        controller.destroy();
    }

    private ServiceController<KinesicsService> start() throws InterruptedException {
        // a device has been up for a while: the worker reads an uptime far from zero
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        sensors.addSensor(sensor);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter("test.TWO_TAPS", "test.THREE_TAPS"));

        Intent intent = new Intent(context, KinesicsService.class)
                .putExtra("2tap_action", "test.TWO_TAPS")
                .putExtra("3tap_action", "test.THREE_TAPS");
        ServiceController<KinesicsService> controller =
                Robolectric.buildService(KinesicsService.class, intent).create().startCommand(0, 1);
        // The listener is registered off the test thread, so the test polls for up to 100 × 20 ms
        // = 2 s before asserting.
        for (int i = 0; i < 100 && !sensors.hasListener(controller.get()); i++) {
            Thread.sleep(20);
        }
        assertTrue(sensors.hasListener(controller.get()));
        return controller;
    }

    /** One pulse: a rise to 8 m/s² held for 120 ms, then back to rest, which the service reads as a tap. */
    private void tap() throws InterruptedException {
        send(0);
        // Six raised samples 20 ms apart keep the value up for about 120 ms.
        for (int i = 0; i < 6; i++) {
            send(4);
        }
        send(0);
        send(0);
        Thread.sleep(300); // the worker polls every 100 ms
    }

    private void send(float x) {
        // Each sample first moves the simulated clock 20 ms forward, so successive samples are
        // spaced 20 ms apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, new float[] {x, 0, 0}).build();
        sensors.sendSensorEventToListeners(event);
    }

    /** Lets more than maxTimeBetweenTaps pass, so the worker ends the sequence, then delivers broadcasts. */
    private void settle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Real time for the worker thread to see the gap and post its broadcast; the idle that
        // follows delivers it.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            // Each given action is added, so one receiver hears both the two-tap and the three-tap
            // action.
            filter.addAction(action);
        }
        return filter;
    }
}
