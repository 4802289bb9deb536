/*
 * Checks the range rules behind a scan. cIsIPUtils expands dotted ranges, in which any octet may
 * be a low-high span, returns an empty list for malformed input, and reverses byte arrays.
 * ScannableNetwork counts the hosts of a real interface address. The interface test changes the
 * host's network set-up with the ip command on br0, so it needs that interface and the right to
 * add addresses, and it removes the added address in a finally block.
 */
package com.tormevia.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

import org.junit.Test;

/** The IP range rules that a scan rests on: of a stored range, or else of the interface's subnet. */
public class IpRangeTest {
	private final cIsIPUtils utils = new cIsIPUtils();

	@Test
	public void rangesExpandInEveryOctet() {
		assertEquals(Arrays.asList("192.168.77.1", "192.168.77.2", "192.168.77.3"), utils.generate_ips("192.168.77.1-3"));
		assertEquals(Arrays.asList("10.0.0.5", "10.0.1.5", "10.1.0.5", "10.1.1.5"), utils.generate_ips("10.0-1.0-1.5"));
		// Both ends are included: 1 through 254 gives 254 addresses.
		assertEquals(254, utils.generate_ips("192.168.77.1-254").size());
		assertEquals(Arrays.asList("192.168.77.9"), utils.generate_ips("192.168.77.9"));
	}

	@Test
	public void malformedRangesGiveNoAddresses() {
		assertTrue(utils.generate_ips(null).isEmpty());
		assertTrue(utils.generate_ips("192.168.77").isEmpty());
		// A span whose low end is above its high end, 9-3, gives nothing; it is not turned around.
		assertTrue(utils.generate_ips("192.168.77.9-3").isEmpty());
	}

	@Test
	public void anInterfaceSubnetGivesItsHostsAndASingleAddressNone() throws Exception {
		ip("add");
		try {
			int found = 0;
			for (InterfaceAddress address : NetworkInterface.getByName("br0").getInterfaceAddresses()) {
				if (address.getNetworkPrefixLength() == 24) {
					// A /24 has 256 addresses; without the network and broadcast addresses that
					// leaves 254.
					assertEquals(254, ScannableNetwork.newScannableNetwork(address).scannableAddresses().length);
					found++;
				} else if (address.getNetworkPrefixLength() == 32) {
					assertEquals(0, ScannableNetwork.newScannableNetwork(address).scannableAddresses().length);
					found++;
				}
			}
			// Both prefix lengths must be seen, so the test cannot pass with neither branch run.
			assertEquals(2, found);
		} finally {
			ip("del");
		}
	}

	/** Adds or removes a /32 address on the stand-in LAN's interface. */
	private static void ip(String command) throws Exception {
		// inheritIO sends the command's output to the test's own console, and waitFor blocks until
		// it exits.
		new ProcessBuilder("ip", "addr", command, "10.77.0.1/32", "dev", "br0").inheritIO().start().waitFor();
	}

	@Test
	public void reverseArrayTurnsAndroidsByteOrderAround() {
		byte[] address = {2, 77, (byte) 168, (byte) 192};
		assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 77, 2}, utils.reverseArray(address));
		assertArrayEquals(new byte[] {1, 2, 3}, utils.reverseArray(new byte[] {3, 2, 1}));
	}
}
