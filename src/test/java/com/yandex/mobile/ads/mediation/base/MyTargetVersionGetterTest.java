/*
 * Checks that MyTargetVersionGetter1 and MyTargetVersionGetter2 each return
 * MyTargetVersion.VERSION from get() on their INSTANCE; plain JUnit.
 */
package com.yandex.mobile.ads.mediation.base;

import static org.junit.Assert.assertEquals;

import com.my.target.common.MyTargetVersion;

import org.junit.Test;

public class MyTargetVersionGetterTest {

    @Test
    public void bothGettersReadTheMyTargetVersion() {
        assertEquals(MyTargetVersion.VERSION, MyTargetVersionGetter1.INSTANCE.get());
        assertEquals(MyTargetVersion.VERSION, MyTargetVersionGetter2.INSTANCE.get());
    }
}
