// Stand-in for the pjsua2 library (not the real native library): a JSON document in a file.
package org.pjsip.pjsua2;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class JsonDocument {

    private ContainerNode root = new ContainerNode(new JSONObject());

    public JsonDocument() {
    }

    public ContainerNode getRootContainer() {
        return root;
    }

    public void saveFile(String path) throws Exception {
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(root.jsonObject().toString(2).getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void loadFile(String path) throws Exception {
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        root = new ContainerNode(new JSONObject(bytes.toString("UTF-8")));
    }

    public void delete() {
        root = new ContainerNode(new JSONObject());
    }
}
