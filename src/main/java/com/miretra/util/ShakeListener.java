/*
 * Turns accelerometer readings into shake and coarse screen-rotation callbacks for an activity.
 * Each sample is first remapped by the display's current rotation, then sorted into 0, 90, 180 or
 * 270 degrees by ±4 thresholds, and shakes are found from summed axis changes between samples.
 * resume() registers for sensor events and pause() releases them; callbacks go to the listener set
 * with setOnShakeListener.
 */
package com.miretra.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

/*
 * This class captures device orientation changes and shake motions
 * from the device's accelerometer.
 */

public class ShakeListener implements SensorEventListener {
  
  // shake parameters
  private static final int FORCE_THRESHOLD = 400;
  /**
   * Times are milliseconds on System.currentTimeMillis: samples under 100 ms apart are skipped, a
   * 300 ms gap between strong samples resets the count, and shakes fire at most once per 750 ms.
   */
  private static final int TIME_THRESHOLD = 100;
  private static final int SHAKE_TIMEOUT = 300;
  private static final int SHAKE_DURATION = 750;
  private static final int SHAKE_COUNT = 3;
  
  // flick types
  public static final int FLICK_LEFT = 0;
  public static final int FLICK_RIGHT = 1;
  public static final int FLICK_UP = 2;
  public static final int FLICK_DOWN = 3;
 
  // shake listener member variables
  private SensorManager mSensorMgr;
  private Sensor accelerometer;
  /**
   * Baseline for the first speed calculation; mLastTime starts at 0, so the first diff is huge and
   * its speed near zero.
   */
  private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
  private float mNowX=-1.0f, mNowY=-1.0f, mNowZ=-1.0f;
  private long mLastForce;
  private int mShakeCount;
  private long mLastTime;
  private long mLastShake;
  private int rotation = 0;
 
  // listener to trigger
  private OnShakeListener mShakeListener;
  // parent activity
  private Activity mActivity;
  
  
  public ShakeListener(Activity activity)
  {
	  mShakeCount = 0;
	  mActivity = activity;
  }
  
  public void setOnShakeListener(OnShakeListener listener)
  {
     this.mShakeListener = listener;
  }
  
  // only needs to be called in onResume()
  public void resume() 
  {
     // Throws if there is no sensor manager or registration fails, unregistering first in the
     // latter case.
     mSensorMgr = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
     if (mSensorMgr == null) 
     {
        throw new UnsupportedOperationException("Sensors not supported");
     }
     accelerometer = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
     boolean supported = mSensorMgr.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
     if (!supported) 
     {
        mSensorMgr.unregisterListener(this, accelerometer);
        throw new UnsupportedOperationException("Accelerometer not supported");
     }
  }
  
  // must be called in onPause()
  public void pause()
  {
     // release sensor
     if (mSensorMgr != null)
     {
        // Nulling the manager makes a repeated pause() a no-op; resume() fetches it again.
        mSensorMgr.unregisterListener(this, accelerometer);
        mSensorMgr = null;
     }
  }
  
  public void triggerShake()
  {
     if (mShakeListener != null) 
     {
        mShakeListener.onShake();
     }
  }
  
  public void onSensorChanged(SensorEvent event) 
  {
     if (event.sensor == accelerometer) 
     {
        long now = System.currentTimeMillis();
        
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        
        float tmp;
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int displayRotation = display.getRotation();
        // Swaps and negates axes for the display rotation; ROTATION_90 falls to default and keeps
        // the raw values.
        switch (displayRotation) {
        case Surface.ROTATION_0:
        	tmp = x;
        	x = y;
        	y = -tmp;
        	break;
        case Surface.ROTATION_180:
        	tmp = x;
        	x = -y;
        	y = tmp;
        	break;
        case Surface.ROTATION_270:
        	x = -x;
        	y = -y;
        	break;
        default:
        	break;
        }
        
        // rotation in degrees
        if (x > 4.0f && y < 4.0f)
        {
        	setRotation(0);
        }
        else if (x < 4.0f && y > 4.0f)
        {
        	setRotation(90);
        }
        else if (x < -4.0f && y < 4.0f)
        {
        	setRotation(180);
        }
        else if (x > -4.0f && y < -4.0f)
        {
        	setRotation(270);
        }

        
        // check if shake is likely to have stopped
        if (now - mLastForce > SHAKE_TIMEOUT) 
        {
           mShakeCount = 0;
        }
        
        // track time between accelerometer sampling
        if ((now - mLastTime) > TIME_THRESHOLD) 
        {
           long diff = now - mLastTime;
           
           mNowX = x;
           mNowY = y;
           mNowZ = z;
           // Change in the sum of the three axes per millisecond, scaled by 10000: a change of 10
           // over 200 ms gives 500, above FORCE_THRESHOLD.
           float speed = Math.abs(mNowX + mNowY + mNowZ - mLastX - mLastY - mLastZ) / diff * 10000;
           
  
           if (speed > FORCE_THRESHOLD) 
           {
              // shake event detected if force is maintained
              if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) 
              {
                 mLastShake = now;
                 mShakeCount = 0;
                 // trigger listener
                 if (mShakeListener != null) 
                 {
                    mShakeListener.onShake();
                 }
              }
              mLastForce = now;
           }
           mLastTime = now;
           mLastX = mNowX;
           mLastY = mNowY;
           mLastZ = mNowZ;
        }
     }
  }
 
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) 
  {
     // ignore      
  }
  
  public interface OnShakeListener 
  {
     public void onShake();
     public void onFlick(int flickType, float x, float y, float z);
     public void onRotationChange(int newRot);
  }

/**
 * Notifies only when the value changes and a listener is set; the value is stored either way, so a
 * change made with no listener set is never reported.
 */
public void setRotation(int rotation) {
	if (rotation != this.rotation && this.mShakeListener != null) {
		this.mShakeListener.onRotationChange(rotation);
	}
	this.rotation = rotation;
}

public int getRotation() {
	return rotation;
}
}
