// Stand-in for Firebase Performance (stubs/), a monitoring service: hands back the connection unmeasured.
package com.google.firebase.perf.network

object FirebasePerfUrlConnection {
  @JvmStatic fun instrument(connection: Any): Any = connection
}
