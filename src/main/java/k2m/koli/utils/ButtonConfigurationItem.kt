/*
 * Describes one configured button: which action it is (field), its colour state and its place in
 * the list (order), with ordering and a readable form built on those numbers.
 */
package k2m.koli.utils

class ButtonConfigurationItem : Comparable<ButtonConfigurationItem> {
    var id: Long = 0
    var field: Int = 0
    var order: Int = 0
    var state: Int = 0

    /**
     * Sorts ascending by order, as ButtonConfiguration's setters rely on; e.g. order 1 comes
     * before order 3.
     */
    override fun compareTo(other: ButtonConfigurationItem): Int {
        return order - other.order
    }

    /**
     * Produces a debug string such as "Checkout; state=RED; order=2" for field 2, state 2, order
     * 2. An unknown field or state adds no name, e.g. "; state=; order=0".
     */
    override fun toString(): String {
        val sb = StringBuilder()

        when (field) {
            1 -> sb.append("KeyIn")
            2 -> sb.append("Checkout")
            3 -> sb.append("WCB")
            4 -> sb.append("Edit")
            5 -> sb.append("CarReady")
            6 -> sb.append("TextCar")
            7 -> sb.append("ReparkWarning")
            8 -> sb.append("Repark")
            9 -> sb.append("TransferTicket")
            10 -> sb.append("MarkAsPaid")
            11 -> sb.append("RequestCar")
            12 -> sb.append("AssignDriver")
            13 -> sb.append("PrintTicket")
            14 -> sb.append("ReprintRunnerTicket")
            15 -> sb.append("PrintReceipt")
            16 -> sb.append("ProgramKeyChain")
            17 -> sb.append("RemoveFromQueue")
            18 -> sb.append("Empty")
            19 -> sb.append("CustomerHere")
        }

        sb.append("; state=")
        when (state) {
            0 -> sb.append("NORMAL")
            1 -> sb.append("BLUE")
            2 -> sb.append("RED")
            3 -> sb.append("GREEN")
        }
        sb.append("; order=").append(order)

        return sb.toString()
    }
}
