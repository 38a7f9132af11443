package com.dorbelor.pm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the job tests on AppHost share: the app with stubs/server and its services, started before
 * each test and closed after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class HostJobs {
	protected AppHost host;

	@Before
	public void startHost() throws Exception {
		host = AppHost.start();
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}
}
