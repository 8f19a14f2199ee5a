/*
 * Shows the add-food-entry form inside a rounded dialog surface and forwards every argument to
 * FoodDiaryAddEntryContent unchanged. All form fields, the busy flag and the error text are
 * MutableState holders owned by the caller, so edits made by the form land in the caller's state
 * and survive this composable leaving the screen.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import online.solnevel.client.net.FoodSearchResult
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own, so recomposing it only redraws the surface.
 */
@Composable
internal fun AddFoodEntryDialogContent(
    mealType: MutableState<String>,
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    searchResults: MutableState<List<FoodSearchResult>>,
    grams: MutableState<String>,
    showScanner: MutableState<Boolean>,
    calories: MutableState<String>,
    protein: MutableState<String>,
    fat: MutableState<String>,
    carbs: MutableState<String>,
    content: MutableState<String>,
    error: MutableState<String>,
    onDismiss: () -> Unit,
    date: String,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>
) {
    // Takes 96% of the available width and grows with its content up to 700 dp tall.
    Surface(
        modifier = Modifier
            .fillMaxWidth(0.96f)
            .heightIn(max = 700.dp),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        // The call returns a function value, and the trailing empty parentheses invoke it at once
        // inside the Surface.
        FoodDiaryAddEntryContent(
            mealType = mealType,
            scope = scope,
            searchQuery = searchQuery,
            searchResults = searchResults,
            grams = grams,
            showScanner = showScanner,
            calories = calories,
            protein = protein,
            fat = fat,
            carbs = carbs,
            content = content,
            error = error,
            onDismiss = onDismiss,
            date = date,
            onSaved = onSaved,
            busy = busy
        )()
    }
}
