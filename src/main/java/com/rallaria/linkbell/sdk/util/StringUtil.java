package com.rallaria.linkbell.sdk.util;

import java.nio.charset.StandardCharsets;

public class StringUtil
{
    /** The length of the text as the device stores it: its UTF-8 bytes. */
    public static int stringLength(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }
}
