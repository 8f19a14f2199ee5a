package online.solnevel.client.net

import java.io.IOException

/** An error reply of the cabinet server: its HTTP code and the server's message. */
class ApiException(val code: Int, message: String) : IOException(message)
