package com.fenvabex.mfl.face;

public class Version {
    private final short major;
    private final short minor;
    private final short patch;
    private final String expiryDate;

    /**
     * Expects exactly "major.minor.patch", e.g. "2.10.3" gives 2, 10, 3; fewer parts throw
     * ArrayIndexOutOfBoundsException, non-numeric or over 32767 throws NumberFormatException,
     * extra parts are ignored.
     */
    public Version(final String version, String expiryDate) {
        String[] parts = version.split("\\.");
        major = Short.parseShort(parts[0]);
        minor = Short.parseShort(parts[1]);
        patch = Short.parseShort(parts[2]);
        // A null expiry date is stored as "unavailable", so getExpiryDate never returns null.
        if(expiryDate != null)
            this.expiryDate = expiryDate;
        else
            this.expiryDate = "unavailable";
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }

    public short getPatch() {
        return patch;
    }
}
