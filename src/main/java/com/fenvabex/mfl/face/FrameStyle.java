package com.fenvabex.mfl.face;

public enum FrameStyle {
    /**
     * The int passed here, not the ordinal, is what getValue returns.
     */
    OVAL(1),
    RECTANGLE(2);
    
    private final int value;

    FrameStyle(int setValue) {
        this.value = setValue;
    }
    
    public int getValue() {
        return value;
    }
}
