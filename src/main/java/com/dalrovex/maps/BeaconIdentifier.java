/*
 * Identifies a beacon by a UUID plus optional major and minor numbers, with -1 marking an absent
 * number. It can be read from and written to JSON, and equality and hashing cover all three parts.
 * fromJson returns null unless it gets a JSONObject whose uuid parses. A missing major or minor
 * becomes -1, and toString then leaves that number out.
 */
package com.dalrovex.maps;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconIdentifier {

    private UUID uuid;
    private int major;
    private int minor;

    /**
     * Both major and minor become -1, so this identifier matches on the UUID alone.
     */
    public BeaconIdentifier(UUID uuid) {
        this(uuid, -1);
    }

    public BeaconIdentifier(UUID uuid, int major) {
        this(uuid, major, -1);
    }

    public BeaconIdentifier(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public static BeaconIdentifier fromJson(Object object) {
        if(object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)object;
            UUID uuid;
            try {
                // The default "no-uuid" cannot be parsed by UUID.fromString, so a missing uuid
                // ends up in the catch and returns null, just as a malformed one does.
                uuid = UUID.fromString(jsonObject.optString("uuid", "no-uuid"));
            }
            catch(Exception ex) {
                return null;
            }
            int major = jsonObject.optInt("major", -1);
            int minor = jsonObject.optInt("minor", -1);
            return new BeaconIdentifier(uuid, major, minor);
        }
        return null;
    }

    public UUID getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Locale.ENGLISH makes the lowercasing independent of the device locale.
        jsonObject.put("uuid", uuid.toString().toLowerCase(Locale.ENGLISH));
        jsonObject.put("major", major);
        jsonObject.put("minor", minor);
        return jsonObject;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + major;
        result = prime * result + minor;
        // A null uuid hashes as 0, which matches equals treating two null uuids as equal.
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BeaconIdentifier other = (BeaconIdentifier) obj;
        if (major != other.major)
            return false;
        if (minor != other.minor)
            return false;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        return true;
    }

    @Override
    public String toString() {
        String id = this.uuid.toString();
        // Only the parts that are present are appended. For example, major 5 with minor -1 gives
        // "<uuid>-5", and major 5 with minor 2 gives "<uuid>-5-2".
        if(major != -1) id += "-" + major;
        if(minor != -1) id += "-" + minor;
        return id;
    }

}
