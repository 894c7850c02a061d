/*
 * Pairs a role id with a display name, backed by a fixed lookup table of known roles.
 */
package k2m.koli.model

class ModelEmployeeRole(var id: Int, var name: String?) {
    override fun toString(): String {
        return "id:$id, name:$name"
    }

    companion object {
        internal var roles = arrayOf(
            ModelEmployeeRole(0, "Employee"),
            ModelEmployeeRole(1, "Greeter"),
            ModelEmployeeRole(2, "Supervisor"),
            ModelEmployeeRole(3, "Cashier"),
            ModelEmployeeRole(4, "Key Control"),
            ModelEmployeeRole(5, "Runner"),
            ModelEmployeeRole(8, "Bellman")
        )

        /**
         * Scans roles in order and returns the first match, or null for absent ids such as 6.
         */
        fun getRoleById(id: Int): ModelEmployeeRole? {
            for (r in roles) if (r.id == id) return r
            return null
        }
    }
}
