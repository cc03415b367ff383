/*
 * Holds one account's type and email address; both may be null.
 */
package com.elvalio.deviceinfo.model

class AccountInfo(var accountType: String?, var emailAddress: String?) {
    override fun toString(): String {
        return "accountType: $accountType, \nemailAddress: $emailAddress\n"
    }
}
