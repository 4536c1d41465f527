package com.example.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SpendlesRepository
import com.example.domain.GoalPoolBasis
import com.example.domain.GoalsEngine
import com.example.domain.SavingsGoal
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpendlesViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SpendlesRepository(application)
    private val _goalConfettiEvent = MutableStateFlow<String?>(null)

    // Controls state
    private val controlsState = MutableStateFlow(LocalControlsState())

    // Savings goals + finite pool overview + evaluated views
    private val uiState: StateFlow<SpendlesUiState>

    fun checkForOtaUpdates(sourceOverride: String?, silent: Boolean) {
        viewModelScope.launch {
            runOtaUpdateCheck(sourceOverride, silent)
        }
    }

    fun consumeGoalConfetti() {
        // Resetting to null lets the confetti event be handled once.
        _goalConfettiEvent.value = null
    }

    fun setGoalPoolBasis(basis: GoalPoolBasis) {
        controlsState.update { it.copy(goalPoolBasis = basis) }
    }

    suspend fun importGoalImageFromUri(uri: Uri): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val app = getApplication<Application>()
                val dir = File(app.filesDir, "goal_images").apply { mkdirs() }
                // A random UUID keeps each import from overwriting earlier images.
                val file = File(dir, "goal_${UUID.randomUUID()}.jpg")
                // A null stream returns null instead of creating a file. Any thrown error also
                // yields null through runCatching.
                val inputStream = app.contentResolver.openInputStream(uri) ?: return@runCatching null
                inputStream.use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
                Uri.fromFile(file).toString()
            }.getOrNull()
        }

    fun saveSavingsGoal(
        existingGoal: SavingsGoal?,
        title: String,
        targetAmountEur: Double,
        requestedAllocatedEur: Double,
        linkedAccountClassifier: String,
        productLinks: List<String>,
        customImageUri: String,
        targetDateYm: String,
        notes: String
    ) {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty() || targetAmountEur <= 0) {
            showMessage("Enter a goal name and positive target amount")
        } else {
            // Finite pool math: cap allocation so combined allocations never exceed finite budget
            val currentOverview = uiState.value.savingsOverview
            val maxThisGoal = if (currentOverview != null) {
                // Adds this goal's current allocation back, because it is already subtracted from
                // the unallocated pool. For example, target 500, current allocation 100 and 150
                // unallocated give a maximum of min(500, 250) = 250.
                min(targetAmountEur, (existingGoal?.allocatedAmountEur ?: 0.0) + currentOverview.unallocatedFinitePoolEur).coerceAtLeast(0.0)
            } else {
                // With no overview yet, only the target and a non-negative request limit the
                // allocation.
                min(targetAmountEur, requestedAllocatedEur.coerceAtLeast(0.0))
            }
            val finalAllocated = requestedAllocatedEur.coerceIn(0.0, maxThisGoal)

            viewModelScope.launch {
                val goal = SavingsGoal(
                    id = existingGoal?.id ?: 0L,
                    title = cleanTitle,
                    targetAmountEur = targetAmountEur,
                    allocatedAmountEur = finalAllocated,
                    linkedAccountClassifier = linkedAccountClassifier,
                    productLinks = productLinks,
                    customImageUri = customImageUri,
                    targetDateYm = targetDateYm,
                    notes = notes,
                    isCompleted = existingGoal?.isCompleted ?: false,
                    completedEpochMs = existingGoal?.completedEpochMs,
                    spentAmountEur = existingGoal?.spentAmountEur ?: 0.0,
                    createdEpochMs = existingGoal?.createdEpochMs ?: System.currentTimeMillis()
                )
                repository.upsertSavingsGoal(goal)
                // The 0.01 tolerance keeps cent-level rounding from being reported as a cap.
                if (requestedAllocatedEur > finalAllocated + 0.01) {
                    showMessage("Saved \"${cleanTitle}\" (allocation capped at finite pool limit)")
                } else {
                    showMessage(if (existingGoal == null) "Created goal \"${cleanTitle}\"" else "Updated \"${cleanTitle}\"")
                }
            }
        }
    }

    fun updateGoalAllocation(goalId: Long, requestedEur: Double) {
        // Looks up the current snapshot. An unknown id does nothing.
        val current = uiState.value.evaluatedGoals.find { it.goal.id == goalId } ?: return
        // Completed goals keep their allocation unchanged.
        if (current.goal.isCompleted) return
        // Finite pool rule
        val maxPossible = current.maxAllocatableEur
        val clamped = requestedEur.coerceIn(0.0, maxPossible)
        viewModelScope.launch {
            repository.updateSavingsGoalAllocation(goalId, clamped)
            // Compares the raw request, so the message appears only when the request exceeded the
            // limit by more than a cent.
            if (requestedEur > maxPossible + 0.01) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                showMessage("Capped to available finite pool / target (€${"%.2f".format(Locale.US, clamped)})")
            }
        }
    }

    fun adjustGoalAllocationBy(goalId: Long, deltaEur: Double) {
        val current = uiState.value.evaluatedGoals.find { it.goal.id == goalId } ?: return
        // A negative delta lowers the allocation, and the clamp below stops it at zero.
        updateGoalAllocation(goalId, current.goal.allocatedAmountEur + deltaEur)
    }

    fun fillGoalFromPool(goalId: Long) {
        val goalEval = uiState.value.evaluatedGoals.find { it.goal.id == goalId }
        if (goalEval != null) {
            updateGoalAllocation(goalId, goalEval.maxAllocatableEur)
        }
    }

    fun evenSplitRemainingGoalPool() {
        val overview = uiState.value.savingsOverview ?: return
        // Completed goals take no share of the pool.
        val goals = uiState.value.evaluatedGoals.map { it.goal }.filter { !it.isCompleted }
        val distribution = GoalsEngine.computeEvenFillAllocations(goals, overview.unallocatedFinitePoolEur)
        if (distribution.isNotEmpty()) {
            viewModelScope.launch {
                repository.applyBatchGoalAllocations(distribution)
                showMessage("Distributed remaining pool across ${distribution.size} goal(s)")
            }
        } else {
            showMessage("No remaining finite pool to distribute")
        }
    }

}
