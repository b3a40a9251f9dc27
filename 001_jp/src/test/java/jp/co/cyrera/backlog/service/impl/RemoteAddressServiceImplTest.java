/*
 * Checks RemoteAddressServiceImpl.validate. It passes when the client matches one allowed entry or
 * the list is empty, and otherwise throws InvalidRemoteAddressException.
 */
package jp.co.cyrera.backlog.service.impl;

import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import jp.co.cyrera.backlog.entity.RemoteAddress;
import jp.co.cyrera.backlog.servlet.filters.InvalidRemoteAddressException;

import org.junit.Test;

public class RemoteAddressServiceImplTest {

	private static RemoteAddress address(String ip, String mask) {
		RemoteAddress a = new RemoteAddress();
		a.setIpAddress(ip);
		a.setMask(mask);
		return a;
	}

	/**
	 * Overrides the text provider with one bound to the root locale for the messages validate
	 * builds.
	 */
	private final RemoteAddressServiceImpl service = new RemoteAddressServiceImpl() {
		@Override
		protected com.opensymphony.xwork.TextProvider getTextProvider() {
			return new com.opensymphony.xwork.TextProviderSupport(getClass(), () -> java.util.Locale.ROOT);
		}
	};

	@Test
	public void masksAndExactAddresses() throws Exception {
		// A mask may be a prefix length or a dotted mask, and an entry without a mask must match
		// exactly. Matching any one entry is enough.
		service.validate(Arrays.asList(address("10.0.0.0", "8"), address("192.168.1.5", null)), "10.20.30.40");
		service.validate(Arrays.asList(address("192.168.1.0", "255.255.255.0")), "192.168.1.200");
		// An empty list accepts any client.
		service.validate(Collections.<RemoteAddress> emptyList(), "203.0.113.9");
		rejected("192.168.1.6", address("192.168.1.5", null));
		rejected("192.168.2.1", address("192.168.1.0", "24"));
		// An IPv6 client does not match an IPv4 entry.
		rejected("::1", address("10.0.0.0", "8"));
	}

	private void rejected(String client, RemoteAddress allowed) {
		try {
			service.validate(Arrays.asList(allowed), client);
			// Reached only if validate accepted the address.
			fail(client + " accepted");
		} catch (InvalidRemoteAddressException expected) {
		}
	}
}
