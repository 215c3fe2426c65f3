/*
 * Checks ResultCode's number mapping: getEC turns 9, 80 and -1 into their constants and 64 into
 * null, and matchesValue compares a constant with a raw number.
 */
package com.obterel.KX.manager.main;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResultCodeTest {
    @Test
    public void mapsCodes() {
        assertEquals(ResultCode.SESSION_INVALID, ResultCode.getEC(9));
        assertEquals(ResultCode.BACKUPSETTING_ERROR, ResultCode.getEC(80));
        assertEquals(ResultCode.UNIMPLEMENTED, ResultCode.getEC(-1));
        assertNull(ResultCode.getEC(64));
        assertTrue(ResultCode.USER_PASSWORD_MINPASSLENGTH.matchesValue(71));
        assertFalse(ResultCode.FAIL.matchesValue(0));
    }
}
