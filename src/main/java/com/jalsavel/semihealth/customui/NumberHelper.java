/*
 * Formats an int to at least two digits with a leading zero.
 */
package com.jalsavel.semihealth.customui;

import java.text.DecimalFormat;

class NumberHelper
{
    public static String LeftPad_Tow_Zero(int num)
    {
    	// Pattern "00" pads numbers to two digits: 7 gives "07", 123 stays "123", and -5 gives
    	// "-05".
    	DecimalFormat df = new DecimalFormat("00");
    	return df.format(num);
    }
}
