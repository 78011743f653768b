/*
 * Stand-in for the device's class path, for Robolectric (the host here). On a device the app's
 * code gets the Apache HTTP client that the app ships (httpclient 4.5), but Robolectric's Android
 * jar carries a few older classes of the same names, which would win and break it. This runner
 * leaves that package to the test class path, where httpclient comes before the Android jar.
 */
package com.ixberen.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
