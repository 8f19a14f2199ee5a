package online.solnevel.client.ui

/** A photo the user picked, with its file name. */
data class PickedPhoto(val bytes: ByteArray, val fileName: String) {
    /**
     * Array equality is by reference, so byte contents and file name are compared explicitly.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is PickedPhoto && fileName == other.fileName && bytes.contentEquals(other.bytes)
    }
    override fun hashCode(): Int = 31 * bytes.contentHashCode() + fileName.hashCode()
}
