// Stand-in for the pjsua2 library (not the real native library): a duration in sec + msec.
package org.pjsip.pjsua2;

public class TimeVal {

    private int sec;
    private int msec;

    public TimeVal() {
    }

    static TimeVal ofMillis(long millis) {
        TimeVal t = new TimeVal();
        t.sec = (int) (millis / 1000);
        t.msec = (int) (millis % 1000);
        return t;
    }

    public int getSec() {
        return sec;
    }

    public void setSec(int sec) {
        this.sec = sec;
    }

    public int getMsec() {
        return msec;
    }
}
