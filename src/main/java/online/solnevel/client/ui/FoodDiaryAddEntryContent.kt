/*
 * Renders the form for adding one meal to the food diary for a fixed date. Every field reads and
 * writes a state holder supplied by the caller. Typing at least three non-blank characters in the
 * search field launches a product search on the shared coroutine scope. Picking one of the first
 * six results passes its name and per-100 g values, with the grams and nutrient states, to
 * applyProduct and then clears the search. The save button launches addFoodEntryDialogSave with
 * the form's states. Before that launch it sets busy and clears error, and it stays disabled while
 * busy is true.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import online.solnevel.client.net.FoodSearchResult

/**
 * Apart from the search job kept inside invoke, the class holds no state of its own. Every field
 * is a MutableState owned by the caller, so the caller sees each edit directly and can reset the
 * form. date, onDismiss and onSaved are fixed for the life of an instance.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class FoodDiaryAddEntryContent(
    private val mealType: MutableState<String>,
    private val scope: CoroutineScope,
    private val searchQuery: MutableState<String>,
    private val searchResults: MutableState<List<FoodSearchResult>>,
    private val grams: MutableState<String>,
    private val showScanner: MutableState<Boolean>,
    private val calories: MutableState<String>,
    private val protein: MutableState<String>,
    private val fat: MutableState<String>,
    private val carbs: MutableState<String>,
    private val content: MutableState<String>,
    private val error: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val date: String,
    private val onSaved: () -> Unit,
    private val busy: MutableState<Boolean>
) {
    /**
     * Calling the instance like a function draws the whole form, and because invoke is composable,
     * that call must come from a composition. Each read of a state's value through component1
     * subscribes the form to that state, so it redraws whenever a search, a save or the caller
     * changes it.
     */
    @Composable
    operator fun invoke() {
        // The scroll position is remembered across recompositions, so the long form can scroll on
        // small screens without jumping back to the top on every keystroke.
        val scroll = rememberScrollState()
        // The search in flight; a newer keystroke or a picked product cancels it.
        val search = remember { mutableStateOf<Job?>(null) }
        // Sections run top to bottom: meal type choices, the search row, an optional result list,
        // the description, two rows of nutrient fields, an optional error, then the action
        // buttons. The run blocks only group calls and add no behaviour.
        Column(modifier = Modifier.verticalScroll(scroll).padding(20.dp), content = {
            run {
                Text(text = "Добавить приём пищи", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            run {
                Spacer(modifier = Modifier.height(14.dp))
            }
            run {
                Text(text = "Приём пищи", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            run {
                Spacer(modifier = Modifier.height(6.dp))
            }
            run {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // AddFoodEntryMealTypes receives the mealType state itself rather than its
                    // value, so whatever it shows edits the same value the save routine later
                    // reads.
                    AddFoodEntryMealTypes(mealType)
                }
            }
            run {
                Spacer(modifier = Modifier.height(14.dp))
            }
            run {
                Text(
                    text = "Поиск продукта (Open Food Facts)",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            run {
                Spacer(modifier = Modifier.height(6.dp))
            }
            run {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each keystroke is written into searchQuery before the field decides whether
                    // to search. The previous job is cancelled before a new one is launched, so
                    // only the job for the latest qualifying query is left uncancelled.
                    OutlinedTextField(
                        value = searchQuery.component1(),
                        onValueChange = {
                            searchQuery.component2()(it)
                            // Поиск запускается только с трёх значащих символов
                            val q = it.trim()
                            search.value?.cancel()
                            if (q.length >= 3) {
                                // Each qualifying keystroke starts its own search coroutine on the
                                // shared scope, after cancelling the one before. The untrimmed text
                                // is sent; trimming only decides whether to search. For example,
                                // "  ab " trims to two characters, so nothing is searched and the
                                // list is cleared, which hides stale results.
                                search.value = scope.launch { addFoodEntrySearch(it, searchResults) }
                            } else searchResults.component2()(emptyList<FoodSearchResult>())
                        },
                        modifier = Modifier.weight(1F),
                        placeholder = { Text(text = "Например: гречка")
                        },
                        singleLine = true
                    )
                    run {
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    run {
                        // Grams accepts digits only. A pasted "150 г" becomes "150", and a decimal
                        // point is dropped, so "12.5" becomes "125". The grams state is also
                        // handed to applyProduct when a result is picked.
                        OutlinedTextField(
                            value = grams.component1(),
                            onValueChange = { grams.component2()(it.filter { c -> c.isDigit() }) },
                            modifier = Modifier.width(80.dp),
                            label = { Text(text = "г")
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                    }
                    run {
                        // The camera button only sets showScanner to true. Showing and closing the
                        // scanner is left to whatever reads that state.
                        IconButton(
                            onClick = { showScanner.component2()(true) },
                            content = { Text(text = "📷") }
                        )
                    }
                }
            }
            if (searchResults.component1().isNotEmpty()) {
                run {
                    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                        run {
                            // At most six results are shown even if the list holds more. The rest
                            // stay in searchResults until a pick or a short query empties the
                            // list, or a new search is handed it.
                            for (r in searchResults.component1().take(6)) {
                                run {
                                    // A pick first cancels any running search, before the list is
                                    // emptied, so that search is told to stop rather than left
                                    // running after the choice. searchQuery is then reset by
                                    // writing the state directly, not through onValueChange, so
                                    // clearing the field does not start another search.
                                    TextButton(
                                        onClick = {
                                            search.value?.cancel()
                                            applyProduct(
                                                grams,
                                                calories,
                                                protein,
                                                fat,
                                                carbs,
                                                content,
                                                r.name,
                                                r.kcal_100g,
                                                r.protein_100g,
                                                r.fat_100g,
                                                r.carbs_100g
                                            )
                                            searchResults.component2()(emptyList<FoodSearchResult>())
                                            searchQuery.component2()("")
                                        },
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        AddFoodEntryResultLabel(r)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            run {
                Spacer(modifier = Modifier.height(10.dp))
            }
            run {
                Text(text = "Что ели?", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            run {
                Spacer(modifier = Modifier.height(6.dp))
            }
            run {
                // The description is multi-line and shows at least two lines. It is the only field
                // the save button requires: the button stays disabled while it is blank.
                OutlinedTextField(
                    value = content.component1(),
                    onValueChange = { content.component2()(it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(text = "Описание") },
                    singleLine = false,
                    minLines = 2
                )
            }
            run {
                Spacer(modifier = Modifier.height(10.dp))
            }
            run {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    run {
                        // Like grams, calories keep digits only, so only whole kilocalories can be
                        // typed. The three macro fields take their text unfiltered, so input such
                        // as "3,5" or stray letters reaches the save routine exactly as typed.
                        OutlinedTextField(
                            value = calories.component1(),
                            onValueChange = {
                                calories.component2()(it.filter { c ->
                                    c.isDigit()
                                })
                            },
                            modifier = Modifier.weight(1F),
                            label = { Text(text = "ккал") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }
                    run {
                        // The decimal keyboard type only chooses which keyboard appears. It does
                        // not stop other characters from being entered or pasted.
                        OutlinedTextField(
                            value = protein.component1(),
                            onValueChange = { protein.component2()(it) },
                            modifier = Modifier.weight(1F),
                            label = { Text(text = "Б") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                }
            }
            run {
                Spacer(modifier = Modifier.height(8.dp))
            }
            run {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    run {
                        OutlinedTextField(
                            value = fat.component1(),
                            onValueChange = { fat.component2()(it) },
                            modifier = Modifier.weight(1F),
                            label = { Text(text = "Ж") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                    run {
                        OutlinedTextField(
                            value = carbs.component1(),
                            onValueChange = { carbs.component2()(it) },
                            modifier = Modifier.weight(1F),
                            label = { Text(text = "У") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                }
            }
            if (error.component1().isNotBlank()) {
                run {
                    Spacer(modifier = Modifier.height(10.dp))
                }
                // The error line appears only when error holds non-whitespace text. The save
                // button clears error before each attempt, so an old message vanishes as soon as a
                // new save starts.
                run {
                    Text(
                        text = error.component1(),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }
            }
            Spacer(modifier = Modifier.height(18.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel calls onDismiss directly and leaves every field state as it is. A search
                // or save already running is not cancelled here.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    content = { Text(text = "Отмена") }
                )
                // enabled is recomputed on each recomposition. For example, with busy false and a
                // description of "  ", the button is disabled, because isNotBlank ignores
                // whitespace. Typing "суп" enables it. Pressing it sets busy, which disables it
                // again until busy is cleared.
                val enabled = !busy.component1() && content.component1().isNotBlank()
                run {
                    // busy is set and error cleared inside the click handler, before the coroutine
                    // starts. This lets the next recomposition disable the button and hide the old
                    // message without waiting for the save routine to run.
                    Button(
                        onClick = {
                            busy.component2()(true)
                            error.component2()("")
                            scope.launch {
                                // The save routine runs on the caller's scope and receives the
                                // states, not their current values, so it reads the fields when it
                                // runs. grams is not passed, so the amount affects what is saved
                                // only through the values applyProduct wrote into the form.
                                addFoodEntryDialogSave(
                                    date, onSaved, mealType, content, calories, protein, fat, carbs, error, busy
                                )
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        colors = ButtonDefaults.buttonColors(containerColor = green)
                    ) {
                        // The label receives the busy state, so it can reflect whether a save is
                        // in progress.
                        AddFoodEntrySaveLabel(busy)
                    }
                }
            }
        })
    }
}
