package com.tormevia.agent;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	@Test
	public void showsTheManifestVersionName() {
		HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
		assertEquals("Version: 1.0", ((TextView) help.findViewById(R.id.versionNumber)).getText().toString());
	}
}
