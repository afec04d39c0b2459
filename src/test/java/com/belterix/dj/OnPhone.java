package com.belterix.dj;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test runs on a new phone, and the app's activities are destroyed when it ends. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {

    @Before
    public void setUpPhone() {
        Phone.setUp();
    }

    @After
    public void tearDownPhone() {
        Phone.tearDown();
    }
}
