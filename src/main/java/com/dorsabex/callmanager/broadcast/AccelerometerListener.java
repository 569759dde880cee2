/*
 * Callback contract for accelerometer readings and shake events with their force.
 */
package com.dorsabex.callmanager.broadcast;

public interface AccelerometerListener {
    void onAccelerationChanged(float x, float y, float z);
    void onShake(float force);
}
