/*
 * Bundles one planning result with the manifest and vehicle revisions, search statistics and a
 * snapshot of the input manifest.
 */
package de.velrarex.driver

data class LoadPlacementPlan(
    val status: LoadPlanStatus,
    val manifestRevision: String,
    val vehicleRevision: Long,
    val placements: List<LoadPlacement>,
    val phases: List<LoadPhase>,
    val exploredStates: Int,
    val searchTruncated: Boolean,
    val limitations: List<String>,
    val inputSnapshot: LoadManifest,
)
