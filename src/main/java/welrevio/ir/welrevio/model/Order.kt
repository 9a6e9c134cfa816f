/*
 * A group of order services with its title, icon and background colour strings.
 */
package welrevio.ir.welrevio.model

import java.util.ArrayList

class Order {
    var title:String?=null
    var icon:String?=null
    var bg_color_1:String?=null
    var bg_color_2:String?=null
    var bg_overlay:String?=null
    var services:ArrayList<OrderType>?=null
}
