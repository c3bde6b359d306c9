// Stand-in for the pjsua2 library (not the real native library): a node of a JSON document,
// either an object (values by name) or an array (values in order; the name is ignored there,
// reads consume the next element and writes append).
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContainerNode {

    private final JSONObject object;
    private final JSONArray array;
    private int next;
    private final Set<String> readNames = new HashSet<String>();

    ContainerNode(JSONObject object) {
        this.object = object;
        this.array = null;
    }

    ContainerNode(JSONArray array) {
        this.object = null;
        this.array = array;
    }

    JSONObject jsonObject() {
        return object;
    }

    public boolean hasUnread() {
        if (array != null) {
            return next < array.length();
        }
        return readNames.size() < object.length();
    }

    public ContainerNode readContainer(String name) throws Exception {
        Object v = read(name);
        if (!(v instanceof JSONObject)) {
            throw new Exception("\"" + name + "\" is not a container");
        }
        return new ContainerNode((JSONObject) v);
    }

    public ContainerNode readArray(String name) throws Exception {
        Object v = read(name);
        if (!(v instanceof JSONArray)) {
            throw new Exception("\"" + name + "\" is not an array");
        }
        return new ContainerNode((JSONArray) v);
    }

    public String readString(String name) throws Exception {
        Object v = read(name);
        if (!(v instanceof String)) {
            throw new Exception("\"" + name + "\" is not a string");
        }
        return (String) v;
    }

    public int readInt(String name) throws Exception {
        Object v = read(name);
        if (!(v instanceof Number)) {
            throw new Exception("\"" + name + "\" is not a number");
        }
        return ((Number) v).intValue();
    }

    public ContainerNode writeNewContainer(String name) throws Exception {
        JSONObject o = new JSONObject();
        write(name, o);
        return new ContainerNode(o);
    }

    public ContainerNode writeNewArray(String name) throws Exception {
        JSONArray a = new JSONArray();
        write(name, a);
        return new ContainerNode(a);
    }

    public void writeString(String name, String value) throws Exception {
        write(name, value == null ? "" : value);
    }

    public void writeInt(String name, int value) throws Exception {
        write(name, value);
    }

    private Object read(String name) throws Exception {
        if (array != null) {
            if (next >= array.length()) {
                throw new Exception("no unread element left for \"" + name + "\"");
            }
            return array.get(next++);
        }
        if (!object.has(name)) {
            throw new Exception("\"" + name + "\" not found");
        }
        readNames.add(name);
        return object.get(name);
    }

    private void write(String name, Object value) throws Exception {
        if (array != null) {
            array.put(value);
        } else {
            object.put(name, value);
        }
    }
}
