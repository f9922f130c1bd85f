/*
 * Holds the version label's look: null font, size, font style and alpha mean unset, the color
 * defaults to a color resource, and the style resource is fixed at construction.
 */
package com.calnevia.live.customization

import com.calnevia.live.R

data class VersionLabelCustomization @JvmOverloads constructor(
    /**
     * 版本文本标签的字体资源。
     */
    var textFont: Int? = null,

    /**
     * 判断文本标签的大小。
     */
    var textSize: Int? = null,

    /**
     * 判断文本标签的样式。
     */
    var textFontStyle: Int? = null,

    /**
     * 获取版本标签的文本颜色。
     */
    var textColor: Color = Color.ColorRes(R.color.icons_color),

    /**
     * 获取版本标签的透明度。
     */
    var textAlpha: Int? = null,

    /**
     * 获取版本标签的样式。
     */
    val textStyle: Int = R.style.Sdk_Text_Version
)
