/*
 * Checks that the click id is empty before any referrer, is read from a clickId pair, and is empty
 * again for a referrer without one.
 */
package com.torrenix.torrenixSdk.cpi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReferrerHelperTest {

	@Test
	public void clickIdComesFromTheReferrerReceived() {
		assertEquals("", ReferrerHelper.getContent());

		ReferrerHelper.setReferrer("utm_source=x&clickId=abc");
		assertEquals("abc", ReferrerHelper.getTorrenixClickId());
		assertEquals("abc", ReferrerHelper.getContent());

		ReferrerHelper.setReferrer("utm_source=x&utm_medium=y");
		assertEquals("", ReferrerHelper.getTorrenixClickId());
	}
}
