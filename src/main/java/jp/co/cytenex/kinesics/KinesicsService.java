/*
 * Runs as a started Android service that turns short jolts from the linear-acceleration sensor
 * into taps and broadcasts a configured action for two, three or four taps in a row. onCreate
 * starts a worker thread that registers the service as sensor listener, runs the tap-counting loop
 * and unregisters when the loop ends. Sensor callbacks detect a single shake and hand it to the
 * loop by setting shakeDetectTime and calling notify on the service's monitor, on which the loop
 * waits. onStartCommand updates thresholds and action names from intent extras, and toasts appear
 * only in debug mode.
 */
package jp.co.cytenex.kinesics;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@TargetApi(9)
public class KinesicsService extends Service implements SensorEventListener {
	private static final String TAG = KinesicsService.class.getSimpleName();

	private static final float SENSOR_ZERO_DEFAULT = 2.0f;

	private static final float SENSOR_TRIGGER_DEFAULT = 5.0f;

	private static final float SENSOR_ZERO_ALPHA = 0.1f;

	private static final float SENSOR_TRIGGER_ALPHA = 0.2f;

	private static final int MIN_TIME_SINCE_ZERO_DEFAULT = 100;

	private static final int MIN_TIME_SINCE_ZERO_ALPHA = 3;

	private long lastSensorTime = 0;

	/**
	 * Peak magnitude of the current pulse, reset whenever the magnitude drops below
	 * sensorZeroLevel.
	 */
	private float sensorMax = 0;

	/**
	 * Milliseconds since the current peak was set.
	 */
	private int maxTimeDiff = 0;
	
	/**
	 * Milliseconds the magnitude has stayed at or above sensorZeroLevel in the current pulse.
	 */
	private int zeroTimeDiff = 0;

	/**
	 * Uptime of the last detected shake, written by the sensor callback and cleared by run once
	 * counted.
	 */
	private volatile long shakeDetectTime = 0;

	private long tapDetectTime = 0;

	private int tapCount = 0;

	private float lastx, lasty, lastz;

	private Handler toastHandler;

	private volatile boolean running = false;

	private volatile boolean shutdown = false;

	/**
	 * The settings below are volatile because onStartCommand writes them while the worker thread
	 * reads some of them.
	 */
	private volatile int minTimeSinceZero = MIN_TIME_SINCE_ZERO_DEFAULT;

	private volatile int maxTimeSinceZero = 500;

	private volatile int maxTimeSinceTrigger = 400;

	private volatile int maxTimeBetweenTaps = 800;

	private volatile float sensorZeroLevel = SENSOR_ZERO_DEFAULT;

	private volatile float sensorTriggerLevel = SENSOR_TRIGGER_DEFAULT;

	private volatile boolean debug = false;

	private String action2tap = null;

	private String action3tap = null;

	private String action4tap = null;

	private Thread thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		if (thread == null) {
			running = true;
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean initialized = false;

					try {
						initialize();
						initialized = true;
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						if (initialized) {
							toast("running");
							// Runs on this worker thread until shutdown is set or onDestroy
							// interrupts the wait.
							KinesicsService.this.run();
						}
					} catch (InterruptedException e) {
						// interrupted by onDestroy
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (initialized) {
							try {
								deinitialize();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Clearing thread lets a later onCreate start a new worker; stopSelf ends
						// the service whether the loop exited by shutdown, interruption or error.
						thread = null;
						running = false;

						toast("stopping");

						stopSelf();
					}
				}
			});
			
			thread.start();
		}

		// Handler() binds to the looper of the thread calling onCreate; toasts requested before it
		// exists are silently skipped by toast.
		if (toastHandler == null) {
			toastHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String s = (String) msg.obj;
					Toast.makeText(KinesicsService.this, "KINESICS: " + s, Toast.LENGTH_SHORT).show();
				}
			};
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent == null ? null : intent.getExtras();
		String s;		

		if (extras != null) {
			minTimeSinceZero = extras.getInt("minTimeSinceZero",
					minTimeSinceZero);
			maxTimeSinceZero = extras.getInt("maxTimeSinceZero",
					maxTimeSinceZero);
			maxTimeSinceTrigger = extras.getInt("maxTimeSinceTrigger",
					maxTimeSinceTrigger);
			maxTimeBetweenTaps = extras.getInt("maxTimeBetweenTaps",
					maxTimeBetweenTaps);
			// Levels arrive as integers in hundredths, so 250 gives 2.5; when the key is absent
			// the current level is kept, e.g. 2.0 round-trips as 200.
			sensorZeroLevel = extras.getInt("sensorZeroLevel",
					Math.round(sensorZeroLevel * 100)) / 100f;
			sensorTriggerLevel = extras.getInt("sensorTriggerLevel",
					Math.round(sensorTriggerLevel * 100)) / 100f;

			// sensitivity overrides both levels and minTimeSinceZero from the defaults:
			// sensitivity 10 gives zero level 3.0, trigger 7.0 and 130 ms.
			if (extras.containsKey("sensitivity")) {
				float sensitivity = extras.getFloat("sensitivity", 0);
				sensorZeroLevel = SENSOR_ZERO_DEFAULT + sensitivity
						* SENSOR_ZERO_ALPHA;
				sensorTriggerLevel = SENSOR_TRIGGER_DEFAULT + sensitivity
						* SENSOR_TRIGGER_ALPHA;
				minTimeSinceZero = MIN_TIME_SINCE_ZERO_DEFAULT
						+ (int) (sensitivity * MIN_TIME_SINCE_ZERO_ALPHA);
			}

			if (extras.containsKey("enabled")) {
				// Disabling only sets shutdown; the worker loop exits on its next wake-up and
				// onSensorChanged stops analysing readings.
				if (!extras.getBoolean("enabled", false) && running) {
					shutdown = true;
				}
			}

			String s2t = extras.getString("2tap_action");
			if (s2t != null) {
				action2tap = s2t;
			}

			String s3t = extras.getString("3tap_action");
			if (s3t != null) {
				action3tap = s3t;
			}

			String s4t = extras.getString("4tap_action");
			if (s4t != null) {
				action4tap = s4t;
			}

			debug = extras.getBoolean("debug", debug);

			s = "config updated";
		} else {
			s = "received intent";
		}

		toast(s);

		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above handles.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (thread != null) {
			toast("stopping");
			// Interrupting makes wait in run throw InterruptedException, so the worker's finally
			// block unregisters the sensor and stops the service.
			thread.interrupt();
		}
		toast("destroyed");
		toastHandler = null;
	}

	private void initialize() {
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void deinitialize() {
		// disables sensor readings
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long t = SystemClock.uptimeMillis();

		// The first event only records its time, so every analysed event has a real time
		// difference.
		if (lastSensorTime != 0) {
			if (!shutdown) {
				try {
					readAccelerometer(event, t);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		lastSensorTime = t;
	}

	private void readAccelerometer(SensorEvent hardwareEvent, long t) {
		// Each axis combines the current and previous reading by adding them.
		float x = lastx + hardwareEvent.values[0];
		float y = lasty + hardwareEvent.values[1];
		float z = lastz + hardwareEvent.values[2];

		lastx = hardwareEvent.values[0];
		lasty = hardwareEvent.values[1];
		lastz = hardwareEvent.values[2];

		int timediff = (int) (t - lastSensorTime);
		
		float r = (float) Math.sqrt(x * x + y * y + z * z);		

		// A drop below the zero level ends a pulse; it counts as a shake only if the peak came
		// after the pulse began, the pulse lasted more than minTimeSinceZero and at most
		// maxTimeSinceZero ms, the drop came within maxTimeSinceTrigger of the peak, and the peak
		// reached sensorTriggerLevel. With defaults, a 200 ms pulse peaking at 6.0 after 80 ms
		// gives zeroTimeDiff 200 and maxTimeDiff 120, passing every test.
		if (r < sensorZeroLevel) {
			if (zeroTimeDiff > maxTimeDiff) {
				if (zeroTimeDiff > minTimeSinceZero && zeroTimeDiff <= maxTimeSinceZero && maxTimeDiff <= maxTimeSinceTrigger) {					
					if (sensorMax >= sensorTriggerLevel) {
						// notify wakes run early; the lock is free only while run sits in wait.
						synchronized (this) {
							shakeDetectTime = t;
							notify();
						}
					}
				}
			}
			
			zeroTimeDiff = 0;
			sensorMax = 0;
		} else if (r > sensorMax) {
			// A new peak restarts the peak timer but keeps the pulse timer running.
			maxTimeDiff = 0;
			sensorMax = r;
			zeroTimeDiff += timediff;
		} else {
			zeroTimeDiff += timediff;
			maxTimeDiff += timediff;
		} 
	}

	private synchronized void run() throws InterruptedException {
		while (!shutdown) {
			// wait releases the monitor so the sensor callback can enter its synchronized block;
			// the 100 ms timeout bounds how often shutdown and the tap gap are checked.
			wait(100);

			long t = SystemClock.uptimeMillis();

			// A shake within the last 500 ms counts as one tap; clearing shakeDetectTime keeps the
			// same shake from being counted again on the next wake-up.
			if (t - shakeDetectTime < 500) {
				// tap detected
				shakeDetectTime = 0;
				tapDetectTime = t;
				tapCount++;
			} else {
				// A sequence ends after more than maxTimeBetweenTaps ms without a tap; only 2 to 4
				// taps fire an action, and any count is then reset. With defaults, three taps each
				// under 800 ms apart followed by over 800 ms of quiet fire the 3-tap action.
				if (tapCount > 0 && t - tapDetectTime > maxTimeBetweenTaps) {
					if (tapCount >= 2 && tapCount <= 4) {
						fireAction(tapCount);
						toast(tapCount + " taps");
					}
					tapCount = 0;
				}
			}
		}
	}

	private void fireAction(int tapNo) {
		String action = null;
		switch (tapNo) {
		case 2:
			action = action2tap;
			break;
		case 3:
			action = action3tap;
			break;
		case 4:
			action = action4tap;
			break;
		}

		// Counts with no configured action send nothing; LocalBroadcastManager delivers only to
		// receivers registered in this process.
		if (action != null) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(action));
		}
	}

	private void toast(String text) {
		// Read once into a local because onDestroy may null the field between the check and the
		// use.
		Handler handler = toastHandler;
		if (debug && handler != null) {
			Message message = handler.obtainMessage();
			message.obj = text;
			handler.sendMessage(message);
		}
	}
}
