/*
 * Groups the two button styles with colour and text-path strings for one configuration object.
 */
package com.syvora.game.privacy.entity

data class ConfigEntity(
    val agreeBtn: AgreeBtn,
    val backgroundColor: String,
    val cancelBtn: CancelBtn,
    val contentColor: String,
    val textColor: String,
    val textPath: String,
    val title:String = "用户协议与隐私政策",
    val titleColor:String = "#f5f5f5",

    val linkColor:String = "#d4af37",
    val fullAgreementUrl:String = "",
    val linkText:String = "查看完整协议 >",
    val agreeBtnText:String = "同意并继续",
    val cancelBtnText:String = "不同意",
)
