/*
 * Holds one integer result code, given to the constructor and read from the public Result field.
 */
package com.zennevex.smartlock;

public class EventAddDev {
    public int Result=0;
    public EventAddDev(int result){
        Result=result;
    }
}
