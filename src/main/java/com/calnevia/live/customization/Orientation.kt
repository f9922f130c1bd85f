package com.calnevia.live.customization

/**
 * Side of the face frame that an icon sits on.
 */
enum class Orientation {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}
