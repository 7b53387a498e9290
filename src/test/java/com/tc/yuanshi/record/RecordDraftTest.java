/*
 * Runs the same RecordSteps draft scenario on a newly booted device: a refused record becomes a
 * draft, later sent.
 */
package com.tc.yuanshi.record;

import com.tc.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class RecordDraftTest {

	@Test
	public void aRecordTheServerRefusesIsADraftThatSendsFromTheDrafts() throws Exception {
		RecordSteps.draftSentFromDrafts(Device.boot());
	}
}
