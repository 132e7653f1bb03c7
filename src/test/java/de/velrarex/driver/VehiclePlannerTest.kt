/*
 * Checks LoadPlacementPlanner on fixed manifests: the placement order by stop, the per-stop phases
 * of what is on board, and the statuses for unapproved data, too much weight and a search that
 * runs out.
 */
package de.velrarex.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehiclePlannerTest {
    private val bay = LoadBay("van-1", 3, 3, 3000, 1800, 1800, 1000.0, 0, 1800, 1700, 0, emptyList())

    /**
     * Every unit has the same box size; only id, pickup stop, delivery stop and weight vary.
     */
    private fun unit(id: String, pickup: Int, delivery: Int, kg: Double = 200.0) =
        LoadUnit(id, pickup, delivery, 1200, 1600, 1000, kg, false)

    @Test
    fun earlierDeliveryGoesRearwardInTheSameLane() {
        val manifest = LoadManifest("m-1", 3, bay, listOf(unit("late", 0, 2), unit("early", 0, 1)))
        val plan = LoadPlacementPlanner.plan(manifest)
        assertEquals(LoadPlanStatus.GEOMETRY_FOUND, plan.status)
        val at = plan.placements.associate { it.unitId to it.rectangle }
        // The early unit starts at or behind the late unit's end (late.x + late.length), so it
        // lies nearer the rear.
        assertTrue(at.getValue("early").x >= at.getValue("late").x + at.getValue("late").length)
        // Phase after stop 1: only the late unit is still on board.
        assertEquals(listOf("late"), plan.phases.single { it.stop == 1 }.onboardUnitIds)
    }

    @Test
    fun unitsPickedUpAtTheSameStopAreLoadedFrontFirst() {
        // A wheel arch leaves room at the front for the small unit only, so it goes in before the big one.
        val arch = bay.copy(lengthMm = 2000, widthMm = 1000, rearOpeningWidthMm = 1000, blockedFloor = listOf(LoadRectangle(0, 0, 800, 400)))
        val units = listOf(LoadUnit("big", 0, 1, 1200, 1000, 1000, 200.0, false), LoadUnit("small", 0, 1, 800, 600, 1000, 100.0, false))
        val plan = LoadPlacementPlanner.plan(LoadManifest("m-2", 2, arch, units))
        assertEquals(LoadPlanStatus.GEOMETRY_FOUND, plan.status)
        assertEquals(0, plan.placements.single { it.unitId == "small" }.rectangle.x)
    }

    @Test
    fun refusesUnapprovedOverloadedAndOversizedManifests() {
        val units = listOf(unit("a", 0, 2, 600.0), unit("b", 0, 1, 600.0))
        // Changing only the bay's approved revision to 2 gives unapproved data, even though these
        // units are also too heavy, so approval is checked before weight.
        assertEquals(
            LoadPlanStatus.MISSING_OR_UNAPPROVED_DATA,
            LoadPlacementPlanner.plan(LoadManifest("m", 3, bay.copy(approvedRevision = 2), units)).status,
        )
        // Two 600 kg units, 1200 kg together, exceed the bay's payload, whereas the two 200 kg
        // units of the first test fit.
        assertEquals(LoadPlanStatus.PAYLOAD_EXCEEDED, LoadPlacementPlanner.plan(LoadManifest("m", 3, bay, units)).status)
        // 25 units of 10 kg, 250 kg in all, pass the weight check but make the search stop at its
        // limit, which is flagged as truncated.
        val many = LoadPlacementPlanner.plan(LoadManifest("m", 3, bay, (1..25).map { unit("u$it", 0, 1, 10.0) }))
        assertEquals(LoadPlanStatus.SEARCH_LIMIT, many.status)
        assertTrue(many.searchTruncated)
    }
}
