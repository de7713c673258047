/*
 * Checks which fences and zones FenceManager accepts, refuses, changes and deletes, and how zones
 * are armed, all on the shared singleton. Tests use distinct host IDs, IPs and zone IDs, so they
 * do not depend on each other's order.
 */
package com.dordalin.fence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordalin.fence.FenceInfo;
import com.dordalin.zone.ZoneInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class FenceManagerTest {

	static FenceManager fm;

	@BeforeClass
	public static void init() throws Exception {
		fm = FenceManager.getInstance();
		assertEquals(0, fm.init());
		Properties envs = new Properties();
		try (FileInputStream in = new FileInputStream(GeneralFence.FENCE_CONFIG)) {
			envs.load(in);
		}
		// The test expects FinishInit=true in fence.properties once init has returned 0.
		assertEquals("true", envs.getProperty("FinishInit"));
	}

	@Test
	public void aFailedInitIsTriedAgain() {
		FenceManager other = new FenceManager();
		File conf = new File(GeneralFence.FENCE_CONFIG);
		File away = new File(GeneralFence.FENCE_CONFIG + ".away");
		// With the config renamed away, init fails twice in a row, so a failure is not kept as
		// done. The same object then succeeds once the file is back.
		assertTrue(conf.renameTo(away));
		try {
			assertEquals(-1, other.init());
			assertEquals(-1, other.init());
		} finally {
			assertTrue(away.renameTo(conf));
		}
		assertEquals(0, other.init());
	}

	@Test
	public void fencesAreAddedModifiedAndRefused() {
		for (int type = 1; type <= 4; type++) {
			assertEquals(0, fm.addFence(new FenceInfo("F" + type, type, "127.0.0.1" + type, 7000)));
			assertEquals(type, fm.GetFenceInfoByID("F" + type).gettype());
			assertEquals(GeneralFence.Device_Badnetwork, fm.GetFenceStatus("F" + type));
		}
		// These calls are refused in turn: a host ID already present, F1's IP with another port,
		// and type 9, which lies outside 1 to 4.
		assertEquals(-1, fm.addFence(new FenceInfo("F1", 1, "127.0.0.19", 7000)));
		assertEquals(-1, fm.addFence(new FenceInfo("F9", 1, "127.0.0.11", 7001)));
		assertEquals(-1, fm.addFence(new FenceInfo("F9", 9, "127.0.0.19", 7000)));
		assertEquals(-1, fm.modFence(new FenceInfo("F2", 2, "127.0.0.19", 7000)));
		assertEquals(0, fm.modFence(new FenceInfo("F2", 2, "127.0.0.12", 7000, "s", "m", "d", "n", "new")));
		assertEquals("new", fm.GetFenceInfoByID("F2").getremarks());
		assertEquals(-2, fm.delFence("F9"));
		assertEquals(0, fm.delFence("F4"));
		assertEquals(-1, fm.GetFenceStatus("F4"));
	}

	@Test
	public void zonesAreCheckedAgainstTheirFence() {
		assertEquals(0, fm.addFence(new FenceInfo("Z1", 1, "127.0.0.21", 7000)));
		assertEquals(0, fm.addFence(new FenceInfo("Z4", 4, "127.0.0.24", 7000)));
		assertEquals(0, fm.addZone(new ZoneInfo(21, "Z1", 1), "1,2", 0, 0, 0));
		// Refused because channel 2 is already in zone 21. The next call is refused as a type-2
		// zone on a type-1 fence.
		assertEquals(-1, fm.addZone(new ZoneInfo(22, "Z1", 1), "2,3", 0, 0, 0));
		assertEquals(-1, fm.addZone(new ZoneInfo(22, "Z1", 2), "3", 0, 0, 0));
		assertEquals(0, fm.addZone(new ZoneInfo(24, "Z4", 4), "10,20", 0, 0, 0));
		// Ranges are inclusive, so 15..30 overlaps 10..20 while 21..30 fits. Position 30 then
		// resolves to zone 25.
		assertEquals(-1, fm.addZone(new ZoneInfo(25, "Z4", 4), "15,30", 0, 0, 0));
		assertEquals(0, fm.addZone(new ZoneInfo(25, "Z4", 4), "21,30", 0, 0, 0));
		assertEquals(25, fm.GetFenceInfoByID("Z4").zm.calcZoneID(30, 0, 0));

		assertEquals(0, fm.modZone(new ZoneInfo(21, "Z1", 1), "5,6", 0, 0, 0));
		// Moving zone 21 to channels 5,6 frees channel 2 for zone 22. Channel 6 stays taken until
		// zone 21 is deleted.
		assertEquals(0, fm.addZone(new ZoneInfo(22, "Z1", 1), "2,3", 0, 0, 0));
		assertEquals(-1, fm.addZone(new ZoneInfo(23, "Z1", 1), "6", 0, 0, 0));
		assertEquals(0, fm.delZone(21));
		assertEquals(0, fm.addZone(new ZoneInfo(23, "Z1", 1), "6", 0, 0, 0));
	}

	@Test
	public void zonesAreArmedAndDisarmed() {
		assertEquals(0, fm.addFence(new FenceInfo("A3", 3, "127.0.0.33", 7000)));
		assertEquals(0, fm.addZone(new ZoneInfo(31, "A3", 3), "1", 0, 0, 0));
		assertEquals(0, fm.defenceCtrl(31, 1));
		assertEquals(1, fm.GetFenceInfoByID("A3").zm.getStatus(31));
		assertEquals(0, fm.defenceCtrl(31, 0));
		assertEquals(0, fm.GetFenceInfoByID("A3").zm.getStatus(31));
		assertEquals(-1, fm.defenceCtrl(39, 1));
	}
}
