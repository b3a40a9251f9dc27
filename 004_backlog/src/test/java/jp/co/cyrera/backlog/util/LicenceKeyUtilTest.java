/*
 * Tests LicenceKeyUtil in both directions. A key built from a filled LicenceKeyDto must decode to
 * a DTO with the same toString and expiry date. Text that is not hex, and hex that is not a
 * licence, must each throw LicenceKeyUtilException.
 */
package jp.co.cyrera.backlog.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import jp.co.cyrera.backlog.dto.LicenceKeyDto;

import org.junit.Test;

public class LicenceKeyUtilTest {

	@Test
	public void readsBackWhatItWrote() throws Exception {
		LicenceKeyDto licence = new LicenceKeyDto();
		licence.setSpaceKey("demo");
		licence.setLicencedName("Demo Ltd.");
		licence.setUserLimit(30);
		licence.setExpireDate(new SimpleDateFormat("yyyy-MM-dd").parse("2027-03-31"));
		licence.setSubversion(true);
		licence.setSharedFile(false);
		licence.setGit(true);

		LicenceKeyDto read = LicenceKeyUtil.cryptanalyze(LicenceKeyUtil.createLicenceKey(licence));

		assertEquals(licence.toString(), read.toString());
		assertEquals(licence.getExpireDate(), read.getExpireDate());
	}

	@Test(expected = LicenceKeyUtilException.class)
	public void refusesAKeyThatIsNotHex() throws Exception {
		LicenceKeyUtil.cryptanalyze("not a key");
	}

	@Test(expected = LicenceKeyUtilException.class)
	public void refusesHexThatIsNotALicence() throws Exception {
		LicenceKeyUtil.cryptanalyze("00112233445566778899aabbccddeeff");
	}
}
