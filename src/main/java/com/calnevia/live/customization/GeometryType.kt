/*
 * Lists frame shapes, each fixing an aspect ratio and corner radius; Oval and Circle use radius 0,
 * Square and Rectangle take cornersRadius.
 */
package com.calnevia.live.customization

sealed class GeometryType(val ratio: Float, val radius: Int) {

    object Oval : GeometryType(1.6f, 0)
    object Circle : GeometryType(1.1f, 0)
    data class Square(val cornersRadius: Int) : GeometryType(1.0f, cornersRadius)
    data class Rectangle(val cornersRadius: Int) : GeometryType(1.6f, cornersRadius)

}
