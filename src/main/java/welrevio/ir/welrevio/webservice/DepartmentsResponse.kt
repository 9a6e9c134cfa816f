/*
 * Holds the reply of getDepartments; departments parses into a list of Department, and stays null
 * if the key is absent.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.Department

class DepartmentsResponse {
    var error: Int? = null
    var messages: String? = null
    var departments: ArrayList<Department>? = null
}
