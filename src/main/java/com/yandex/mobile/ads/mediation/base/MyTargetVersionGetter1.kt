/*
 * Wraps MyTargetVersion.VERSION as a receiverless property reference, usable wherever a KProperty0
 * is expected.
 */
package com.yandex.mobile.ads.mediation.base

import com.my.target.common.MyTargetVersion
import kotlin.jvm.internal.PropertyReference0Impl

// Property reference to MyTargetVersion.VERSION
internal object MyTargetVersionGetter1 : PropertyReference0Impl(MyTargetVersion::class.java, "VERSION", "getVERSION()Ljava/lang/String;", 0) {
    /**
     * Reads the field on each call, so nothing is cached.
     */
    override fun get() = MyTargetVersion.VERSION
}
