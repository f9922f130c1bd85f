package com.calnevia.live.customization

/**
 * 可自定义的 KYC UI 类，允许自定义 UI 的各种元素。<br/>
 * 通过该类设置参数后，将其传递给相应的构建器，<br/>
 * 以便将自定义设置应用于活体检测界面的 UI。
 *
 * @see ToolbarCustomization
 * @see CenterHintCustomization
 * @see HintAnimation
 * @see FaceFrameCustomization
 * @see VersionLabelCustomization
 * @see BackgroundCustomization
 * @see LogoCustomization
 */
data class UICustomization @JvmOverloads constructor(
    /**
     * 获取工具栏自定义。
     */
    val toolbarCustomization: ToolbarCustomization = ToolbarCustomization(),

    /**
     * 获取中间提示文本的自定义选项。
     */
    val centerHintCustomization: CenterHintCustomization = CenterHintCustomization(),

    /**
     * 获取提示动画自定义选项。
     */
    val hintAnimation: HintAnimation = HintAnimation(),

    /**
     * 获取人脸框自定义选项。
     */
    val faceFrameCustomization: FaceFrameCustomization = FaceFrameCustomization(),

    /**
     * 获取版本文本标签自定义选项。
     */
    val versionLabelCustomization: VersionLabelCustomization = VersionLabelCustomization(),

    /**
     * 获取背景自定义选项。
     */
    val backgroundCustomization: BackgroundCustomization = BackgroundCustomization(),

    /**
     * 是否隐藏状态栏。
     */
    val hideStatusBar: Boolean = true,

    /**
     * 获取对话框的样式资源。
     */
    val dialogStyle: Int? = null,

    /**
     * 获取反诈骗提示自定义。
     */
    val antiScamCustomization: AntiScamCustomization? = null
) {
    /**
     * 徽标的自定义配置。
     */
    internal var logoCustomization: LogoCustomization? = null
        /**
         * Declared in the body rather than the constructor, so equals, hashCode, toString and copy
         * of this data class ignore it, and a copy starts with it null again. The private setter
         * means only code inside UICustomization can assign it, while other code in the module can
         * still read it.
         */
        private set
}
