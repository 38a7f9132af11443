package com.dorbelor.pm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The identity number check RegisterFillDetailActivity and ImprovePersonalDataActivity rest on. */
public class IDCardTest {

    @Test
    public void acceptsValidNumbersOnly() {
        assertEquals("YES", IDCard.IDCardValidate("11010519491231002X"));
        assertEquals("YES", IDCard.IDCardValidate("11010519491231002x"));
        assertEquals("YES", IDCard.IDCardValidate("440602199505051232"));
        // 15-digit legacy number: no check digit, year 19xx
        assertEquals("YES", IDCard.IDCardValidate("110105491231002"));

        assertNotEquals("YES", IDCard.IDCardValidate("110105194912310021")); // check digit
        assertNotEquals("YES", IDCard.IDCardValidate("990105194912310020")); // no such province
        assertNotEquals("YES", IDCard.IDCardValidate("110105194902300028")); // 30 February
        assertNotEquals("YES", IDCard.IDCardValidate("110105209901010013")); // born in the future
        assertNotEquals("YES", IDCard.IDCardValidate("11010519491231002"));  // 17 digits
        assertNotEquals("YES", IDCard.IDCardValidate("1101051949123100AX"));
    }
}
