package k2m.koli.model

data class BillToRoomOperaClient @JvmOverloads constructor(var roomNumber: String? = null,
                                 var reservationNumber: String? = null,
                                 var androidGuid: Long = 0L,
                                 var customerLastName: String? = null)
