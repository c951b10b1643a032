/*
 * Holds one VPN server entry: display name, IP, cipher and access tier. VpnAccount.canAccess
 * checks the tier, and VpnLocation uses the IP and cipher to write the OpenVPN config.
 */
package com.gardemex.android;

public class Location {
    public enum Location_Type {
        Paid_Location,
        Free_Location,
        Freemium_Location,
        Trial_Location
    }

    private String      mIP;
    private String      mName;
    private Location_Type type; //Free, freemium, paid or trial
    private String      mCipher;

    public Location(String name, String ip, Location_Type type, String cipher) {
        this.setName(name);
        this.setIp(ip);
        this.setCipher(cipher);
        this.setType(type);
        // Any name equal to Trial, ignoring case, overrides the type argument. For example, name
        // trial with Paid_Location ends up as Trial_Location; a later setType call can still
        // change it.
        if (name.equalsIgnoreCase("Trial")) {
            this.type = Location_Type.Trial_Location;
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isFreeLocation() {
        return type == Location_Type.Free_Location;
    }

    public boolean isFreemiumLocation() {
        return type == Location_Type.Freemium_Location;
    }

    public void setType(Location_Type lType) {
        type = lType;
    }

    public Location_Type getType() {
        return type;
    }

    public void setIp(String ip) {
        mIP = ip;
    }

    public String getIp() {
        return mIP;
    }

    public String getName(){
        return mName;
    }

    public void setCipher(String cipher) {
        mCipher = cipher;
    }

    public String getCipher() {
        return mCipher;
    }
}
