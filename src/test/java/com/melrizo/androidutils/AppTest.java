/*
 * Checks that Robolectric builds the manifest's application as App, the class the other tests cast
 * it to.
 */
package com.melrizo.androidutils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appIsCreatedFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
    }
}
