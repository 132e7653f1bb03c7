/*
 * Lists the outcomes a load placement plan can report.
 */
package de.velrarex.driver

enum class LoadPlanStatus {
    GEOMETRY_FOUND,
    MISSING_OR_UNAPPROVED_DATA,
    PAYLOAD_EXCEEDED,
    NO_PLAN_FOUND,
    SEARCH_LIMIT,
}
