/*
 * Stand-in for the native side of android.app.NativeActivity, which Robolectric (the host here)
 * lacks: NativeActivity.onCreate would load the engine through a dalvik class loader. This shadow
 * runs only Activity's own onCreate and loads no native code; the activity's natives come from the
 * engine stand-in, libgrandpa_app.so, which the activity class loads itself.
 */
package com.ixberen.host;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity m_realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, m_realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
