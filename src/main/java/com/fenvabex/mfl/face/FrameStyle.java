package com.fenvabex.mfl.face;

public enum FrameStyle {
    /**
     * The int passed here, not the ordinal, is what getValue returns.
     */
    OVAL(1),
    RECTANGLE(2);
    
    private final int value;

    FrameStyle(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
}
