/*
 * Loads the jnipwm native library once at class initialization and exposes a native buzzer start
 * taking a frequency.
 */
package com.bellarex.pwm;

import android.util.Log;

public class pwm {
    static {

        try{
            System.loadLibrary("jnipwm");
        }catch (UnsatisfiedLinkError ule){
            // A load failure is only logged, so calling buzzerStart afterwards throws
            // UnsatisfiedLinkError.
            Log.e("ZZZ", "ERROR:" + ule.toString());
        }
    }


    public native void buzzerStart(int freq);
}
