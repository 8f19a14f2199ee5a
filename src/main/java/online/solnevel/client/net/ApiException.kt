package online.solnevel.client.net

class ApiException(val code: Int, message: String) : Exception(message)
