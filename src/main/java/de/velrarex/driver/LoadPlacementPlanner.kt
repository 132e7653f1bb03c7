/*
 * Plans floor positions for the units of a load manifest in one vehicle bay across a multi-stop
 * route, where phase -1 is the state before the first stop and a unit is aboard in phase p when
 * pickupStop <= p < deliveryStop. The plan function validates the bay and units, checks payload
 * per phase, then runs a bounded depth-first backtracking search. The search asks acceptable
 * whether each candidate rectangle is reachable and unloadable, and it scores complete layouts
 * through phases. Every result carries a status, reason codes and a copy of the manifest taken
 * with fresh lists.
 */
package de.velrarex.driver

import kotlin.math.abs

/**
 * Holds only constants, so all search state lives inside each plan call.
 */
object LoadPlacementPlanner {
    /**
     * MaxStates caps placements tried, MaxCandidates caps the ranked candidates kept per unit, and
     * MaxCandidateChecks caps (x, y) pairs tested over the whole search; visit also stops after 32
     * complete layouts.
     */
    private const val MaxStates = 20_000; private const val MaxCandidates = 256; private const val MaxCandidateChecks = 200_000
    /**
     * The checks run in this order: validation, unit count, payload per phase, then search; the
     * first check that fails decides the status.
     */
    fun plan(manifest: LoadManifest): LoadPlacementPlan {
        val bay = manifest.bay; val units = manifest.units
        // The opening bound is summed as Long because rearOpeningLeftMm is only checked to be at
        // least zero.
        if (manifest.revision.isBlank() || manifest.revision.length > 256 || manifest.stopCount !in 1..64 || bay.vehicleId.isBlank() || bay.vehicleRevision < 1 || bay.approvedRevision != bay.vehicleRevision || !dimension(bay.lengthMm) || !dimension(bay.widthMm) || !dimension(bay.heightMm) || !finiteWeight(bay.payloadKg) || bay.clearanceMm !in 0..500 || bay.rearOpeningLeftMm < 0 || !dimension(bay.rearOpeningWidthMm) || !dimension(bay.rearOpeningHeightMm) || bay.rearOpeningLeftMm.toLong() + bay.rearOpeningWidthMm > bay.widthMm || bay.rearOpeningHeightMm > bay.heightMm || bay.blockedFloor.size > 50 || bay.blockedFloor.any { !rectValid(it, bay) }) return result(manifest, LoadPlanStatus.MISSING_OR_UNAPPROVED_DATA, "actual_approved_vehicle_manifest_and_handling_data_required")
        // Units already on board (pickup -1) must carry their position; all others must not.
        if (units.isEmpty() || units.map { it.id }.distinct().size != units.size || units.any { it.id.isBlank() || it.id.length > 128 || !dimension(it.lengthMm) || !dimension(it.widthMm) || !dimension(it.heightMm) || !finiteWeight(it.weightKg) || it.mayRotateFloor == null || it.requiresSpecialHandling || it.pickupStop !in -1 until manifest.stopCount || it.deliveryStop !in 0 until manifest.stopCount || it.deliveryStop <= it.pickupStop || (it.pickupStop==-1) xor (it.existingPosition!=null) }) return result(manifest, LoadPlanStatus.MISSING_OR_UNAPPROVED_DATA, "actual_approved_vehicle_manifest_and_handling_data_required")
        // More than 24 units is reported as a search limit before any search runs.
        if (units.size > 24) return result(manifest, LoadPlanStatus.SEARCH_LIMIT, "manifest_exceeds_bounded_search_not_proof_of_impossibility").copy(searchTruncated=true)
        // Example: a 1000 kg unit aboard from -1 to 1 and an 800 kg unit from 0 to 2 give 1800 kg
        // in phase 0, which exceeds a 1500 kg payload.
        for (phase in -1 until manifest.stopCount) { if (units.filter{it.pickupStop<=phase && it.deliveryStop>phase}.sumOf{it.weightKg}>bay.payloadKg) return result(manifest,LoadPlanStatus.PAYLOAD_EXCEEDED,"actual_payload_exceeded_in_at_least_one_route_phase") }
        // Earlier pickups are placed first; within a pickup, later deliveries come first, then
        // larger floor area, then id. The area is a Long because 50000 × 50000 exceeds Int.
        val ordered=units.sortedWith(compareBy<LoadUnit>{it.pickupStop}.thenByDescending{it.deliveryStop}.thenByDescending{it.lengthMm.toLong()*it.widthMm}.thenBy{it.id}); val byId=units.associateBy{it.id}; val selected=mutableListOf<LoadPlacement>(); var states=0; var leaves=0; var limited=false; var best:List<LoadPlacement>?=null; var bestValue=Double.POSITIVE_INFINITY; var checks=0
        // Complete layouts are scored by the weighted lateral offset of each phase's centre; the lowest score wins.
        fun visit(index:Int){ if(states>=MaxStates||leaves>=32||checks>=MaxCandidateChecks){limited=true;return}; if(index==ordered.size){leaves++; val score=phases(manifest,byId,selected).sumOf{p->p.estimatedCentreYmm?.let{abs(it-bay.widthMm/2.0)*p.totalKg}?:0.0}; if(score<bestValue){bestValue=score;best=selected.toList()}; return}; val unit=ordered[index]; unit.existingPosition?.let{position->states++; if((position.length==unit.lengthMm&&position.width==unit.widthMm||unit.mayRotateFloor==true&&position.length==unit.widthMm&&position.width==unit.lengthMm)&&acceptable(bay,selected,byId,unit,position,true)){selected.add(LoadPlacement(unit.id,position,position.length!=unit.lengthMm));visit(index+1);selected.removeAt(selected.lastIndex)};return}
        // x candidates are the front wall, the rear wall, and both sides of every placed or
        // blocked rectangle offset by clearance. y candidates are the opening edges, the bay
        // centre and the same neighbour offsets. Example: bay width 2400, opening 200..2200 and
        // unit width 800 give 200, 800 and 1400. Each pair counts as a check. Survivors are
        // deduplicated, ranked by lateral distance from centre and then by x, and cut to
        // MaxCandidates.
        val shapes=buildList{add(unit.lengthMm to unit.widthMm); if(unit.mayRotateFloor==true&&unit.lengthMm!=unit.widthMm)add(unit.widthMm to unit.lengthMm)}; val candidates=mutableListOf<LoadPlacement>(); for((length,width) in shapes){val xs=sortedSetOf(0,bay.lengthMm-length);val ys=sortedSetOf(bay.rearOpeningLeftMm,(bay.widthMm-width)/2,bay.rearOpeningLeftMm+bay.rearOpeningWidthMm-width); for(r in selected.map{it.rectangle}+bay.blockedFloor){xs.add(r.x+r.length+bay.clearanceMm);xs.add(r.x-length-bay.clearanceMm);ys.add(r.y+r.width+bay.clearanceMm);ys.add(r.y-width-bay.clearanceMm)}; for(x in xs)for(y in ys){if(checks++ >=MaxCandidateChecks){limited=true;return};if(x<0||y<0||x.toLong()+length>bay.lengthMm||y.toLong()+width>bay.widthMm)continue;val r=LoadRectangle(x,y,length,width);if(acceptable(bay,selected,byId,unit,r,false))candidates.add(LoadPlacement(unit.id,r,length!=unit.lengthMm))}}; val centre=bay.widthMm/2.0; for(candidate in candidates.distinct().sortedWith(compareBy<LoadPlacement>{abs(it.rectangle.y+it.rectangle.width/2.0-centre)}.thenBy{it.rectangle.x}).take(MaxCandidates)){if(states>=MaxStates||leaves>=32||checks>=MaxCandidateChecks){limited=true;return};states++;selected.add(candidate);visit(index+1);selected.removeAt(selected.lastIndex)};if(candidates.distinct().size>MaxCandidates)limited=true }
        // Without a complete layout, the status depends on whether any limit tripped.
        visit(0); val winner=best ?: return result(manifest,if(limited)LoadPlanStatus.SEARCH_LIMIT else LoadPlanStatus.NO_PLAN_FOUND,"no_plan_found_not_proof_of_impossibility").copy(exploredStates=states,searchTruncated=limited)
        // The caveat codes are returned with every found geometry.
        return LoadPlacementPlan(LoadPlanStatus.GEOMETRY_FOUND,manifest.revision,bay.vehicleRevision,winner,phases(manifest,byId,winner),states,limited,listOf("floor_only_straight_rear_access_no_stacking","estimated_centres_assume_uniform_unit_mass","axle_loads_manufacturer_load_distribution_and_securement_not_verified","recheck_every_pickup_delivery_and_revision","bounded_search_no_optimality_guarantee"),manifest.copy(bay=manifest.bay.copy(blockedFloor=manifest.bay.blockedFloor.toList()),units=manifest.units.toList()))
    }
    // A placement must pass straight through the rear opening and not be blocked by floor obstacles or by units unloaded earlier.
    private fun acceptable(bay:LoadBay,selected:List<LoadPlacement>,byId:Map<String,LoadUnit>,unit:LoadUnit,rectangle:LoadRectangle,fixedExisting:Boolean):Boolean{
        // The span must lie inside the opening's lateral range, and the unit must fit under both
        // the bay height and the opening height.
        if(!rectValid(rectangle,bay)||unit.heightMm>bay.heightMm||bay.blockedFloor.any{overlaps(rectangle,it,bay.clearanceMm)}||unit.heightMm>bay.rearOpeningHeightMm||rectangle.y<bay.rearOpeningLeftMm||rectangle.y+rectangle.width>bay.rearOpeningLeftMm+bay.rearOpeningWidthMm)return false
        // Higher x lies toward the rear opening, so an obstacle in the same lane that extends past
        // the rectangle's front edge x blocks the straight path.
        for(obstacle in bay.blockedFloor)if(cross(rectangle.y,rectangle.width,obstacle.y,obstacle.width,bay.clearanceMm)&&obstacle.x+obstacle.length>rectangle.x)return false
        // Only units whose aboard intervals overlap constrain each other.
        for(placement in selected){val other=byId.getValue(placement.unitId);val otherRectangle=placement.rectangle;if(!together(unit,other))continue
            // Example with clearance 50: a unit at x 0 of length 1000 and one at x 1040 count as
            // overlapping, since 1040 < 1050.
            if(overlaps(rectangle,otherRectangle,bay.clearanceMm))return false
            // Lateral spans within clearance of each other put the two units in the same lane.
            if(cross(rectangle.y,rectangle.width,otherRectangle.y,otherRectangle.width,bay.clearanceMm)){
                // The unit delivered earlier must sit fully rearward of the other, by at least
                // clearance, so it can leave first.
                if(unit.deliveryStop<other.deliveryStop&&rectangle.x<otherRectangle.x+otherRectangle.length+bay.clearanceMm)return false
                // The same rule applies when the other unit is the one delivered earlier.
                if(unit.deliveryStop>other.deliveryStop&&otherRectangle.x<rectangle.x+rectangle.length+bay.clearanceMm)return false
                // A new unit cannot be loaded past a unit already aboard at its pickup in the same
                // lane that reaches beyond its front edge. Units picked up at the same stop can be
                // loaded front first, so only earlier pickups count. Fixed existing positions skip
                // this check because they are already in place.
                if(!fixedExisting&&other.pickupStop<unit.pickupStop&&other.deliveryStop>unit.pickupStop&&otherRectangle.x+otherRectangle.length>rectangle.x)return false
            }
        }
        // No obstacle or aboard unit conflicts with the rectangle.
        return true
    }
    /**
     * Example: pickup -1 / delivery 1 and pickup 1 / delivery 3 give max 1 and min 1, so the two
     * units are not together.
     */
    private fun together(a:LoadUnit,b:LoadUnit)=maxOf(a.pickupStop,b.pickupStop)<minOf(a.deliveryStop,b.deliveryStop)
    /**
     * Centres are weight-weighted means of rectangle centres and are null for an empty phase.
     * Example: 100 kg at y 600 and 300 kg at y 1400 give (60000+420000)/400 = 1200.
     */
    internal fun phases(manifest:LoadManifest,byId:Map<String,LoadUnit>,placements:List<LoadPlacement>):List<LoadPhase>{return (-1 until manifest.stopCount).map{phase->val rows=placements.filter{val unit=byId.getValue(it.unitId);unit.pickupStop<=phase&&unit.deliveryStop>phase};val weight=rows.sumOf{byId.getValue(it.unitId).weightKg};LoadPhase(phase,rows.map{it.unitId},weight,weight.takeIf{it!=0.0}?.let{rows.sumOf{r->byId.getValue(r.unitId).weightKg*(r.rectangle.x+r.rectangle.length/2.0)}/it},weight.takeIf{it!=0.0}?.let{rows.sumOf{r->byId.getValue(r.unitId).weightKg*(r.rectangle.y+r.rectangle.width/2.0)}/it})}}
    /**
     * Failure results have no placements, zero states and one reason code.
     */
    private fun result(manifest:LoadManifest,status:LoadPlanStatus,reason:String)=LoadPlacementPlan(status,manifest.revision,manifest.bay.vehicleRevision,emptyList(),emptyList(),0,false,listOf(reason),manifest.copy(bay=manifest.bay.copy(blockedFloor=manifest.bay.blockedFloor.toList()),units=manifest.units.toList()))
    /**
     * cross treats spans widened by g as open intervals. Example: a=0, length 100, b=150, g=50
     * gives 150 < 150 false, so no cross.
     */
    private fun dimension(value:Int)=value in 1..50_000; private fun finiteWeight(value:Double)=value.isFinite()&&value>0&&value<=3_500.0; private fun cross(a:Int,aLength:Int,b:Int,bLength:Int,g:Int)=a.toLong()<b.toLong()+bLength+g&&b.toLong()<a.toLong()+aLength+g
    /**
     * The sums are widened to Long before comparing with the bay size.
     */
    private fun rectValid(r:LoadRectangle,b:LoadBay)=r.x>=0&&r.y>=0&&dimension(r.length)&&dimension(r.width)&&r.x.toLong()+r.length<=b.lengthMm&&r.y.toLong()+r.width<=b.widthMm
    /**
     * Two rectangles overlap only when they cross on both axes.
     */
    private fun overlaps(a:LoadRectangle,b:LoadRectangle,g:Int)=cross(a.x,a.length,b.x,b.length,g)&&cross(a.y,a.width,b.y,b.width,g)
}
