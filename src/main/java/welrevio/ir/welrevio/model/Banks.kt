/*
 * Empty class with no members or behavior.
 */
package welrevio.ir.welrevio.model

class Banks {

}
