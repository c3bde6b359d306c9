// Stand-in for the pjsua2 library (not the real native library): a list of credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AuthCredInfoVector {

    private final List<AuthCredInfo> items = new ArrayList<AuthCredInfo>();

    public AuthCredInfoVector() {
    }

    public void add(AuthCredInfo info) {
        items.add(info);
    }

    public long size() {
        return items.size();
    }

    public AuthCredInfo get(int i) {
        return items.get(i);
    }

    public void clear() {
        items.clear();
    }
}
