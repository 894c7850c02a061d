/*
 * Lists the search filter buttons, each deciding through isEnabled whether it is offered. The
 * decision reads the CompanyData settings and employee role at call time, so the result can change
 * between calls. The bellman role disables ADDITIONAL_SERVICE, WCB, CHECKED_OUT and NO_SPOT, and
 * key-controlled areas disable WCB and CHECKED_OUT.
 */
package k2m.koli.utils

import k2m.koli.CompanyData
import k2m.koli.model.enums.ArrivalOrderViewItemType
import k2m.koli.model.enums.EmployeeRole

enum class SEARCH_BUTTON {
    ADDITIONAL_SERVICE {
        override fun isEnabled(): Boolean {
            // Also requires that no cashier is available and that at least one additional service
            // exists.
            return !CompanyData.getCashierAvailable() && CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.id && CompanyData.getAdditionalServiceList().isNotEmpty()
        }
    },
    WCB {
        override fun isEnabled(): Boolean {
            return CompanyData.isShowWillComeBack() && CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.id && !CompanyData.isAreaKeyControlled()
        }
    },
    CHECKED_OUT {
        override fun isEnabled(): Boolean {
            return CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.id && !CompanyData.isAreaKeyControlled()
        }
    },
    PAID {
        override fun isEnabled(): Boolean {
            return CompanyData.isParkToPay()
        }
    },
    NO_ROOM_NAME {
        override fun isEnabled(): Boolean {
            val lastName = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME)
            val roomNumber =
                CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER)
            // Enabled only at hotel locations whose arrival order includes a last name item or a
            // room number item.
            return CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL && (lastName != null || roomNumber != null)
        }
    },
    NO_SPOT {
        override fun isEnabled(): Boolean {
            return CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.id
        }
    };

    abstract fun isEnabled(): Boolean

}
