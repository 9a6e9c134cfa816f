/*
 * Groups form field models by input kind: each nullable list holds the items of one type, from
 * plain text and email fields to file attachments and account fields.
 */
package welrevio.ir.welrevio.model

import java.util.ArrayList

class Form {
    var TEXT: ArrayList<OrderItemsText>? = null
    var TEXTAREA: ArrayList<OrderItemsDescNoAttach>? = null
    var EMAIL: ArrayList<OrderItemsEmail>? = null
    var SELECT: ArrayList<OrderItemsSelect>? = null
    var CHECKBOX: ArrayList<OrderItemsCheckBox>? = null
    var HAS_ACCOUNT: ArrayList<OrderItemsAccountInfo>? = null
    var URL: ArrayList<OrderItemsProductUrl>? = null
    var FILE: ArrayList<OrderItemsAttach>? = null
    var PROTECTION_CODE: ArrayList<OrderItemsProtectionCode>? = null
    var AMOUNT_AND_CURRENCY: ArrayList<OrderItemsInitialBalance>? = null
}
