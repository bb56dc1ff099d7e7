/*
 * Pins ServerUrl.host: a bare name gains the instance domain; scheme, case, port, path, outer dots
 * and spaces are stripped; blank input gives "".
 */
package com.lorvebex.app

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerUrlTest {
    @Test
    fun hostRules() {
        assertEquals("demo.fleetcloud.example", ServerUrl.host("demo"))
        assertEquals("demo.fleetcloud.example", ServerUrl.host(" HTTPS://Demo.fleetcloud.example.:8443/x/y "))
        assertEquals("otra.empresa.com", ServerUrl.host("http://.otra.empresa.com/"))
        assertEquals("", ServerUrl.host("   "))
        assertEquals("", ServerUrl.host("https://"))
    }
}
