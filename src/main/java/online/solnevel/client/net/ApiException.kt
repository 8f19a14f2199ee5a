package online.solnevel.client.net

/** An error reply of the cabinet server: its HTTP code and the server's message. */
class ApiException(val code: Int, message: String) : java.io.IOException(message)
