// Stand-in for play-services-base (stubs/): a failed Google API call.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int, message: String) : Exception("$statusCode: $message")
