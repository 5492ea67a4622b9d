// Stand-in for the Kotlin extensions entry point `Firebase`; the extension properties hang off it.
package com.google.firebase.ktx

object Firebase
