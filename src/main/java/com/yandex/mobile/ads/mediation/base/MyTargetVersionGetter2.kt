/*
 * A second receiverless property reference to MyTargetVersion.VERSION, built the same way as the
 * first getter object.
 */
package com.yandex.mobile.ads.mediation.base

import com.my.target.common.MyTargetVersion
import kotlin.jvm.internal.PropertyReference0Impl

// Property reference to MyTargetVersion.VERSION
internal object MyTargetVersionGetter2 : PropertyReference0Impl(MyTargetVersion::class.java, "VERSION", "getVERSION()Ljava/lang/String;", 0) {
    /**
     * Returns the current SDK version string at call time, with no caching.
     */
    override fun get() = MyTargetVersion.VERSION
}
