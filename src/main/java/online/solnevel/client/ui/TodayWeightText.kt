/*
 * Labels the weight field with today's weight, rounded to one decimal in the default locale, or
 * with a plain unit label when the entry or its weight is null.
 */
package online.solnevel.client.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import online.solnevel.client.net.Measurement

@Composable
fun TodayWeightText(todayEntry: Measurement?) {
    val label = todayEntry?.weight?.let {
        "%.1f кг сегодня".format(it)
    } ?: "Вес, кг"
    Text(label)
}
