/*
 * Holds a permission string with optional string resource ids for its display name and
 * description; an id of zero means none was supplied.
 */
package com.baidu.dueros.tob.core

import androidx.annotation.StringRes

class PermissionInfo constructor(
    val permission: String,
    @StringRes val name: Int = 0,
    @StringRes val descTitle: Int = 0,
    @StringRes val descMessage: Int = 0,
    val showPurpose: Boolean = false
) {
    override fun toString(): String {
        return "PermissionInfo(permission=$permission, name=$name, descTitle=$descTitle, descMessage=$descMessage, showPurpose=$showPurpose)"
    }
}
