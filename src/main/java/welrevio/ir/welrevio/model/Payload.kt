/*
 * Plain holder for a notification's entity, entity id and notification id.
 */
package welrevio.ir.welrevio.model

class Payload {
    var entity: String ?= null
    var entity_id: String ?= null
    var notification_id: String ?= null
}
