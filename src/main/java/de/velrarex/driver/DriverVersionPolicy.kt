package de.velrarex.driver

data class DriverVersionPolicy(
    val allowed: Boolean, val minimum: String, val latest: String, val storeUrl: String?,
) {
    // Compares the first three version parts of the installed build with the latest one
    val newerAvailable: Boolean get() = "0.2.43".split('.').map(String::toInt).let { current ->
        latest.split('.').map(String::toInt).let { remote ->
            (0 until 3).firstOrNull { index -> remote[index] != current[index] }
                ?.let { index -> remote[index] > current[index] } ?: false
        }
    }
    val updateUrl get() = storeUrl ?: "https://vendor.example/downloads/"
}
