/*
 * Returns the core and planning bundles unchanged as a Pair, core first, doing no other combining.
 */
package com.example.ui

private class UiStateCombiner {
    suspend operator fun invoke(
        core: SpendlesViewModel.CoreDataBundle,
        planningBundle: SpendlesViewModel.PlanningDataBundle,
    ): Pair<SpendlesViewModel.CoreDataBundle, SpendlesViewModel.PlanningDataBundle> {
        return core to planningBundle
    }
}
