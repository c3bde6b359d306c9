// Stand-in for the pjsua2 library (not the real native library): a call's media list.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CallMediaInfoVector {

    private final List<CallMediaInfo> items = new ArrayList<CallMediaInfo>();

    CallMediaInfoVector() {
    }

    void add(CallMediaInfo info) {
        items.add(info);
    }

    public long size() {
        return items.size();
    }

    public CallMediaInfo get(int i) {
        return items.get(i);
    }
}
