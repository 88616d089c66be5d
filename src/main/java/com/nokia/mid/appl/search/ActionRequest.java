package com.nokia.mid.appl.search;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import unnamed.ByteWriter;
import unnamed.CategoryCache;
import unnamed.HttpClient;
import unnamed.RecordStoreHelper;
import unnamed.UpdateManager;

/**
 * An action the configuration server asks for (an actionRequest element):
 * install, update or remove the plugin named by target.
 */
public class ActionRequest {

    /** The plugin (or application uid) the action is for, lowercased. */
    public String target;

    /** Where the new descriptor is downloaded from. */
    public String uri;

    /** The id and version of the updateDetails element. */
    public String id;
    public String version;

    private final String type;
    private final boolean forced;

    public ActionRequest(String target, String type, String force) {
        this.target = target;
        // Until setUpdateDetails replaces it, the id is the target, so remove() and the record key
        // fall back to the plugin name.
        this.id = target;
        this.type = type;
        // The comparison ignores case, and anything else, null included, means not forced.
        this.forced = "true".equalsIgnoreCase(force);
    }

    public void setUpdateDetails(String id, String uri, String version) {
        this.id = id;
        this.uri = uri;
        this.version = version;
    }

    /** The type attribute as the server sent it. */
    public String getType() {
        return type;
    }

    public boolean isForced() {
        return forced;
    }

    /**
     * 1 = install or update the descriptor, 2 = remove, 3 = uninstall
     * (removed the same way), 0 = unknown type.
     */
    public int getAction() {
        // Types compare case-sensitively, and a null type gives 0. Install and update share one
        // path.
        if ("install".equals(type) || "update".equals(type)) {
            return 1;
        }
        if ("remove".equals(type)) {
            return 2;
        }
        if ("uninstall".equals(type)) {
            return 3;
        }
        return 0;
    }

    /**
     * Downloads the descriptor from uri, keeps it in the record store
     * "PluginStore" under id and lets the update manager replace the installed
     * plugin with it (UpdateManager.replacePlugin, which stores it as the bundled
     * plugins are stored).
     */
    public void install(UpdateManager updateManager, SearchMIDlet app) {
        // Without updateDetails there is no uri, so nothing is downloaded or stored.
        if (uri == null) {
            return;
        }
        HttpClient connection = new HttpClient("Update");
        ByteWriter writer = new ByteWriter();
        try {
            // The whole body is read into memory in 512-byte chunks before anything is written to
            // the store.
            InputStream in = connection.request(uri, null, null, 0);
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int len;
            while ((len = in.read(buffer)) != -1) {
                xml.write(buffer, 0, len);
            }

            DataOutputStream out = writer.open();
            // The record holds the id as writeUTF (length-prefixed) followed by the raw descriptor
            // bytes.
            out.writeUTF(id);
            out.write(xml.toByteArray());
            out.flush();

            RecordStoreHelper helper = new RecordStoreHelper();
            // The old record with this id is removed first, so the store keeps one record per id.
            helper.removeRecord("PluginStore", id);
            helper.addRecord("PluginStore", writer.toByteArray(), true);
            // This runs only after the record is stored, because the update manager reads it from
            // the store by id.
            updateManager.replacePlugin(target, id);
        } catch (Exception e) {
            // Any failure is only printed, and install returns normally either way.
            e.printStackTrace();
        } finally {
            writer.close();
            connection.close();
        }
    }

    /** Removes the plugin of the given action from the category cache. */
    public void remove(ActionRequest action) {
        // This removes the given action's id, not this request's.
        CategoryCache.getInstance().removeItem(action.id, true);
    }
}
