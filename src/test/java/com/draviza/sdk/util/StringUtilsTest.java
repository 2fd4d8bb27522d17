package com.draviza.sdk.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void bracketedTextKeepsDollarSignsAndBackslashes() {
        assertEquals("Pay $4.99 now or C:\\save", StringUtils.highlightBracketText("Pay [$4.99] now or [C:\\save]",
                "#ff0000").toString());
    }
}
