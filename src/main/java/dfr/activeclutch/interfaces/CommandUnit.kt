/*
 * Pairs one of the eight Int command type codes with the exact bytes to write. The sender writes
 * the bytes, and the type rides along in its echo to the UI.
 */
package dfr.activeclutch.interfaces

class CommandUnit {
    companion object {
        const val CMDTYPE_READ_STATUS_AREA = 0
        const val CMDTYPE_READ_SETTING_AREA_MAIN = 1
        const val CMDTYPE_READ_SETTING_AREA_SUB = 2
        const val CMDTYPE_WRITE_SETTING_AREA_MAIN = 3
        const val CMDTYPE_WRITE_SETTING_AREA_SUB = 4
        const val CMDTYPE_S_POS_ADJUST_RESET = 5
        const val CMDTYPE_WRITE_FLASH = 6
        const val CMDTYPE_S_POS_ORDER = 7
    }
    var cmdType: Int = 0
    /**
     * lateinit: the no-argument constructor leaves it unset, and reading it before assignment
     * throws UninitializedPropertyAccessException.
     */
    lateinit var cmdContent:ByteArray;

    constructor()
    constructor(type: Int, content: ByteArray)
    {
        this.cmdType = type
        this.cmdContent = content
    }
}
