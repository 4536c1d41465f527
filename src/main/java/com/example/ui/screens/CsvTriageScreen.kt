/*
 * Renders the CSV import screen: choosing the target bank account, loading a CSV file or sample
 * data, a balance check summary for the loaded statement, a collapsible list of parsed rows, and a
 * footer that commits the selected rows. The screen keeps no import data of its own. Everything
 * shown is read from state.csvTriage and state.preferences, and every user action goes out through
 * a callback parameter, so nothing on screen changes until the caller supplies updated state. The
 * only local state is which row is open in the class and account dialog and whether the queue is
 * expanded. TriageRowCard draws one row and reports taps back here, where they become callbacks
 * keyed by the row's localId.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.domain.ConfidenceLevel
import com.example.domain.CsvTriageItem
import com.example.domain.LedgerTaxonomy
import com.example.domain.formatMoney
import com.example.ui.CsvTriageUiState
import com.example.ui.SpendlesUiState
import com.example.ui.components.CollapsibleSectionHeader
import com.example.ui.components.EditorialCard
import com.example.ui.components.LockedClassAndAccountDialog
import com.example.ui.components.TaxonomyIconBadge
import com.example.ui.theme.tabularAmountStyle
import kotlin.math.abs

/**
 * Picked file text flows out through onCsvPicked, row edits through onUpdateItemClass and
 * onUpdateItemBank, and the commit through onCommitQueue. The caller owns all queue mutation and
 * must feed the result back through state.
 */
@Composable
fun CsvTriageScreen(
    state: SpendlesUiState,
    onBack: () -> Unit,
    onSelectTargetAccount: (String) -> Unit,
    onCsvPicked: (fileName: String, content: String) -> Unit,
    onLoadSampleCsv: () -> Unit,
    onUpdateItemClass: (itemId: String, newClass: String) -> Unit,
    onUpdateItemBank: (itemId: String, newBank: String) -> Unit,
    onToggleItemIncluded: (itemId: String) -> Unit,
    onClearQueue: () -> Unit,
    onCommitQueue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Always enabled, so system back calls onBack just like the top-left arrow instead of using
    // the default back behaviour.
    BackHandler(enabled = true, onBack = onBack)
    val context = LocalContext.current
    // Holds the row as it was when its class button was tapped. The dialog reads class and bank
    // from this copy, and confirm uses its localId. Plain remember keeps it across recompositions
    // but not across activity recreation.
    var editingItem by remember { mutableStateOf<CsvTriageItem?>(null) }
    // Collapsing only hides the row cards. Items stay in the queue and still count toward the
    // commit footer.
    var queueExpanded by remember { mutableStateOf(true) }

    // System document picker; the chosen file is read as UTF-8 text
    val pickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                // openInputStream can return null, and opening or reading can fail (a cloud file
                // that is unavailable, access revoked). The text then falls back to an empty
                // string, and the blank check below drops it without calling onCsvPicked.
                val text = try {
                    // use closes the reader, and the stream under it, even if readText throws.
                    context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: ""
                } catch (_: Exception) {
                    ""
                }
                // The display name is the part after the last '/' of the URI's last path segment,
                // so a segment like "primary:Download/bank.csv" gives "bank.csv". A segment
                // without '/' is kept whole, and "statement.csv" is used only when there is no
                // path segment at all.
                val filename = uri.lastPathSegment?.substringAfterLast('/') ?: "statement.csv"
                // Files that are empty or hold only whitespace are dropped silently, just like
                // failed reads.
                if (text.isNotBlank()) {
                    onCsvPicked(filename, text)
                }
            }
        }
    )

    val csvTriage = state.csvTriage
    // Recomputed on every recomposition. It drives both the "x of y selected" text and whether the
    // commit button is enabled.
    val includedCount = csvTriage.items.count { it.includeInCommit }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Caps content at 840dp on wide screens, while the outer Box centres it horizontally.
        Column(
            modifier = Modifier.widthIn(max = 840.dp).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weight gives the list all height left over after the footer, so the footer stays
            // pinned below it instead of scrolling away.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        IconButton(onClick = onBack, modifier = Modifier.size(48.dp).testTag("csv_triage_back_button")) {
                            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
                        }
                        Text("CSV Import", style = MaterialTheme.typography.headlineLarge)
                    }
                }

                // Card: Upload and Target Selection
                item {
                    EditorialCard {
                        Text("Target Bank Account", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A chip shows as selected when its bankClassifier equals the queue's
                            // targetBankClassifier. Tapping only reports the classifier, and the
                            // highlight moves once state comes back updated.
                            LedgerTaxonomy.accounts.forEach { account ->
                                FilterChip(
                                    selected = csvTriage.targetBankClassifier == account.bankClassifier,
                                    onClick = { onSelectTargetAccount(account.bankClassifier) },
                                    label = { Text("${account.displayName} (${account.bankClassifier})") },
                                )
                            }
                        }

                        Spacer(Modifier.height(12.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The system picker offers documents whose MIME type matches any entry
                            // in this array.
                            Button(
                                onClick = {
                                    pickerLauncher.launch(
                                        arrayOf(
                                            "text/*",
                                            "text/csv",
                                            "application/csv",
                                            "application/vnd.ms-excel"
                                        )
                                    )
                                },
                                modifier = Modifier.weight(1f).height(46.dp).testTag("pick_csv_file_button"),
                            ) {
                                Icon(Icons.Outlined.Upload, contentDescription = null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Browse CSV")
                            }
                            // Sample loading bypasses the picker entirely, so the read and
                            // blank-check path above does not apply to it.
                            OutlinedButton(
                                onClick = onLoadSampleCsv,
                                modifier = Modifier.height(46.dp).testTag("load_sample_csv_button"),
                            ) {
                                Icon(Icons.Outlined.Summarize, contentDescription = null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Sample Data")
                            }
                        }
                    }
                }

                // Balance Verification & Continuity Checker Card
                csvTriage.verification?.let { ver ->
                    item {
                        // A gap means the continuity delta is more than 0.02 away from zero, or at
                        // least one internal break was found. For example, a delta of -0.015 with
                        // no breaks counts as matched, 0.03 counts as a gap, and a null delta with
                        // zero breaks counts as matched.
                        val hasBalanceGap = (ver.continuityDelta != null && abs(ver.continuityDelta) > 0.02) || ver.internalGapCount > 0
                        val bgColor = if (hasBalanceGap) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface
                        val border = if (hasBalanceGap) MaterialTheme.colorScheme.error.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outlineVariant

                        EditorialCard(containerColor = bgColor, borderColor = border) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = if (hasBalanceGap) Icons.Outlined.WarningAmber else Icons.Outlined.CheckCircle,
                                    contentDescription = null,
                                    tint = if (hasBalanceGap) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                Spacer(Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "${csvTriage.sourceFileName} · ${ver.detectedDialect}",
                                        style = MaterialTheme.typography.titleSmall,
                                        color = if (hasBalanceGap) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurface
                                    )
                                    
                                    // Segments are added only when their data exists. For example,
                                    // 42 rows, a closing balance, a delta of 0.01 and no breaks
                                    // give "42 rows · Closing <amount> · Matched", while a null
                                    // delta omits the match segment entirely.
                                    val details = buildString {
                                        append("${ver.rowCount} rows")
                                        if (ver.csvClosingBalance != null) {
                                            append(" · Closing ${formatMoney(ver.csvClosingBalance)}")
                                        }
                                        if (ver.continuityDelta != null) {
                                            // Uses the same 0.02 threshold as hasBalanceGap, so
                                            // the text and the warning colours always agree.
                                            if (abs(ver.continuityDelta) > 0.02) {
                                                append(" · Gap ${formatMoney(ver.continuityDelta, includeSign = true)}")
                                            } else {
                                                append(" · Matched")
                                            }
                                        }
                                        if (ver.internalGapCount > 0) {
                                            append(" · ${ver.internalGapCount} break(s)")
                                        }
                                    }
                                    Text(
                                        details,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (hasBalanceGap) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // The clear action lives inside this card, so it is only reachable
                                // while verification is non-null.
                                TextButton(onClick = onClearQueue) {
                                    Text("Clear")
                                }
                            }
                        }
                    }
                }

                // Collapsible Queue List
                if (csvTriage.items.isNotEmpty()) {
                    // The header's tag shows the total number of items, not the number selected.
                    item {
                        CollapsibleSectionHeader(
                            title = "Triage Queue",
                            expanded = queueExpanded,
                            onToggle = { queueExpanded = !queueExpanded },
                            tag = "${csvTriage.items.size}",
                            testTag = "csv_triage_queue_toggle",
                        )
                    }

                    if (queueExpanded) {
                        // Keys are each row's localId, so checkbox and scroll state stay attached
                        // to the right row when the list changes. Compose lazy lists reject
                        // duplicate keys, so localId must be unique within items.
                        items(
                            count = csvTriage.items.size,
                            key = { index -> csvTriage.items[index].localId },
                        ) { index ->
                            val item = csvTriage.items[index]
                            // The edit tap only records the row. The dialog at the bottom of this
                            // function opens on the next recomposition.
                            TriageRowCard(
                                item = item,
                                onToggleInclude = { onToggleItemIncluded(item.localId) },
                                onEditClass = { editingItem = item },
                            )
                        }
                    }
                }
            }

            // STICKY COMMIT FOOTER
            if (csvTriage.items.isNotEmpty()) {
                // The footer sits outside the LazyColumn, so it stays visible while the queue
                // scrolls. It is hidden whenever the queue is empty.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(0.75.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            // For example, 3 of 5 rows with includeInCommit set shows "3 of 5
                            // selected".
                            Text("$includedCount of ${csvTriage.items.size} selected", style = MaterialTheme.typography.titleSmall)
                            // Shows the destination: the sheet tab name in live mode, otherwise
                            // the fixed label "Sandbox".
                            Text(
                                if (state.preferences.isLiveMode) state.preferences.sheetTabName else "Sandbox",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Needs at least one included row and no commit in flight, so taps during
                        // a running commit do nothing.
                        Button(
                            onClick = onCommitQueue,
                            modifier = Modifier.height(46.dp).testTag("commit_triage_button"),
                            enabled = includedCount > 0 && !csvTriage.isCommitting,
                        ) {
                            // While committing, the spinner takes the upload icon's place at the
                            // same 18dp size, so the button keeps its layout.
                            if (csvTriage.isCommitting) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                            } else {
                                Icon(Icons.Outlined.CloudUpload, contentDescription = null, modifier = Modifier.size(18.dp))
                            }
                            Spacer(Modifier.width(8.dp))
                            Text(if (state.preferences.isLiveMode) "Commit to Sheet" else "Commit Rows")
                        }
                    }
                }
            }
        }
    }

    // Shown whenever a row is being edited. Dismissing only clears editingItem. Confirming sends
    // the class update first and the bank update second, both for the same localId, ignores the
    // third value, and then closes the dialog.
    editingItem?.let { item ->
        LockedClassAndAccountDialog(
            item.assignedClass,
            item.bankClassifier,
            "Triage Row · ${item.dateIso}",
            false,
            onDismiss = { editingItem = null },
            onConfirm = { updatedClass, updatedBank, _ ->
                onUpdateItemClass(item.localId, updatedClass)
                onUpdateItemBank(item.localId, updatedBank)
                editingItem = null
            },
        )
    }
}

/**
 * Draws one queue row. It derives a signed amount, the class spec and category, and a confidence
 * colour from the item, then lays out the checkbox, text lines, duplicate notice and class button.
 * It changes no state itself: the checkbox and class button only invoke the two callbacks, and
 * CsvTriageScreen decides what they do.
 */
@Composable
private fun TriageRowCard(
    item: CsvTriageItem,
    onToggleInclude: () -> Unit,
    onEditClass: () -> Unit,
) {
    // A positive credit wins, otherwise the debit is shown negated. For example, credit 0 and
    // debit 25.5 gives -25.5, and credit 100 gives 100 whatever the debit is.
    val amount = if (item.credit > 0.0) item.credit else -item.debit
    val spec = LedgerTaxonomy.resolveClass(item.assignedClass)
    // When the class does not resolve to a spec, the category is looked up by class name instead.
    // It can still be null, and the button then shows an empty title.
    val category = spec?.category ?: LedgerTaxonomy.categoryForClass(item.assignedClass)
    
    // Only LOW confidence uses the error colour. HIGH and MEDIUM differ just in text emphasis.
    val confidenceColor = when (item.confidence) {
        ConfidenceLevel.HIGH -> MaterialTheme.colorScheme.onSurface
        ConfidenceLevel.MEDIUM -> MaterialTheme.colorScheme.onSurfaceVariant
        ConfidenceLevel.LOW -> MaterialTheme.colorScheme.error
    }

    // Rows flagged as duplicates get the stronger outline colour, which pairs with the notice
    // shown below.
    EditorialCard(borderColor = if (item.duplicateOf != null) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.outlineVariant) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The new checked value is ignored, and the callback just asks for a toggle. The box
            // therefore reflects includeInCommit only after the caller flips it in state.
            Checkbox(
                checked = item.includeInCommit,
                onCheckedChange = { onToggleInclude() },
            )
            
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the description take the remaining width and truncate to one
                    // line, so the amount beside it is never squeezed.
                    Text(
                        item.details,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        formatMoney(amount, includeSign = true),
                        style = tabularAmountStyle.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = MaterialTheme.typography.titleSmall.fontSize,
                        )
                    )
                }
                
                Spacer(Modifier.height(3.dp))
                // Reads as "<date> · <account name> (<classifier>)", followed by " · Bal <amount>"
                // only when the row has a balance.
                Text(
                    "${item.dateIso} · ${LedgerTaxonomy.displayAccountName(item.bankClassifier)} (${item.bankClassifier})${item.balance?.let { " · Bal ${formatMoney(it)}" } ?: ""}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // The notice identifies the earlier entry by its date and details, so the user can
                // judge before unticking.
                if (item.duplicateOf != null) {
                    Spacer(Modifier.height(6.dp))
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        border = BorderStroke(0.75.dp, MaterialTheme.colorScheme.outlineVariant)
                    ) {
                        Text(
                            "Duplicate of ${item.duplicateOf.dateIso} ${item.duplicateOf.details}",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The match reason takes the spare width so the class button keeps its natural
                    // size on the right.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            item.matchReason,
                            style = MaterialTheme.typography.labelSmall,
                            color = confidenceColor,
                        )
                    }
                    // Interactive Class Picker Trigger Badge
                    OutlinedButton(
                        onClick = onEditClass,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        // The icon badge appears only for classes that resolve to a spec.
                        // Otherwise the button shows text only.
                        if (spec != null) {
                            TaxonomyIconBadge(icon = spec.icon, accent = spec.category.color, size = 18.dp, iconSize = 11.dp)
                            Spacer(Modifier.width(6.dp))
                        }
                        // With a null category the label still starts with " · " before the class
                        // name.
                        Text("${category?.title ?: ""} · ${item.assignedClass}", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(5.dp))
                        Icon(Icons.Outlined.Edit, contentDescription = "Change class", modifier = Modifier.size(14.dp))
                    }
                }
            }
        }
    }
}
